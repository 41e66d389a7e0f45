/*
 * Holds the video list and the current index as static state shared by both players for as long as
 * the process lives.
 */
package com.caltafen.popupvideoplayer.util;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos that previous and next step through, shared by both players.
 */
public class PlaybackQueue {
    public static String adUnitId;
    public static List<String> videoPaths = new ArrayList<>();
    public static int currentIndex = 0;

    /**
     * Takes the queue from the "paths" extra, when there is one, positioned at the "url" extra.
     */
    public static void loadFromIntent(Intent intent) {
        ArrayList<String> paths = intent.getStringArrayListExtra("paths");
        if (paths != null) {
            videoPaths = paths;
            // indexOf gives -1 when the url is not in the list; an intent without "paths" keeps
            // the previous queue.
            currentIndex = paths.indexOf(intent.getStringExtra("url"));
        }
    }
}
