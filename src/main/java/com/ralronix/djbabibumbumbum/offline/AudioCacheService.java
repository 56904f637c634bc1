/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URI and runs the work around it in
 * other services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read named cache files, and AudioCacheUpdater records downloads that belong to a cache file
 * other than the current one. Commands arrive through onStartCommand or through public methods on
 * a bound instance. Results come back as local broadcasts to four receivers registered in
 * onCreate, and each outcome is passed on as an AudioCache broadcast. Shared fields tie these
 * together: currentFilename names the active cache, savingFilename and loadingFilename stop a
 * second save or load of the same file, lastChangeTime against lastSaveTime marks unsaved changes,
 * and pendingDownloads with activeDownloadCount decide when the foreground notification ends. A
 * static registry hands AudioCacheMap instances between services by filename.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralronix.djbabibumbumbum.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through onStartCommand actions, and as a bound one, through the
 * LocalBinder returned by onBind. Either way onCreate must run first, because it sets
 * broadcastManager, which every broadcast and receiver call uses.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Name of the cache file that the in-memory cache belongs to. Empty means none has been chosen
     * yet. SAVE_CACHE and LOAD_CACHE fall back to it, and download and cancel intents carry it so
     * that returning events can be matched to this cache.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the current save ends. Each saver outcome (saved, cancelled or
     * error) starts a loader for it when it is non-empty. startLoader and the loaded handler clear
     * it once that file is being loaded.
     */
    private String nextFilename = "";

    /**
     * Attached to every AudioCacheMap this service creates or adopts, so that a file deleted by
     * the cache becomes a DELETED broadcast and a failed delete becomes an ERROR broadcast.
     */
    private AudioCacheMap.DefaultCacheListener fileDeleteListener = new AudioCacheMap.DefaultCacheListener() {
        @Override
        public final void onFileDeleted(String item, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(item, path);
            } else {
                // The message is the localized string filled with the path that could not be
                // removed, and it is keyed by the item so listeners can match it.
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built with the instance, so a cache exists before onCreate runs. onCreate replaces it only
     * when it is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileDeleteListener);

    /**
     * Installed as the statusCallback of every cache the service uses. Any item state change
     * therefore stamps the change time, sends a STATUS_CHANGE broadcast and then notifies
     * statusListener if one is set.
     */
    private CacheEventListener.CacheStatusCallback cacheStatusCallback = new CacheEventListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheState state) {
            // This stamp is what hasPendingChanges compares with lastSaveTime, so every state
            // change marks the cache as needing a save until the next SAVED result.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(item, state.name());
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(item, state);
            }
        }
    };

    /**
     * Optional second receiver of status changes. While it is null, only the broadcast is sent.
     */
    private CacheEventListener.CacheStatusCallback statusListener;

    /**
     * The size argument passed to every new AudioCacheMap made here, both at construction and in
     * onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the progress updates and the foreground start all change the same
     * notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Filename of the save in progress, or empty when none is running. startSaver refuses a second
     * save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load started by startLoader, or empty when none is running. It blocks a
     * repeat start and filters the loader's cancelled, not-found and error results.
     */
    private String loadingFilename;
    /**
     * Milliseconds of the last state change or load. It is compared with lastSaveTime to decide
     * whether a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys whose download has started or was reported as DOWNLOADING. The set is null when empty
     * and is set back to null when its last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Goes up by one for each started download and down by one when one of them ends. When it
     * reaches zero, a save starts if there are changes and the foreground notification is removed.
     */
    private int activeDownloadCount;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance, so clients call the public
        // methods directly on the service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // used in getNotificationBuilder, or the download notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: low importance, hidden on the lock screen, and no badge,
            // lights or vibration, because it only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Covers a cache field that is null or was set to the shared EMPTY_CACHE, so the rest of
        // onCreate always works on a private, writable map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.fileDeleteListener);
        }

        // Status changes go through cacheStatusCallback, which records the change time and
        // broadcasts it.
        this.cache.statusCallback = this.cacheStatusCallback;

        // Each receiver is created and registered only while its field is null, so it is
        // registered at most once and onDestroy can unregister it by the same reference.
        if (this.downloaderReceiver == null) {
            // The downloader's five result actions all go to one receiver. The filter lists
            // CATEGORY_DEFAULT so that broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.saverReceiver, filter);
                // Empty marks that no save is running, which lets the first startSaver call
                // through.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver, filter);
                // Likewise, empty marks that no load is running yet.
                this.loadingFilename = "";
            }
        }

        // The updater reports on downloads stored into another cache file. Its results only settle
        // the pending and active counters here.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the branch. An action not listed below is ignored, and the service is
        // still kept not sticky.
        String action = intent.getAction();
        if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver ignores the call and nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only if a change came after the last save.
            // For example, lastChangeTime 5000 and lastSaveTime 7000 skip the save, while 8000 and
            // 7000 run it.
            boolean changedOnly = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || this.hasPendingChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.LOAD_CACHE")) {
            // The same fallback to currentFilename as for saving. startLoader then ignores an
            // empty name or the name already loading.
            String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            this.startLoader(filename);
        } else if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DOWNLOAD")) {
            // The item is the URI to fetch. The boolean result of download is dropped, since a
            // started command has no caller to receive it.
            String item = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT");
            this.download(item, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DELETE")) {
            String item = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
            this.deleteItem(item);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted to redeliver a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast can reach the service while
        // its cache is being detached below.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // A final save starts only when hasPendingChanges is true. The cache is passed through the
        // registry under currentFilename, so it stays reachable after this service lets go of it.
        this.saveCacheIfChanged();

        // A cache can outlive this instance in the static registry. Clearing its listeners stops
        // it from calling back into a destroyed service.
        if (this.cache != null) {
            this.cache.statusCallback = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them. It is
     * created lazily in registerCache. ConcurrentHashMap takes no null key or value, which
     * registerCache guards against.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Maps a cache filename to a map instance. A null cache removes that entry, and an empty or
     * null filename is ignored. Registering again under the same name replaces the older entry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when nothing has been registered yet, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }

        return null;
    }

    /**
     * Writes the flag notfound_<filename> = true into the private preferences named
     * AudioCacheService. loadCacheIfNotFound reads that flag and then never starts a merge load
     * for the file again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean("notfound_" + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null cache, or a name already being saved. The cache is
     * registered under the same filename that goes into the intent, so it can be looked up by that
     * name. ContextCompat starts it as a foreground service on Android O and later, and as a plain
     * service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.registerCache(filename, cache);

            intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);
            this.savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips an empty name or the one already loading. Setting loadingFilename before the start
     * lets the loader's results be matched. A pending nextFilename equal to this name is cleared,
     * since it is now being handled.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);
            this.loadingFilename = filename;

            startService(intent);

            if (filename.equals(this.nextFilename)) {
                this.nextFilename = "";
            }
        }
    }

    /**
     * If no map is registered under filename, a new empty cache takes over. It is registered and a
     * load is started, and the previous in-memory contents are dropped. Otherwise the registered
     * map is adopted with this service's listeners, and when reuseOld is set the old cache is
     * first passed to its mergeFrom.
     */
    private void switchCache(String filename, boolean reuseOld) {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.fileDeleteListener);
            this.cache.statusCallback = this.cacheStatusCallback;
            AudioCacheService.registerCache(filename, this.cache);
            this.startLoader(filename);
        } else {
            newCache.deleteListener = this.fileDeleteListener;
            newCache.statusCallback = this.cacheStatusCallback;

            // Merging is skipped when the registered map is the very instance already in use,
            // since passing it to its own mergeFrom would be pointless.
            if (reuseOld && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }

            this.cache = newCache;
        }

        // currentFilename changes in both branches even while the load is still running. The
        // LOADED handler compares against this value to accept the result.
        this.currentFilename = filename;
    }

    /**
     * Used after downloads settle and on destroy. It saves to currentFilename, so startSaver does
     * nothing while no file has been chosen.
     */
    private void saveCacheIfChanged() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Sent instead of a download when the item is already downloaded and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String uri, String outputPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", uri);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH", outputPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    // broadcast works only from inside the local process
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no error text is known. FILE is sent as an empty string, so listeners cannot tell
     * which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILE", "");

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Key and message go in separate extras. The FILE extra holds the key, as it does in the
     * status broadcast.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILE", key);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the downloader and updater handlers. Listeners get the source URI and the local
     * path of the finished file.
     */
    final void broadcastDownloaded(String uri, String outputPath) {
        Intent intent = new Intent();

        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", uri);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH", outputPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String outputPath) {
        Intent intent = new Intent();

        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", uri);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH", outputPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant name, such as "QUEUED", so listeners rebuild it with
     * valueOf or compare strings.
     */
    private void broadcastStatusChange(String uri, String status) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.STATUS", status);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILE", uri);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Wall-clock comparison in milliseconds. For example, a change at 1000 after a save at 900
     * returns true. A change in the same millisecond as the save, where both equal 1000, returns
     * false.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }


    /**
     * The builder is created once and then changed in place. download resets the text to empty,
     * but a progress bar set earlier stays on it until the next setProgress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                                getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Each call counts one active download. startForeground with the same id updates the one
     * notification, so several downloads share it.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloadCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * False when no download is pending, when the set is null, or when the key is null.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * ArraySet keeps each key once, so a key added by download and added again on the DOWNLOADING
     * event stays a single entry.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }


    /**
     * Empty names are ignored, and an unchanged name returns at once. When a file was already
     * current, the cache is registered and saved under that old name before switching without
     * merge. With no current file, the switch merges, so items gathered before any file was chosen
     * are carried into the loaded cache.
     */
    public final void setCurrentFilename(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }

                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    AudioCacheService.registerCache(this.currentFilename, this.cache);
                    this.saveCache(this.currentFilename);
                    switchCache(filename, false);
                } else {
                    switchCache(filename, true);
                }
            } else {
                switchCache(filename, false);
            }
        }
    }

    /**
     * Returns CacheItem.empty rather than null when there is no cache, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.get(key);
        }

        return CacheItem.empty();
    }

    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }

        return false;
    }

    public final boolean isDownloaded(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }

        return false;
    }

    /**
     * Returns an empty string instead of null when there is no cache. getItemUri below follows the
     * same rule.
     */
    public final String getItemPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }

        return "";
    }

    public final String getItemUri(String key) {
        if (this.cache != null) {
            return this.cache.getUri(key);
        }

        return "";
    }

    /**
     * Goes through the cache, so a change reaches cacheStatusCallback, which stamps lastChangeTime
     * and broadcasts it.
     */
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    public final void setItemPriority(String key, int priority) {
        if (this.cache != null) {
            this.cache.setPriority(key, priority);
        }
    }

    public final void setItemPriorityAndState(String key, int priority, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setPriorityAndState(key, priority, state);
        }
    }

    public final void setItemPinned(String key, boolean pinned) {
        if (this.cache != null) {
            this.cache.setPinned(key, pinned);
        }
    }

    /**
     * Starts a merge load of another cache file unless it was marked not found or is the current
     * file. Its LOADED result merges that file into the current cache and deletes it.
     * loadingFilename is not set here, so the result is handled by the MERGE_AND_DELETE branch of
     * the loader receiver.
     */
    public final void loadCacheIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME", filename);
                intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.MERGE_AND_DELETE", true);

                this.startService(intent);
            }
        }
    }

    /**
     * The plain form: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadItem(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is already downloaded with its file
     * present, or when a download has been started. It returns false when there is no cache, the
     * key is empty, or caching is disabled.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(key)) {
            return true;
        }

        if (this.cache != null) {
            if (key != null && key.length() > 0) {
                // Without overwrite, an item the cache reports as downloaded is reused, but only
                // if its file is still on disk. A missing file falls through to a new download.
                if (!overwrite) {
                    boolean downloaded = this.cache.isDownloaded(key);
                    if (downloaded) {
                        String outputPath = this.cache.getPath(key);
                        File output = new File(outputPath);
                        if (output.exists()) {
                            this.cache.setState(key, CacheItem.CacheState.READY);
                            this.broadcastAlreadyInCache(key, outputPath);
                            return true;
                        }
                    }
                }

                // When caching is disabled nothing is queued and false is returned.
                if (CacheSettings.isEnabled()) {
                    // Only a download that is started shows the foreground notification and adds
                    // one to activeDownloadCount, which its end event takes back off.
                    this.showForegroundNotification(this.getNotificationBuilder()
                            .setContentText("")
                            .build()
                    );

                    // QUEUED goes through the cache's status callback, so listeners see the item
                    // queued before the downloader runs.
                    this.cache.setState(key, CacheItem.CacheState.QUEUED);

                    final File cacheDir = new File(this.cache.getDirectory());
                    // The result of mkdirs is ignored. An existing directory returns false and is
                    // fine.
                    cacheDir.mkdirs();

                    // A free path in the cache directory is stored as the target, and the
                    // downloader receives it back from getPath.
                    String outputPath = this.cache.getFreePath(key);
                    this.cache.setTargetPath(key, outputPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH",
                            this.cache.getPath(key));
                    // The downloader is asked for audio, and text/html is listed below as
                    // unacceptable.
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader always gets OVERWRITE false. The overwrite argument only
                    // decides whether the already-downloaded check above is skipped.
                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");

                    downloadIntent.putStringArrayListExtra(
                            "com.ralronix.djbabibumbumbum.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    this.startService(downloadIntent);

                    // The key is recorded as pending after the start, so a second call for the
                    // same key returns true at the top without queueing again.
                    this.addPendingDownload(key);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Needs a cache, a non-empty URI, caching enabled and an item marked downloaded, and returns
     * true whenever these hold, before any deletion has finished. An existing file is deleted
     * asynchronously by FileDeleteTask, and the outcome arrives in the callback.
     */
    public final boolean deleteItem(final String uri) {
        if (this.cache != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled() &&
                this.cache.isDownloaded(uri)) {
            final String path = this.cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File output = new File(path);
                if (output.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                // On success the item is unpinned and set back to READY rather
                                // than removed, and DELETED is broadcast. On failure an error
                                // naming the path is broadcast.
                                if (result) {
                                    AudioCacheService.this.cache.setPinned(uri, false);
                                    AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.READY);

                                    AudioCacheService.this.broadcastDeleted(uri, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    });

                    task.execute(path);
                } else {
                    // If the file is already gone, only the item state is reset, and no DELETED
                    // broadcast is sent.
                    this.cache.setPinned(uri, false);
                    this.cache.setState(uri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader as a
     * CANCEL action, and the outcome comes back through its CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null) {
            if (key != null && key.length() > 0) {
                CacheItem.CacheState state = this.cache.getState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent(
                            "com.ralronix.djbabibumbumbum.offline.FileDownloader.action.CANCEL", null,
                            this.getApplicationContext(), FileDownloader.class);

                    cancelIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", key);
                    cancelIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                    this.startService(cancelIntent);
                }
            }
        }
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }

        return "";
    }

    private void saveCache(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Handles FileDownloader results. An event counts for this cache when its AUDIO_CACHE_FILENAME
     * equals currentFilename or when its URI is a key in the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentCache = false;
            String targetCache = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.AUDIO_CACHE_FILENAME");
            if (targetCache != null && targetCache.equals(AudioCacheService.this.currentFilename)) {
                currentCache = true;
            }

            // This check stands apart from the else-if chain below. The actions differ, so at most
            // one branch runs per broadcast.
            if ("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cache.contains(uri)) {
                        String outputPath = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH");
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the key pending even if this instance did not start the download,
                        // so its end event is counted.
                        AudioCacheService.this.addPendingDownload(uri);

                        broadcastDownloading(uri, outputPath);
                    }
                }
            }

            if ("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cache.contains(uri)) {
                        String outputPath = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH");

                        // A finished file is pinned and set to DOWNLOADED. deleteItem later unpins
                        // it and sets it back to READY.
                        AudioCacheService.this.cache.setPinned(uri, true);
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent fires only when AUTOPLAY is set. A cancelled
                        // PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT");
                            try {
                                if (pendingIntent != null) {
                                    pendingIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                        // Worked out before the key is removed, because isPending would be false
                        // afterwards.
                        boolean activeDownload = currentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, outputPath);

                        // Only a download counted as active takes one off the counter. For
                        // example, with two active downloads the first end leaves 1, and the
                        // second reaches 0, which saves any changes and removes the notification
                        // with stopForeground(true).
                        if (activeDownload) {
                            --AudioCacheService.this.activeDownloadCount;

                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;

                                AudioCacheService.this.saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the file belongs to another cache file: let the updater record it there
                    if (!currentCache) {
                        // Runs when the result names a different cache file, whether or not the
                        // URI is also in the current cache. All three values must be non-empty.
                        // The downloader's extras are copied first, so AUTOPLAY and its
                        // PendingIntent reach the updater, and then the target, key and path are
                        // set.
                        String outputPath = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH");
                        if (targetCache != null && !targetCache.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                outputPath != null && !outputPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUDIO_CACHE_FILENAME", targetCache);

                            updaterIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.KEY", uri);
                            updaterIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PATH", outputPath);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cache.contains(uri)) {
                        // Byte counts come as longs and are cast to int for setProgress, so they
                        // are exact only below about 2 GB. A total of 0 gives a bar with no
                        // maximum.
                        long progress = intent.getLongExtra("com.ralronix.djbabibumbumbum.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ralronix.djbabibumbumbum.offline.extra.TOTAL_BYTES", 0);
                        String outputPath = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH");
                        String file = "";
                        if (outputPath != null) {
                            // Takes the text after the last '/' or, failing that, the last '\'.
                            // For example "/data/files/song.mp3" gives "song.mp3", and a path with
                            // neither separator is shown whole.
                            int pos = outputPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = outputPath.lastIndexOf('\\');
                            }

                            if (pos >= 0) {
                                file = outputPath.substring(pos + 1);
                            } else {
                                file = outputPath;
                            }
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // notify with the same id as startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cache.contains(uri)) {
                        // A cancelled download is marked CANCELLED, and it is taken off the
                        // counters the same way as a finished one.
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.CANCELLED);

                        boolean activeDownload = currentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (activeDownload) {
                            --AudioCacheService.this.activeDownloadCount;

                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;

                                AudioCacheService.this.saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || AudioCacheService.this.cache.contains(uri)) {
                        // Sets ERROR, then sends the downloader's own message if it has one, or
                        // the generic error broadcast otherwise.
                        AudioCacheService.this.cache.setState(uri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        boolean activeDownload = currentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (activeDownload) {
                            --AudioCacheService.this.activeDownloadCount;

                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;

                                AudioCacheService.this.saveCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String uri, String outputPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralronix.djbabibumbumbum.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", uri);
        intent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TO_PATH", outputPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Loads started by startLoader are matched through
     * loadingFilename, while merge loads from loadCacheIfNotFound carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load is applied only for a file other than the current one, and only
                    // if the loader's map can be found in the registry under that name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0) {
                            if (!filename.equals(AudioCacheService.this.currentFilename)) {
                                AudioCacheMap otherCache = AudioCacheService.getCache(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        // The loaded map becomes the active cache, and the current
                                        // contents are first passed to its mergeFrom. It is then
                                        // registered under currentFilename, so the next save
                                        // writes the combined data to the current file.
                                        otherCache.deleteListener = AudioCacheService.this.fileDeleteListener;
                                        otherCache.statusCallback = AudioCacheService.this.cacheStatusCallback;

                                        if (otherCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                            otherCache.mergeFrom(AudioCacheService.this.cache);
                                        }

                                        AudioCacheService.this.cache = otherCache;
                                        AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The merged file is deleted there, and the
                                    // delete result is ignored.
                                    File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                    String outputPath = cacheFile.getAbsolutePath();

                                    if (cacheFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onDeleteResult(boolean deleted) {
                                                    }
                                                });
                                        task.execute(outputPath);
                                    }

                                    // The file is flagged as not found and dropped from the
                                    // registry, so loadCacheIfNotFound never merges it again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                    if (AudioCacheService.cacheRegistry != null) {
                                        AudioCacheService.cacheRegistry.remove(filename);
                                    }

                                    // Stamping the change time makes hasPendingChanges true, so
                                    // the merged data is saved later.
                                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                    AudioCacheService.this.broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A normal load counts only for the current file. switchCache with reuse
                        // adopts the registered map and merges the old one into it. If no map is
                        // registered, it creates an empty one, and its startLoader call is skipped
                        // because loadingFilename still holds this name.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.switchCache(filename, true);

                            if (filename.equals(AudioCacheService.this.nextFilename)) {
                                AudioCacheService.this.nextFilename = "";
                            }

                            // A fresh load counts as a change, and clearing loadingFilename lets
                            // the same file be loaded again later.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                // Only the load being tracked is reported as cancelled, and the tracker is then
                // cleared.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only flagged, so it is not tried again.
                // Otherwise, a missing tracked file is reported as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast. Only the tracked load reports an
                // error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Any outcome clears it and
     * then starts a load of nextFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Recording the save time clears hasPendingChanges until the next status
                    // change. For example, a change at 1000 and a save at 1200 give false, and a
                    // later change at 1500 gives true again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null) {
                        if (AudioCacheService.this.nextFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                            AudioCacheService.this.nextFilename = "";
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // stay pending and ONLY_IF_CHANGED saves still run.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null) {
                        if (AudioCacheService.this.nextFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                            AudioCacheService.this.nextFilename = "";
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.nextFilename != null) {
                        if (AudioCacheService.this.nextFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.nextFilename);
                            AudioCacheService.this.nextFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were stored into another cache file.
     * The current cache is not changed; only autoplay, the DOWNLOADED broadcast and the download
     * counters are handled.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String outputPath = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT");
                        try {
                            if (pendingIntent != null) {
                                pendingIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }

                    // isPending returns true only when pendingDownloads is non-null, so the set
                    // can be used without a null check in this branch.
                    boolean activeDownload = AudioCacheService.this.isPending(key);
                    if (activeDownload) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(key, outputPath);

                    if (activeDownload) {
                        --AudioCacheService.this.activeDownloadCount;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            AudioCacheService.this.saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update sends no broadcast here. It only releases the
                    // key and the active count, so the foreground notification can still end.
                    boolean activeDownload = AudioCacheService.this.isPending(key);
                    if (activeDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            AudioCacheService.this.saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean activeDownload = AudioCacheService.this.isPending(key);
                    if (activeDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloadCount;

                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            AudioCacheService.this.saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
