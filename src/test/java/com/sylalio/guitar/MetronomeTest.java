/*
 * Drives the metronome fragment that the beatBtn entry of IndexActivity opens. RxJava's
 * computation scheduler is replaced by a TestScheduler, so beats happen only when tick() advances
 * it; the main looper is advanced apart from it by idle(). Controls are worked by touches in one
 * of eight sectors around a view's center, and the expected state is read back from the fragment's
 * texts, radio buttons, icon and settings. The hooks are reset in tearDown, so later tests get
 * real schedulers.
 */
package com.sylalio.guitar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.view.activity.IndexActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.update.CacheManager;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Metronome fragment. MetronomeView: tap = onIncrease(sector), long press = onDecrease(sector). */
@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<IndexActivity> index;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built, so any computation work scheduled from then on
        // runs on this clock.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        index = Robolectric.buildActivity(IndexActivity.class).setup();
        index.get().findViewById(R.id.beatBtn).performClick();
        idle(1000);
    }

    @After
    public void tearDown() {
        index.destroy();
        Glide.tearDown();
        RxJavaHooks.reset();
    }

    @Test
    public void beatButtonOpensMetronomeThatTicksAndKeepsItsSettings() {
        // Starts at 80 bpm, quarter notes and 4 beats.
        assertTexts(80, 4, 4);
        RadioGroup beats = find(R.id.radioGroup);
        find(R.id.controlBtn).performClick();
        assertEquals(R.mipmap.icon_metronome_stop, icon());
        // At 80 bpm a beat is 60000 / 80 = 750 ms, so after 749 ms the count is still 0.
        tick(749);
        assertTotal(4, 4, 80, 0);
        for (int k = 1; k <= 5; k++) {
            // The first step of 1 ms reaches 750 ms. Each later step of 750 ms adds one beat, and
            // the checked beat button cycles through the 4 buttons: beat 5 checks button 0 again.
            tick(k == 1 ? 1 : 750);
            assertEquals(beats.getChildAt((k - 1) % 4).getId(), beats.getCheckedRadioButtonId());
            assertTotal(4, 4, 80, k);
        }
        touch(R.id.leftLayout, 4, false); // eighth notes while playing: a new bar at 60000 / 80 / 2 ms
        // Eighth notes halve the beat to 375 ms, so 374 ms brings nothing and the next 1 ms brings
        // beat 6 at the first button.
        tick(374);
        assertTotal(4, 4, 80, 5);
        tick(1);
        assertTotal(4, 8, 80, 6);
        assertEquals(beats.getChildAt(0).getId(), beats.getCheckedRadioButtonId());
        find(R.id.controlBtn).performClick();
        assertEquals(R.mipmap.icon_metronome_start, icon());
        // Once stopped, 3000 ms of clock bring no beats.
        tick(3000);
        assertTotal(4, 8, 80, 6);

        find(R.id.metronomeInfo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        find(R.id.openLayoutBtn).performClick();
        DrawerLayout drawer = find(R.id.drawerLayout);
        // The drawer slides only as frames are drawn: 40 frames of 16 ms each, about 640 ms.
        for (int i = 0; i < 40; i++) { // the frames a device draws
            idle(16);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(find(R.id.rightMenuLayout)));
        find(R.id.soundWater).performClick();
        // The water sound is kept as value 2 under the key "sound".
        assertEquals(2, CacheManager.getInstance().getInt("sound", 0));
        find(R.id.preset68).performClick();
        // Back closes the fragment, and opening it again must show the preset's 90 bpm, eighth
        // notes and 6 beats.
        index.get().onBackPressed();
        idle(1000);
        index.get().findViewById(R.id.beatBtn).performClick();
        idle(1000);
        assertTexts(90, 8, 6);
    }

    @Test
    public void gesturesOnEachControlStepItsValueWithinLimits() {
        // Two gestures take the speed from 80 to 82.
        touch(R.id.topLayout, 7, false);
        touch(R.id.topLayout, 0, true);
        assertTexts(82, 4, 4);
        touch(R.id.topLayout, 2, true);
        // More steps than the range needs, so the speed stops at its lower limit of 40 and the
        // limit toast is shown; the 201 taps below do the same at 240.
        for (int i = 0; i < 42; i++) {
            touch(R.id.topLayout, 5, false);
        }
        assertTexts(40, 4, 4);
        assertEquals("不能再慢了", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 201; i++) {
            touch(R.id.topLayout, 7, false);
        }
        assertTexts(240, 4, 4);
        assertEquals("不能再快了", ShadowToast.getTextOfLatestToast());

        // Gestures on the left and right controls change the note and the beat count on their own,
        // without touching the speed.
        touch(R.id.leftLayout, 4, false);
        touch(R.id.leftLayout, 0, true);
        touch(R.id.rightLayout, 4, false);
        touch(R.id.rightLayout, 0, true);
        assertTexts(240, 16, 6);
        touch(R.id.leftLayout, 4, true);
        touch(R.id.rightLayout, 6, true);
        touch(R.id.rightLayout, 2, false);
        assertTexts(240, 8, 4);

        AudioManager audio = index.get().getSystemService(AudioManager.class);
        // The music stream starts at 5; the bottom control's gestures take it to 7 and back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        touch(R.id.bottomLayout, 0, false);
        touch(R.id.bottomLayout, 0, true);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(R.id.bottomLayout, 6, false);
        touch(R.id.bottomLayout, 2, true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Looks inside the fragment in frameLayout, so it throws when no fragment is shown; the
        // cast to T is unchecked.
        return (T) index.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** Speed, note and beats as the controls show them, and one beat button per beat. */
    private void assertTexts(int bpm, int note, int beats) {
        // The three labels are joined and compared in one assert, and each label carries its own
        // line break.
        assertEquals("速度" + bpm + "音符\n" + note + "拍数\n" + beats, text(R.id.speedTv) + text(R.id.noteTv) + text(R.id.noteNumTv));
        assertEquals(beats, ((RadioGroup) find(R.id.radioGroup)).getChildCount());
    }

    private void assertTotal(int beats, int note, int bpm, int count) {
        // Builds the expected text from the bear_speed_format resource with the arguments in that
        // order: beats, note, bpm, count.
        assertEquals(index.get().getString(R.string.bear_speed_format, beats, note, bpm, count), text(R.id.currTotalTv));
    }

    private int icon() {
        // Returns the resource id the drawable was created from, so the start and stop icons can
        // be told apart.
        return shadowOf(((ImageView) find(R.id.controlBtn)).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tick(long ms) {
        // Advancing the Rx clock fires due beats; idle(0) then runs whatever they posted to the
        // main looper.
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        idle(0);
    }

    /** A tap or long press on a control in a sector: 0 = right, clockwise by 45 degrees. */
    private void touch(int id, int sector, boolean longPress) {
        View v = find(id);
        // Sector 2 gives 90 degrees. Screen y grows downward, so the point lands below the center:
        // x = w/2 and y = h/2 * 1.6.
        double a = Math.toRadians(sector * 45);
        float x = v.getWidth() / 2f * (1 + 0.6f * (float) Math.cos(a));
        float y = v.getHeight() / 2f * (1 + 0.6f * (float) Math.sin(a));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held 50 ms past the long-press timeout for a long press, or 50 ms for a
        // tap.
        idle(longPress ? ViewConfiguration.getLongPressTimeout() + 50 : 50);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
