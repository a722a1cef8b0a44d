/*
 * Draws a marker moving along a list of points supplied by setRedPixels, with an optional
 * three-step countdown before it. setPosition picks the current point and redraws. onDraw draws a
 * line from the start of the current roughly level run of points to that point, plus a circle
 * around the point. onDrawStartStr shows three filled circles left of the current point and
 * removes one every backTime milliseconds.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dhqpgame.dhyl7ELFWC.R;

import java.util.ArrayList;
import java.util.List;

public class PositionLineView extends View {

    private Paint linePaint;

    private Paint overPaint;

    /**
     * Pixel threshold: a y change larger than this starts a new segment. It is also the radius of
     * the marker circle and the gap between countdown circles.
     */
    private static final int DEFF_D = 10;

    /**
     * Radius of each countdown circle.
     */
    private static final int START_OVER_D = 24;

    private List<int[]> redPixels = new ArrayList<>();

    private int currPosition = 0;

    private int[] overColors = new int[]{R.color.count_in_1, R.color.count_in_2, R.color.count_in_3};

    /**
     * Segment start point, kept between draws and updated as the position advances.
     */
    private int lineStartX = 0;
    private int lineStartY = 0;

    private boolean isDrawStartStr = false;

    private int drawStrCount = 3;

    public PositionLineView(Context context) {
        super(context);
        init(context);
    }

    public PositionLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(context, R.color.main_color));
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        overPaint = new Paint();
        overPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isDrawStartStr) {
            drawStartStr(canvas);
        }
        if (currPosition >= redPixels.size()) return;
        int[] pixels = redPixels.get(currPosition);
        //记录起始点
        if (currPosition == 0) {
            lineStartX = pixels[0];
            lineStartY = pixels[1];
        } else {
            //与前一个点对比
            int[] lastPixels = redPixels.get(currPosition - 1);
            if (Math.abs(pixels[1] - lastPixels[1]) > DEFF_D) {
                lineStartX = pixels[0];
                lineStartY = pixels[1];
            }
        }

        //当Y轴有较大变化时，和之前比较，向前寻找给Y轴起始点
        if(Math.abs(lineStartY-pixels[1])>0){
            for(int i = currPosition; i>=0; i--){
                if(Math.abs(redPixels.get(i)[1] - pixels[1])>DEFF_D){
                    //找出最后一个后退 当前高度一致的点
                    lineStartX = redPixels.get(i+1)[0];
                    lineStartY = redPixels.get(i+1)[1];
                    break;
                }
            }
        }

        canvas.drawLine(lineStartX, lineStartY, pixels[0], pixels[1], linePaint);

        canvas.drawOval(
                new RectF(pixels[0] - DEFF_D, pixels[1] - DEFF_D, pixels[0] + DEFF_D, pixels[1] + DEFF_D),
                linePaint);
    }
    /**
     * 倒计时动画
     */
    public void onDrawStartStr(int backTime) {
        // Ignored while a countdown is running or when there are no points. The three posts fire
        // at backTime, 2 × backTime and 3 × backTime, and each removes one circle.
        if (isDrawStartStr||redPixels.size()==0) return;
        isDrawStartStr = true;
        invalidate();
        for (int i = 1; i <= 3; i++) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawStrCount--;
                    invalidate();
                }
            }, i * backTime);
        }
    }
    /**
     * count 3，2，1
     */
    private void drawStartStr(Canvas canvas) {
        int[] pixels = redPixels.get(currPosition);
        // Needs currPosition to index redPixels. Circle i is centred 48i + 10(i - 1) pixels left
        // of the current point, which gives 48, 106 and 164 pixels for i = 1, 2, 3, each with its
        // own colour.
        for (int i = drawStrCount; i > 0; i--) {
            overPaint.setColor(ContextCompat.getColor(getContext(), overColors[i-1]));

            int x = pixels[0] - (2 * START_OVER_D * i + (i - 1) * DEFF_D);
            int y = pixels[1];
            canvas.drawOval(new RectF(x - START_OVER_D, y - START_OVER_D, x + START_OVER_D, y + START_OVER_D), overPaint);
        }

        // Once all three posts have run the count is 0 and nothing is drawn. The state then resets
        // so the next onDrawStartStr call can start a new countdown.
        if(drawStrCount==0){
            isDrawStartStr = false;
            drawStrCount = 3;
        }
    }

    public synchronized void setPosition(int position){
        currPosition = position;
        invalidate();
    }

    /**
     * The list is stored as given and no redraw is requested; setPosition triggers the next draw.
     */
    public void setRedPixels(List<int[]> redPixels) {
        this.redPixels = redPixels;
    }
}
