/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records its progress with
 * updateStatus, which sets the instance field and commits the status name to private shared
 * preferences, so the static readStatus helpers can query it from any context. Expand and save
 * take their input from the static currentPlaylist, which a successful load or expand replaces
 * just before broadcasting. A cancel intent is handled in onStartCommand on the main thread: it
 * flags the service, cancels any store or expander in use and stops the service, and the volatile
 * fields let the worker thread see this.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1620814071_341aede3c9_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names are built from getActionPrefix, so callers and receivers must
     * build them the same way; the extras below use a different fixed prefix.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Each res-id extra names a string array resource that expand reads; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day, used when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * EXTRA_STATUS carries the status name in error and not-loaded broadcasts; KEY_STATUS is the
     * preference key under which updateStatus stores it.
     */
    private static final String EXTRA_STATUS = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The loaded broadcast carries the filename and playlist id; the not-loaded broadcast carries
     * the status and filename.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static String getActionPrefix() {
        return "com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.";
    }

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read or change these while
     * onHandleIntent runs on the worker thread; once cancelled is set it stays true for the life
     * of this instance.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile boolean cancelled;

    /**
     * Also read by onDestroy and copied into error broadcasts, so it must be set before those run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across service instances and threads; expand and save read whatever was last stored
     * here, by a load or expand, or by the activity before it asks for one.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1620814071_341aede3c9_PlaylistManager() {
        super("Audioplayer_1620814071_341aede3c9_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above 0; the one-day default applies only to load intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620814071_341aede3c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        String preferenceKey = "com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(preferenceKey, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String status = preferences.getString(KEY_STATUS, defaultValue);
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the preference once, so both comparisons see the same value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running write is left to finish; otherwise a store still reading or
        // writing is marked cancelled, and a started or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null) {
                if (this.playlistStore.isReading() || this.playlistStore.isWriting()) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the max-age extra accepts files saved up to one day ago.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                // A null or empty filename ends the load with ERROR_LOADING; for null the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a load that finished just
                // before a cancel still reports CANCELLED_LOADING, replacing the status
                // loadPlaylist set; an expander cancelled earlier on this instance counts too.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers stale, missing, unreadable, cancelled or failed files, and
                // the broadcast carries whatever status loadPlaylist left, such as STALE or
                // NOT_FOUND.
                if (loadedPlaylist != null) {
                    sendBroadcastPlaylistLoaded(loadedPlaylist, filename);
                } else {
                    // Broadcast info about the error.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(Audioplayer_1620814071_341aede3c9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist, so a load or expand must have succeeded,
                // or the activity must have set it, before this intent is handled.
                Playlist inputPlaylist = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String inputPlaylistId = inputPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the extra set to true; a null
                // filename passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = false;
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist outputPlaylist = null;

                // A cancel that arrived before this point skips building the expander.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null && inputPlaylist != null) {
                        playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                        if (playlistExpander != null) {
                            // Resources.getStringArray throws Resources.NotFoundException for an
                            // id that names no array, such as the 0 read for a missing extra.
                            String[] fileUris = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts with only the id and title, so the other
                            // metadata is copied over to keep it in the output playlist.
                            playlistExpander.description = inputPlaylist.description;
                            playlistExpander.artwork = inputPlaylist.artwork;
                            playlistExpander.category = inputPlaylist.category;
                            playlistExpander.genre = inputPlaylist.genre;
                            playlistExpander.className = inputPlaylist.className;
                            outputPlaylist = playlistExpander
                                    .expand(fileUris, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel during expand is reported as cancelled even if expand and build
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }

                // Order matters: the status becomes EXPANDED, AudioService is told, the broadcast
                // sets currentPlaylist, and only then does an optional save move the status on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (outputPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(outputPlaylist);
                    sendBroadcastPlaylistExpanded(outputPlaylist, filename);

                    if (save) {
                        savePlaylist(outputPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; savePlaylist turns a null playlist
                // or filename into ERROR_SAVING.
                Playlist playlist = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect at once
        // instead of waiting behind queued work; the intent is still passed on and queued, where
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The store is kept in a field so a cancel or onDestroy can reach it while it reads. The file
     * is opened first and its save time checked before the playlist is read; for example, with a
     * one-day limit a file saved 25 hours ago has an age of 90000000 ms, above 86400000, so the
     * status becomes STALE and null is returned without reading.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }
        Playlist outputPlaylist = null;
        try {
            final long currentTimeMillisecs = System.currentTimeMillis();
            playlistStore.open(this, filename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                return null;
            }
            long ageInMillisecs = currentTimeMillisecs - playlistStore.savedAtMillis;
            // A negative age means the recorded save time lies after the current time, which is
            // also treated as stale.
            if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) updateStatus(PlaylistStatus.STALE);
            else {
                outputPlaylist = playlistStore.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(outputPlaylist);
            }
        } catch (FileNotFoundException fileNotFoundException) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return outputPlaylist;
    }

    /**
     * Replaces playlistStore so a cancel reaches this write; onDestroy leaves it alone because the
     * status is SAVING. A successful write gives SAVED and a saved broadcast, a failed one
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance and its broadcasts; the preference serves readStatus callers
     * elsewhere.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void sendBroadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1620814071_341aede3c9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending so receivers calling getCurrentPlaylist see
        // the new one.
        Audioplayer_1620814071_341aede3c9_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcastPlaylistExpanded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1620814071_341aede3c9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1620814071_341aede3c9_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1620814071_341aede3c9_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the worker moves on to its next
     * step.
     */
    private void putStatus(String key, PlaylistStatus status) {
        String preferenceKey = "com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(preferenceKey, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the one in the field at sending time; filename and playlist id are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audioplayer_1620814071_341aede3c9_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Static and unsynchronized; the worker thread and callers on other threads read and write it
     * directly.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
