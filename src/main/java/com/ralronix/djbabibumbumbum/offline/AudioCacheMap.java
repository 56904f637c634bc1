package com.ralronix.djbabibumbumbum.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI, in the order the items were added, each
 * downloaded file kept in getDirectory(). AudioCacheService and the saver, loader and updater
 * threads share instances, so every access holds the map's lock and items are handed out as
 * copies. Past its capacity the oldest item is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Capacity 0 means any item set on it is trimmed at once, so it always stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Told when the map deletes the file of an item it drops.
     */
    public abstract static class DefaultCacheListener {
        public abstract void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Insertion order, not access order: reads do not move an item, and iteration starts at the
     * oldest item, which trim() relies on.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final int capacity;
    /**
     * Volatile and read once into a local in changed(), so it can be swapped from another thread.
     */
    volatile CacheEventListener.CacheStatusCallback statusCallback;
    volatile DefaultCacheListener deleteListener;

    public AudioCacheMap(int capacity, DefaultCacheListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * A copy of the key's item, or an empty item when the key is not in the cache.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // The result is a copy, so callers cannot change an item outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A downloaded item is one flagged (pinned) as having its file in the cache.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /**
     * The file of the key's item ("" when it has none); a name that is not a key, such as an
     * item's filename, gives that name's path in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // An unknown key is taken as a file name, e.g. "song.mp3" gives the cache directory
            // plus "/song.mp3".
            return new File(getDirectory(), key).getPath();
        }
        // An item with no file gives "", not the directory path.
        return item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    /**
     * The URI to play the key from: its file once downloaded, otherwise the key itself.
     */
    public synchronized String getUri(String key) {
        // getPath is called inside this lock; Java locks are reentrant.
        return isDownloaded(key) ? Uri.fromFile(new File(getPath(key))).toString() : key;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The callback runs after the lock is released and reads the state afresh, so it may
        // report a later value.
        synchronized (this) {
            item(key).state = state;
        }
        changed(key);
    }

    public void setPriority(String key, int priority) {
        synchronized (this) {
            item(key).priority = priority;
        }
        changed(key);
    }

    public void setPriorityAndState(String key, int priority, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.priority = priority;
            item.state = state;
        }
        changed(key);
    }

    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            item(key).pinned = pinned;
        }
        changed(key);
    }

    /**
     * Records path's file name as the key's file.
     */
    public synchronized void setTargetPath(String key, String path) {
        // Only the file name is kept. The path is rebuilt under getDirectory(), so the folder part
        // of path is dropped.
        item(key).filename = new File(path).getName();
    }

    /**
     * The folder the downloads go to: the app's own folder on external storage, which needs no
     * permission (from API 19).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralronix.djbabibumbumbum.offline/files/audio_cache").getPath();
    }

    /**
     * The path a download of key goes to: the last segment of its URL in the cache directory,
     * numbered ("name-1.mp3", ...) while a file or another item already uses that name.
     */
    public synchronized String getFreePath(String key) {
        // A key whose URL path ends in "/song.mp3" gives "song.mp3". A key with no path gives
        // "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 means a name like ".mp3" counts as having no extension. "song.mp3"
        // tries "song.mp3", then "song-1.mp3", then "song-2.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String candidate = name;
        // The loop ends only when a free name is found.
        for (int number = 1; ; number++) {
            boolean taken = new File(directory, candidate).exists();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The key's own item never blocks a name, but any existing file does, even the
                // key's own.
                taken |= !entry.getKey().equals(key) && entry.getValue().filename.equals(candidate);
            }
            if (!taken) {
                return new File(directory, candidate).getPath();
            }
            candidate = base + "-" + number + extension;
        }
    }

    /**
     * Copies other's items in. Where both hold a key, other's item wins unless only this one is
     * downloaded, so a merge never loses a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's items are copied under other's lock, and only then is this lock taken. The two
        // locks are never held together, so merges in opposite directions cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                if (own == null || !own.pinned || entry.getValue().pinned) {
                    // A key already present keeps its position; new keys go to the end. trim()
                    // therefore drops this map's older items first.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * The key's item, added when missing. Called with the lock held.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new item is last, so trim() drops it only when capacity is 0.
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest items past the capacity, deleting their downloaded files. Called with the
     * lock held.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Removal goes through the iterator, which keeps it valid while the map shrinks.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            CacheItem item = eldest.getValue();
            // Only a pinned item with a file name has its file deleted. Other items are just
            // forgotten.
            if (item.pinned && item.filename.length() > 0) {
                File file = new File(getDirectory(), item.filename);
                boolean deleted = file.delete();
                // The listener is called with the lock held. deleted is false when the file was
                // missing or could not be removed.
                DefaultCacheListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private void changed(String key) {
        CacheEventListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, getState(key));
        }
    }
}
