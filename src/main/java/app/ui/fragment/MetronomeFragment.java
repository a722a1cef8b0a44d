/*
 * Runs a metronome screen. An RxJava interval ticks on the main thread; each tick advances a
 * highlighted radio button and plays a SoundPool sample. Tempo (bpm), note index and beat index
 * are read from CacheManager in initSound. They change through the four MetronomeView controls via
 * onIncrease/onDecrease, or through the preset group, and are saved back in onDestroy. A tempo,
 * note or preset change made while playing restarts the interval through startPlaying, which
 * cancels the old subscription first. The playing flag is the user's on/off state and is changed
 * only in onClick; startPlaying and stopPlaying only drive the ticker and the button icon.
 */
package app.ui.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.update.CacheManager;
import app.update.CloseEvent;
import app.update.ToastUtil;
import app.ui.dialog.ConfirmDialog;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.app.MetronomeConfig;
import com.sylalio.guitar.weight.CustomDrawerLayout;
import com.sylalio.guitar.weight.MetronomeView;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 节拍器Fragment
 */
public class MetronomeFragment extends BaseFragment implements MetronomeView.OnActionListener,
        View.OnClickListener {

    TextView titleView;
    CustomDrawerLayout drawerLayout;
    View rightMenuLayout;
    View openMenuBtn;
    MetronomeView topView;
    MetronomeView leftView;
    MetronomeView bottomView;
    MetronomeView rightView;
    TextView totalBeatsText;
    TextView speedText;
    TextView noteText;
    TextView beatCountText;
    RadioGroup beatRadioGroup;
    ImageButton controlBtn;
    private ConfirmDialog infoDialog;
    /**
     * Holds the live interval subscription while ticking, and null otherwise; cancelTick clears
     * it.
     */
    private Subscription tickSubscription;
    private SoundPool soundPool;
    RadioGroup soundRadioGroup;
    RadioGroup usedRadioGroup;
    private CacheManager settings;
    private AudioManager audioManager;
    private LinearLayout.LayoutParams buttonParams;
    /**
     * Id of the most recently loaded sample; playTick always plays this id.
     */
    private int soundId;

    /**
     * Indexed by the position of the checked button in soundRadioGroup, which is the same index
     * stored under the "sound" key.
     */
    private int[] soundResIds = new int[]{R.raw.sound_drum, R.raw.sound_fish,
            R.raw.sound_water, R.raw.sound_duck};

    /**
     * The +/- handlers only move bpm within 40..240 inclusive.
     */
    private int bpm = 80;    // 速度
    /**
     * noteIndex indexes MetronomeConfig.noteValues and beatIndex indexes
     * MetronomeConfig.beatCounts. The controls keep both within those arrays' bounds.
     */
    private int noteIndex = 0;   // 音符
    private int beatIndex = 0;   // 拍数
    /**
     * currentBeat is the button to highlight on the next tick, from 0 to the beat count minus one.
     * totalBeats counts every tick since the fragment was created and is never reset.
     */
    private int currentBeat = 0; // 当前拍子
    private int totalBeats = 0;  // 累计拍子
    private boolean playing = false;

    /**
     * currentBeat is reset here only when a live subscription exists. scheduleTick resets it
     * regardless, so every start begins at beat 0.
     */
    private void cancelTick() {
        if (tickSubscription != null && !tickSubscription.isUnsubscribed()) {
            currentBeat = 0;
            tickSubscription.unsubscribe();
            tickSubscription = null;
        }
    }

    /**
     * Must run after the view fields and buttonParams are set, because it ends by updating the
     * texts and building the beat buttons; this is why initViews calls it last. The saved defaults
     * are beat index 3, note index 2 and 80 bpm.
     */
    private void initSound() {
        settings = CacheManager.getInstance();
        beatIndex = settings.getInt("knob", 3);
        noteIndex = settings.getInt("note", 2);
        bpm = settings.getInt("speed", 80);

        // Up to four streams can play at once. The sample is picked from soundResIds by the saved
        // "sound" index, which defaults to 0.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundId = soundPool.load(context,
                soundResIds[settings.getInt("sound", 0)], 1);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateTexts();
        updateBeatViews();
    }

    private void playTick() {
        soundPool.play(soundId, 0.5f, 0.5f, 1, 0, 1.0f);
    }

    private void startPlaying() {
        controlBtn.setImageResource(R.mipmap.icon_metronome_stop);
        scheduleTick();
    }

    private void stopPlaying() {
        cancelTick();
        controlBtn.setImageResource(R.mipmap.icon_metronome_start);
    }

    /**
     * Synchronized, and it cancels any running ticker before subscribing, so a restart replaces
     * the old interval rather than adding a second one.
     */
    private synchronized void scheduleTick() {
        cancelTick();
        currentBeat = 0;

        // The interval is the beat time divided by the note value over 4. At 80 bpm the beat time
        // is 60 / 80 * 1000 = 750 ms. A note value of 8 gives a divisor of 2 and a 375 ms
        // interval; a note value of 4 keeps 750 ms. The result is truncated to whole milliseconds.
        float timePerBeat = 60.0f / bpm * 1000;
        timePerBeat = timePerBeat / (MetronomeConfig.noteValues[noteIndex] / 4.0f);

        // Observable.interval emits first after one full period, not immediately. Emissions are
        // moved to the main thread so the handler can update views.
        tickSubscription = Observable.interval((int) timePerBeat, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // The highlight is drawn for currentBeat before it advances. With a beat
                        // count of 4, successive ticks highlight buttons 0, 1, 2, 3, then 0 again,
                        // each with a tick sound.
                        totalBeats++;
                        updateBeatViews();

                        currentBeat++;
                        // currentBeat wraps once it passes the beat count minus one. If the count
                        // shrank while currentBeat was higher, the next tick also ends up here and
                        // resets it to 0.
                        if (currentBeat > MetronomeConfig.beatCounts[beatIndex] - 1) {
                            currentBeat = 0;
                        }
                        playTick();
                    }
                });
    }

    private void updateBeatViews() {
        // Adds or removes trailing radio buttons until their number matches the current beat
        // count. Going from 4 buttons to a count of 3 removes the last one; going from 3 to 6
        // appends three.
        int diff = MetronomeConfig.beatCounts[beatIndex] - beatRadioGroup.getChildCount();
        if (diff >= 0) {
            for (int i = 0; i < diff; i ++) {
                RadioButton radioButton = new RadioButton(context);
                radioButton.setButtonDrawable(R.drawable.metronome_selector);
                radioButton.setPadding(10, 0, 10, 0);
                radioButton.setLayoutParams(buttonParams);
                beatRadioGroup.addView(radioButton);
            }
        } else {
            while (beatRadioGroup.getChildCount() > MetronomeConfig.beatCounts[beatIndex]) {
                beatRadioGroup.removeViewAt(beatRadioGroup.getChildCount() - 1);
            }
        }
        // The check and the summary text are skipped when currentBeat has no matching button, for
        // example right after the beat count shrinks.
        if (beatRadioGroup.getChildAt(currentBeat) != null) {
            beatRadioGroup.check(beatRadioGroup.getChildAt(currentBeat).getId());
            totalBeatsText.setText(getString(R.string.bear_speed_format, MetronomeConfig.beatCounts[beatIndex],
                    MetronomeConfig.noteValues[noteIndex], bpm, totalBeats));
        }
    }

    private void updateTexts() {
        speedText.setText("速度" + bpm);
        noteText.setText("音符\n" + MetronomeConfig.noteValues[noteIndex]);
        beatCountText.setText("拍数\n" + MetronomeConfig.beatCounts[beatIndex]);
    }

    /**
     * The from value picks the direction for each control. For topLayout, 7 speeds up; for
     * leftLayout and rightLayout, 4 moves the index up; for bottomLayout, 6 lowers the volume.
     * Every other value does the opposite.
     */
    @Override
    public void onIncrease(View v, int from) {
        switch (v.getId()) {
            case R.id.topLayout:
                if (from == 7) {
                    if (bpm < 240) {
                        bpm++;
                    } else {
                        ToastUtil.show("不能再快了");
                    }
                } else {
                    if (bpm > 40) {
                        bpm--;
                    } else {
                        ToastUtil.show("不能再慢了");
                    }
                }
                updateTexts();
                // Restarting replaces the running interval, so the new tempo applies from the next
                // tick and currentBeat returns to 0.
                if (playing) {
                    startPlaying();
                }
                break;
            case R.id.leftLayout:
                if (from == 4) {
                    if (noteIndex < MetronomeConfig.noteValues.length - 1) {
                        noteIndex++;
                    }
                } else {
                    if (noteIndex > 0) {
                        noteIndex--;
                    }
                }
                updateTexts();
                if (playing) {
                    startPlaying();
                }
                break;
            case R.id.bottomLayout:
                if (from == 6) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case R.id.rightLayout:
                if (from == 4) {
                    if (beatIndex < MetronomeConfig.beatCounts.length - 1) {
                        beatIndex++;
                        updateBeatViews();
                    }
                } else {
                    if (beatIndex > 0) {
                        beatIndex--;
                        updateBeatViews();
                    }
                }
                // A beat count change rebuilds the buttons at once but does not restart the
                // ticker; the running beat simply wraps at the new count.
                updateTexts();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors onIncrease with different from values. For topLayout, 2 slows down; for leftLayout
     * and rightLayout, 0 moves the index up; for bottomLayout, 2 lowers the volume. Other values
     * go the other way.
     */
    @Override
    public void onDecrease(View v, int from) {
        switch (v.getId()) {
            case R.id.topLayout:
                if (from == 2) {
                    if (bpm > 40) {
                        bpm--;
                    } else {
                        ToastUtil.show("不能再慢了");
                    }
                } else {
                    if (bpm < 240) {
                        bpm++;
                    } else {
                        ToastUtil.show("不能再快了");
                    }
                }
                updateTexts();
                if (playing) {
                    startPlaying();
                }
                break;
            case R.id.leftLayout:
                if (from == 0) {
                    if (noteIndex < MetronomeConfig.noteValues.length - 1) {
                        noteIndex++;
                    }
                } else {
                    if (noteIndex > 0) {
                        noteIndex--;
                    }
                }
                updateTexts();
                if (playing) {
                    startPlaying();
                }
                break;
            case R.id.bottomLayout:
                if (from == 2) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case R.id.rightLayout:
                if (from == 0) {
                    if (beatIndex < MetronomeConfig.beatCounts.length - 1) {
                        beatIndex++;
                        updateBeatViews();
                    }
                } else {
                    if (beatIndex > 0) {
                        beatIndex--;
                        updateBeatViews();
                    }
                }
                updateTexts();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Beat, note and tempo are persisted only here, whereas the sound choice is saved as soon
        // as it is picked.
        settings.putInt("knob", beatIndex);
        settings.putInt("note", noteIndex);
        settings.putInt("speed", bpm);
        // Stops the ticker so it no longer updates views after destruction, then frees the sounds.
        stopPlaying();
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_metronome;
    }

    @Override
    protected void initViews(View view) {
        titleView = view.findViewById(R.id.fragmentTitleTv);
        titleView.setText("节拍器");
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        drawerLayout = view.findViewById(R.id.drawerLayout);
        rightMenuLayout = view.findViewById(R.id.rightMenuLayout);
        openMenuBtn = view.findViewById(R.id.openLayoutBtn);
        beatRadioGroup = view.findViewById(R.id.radioGroup);
        topView = view.findViewById(R.id.topLayout);
        leftView = view.findViewById(R.id.leftLayout);
        bottomView = view.findViewById(R.id.bottomLayout);
        rightView = view.findViewById(R.id.rightLayout);
        totalBeatsText = view.findViewById(R.id.currTotalTv);
        speedText = view.findViewById(R.id.speedTv);
        noteText = view.findViewById(R.id.noteTv);
        beatCountText = view.findViewById(R.id.noteNumTv);
        controlBtn = view.findViewById(R.id.controlBtn);
        controlBtn.setOnClickListener(this);
        view.findViewById(R.id.metronomeInfo).setOnClickListener(this);
        soundRadioGroup = view.findViewById(R.id.soundRadioGroup);
        usedRadioGroup = view.findViewById(R.id.usedRadioGroup);

        // A single params object is reused for every beat radio button that updateBeatViews adds.
        buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // With the drawer locked closed, it is moved only by openMenuBtn, which toggles it.
        drawerLayout.setDrawerLockMode(CustomDrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        openMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(rightMenuLayout)) {
                    drawerLayout.closeDrawer(rightMenuLayout);
                } else {
                    drawerLayout.openDrawer(rightMenuLayout);
                }
            }
        });
        topView.setOnActionListener(this);
        leftView.setOnActionListener(this);
        bottomView.setOnActionListener(this);
        rightView.setOnActionListener(this);
        soundRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is converted to its position in the group, which must be a valid
                // index into soundResIds. The new sample replaces soundId for later ticks, and the
                // position is saved under "sound".
                soundId = soundPool.load(context,
                        soundResIds[group.indexOfChild(group.findViewById(checkedId))], 1);
                settings.putInt("sound", group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        usedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All four presets use 90 bpm and set the note and beat indices. A position
                // outside 0..3 keeps the current values but still refreshes the views and restarts
                // playback if it is running.
                switch (group.indexOfChild(group.findViewById(checkedId))) {
                    case 0:
                        bpm = 90;
                        noteIndex = 2;
                        beatIndex = 1;
                        break;
                    case 1:
                        bpm = 90;
                        noteIndex = 2;
                        beatIndex = 2;
                        break;
                    case 2:
                        bpm = 90;
                        noteIndex = 2;
                        beatIndex = 3;
                        break;
                    case 3:
                        bpm = 90;
                        noteIndex = 3;
                        beatIndex = 5;
                        break;
                }
                updateBeatViews();
                updateTexts();
                if (playing) {
                    startPlaying();
                }
            }
        });
        initSound();
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.metronomeInfo:
                // Created on the first tap and reused afterwards; the title and message are set
                // again on every show.
                if (infoDialog == null) {
                    infoDialog = new ConfirmDialog(
                            context,
                            new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onClick(int which) {
                                }
                            });
                    infoDialog.setConfirmText(getString(R.string.commit));
                    infoDialog.showCancel(false);
                    infoDialog.setCanceledOnTouchOutside(true);
                }

                infoDialog.setTitleText(getString(R.string.bear_title));
                infoDialog.setMessage(getString(R.string.bear_message));
                infoDialog.show();
                break;
            case R.id.controlBtn:
                // Flips the user-facing playing flag and starts or stops the ticker to match.
                if (playing) {
                    playing = false;
                    stopPlaying();
                } else {
                    playing = true;
                    startPlaying();
                }
            default:
                break;
        }
    }
}
