/*
 * Forces both measure specs to EXACTLY before DrawerLayout measures, keeping the given size and
 * falling back to the screen size in pixels only for an unspecified zero size.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * DrawerLayout 要求 EXACTLY 的测量规格；放在 Fragment 里时把其它规格改成 EXACTLY。
 */
public class CustomDrawerLayout extends DrawerLayout {

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        super.onMeasure(exact(widthMeasureSpec, dm.widthPixels), exact(heightMeasureSpec, dm.heightPixels));
    }

    private static int exact(int spec, int fallback) {
        if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) {
            return spec;
        }
        int size = MeasureSpec.getSize(spec);
        // For example, AT_MOST 600 becomes EXACTLY 600, UNSPECIFIED 0 becomes EXACTLY the screen
        // width or height, and UNSPECIFIED with a nonzero size keeps that size.
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED && size == 0) {
            size = fallback;
        }
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }
}
