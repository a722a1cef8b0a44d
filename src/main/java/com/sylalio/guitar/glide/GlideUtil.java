/*
 * Two Glide shortcuts that load a drawable resource id or a URL string into an ImageView, with the
 * request tied to the given context's lifecycle by Glide.with.
 */
package com.sylalio.guitar.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Glide 加载图片
 */
public class GlideUtil {

    private GlideUtil() {
    }

    public static void loadResource(Context context, ImageView imageView, int resId) {
        Glide.with(context).load(resId).into(imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        Glide.with(context).load(url).into(imageView);
    }
}
