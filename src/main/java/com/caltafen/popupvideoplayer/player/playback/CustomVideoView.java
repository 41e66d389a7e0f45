/*
 * Extends VideoView so that every pause and start notifies an optional PlaybackListener after the
 * base call: pause calls showAd and start calls reloadAd. Without a listener both behave like a
 * plain VideoView.
 */
package com.caltafen.popupvideoplayer.player.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells its PlaybackListener when playback is paused and started again.
 */
public class CustomVideoView extends VideoView {
    private PlaybackListener playbackListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public void pause() {
        super.pause();
        if (playbackListener != null) {
            playbackListener.showAd();
        }
    }

    @Override
    public void start() {
        super.start();
        if (playbackListener != null) {
            playbackListener.reloadAd();
        }
    }

    /**
     * Both callbacks run on the thread that called pause or start, right after the base VideoView
     * call returns.
     */
    public interface PlaybackListener {
        void reloadAd();

        void showAd();
    }
}
