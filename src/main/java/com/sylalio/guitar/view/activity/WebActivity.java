/*
 * Shows the page whose address arrives in the "url" extra inside a WebView, with a progress bar
 * that disappears once loading completes. launch builds that Intent, and initViews configures the
 * WebView, attaches its clients and only then loads the address. Links with the http and https
 * schemes load inside the WebView, while other schemes and any download are handed to other apps
 * through ACTION_VIEW. onDestroy releases the WebView after the activity is torn down.
 */
package com.sylalio.guitar.view.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dhqpgame.dhyl7ELFWC.R;

public class WebActivity extends BaseActivity {
    WebView webView;
    ProgressBar progressBar;

    /**
     * The "url" key must match the one read in initViews, which passes that value straight to
     * loadUrl.
     */
    public static void launch(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class)
                .putExtra("url", url));
    }

    @Override
    protected void initViews() {
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progress);
        // Mixed content modes exist only from Lollipop on; compatibility mode lets a secure page
        // load some insecure subresources while still blocking others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上开启混合模式加载
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Wide viewport together with overview mode makes a page open zoomed out to fit the screen
        // width.
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is only ever hidden, never shown again, so later navigations inside the
                // page load without it.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时拒绝加载
                handler.cancel();
            }


            // Returning false lets the WebView load the http or https link itself. Any other
            // scheme goes to the system, and returning true keeps the WebView from trying to load
            // it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    WebActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this scheme; the page stays as it is.
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Downloads are not saved here; the address goes to whichever app handles ACTION_VIEW for
        // it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // This is done last so that the settings, clients and download listener all apply from the
        // first request.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check covers an activity torn down before initViews assigned the view;
        // removeAllViews runs before destroy.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }
}
