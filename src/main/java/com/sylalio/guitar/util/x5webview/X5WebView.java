/*
 * A Tencent X5 WebView that applies its settings in its only constructor, the layout-inflation
 * one, so every instance starts with them.
 */
package com.sylalio.guitar.util.x5webview;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 内核 WebView：开启 JavaScript 与 DOM storage，默认 WebViewClient（页面在本控件内打开）
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        // Settings are applied only when getSettings returns one; the WebViewClient is set either
        // way.
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
        setWebViewClient(new WebViewClient());
    }
}
