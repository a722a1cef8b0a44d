/*
 * Wraps one MediaPlayer for playing recordings and reports start, completion and stop to a
 * PlayerListener. preparedPath records which file the player is prepared with. play with that same
 * path resumes, while any other path resets the player and prepares the new file synchronously.
 * stop releases the player and swaps in a fresh one, so getMediaPlayer can return a different
 * object after a stop.
 */
package app.update;

import android.media.MediaPlayer;

/**
 * 录音播放控制，包装 MediaPlayer
 */
public class PlayerController implements MediaPlayer.OnCompletionListener {

    public interface PlayerListener {
        //开始（或继续）播放，此时 MediaPlayer 已在播放
        void onPlaybackStart();

        //播放完成
        void onPlaybackComplete(MediaPlayer mediaPlayer);

        //被停止
        void onPlaybackStopped();
    }

    private MediaPlayer mediaPlayer;
    private PlayerListener listener;
    //已准备好的文件路径，null 表示没有可继续播放的内容
    private String preparedPath;

    public PlayerController() {
        mediaPlayer = newPlayer();
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        return mp;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * 播放 path；同一文件暂停（或播完）后再调用则从暂停处继续
     */
    public void play(String path) {
        try {
            // The same path resumes with start. After completion, MediaPlayer.start begins again
            // from the start.
            if (path != null && path.equals(preparedPath)) {
                mediaPlayer.start();
            } else {
                mediaPlayer.reset();
                // Cleared before setDataSource, so if it or prepare throws, no stale path is left
                // to resume.
                preparedPath = null;
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                preparedPath = path;
                mediaPlayer.start();
            }
        } catch (Exception e) {
            // On failure the listener hears of no start, and the user only sees a toast.
            LogUtils.i("play failed: " + e);
            preparedPath = null;
            ToastUtil.show("播放失败");
            return;
        }
        if (listener != null) {
            listener.onPlaybackStart();
        }
    }

    public void pause() {
        // Does nothing when the player is not playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * 停止并释放，换一个空闲的 MediaPlayer，然后通知 onPlaybackStopped
     */
    public void stop() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = newPlayer();
        preparedPath = null;
        if (listener != null) {
            listener.onPlaybackStopped();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onPlaybackComplete(mp);
        }
    }
}
