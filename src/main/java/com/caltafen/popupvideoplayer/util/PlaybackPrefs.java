/*
 * Keeps one hand-off state in the private "playback" SharedPreferences file. saveState replaces
 * everything with a position and an optional track, hasSavedState tells whether a position is
 * stored, the getters read it back and clearSavedState empties the file. Writes use apply(), which
 * updates the in-memory values at once and writes to disk in the background.
 */
package com.caltafen.popupvideoplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltafen.popupvideoplayer.model.MediaTrack;

/**
 * Position and track that the full-screen player leaves for the popup to pick up once.
 */
public class PlaybackPrefs {
    private static final String NAME = "playback";

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null track saves the position alone.
     */
    public void saveState(Context context, int position, MediaTrack track) {
        // clear() first drops a track from an earlier save, so a later save with a null track
        // makes getSavedTrack return null.
        SharedPreferences.Editor editor = prefs(context).edit().clear().putInt("position", position);
        if (track != null) {
            editor.putInt("audioTrackId", track.getAudioTrackId())
                    .putInt("subtitleTrackId", track.getSubtitleTrackId())
                    .putString("subtitlePath", track.getSubtitlePath());
        }
        editor.apply();
    }

    public boolean hasSavedState(Context context) {
        return prefs(context).contains("position");
    }

    public int getSavedPosition(Context context) {
        return prefs(context).getInt("position", 0);
    }

    public MediaTrack getSavedTrack(Context context) {
        SharedPreferences prefs = prefs(context);
        // The audio key alone tells whether a track was saved, since saveState writes all three
        // track keys together or none.
        if (!prefs.contains("audioTrackId")) {
            return null;
        }
        return new MediaTrack(prefs.getInt("audioTrackId", -1), prefs.getInt("subtitleTrackId", -1),
                prefs.getString("subtitlePath", ""));
    }

    public void clearSavedState(Context context) {
        prefs(context).edit().clear().apply();
    }
}
