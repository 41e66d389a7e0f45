/*
 * Drives PopupPlayerActivity and its VideoPlaybackController through Robolectric with mocked
 * MediaPlayer objects. Tests cover whether saved state or intent extras win, what prepare and
 * completion do, the noisy-audio receiver, close and shutdown, the hand-off back to full screen,
 * seeking, queue steps, delayed hiding of controls and volume. PlaybackPrefs lives in the test
 * application, so a test that saves state sees it read by the next start.
 */
package com.caltafen.popupvideoplayer.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.media.TimedText;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.caltafen.popupvideoplayer.R;
import com.caltafen.popupvideoplayer.model.MediaTrack;
import com.caltafen.popupvideoplayer.player.PlayerActivity;
import com.caltafen.popupvideoplayer.player.PopupPlayerActivity;
import com.caltafen.popupvideoplayer.util.PlaybackPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerActivityTest {
    /**
     * The broadcast Android sends when audio is about to move to the speaker, such as when
     * headphones are unplugged.
     */
    private static final Intent NOISY = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private ActivityController<PopupPlayerActivity> controller;
    private Activity activity;
    private VideoPlaybackController player;
    private ShadowVideoView video;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(PopupPlayerActivity.class, intent).setup();
        activity = controller.get();
        video = shadowOf((VideoView) activity.findViewById(R.id.player));
        // The view's prepared listener is the controller itself.
        player = (VideoPlaybackController) video.getOnPreparedListener();
    }

    private static Intent intent(String url) {
        // A title extra is always set so that title hand-offs can be checked.
        return new Intent(RuntimeEnvironment.getApplication(), PopupPlayerActivity.class)
                .putExtra("url", url).putExtra("title", "Title");
    }

    /** Advances the clock a frame at a time, so that each frame of a fade is drawn. */
    private static void idle(long ms) {
        // Steps of 10 ms, so ms is rounded up to a multiple of 10; 1500 takes 150 steps.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void savedStateWinsOverTheIntentOnce() {
        // Saved 3000 and tracks 1, 2 against the intent's 9000 and 5, 6.
        new PlaybackPrefs().saveState(RuntimeEnvironment.getApplication(), 3000, new MediaTrack(1, 2, "/subs/a.srt"));
        Intent intent = intent("/videos/a.mp4").putExtra("position", 9000).putExtra("track", new MediaTrack(5, 6, ""));
        start(intent);
        assertEquals("/videos/a.mp4", video.getVideoPath());
        assertEquals(3000, player.getVideoView().getCurrentPosition());
        assertEquals(1, player.getAudioTrackIndex());
        assertEquals(2, player.getTextTrackIndex());
        assertEquals("/subs/a.srt", player.getSubtitlePath());

        // The first start consumed the saved state, so the same intent now gives the intent's own
        // values.
        start(intent);
        assertEquals(9000, player.getVideoView().getCurrentPosition());
        assertEquals(5, player.getAudioTrackIndex());
        assertEquals(6, player.getTextTrackIndex());
    }

    @Test
    public void savedStateWithoutTrackKeepsTheIndexes() {
        // A null track saves only the position, so getSavedTrack gives null.
        new PlaybackPrefs().saveState(RuntimeEnvironment.getApplication(), 2000, null);
        start(intent("/videos/a.mp4").putExtra("track", new MediaTrack(5, 6, "")));
        assertEquals(2000, player.getVideoView().getCurrentPosition());
        // A saved position without a saved track also sets the intent's track 5, 6 aside: the
        // index stays -1 and prepare selects nothing.
        assertEquals(-1, player.getAudioTrackIndex());
        MediaPlayer mp = mock(MediaPlayer.class);
        video.getOnPreparedListener().onPrepared(mp);
        verify(mp, never()).selectTrack(anyInt());
    }

    @Test
    public void laterIntentKeepsThePositionWhenItHasNone() {
        start(intent("/videos/a.mp4").putExtra("position", 4000));
        // An intent with no position reopens at 4000, the position the earlier intent gave, even
        // after this forward seek.
        player.fastForward();
        controller.newIntent(intent("/videos/b.mp4"));
        assertEquals("/videos/b.mp4", video.getVideoPath());
        assertEquals(4000, player.getVideoView().getCurrentPosition());
    }

    @Test
    public void preparingStartsPlaybackAndAppliesTheTrack() throws Exception {
        start(intent("/videos/a.mp4").putExtra("track", new MediaTrack(1, 3, "/subs/a.srt")));
        MediaPlayer mp = mock(MediaPlayer.class);
        // The mock has no stubbed track list, yet both indexes are selected as given.
        video.getOnPreparedListener().onPrepared(mp);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
        verify(mp).start();
        verify(mp).addTimedTextSource("/subs/a.srt", MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        verify(mp).selectTrack(3);
        verify(mp).selectTrack(1);
        ArgumentCaptor<MediaPlayer.OnTimedTextListener> listener = ArgumentCaptor.forClass(MediaPlayer.OnTimedTextListener.class);
        verify(mp).setOnTimedTextListener(listener.capture());
        TimedText text = mock(TimedText.class);
        when(text.getText()).thenReturn("Hi");
        listener.getValue().onTimedText(mp, text);
        assertEquals("Hi", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());

        // Second run: with no track extra, nothing is added or selected.
        start(intent("/videos/a.mp4"));
        mp = mock(MediaPlayer.class);
        video.getOnPreparedListener().onPrepared(mp);
        verify(mp).start();
        verify(mp, never()).addTimedTextSource(anyString(), anyString());
        verify(mp, never()).selectTrack(anyInt());
    }

    @Test
    public void completionRestartsPlaybackThatSeeksForwardAgain() {
        start(intent("/videos/a.mp4"));
        MediaPlayer mp = mock(MediaPlayer.class);
        // Completion restarts the MediaPlayer, and fastForward still seeks afterwards: 0 plus
        // 10000.
        video.getOnCompletionListener().onCompletion(mp);
        verify(mp).start();
        player.fastForward();
        assertEquals(10000, player.getVideoView().getCurrentPosition());
    }

    @Test
    public void noisyAudioPausesOnlyAPlayingVideo() {
        start(intent("/videos/a.mp4"));
        activity.sendBroadcast(NOISY);
        shadowOf(Looper.getMainLooper()).idle();
        // -1 means the view was never started or paused, so the broadcast changed nothing.
        assertEquals(-1, video.getCurrentVideoState());

        player.getVideoView().start();
        activity.sendBroadcast(NOISY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void closeButtonClosesThePopupAndShutdownStopsAndUnregisters() {
        start(intent("/videos/a.mp4"));
        // The receiver is registered while the popup is up.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(NOISY));
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());

        controller.destroy();
        // Destroy stops the view and then suspends it, and the receiver is gone.
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());
        assertEquals(ShadowVideoView.STOP, video.getPrevVideoState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(NOISY));
        // A second shutdown after onDestroy runs without throwing.
        player.shutdown();
    }

    @Test
    public void fullScreenButtonHandsVideoBackOncePrepared() {
        start(intent("/videos/a.mp4").putExtra("position", 6000).putExtra("track", new MediaTrack(1, -1, "")));
        activity.findViewById(R.id.fullScreenButton).performClick();
        // Before prepare the button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        video.getOnPreparedListener().onPrepared(mock(MediaPlayer.class));
        activity.findViewById(R.id.fullScreenButton).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("/videos/a.mp4", full.getStringExtra("url"));
        assertEquals("Title", full.getStringExtra("title"));
        // Position and track travel here as extras, unlike the full-screen player's hand-off
        // through PlaybackPrefs.
        assertEquals(6000, full.getIntExtra("position", 0));
        assertEquals(1, ((MediaTrack) full.getSerializableExtra("track")).getAudioTrackId());
        assertTrue(activity.isFinishing());

        // the full-screen player opens at that position and selects that track once prepared
        VideoView view = Robolectric.buildActivity(PlayerActivity.class, full).setup().get().findViewById(R.id.player);
        assertEquals(6000, view.getCurrentPosition());
        MediaPlayer mp = mock(MediaPlayer.class);
        // An empty track list shows that the handed-over audio index is selected as given, without
        // being checked against the tracks.
        when(mp.getTrackInfo()).thenReturn(new MediaPlayer.TrackInfo[0]);
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        verify(mp).selectTrack(1);
    }

    @Test
    public void seekMovesTenSecondsAndClampsAtZero() {
        start(intent("/videos/a.mp4").putExtra("position", 3000));
        // 3000 minus 10000 clamps to 0, forward gives 10000, and back again gives 0.
        player.rewind();
        assertEquals(0, player.getVideoView().getCurrentPosition());
        assertEquals(View.VISIBLE, player.getControlAnimationView().getVisibility());
        player.fastForward();
        assertEquals(10000, player.getVideoView().getCurrentPosition());
        player.rewind();
        assertEquals(0, player.getVideoView().getCurrentPosition());
    }

    @Test
    public void controlButtonsStepThroughTheQueueWrapping() {
        // Queue a, b starting at a; prev wraps to b, the last entry.
        start(intent("/videos/a.mp4").putExtra("track", new MediaTrack(1, 3, "/subs/a.srt")).putStringArrayListExtra("paths",
                new ArrayList<>(Arrays.asList("/videos/a.mp4", "/videos/b.mp4"))));
        MediaController controls = ReflectionHelpers.getField(player.getVideoView(), "mMediaController");
        controls.findViewById(R.id.prev).performClick();
        assertEquals("/videos/b.mp4", video.getVideoPath());
        // With no title for b, its title is the path's last segment.
        assertEquals("b.mp4", player.getCurrentTitle());
        // a.mp4's saved tracks stay behind
        MediaPlayer mp = mock(MediaPlayer.class);
        video.getOnPreparedListener().onPrepared(mp);
        verify(mp, never()).selectTrack(anyInt());
        assertEquals(-1, player.getTextTrackIndex());
        // next from b wraps back to a, and the new video is started.
        controls.findViewById(R.id.next).performClick();
        assertEquals("/videos/a.mp4", player.getCurrentUrl());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void shownControlsHideAfterTheDelay() {
        // frames come only as time is advanced, so fades take their time
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, the per-frame idle above is what lets each frame of a
        // fade run.
        start(intent("/videos/a.mp4"));
        player.showControls();
        // At exactly CONTROLS_HIDE_DELAY_MS the controls still count as visible; 1500 ms later
        // they are hidden.
        idle(VideoPlaybackController.CONTROLS_HIDE_DELAY_MS);
        assertTrue(player.isControlsVisible());
        idle(1500);
        assertFalse(player.isControlsVisible());
        // fadeInControls makes them count as visible at once, before any frame of its 300 ms fade
        // runs.
        player.fadeInControls(300);
        assertTrue(player.isControlsVisible());
    }

    @Test
    public void volumeIsSetOnTheMusicStream() {
        start(intent("/videos/a.mp4"));
        player.setVolume(1);
        assertEquals(1, player.getVolume());
        // A maximum above 1 shows that 1 lies below the stream's top and was not clamped.
        assertTrue(player.getMaxVolume() > 1);
    }
}
