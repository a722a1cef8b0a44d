/*
 * Shows a guitar score image under a PositionLineView overlay and steps a marker through a list of
 * points at the piece's beat, scrolling to keep the current point in view. setGuitarInfo has to
 * come first: it resets the point list and loads the image through Glide. A worker thread then
 * takes the points from CacheManager or extracts them from the bitmap, and reports onColorsLoaded
 * on the UI thread. onStartScroll waits four beats, then runs an Rx interval that advances
 * currPosition each beat, optionally plays a click and calls setScroll, which stops and rewinds
 * after the last point. A long press near a point offers a popup that jumps there, and isDestroy
 * stops late callbacks from reaching the listener after detach.
 */
package com.sylalio.guitar.weight;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.ui.dialog.GuitarPositionPopup;
import app.update.AccountManager;
import app.update.CacheManager;
import app.guitar.common.util.ColorExtractor;
import app.update.DensityUtils;
import app.update.LogUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.data.bean.GuitarInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ImageGuitarScrollView extends ScrollView {

    /**
     * While true, setScroll neither moves the marker nor scrolls, but the interval keeps advancing
     * currPosition.
     */
    private boolean isTouch; //是否正在操作中
    private OnLoadListener mOnLoadListener;

    /**
     * onLoadStart fires when new info is set, and onColorsLoaded once the points are ready.
     * onScrollFinished fires after the last point, and onPositionSelected after a popup jump.
     * isScrollBlocked is checked once when a delayed start fires, and true drops that start.
     */
    public interface OnLoadListener {

        void onLoadStart();

        void onColorsLoaded();

        void onScrollFinished();

        void onPositionSelected();

        boolean isScrollBlocked();

    }

    private Context mContext;
    private ImageView guitarImg;
    private PositionLineView mPositionLineView;
    private int screenH;
    private int currPosition = 0;
    /**
     * Each entry holds x at [0] and y at [1] in bitmap pixels. The list is replaced in
     * setGuitarInfo and again by the loading thread.
     */
    private List<int[]> colorLocals;
    private int targetY; //目标Y
    /**
     * Decides whether the whole bitmap or only its top half is used, and forms part of the point
     * cache key.
     */
    private boolean isDownload;
    /**
     * Created on the first start and reused; a new start removes a pending copy before posting it
     * again.
     */
    private Runnable mRunnable;
    private boolean enableSound;
    private SoundPool mSoundPool;
    private Bitmap bitmap;
    private GuitarInfo guitarInfo;
    private boolean isLongTouch;
    private int downX;
    private Runnable longRunable;
    private boolean isDestroy;

    public ImageGuitarScrollView(Context context) {
        super(context);

        mContext = context;
        initView();
    }

    public ImageGuitarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    //自动滚动
    private void autoScroll() {
        if (isTouch)
            return;

        int scrollY = getScrollY();
        if (targetY > scrollY + screenH / 2 || targetY < scrollY) {
            smoothScrollTo(0, targetY);
            return;
        }

        if (Math.abs(targetY - scrollY) <= 40) {
            return;
        }

        scrollY += 50;

        smoothScrollTo(0, scrollY);
    }

    private int getLongTouchPosition(MotionEvent event) {
        //位图与控件的左边距
        int x = (int) event.getX() - DensityUtils.dp2px(getContext(), 56);
        // Adding the scroll offset turns the touch into content coordinates to match the point
        // list.
        int y = (int) event.getY() + getScrollY();
        // The first point within 40 px on both axes wins, a square box rather than a circle; -1
        // means none.
        for (int[] color : colorLocals) {
            if (Math.abs(color[0] - x) <= 40 && Math.abs(color[1] - y) <= 40) {
                return colorLocals.indexOf(color);
            }
        }
        return -1;

    }

    private void initData() {
        String url = AccountManager.getBaseUrl() + guitarInfo.getGuitarSrc();
        // The refresh version is the Glide signature, so a new version bypasses the cached image
        // for the same address.
        Glide.with(this)
                .asBitmap()
                .load(url)
                .signature(new ObjectKey(guitarInfo.getGuitarRefreshVersion()))
                .into(new BitmapImageViewTarget(guitarImg) {

                    @Override
                    public void onResourceReady(Bitmap resource,
                                             Transition<? super Bitmap> glideAnimation) {

                        LogUtils.i(String.format("*******图片宽高：w=%1d,h=%2d", resource.getWidth(), resource.getHeight()));

                        if (!isDownload) {
                            // The top half of the image is used unless it is downloaded.
                            bitmap = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight() / 2, null, false);
                        } else
                            bitmap = resource;

                        guitarImg.setImageBitmap(bitmap);
                        // The overlay takes the bitmap's pixel size so its drawing space matches
                        // the point coordinates.
                        mPositionLineView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("$$$$$$$$", "开始解析图片像素...");
                                CacheManager cacheManager = CacheManager.getInstance();
                                // The cache key is the boolean text joined to the source path, so
                                // the cropped and full images keep separate point lists. An empty
                                // result means nothing is cached yet.
                                colorLocals = cacheManager.getColors(isDownload + guitarInfo.getGuitarSrc(), guitarInfo.getGuitarRefreshVersion());
                                if (colorLocals.size() == 0) {
                                    colorLocals = new ColorExtractor().extract(bitmap, isDownload);
                                    cacheManager.saveColors(isDownload + guitarInfo.getGuitarSrc(), guitarInfo.getGuitarRefreshVersion(), colorLocals);
                                }
                                mPositionLineView.setRedPixels(colorLocals);
                                // The listener call is posted to the UI thread and skipped once
                                // the view has been detached.
                                mPositionLineView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != mOnLoadListener && !isDestroy) {
                                            mOnLoadListener.onColorsLoaded();
                                        }
                                    }
                                });
                                Log.i("$$$$$$$$", "图片像素解析完毕");
                            }
                        }).start();

                    }
                });

    }


    /**
     * Rewinds to the first point and the top of the scroll range.
     */
    private void initStartData() {
        currPosition = 0;
        smoothScrollTo(0, 0);
        mPositionLineView.setPosition(currPosition);
    }

    private void initView() {
        isDestroy = false;
        FrameLayout frameLayout = new FrameLayout(mContext);
        this.addView(frameLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        guitarImg = new ImageView(mContext);
        guitarImg.setAdjustViewBounds(true);
        guitarImg.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(guitarImg);

        mPositionLineView = new PositionLineView(mContext);
        mPositionLineView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        frameLayout.addView(mPositionLineView);

        // Up to four overlapping streams; the click sound is loaded once, and its id is kept for
        // onPlaySound.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        mSoundId = mSoundPool.load(mContext, R.raw.sound_fish, 1);

    }

    /**
     * Only one check is pending at a time. After 1000 ms it acts only if the finger is still down,
     * has not moved more than 10 px sideways and no beat interval is running.
     */
    private void checkLongTouch(MotionEvent event) {
        // The event is recycled after dispatch, so the delayed check reads its own copy.
        final MotionEvent touch = MotionEvent.obtain(event);
        //触发长按事件
        if (longRunable != null) {
            removeCallbacks(longRunable);
            longRunable = null;
        }
        postDelayed(longRunable = new Runnable() {
            @Override
            public void run() {
                if (isLongTouch && mSubscription == null) {
                    //获取长按点的位置
                    int position = getLongTouchPosition(touch);
                    if (position != -1)
                        onLongTouch(position);
                }
            }
        }, 1000);

    }

    private void onLongTouch(int position) {
        int[] color = colorLocals.get(position);
        GuitarPositionPopup positionPopup = new GuitarPositionPopup(getContext(), new GuitarPositionPopup.PopupListener() {
            @Override
            public void onPopupClick() {
                if (mOnLoadListener != null && position >= 0) {
                    currPosition = position;
                    mPositionLineView.setPosition(currPosition);
                    mOnLoadListener.onPositionSelected();
                }
            }
        });
        // The point's bitmap coordinates are turned back into view coordinates by adding the 56 dp
        // margin and subtracting the scroll.
        positionPopup.showAtAnchor(this, color[0] + DensityUtils.dp2px(getContext(), 56), color[1] - getScrollY());

    }

    private void onPlaySound() {
        //第二个和第三个参数代表左右声道的音量
        //第四个参数代表音乐的优先级
        //第五个参数代表循环次数，0不循环
        //第六个多媒体音频的播放速率 0.5~2.0 频率减半(一半慢速)~频率加倍(快速倍)
        mSoundPool.play(mSoundId, 0.5f, 0.5f, 1, 0, 1f);
    }

    private void setScroll() {
        // Reached after the last point has been passed, since the tick increments before calling
        // this.
        if (currPosition >= colorLocals.size()) {
            onStopScroll();
            initStartData();

            if (mOnLoadListener != null)
                mOnLoadListener.onScrollFinished();

            return;
        }

        if (!isTouch) {
            mPositionLineView.setPosition(currPosition);
            //目标y坐标 = 当前位置的y坐标 - 屏幕的高 / 3
            targetY = colorLocals.get(currPosition)[1] - screenH / 3;

            autoScroll();
        }
    }

    private int mSoundId;

    /**
     * Non-null only while beats are ticking; the long-press check also reads it to suppress the
     * popup during playback.
     */
    private Subscription mSubscription;

    @Override
    protected void onDetachedFromWindow() {
        LogUtils.i("**********scrollview onDetachedFromWindow");
        // The flag goes up first so any pending start runnable or load callback returns without
        // acting.
        isDestroy = true;
        onStopScroll();
        mSoundPool.release();
        if (bitmap != null) {
            bitmap = null;
        }
        super.onDetachedFromWindow();
    }

    public void onReStart() {
        onStopScroll();
        initStartData();
        onStartScroll();
    }


    /**
     * Requires setGuitarInfo to have run, since it reads the point list and the beat. Any running
     * interval is dropped first, and the start marker is drawn only if points remain.
     */
    public void onStartScroll() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }

        if (currPosition < colorLocals.size())
            mPositionLineView.onDrawStartStr(guitarInfo.getGuitarBeat());

        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isDestroy)
                        return;

                    if (null != mOnLoadListener) {
                        if (mOnLoadListener.isScrollBlocked()) {
                            return;
                        }
                    }

                    // With a beat of 500 ms, ticking starts 2000 ms after this call and then
                    // repeats every 500 ms. The first tick already moves to index 1. Ticks are
                    // observed on the main thread, so the index and views change only there.
                    mSubscription = Observable.interval(guitarInfo.getGuitarBeat(),
                            TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    if (enableSound)
                                        onPlaySound();
                                    currPosition++;
                                    setScroll();
                                }
                            });

                }
            };
        } else {
            // Removing the pending copy means repeated calls restart the four-beat wait instead of
            // queueing several starts.
            mPositionLineView.removeCallbacks(mRunnable);
        }
        //四拍后开始播放
        mPositionLineView.postDelayed(mRunnable, guitarInfo.getGuitarBeat() * 4);
    }


    /**
     * Ends only the running interval; a start still waiting out its four beats is left in place.
     */
    public void onStopScroll() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Every press starts as a long-press candidate; a sideways drift over 10 px in a later
            // move cancels it.
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                isTouch = true;
                isLongTouch = true;
                checkLongTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > 10)
                    isLongTouch = false;
                isTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                isTouch = false;
                isLongTouch = false;
                break;
        }
        // Passing the event on keeps normal scrolling working alongside the press tracking.
        return super.onTouchEvent(ev);
    }

    /**
     * Read at every tick, so it can change during playback.
     */
    public void setEnableSound(boolean isEnableSound) {
        enableSound = isEnableSound;
    }

    /**
     * A null value is ignored with no listener call; otherwise the previous point list is
     * discarded before the new image loads.
     */
    public void setGuitarInfo(GuitarInfo guitarInfo) {
        if (guitarInfo == null)
            return;
        if (mOnLoadListener != null)
            mOnLoadListener.onLoadStart();

        this.guitarInfo = guitarInfo;

        isDownload = guitarInfo.isDownload();
        colorLocals = new ArrayList<>();
        screenH = DensityUtils.getScreenHeight(this.mContext);
        initData();
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.mOnLoadListener = onLoadListener;

    }


}
