package com.sylalio.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.ui.dialog.ConfirmDialog;
import app.update.FileUtil;
import app.update.UpgradeManager;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.google.gson.JsonObject;
import com.sylalio.guitar.util.x5webview.X5WebView;
import com.sylalio.guitar.view.activity.IndexActivity;
import com.sylalio.guitar.view.activity.VideoActivity;
import com.sylalio.guitar.view.activity.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.bmob.v3.Bmob;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoUpdateTest {

    private final StubServer server = new StubServer();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start(StubServer.PORT);
        Bmob.initialize(context, "test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : started) {
            c.destroy();
        }
        server.stop();
        Glide.tearDown();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private static String url(X5WebView web) {
        return shadowOf((WebView) web.getView()).getLastLoadedUrl();
    }

    @Test
    public void videoListLoadsFirstAndTappedOnes() {
        server.table("VideoInfo").get(2).addProperty("videoSrc", "");
        IndexActivity index = start(IndexActivity.class, null);
        index.findViewById(R.id.videoBtn).performClick();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = start(VideoActivity.class, intent);
        RecyclerView list = video.findViewById(R.id.recyclerView);
        X5WebView web = video.findViewById(R.id.x5WebView);
        TestSupport.waitFor(() -> list.getChildCount() == 3, 10000);
        assertTrue(url(web).endsWith("/files/videos/video1.html"));
        assertChecked(list, 0);

        item(list, 1).findViewById(R.id.rootView).performClick();
        TestSupport.run(100);
        assertChecked(list, 1);
        assertTrue(url(web).endsWith("/files/videos/video2.html"));

        item(list, 2).findViewById(R.id.rootView).performClick();
        assertEquals("链接无效", ShadowToast.getTextOfLatestToast());
        assertTrue(url(web).endsWith("/files/videos/video2.html"));

        video.findViewById(R.id.backBtn).performClick();
        assertTrue(video.isFinishing());
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertChecked(RecyclerView list, int checked) {
        for (int i = 0; i < 3; i++) {
            assertEquals(i == checked, item(list, i).findViewById(R.id.videoFlag).isShown());
        }
    }

    @Test
    public void videoListServerDownClosesScreen() {
        server.stop();
        VideoActivity video = start(VideoActivity.class, null);
        TestSupport.waitFor(video::isFinishing, 15000);
        assertEquals("数据获取失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoScreenClosedBeforeListArrives() {
        Robolectric.buildActivity(VideoActivity.class).create().destroy();
        TestSupport.run(1000);
    }

    @Test
    public void webActivityLoadsGivenUrl() {
        Activity host = start(Activity.class, null);
        String page = context.getString(R.string.server_url) + "/files/channel.html";
        WebActivity.launch(host, page);
        WebActivity web = start(WebActivity.class, shadowOf(host).getNextStartedActivity());
        WebView view = web.findViewById(R.id.webView);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://dl/x"));
    }

    @Test
    public void updateCheckThenForcedDownloadFailsSignature() throws Exception {
        IndexActivity index = start(IndexActivity.class, null);
        index.findViewById(R.id.updateTv).performClick();
        TestSupport.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000);

        JsonObject version = server.table("VersionInfo").get(0);
        version.addProperty("versionCode", 2);
        version.addProperty("versionType", 2);
        version.addProperty("versionValue", "新的曲谱");
        index.findViewById(R.id.updateTv).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新的曲谱", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.confirm).performClick();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // one main-looper task at a time, so each notification text is seen
        Set<String> seen = new LinkedHashSet<>();
        long end = System.currentTimeMillis() + 10000;
        while (!seen.contains("下载失败") && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                seen.add(notificationText(nm));
            }
        }
        assertEquals("[下载进度, 正在下载：2%, 下载失败]", seen.toString());
        assertEquals(0, new File(FileUtil.getRootPath() + "/Guitar/Cache/CacheApk").list().length);
    }

    @Test
    public void installStartsAtOnceWithUnknownSourcesGrant() throws Exception {
        IndexActivity index = start(IndexActivity.class, null);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(FileUtil.getRootPath(), "guitar.apk");
        apk.createNewFile();
        // FileProvider keeps the storage roots of the first test that uses it; each test has its own
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        roots.clear();
        new UpgradeManager(index).installApkWithPermission(apk.getPath());
        roots.clear();
        assertEquals("application/vnd.android.package-archive", shadowOf(index).getNextStartedActivity().getType());
    }

    private String notificationText(NotificationManager nm) {
        View view = shadowOf(nm).getNotification(1000).contentView.apply(context, null);
        return ((TextView) view.findViewById(R.id.notificationInfo)).getText().toString();
    }
}
