/*
 * Carries the chosen audio and subtitle track indexes and an added subtitle path from one player
 * to the other, either whole as the Serializable "track" intent extra or split into separate keys
 * by PlaybackPrefs; the fields are set only in the constructor.
 */
package com.caltafen.popupvideoplayer.model;

import java.io.Serializable;

/**
 * The tracks chosen for one video: indexes into the player's getTrackInfo() (-1 when none was
 * chosen) and the path of an added SRT file ("" when there is none).
 */
public class MediaTrack implements Serializable {
    private int audioTrackId;
    private int subtitleTrackId;
    private String subtitlePath;

    public MediaTrack(int audioTrackId, int subtitleTrackId, String subtitlePath) {
        this.audioTrackId = audioTrackId;
        this.subtitleTrackId = subtitleTrackId;
        this.subtitlePath = subtitlePath;
    }

    public int getAudioTrackId() {
        return audioTrackId;
    }

    public int getSubtitleTrackId() {
        return subtitleTrackId;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }
}
