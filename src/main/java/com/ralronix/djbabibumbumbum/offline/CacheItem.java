package com.ralronix.djbabibumbumbum.offline;

/**
 * One entry of the audio cache: the state of a track's download, whether its file is kept
 * (pinned) and the name of that file in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * A new item starts with no download state and an empty filename, never null.
     */
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String filename = "";
    int priority;

    CacheItem() {
    }

    /**
     * Copies every field, so changing the copy leaves the original as it was.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        pinned = other.pinned;
        filename = other.filename;
        priority = other.priority;
    }

    /**
     * A fresh item with no download and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
