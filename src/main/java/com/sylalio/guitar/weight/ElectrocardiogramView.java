/*
 * Draws an animated heartbeat-style line that sweeps across the view from left to right. When the
 * view is sized, it precomputes one integer point per x column along nine straight segments. A
 * background thread then advances currPosition through the points every 5 ms and requests a
 * redraw. onDraw strokes the path from the first point up to that index with a green-to-white
 * gradient. pathLocal and currPosition are shared between the UI thread and that thread, and the
 * volatile isStartAnimation flag both stops the loop on detach and keeps a second thread from
 * starting.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dhqpgame.dhyl7ELFWC.R;

import java.util.ArrayList;
import java.util.List;

public class ElectrocardiogramView extends View {

    private Path mPath;

    private int viewW;
    private int viewH;

    /**
     * Each entry is {x, y} in view pixels; entries are appended only by addLinePath and cleared on
     * each size change.
     */
    private List<int[]> pathLocal = new ArrayList<>();

    /**
     * Index of the animation head, written by the animation thread and read by onDraw.
     */
    private int currPosition = 0;

    private volatile boolean isStartAnimation;

    private Paint mLinePaint;

    public ElectrocardiogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Adds one point for every integer x from startX to endX inclusive, on the line y = k*x + b
     * through both endpoints, with y truncated to int. For example, (0,100) to (10,0) gives k =
     * -10 and b = 100, so x = 5 gives y = 50. Neighbouring segments share their joining x, so that
     * column appears twice.
     */
    private void addLinePath(int startX, int startY, int endX, int endY) {
        float k = (float) (startY - endY) / (startX - endX);
        float b = startY - k * startX;
        Log.i("**********", k + "**" + b);
        for (int x = startX; x <= endX; x++) {
            pathLocal.add(new int[]{x, (int) (k * x + b)});
        }
    }

    private void init(Context context) {
        mPath = new Path();
        mLinePaint = new Paint();
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.white));
        mLinePaint.setStrokeWidth(5);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
    }

    // 按心电图波形依次生成各段折线上的点
    private void initPathLocals() {
        // The widths add up to the whole view: three flat parts of 1/5, four short ramps of 1/20
        // and two long ramps of 1/10, which is 0.6 + 0.2 + 0.2. With viewW = 1000, the segments
        // end at x = 200, 250, 350, 400, 600, 650, 750, 800 and 1000.
        int practiceW = viewW / 20;
        int p1W = viewW / 5;
        int p2W = viewW / 10;
        int startX = 0;
        int endX = p1W + startX;
        addLinePath(startX, viewH / 2, endX, viewH / 2);
        startX = endX;
        endX = practiceW + startX;
        // y grows downward, so 0 is the top edge. This spike rises to the top, falls to three
        // quarters of the height and returns to the middle. The second spike rises to a quarter,
        // drops to the bottom edge and returns.
        addLinePath(startX, viewH / 2, endX, 0);
        startX = endX;
        endX = p2W + startX;
        addLinePath(startX, 0, endX, viewH - viewH / 4);
        startX = endX;
        endX = practiceW + startX;
        addLinePath(startX, viewH - viewH / 4, endX, viewH / 2);
        startX = endX;
        endX = p1W + startX;
        addLinePath(startX, viewH / 2, endX, viewH / 2);
        startX = endX;
        endX = practiceW + startX;
        addLinePath(startX, viewH / 2, endX, viewH / 4);
        startX = endX;
        endX = p2W + startX;
        addLinePath(startX, viewH / 4, endX, viewH);
        startX = endX;
        endX = practiceW + startX;
        addLinePath(startX, viewH, endX, viewH / 2);
        startX = endX;
        addLinePath(startX, viewH / 2, p1W + startX, viewH / 2);

    }


    /**
     * A call while the thread is already running only leaves the flag set, so at most one loop
     * advances the index.
     */
    private void onStartAnimation() {
        if (!isStartAnimation) {
            isStartAnimation = true;
            currPosition = 0;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The head wraps to the first point after the last one. At 5 ms per point, a
                    // 1000-pixel view with about 1009 points takes at least five seconds per
                    // sweep.
                    while (isStartAnimation) {
                        // The next index is stored only once it is valid, so onDraw never reads
                        // one past the end.
                        int next = currPosition + 1;
                        if (next >= pathLocal.size()) {
                            next = 0;
                        }
                        currPosition = next;
                        // postInvalidate is used because this runs off the UI thread.
                        postInvalidate();
                        // An interrupt only cuts the pause short; the loop ends only when the flag
                        // is cleared.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again without a size change: the points are kept, so the animation restarts.
        if (pathLocal.size() > 0) {
            onStartAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag ends the loop after its current pause, while the points are kept for a
        // later attach.
        isStartAnimation = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The gradient runs from x = 0 (green) to the head's x (white) and mirrors beyond it, so
        // it is rebuilt every frame as the head moves.
        Shader shadeRender = new LinearGradient(0, 0, pathLocal.get(currPosition)[0], 5, ContextCompat.getColor(getContext(), R.color.green), ContextCompat.getColor(getContext(), R.color.white), Shader.TileMode.MIRROR);
        mLinePaint.setShader(shadeRender);
        mPath.reset();
        mPath.moveTo(pathLocal.get(0)[0], pathLocal.get(0)[1]);
        // Only points before currPosition are joined, so at index 0 the path holds a single moveTo
        // and nothing visible is drawn.
        for (int i = 0; i < currPosition; i++) {
            mPath.lineTo(pathLocal.get(i)[0], pathLocal.get(i)[1]);
        }
        canvas.drawPath(mPath, mLinePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewW = w;
        this.viewH = h;
        // Points depend on the measured size, so they are built here rather than in the
        // constructor, replacing those of the old size.
        pathLocal.clear();
        currPosition = 0;
        initPathLocals();
        // If the animation is already running, this only reuses that thread, which now walks the
        // new points from index 0.
        onStartAnimation();

    }

}
