/*
 * Drives one CustomVideoView as a video player with popup menus for audio and subtitle tracks,
 * animated controls and interstitial ads. attachView binds the views, creates the media controller
 * and registers listeners, and it must run before loadFromIntent, loadFromIntentWithTitle,
 * playNext or playPrevious set a path. Each new path leads to onPrepared, which keeps the
 * MediaPlayer, restores any tracks carried in the Intent, and rebuilds the static name lists,
 * trackIndexByName and both menus. Menu clicks then map a displayed name back to a track index for
 * selectTrack. showControls and hideControls share one Handler, and each cancels whatever is still
 * pending on it.
 */
package com.caltafen.popupvideoplayer.player.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import com.caltafen.popupvideoplayer.R;
import com.caltafen.popupvideoplayer.model.MediaTrack;
import com.caltafen.popupvideoplayer.util.ControlsAnimator;
import com.caltafen.popupvideoplayer.util.PlaybackQueue;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base player that drives one CustomVideoView and keeps the MediaPlayer handed over in onPrepared.
 * Track menus, track selection and subtitle loading all need that player, so they only work once
 * preparation has completed.
 */
public abstract class BaseVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, CustomVideoView.PlaybackListener {
    /**
     * Codes held in state, which starts at -1. isActiveState treats only 124 (playing), 126
     * (paused) and 128 (ended) as active.
     */
    public static final int STATE_PREPARING = 123;
    public static final int STATE_PLAYING = 124;
    public static final int STATE_BUFFERING = 125;
    public static final int STATE_PAUSED = 126;
    public static final int STATE_ENDED = 128;

    /**
     * Time in millisecond before auto-hiding the playback controls
     */
    public static final int CONTROLS_TIMEOUT = 2000;

    /**
     * Jump used by rewind and fastForward: 10 000 ms, ten seconds.
     */
    protected static final int SEEK_STEP = 10_000;

    /**
     * Static, so every instance of the player shares these name lists. onPrepared and
     * addSubtitleSource replace them with new lists rather than clearing them. A menu item's id is
     * its index in these lists.
     */
    protected static List<String> audioTrackNames = new ArrayList<>();
    protected static List<String> subtitleTrackNames = new ArrayList<>();
    /**
     * Maps a displayed track name to its index in getTrackInfo(), the index selectTrack expects.
     * If two tracks get the same name, for example two tracks in the same language, put keeps only
     * the later index, so both menu entries select the same track.
     */
    protected Map<String, Integer> trackIndexByName = new HashMap<>();

    View rootView;
    CustomVideoView videoView;
    TextView subtitleView;
    Context context;
    private PlaybackMediaController mediaController;
    InterstitialAd interstitialAd;
    private Handler handler = new Handler();
    private String url;
    private String title;
    private boolean controlsShowing = false;
    private MediaPlayer mediaPlayer;
    /**
     * Menu group ids: 69 for subtitle tracks, 89 for audio tracks and 68 for the "Add Subtitles"
     * entry. onMenuItemClick dispatches on these values.
     */
    private int SUBTITLE_GROUP = 69;
    private int AUDIO_GROUP = 89;
    /**
     * Set by onCompletion and cleared by onPrepared. While it is set, seekBy refuses forward
     * seeks.
     */
    private boolean completed = false;
    /**
     * Start offset in milliseconds taken from the Intent and passed to seekTo right after the path
     * is set.
     */
    private int position = 0;
    /**
     * getTrackInfo indices of the chosen audio and subtitle tracks, where -1 means none. They are
     * restored in onPrepared, updated by menu clicks and exposed through getters.
     */
    private int audioTrackId = -1;
    private int subtitleTrackId = -1;
    /**
     * Path of the added subtitle file behind subtitleTrackId, or empty when the chosen subtitle is
     * embedded or none is chosen.
     */
    private String externalSubtitle = "";
    /**
     * Subtitle files added to the current MediaPlayer, in the order they were added.
     * onMenuItemClick relies on this order to find the file for a chosen track.
     */
    private List<String> subtitleSources = new ArrayList<>();
    /**
     * True after an Intent carried a MediaTrack. It makes onPrepared restore the saved tracks, and
     * forgetTracks clears it when the queue moves on.
     */
    private boolean hasSavedTrack = false;
    /**
     * Shows the selected subtitle track's text. A null cue is ignored, so the last text stays on
     * screen.
     */
    private MediaPlayer.OnTimedTextListener subtitleTextListener = new MediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (text != null) {
                subtitleView.setText(text.getText());
            }
        }
    };
    /**
     * -1 matches none of the STATE codes, so isActiveState returns false until state is set.
     */
    protected int state = -1;
    AudioManager audioManager;
    private ImageView controlAnimationView;
    private View playbackControls;
    private ImageButton audioTrackButton;
    private ImageButton subtitleButton;
    private PopupMenu audioMenu;
    private PopupMenu subtitleMenu;

    private ImageButton fullScreenButton;
    private ValueAnimator animator;
    private View loadingPanel;


    /**
     * Starts loading an interstitial at once, using the unit id held by PlaybackQueue, so that
     * showAd can find a loaded ad later.
     */
    public BaseVideoPlayer(Context context) {
        this.context = context;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(PlaybackQueue.adUnitId);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Rebuilds the subtitle menu from subtitleTrackNames. Both groups are removed first so a
     * rebuild does not duplicate entries. "Add Subtitles" goes first, so a track with list index t
     * sits at menu position t + 1. Nothing happens until the menu exists (bindViews) and the
     * player exists (onPrepared).
     */
    private void buildSubtitleMenu() {
        if (subtitleMenu != null && mediaPlayer != null) {
            subtitleMenu.getMenu().removeGroup(SUBTITLE_GROUP);
            // group 68 holds the single "Add Subtitles" entry
            subtitleMenu.getMenu().removeGroup(68);
            subtitleMenu.getMenu().add(68, 0, Menu.NONE, "Add Subtitles");
            for (int t = 0; t < subtitleTrackNames.size(); t++) {

                subtitleMenu.getMenu().add(SUBTITLE_GROUP, t, Menu.NONE, subtitleTrackNames.get(t));

            }
            subtitleMenu.setOnMenuItemClickListener(this);
            subtitleMenu.setOnDismissListener(this);
        }
    }

    /**
     * Rebuilds the audio menu. It holds only the audio group, so an item's id equals both its
     * index in audioTrackNames and its position in the menu, which onMenuItemClick relies on when
     * checking items.
     */
    private void buildAudioMenu() {
        if (audioMenu != null && mediaPlayer != null) {
            audioMenu.getMenu().removeGroup(AUDIO_GROUP);
            for (int t = 0; t < audioTrackNames.size(); t++) {

                audioMenu.getMenu().add(AUDIO_GROUP, t, Menu.NONE, audioTrackNames.get(t));
            }
            audioMenu.setOnMenuItemClickListener(this);
            audioMenu.setOnDismissListener(this);
        }
    }

    /**
     * Sets controlsShowing and keeps the controls visible while the menu is open. showControls
     * also cancels any pending hide. onDismiss clears the flag again.
     */
    private void showAudioMenu() {
        audioMenu.show();
        controlsShowing = true;
        showControls(300);
    }

    public ImageView getControlAnimationView() {
        return controlAnimationView;
    }

    public View getPlaybackControls() {
        return playbackControls;
    }

    public void showSubtitleMenu() {
        subtitleMenu.show();
        controlsShowing = true;
        showControls(300);
    }

    public boolean isActiveState() {
        return state == STATE_PLAYING || state == STATE_ENDED || state == STATE_PAUSED;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Steps back through the shared queue and wraps from the first item to the last: with 5 paths,
     * index 0 becomes -1 and then 4. The path's file name becomes the title. Track choices are
     * forgotten before the new path is set, so onPrepared for the next video does not reapply the
     * old video's track indices. The queue must not be empty.
     */
    public void playPrevious() {
        PlaybackQueue.currentIndex--;
        if (PlaybackQueue.currentIndex == -1) {
            PlaybackQueue.currentIndex = PlaybackQueue.videoPaths.size() - 1;
        }
        url = PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex);
        title = new File(PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex)).getName();
        forgetTracks();
        if (videoView != null) {
            videoView.setVideoPath(url);
            videoView.seekTo(0);
            videoView.start();
        }
    }

    /**
     * Steps forward and wraps from the last item to the first: with 5 paths, index 4 becomes 5 and
     * then 0. The title and track reset work as in playPrevious.
     */
    public void playNext() {
        PlaybackQueue.currentIndex++;
        if (PlaybackQueue.currentIndex == PlaybackQueue.videoPaths.size())
            PlaybackQueue.currentIndex = 0;

        url = PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex);
        title = new File(PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex)).getName();
        forgetTracks();
        if (videoView != null) {
            videoView.setVideoPath(url);
            videoView.seekTo(0);
            videoView.start();
        }
    }

    /**
     * The saved and chosen tracks belong to the video left behind.
     */
    private void forgetTracks() {
        hasSavedTrack = false;
        audioTrackId = -1;
        subtitleTrackId = -1;
        externalSubtitle = "";
    }

    /**
     * mediaPlayer is only assigned in onPrepared, so before that only the view is released.
     */
    public void releasePlayer() {

        videoView.suspend();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

    }

    public int getState() {
        return state;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Needs bindViews first, because the view and all three buttons are dereferenced here.
     * Registers the player for completion, preparation and the view's PlaybackListener callbacks
     * (reloadAd and showAd).
     */
    public void setupListeners() {
        Log.e("INIT", "MAINNN");
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setPlaybackListener(this);
        fullScreenButton.setOnClickListener(this);
        audioTrackButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);

    }

    /**
     * Sets the music stream volume directly, with flags 0 so no system volume UI appears. The
     * value should lie between 0 and getMaxVolume(). Needs audioManager, which attachView or
     * initMediaController set.
     */
    public void setVolume(int volume) {

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

    }

    /**
     * Flashes an icon over the video. A running animation is ended first, which runs its end
     * listener and sets its final visibility before the new animation starts. An actionDrawable of
     * -1 fades the current icon out while it shrinks from 1.4x to 1x over 300 ms, and only when
     * the icon is visible. Any other value is a drawable resource, shown with the pulse described
     * below.
     */
    public void animateControlIcon(final int actionDrawable, final boolean pulseOut) {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }

        if (actionDrawable == -1) {
            if (controlAnimationView.getVisibility() == View.VISIBLE) {
                animator = ObjectAnimator
                        .ofPropertyValuesHolder(controlAnimationView,
                                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f),
                                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.4f, 1f),
                                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.4f, 1f))
                        .setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlAnimationView.setVisibility(View.GONE);
                    }
                });
                animator.start();
            }
        } else {

            // pulseOut=true fades 1→0 while growing to 1.8x over 1000 ms, then hides the view.
            // pulseOut=false fades 0→1 while growing to 1.4x over 500 ms and leaves the view visible.
            float scale = pulseOut ? 1.8f : 1.4f;

            float startAlpha = pulseOut ? 1f : 0f;
            float endAlpha = !pulseOut ? 1f : 0f;

            animator = ObjectAnimator
                    .ofPropertyValuesHolder(controlAnimationView,
                            PropertyValuesHolder.ofFloat(View.ALPHA, startAlpha, endAlpha),
                            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
                            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale));

            animator.setDuration(pulseOut ? 1000 : 500);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (pulseOut) {
                        controlAnimationView.setVisibility(View.GONE);
                    } else {
                        controlAnimationView.setVisibility(View.VISIBLE);
                    }
                }
            });


            // Made visible before starting, because the view may be GONE after an earlier pulse or
            // fade-out.
            controlAnimationView.setVisibility(View.VISIBLE);
            controlAnimationView.setImageDrawable(ContextCompat.getDrawable(context, actionDrawable));

            animator.start();
        }
    }


    /**
     * Cancels everything pending on the handler, including a delayed hide from hideControls and
     * anything posted through getHandler. Then fades in the custom controls and the media
     * controller over duration ms.
     */
    public void showControls(long duration) {
        handler.removeCallbacksAndMessages(null);
        ControlsAnimator.animateView(playbackControls, true, duration);
        ControlsAnimator.animateView(mediaController, true, duration);
        mediaController.show();
    }

    /**
     * The media controller fades out at once, but the custom controls fade only after delay ms. An
     * earlier pending hide is dropped first, so only the newest delay counts. A showControls call
     * before the delay ends cancels the hide.
     */
    public void hideControls(final long duration, long delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ControlsAnimator.animateView(playbackControls, false, duration);

            }
        }, delay);
        ControlsAnimator.animateView(mediaController, false, duration);
        mediaController.hide();
    }

    /**
     * Reads the path and a start position, which defaults to 0, and sets both on the view.
     * VideoView keeps a seek made before preparation and applies it once the player is ready. A
     * "track" extra holding a MediaTrack marks the saved indices and file for onPrepared to
     * restore. Needs attachView first.
     */
    public void loadFromIntent(Intent intent) {
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("url");

        position = intent.getIntExtra("position", 0);
        videoView.setVideoPath(url);

        videoView.seekTo(position);
        if (intent.getSerializableExtra("track") != null) {

            hasSavedTrack = true;

            MediaTrack mediaTrack = (MediaTrack) intent.getSerializableExtra("track");
            subtitleTrackId = mediaTrack.getSubtitleTrackId();
            audioTrackId = mediaTrack.getAudioTrackId();
            externalSubtitle = mediaTrack.getSubtitlePath();
        }

    }

    /**
     * Looks up every view in the inflated layout and creates both popup menus, anchored to their
     * buttons. It must run before any method that touches a view. The menus stay empty until
     * onPrepared fills them.
     */
    public void bindViews(View view) {
        this.rootView = view;

        videoView = (CustomVideoView) view.findViewById(R.id.player);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        loadingPanel = view.findViewById(R.id.loading_panel);
        controlAnimationView = (ImageView) view.findViewById(R.id.controlAnimationView);
        playbackControls = view.findViewById(R.id.playbackControlRoot);

        fullScreenButton = (ImageButton) view.findViewById(R.id.fullScreenButton);
        audioTrackButton = (ImageButton) view.findViewById(R.id.audio_track);
        subtitleButton = (ImageButton) view.findViewById(R.id.subtitleButton);

        audioMenu = new PopupMenu(context, audioTrackButton);
        subtitleMenu = new PopupMenu(context, subtitleButton);

    }

    /**
     * Adds a SubRip file to the prepared player, then rebuilds the track lists and both menus so
     * the new track appears, and starts the view again. The path is recorded only if adding it
     * succeeded, which keeps subtitleSources in step with the player's tracks. Before onPrepared,
     * mediaPlayer is null, and the resulting exception is caught and only printed.
     */
    public void addSubtitleSource(String filePath) {
        try {
            try {
                mediaPlayer.addTimedTextSource(filePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                subtitleSources.add(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
            audioTrackNames = new ArrayList<>();
            subtitleTrackNames = new ArrayList<>();
            trackIndexByName = new HashMap<>();
            int audioCount = 0;
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    audioCount++;
                    String lang = trackInfo[i].getLanguage();
                    // getLanguage() reports "und" when the language is unknown. Such tracks are
                    // numbered by audioCount, the audio tracks seen so far, so the first audio
                    // track gives "Audio Track 1" and the second "Audio Track 2".
                    if (lang.equalsIgnoreCase("und")) {
                        audioTrackNames.add("Audio Track " + audioCount);
                        trackIndexByName.put("Audio Track " + audioCount, i);

                    } else {
                        Locale locale = new Locale(lang);
                        audioTrackNames.add(locale.getDisplayLanguage());
                        trackIndexByName.put(locale.getDisplayLanguage(), i);
                    }
                } else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                        || trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    String lang = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The track format's language is read only on KitKat and later. On older
                        // versions lang stays null and a numbered name is used. new Locale(lang) +
                        // "" gives the code string, for example "en", not a display name as audio
                        // tracks get.
                        lang = trackInfo[i].getFormat().getString(MediaFormat.KEY_LANGUAGE);
                    }
                    if (lang != null) {
                        Locale locale = new Locale(lang);
                        subtitleTrackNames.add(
                                locale + "");
                        trackIndexByName.put(locale + "", i);
                    } else if (i == 0) {
                        subtitleTrackNames.add("Sub Titles " + (i + 1));
                        trackIndexByName.put("Sub Titles " + (i + 1), i);
                    } else {
                        // audioCount counts audio tracks seen so far. For tracks [video, audio,
                        // audio, timedtext] the subtitle at index 3 becomes "Sub Titles 2" (3 - 2
                        // + 1).
                        subtitleTrackNames.add("Sub Titles " + (i - audioCount + 1));
                        trackIndexByName.put("Sub Titles " + (i - audioCount + 1), i);
                    }
                }

            }

            buildAudioMenu();
            buildSubtitleMenu();


            videoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as releasePlayer.
     */
    public void release() {
        releasePlayer();
    }

    /**
     * Like loadFromIntent, but the title comes from its own extra. When there is no "position"
     * extra, the previous position is kept; a stored value of -1 also counts as absent.
     */
    public void loadFromIntentWithTitle(Intent intent) {
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        if (intent.getIntExtra("position", -1) != -1)
            position = intent.getExtras().getInt("position");
        videoView.setVideoPath(url);
        videoView.seekTo(position);

        if (intent.getSerializableExtra("track") != null) {
            hasSavedTrack = true;

            MediaTrack mediaTrack = (MediaTrack) intent.getSerializableExtra("track");
            subtitleTrackId = mediaTrack.getSubtitleTrackId();
            audioTrackId = mediaTrack.getAudioTrackId();
            externalSubtitle = mediaTrack.getSubtitlePath();
        }

        Log.e("SELECTED_TRACKID", audioTrackId + " ");


    }

    /**
     * Order matters: views must be bound before the controller is anchored to videoView, and
     * setupListeners needs the bound buttons. A failure while creating the controller is only
     * printed, and setupListeners still runs.
     */
    public void attachView(View view) {

        bindViews(view);
        try {

            mediaController = new PlaybackMediaController(context);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        setupListeners();
    }

    public void seekBy(int by) {
        // no forward seeking after completion, no backward seeking from the very start
        if (videoView != null && (!isCompleted() || by <= 0) && (by >= 0 || videoView.getCurrentPosition() != 0)) {
            // Backward seeks are clamped at 0: at 4 000 ms a step of -10 000 gives -6 000, so the
            // view seeks to 0. Forward seeks are not clamped to the duration here.
            int nextPosition = videoView.getCurrentPosition() + by;
            if (nextPosition < 0) {
                nextPosition = 0;
            }

            videoView.seekTo(nextPosition);
        }

    }

    protected void toggleFullScreen() {
        if (!isActiveState()) {
        }

    }

    public void pickFile() {
        Log.e("fileeeeeeee", "pickk");
    }

    /**
     * Fades the custom controls in over 300 ms and gives ControlsAnimator a callback that calls
     * hideControls with a 2 000 ms delay. The media controller is shown with its default timeout.
     */
    public void showControlsTemporarily() {
        ControlsAnimator.animateView(playbackControls, true, 300, 0, new Runnable() {
            @Override
            public void run() {
                hideControls(300, CONTROLS_TIMEOUT);
            }
        });
        mediaController.show();
    }

    /**
     * PlaybackListener callback. Starts loading a new interstitial into the same InterstitialAd
     * object.
     */
    @Override
    public void reloadAd() {
        if (interstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows the interstitial only when one has finished loading; otherwise it does nothing.
     */
    @Override
    public void showAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                                             @Override
                                             public void onAdFailedToLoad(int errorCode) {

                                             }

                                             @Override
                                             public void onAdClosed() {
                                                 super.onAdClosed();
                                             }
                                         }
            );
        }
    }

    /**
     * Upper bound of the music stream, the range setVolume accepts.
     */
    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Stops and suspends the view. Unlike releasePlayer, it does not release the captured
     * mediaPlayer.
     */
    public void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
        }


    }

    /**
     * The same controller and audio setup as attachView, without binding views or registering
     * listeners. videoView must already be bound.
     */
    public void initMediaController() {

        try {
            mediaController = new PlaybackMediaController(context);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The full-screen button is matched by its bound view's id, the other two buttons by resource
     * id.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == fullScreenButton.getId()) {
            toggleFullScreen();
        } else if (view.getId() == R.id.audio_track) {
            showAudioMenu();
        } else if (view.getId() == R.id.subtitleButton) {
            showSubtitleMenu();
        }

    }


    /**
     * Only sets the flag. Playback does not move to the next queue item here.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        completed = true;
    }


    /**
     * Shared by both popup menus. It clears the flag set when either menu was shown.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        controlsShowing = false;
    }

    /**
     * Item ids are indices into the name lists, and trackIndexByName maps those names to
     * getTrackInfo indices for selectTrack. Example: tracks [video, audio, audio] with
     * undetermined language give the names "Audio Track 1" and "Audio Track 2", which map to 1 and
     * 2, so item 1 selects track 2. Only the clicked item is left checkable and checked. Returns
     * false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (AUDIO_GROUP == item.getGroupId()) {

            audioTrackId = trackIndexByName.get(audioTrackNames.get(item.getItemId()));
            mediaPlayer.selectTrack(trackIndexByName.get(audioTrackNames.get(item.getItemId())));
            for (int i = 0; i < audioMenu.getMenu().size(); i++) {
                audioMenu.getMenu().getItem(i).setCheckable(false);
                audioMenu.getMenu().getItem(i).setChecked(false);
            }
            audioMenu.getMenu().getItem(item.getItemId()).setCheckable(true);
            audioMenu.getMenu().getItem(item.getItemId()).setChecked(true);

        } else if (SUBTITLE_GROUP == item.getGroupId()) {

            subtitleTrackId = trackIndexByName.get(subtitleTrackNames.get(item.getItemId()));
            // Added files are the last subtitle tracks, so the last names; an embedded track has none.
            int sourceIndex = item.getItemId() - subtitleTrackNames.size() + subtitleSources.size();
            // With the names ["en", "Sub Titles 3"] and one added file, item 1 gives 1 - 2 + 1 =
            // 0, the first added file. Item 0 gives -1, an embedded track, so the path is emptied.
            externalSubtitle = sourceIndex >= 0 ? subtitleSources.get(sourceIndex) : "";
            mediaPlayer.selectTrack(trackIndexByName.get(subtitleTrackNames.get(item.getItemId())));
            for (int i = 0; i < subtitleMenu.getMenu().size(); i++) {
                subtitleMenu.getMenu().getItem(i).setCheckable(false);
                subtitleMenu.getMenu().getItem(i).setChecked(false);
            }
            // offset by one for the leading "Add Subtitles" entry
            subtitleMenu.getMenu().getItem(item.getItemId() + 1).setCheckable(true);
            subtitleMenu.getMenu().getItem(item.getItemId() + 1).setChecked(true);

            // Replaces any earlier listener.
            mediaPlayer.setOnTimedTextListener(subtitleTextListener);
        } else if (68 == item.getGroupId()) {
            // Pauses before picking a file. addSubtitleSource starts the view again.
            videoView.pause();
            pickFile();
        }

        return false;
    }

    /**
     * Runs for each path set on the view. It keeps the player, clears the files added to the
     * previous one, hides the loading panel and starts playback. When a saved track exists, the
     * saved file is added before selectTrack runs, because the saved subtitle index may point at
     * that file's track. The names and menus are rebuilt after the restore, so a re-added file is
     * listed.
     */
    @Override
    public void onPrepared(MediaPlayer player) {

        Log.e("onPrepared", "onnnnn");
        mediaPlayer = player;
        // A new player holds none of the files added to the one before.
        subtitleSources.clear();
        // Cleared so seekBy allows forward seeks again after a video ends and a new one is
        // prepared.
        completed = false;
        loadingPanel.setVisibility(View.GONE);

        player.start();
        if (hasSavedTrack) {


            if (!externalSubtitle.isEmpty()) {
                try {
                    player.addTimedTextSource(externalSubtitle, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                    subtitleSources.add(externalSubtitle);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (audioTrackId != -1) {
                player.selectTrack(audioTrackId);
            }
            if (subtitleTrackId != -1) {
                player.selectTrack(subtitleTrackId);
                // Shows the restored track's text, as a choice from the menu does.
                player.setOnTimedTextListener(subtitleTextListener);
            }

        }
        MediaPlayer.TrackInfo[] trackInfo = player.getTrackInfo();
        audioTrackNames = new ArrayList<>();
        subtitleTrackNames = new ArrayList<>();
        trackIndexByName = new HashMap<>();
        int audioCount = 0;
        for (int i = 0; i < trackInfo.length; i++) {
            Log.e("typeee:", "" + trackInfo[i].getTrackType());
            if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                audioCount++;
                String lang = trackInfo[i].getLanguage();
                if (lang.equalsIgnoreCase("und")) {
                    audioTrackNames.add("Audio Track " + audioCount);
                    trackIndexByName.put("Audio Track " + audioCount, i);

                } else {
                    Locale locale = new Locale(lang);
                    audioTrackNames.add(locale.getDisplayLanguage());
                    trackIndexByName.put(locale.getDisplayLanguage(), i);
                }
            } else if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                    || trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                String lang = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    lang = trackInfo[i].getFormat().getString(MediaFormat.KEY_LANGUAGE);
                }
                if (lang != null) {
                    Locale locale = new Locale(lang);
                    subtitleTrackNames.add(
                            locale + "");
                    trackIndexByName.put(locale + "", i);


                } else if (i == 0) {
                    subtitleTrackNames.add("Sub Titles " + (i + 1));
                    trackIndexByName.put("Sub Titles " + (i + 1), i);
                } else {
                    // Example without a language: tracks [video, timedtext] give i = 1 and
                    // audioCount = 0, so the name is "Sub Titles 2".
                    subtitleTrackNames.add("Sub Titles " + (i - audioCount + 1));
                    trackIndexByName.put("Sub Titles " + (i - audioCount + 1), i);
                }
            }


        }


        buildAudioMenu();
        buildSubtitleMenu();

    }

    public int getAudioTrackId() {
        return audioTrackId;
    }

    public int getSubtitleTrackId() {
        return subtitleTrackId;
    }

    public String getExternalSubtitle() {
        return externalSubtitle;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * Seeks back 10 s and pulses the rewind icon out over 1 s. The icon is shown even when seekBy
     * skips the seek.
     */
    public void rewind() {
        seekBy(-SEEK_STEP);
        animateControlIcon(R.drawable.ic_rewind, true);
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Seeks forward 10 s and pulses the forward icon. After completion the seek is skipped but the
     * icon still shows.
     */
    public void fastForward() {
        seekBy(SEEK_STEP);
        animateControlIcon(R.drawable.ic_forward, true);
    }

    /**
     * Checks whether the control views are actually visible, while isControlsShowing only reports
     * whether a popup menu was opened and not yet dismissed.
     */
    public boolean areControlsVisible() {
        return playbackControls != null && playbackControls.getVisibility() == View.VISIBLE;
    }

    public boolean isControlsShowing() {
        return controlsShowing;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * MediaController that adds previous and next buttons. Every override except onClick and
     * setAnchorView only calls the superclass.
     */
    private class PlaybackMediaController extends MediaController implements View.OnClickListener {

        public PlaybackMediaController(Context context) {
            super(context);
        }

        public PlaybackMediaController(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PlaybackMediaController(Context context, boolean useFastForward) {
            super(context, useFastForward);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {


            return super.dispatchKeyEvent(event);
        }

        @Override
        public CharSequence getAccessibilityClassName() {
            return super.getAccessibilityClassName();
        }

        @Override
        public void hide() {
            super.hide();
        }

        @Override
        public boolean isShowing() {
            return super.isShowing();
        }

        /**
         * Shows the controller with timeout 0, which keeps it up until hide is called. Any click
         * that does not come from the previous button counts as next.
         */
        @Override
        public void onClick(View v) {
            mediaController.show(0);

            if (v.getId() == R.id.prev) {
                playPrevious();
            } else {
                playNext();
            }
        }

        @Override
        public void onFinishInflate() {
            super.onFinishInflate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }

        @Override
        public boolean onTrackballEvent(MotionEvent ev) {
            return super.onTrackballEvent(ev);
        }

        /**
         * Each call adds a new pair of buttons. MediaController is a FrameLayout, so gravity START
         * and END place them at its two edges, on top of the standard controls.
         */
        @Override
        public void setAnchorView(View view) {
            super.setAnchorView(view);
            ImageView prevBtn = new ImageView(context);
            prevBtn.setId(R.id.prev);
            prevBtn.setImageResource(R.drawable.exo_controls_previous);
            prevBtn.setPadding(20, 20, 20, 20);
            FrameLayout.LayoutParams previousParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            previousParams.gravity = Gravity.START;
            addView(prevBtn, previousParams);

            ImageView nextBtn = new ImageView(context);
            nextBtn.setId(R.id.next);
            nextBtn.setImageResource(R.drawable.exo_controls_next);
            nextBtn.setPadding(20, 20, 20, 20);
            FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            nextParams.gravity = Gravity.END;
            addView(nextBtn, nextParams);


            prevBtn.setOnClickListener(this);
            nextBtn.setOnClickListener(this);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
        }

        @Override
        public void setMediaPlayer(MediaPlayerControl player) {
            super.setMediaPlayer(player);

        }

        @Override
        public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
            super.setPrevNextListeners(next, prev);
        }

        @Override
        public void show(int timeout) {
            super.show(timeout);
        }

    }
}
