/*
 * Score player screen: it takes a GuitarInfo from the intent, hands it to ImageGuitarScrollView
 * and drives play, pause, restart, sound and tempo from its controls. loading is true from
 * onLoadStart until onColorsLoaded and makes play and restart do nothing; playing follows the
 * control button's icon.
 */
package com.sylalio.guitar.view.activity;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.bean.GuitarInfo;
import com.sylalio.guitar.weight.ImageGuitarScrollView;
import com.sylalio.guitar.weight.VerticalSeekBar;

/**
 * The score player: the score scrolls along its red markers at the score's beat.
 */
public class GuitarDetailActivity extends BaseActivity implements ImageGuitarScrollView.OnLoadListener {

    /**
     * Intent key for the GuitarInfo; the launcher must supply it, because initViews reads the
     * score's beat without a null check.
     */
    public static final String EXTRA_GUITAR = "guitar";

    private GuitarInfo guitar;
    private ImageGuitarScrollView scrollView;
    private ImageView controlBtn;
    private View loadingLayout;
    private boolean loading;
    private boolean playing;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guitar_detail;
    }

    @Override
    protected void initViews() {
        guitar = (GuitarInfo) getIntent().getSerializableExtra(EXTRA_GUITAR);
        scrollView = findViewById(R.id.scrollView);
        controlBtn = findViewById(R.id.controlBtn);
        loadingLayout = findViewById(R.id.loadingLayout);

        controlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loading) {
                    return;
                }
                // playing is flipped first, then the scroll view is started or stopped to match
                // the new value.
                setPlaying(!playing);
                if (playing) {
                    scrollView.onStartScroll();
                } else {
                    scrollView.onStopScroll();
                }
            }
        });
        findViewById(R.id.restartBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    // Restart always ends in the playing state, whether or not playback was
                    // paused.
                    setPlaying(true);
                    scrollView.onReStart();
                }
            }
        });
        ((CompoundButton) findViewById(R.id.soundCb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                scrollView.setEnableSound(isChecked);
            }
        });
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        VerticalSeekBar seekBar = findViewById(R.id.seekBar);
        // The tempo bar starts at the score's own beat.
        seekBar.setCurrTime(guitar.getGuitarBeat());
        seekBar.setOnSeekbarChangerListener(new VerticalSeekBar.OnSeekbarChangerListener() {
            @Override
            public void onTempoChanged(int tempo) {
                // The new tempo is stored in the same GuitarInfo passed to setGuitarInfo; while
                // playing, onStartScroll is called again, and while paused only the value changes.
                guitar.setGuitarBeat(tempo);
                if (playing) {
                    scrollView.onStartScroll();
                }
            }
        });

        // The listener is set before setGuitarInfo, so any load callback raised by that call
        // reaches this activity.
        scrollView.setOnLoadListener(this);
        scrollView.setGuitarInfo(guitar);
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        controlBtn.setImageResource(playing ? R.mipmap.icon_metronome_stop : R.mipmap.icon_metronome_start);
    }

    @Override
    public void onLoadStart() {
        loading = true;
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onColorsLoaded() {
        loading = false;
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onScrollFinished() {
        // Reaching the end of the score returns the control button to its play icon.
        setPlaying(false);
    }

    @Override
    public void onPositionSelected() {
        // Selecting a position starts playing, the same as pressing the control button.
        setPlaying(true);
        scrollView.onStartScroll();
    }

    @Override
    public boolean isScrollBlocked() {
        // Only loading false with playing true returns false; every other combination reports the
        // scroll as blocked.
        return loading || !playing;
    }
}
