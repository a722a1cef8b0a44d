/*
 * Tests the menu fragments that IndexActivity shows in its frameLayout container: feedback, about,
 * settings and tuning. Each test starts the stub server, initializes Bmob and builds the activity.
 * tearDown undoes these in the opposite order. A fragment is opened by clicking its menu view and
 * read back from the container, where null means that nothing is shown. Results are checked
 * through toasts, the clipboard, the latest dialog, started intents and rows the stub server
 * stored.
 */
package com.sylalio.guitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.update.AccountManager;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.bmob.v3.Bmob;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

    /**
     * Package name of the tuner app that the tuning fragment looks for and opens.
     */
    private static final String TUNER = "com.ovelin.guitartuna";

    private final StubServer server = new StubServer();
    private ActivityController<IndexActivity> controller;
    private IndexActivity index;

    @Before
    public void setUp() throws Exception {
        server.start(StubServer.PORT);
        // Bmob is initialized before the activity is built, so the calls made during setup find it
        // ready.
        Bmob.initialize(RuntimeEnvironment.getApplication(), "test");
        controller = Robolectric.buildActivity(IndexActivity.class).setup();
        index = controller.get();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before Glide and the server go, so nothing it still runs uses
        // them after they are torn down.
        controller.destroy();
        // Glide keeps a process-wide instance; tearing it down lets the next test's application
        // get a new one.
        Glide.tearDown();
        server.stop();
    }

    /**
     * Idling the main looper lets the fragment transaction commit. Without it current() would
     * still be null and getView() would throw.
     */
    private View open(int menuId) {
        index.findViewById(menuId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return current().getView();
    }

    private Fragment current() {
        return index.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void feedbackIsSentWithDeviceIdAndCloses() {
        View view = open(R.id.feedbackTv);
        EditText edit = view.findViewById(R.id.editText);
        View commit = view.findViewById(R.id.commitBtn);
        assertFalse(commit.isEnabled());
        edit.setText("谱子很好");
        assertTrue(commit.isEnabled());
        edit.setText("");
        assertFalse(commit.isEnabled());

        edit.setText("谱子很好");
        commit.performClick();
        // A successful submit closes the fragment, so the test waits until the container is empty.
        TestSupport.waitFor(() -> current() == null, 5000);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Exactly one stored row is expected, holding the typed text and this device's id.
        List<JsonObject> rows = server.table("FeedbackInfo");
        assertEquals(1, rows.size());
        assertEquals("谱子很好", rows.get(0).get("contentValue").getAsString());
        assertEquals(AccountManager.getDeviceId(), rows.get(0).get("deviceId").getAsString());
    }

    @Test
    public void feedbackShowsErrorWhenServerIsDown() {
        View view = open(R.id.feedbackTv);
        ((EditText) view.findViewById(R.id.editText)).setText("谱子很好");
        // The server is stopped only after the fragment has opened, so only the submit fails; the
        // fragment must stay open and show the error toast.
        server.stop();
        view.findViewById(R.id.commitBtn).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("提交失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNotNull(current());
    }

    @Test
    public void aboutCopiesContact() {
        // Clicking the contact text is expected to put the about_us_info string on the clipboard
        // and confirm with a toast.
        open(R.id.aboutTv).findViewById(R.id.editText).performClick();
        ClipboardManager clipboard = (ClipboardManager) index.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(index.getString(R.string.about_us_info),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("联系方式已经复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowsSavePathAndAgreement() {
        View view = open(R.id.settingTv);
        assertEquals("吉他谱保存路径：/Guitar/Images/", ((TextView) view.findViewById(R.id.saveText)).getText().toString());
        view.findViewById(R.id.userAgreementText).performClick();
        // The agreement dialog is read as the latest dialog; its title must be the
        // private_agreement_title string.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(index.getString(R.string.private_agreement_title),
                ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
    }

    @Test
    public void tuningOpensMarketOrTheInstalledTuner() {
        // With no tuner installed, the button offers the market and its click starts an
        // ACTION_VIEW intent for the tuner's market page.
        TextView button = open(R.id.tunBtn).findViewById(R.id.installBtn);
        assertEquals("去应用市场下载", button.getText().toString());
        button.performClick();
        Intent market = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + TUNER, market.getDataString());

        // A package, an activity and a MAIN/LAUNCHER filter are all registered, so the package
        // manager can resolve a launch intent for the tuner.
        ShadowPackageManager pm = shadowOf(index.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = TUNER;
        pm.installPackage(info);
        ComponentName tuner = new ComponentName(TUNER, TUNER + ".MainActivity");
        pm.addActivityIfNotPresent(tuner);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(tuner, filter);
        // Pause and resume give the fragment a chance to check again; the label is only expected
        // to change after that, and the click then starts the tuner's activity.
        controller.pause().resume();
        assertEquals("已经安装，直接打开...", button.getText().toString());
        button.performClick();
        assertEquals(tuner, shadowOf(index).getNextStartedActivity().getComponent());
    }
}
