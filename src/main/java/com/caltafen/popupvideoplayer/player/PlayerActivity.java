/*
 * Runs the full-screen player: onCreate loads the shared PlaybackQueue from the intent, builds a
 * BaseVideoPlayer subclass on this activity's content view and loads the intent's video, and a
 * later intent reloads both. Going to the popup saves position and tracks in PlaybackPrefs and
 * passes only url and title as extras. A subtitle file is picked through startActivityForResult
 * and added in onActivityResult, and onDestroy releases the player.
 */
package com.caltafen.popupvideoplayer.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.caltafen.popupvideoplayer.R;
import com.caltafen.popupvideoplayer.model.MediaTrack;
import com.caltafen.popupvideoplayer.player.playback.BaseVideoPlayer;
import com.caltafen.popupvideoplayer.util.PlaybackPrefs;
import com.caltafen.popupvideoplayer.util.PlaybackQueue;

/**
 * Full-screen player. Started with the extras url, title, position, track and paths.
 */
public class PlayerActivity extends Activity {
    /**
     * Request code by which onActivityResult knows the subtitle picker's result.
     */
    private static final int PICK_SUBTITLE = 1;

    private BaseVideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        PlaybackQueue.loadFromIntent(getIntent());
        player = new BaseVideoPlayer(this) {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // state is set before super.onPrepared, so the base handling already finds the
                // player playing.
                state = STATE_PLAYING;
                super.onPrepared(mediaPlayer);
            }

            /**
             * Hands the video, at its position and with its tracks, to the popup.
             */
            @Override
            protected void toggleFullScreen() {
                if (!isActiveState()) return;
                // The popup reads position and tracks from this saved state, which is why only url
                // and title go in the intent below.
                new PlaybackPrefs().saveState(PlayerActivity.this, getVideoView().getCurrentPosition(),
                        new MediaTrack(getAudioTrackId(), getSubtitleTrackId(), getExternalSubtitle()));
                startActivity(new Intent(PlayerActivity.this, PopupPlayerActivity.class)
                        .putExtra("url", getUrl())
                        .putExtra("title", getTitle()));
                finish();
            }

            @Override
            public void pickFile() {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_SUBTITLE);
            }
        };
        player.attachView(findViewById(android.R.id.content));
        player.loadFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        PlaybackQueue.loadFromIntent(intent);
        player.loadFromIntentWithTitle(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_SUBTITLE && resultCode == RESULT_OK && data != null) {
            player.addSubtitleSource(data.getData().getPath());
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, whether or not the video was ever prepared.
        player.release();
        super.onDestroy();
    }
}
