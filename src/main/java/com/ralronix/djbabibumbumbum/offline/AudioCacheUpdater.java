/*
 * Marks one key as downloaded in a given cache file and saves that file. onStartCommand goes to
 * the foreground and queues the intent; onHandleIntent finds the map (the registered one, else one
 * read from the file, else a new one), updates the key, writes the map with AudioCacheSaver.write
 * and broadcasts the result with the key. A map read or built here is only written to disk, never
 * registered.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file which is no longer the current one: the key
 * becomes DOWNLOADED and flagged with its path in that cache (the registered map, else the file),
 * the file is saved, and SAVED goes out with the autoplay extras; ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralronix.djbabibumbumbum.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralronix.djbabibumbumbum.offline.extra.KEY";
    private static final String EXTRA_PATH = "com.ralronix.djbabibumbumbum.offline.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT";
    /**
     * Differs from the saver's 2 so both notifications can show at once.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once, on the
     * "audio_cache" channel AudioCacheService made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        // Begins as ERROR and becomes SAVED only after the write; a failure sends ERROR with just
        // the key, without the path or autoplay extras.
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        try {
            // The registered map is preferred so the save includes its in-memory changes. A map
            // read from the file has no status callback or delete listener, so the setters below
            // notify nobody.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                File file = getFileStreamPath(filename);
                cache = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The file name is stored before the pin, so the key is not newly pinned while its
            // getPath is still "". For example, a path ending in audio_cache/song-1.mp3 stores
            // song-1.mp3. setTargetPath may add the key and trim the oldest item.
            cache.setTargetPath(key, path);
            cache.setPinned(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);

            broadcastIntent.setAction(BROADCAST_SAVED);
            broadcastIntent.putExtra(EXTRA_PATH, path);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay PendingIntent is passed on only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                broadcastIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
