/*
 * Plays audio files by path through one shared MediaPlayer held by a lazily created singleton.
 * startPlay loads the file, prepares it, starts it and begins a once-per-second progress loop on
 * mHandler that reports the position to the registered listener. The pause, continue and stop
 * calls move the player and the public static MEDIA_STATUS between the three status values.
 */
package com.syrivik.student.utils.record;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;

public class MediaManager {


    public static int MEDIA_STATUS_PLAY = 0;            // 音频正在播放
    public static int MEDIA_STATUS_PAUSE = 1;           // 暂停
    public static int MEDIA_STATUS_STOP = 2;            // 停止

    /**
     * Starts at stop and is written only by startPlay, pausePlay, continuePlay and stopPlay, so
     * playback reaching its end on its own leaves it at the play value.
     */
    public static int MEDIA_STATUS = MEDIA_STATUS_STOP;

    private static final int H_PROGRESS = 1001;

    private static MediaManager mInstance = null;
    private MediaPlayer mMediaPlayer;

    private MediaManager() {
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one.
     */
    public static MediaManager getInstance() {
        if (mInstance == null) {
            synchronized (MediaManager.class) {
                if (mInstance == null) {
                    mInstance = new MediaManager();
                }
            }
        }
        return mInstance;
    }

    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public void resetPlay() {
        mMediaPlayer.reset();

    }

    public void startPlay(String filePath) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                // reset() returns the player to its idle state, the only state in which
                // setDataSource is accepted, so a new file can be loaded over one already playing.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(filePath);
                // prepare() blocks the calling thread until the file is ready; an IOException here
                // leaves the status unchanged and starts no progress loop.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mHandler.sendEmptyMessage(H_PROGRESS);
                MEDIA_STATUS = MEDIA_STATUS_PLAY;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void pausePlay() {
        // The isPlaying check keeps pause() from running in a state where MediaPlayer rejects it.
        if (isPlaying()) {
            mMediaPlayer.pause();
            MEDIA_STATUS = MEDIA_STATUS_PAUSE;
        }
    }

    public void continuePlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            MEDIA_STATUS = MEDIA_STATUS_PLAY;
        }
    }

    public void stopPlay() {
        if (mMediaPlayer != null) {
            // reset() is allowed in every state and ends playback; pause() or stop() after it
            // would throw IllegalStateException.
            mMediaPlayer.reset();
            MEDIA_STATUS = MEDIA_STATUS_STOP;
        }
    }

    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public void setOnAudioProgress(OnAudioProgressListener onAudioProgress) {
        this.listener = onAudioProgress;
    }

    private OnAudioProgressListener listener;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener);
    }

    /**
     * Bound to the Looper of the thread that first calls getInstance. Each H_PROGRESS message
     * reports the position in milliseconds and reposts itself one second later, and the chain
     * stops only when a message arrives while no listener is set.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == H_PROGRESS) {
                if (listener != null) {
                    listener.onProgress(getCurrentPosition());
                    mHandler.sendEmptyMessageDelayed(H_PROGRESS, 1000);
                }
            }
            return false;
        }
    });

    public interface OnAudioProgressListener {
        void onProgress(long progress);
    }
}
