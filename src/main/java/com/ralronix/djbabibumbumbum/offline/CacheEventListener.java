package com.ralronix.djbabibumbumbum.offline;

/**
 * Marks a party of the audio cache's events; the cache reports status changes through the nested
 * callback.
 */
public interface CacheEventListener {

    /**
     * Receives the key of the cache entry and the state that entry now has.
     */
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
