/*
 * Persists a registered cache map so that AudioCacheLoader.read can rebuild it. onStartCommand
 * puts the service in the foreground and queues the intent, onHandleIntent looks up the map and
 * calls write, and onDestroy removes the notification once the queue is empty. write is static so
 * that AudioCacheUpdater can also save a map it has read or built itself.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app-private file
 * of that name, as a JSON array of its items, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralronix.djbabibumbumbum.offline.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.ERROR";
    /**
     * Differs from the player's 1 and the updater's 3, so these notifications do not replace one
     * another.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start goes to the foreground at once, on the
     * "audio_cache" channel AudioCacheService made.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so it happens promptly after
        // startForegroundService however long earlier queued intents take.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR unless the write succeeds, including when no map is registered under
        // filename, in which case no file is touched.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes cache to the app-private file filename; AudioCacheLoader.read reads it back.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The lock is held only while the items are copied into JSON, so the service threads can
        // change the map while the file is written. Entries keep the map's order, which
        // AudioCacheLoader.read restores and which trimming relies on to find the oldest item.
        synchronized (cache) {
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("state", item.state.name())
                        .put("pinned", item.pinned)
                        .put("filename", item.filename)
                        .put("priority", item.priority));
            }
        }

        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
