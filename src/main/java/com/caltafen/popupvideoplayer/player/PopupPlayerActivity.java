/*
 * Runs the floating popup player with a VideoPlaybackController subclass bound to the content
 * view. On create it loads the shared queue first, and then restoreSavedPlayback lets a state left
 * in PlaybackPrefs by the full-screen player win over the intent's position and track. Later
 * intents go through loadIntent. Going back to full screen passes everything as intent extras, and
 * onDestroy shuts the controller down.
 */
package com.caltafen.popupvideoplayer.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.caltafen.popupvideoplayer.R;
import com.caltafen.popupvideoplayer.model.MediaTrack;
import com.caltafen.popupvideoplayer.player.playback.VideoPlaybackController;
import com.caltafen.popupvideoplayer.util.PlaybackQueue;

/**
 * Popup player, a small floating window. Started with the extras url, title, position, track and
 * paths, unless the full-screen player left a saved state.
 */
public class PopupPlayerActivity extends Activity {
    private VideoPlaybackController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_player);
        PlaybackQueue.loadFromIntent(getIntent());
        controller = new VideoPlaybackController(this) {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // playerState is set before super.onPrepared, so the base handling already finds
                // the popup playing.
                playerState = STATE_PLAYING;
                super.onPrepared(mp);
            }

            /**
             * Hands the video, at its position and with its tracks, back to the full-screen player.
             */
            @Override
            protected void onFullScreenClicked() {
                if (!isActiveState()) return;
                // Unlike the full-screen player's hand-off, this one puts position and track
                // straight into intent extras and leaves PlaybackPrefs untouched.
                startActivity(new Intent(PopupPlayerActivity.this, PlayerActivity.class)
                        .putExtra("url", getCurrentUrl())
                        .putExtra("title", getCurrentTitle())
                        .putExtra("position", getVideoView().getCurrentPosition())
                        .putExtra("track", new MediaTrack(getAudioTrackIndex(), getTextTrackIndex(), getSubtitlePath())));
                finish();
            }

            @Override
            protected void onCloseClicked() {
                // Close only finishes the activity; the controller is shut down afterwards in
                // onDestroy.
                finish();
            }
        };
        controller.initialize(findViewById(android.R.id.content));
        controller.restoreSavedPlayback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PlaybackQueue.loadFromIntent(intent);
        controller.loadIntent(intent);
    }

    @Override
    protected void onDestroy() {
        controller.shutdown();
        super.onDestroy();
    }
}
