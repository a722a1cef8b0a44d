package com.sylalio.guitar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.update.AccountManager;
import app.update.CacheManager;

import com.dhqpgame.dhyl7ELFWC.R;
import com.google.gson.JsonObject;
import com.sylalio.guitar.view.activity.IndexActivity;
import com.sylalio.guitar.view.activity.SplashActivity;
import com.sylalio.guitar.view.activity.WebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        server = new StubServer();
        server.start(StubServer.PORT);
    }

    private Activity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static void answer(int buttonId) {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    @Test
    public void agreeingOpensIndexWithServerDataAndIsNotAskedAgain() throws Exception {
        startServer();
        JsonObject user = new JsonObject();
        user.addProperty("deviceId", AccountManager.getDeviceId());
        user.addProperty("userScore", 300);
        user.addProperty("vip", true);
        server.table("UserInfo").add(user);

        Activity first = splash();
        answer(R.id.confirm);
        assertEquals(IndexActivity.class.getName(), nextStarted(first).getComponent().getClassName());
        assertEquals(server.table("GuitarInfo").size(), CacheManager.getInstance().getGuitars().size());
        assertEquals(300, AccountManager.getScore());
        assertTrue(AccountManager.isVip());
        TestSupport.waitFor(first::isFinishing, 3000);

        ShadowDialog.reset();
        Activity second = splash();
        assertEquals(IndexActivity.class.getName(), nextStarted(second).getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusingExitsAndServerDownSaysSo() {
        Activity refused = splash();
        answer(R.id.cancel);
        assertEquals("即将退出应用", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(refused::isFinishing, 3000);

        // no stub server: asked again, agreed, the server check fails
        ShadowDialog.reset();
        Activity agreed = splash();
        answer(R.id.confirm);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("服务器暂时不可用"), 10000);
        TestSupport.waitFor(agreed::isFinishing, 3000);
        assertNull(shadowOf(agreed).getNextStartedActivity());
    }

    @Test
    public void noNetworkToastsAndExits() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = splash();
        assertEquals("请检查您的网络设置", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        TestSupport.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 3000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteSwitchOpensUrlInAppOrBrowser() throws Exception {
        startServer();
        JsonObject config = server.table("ChannelConfig").get(0);
        String url = config.get("url").getAsString();
        config.addProperty("control", true);
        config.addProperty("appOpen", true);
        Intent web = nextStarted(splash());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));

        config.addProperty("appOpen", false);
        Intent browser = nextStarted(splash());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
