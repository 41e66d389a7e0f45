/*
 * Base controller for a popup video player built on a VideoView: it binds the layout's views,
 * attaches a MediaController with extra previous and next buttons, and loads a video from an
 * Intent or from saved preferences. The constructor registers a broadcast receiver right away.
 * initialize(view) must run next, because it fills videoView, audioManager and the listeners that
 * every later call uses. loadIntent or restoreSavedPlayback then sets the path, seek position and
 * saved track choices, which onPrepared applies once the player is ready. Previous and next walk
 * the static PlaybackQueue with wraparound, and releasePlayer stops playback and undoes the
 * receiver registration.
 */
package com.caltafen.popupvideoplayer.player.playback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.caltafen.popupvideoplayer.R;
import com.caltafen.popupvideoplayer.model.MediaTrack;
import com.caltafen.popupvideoplayer.util.ControlsAnimator;
import com.caltafen.popupvideoplayer.util.PlaybackPrefs;
import com.caltafen.popupvideoplayer.util.PlaybackQueue;

import java.io.File;
import java.io.IOException;

/**
 * Subclasses provide the close and full-screen behaviour and may add broadcast actions. The class
 * listens to its own VideoView for prepare and completion events, and to the two header buttons
 * for clicks.
 */
public abstract class VideoPlaybackController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

    /**
     * playerState starts at -1, which matches none of these three values, so isActiveState is
     * false until one of them is assigned.
     */
    public static final int STATE_PLAYING = 124;
    public static final int STATE_PAUSED = 126;
    public static final int STATE_ENDED = 128;

    /**
     * Time the controls stay fully shown in showControls before they start fading out.
     */
    public static final int CONTROLS_HIDE_DELAY_MS = 2000;
    /**
     * Distance in milliseconds that rewind and fastForward pass to seekBy.
     */
    protected static final int SEEK_STEP_MS = 10000;

    VideoView videoView;
    TextView subtitleView;
    AudioManager audioManager;

    private View rootView;
    private View loadingPanel;
    private ImageView endScreenView;
    private ImageView controlAnimationView;
    private View playbackControlsRoot;
    private ImageButton fullScreenButton;
    private ImageButton closeButton;
    private ValueAnimator overlayAnimator;
    private MediaPlayer mediaPlayer;

    /**
     * Blocks forward seeks in seekBy while true; onPrepared and onCompletion both reset it to
     * false.
     */
    private boolean completed = false;
    /**
     * Position in milliseconds used by loadIntent and restoreSavedPlayback for the initial seekTo;
     * loadIntent can keep it from an earlier call.
     */
    private int savedPosition = 0;
    /**
     * -1 means no text track is selected in onPrepared; audioTrackIndex uses the same convention.
     */
    private int textTrackIndex = -1;
    private int audioTrackIndex = -1;
    /**
     * Empty means no external subtitle file is added in onPrepared.
     */
    private String subtitlePath = "";
    /**
     * Gates all track handling in onPrepared; set when a saved or passed MediaTrack is found,
     * cleared by forgetTracks.
     */
    private boolean hasTrack = false;
    protected int playerState = -1;
    private String currentUrl, currentTitle;

    Context context;

    protected BroadcastReceiver playbackReceiver;

    protected IntentFilter receiverFilter;

    /**
     * The receiver is registered here and stays registered until unregisterReceiver runs, either
     * directly or through releasePlayer or shutdown. registerActions is called before
     * registration, so actions that a subclass adds in its override are part of the filter.
     */
    public VideoPlaybackController(Context context) {

        this.context = context;
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcastReceived(intent);
            }
        };

        receiverFilter = new IntentFilter();
        registerActions(receiverFilter);

        context.registerReceiver(playbackReceiver, receiverFilter);
    }

    /**
     * Moves back in the shared queue with wraparound: with three paths and index 0, the index
     * becomes -1 and then 2. The queue must hold at least one path, because get is called with the
     * resulting index. The title is the last path segment of the file path.
     */
    public void playPrevious() {
        PlaybackQueue.currentIndex--;
        if (PlaybackQueue.currentIndex == -1) {
            PlaybackQueue.currentIndex = PlaybackQueue.videoPaths.size() - 1;
        }
        currentUrl = PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex);
        currentTitle = new File(PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex)).getName();
        // Cleared before the new path is set, so the next onPrepared does not apply the previous
        // video's audio or subtitle tracks.
        forgetTracks();
        if (videoView != null) {
            videoView.setVideoPath(currentUrl);
            videoView.seekTo(0);
            videoView.start();
        }
    }

    /**
     * Moves forward with wraparound: with three paths and index 2, the index becomes 3 and then 0.
     */
    public void playNext() {
        PlaybackQueue.currentIndex++;
        if (PlaybackQueue.currentIndex == PlaybackQueue.videoPaths.size()){
            PlaybackQueue.currentIndex = 0;
        }
        currentUrl = PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex);
        currentTitle = new File(PlaybackQueue.videoPaths.get(PlaybackQueue.currentIndex)).getName();
        forgetTracks();
        if (videoView != null) {
            videoView.setVideoPath(currentUrl);
            videoView.seekTo(0);
            videoView.start();
        }
    }

    /**
     * The saved tracks belong to the video left behind.
     */
    private void forgetTracks() {
        hasTrack = false;
        audioTrackIndex = -1;
        textTrackIndex = -1;
        subtitlePath = "";
    }

    public int getState() {
        return playerState;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Setting the field to null makes repeated calls, such as shutdown after releasePlayer, a
     * no-op instead of unregistering twice.
     */
    public void unregisterReceiver() {

        if (playbackReceiver != null && context != null) {
            context.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
    }

    /**
     * Flag 0 changes the music stream without showing the system volume UI. audioManager is only
     * assigned in initialize, so this method and the other volume methods need initialize to have
     * succeeded first.
     */
    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    // resId == -1 fades out the overlay; otherwise shows the drawable, and with pulseOut set it pulses out and hides
    public void showControlAnimation(int resId, boolean pulseOut) {

        // end() jumps a running animation to its final values and fires its end listener, so the
        // previous visibility change is settled before a new animation replaces it.
        if (overlayAnimator != null && overlayAnimator.isRunning()) {
            overlayAnimator.end();
        }
        if (resId == -1) {
            // The fade-out runs only when the icon is showing. Its scale goes from 1.4 back to 1,
            // which reverses the non-pulsing show below.
            if (controlAnimationView.getVisibility() == View.VISIBLE) {
                overlayAnimator = ObjectAnimator.ofPropertyValuesHolder(controlAnimationView,
                        PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1.4f, 1),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.4f, 1))
                        .setDuration(300);
                overlayAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlAnimationView.setVisibility(View.GONE);
                    }
                });
                overlayAnimator.start();
            }
            return;
        }

        // With pulseOut set, the icon fades 1 to 0 while growing to 1.8 over 1000 ms, then goes GONE.
        // Otherwise it fades 0 to 1 while growing to 1.4 over 500 ms, then stays VISIBLE.
        float scale = pulseOut ? 1.8f : 1.4f;

        overlayAnimator = ObjectAnimator.ofPropertyValuesHolder(controlAnimationView,
                PropertyValuesHolder.ofFloat(View.ALPHA, (pulseOut ? 1 : 0), (pulseOut ? 0 : 1)),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale));

        overlayAnimator.setDuration(pulseOut ? 1000 : 500);

        overlayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                controlAnimationView.setVisibility(pulseOut ? View.GONE : View.VISIBLE);
            }
        });

        // The view must be VISIBLE before start, or neither the fade nor the growth would be seen.
        controlAnimationView.setVisibility(View.VISIBLE);
        controlAnimationView.setImageDrawable(ContextCompat.getDrawable(context,resId));

        overlayAnimator.start();
    }

    /**
     * Both fade methods hand the controls root to ControlsAnimator; true fades it in and false
     * fades it out.
     */
    public void fadeInControls(long delay) {

        ControlsAnimator.animateView(playbackControlsRoot, true, delay);
    }

    public void fadeOutControls(long delay, long after) {

        ControlsAnimator.animateView(playbackControlsRoot, false, delay, after, null);
    }

    /**
     * Headphones being unplugged trigger ACTION_AUDIO_BECOMING_NOISY, and the video is paused so
     * sound does not switch to the speaker. Other actions added through registerActions reach this
     * method, and a subclass overrides it to handle them.
     */
    public void onBroadcastReceived(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Log.e("ONRECIEVED","BROADDD");
        switch (intent.getAction()) {
            case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                if (isPlaying()) {
                    videoView.pause();
                }
                break;
        }
    }

    protected void registerActions(IntentFilter filter) {

        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    }

    /**
     * bindViews must come first, because the controls and listeners below use videoView and the
     * buttons. audioManager is assigned after the controls are built inside the try, so an
     * exception there leaves it null and the volume methods would then fail.
     */
    public void initialize(View view) {

        bindViews(view);

        try {

            PlaybackControls playbackControls = new PlaybackControls(context);
            playbackControls.setAnchorView(videoView);
            videoView.setMediaController(playbackControls);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        } catch (Exception e) {

            e.printStackTrace();
        }

        setListeners();
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Backward seeks are clamped at 0. For example, at 4000 ms a step of -10000 gives -6000, which
     * becomes 0. Forward seeks are not clamped here and are refused while completed is true. A
     * backward seek at position 0 is ignored.
     */
    public void seekBy(int milliseconds) {

        if (videoView == null) return;
        if (isCompleted() && milliseconds > 0) {
            return;
        }

        if (milliseconds < 0 && (videoView.getCurrentPosition() == 0)) return;

        int position = videoView.getCurrentPosition() + milliseconds;

        if (position < 0) position = 0;
        videoView.seekTo(position);

    }

    /**
     * The URL and title always come from the intent. A saved state in PlaybackPrefs overrides the
     * intent's position and track and is cleared afterwards, so it applies only once. Without
     * saved state, a missing position extra means 0.
     */
    public void restoreSavedPlayback(Intent intent) {

        PlaybackPrefs prefs = new PlaybackPrefs();

        if (prefs.hasSavedState(context)) {

            currentUrl = intent.getStringExtra("url");
            currentTitle = intent.getStringExtra("title");
            savedPosition = prefs.getSavedPosition(context);
            videoView.setVideoPath(currentUrl);
            Log.e("sseeeeeeeeek",""+savedPosition);
            videoView.seekTo(savedPosition);
            if (prefs.getSavedTrack(context) != null) {

                hasTrack = true;
                MediaTrack track = prefs.getSavedTrack(context);
                audioTrackIndex = track.getAudioTrackId();
                textTrackIndex = track.getSubtitleTrackId();
                subtitlePath = track.getSubtitlePath();
            }
            prefs.clearSavedState(context);

        } else {
            currentUrl = intent.getStringExtra("url");
            currentTitle = intent.getStringExtra("title");
            savedPosition = intent.getIntExtra("position", 0);
            videoView.setVideoPath(currentUrl);
            Log.e("sseeeeeeeeek",""+savedPosition);
            videoView.seekTo(savedPosition);
            if (intent.getSerializableExtra("track") != null) {
                Log.e("sseeeeeeeeek",""+hasTrack);
                hasTrack = true;
                MediaTrack track = (MediaTrack) intent.getSerializableExtra("track");
                audioTrackIndex = track.getAudioTrackId();
                textTrackIndex = track.getSubtitleTrackId();
                subtitlePath = track.getSubtitlePath();
            }
        }
    }

    /**
     * Only looks up views by id; nothing is attached until setListeners and initialize run.
     */
    public void bindViews(View view) {
        rootView = view;
        videoView = (VideoView) view.findViewById(R.id.player);
        subtitleView = (TextView) view.findViewById(R.id.subtitle);
        loadingPanel = view.findViewById(R.id.loading_panel);
        endScreenView = (ImageView) view.findViewById(R.id.endScreen);
        controlAnimationView = (ImageView) view.findViewById(R.id.controlAnimationView);
        playbackControlsRoot = view.findViewById(R.id.playbackControlRoot);
        fullScreenButton = (ImageButton) view.findViewById(R.id.fullScreenButton);
        closeButton = (ImageButton) view.findViewById(R.id.close);


    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Same as restoreSavedPlayback except in the no-saved-state branch. There, the -1 default
     * detects a missing position extra, and savedPosition then keeps its earlier value instead of
     * becoming 0. Track fields are only set, never cleared, so an intent without a track leaves
     * any earlier track choice in place.
     */
    public void loadIntent(Intent intent) {

        PlaybackPrefs prefs = new PlaybackPrefs();

        if (prefs.hasSavedState(context)) {

            currentUrl = intent.getStringExtra("url");
            currentTitle = intent.getStringExtra("title");
            savedPosition = prefs.getSavedPosition(context);
            videoView.setVideoPath(currentUrl);
            Log.e("sseeeeeeeeek",""+savedPosition);
            videoView.seekTo(savedPosition);
            if (prefs.getSavedTrack(context) != null) {

                hasTrack = true;
                MediaTrack track = prefs.getSavedTrack(context);
                audioTrackIndex = track.getAudioTrackId();
                textTrackIndex = track.getSubtitleTrackId();
                subtitlePath = track.getSubtitlePath();
            }
            prefs.clearSavedState(context);

        } else {
            currentTitle = intent.getStringExtra("title");
            currentUrl = intent.getStringExtra("url");
            if (intent.getIntExtra("position", -1) != -1) {
                savedPosition = intent.getIntExtra("position", 0);
            }
            videoView.setVideoPath(currentUrl);
            videoView.seekTo(savedPosition);
            if (intent.getSerializableExtra("track") != null) {

                hasTrack = true;
                MediaTrack track = (MediaTrack) intent.getSerializableExtra("track");
                audioTrackIndex = track.getAudioTrackId();
                textTrackIndex = track.getSubtitleTrackId();
                subtitlePath = track.getSubtitlePath();
            }
        }
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void logFilePick() {
        Log.e("fileeeeeeee", "pickk");
    }

    /**
     * stopPlayback ends playback, and suspend releases the player's resources. Both are skipped if
     * views were never bound, but the receiver is still unregistered.
     */
    public void releasePlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
        }
        unregisterReceiver();
    }

    public int getTextTrackIndex() {
        return textTrackIndex;
    }

    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    /**
     * Requires bindViews to have run, since the buttons and videoView are used directly.
     */
    public void setListeners() {
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        fullScreenButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }


    /**
     * The pulse icon is shown even when seekBy ignores the step, for example at position 0.
     */
    public void rewind() {
        seekBy(-SEEK_STEP_MS);
        showControlAnimation(R.drawable.ic_rewind, true);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void fastForward() {
        seekBy(SEEK_STEP_MS);
        showControlAnimation(R.drawable.ic_forward, true);
    }

    public boolean isControlsVisible() {
        return playbackControlsRoot != null && playbackControlsRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * Fades the controls in over 300 ms. ControlsAnimator then runs the callback, which fades them
     * out again after CONTROLS_HIDE_DELAY_MS.
     */
    public void showControls() {
        ControlsAnimator.animateView(playbackControlsRoot, true, 300, 0, new Runnable() {
            @Override
            public void run() {
                fadeOutControls(300, CONTROLS_HIDE_DELAY_MS);
            }
        });
    }

    /**
     * Clicks are matched by view id against the two header buttons; any other view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == fullScreenButton.getId()) {
            onFullScreenClicked();
        } else if (v.getId() == closeButton.getId()) {
            onCloseClicked();
        }
    }

    // Restarts playback from the beginning. The replay is not completed, so forward seeks work.
    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = false;
        mp.start();
    }

    /**
     * The MediaPlayer is kept, the spinner is hidden and playback starts before the saved tracks
     * are applied. The external SubRip file is added before selectTrack, so its timed-text track
     * exists when textTrackIndex is selected. A failing subtitle file is only logged, and the
     * audio track is still chosen.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        Log.e("onPrepared", "onnnnn");

        mediaPlayer = mp;
        completed = false;
        loadingPanel.setVisibility(View.GONE);
        mp.start();
        if (hasTrack) {

            Log.e("CHAAALLLuuu", "hoppp");

            if (!subtitlePath.isEmpty()) {
                try {
                    mp.addTimedTextSource(subtitlePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (textTrackIndex != -1) {
                mp.selectTrack(textTrackIndex);
                // Shows the selected track's text. A null cue keeps the last text on screen.
                mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        if (text != null) {
                            subtitleView.setText(text.getText());
                        }
                    }
                });
            }
            if (audioTrackIndex != -1) {
                mp.selectTrack(audioTrackIndex);
            }


        }
    }

    public View getRootView() {
        return rootView;
    }

    public View getLoadingPanel() {
        return loadingPanel;
    }

    public ImageView getEndScreenView() {
        return endScreenView;
    }

    public ImageView getControlAnimationView() {
        return controlAnimationView;
    }

    public View getPlaybackControlsRoot() {
        return playbackControlsRoot;
    }

    /**
     * Only calls releasePlayer, so the view release and receiver unregistration happen in one
     * place.
     */
    public void shutdown() {
        releasePlayer();
    }

    /**
     * Returns early unless the player is in an active state; the base class has no further
     * behaviour.
     */
    protected void onFullScreenClicked() {
        if (!isActiveState()) return;
    }

    protected void onCloseClicked() {

    }

    /**
     * True only for the three STATE_ constants, so the initial -1 counts as inactive.
     */
    public boolean isActiveState() {

        return playerState == STATE_PLAYING || playerState == STATE_ENDED || playerState == STATE_PAUSED;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentTitle(){
        return currentTitle;
    }


    /**
     * MediaController whose overrides mostly pass straight through to super. It adds previous and
     * next buttons in setAnchorView and routes their clicks to the outer playPrevious and
     * playNext.
     */
    private class PlaybackControls extends MediaController implements View.OnClickListener {
        public PlaybackControls(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PlaybackControls(Context context) {
            super(context);
        }


        public PlaybackControls(Context context, boolean useFastForward) {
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
         * Any clicked view other than the previous button is treated as next.
         */
        @Override
        public void onClick(View v) {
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
         * MediaController builds its own layout when the anchor is set, so the two buttons are
         * added after super and sit at the start and end edges. Each call adds a new pair of
         * buttons; initialize calls it once.
         */
        @Override
        public void setAnchorView(View view) {
            super.setAnchorView(view);


            ImageView previous = new ImageView(context);
            previous.setId(R.id.prev);
            previous.setImageResource(R.drawable.exo_controls_previous);
            previous.setPadding(20, 20, 20, 20);
            FrameLayout.LayoutParams previousParams = new FrameLayout.LayoutParams
                    (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            previousParams.gravity = Gravity.START;
            addView(previous, previousParams);
            ImageView next = new ImageView(context);
            next.setId(R.id.next);
            next.setImageResource(R.drawable.exo_controls_next);
            next.setPadding(20, 20, 20, 20);
            FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams
                    (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            nextParams.gravity = Gravity.END;
            addView(next, nextParams);

            previous.setOnClickListener(this);
            next.setOnClickListener(this);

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
    }
}
