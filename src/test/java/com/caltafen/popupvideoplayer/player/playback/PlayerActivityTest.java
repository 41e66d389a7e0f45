/*
 * Drives PlayerActivity and its BaseVideoPlayer through Robolectric, with mocked MediaPlayer
 * objects and mocked TrackInfo arrays in place of real media. Each test calls start to set up the
 * activity, then calls the view's prepared, completion or timed-text listeners by hand and checks
 * menus, selected tracks, queue steps, seeking, control fades, volume, ads and the hand-off to the
 * popup. The prepared listener is the BaseVideoPlayer itself, which is how the tests reach it.
 */
package com.caltafen.popupvideoplayer.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.MediaController;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Track type constants, short names for the track lists each test builds.
     */
    private static final int AUDIO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
    private static final int VIDEO = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
    private static final int TEXT = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;

    /**
     * Set by start and replaced on each call, so a test that starts twice checks only the latest
     * activity.
     */
    private ActivityController<PlayerActivity> controller;
    private Activity activity;
    private BaseVideoPlayer player;
    private ShadowVideoView video;
    private MediaController controls;

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // loaded the intent's video.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        VideoView view = activity.findViewById(R.id.player);
        // the shadow opens no file, so the view is handed to its controller here, as openVideo does
        controls = ReflectionHelpers.getField(view, "mMediaController");
        controls.setMediaPlayer(view);
        video = shadowOf(view);
        // The listener registered on the view is the player itself, so the cast gives the
        // BaseVideoPlayer under test.
        player = (BaseVideoPlayer) video.getOnPreparedListener();
    }

    private static Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", url);
    }

    /**
     * Returns a mock TrackInfo that answers the given type and language; a null language leaves
     * KEY_LANGUAGE unset in its MediaFormat.
     */
    private static MediaPlayer.TrackInfo track(int type, String language) {
        MediaPlayer.TrackInfo info = mock(MediaPlayer.TrackInfo.class);
        when(info.getTrackType()).thenReturn(type);
        when(info.getLanguage()).thenReturn(language);
        MediaFormat format = new MediaFormat();
        if (language != null) {
            format.setString(MediaFormat.KEY_LANGUAGE, language);
        }
        when(info.getFormat()).thenReturn(format);
        return info;
    }

    private static MediaPlayer mediaPlayer(MediaPlayer.TrackInfo... tracks) {
        // Only getTrackInfo is stubbed; other calls on the mock do nothing and are checked with
        // verify.
        MediaPlayer mp = mock(MediaPlayer.class);
        when(mp.getTrackInfo()).thenReturn(tracks);
        return mp;
    }

    private static List<String> titles(PopupMenu popupMenu) {
        Menu menu = popupMenu.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Clicks the button and chooses the entry at position in the menu it shows. */
    private PopupMenu choose(int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item at position, as a tap on that entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(position));
        return menu;
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks due within ms, which moves the control fades and hide timers
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensVideoAtPositionAndRestoresSavedTrackOnPrepare() throws Exception {
        // Track indexes 1 and 2 point into the TrackInfo array given on prepare: 1 is the audio
        // track and 2 the untagged text track.
        start(intent("/videos/a.mp4").putExtra("position", 5000)
                .putExtra("track", new MediaTrack(1, 2, "/videos/a.srt")));
        assertEquals("/videos/a.mp4", video.getVideoPath());
        assertEquals(5000, player.getVideoView().getCurrentPosition());
        // The loading panel stays up until the video is prepared.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());

        MediaPlayer mp = mediaPlayer(track(VIDEO, "und"), track(AUDIO, "und"), track(TEXT, null));
        video.getOnPreparedListener().onPrepared(mp);

        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());
        verify(mp).start();
        // The saved SRT file is added as a SubRip source, and both saved indexes are selected as
        // given.
        verify(mp).addTimedTextSource("/videos/a.srt", MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        verify(mp).selectTrack(1);
        verify(mp).selectTrack(2);

        // the restored subtitle track shows its text
        ArgumentCaptor<MediaPlayer.OnTimedTextListener> listener = ArgumentCaptor.forClass(MediaPlayer.OnTimedTextListener.class);
        verify(mp).setOnTimedTextListener(listener.capture());
        TimedText text = mock(TimedText.class);
        when(text.getText()).thenReturn("Hi");
        listener.getValue().onTimedText(mp, text);
        // Text from the timed-text listener goes straight into the subtitle TextView.
        assertEquals("Hi", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void preparingWithoutSavedTrackSelectsNothing() {
        start(intent("/videos/a.mp4"));
        MediaPlayer mp = mediaPlayer(track(AUDIO, "und"));
        video.getOnPreparedListener().onPrepared(mp);
        verify(mp).start();
        // With no track extra nothing is selected, so the player keeps its default tracks.
        verify(mp, never()).selectTrack(anyInt());
    }

    @Test
    public void audioMenuNamesTracksAndSelectsTheChoice() {
        start(intent("/videos/a.mp4"));
        // TrackInfo indexes: 0 audio und, 1 video, 2 audio fr, 3 audio und; the menu lists only
        // the three audio tracks.
        MediaPlayer mp = mediaPlayer(track(AUDIO, "und"), track(VIDEO, "und"), track(AUDIO, "fr"), track(AUDIO, "und"));
        video.getOnPreparedListener().onPrepared(mp);

        // "und" tracks are numbered by their count among the audio tracks
        PopupMenu menu = choose(R.id.audio_track, 1);
        // Trace: index 0 is the first audio track, so Audio Track 1; fr becomes French; index 3 is
        // the third audio track, so Audio Track 3. Menu entry 1 maps back to TrackInfo index 2.
        assertEquals(Arrays.asList("Audio Track 1", "French", "Audio Track 3"), titles(menu));
        verify(mp).selectTrack(2);
        assertEquals(2, player.getAudioTrackId());
        // The chosen entry is checked and the first one is cleared.
        assertTrue(menu.getMenu().getItem(1).isChecked());
        assertFalse(menu.getMenu().getItem(0).isChecked());
    }

    @Test
    public void subtitleMenuSelectsTrackAndShowsItsText() {
        start(intent("/videos/a.mp4"));
        // Indexes 0 video, 1 and 2 audio, 3 untagged text, 4 text tagged en.
        MediaPlayer mp = mediaPlayer(track(VIDEO, "und"), track(AUDIO, "und"), track(AUDIO, "und"),
                track(TEXT, null), track(TEXT, "en"));
        video.getOnPreparedListener().onPrepared(mp);

        // numbered subtitles count from the first track after the audio tracks
        PopupMenu menu = choose(R.id.subtitleButton, 1);
        // Entry 0 is always Add Subtitles; the untagged track gets a numbered title, and the
        // tagged one shows its code en as it is, not a language name as in the audio menu.
        assertEquals(Arrays.asList("Add Subtitles", "Sub Titles 2", "en"), titles(menu));
        // Entry 1 maps to TrackInfo index 3, an embedded track with no file, so the external path
        // stays empty.
        verify(mp).selectTrack(3);
        assertTrue(menu.getMenu().getItem(1).isChecked());
        assertEquals("", player.getExternalSubtitle());

        ArgumentCaptor<MediaPlayer.OnTimedTextListener> listener = ArgumentCaptor.forClass(MediaPlayer.OnTimedTextListener.class);
        verify(mp).setOnTimedTextListener(listener.capture());
        TimedText text = mock(TimedText.class);
        when(text.getText()).thenReturn("Hello");
        listener.getValue().onTimedText(mp, text);
        // A null TimedText leaves the last text in place instead of clearing it.
        listener.getValue().onTimedText(mp, null);
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());
    }

    @Test
    public void addSubtitlesPicksAFileThatJoinsTheMenu() throws Exception {
        start(intent("/videos/a.mp4"));
        MediaPlayer.TrackInfo[] before = {track(AUDIO, "und"), track(TEXT, null)};
        MediaPlayer.TrackInfo[] after = {track(AUDIO, "und"), track(TEXT, null), track(TEXT, null)};
        MediaPlayer mp = mock(MediaPlayer.class);
        // Successive getTrackInfo calls return before and then after, so the track list grows once
        // the picked file is added.
        when(mp.getTrackInfo()).thenReturn(before, after);
        video.getOnPreparedListener().onPrepared(mp);
        // Playback is started so the test can see that Add Subtitles pauses it and that a picked
        // file starts it again.
        player.getVideoView().start();

        choose(R.id.subtitleButton, 0);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        // The picker goes out through startActivityForResult with ACTION_GET_CONTENT.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // Uri.fromFile gives a file Uri whose getPath is /subs/b.srt, the path the player adds.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/subs/b.srt"))));
        verify(mp).addTimedTextSource("/subs/b.srt", MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // the added file is the last subtitle track; the embedded one before it has no file
        PopupMenu menu = choose(R.id.subtitleButton, 2);
        // Add Subtitles plus the two text tracks of the after list.
        assertEquals(3, menu.getMenu().size());
        // Entry 2 is TrackInfo index 2, the added file, so its path is kept as the external
        // subtitle; entry 1, the embedded track, resets it to empty.
        verify(mp).selectTrack(2);
        assertEquals("/subs/b.srt", player.getExternalSubtitle());
        choose(R.id.subtitleButton, 1);
        assertEquals("", player.getExternalSubtitle());
    }

    @Test
    public void movingInTheQueueLeavesTheSavedTracksBehind() {
        // The saved track 1, 2 and a.srt belong to a.mp4 only.
        start(intent("/videos/a.mp4").putExtra("track", new MediaTrack(1, 2, "/videos/a.srt"))
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList("/videos/a.mp4", "/videos/b.mp4"))));
        video.getOnPreparedListener().onPrepared(mediaPlayer(track(AUDIO, "und"), track(TEXT, null), track(TEXT, null)));
        // next sits inside the MediaController, which holds the queue buttons.
        controls.findViewById(R.id.next).performClick();

        MediaPlayer mp = mediaPlayer(track(AUDIO, "und"), track(TEXT, null));
        video.getOnPreparedListener().onPrepared(mp);
        // After the step to b.mp4 nothing is selected and the audio index is back at -1.
        verify(mp, never()).selectTrack(anyInt());
        assertEquals(-1, player.getAudioTrackId());
        // b.mp4 holds no added file, so its embedded track has none
        choose(R.id.subtitleButton, 1);
        assertEquals("", player.getExternalSubtitle());
    }

    @Test
    public void seekMovesTenSecondsClampsAtZeroAndNotForwardAfterCompletion() {
        // Seeks are checked on the view's position with no prepared player: 4000 minus 10000 is
        // clamped to 0, and two forward steps then give 20000.
        start(intent("/videos/a.mp4").putExtra("position", 4000));
        player.rewind();
        assertEquals(0, player.getVideoView().getCurrentPosition());
        // A seek makes the control animation view visible.
        assertEquals(View.VISIBLE, player.getControlAnimationView().getVisibility());
        player.fastForward();
        player.fastForward();
        assertEquals(20000, player.getVideoView().getCurrentPosition());

        // After completion fastForward leaves the position alone, while rewind still goes back
        // 10000.
        video.getOnCompletionListener().onCompletion(null);
        player.fastForward();
        assertEquals(20000, player.getVideoView().getCurrentPosition());
        player.rewind();
        assertEquals(10000, player.getVideoView().getCurrentPosition());

        // A new prepare clears the completed state, so forward seeks work again: 10000 plus 10000
        // gives 20000.
        video.getOnPreparedListener().onPrepared(mediaPlayer());
        player.fastForward();
        assertEquals(20000, player.getVideoView().getCurrentPosition());
    }

    @Test
    public void controllerButtonsStepThroughTheQueueWrapping() {
        // Queue a, b, c starting at b, so the current index is 1.
        start(intent("/videos/b.mp4").putStringArrayListExtra("paths",
                new ArrayList<>(Arrays.asList("/videos/a.mp4", "/videos/b.mp4", "/videos/c.mp4"))));
        View next = controls.findViewById(R.id.next);
        View prev = controls.findViewById(R.id.prev);

        next.performClick();
        assertEquals("/videos/c.mp4", video.getVideoPath());
        // From c, next wraps to a at index 0, and with no title extra the title is the path's last
        // segment.
        next.performClick();
        assertEquals("/videos/a.mp4", player.getUrl());
        assertEquals("a.mp4", player.getTitle());
        // prev from a wraps to c, and the new video is started.
        prev.performClick();
        assertEquals("/videos/c.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void controlsFadeOutAndInAgain() {
        start(intent("/videos/a.mp4"));
        // hideControls hides the MediaController at once, but the fade leaves areControlsVisible
        // true at 500 ms and false by 1500 ms.
        player.showControls(300);
        assertTrue(controls.isShowing());
        player.hideControls(300, 1000);
        assertFalse(controls.isShowing());
        idle(500);
        assertTrue(player.areControlsVisible());
        idle(1000);
        assertFalse(player.areControlsVisible());

        player.showControls(300);
        assertTrue(player.areControlsVisible());
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(400);
        // After the 300 ms fade-in the controls' alpha is fully 1.
        assertEquals(1f, player.getPlaybackControls().getAlpha(), 0f);

        player.showControlsTemporarily();
        // Checks 200 ms before the 300 ms fade plus CONTROLS_TIMEOUT has passed, and again 400 ms
        // after it.
        idle(300 + BaseVideoPlayer.CONTROLS_TIMEOUT - 200);
        assertTrue(player.areControlsVisible());
        idle(600);
        assertFalse(player.areControlsVisible());
    }

    @Test
    public void volumeIsSetOnTheMusicStream() {
        start(intent("/videos/a.mp4"));
        // getMaxVolume() - 1 keeps the value inside the stream's range.
        player.setVolume(player.getMaxVolume() - 1);
        assertEquals(player.getMaxVolume() - 1, player.getVolume());
    }

    @Test
    public void adIsShownOnPauseAndLoadedAgainOnResume() {
        start(intent("/videos/a.mp4"));
        // The interstitial is loaded once the screen is up; pausing the view shows it, which
        // leaves it not loaded, and starting the view loads it again.
        assertTrue(player.interstitialAd.isLoaded());
        player.getVideoView().pause();
        assertFalse(player.interstitialAd.isLoaded());
        player.getVideoView().start();
        assertTrue(player.interstitialAd.isLoaded());
    }

    @Test
    public void fullScreenButtonHandsVideoToThePopupOncePrepared() {
        start(intent("/videos/a.mp4").putExtra("position", 7000));
        // Before prepare the button starts nothing and the activity keeps running.
        activity.findViewById(R.id.fullScreenButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // Two audio tracks; entry 1 of the audio menu selects TrackInfo index 1.
        video.getOnPreparedListener().onPrepared(mediaPlayer(track(AUDIO, "und"), track(AUDIO, "und")));
        choose(R.id.audio_track, 1);
        activity.findViewById(R.id.fullScreenButton).performClick();

        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupPlayerActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("/videos/a.mp4", popup.getStringExtra("url"));
        assertTrue(activity.isFinishing());
        PlaybackPrefs prefs = new PlaybackPrefs();
        // The position comes from the view, still 7000 because nothing played, and the audio index
        // comes from the menu choice.
        assertEquals(7000, prefs.getSavedPosition(activity));
        assertEquals(1, prefs.getSavedTrack(activity).getAudioTrackId());

        // the popup picks up that position and track
        VideoPlaybackController popupPlayer = (VideoPlaybackController) shadowOf(
                (VideoView) Robolectric.buildActivity(PopupPlayerActivity.class, popup).setup().get()
                        .findViewById(R.id.player)).getOnPreparedListener();
        // The popup built from that intent reads position and audio index from the saved state,
        // since the intent carries neither.
        assertEquals(7000, popupPlayer.getVideoView().getCurrentPosition());
        assertEquals(1, popupPlayer.getAudioTrackIndex());
    }

    @Test
    public void closingReleasesThePlayerPreparedOrNot() {
        start(intent("/videos/a.mp4"));
        // Destroying before prepare leaves only the view to suspend.
        controller.destroy();
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());

        start(intent("/videos/a.mp4"));
        MediaPlayer mp = mediaPlayer();
        video.getOnPreparedListener().onPrepared(mp);
        controller.destroy();
        // After prepare, the MediaPlayer handed to onPrepared is released as well.
        verify(mp).release();
        assertEquals(ShadowVideoView.SUSPEND, video.getCurrentVideoState());
    }
}
