/*
 * Video screen: fetches the video list, shows it in a vertical list through VideoAdapter and plays
 * an item's address in an X5 web view. The first entry is marked and loaded as soon as the list
 * arrives, and other entries load through loadVideoUrl. onDestroy destroys the web view and nulls
 * the field, which late callbacks check.
 */
package com.sylalio.guitar.view.activity;

import android.graphics.PixelFormat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.update.ResultCallback;
import app.update.ToastUtil;

import com.classic.adapter.CommonRecyclerAdapter;
import com.dhqpgame.dhyl7ELFWC.R;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.bean.VideoInfo;
import com.sylalio.guitar.util.x5webview.X5WebView;

import java.util.List;

public class VideoActivity extends BaseActivity {

    private X5WebView webView;

    private RecyclerView recyclerView;

    private CommonRecyclerAdapter<VideoInfo> videoAdapter;

    /**
     * The loading dialog is flagged cancelable. State 0 shows the list and marks and plays item 0,
     * and any other state shows a toast and closes the screen. An empty list loads no video.
     */
    private void loadVideoList() {
        showLoading("请稍等", true);
        DataRepository.getInstance().loadVideoList(new ResultCallback() {
            @Override
            public void onResult(int state, Object data) {
                hideLoading();
                // The screen was closed before the list arrived.
                if (webView == null) {
                    return;
                }
                if (state == 0) {
                    List<VideoInfo> videoList = (List<VideoInfo>) data;
                    showVideoList(videoList);
                    if (videoList != null && videoList.size() > 0) {
                        videoList.get(0).setCheck(true);
                        loadVideoUrl(videoList.get(0).getVideoSrc());
                    }
                } else {
                    ToastUtil.show("数据获取失败");
                    finish();
                }
            }
        });
    }

    /**
     * Package-visible, so other classes in this package can switch the playing video. An empty url
     * only shows a toast.
     */
    final void loadVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show("链接无效");
            return;
        }
        webView.loadUrl(url);
    }

    final void showVideoList(List<VideoInfo> videoList) {
        if (videoAdapter == null) {
            // The same list is passed both as the adapter data and as VideoAdapter's own videoList
            // field.
            videoAdapter = new VideoAdapter(VideoActivity.this, VideoActivity.this, R.layout.item_video_listview, videoList, videoList);
            recyclerView.setAdapter(videoAdapter);
        } else {
            videoAdapter.replaceAll(videoList);
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.x5WebView);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadVideoList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the view from its parent before destroying it.
        ViewParent viewParent = webView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(webView);
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
