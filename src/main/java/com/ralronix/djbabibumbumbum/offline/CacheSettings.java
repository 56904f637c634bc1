package com.ralronix.djbabibumbumbum.offline;

/**
 * The app's caching configuration: downloads are on, downloaded files are kept while they exist
 * (automatic), and downloads left queued, e.g. by an earlier run, are started again (queue).
 */
public final class CacheSettings {

    /** The shared cache file that both player screens make current. */
    public static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Fixed at true, as are the two settings below; none reads stored preferences.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutomatic() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
