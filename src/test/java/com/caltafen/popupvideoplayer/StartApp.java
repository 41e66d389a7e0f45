/*
 * Runs one player screen under Robolectric from system properties and prints what it shows. It
 * builds the intent from url, title, position and paths and sets the activity up, then does the
 * host's part: it wires the VideoView's MediaController, registers 60-second media for the url
 * with ShadowMediaPlayer, prepares a MediaPlayer and hands it to the view's prepared listener. For
 * the full-screen screen it also clicks the audio and subtitle buttons and prints their menu
 * titles.
 */
package com.caltafen.popupvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Menu;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.VideoView;

import com.caltafen.popupvideoplayer.player.PlayerActivity;
import com.caltafen.popupvideoplayer.player.PopupPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts one screen as Android would and prints what it shows. Not a test: it asserts nothing.
 * mvn -B -q test -Dtest=StartApp -Dscreen=player|popup -Durl=PATH [-Dtitle=..] [-Dposition=MS] [-Dpaths=A,B,C]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A screen value other than "popup", or none at all, starts the full-screen player.
        boolean popup = "popup".equals(System.getProperty("screen"));
        String url = System.getProperty("url");
        Class<? extends Activity> screen = popup ? PopupPlayerActivity.class : PlayerActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("url", url)
                .putExtra("title", System.getProperty("title"));
        if (System.getProperty("position") != null) {
            // position is parsed as int milliseconds; a value that is not a number throws
            // NumberFormatException and ends the run.
            intent.putExtra("position", Integer.parseInt(System.getProperty("position")));
        }
        if (System.getProperty("paths") != null) {
            // paths are split on commas only, so spaces around a comma stay part of the path.
            intent.putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(System.getProperty("paths").split(","))));
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();

        // The host's part: VideoView opens the file in a MediaPlayer and reports it prepared.
        VideoView view = activity.findViewById(R.id.player);
        ((MediaController) ReflectionHelpers.getField(view, "mMediaController")).setMediaPlayer(view);
        // MediaInfo(60_000, 0) declares a 60000 ms duration with no preparation delay, so
        // prepare() below returns at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        // Calling the listener the activity registered runs its onPrepared, the step a real
        // VideoView takes once its own player is prepared.
        shadowOf(view).getOnPreparedListener().onPrepared(mediaPlayer);

        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("video: " + shadowOf(view).getVideoPath() + " at " + view.getCurrentPosition() + " ms");
        // Shows whether the activity's onPrepared started the MediaPlayer.
        System.out.println("playing: " + mediaPlayer.isPlaying());
        if (!popup) {
            System.out.println("audio menu: " + menu(activity, R.id.audio_track));
            System.out.println("subtitle menu: " + menu(activity, R.id.subtitleButton));
        }
    }

    private static String menu(Activity activity, int buttonId) {
        // The click shows a PopupMenu, and ShadowPopupMenu returns the latest one shown.
        activity.findViewById(buttonId).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }
}
