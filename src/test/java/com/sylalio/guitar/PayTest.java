/*
 * Tests the pay fragment that the head image opens. Before building the activity, openPay seeds
 * one user with 100 points and loads the score list the way the splash does. The recharge list
 * comes from the RechargeScoreConfig table; BillingService.setPaid decides whether a payment
 * succeeds. Results are read from the user object the server changes, from AccountManager and from
 * the RechargeInfo table. tearDown sets payment back to unpaid, because the flag is static and
 * would otherwise carry into the next test.
 */
package com.sylalio.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.update.AccountManager;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.google.gson.JsonObject;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.view.activity.IndexActivity;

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


import billing.BillingService;
import cn.bmob.v3.Bmob;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private final StubServer server = new StubServer();
    private ActivityController<IndexActivity> controller;
    private IndexActivity index;
    private JsonObject user;

    @Before
    public void setUp() throws Exception {
        server.start(StubServer.PORT);
        Bmob.initialize(RuntimeEnvironment.getApplication(), "test");
    }

    @After
    public void tearDown() throws Exception {
        BillingService.setPaid(false);
        if (controller != null) {
            controller.destroy();
        }
        Glide.tearDown();
        server.stop();
    }

    /** A user with 100 points on the server, read in as the splash does; then the index and its head image. */
    private View openPay(boolean vip) {
        user = new JsonObject();
        user.addProperty("objectId", "u000000001");
        user.addProperty("deviceId", AccountManager.getDeviceId());
        user.addProperty("userScore", 100);
        user.addProperty("vip", vip);
        server.table("UserInfo").add(user);
        boolean[] loaded = {false};
        // The flag turns true only when the callback reports state 0, so a failed load makes the
        // wait run out.
        DataRepository.getInstance().loadGuitarList((state, data) -> loaded[0] = state == 0);
        TestSupport.waitFor(() -> loaded[0], 5000);

        controller = Robolectric.buildActivity(IndexActivity.class).setup();
        index = controller.get();
        index.findViewById(R.id.headImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no fragment is shown after the click.
        return current() == null ? null : current().getView();
    }

    private Fragment current() {
        return index.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private int serverScore() {
        // Reads the same object that was put in the server table, so it shows the score the app
        // stored.
        return user.get("userScore").getAsInt();
    }

    @Test
    public void rechargeListSelectionAndPayment() {
        // a price with cents, listed first by the server, still goes by its value
        JsonObject cents = new JsonObject();
        // Put first in the table at 6.5, between the 6 and 12 entries. It must still be listed by
        // value: 6, 6.5, 12, 30, 68.
        cents.addProperty("objectId", "r000000005");
        cents.addProperty("rechargePrice", "6.5");
        cents.addProperty("rechargeScore", 650);
        server.table("RechargeScoreConfig").add(0, cents);
        RecyclerView list = openPay(false).findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getChildCount() == 5, 5000);
        String[] prices = {"￥6", "￥6.5", "￥12", "￥30", "￥68"};
        for (int i = 0; i < 5; i++) {
            View item = list.getLayoutManager().findViewByPosition(i);
            assertEquals(prices[i], ((TextView) item.findViewById(R.id.moneyTv)).getText().toString());
            // Only the first row is selected when the list opens.
            assertEquals(i == 0, item.findViewById(R.id.oneLayout).isSelected());
        }
        // Selecting row 3, the 30 entry, must deselect all the others.
        list.getLayoutManager().findViewByPosition(3).findViewById(R.id.oneLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 3, list.getLayoutManager().findViewByPosition(i).findViewById(R.id.oneLayout).isSelected());
        }

        View commit = current().getView().findViewById(R.id.commitBtn);
        commit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unpaid: a failure toast, the score stays at 100 on both sides and no recharge is
        // recorded.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        TestSupport.run(300);
        assertEquals(100, serverScore());
        assertEquals(100, AccountManager.getScore());
        assertTrue(server.table("RechargeInfo").isEmpty());

        BillingService.setPaid(true);
        commit.performClick();
        // Paid: 100 points plus the 3500 of the 30 entry gives 3600. The server's score and the
        // record are awaited together, and the local score afterwards.
        TestSupport.waitFor(() -> serverScore() == 3600 && server.table("RechargeInfo").size() == 1, 5000);
        JsonObject record = server.table("RechargeInfo").get(0);
        assertEquals("30", record.get("rechargePrice").getAsString());
        assertEquals(AccountManager.getDeviceId(), record.get("deviceId").getAsString());
        TestSupport.waitFor(() -> AccountManager.getScore() == 3600, 5000);
    }

    @Test
    public void otherWayCopiesWechatId() {
        openPay(false).findViewById(R.id.otherTv).performClick();
        // The other-way dialog's confirm copies the shown account id to the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ClipboardManager clipboard = (ClipboardManager) index.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("demo_helper88", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信号已经复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vipUserIsSentBack() {
        openPay(true);
        // A VIP user gets a toast and the fragment closes again within 3000 ms.
        assertEquals("您已是VIP无需充值", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> current() == null, 3000);
    }

    @Test
    public void serverErrors() {
        RecyclerView list = openPay(false).findViewById(R.id.recyclerView);
        // The server seeds 4 entries; the list is loaded before the server is stopped.
        TestSupport.waitFor(() -> list.getChildCount() == 4, 5000);
        // paid, but the score can't be stored: tried a few times, then the user is told, no score kept
        server.stop();
        BillingService.setPaid(true);
        current().getView().findViewById(R.id.commitBtn).performClick();
        TestSupport.waitFor(() -> "充值失败，请联系客服".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(100, AccountManager.getScore());

        // the list can't be loaded: told and closed
        index.findViewById(R.id.headImg).performClick();
        TestSupport.waitFor(() -> current() == null, 3000);
        index.findViewById(R.id.headImg).performClick();
        TestSupport.waitFor(() -> "服务器异常，稍后重试".equals(ShadowToast.getTextOfLatestToast()), 5000);
        TestSupport.waitFor(() -> current() == null, 3000);
    }
}
