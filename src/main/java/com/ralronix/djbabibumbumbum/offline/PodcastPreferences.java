package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback preferences.
 */
final class PodcastPreferences {
    private static final String KEY_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {
    }

    /** The stored stream mode, STREAM when none is stored. */
    static StreamMode getStreamMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_MODE, StreamMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming a StreamMode constant breaks saved preferences.
        return StreamMode.valueOf(name);
    }
}
