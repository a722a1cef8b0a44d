/*
 * A vertical tempo picker: nine ticks spaced evenly down the view, each labelled with a
 * beats-per-minute value derived from the time given to setCurrTime. Dragging moves lastThumbY,
 * and on each draw the tick nearest to it becomes currPointPosition and the thumb is drawn there.
 * When the finger lifts, the selected value is converted back to a time and passed to the
 * listener.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dhqpgame.dhyl7ELFWC.R;

public class VerticalSeekBar extends View {

    private int scale_w = 15;

    private Paint mPaint;
    //视图宽高
    private int viewW, viewH;
    //总共几等份
    private int series = 9;
    //每份数值
    private int[] bpmValues = new int[series];
    //当前下标
    public int currPointPosition = series / 2;
    //上一次 按下的
    private int lastThumbY = 0;
    //小节时间
    private int currTime;

    public VerticalSeekBar(Context context) {
        super(context, null);

        initView();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_color));
        mPaint.setStrokeWidth(3);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(28);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBg(canvas);

        drawThumb(canvas);
    }

    private void drawBg(Canvas canvas) {

        //绘制竖线
        canvas.drawLine(0, 0, 0, viewH, mPaint);

        //绘制横线
        int of = viewH / (series - 1);
        // Ticks are viewH / 8 pixels apart (integer division), so the last tick can sit a few
        // pixels above the bottom. The selected label is drawn larger. The first label is shifted
        // down to stay inside the top edge, and a label too close to the bottom is lifted above
        // its tick.
        for (int i = 0; i < bpmValues.length; i++) {
            int top = of * i;
            //底部绘制底线
            canvas.drawLine(0, top, scale_w, top, mPaint);

            //设置文字大小
            if(i==currPointPosition){
                mPaint.setTextSize(42);
            } else {
                mPaint.setTextSize(28);
            }

            if (i == 0) {
                //第一个
                canvas.drawText(String.valueOf(bpmValues[i]), scale_w + 24, top + 24, mPaint);
            } else if (top + 16 < viewH) {
                canvas.drawText(String.valueOf(bpmValues[i]), scale_w + 24, top + 8, mPaint);
            } else {
                canvas.drawText(String.valueOf(bpmValues[i]), scale_w + 24, top - 10, mPaint);
            }
        }
    }

    private void drawThumb(Canvas canvas) {
        int of = viewH / (series - 1);
        // Picks the tick closest to lastThumbY. Because of >=, a tie goes to the lower tick, and
        // if every tick is more than 999 pixels away the previous selection stays.
        int minDis = 999;
        for (int i = 0; i < bpmValues.length; i++) {
            int top = of * i;
            int dis = Math.abs(top - lastThumbY);
            if (minDis >= dis) {
                minDis = dis;
                currPointPosition = i;
            }
        }

        //绘制移动的thumb
        canvas.drawOval(new RectF(-24, of * currPointPosition - 24, 24, of * currPointPosition + 24), mPaint);
    }

    private void initData() {
        // setCurrTime must pass a non-zero value. The values spread around base by powers of two,
        // smallest at the top. Example: currTime 500 gives base 120 and the values 88, 104, 112,
        // 116, 120, 124, 128, 136, 152.
        int base = 60000 / currTime;
        for (int i = 0; i < series; i++) {
            if (series / 2 > i) {
                bpmValues[i] = base - (int) Math.pow(2, series / 2 - i + 1);
            } else if (series / 2 == i) {
                bpmValues[i] = base;
            } else {
                bpmValues[i] = base + (int) Math.pow(2, i - series / 2 + 1);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldw, oldh);
        viewW = w;
        viewH = h;

        // Places the thumb at mid-height, near the middle tick, which matches the initial
        // currPointPosition of 4.
        lastThumbY = viewH / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the finger position is stored here; the selected tick is recomputed in
                // drawThumb on the next draw.
                lastThumbY = (int) event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (mOnSeekbarChangerListener != null) {
                    // Converts the selected BPM back to a time: for example, 136 gives 60000 / 136
                    // = 441. The tick is the one chosen at the last draw, and bpmValues must
                    // already be filled by setCurrTime.
                    mOnSeekbarChangerListener.onTempoChanged(60000 / bpmValues[currPointPosition]);
                }
                break;
        }
        // Returning true for every event, including ACTION_DOWN, keeps the following move and up
        // events coming to this view.
        return true;
    }

    public void setCurrTime(int currTime) {
        this.currTime = currTime;
        // Recomputes all labels from the new time; the thumb position is left unchanged.
        initData();

        invalidate();
    }

    public void setOnSeekbarChangerListener(OnSeekbarChangerListener listener) {
        mOnSeekbarChangerListener = listener;
    }

    public interface OnSeekbarChangerListener {
        void onTempoChanged(int tempo);
    }

    public OnSeekbarChangerListener mOnSeekbarChangerListener;

}
