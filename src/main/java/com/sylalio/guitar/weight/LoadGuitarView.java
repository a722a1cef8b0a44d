/*
 * Draws a looping line animation that traces the outline of the black pixels in a bundled bitmap.
 * The outline points come from the CacheManager, or, when it has none, from scanning the bitmap
 * for the topmost and bottommost black pixel of each column, and the scan result is saved back to
 * the cache. A background thread advances currPosition every 3 ms and posts redraws, and onDraw
 * joins the first currPosition points into a path. After each full pass it holds for 300 ms,
 * restarts from the first point and moves to the next of three stroke colours, until the view is
 * detached.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import app.update.CacheManager;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.app.MyApp;

import java.util.ArrayList;
import java.util.List;

public class LoadGuitarView extends View {
    //图片
    private Bitmap imgBitmap;
    //视图宽高
    private int viewW, viewH;
    //需要画的下标
    private int currPosition = 0;
    //路线画笔
    private Paint mLinePaint;
    //路径
    private Path mPath;

    /**
     * Outline points as {x, y} bitmap pixels: the top edge left to right, then the bottom edge
     * right to left, so consecutive points trace a loop.
     */
    private List<int[]> guitarPixelPoints;

    private CacheManager cacheManager;

    /**
     * Loop flag for the animation thread. onStartAnimation sets it and will not start a second
     * thread while it is set, and onDetachedFromWindow clears it to end the loop.
     */
    private boolean isStartAnimation;
    //需要循环的颜色
    private int[] colors = new int[]{R.color.load_line_1, R.color.load_line_2, R.color.load_line_3};

    private int colorPosition = 0;

    public LoadGuitarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        cacheManager = CacheManager.getInstance();

        guitarPixelPoints = new ArrayList<>();

        mPath = new Path();
        //画笔
        mLinePaint = new Paint();
        mLinePaint.setColor(ContextCompat.getColor(context, colors[colorPosition % 3]));
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);

        //图片
        imgBitmap = BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.mipmap.icon_load_anim);
        //图片宽高
        viewW = imgBitmap.getWidth();
        viewH = imgBitmap.getHeight();

        // Must run after viewW and viewH are set, because the pixel scan loops over them.
        initImgPixelPoints();

    }

    //找到需要画的点信息
    private void initImgPixelPoints() {
        // When the cache returns points, the scan is skipped and the animation is started later
        // from onSizeChanged.
        guitarPixelPoints.addAll(cacheManager.getPixelPoints());

        if(guitarPixelPoints.size()!=0)return;

        List<int[]> topList = new ArrayList<>();

        for(int x = 0 ; x<viewW;x++){
            for(int y = 0;y<viewH;y++){
                // A pixel counts as outline when its red, green and blue bytes are all zero; the
                // alpha byte is not tested.
                int pixels = imgBitmap.getPixel(x, y);
                int r = (pixels >> 16) & 0xFF;
                int g = (pixels >> 8) & 0xFF;
                int b = (pixels >> 0) & 0xFF;
                if(r==0&&g==0&&b==0){
                    addColumnPoint(topList,x,y);
                }
            }
        }

        List<int[]> bottomList = new ArrayList<>();

        for(int x = 0 ;x<viewW;x++){
            // Scanning each column from the bottom upward makes addColumnPoint keep the lowest
            // black pixel of that column.
            for(int y = viewH-1;y>=0;y--){
                int pixels = imgBitmap.getPixel(x, y);
                int r = (pixels >> 16) & 0xFF;
                int g = (pixels >> 8) & 0xFF;
                int b = (pixels >> 0) & 0xFF;
                if(r==0&&g==0&&b==0){
                    addColumnPoint(bottomList,x,y);
                }
            }
        }


        guitarPixelPoints.addAll(topList);
        // Reversing the bottom points makes the path run from the right end back to the left,
        // closing the outline.
        for (int i = bottomList.size()-1; i >= 0; i--) {
            guitarPixelPoints.add(bottomList.get(i));
        }

        cacheManager.savePixelPoints(guitarPixelPoints);

        onStartAnimation();
    }

    /**
     * Appends {x, y} only when x is larger than the last stored x. Columns arrive in increasing x,
     * so the first black pixel met in a column is kept. Later pixels of the same column reach the
     * else branch, which finds no gap between stored x values and adds nothing, so each list holds
     * at most one point per column.
     */
    private void addColumnPoint(List<int[]> list,int x,int y){
        if(list.size()==0||list.get(list.size()-1)[0]<x){
            list.add(new int[]{x,y});
        } else {
            int size = list.size();
            for(int i = 0 ;i<size-1;i++){
                if(list.get(i)[0]==x){
                    break;
                }
                if(list.get(i)[0]<x&&list.get(i+1)[0]>x){
                    list.add(new int[]{x, y});
                    break;
                }
            }
        }
    }

    private void onStartAnimation() {
        if(guitarPixelPoints.size()==0)return;
        if(!isStartAnimation){
            isStartAnimation = true;
            currPosition = 0;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isStartAnimation) {
                        // currPosition is how many points onDraw connects. It briefly reaches size
                        // + 1, which onDraw ignores, before being clamped to size for the 300 ms
                        // hold. Example: 200 points take 200 steps of 3 ms, about 0.6 s per pass
                        // plus the hold.
                        currPosition++;
                        if(currPosition>guitarPixelPoints.size()){
                            currPosition = guitarPixelPoints.size();
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                            }
                            currPosition = 0;
                            colorPosition++;
                            // colorPosition % 3 cycles through the three colours in order, one
                            // step per completed pass.
                            mLinePaint.setColor(ContextCompat.getColor(getContext(), colors[colorPosition % 3]));
                        }
                        postInvalidate();
                        try {
                            Thread.sleep(3);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isStartAnimation =false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(guitarPixelPoints.size()==0)return;
        if(currPosition>guitarPixelPoints.size())return;
        mPath.reset();
        // The path starts at the first point, and with currPosition 0 only the move is recorded,
        // so nothing visible is drawn.
        mPath.moveTo(guitarPixelPoints.get(0)[0],guitarPixelPoints.get(0)[1]);
        for(int i = 0 ;i<currPosition;i++){
            mPath.lineTo(guitarPixelPoints.get(i)[0],guitarPixelPoints.get(i)[1]);
        }
        canvas.drawPath(mPath,mLinePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and always takes the bitmap's own size, so bitmap pixel
        // coordinates are used directly as drawing coordinates.
        setMeasuredDimension(viewW,viewH);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Starts the animation when the points came from the cache, since initImgPixelPoints only
        // starts it after a fresh scan; the flag check makes a repeat call do nothing.
        onStartAnimation();
    }

}
