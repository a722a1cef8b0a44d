/*
 * Tests IndexActivity's score list, filters, search, downloads and charging, its menu fragments
 * and its back handling, against the stub server's tables. Tests change the GuitarInfo and
 * UserInfo tables or the DownloadStore before calling open(). open() loads the list through
 * DataRepository and only then builds the activity, so the screen starts from that data.
 * controller is set only by open(), which is why tearDown checks it for null. The downloaded-state
 * singleton is released after each test so marks do not carry over.
 */
package com.sylalio.guitar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.guitar.common.util.DownloadStore;
import app.ui.fragment.AboutFragment;
import app.ui.fragment.FeedbackFragment;
import app.ui.fragment.MetronomeFragment;
import app.ui.fragment.PayFragment;
import app.ui.fragment.RecordFragment;
import app.ui.fragment.SettingFragment;
import app.ui.fragment.TuningFragment;
import app.update.AccountManager;
import app.update.FileUtil;

import cn.bmob.v3.Bmob;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    private StubServer server = new StubServer();
    private ActivityController<IndexActivity> controller;
    private IndexActivity index;

    @Before
    public void setUp() throws Exception {
        server.start(StubServer.PORT);
        Bmob.initialize(RuntimeEnvironment.getApplication(), "test");
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before open(), so destroy is skipped then.
        if (controller != null) {
            controller.destroy(); // unregisters from the EventBus
        }
        DownloadStore.getInstance().release(); // the singleton outlives the test
        Glide.tearDown();
        server.stop();
    }

    private void open() {
        // Starts at 1 so the wait ends only once the callback has reported state 0, the value the
        // tests treat as loaded.
        int[] state = {1};
        DataRepository.getInstance().loadGuitarList((s, data) -> state[0] = s);
        TestSupport.waitFor(() -> state[0] == 0, 5000);
        controller = Robolectric.buildActivity(IndexActivity.class).setup();
        index = controller.get();
        TestSupport.run(100);
    }

    /**
     * Clicks the radio button at that index and returns the adapter's item count. The tests use 0
     * for the downloaded list the screen starts on, 1 to 3 for narrower filters and 4 for every
     * score.
     */
    private int filter(int button) {
        ((RadioGroup) index.findViewById(R.id.radioGroup)).getChildAt(button).performClick();
        return count();
    }

    private int search(String text) {
        ((EditText) index.findViewById(R.id.searchEt)).setText(text);
        return count();
    }

    private int count() {
        return ((RecyclerView) index.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private boolean visible(int id) {
        return index.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs pending work first so the RecyclerView has laid out the row; the view holder is null
     * for a position that is not on screen.
     */
    private TextView typeTv(int position) {
        TestSupport.run(100);
        RecyclerView list = index.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.typeTv);
    }

    /**
     * The row is added to the server table and also returned. Tests read the user's score from the
     * same object after the app has charged it, as the wait for 400 does.
     */
    private JsonObject user(int score, boolean vip) {
        JsonObject user = new JsonObject();
        user.addProperty("objectId", "u000000001");
        user.addProperty("deviceId", AccountManager.getDeviceId());
        user.addProperty("userScore", score);
        user.addProperty("vip", vip);
        server.table("UserInfo").add(user);
        return user;
    }

    private void waitForToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void filtersAndSearchNarrowTheList() {
        List<JsonObject> scores = server.table("GuitarInfo");
        // The server starts with 8 scores, so 52 copies of score 0 give the 60 that filter 4
        // shows; each copy needs its own objectId.
        for (int i = 0; i < 52; i++) { // 60 scores: "hot" keeps the first 50
            JsonObject copy = scores.get(0).deepCopy();
            copy.addProperty("objectId", "x" + i);
            scores.add(copy);
        }
        // Marking one score as downloaded makes the start list hold exactly that one item.
        DownloadStore.getInstance().markDownloaded("g000000004");
        open();
        // The start list holds only the score marked as downloaded.
        assertEquals(1, count());
        assertEquals(50, filter(1));
        assertEquals(57, filter(2)); // types 1 and 12
        assertEquals(4, filter(3)); // types 2 and 12
        assertEquals(60, filter(4));
        assertFalse(visible(R.id.noDataLayout));

        assertEquals(1, search("周杰伦"));
        assertTrue(visible(R.id.deleteEt));
        index.findViewById(R.id.deleteEt).performClick();
        assertEquals(60, count());
        assertFalse(visible(R.id.deleteEt));
        assertEquals(1, search("平凡之路"));
        // An empty search shows the whole list of 60 again.
        assertEquals(60, search(""));
        assertEquals(0, search("无此曲"));
        assertTrue(visible(R.id.noDataLayout));
        // Searching after a no-match must filter the full list again, not the last result: 53
        // scores match, against 0 just before.
        assertEquals(53, search("星")); // a shorter keyword widens the list again
    }

    @Test
    public void downloadStoresFileAndRecordAndChargesNonVip() {
        // A non-VIP user with 500 points; one download must bring the score down to 400 on the
        // server and in AccountManager.
        JsonObject user = user(500, false);
        open();
        // The downloaded filter is empty because nothing was marked downloaded in this test.
        assertTrue(visible(R.id.noDataLayout)); // nothing downloaded yet
        filter(4);
        typeTv(0).performClick();
        waitForToast("下载成功");
        // The image must be written under the root path with a non-empty size, and its row's label
        // must change.
        assertTrue(new File(FileUtil.getRootPath(), "Guitar/Images/小星星.png").length() > 0);
        assertEquals("存在", typeTv(0).getText().toString());
        List<JsonObject> records = server.table("DownloadRecord");
        // The charge and the download record reach the server separately, so both are awaited
        // together.
        TestSupport.waitFor(() -> user.get("userScore").getAsInt() == 400 && records.size() == 1, 5000);
        assertEquals("小星星(莫扎特)", records.get(0).get("guitarName").getAsString());
        assertEquals(AccountManager.getDeviceId(), records.get(0).get("devicesId").getAsString());
        assertEquals(400, AccountManager.getScore());
        // After the download, the downloaded filter lists that one score.
        assertEquals(1, filter(0));
    }

    @Test
    public void vipKeepsScoreAndMissingFileFails() {
        JsonObject user = user(500, true);
        // The second score's source now points to a file the server does not have, so downloading
        // it must fail.
        server.table("GuitarInfo").get(1).addProperty("guitarSrc", "images/missing.png");
        open();
        filter(4);
        typeTv(0).performClick();
        waitForToast("下载成功");
        TestSupport.waitFor(() -> server.table("DownloadRecord").size() == 1, 5000);
        // Gives any charge time to reach the server before the test checks that the VIP score
        // stayed at 500.
        TestSupport.run(300);
        assertEquals(500, user.get("userScore").getAsInt());

        typeTv(1).performClick();
        waitForToast("下载失败");
        assertEquals("下载", typeTv(1).getText().toString());
        // A failed download keeps its label and leaves no file behind.
        assertFalse(new File(FileUtil.getRootPath(), "Guitar/Images/童年.png").exists());
        assertEquals(1, filter(0));
    }

    private Fragment shown() {
        // Idling for 300 ms lets the fragment's animation finish before the container is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the fragment animation ends
        return index.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void menuEntriesOpenFragmentsThatCloseOnTitle() {
        open();
        // Each entry is paired by index with the fragment class it must open; both headImg and
        // vipTimeTv open PayFragment.
        int[] ids = {R.id.feedbackTv, R.id.aboutTv, R.id.settingTv, R.id.recordBtn, R.id.beatBtn,
                R.id.tunBtn, R.id.headImg, R.id.vipTimeTv};
        Class<?>[] types = {FeedbackFragment.class, AboutFragment.class, SettingFragment.class, RecordFragment.class,
                MetronomeFragment.class, TuningFragment.class, PayFragment.class, PayFragment.class};
        for (int i = 0; i < ids.length; i++) {
            index.findViewById(ids[i]).performClick();
            Fragment fragment = shown();
            assertEquals(types[i], fragment.getClass());
            fragment.getView().findViewById(R.id.fragmentTitleTv).performClick();
            // The class name is the failure message, so a failed round shows which entry did not
            // close.
            assertNull(types[i].getName(), shown());
        }
        // another entry replaces the open fragment; the same entry again closes it
        index.findViewById(R.id.aboutTv).performClick();
        shown();
        index.findViewById(R.id.feedbackTv).performClick();
        assertEquals(FeedbackFragment.class, shown().getClass());
        index.findViewById(R.id.feedbackTv).performClick();
        assertNull(shown());
    }

    @Test
    public void backClosesFragmentThenAsksBeforeExit() {
        open();
        index.findViewById(R.id.aboutTv).performClick();
        shown();
        // The first back press only closes the open fragment; the activity keeps running.
        index.onBackPressed();
        assertNull(shown());
        assertFalse(index.isFinishing());

        index.onBackPressed();
        assertEquals("再按一次狠心退出", ShadowToast.getTextOfLatestToast());
        // Waiting 2300 ms lets the 2 s window lapse, so the next press counts as a first press
        // again: a second toast and no finish. Only a press inside the window finishes.
        TestSupport.run(2300); // the second press counts only within 2 s
        index.onBackPressed();
        assertFalse(index.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        index.onBackPressed();
        assertTrue(index.isFinishing());
    }
}
