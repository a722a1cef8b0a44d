/*
 * dp2px scales by the display density and adds 0.5 to round; for example, 10dp at density 2.75
 * gives 28px. getScreenHeight reads the screen height in pixels.
 */
package app.update;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityUtils {

    private DensityUtils() {
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
