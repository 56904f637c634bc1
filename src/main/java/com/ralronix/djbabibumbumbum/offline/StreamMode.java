package com.ralronix.djbabibumbumbum.offline;

/**
 * How the screens treat an address track; this app streams them.
 */
enum StreamMode {
    /**
     * Stored by name, and PodcastPreferences reads it back with valueOf.
     */
    STREAM
}
