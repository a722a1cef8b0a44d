/*
 * Draws a filled round button with eight white ticks and turns touches into OnActionListener
 * calls. A press records its sector at ACTION_DOWN and schedules a long-press runnable; lifting
 * before it runs counts as a tap, while its firing sets longPressed so the lift adds nothing.
 * Moving outside the view, a cancel event or detaching ends the press through cancelPress, so
 * neither call happens.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dhqpgame.dhyl7ELFWC.R;

/**
 * 节拍器的圆形调节按钮。
 *
 * 手势：from 是触点相对控件中心所在的 45 度扇区（0..7），0 = 右，按屏幕顺时针数
 * （2 = 下，4 = 左，6 = 上，7 = 右上）。轻点调用 onIncrease(this, 扇区)，
 * 长按（ViewConfiguration 的长按时间）调用 onDecrease(this, 扇区)。
 * 调用方根据扇区决定增减方向。
 */
public class MetronomeView extends View {

    public interface OnActionListener {
        void onIncrease(View v, int from);

        void onDecrease(View v, int from);
    }

    private OnActionListener listener;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * -1 means no live press; every path that ends a press resets it.
     */
    private int downSector = -1;
    private boolean longPressed;
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires only for a live press and at most once per press, since only the next
            // ACTION_DOWN resets longPressed.
            if (downSector >= 0) {
                longPressed = true;
                if (listener != null) {
                    listener.onDecrease(MetronomeView.this, downSector);
                }
            }
        }
    };

    public MetronomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.main_color));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * 触点所在扇区：0 = 右，顺时针（屏幕 y 向下），每 45 度一个
     */
    public int sectorOf(float x, float y) {
        // Offsets from the center; atan2 gives -180 to 180 degrees with y down, so angles above
        // the center come out negative and are shifted into 0 to 360.
        double dx = x - getWidth() / 2f;
        double dy = y - getHeight() / 2f;
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        if (deg < 0) {
            deg += 360;
        }
        // Adding 22.5 centers each sector on a multiple of 45: 350 degrees becomes 12.5 and sector
        // 0, and 100 becomes 122.5 and sector 2.
        return (int) (((deg + 22.5) % 360) / 45);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downSector = sectorOf(event.getX(), event.getY());
                longPressed = false;
                setPressed(true);
                // ACTION_UP, a move out of bounds or a cancel removes this before it runs.
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Leaving the bounds ends the press: downSector -1 blocks the tap on lift and the
                // long press is unscheduled.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    cancelPress();
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                setPressed(false);
                if (downSector >= 0 && !longPressed) {
                    int sector = downSector;
                    // The sector is copied and cleared before performClick and the listener run,
                    // so the press is already finished when they are called.
                    downSector = -1;
                    performClick();
                    if (listener != null) {
                        listener.onIncrease(this, sector);
                    }
                }
                // Also clears after a long press or a press with no live sector, ready for the
                // next ACTION_DOWN.
                downSector = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                return true;
            default:
                return true;
        }
    }

    private void cancelPress() {
        removeCallbacks(longPressRunnable);
        setPressed(false);
        downSector = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes a pending long press so it cannot fire after the view leaves the window.
        cancelPress();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius comes from the shorter side so the circle fits; a zero-size view draws
        // nothing.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (r <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, r, circlePaint);
        // 8 个短刻度，对应 8 个扇区中心
        tickPaint.setStrokeWidth(Math.max(2f, r / 20f));
        // Ticks span 72% to 88% of the radius, with width r/20 but at least 2 px; for r = 100 that
        // is 72 to 88 with width 5.
        float inner = r * 0.72f;
        float outer = r * 0.88f;
        for (int i = 0; i < 8; i++) {
            // Angles of i*45 with y down follow sectorOf's convention, so tick i marks the center
            // of sector i.
            double a = Math.toRadians(i * 45);
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, tickPaint);
        }
    }
}
