/*
 * Keeps a single MediaPlayer for the process and forwards its events to whichever player view is
 * currentPlayer, dropping them when none is set. resetMediaPlayer must run before the first
 * prepare, because until then there is no MediaPlayer. It must also run before each new source,
 * since setDataSource is allowed only on a fresh player. The video size is cached here for the
 * views to read.
 */
package com.ZenlaVex;

import android.content.Context;
import android.media.MediaPlayer;

/** The one MediaPlayer of the app, and the player view that owns it and hears its events. */
public class PlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public interface PlayerCallback {
        void onPrepared();

        void onBufferingUpdate(int percent);

        void onError(int type, int code);

        void onCompletion(boolean shouldAutoPlayNext);

        void onBufferingEnd();

        void onVideoSizeChanged();
    }

    /**
     * Created on first use; getInstance is synchronized so two threads cannot each create one.
     */
    private static PlayerManager instance;
    public MediaPlayer mediaPlayer;
    public MyVideoPlayer currentPlayer;
    /** The view that last started a prepare; it re-attaches the display when its surface returns. */
    public MyVideoPlayer lastPlayer;
    public int videoWidth, videoHeight;

    public static synchronized PlayerManager getInstance() {
        if (instance == null) instance = new PlayerManager();
        return instance;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void resetMediaPlayer() {
        // The old player is released before the new one replaces it.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // Zero until the new source reports its size through onVideoSizeChanged.
        videoWidth = videoHeight = 0;
    }

    /** Loads a file path or URL; the owner hears onPrepared, or onError when it cannot be read. */
    public void prepare(Context context, String url) {
        lastPlayer = currentPlayer;
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad path, or a call in the wrong player state, reaches the view as an IO error,
            // the same way an asynchronous failure would.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (currentPlayer != null) currentPlayer.onPrepared();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (currentPlayer != null) currentPlayer.onBufferingUpdate(percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (currentPlayer != null) currentPlayer.onError(what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Always passes true.
        if (currentPlayer != null) currentPlayer.onCompletion(true);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the end of buffering is forwarded; other info codes go nowhere.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && currentPlayer != null) currentPlayer.onBufferingEnd();
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (currentPlayer != null) currentPlayer.onVideoSizeChanged();
    }
}
