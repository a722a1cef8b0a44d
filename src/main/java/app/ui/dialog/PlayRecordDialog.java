/*
 * Plays one audio file as soon as the dialog is created, showing its name, the elapsed and total
 * time, and a seek bar counted in whole seconds. PlayerController callbacks drive the UI. The
 * start callback sets the duration and starts a one-second timer that refreshes the position. The
 * completion callback resets the play button and stops the timer, and the stop callback closes the
 * dialog. The play button's tag, "1" while playing and "0" while paused, decides what the next tap
 * does, and dismissing the dialog stops playback and the timer.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.update.PlayerController;

import com.dhqpgame.dhyl7ELFWC.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 播放录音的对话框
 */
public class PlayRecordDialog extends Dialog implements View.OnClickListener, PlayerController.PlayerListener {
    //自动播放引用
    private PlayerController player;
    //当前音频文件路径
    private String path;
    View contentView;

    TextView currentTimeView;
    TextView totalTimeView;
    TextView nameView;
    SeekBar progressBar;
    ImageView playButton;

    private Subscription timerSubscription;
    /**
     * Minutes wrap at an hour: 125000 ms shows 02:05, but 3900000 ms (65 minutes) shows 05:00.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private String name;

    public PlayRecordDialog(Context context, String name, String path) {
        super(context);
        setCanceledOnTouchOutside(false);
        // Durations are formatted as times after the epoch in UTC, so no zone offset shifts them.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.name = name;
        this.path = path;
        //创建音频播放类
        player = new PlayerController();
        player.setListener(this);
        initDialog();
    }

    private void initDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.AnimBottom);

        contentView = View.inflate(getContext(), R.layout.dialog_play_record, null);
        setContentView(contentView);

        initViews();

        showInitialState();
    }

    /**
     * 显示初始状态的对话框
     */
    private void showInitialState() {
        // Tag "1" marks the playing state that onClick reads to choose between pause and play.
        playButton.setTag("1");
        playButton.setImageResource(R.mipmap.rollback_stop);
        nameView.setText(name);
        //播放
        player.play(path);
    }

    @Override
    public void onPlaybackStart() {
        // The duration and bar max are set only if the player already reports playing; the max is
        // in seconds, so a 125000 ms file gives a max of 125.
        if (player.getMediaPlayer().isPlaying()) {
            totalTimeView.setText(formatTime(player.getMediaPlayer().getDuration()));
            progressBar.setMax(player.getMediaPlayer().getDuration() / 1000);
            progressBar.setProgress(0);
            currentTimeView.setText(formatTime(0));
        }

        // A new timer starts only when none is running, so a repeated start callback adds no
        // second ticker. interval ticks on a background scheduler, and observeOn moves each tick
        // to the main thread, where the views may be changed.
        if (timerSubscription == null || timerSubscription.isUnsubscribed()) {
            timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            // Ticks while paused change nothing, so the display keeps the last
                            // position.
                            if (player.getMediaPlayer().isPlaying()) {
                                int currentPosition = player.getMediaPlayer().getCurrentPosition();
                                currentTimeView.setText(formatTime(currentPosition));
                                progressBar.setProgress(currentPosition / 1000);
                            }
                        }
                    });
        }
    }

    @Override
    public void onPlaybackComplete(MediaPlayer mediaPlayer) {
        playButton.setTag("0");
        playButton.setImageResource(R.mipmap.rollback_start);

        if (mediaPlayer != null) {
            // Sets the bar and time to the full duration, so the display ends at the end and not
            // at the last one-second tick.
            progressBar.setProgress(mediaPlayer.getDuration() / 1000);
            currentTimeView.setText(formatTime(mediaPlayer.getDuration()));
        }

        stopPlayback();
    }

    @Override
    public void onPlaybackStopped() {
        // Cancels only while showing, so a stop callback that arrives after dismissal does
        // nothing.
        if (isShowing()) {
            cancel();
        }
    }

    public void stopPlayback() {
        if (player.isPlaying()) {
            player.stop();
        }
        // Clearing the reference lets onPlaybackStart build a fresh timer on the next play.
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
            timerSubscription = null;
        }
    }

    /**
     * Any formatting failure gives the fixed fallback text instead of throwing.
     */
    public String formatTime(long time) {
        try {
            Date date = new Date(time);
            return timeFormat.format(date);
        } catch (Exception e) {
            return "未知时间";
        }
    }

    protected void initViews() {
        currentTimeView = contentView.findViewById(R.id.currTimeTv);
        totalTimeView = contentView.findViewById(R.id.totalTimeTv);
        nameView = contentView.findViewById(R.id.nameTv);
        progressBar = contentView.findViewById(R.id.progress);
        playButton = contentView.findViewById(R.id.playBtn);
        playButton.setOnClickListener(this);
        findViewById(R.id.deleteBtn).setOnClickListener(this);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //停止播放
                if (player.isPlaying()) {
                    player.stop();
                }
                //停止播放
                stopPlayback();
            }
        });

        //拖动进度条
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes are ignored while the max is zero or below, for example after a
                // recording shorter than one second, where duration / 1000 gives 0.
                if (progressBar.getMax() <= 0) {
                    return;
                }
                if (fromUser) {
                    // Seeks only during playback; a drag while paused moves the bar but not the
                    // player.
                    if (!player.getMediaPlayer().isPlaying()) {
                        return;
                    }

                    // Turns the bar's seconds back into milliseconds for seekTo, so 42 becomes
                    // 42000.
                    progress = progress * 1000;
                    player.getMediaPlayer().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @android.annotation.SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteBtn://取消
                cancel();
                break;
            case R.id.playBtn://播放
                // A missing tag counts as playing, so the first tap pauses.
                if (view.getTag() == null || view.getTag().toString().equals("1")) {
                    //暂停播放
                    if (player.isPlaying()) {
                        player.pause();
                    }
                    view.setTag("0");
                    ((ImageView) view).setImageResource(R.mipmap.rollback_start);

                    // Cancels the position timer; the next play goes through play(path) and
                    // onPlaybackStart, which starts a new timer.
                    stopPlayback();
                } else {
                    player.play(path);

                    view.setTag("1");
                    ((ImageView) view).setImageResource(R.mipmap.rollback_stop);
                }

                break;
        }
    }
}
