/*
 * Tests the score player activity. Markers found in a score image are cached by CacheManager under
 * a key built from the download flag and the image path. A position-line view draws a ring at the
 * current marker and count-in dots to its left. RxJava's computation scheduler is replaced by a
 * TestScheduler that advance() keeps in step with the main looper. The tests find the current
 * marker and the count-in by drawing the line view into a bitmap and reading pixels at marker
 * positions. setUp loads the score list first, so CacheManager.getGuitars has data.
 */
package com.sylalio.guitar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.DataRepository;
import com.sylalio.guitar.data.bean.GuitarInfo;
import com.sylalio.guitar.view.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import app.guitar.common.util.*;
import app.update.CacheManager;
import cn.bmob.v3.Bmob;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import stubserver.StubServer;

/** Score player, landscape so the score is taller than the screen. Score 7: 650 ms a beat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp")
public class PlayerTest {
    private final StubServer server = new StubServer();
    private final TestScheduler clock = new TestScheduler();
    /**
     * Set by open(): the scroll view and the line view that sits above the score image inside it.
     */
    private ViewGroup scroll;
    private View line;

    @Before
    public void setUp() throws Exception {
        server.start(StubServer.PORT);
        Bmob.initialize(RuntimeEnvironment.getApplication(), "test");
        boolean[] done = new boolean[1];
        DataRepository.getInstance().loadGuitarList((state, data) -> done[0] = true);
        TestSupport.waitFor(() -> done[0], 5000);
        // Installed only after the list has loaded, so the load runs on the usual schedulers.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
    }

    @After
    public void tearDown() {
        DownloadStore.getInstance().release(); // the singleton outlives the test
        Glide.tearDown();
        RxJavaHooks.reset();
        server.stop();
    }

    @Test
    public void tapOnDownloadedScorePlaysItToTheEnd() {
        // Score 7 is marked downloaded, so the start list shows it first and a click on it starts
        // the player.
        DownloadStore.getInstance().markDownloaded("g000000007");
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        ((ViewGroup) index.get().findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.rootView).performClick();
        Activity player = open(shadowOf(index.get()).getNextStartedActivity());
        // A downloaded score keeps an aspect of 900 : 480, within 2 px.
        assertEquals(image().getWidth() * 900 / 480, image().getHeight(), 2);
        List<int[]> pts = CacheManager.getInstance().getColors("trueimages/score7.png", 1);
        // The markers extracted from the downloaded image of score 7: 18 of them.
        assertEquals(18, pts.size());

        player.findViewById(R.id.controlBtn).performClick();
        assertEquals(R.mipmap.icon_metronome_stop, icon(player));
        // The count-in shows 3, 2, 1 and then 0 dots, one every 650 ms.
        for (int n = 3; n >= 0; n--) {
            assertEquals(n, countIn(pts.get(0)));
            advance(650);
        }
        // The line reaches marker 1 about 5 beats (3250 ms) after start and takes one more marker
        // every 650 ms, reaching marker 6 after 5 more beats.
        advance(600);
        assertEquals(0, pos(pts));
        advance(100);
        assertEquals(1, pos(pts));
        advance(650 * 5);
        assertEquals(6, pos(pts));
        assertTrue(scroll.getScrollY() > 0);
        // 12 more beats and 300 ms run past the last marker. Playback ends: the line is back at
        // marker 0, the view is scrolled to the top and the start icon shows.
        advance(650 * 12 + 300);
        assertEquals(0, pos(pts));
        assertEquals(0, scroll.getScrollY());
        assertEquals(R.mipmap.icon_metronome_start, icon(player));
        index.destroy();
    }

    @Test
    public void longPressOnMarkerStartsThereAndTempoBarSetsStep() {
        Activity player = open(score(true));
        List<int[]> pts = CacheManager.getInstance().getColors("trueimages/score7.png", 1);
        int[] p = pts.get(5);
        // After scrolling by 500, the marker's on-screen y is its image y minus 500.
        scroll.scrollTo(0, 500);
        touch(scroll, MotionEvent.ACTION_DOWN, p[0] + 56, p[1] - 500);
        advance(1000);
        touch(scroll, MotionEvent.ACTION_UP, p[0] + 56, p[1] - 500);
        // A 1000 ms hold opens a popup; clicking its content starts playback at marker 5, with a
        // count-in of 3 dots.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().performClick();
        assertEquals(3, countIn(p));
        assertEquals(5, pos(pts));
        // As from the start, the next marker comes 5 beats after the tap: 3250 ms plus 50 ms
        // reaches marker 6.
        advance(650 * 5 + 50);
        assertEquals(6, pos(pts));

        // tempo bar dragged to its top mark, 60 a minute: a new count-in, then a step every 1000 ms
        View bar = player.findViewById(R.id.seekBar);
        touch(bar, MotionEvent.ACTION_MOVE, 10, 0);
        draw(bar);
        touch(bar, MotionEvent.ACTION_UP, 10, 0);
        // At 60 a minute a beat is 1000 ms, so the step to marker 7 comes 5000 ms after the
        // release: still 6 at 4950 ms, 7 at 5050 ms.
        advance(4950);
        assertEquals(6, pos(pts));
        advance(100);
        assertEquals(7, pos(pts));
    }

    @Test
    public void scoreNotDownloadedLoadsTopHalfAndUsesCachedMarkers() {
        List<int[]> cached = Arrays.asList(new int[]{100, 100});
        // Only the markers cached under the not-downloaded key exist, so the player has to use
        // this one cached point.
        CacheManager.getInstance().saveColors("falseimages/score7.png", 1, cached);
        open(score(false));
        // The not-downloaded image has half the height, an aspect of 450 : 480.
        assertEquals(image().getWidth() * 450 / 480, image().getHeight(), 2);
        assertEquals(0, pos(cached));
        // draw() shifts by 200 px, so pixel (300, 100) is the marker's center at (100, 100). It
        // must be transparent, because the ring is hollow.
        assertEquals(0, draw(line).getPixel(300, 100)); // a ring, open in the middle
    }

    @Test
    public void extractorFindsMarkersInReadingOrder() {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // two rows whose markers differ a little in y, drawn out of order; a staff line crosses row one
        int[][] marks = {{40, 52}, {120, 50}, {200, 48}, {60, 118}, {250, 123}};
        for (int i : new int[]{4, 2, 0, 3, 1}) {
            c.drawCircle(marks[i][0], marks[i][1], 7, red);
        }
        red.setColor(Color.BLACK);
        red.setStrokeWidth(2);
        // A 2 px black line at y 50 runs through the first row's markers, and it must not split
        // them or add markers.
        c.drawLine(0, 50, 300, 50, red);
        List<int[]> found = new ColorExtractor().extract(b, true);
        assertEquals(5, found.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(marks[i][0], found.get(i)[0], 2);
            assertEquals(marks[i][1], found.get(i)[1], 2);
        }
    }

    private Intent score(boolean downloaded) {
        // Index 6 is score 7. The download flag picks the cache key prefix, trueimages or
        // falseimages, as the keys in these tests show.
        GuitarInfo g = CacheManager.getInstance().getGuitars().get(6);
        g.setDownload(downloaded);
        return new Intent(RuntimeEnvironment.getApplication(), GuitarDetailActivity.class)
                .putExtra(GuitarDetailActivity.EXTRA_GUITAR, g);
    }

    // the Intent parceled on its way, as on a device
    private Activity open(Intent intent) {
        // Writing the intent to a parcel and reading it back means the extra arrives as a new
        // object, not the instance the test holds.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Activity a = Robolectric.buildActivity(GuitarDetailActivity.class, Intent.CREATOR.createFromParcel(p)).setup().get();
        View loading = a.findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The loading layout must show at first and be gone within 10000 ms, once the image is
        // ready.
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE, 10000);
        scroll = a.findViewById(R.id.scrollView);
        line = ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
        return a;
    }

    private Bitmap image() {
        return ((BitmapDrawable) ((ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap();
    }

    // the main looper with the Rx clock on its time; computeScroll stands for a device's frames
    private void advance(long ms) {
        // Runs in 10 ms steps: the Rx clock is set to uptime + 10 before the looper idles 10 ms,
        // so both clocks agree. computeScroll then moves any scroll that is running.
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            clock.advanceTimeTo(SystemClock.uptimeMillis() + 10, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            scroll.computeScroll();
        }
    }

    // 200 px to the right, so the count-in left of a marker shows too
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth() + 200, v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // The extra 200 px on the left keep count-in dots visible when they fall left of the
        // view's x 0.
        c.translate(200, 0);
        v.draw(c);
        return b;
    }

    // the marker the position line ends at: the last one whose ring (radius 10) it paints
    private int pos(List<int[]> pts) {
        Bitmap b = draw(line);
        int k = -1;
        for (int i = 0; i < pts.size(); i++) {
            // x + 210 is the 200 px shift plus the ring's radius of 10, a point on the ring's
            // right edge. Returns the last marker whose ring is painted, or -1 if none is.
            k = b.getPixel(pts.get(i)[0] + 210, pts.get(i)[1]) != 0 ? i : k;
        }
        return k;
    }

    // the count-in dots left of a marker
    private int countIn(int[] p) {
        Bitmap b = draw(line);
        int n = 0;
        for (int i = 1; i <= 3; i++) {
            // The dots sit 58, 116 and 174 px left of that same ring point.
            n += b.getPixel(p[0] + 210 - 58 * i, p[1]) != 0 ? 1 : 0;
        }
        return n;
    }

    private static int icon(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.controlBtn)).getDrawable()).getCreatedFromResId();
    }

    // as in a window that starts 100 px below the top of the screen
    private static void touch(View v, int action, int x, int y) {
        // The event is made at y + 100 and moved up by 100, so its raw y is 100 below its local y.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y + 100, 0);
        e.offsetLocation(0, -100);
        v.dispatchTouchEvent(e);
    }
}
