/*
 * Turns a saved cache file back into a live map: onHandleIntent runs on the IntentService worker
 * thread, rebuilds the map with read, puts it in AudioCacheService's registry and then reports the
 * outcome in a local broadcast that carries the same filename and merge flag. AudioCacheUpdater
 * also calls read directly when no map is registered for a file.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers the map with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be
 * read. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.ralronix.djbabibumbumbum.offline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralronix.djbabibumbumbum.offline.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(filename);
        // Starts as FILE_NOT_FOUND so a missing file needs no branch of its own; only a full read
        // followed by registration turns it into LOADED.
        String action = BROADCAST_FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                // Registered before LOADED goes out: the service takes the map from the registry.
                AudioCacheService.registerCache(filename, read(file));
                action = BROADCAST_LOADED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is not used here, only returned, so whoever handles the broadcast gets it
        // back.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads a file written by AudioCacheSaver.write into a new map with no listeners.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The buffer is the file's whole length cast to int; readFully either fills it exactly or
        // throws EOFException, an IOException, if the file ends sooner.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }

        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.pinned = json.getBoolean("pinned");
            item.filename = json.getString("filename");
            item.priority = json.getInt("priority");
            cache.items.put(json.getString("uri"), item);
        }
        return cache;
    }
}
