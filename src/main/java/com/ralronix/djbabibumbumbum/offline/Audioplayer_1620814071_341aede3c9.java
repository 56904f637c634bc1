/*
 * Shows an audio playlist as a scrolling list with transport controls, playing it through a bound
 * AudioService while a bound AudioCacheService tracks downloaded copies. The playlist is either
 * built at once from string-array resources or, when those resources are expandable, loaded or
 * expanded by a playlist-manager service that returns it through a static holder and a local
 * broadcast. onStart binds both services and registers three receivers, and onStop undoes each of
 * these steps. Whether controls and broadcasts act on the player depends on whether the service's
 * playlist matches the shown one. Row context menus add track info, sharing, caching and ringtone
 * actions.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row-context-menu listener, so refreshTrackList
 * passes `this` to TrackListAdapter several times, together with the playlist and the row layout.
 */
public class Audioplayer_1620814071_341aede3c9 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {
    /**
     * getEventName joins the lower-cased category with the suffix, which gives "audio_event". The
     * category also names the screen type for analytics.
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static final String EVENT_ACTION_SUFFIX = "_event";
    /**
     * Preference file opened by getPrefs, holding the PLAYLIST_MODE and REPEAT_MODE entries. The
     * list scroll position goes to a separate file, the activity's own preferences opened by
     * getPreferences in saveListPosition.
     */
    private static final String PREFERENCES_NAME = "com.ralronix.djbabibumbumbum.offline.AudioActivity";

    /**
     * Extra keys for the intents that startPlaylistLoad, expandPlaylist and savePlaylist send to
     * the playlist-manager service. The four resource-id extras carry array resource ids, not the
     * arrays themselves. The file-name extra carries PLAYLIST_CACHEFILENAME in every intent built
     * here, and the max-age extra carries milliseconds.
     */
    private static final String TRACK_FILES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_TITLES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_DESCRIPTIONS_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.FILENAME";
    private static final String SAVE_AFTER_EXPANSION = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Playlist file named in every load, expand and save intent, and in the load PendingIntent
     * built for download-and-play. The metadata file is merged into the shared cache file when the
     * cache service connects.
     */
    private static final String PLAYLIST_CACHEFILENAME = "Audioplayer_1620814071_341aede3c9_playlist.json";
    private static final String METADATA_CACHEFILENAME = "Audioplayer_1620814071_341aede3c9_cache.dat";
    /**
     * Key set on every PlaylistExpander built here, both for the synchronous build in onCreate and
     * for the one handed to the manager in expandPlaylist, so both builds describe the same
     * playlist.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1620814071_341aede3c9/playlist_1";
    /**
     * Service class that receives the LOAD, EXPAND and SAVE actions.
     */
    private static final Class<?> PLAYLIST_MANAGER_CLASS = Audioplayer_1620814071_341aede3c9_PlaylistManager.class;

    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate.
     * GETTING_TRACK_INFO holds the parcelled item whose info was still being fetched.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These keys keep the refresh-action flags and the last title across recreation, so the
     * refresh item, its spinner and the title label come back without waiting for the services.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Codes 1 to 3 choose the sound type. They are also passed as the storage-permission request
     * code, so onRequestPermissionsResult can map a grant back to ringtone, notification or alarm.
     * Code 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_MAKE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_MAKE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_MAKE_ALARM = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the fixed argument "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Local broadcast manager. Receivers registered with it only get broadcasts sent through the
     * same manager inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Each use checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested is
     * set as soon as bindService is called, so onStart and playTrackAt do not bind twice while the
     * connection is pending, and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection callback for AudioService. It refreshes the controls, reconciles the shown
     * playlist with the one the service already holds, and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's reference and is null-checked below
            // before the playlist hand-over.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the hand-over so the seek bar, buttons and title show the service's
            // state right away. Until now onStart had drawn only the idle state.
            refreshPlaybackUi();
            // When the service is paused on this list, the time label stops blinking. The blinker
            // was started by the idle refresh in onStart, while no service was bound yet.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    DelayedBlinker blinker = labelBlinker;
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Three cases. If the service has no tracks, it takes this playlist. If it plays a
                // matching list, this screen adopts the service's instance and points the adapter
                // at it. If it plays another list, that list is left untouched.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each hand-over of a playlist in this class also sets trackIndex to 0 and
                    // passes false to setResetPlayback.
                    audioService.trackIndex = 0;
                    audioService.setResetPlayback(false);
                } else if (playlist.matches(audioPlaylist)) {
                    // After adopting the service's instance, index and mode changes made here act
                    // on the same object the player holds.
                    playlist = audioPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setResetPlayback(false);
                    TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // A track index from the launching intent wins over playFirstTrack, and both are
                // cleared after one play so a later reconnect does not restart playback. Example:
                // an AutoPlayTrack extra of 3 plays row 3 once, after which autoPlayTrack is -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // make sure we only do this once
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    // play from start
                    playTrackAt(0);
                    playFirstTrack = false;
                }
            }
            // Icons are redrawn on every connect. The modes come from saved preferences first,
            // then from the playlist, then from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache-service binding state. It is set in cacheConnection and cleared in onStop or on
     * disconnect, and audioCacheService is the instance taken from that binder.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService. Once bound, the cache files are set up and a CacheSyncTask
     * brings the row flags up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file becomes current, and this screen's own metadata file is
            // merged into it.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadCacheIfNotFound(METADATA_CACHEFILENAME);
            // The sync starts only after the cache file has been loaded, because the task calls
            // isCached and getItem for every row.
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // The rows' cache flags are brought in line with the files on disk and the player; a sync still
    // running is replaced.
    private void syncCache() {
        // cancel(true) asks an earlier task to stop. Its loop tests isCancelled on every row, and
        // a cancelled AsyncTask gets onCancelled instead of onPostExecute. The activity field must
        // be set before execute, because doInBackground reads the playlist and both services
        // through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers one
     * when its field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Views cached lazily by the setters below. titleText and seekBar are nulled in onStop, and
     * titleText also in playTrackAt; this forces a fresh lookup and lets refreshPlaybackUi rewrite
     * the title.
     */
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Visibility the blinker applies on its next tick; each tick applies the value and then flips
     * it.
     */
    private boolean labelVisible = false;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Control colours. accentColor paints the play, pause and skip buttons, the title, the times
     * and an active shuffle or repeat icon; tintColor paints the idle shuffle and repeat icons.
     * Both are recomputed by applyThemeColors in onCreate and when the toolbar swatch arrives.
     * toolbarColor becomes the dock background.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;

    /**
     * A single Toast is kept and reused, so quick shuffle or repeat toggles replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Feature flags. Each of the last four gates its entry in onCreateContextMenu and its handling
     * in onContextItemSelected. showShareAction keeps or removes the toolbar share item.
     */
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * refreshMenuItem is null until the options menu exists, and also when the refresh action is
     * removed. refreshSpinning records a spinner that was requested before that item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * The list shown in the RecyclerView. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED,
     * and swapped for the service's own instance when the two match on connect.
     */
    private Playlist playlist;

    private CacheSyncTask cacheTask;
    private CacheEventListener pendingCache;

    /**
     * playFirstTrack asks for playback from row 0 once both the list and the service are ready.
     * needRefreshAction keeps the refresh menu item. playlistExpandable selects the manager-based
     * load instead of the synchronous resource build.
     */
    private boolean playFirstTrack;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * A ringtone, notification or alarm request that is waiting on a permission: the request code
     * (1 to 3) and the row index. Both are -1 when nothing is pending, and they carry the request
     * through the write-settings screen and the storage-permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Last text put in the title label. It is saved in the instance state and compared with the
     * no_track string to decide whether a later update may overwrite it.
     */
    private String statusText;

    /**
     * Track-info state. trackInfoView is the body of dialog 2, inflated in onCreateDialog;
     * showingTrackInfo is true while dialog 2 is up; pendingTrackItem is the item whose info
     * dialog 3 is fetching. The trackInfo strings and the scroll offset fill dialog 2 in
     * onPrepareDialog and are saved across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    private boolean retainingConfig;
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata fetch. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream address whose info page could not be used, so isNewUrl skips a second fetch for
     * it. The field is volatile, so a write made on another thread is seen on the main thread.
     */
    volatile String lastBad7Html;

    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo and the dialog-3 error paths use it to reach the dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Station id, -1 until onCreate fills in the default from StationNames. The station's name
     * becomes the share text when no track description is available.
     */
    int stationId = -1;

    // state
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1620814071_341aede3c9_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control dock, wires the buttons and the RecyclerView,
     * restores saved state, then gets a playlist in one of three ways. If the manager is idle and
     * the resources are expandable, a load starts and the list arrives by broadcast. If they are
     * not expandable, the list is built here at once. If the manager is already busy, only the
     * flags and the spinner are set, and a broadcast brings the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1620814071_341aede3c9_activity_title);

        // The control layout is inflated in the stub's place. NO_ID leaves the inflated root with
        // the id from its own layout rather than assigning a new one.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            if (audioControlsStub.inflate() == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches which of them
        // is visible; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the rows change.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean gettingTrackInfo = false;
        // Filled only on the first create of this instance; -1 marks the id as unset.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null parcelled item means dialog 3 was fetching when the state was saved.
            // gettingTrackInfo records this for the max-age choice below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown straight away, so the label is not blank until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner that was running, or still deferred, is restored; onCreateOptionsMenu
            // starts it once the refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Defaults to -1, meaning no track is played automatically.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;
        // The manager's status decides the path. When the manager is neither loading nor
        // expanding, this screen starts the work itself.
        if (!Audioplayer_1620814071_341aede3c9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620814071_341aede3c9_track_types,
                    R.array.Audioplayer_1620814071_341aede3c9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While a track-info dialog is shown or being fetched after a restore, maxAge is 0
                // rather than one day.
                long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                // Example: a first start with no dialog passes DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms, as MAX_AGE_MILLISECS. The PLAYLIST_LOADED broadcast then fills the list, or
                // PLAYLIST_NOT_LOADED starts an expansion.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Resources that are not expandable become a playlist right here, built from the
                // files, titles, descriptions and types arrays. It carries the saved shuffle and
                // repeat modes and this class name, so the list shows without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audioplayer_1620814071_341aede3c9_track_files,
                        R.array.Audioplayer_1620814071_341aede3c9_track_titles,
                        R.array.Audioplayer_1620814071_341aede3c9_track_descriptions,
                        R.array.Audioplayer_1620814071_341aede3c9_track_types);
                resourceExpander.expansionMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // After a restore the flags came from the bundle; only a fresh start with a busy
            // manager recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1620814071_341aede3c9_track_types,
                        R.array.Audioplayer_1620814071_341aede3c9_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner runs only during an expansion, not during a plain load.
            if (Audioplayer_1620814071_341aede3c9_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        // onToolbarSwatchReady repaints later with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Saves the dialog and refresh state. The track-info scroll offset is read from the live
     * dialog only while dialog 2 is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so on restore an absent key means no fetch was
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Example: a description scrolled 240 px down is saved as 240, and the posted scrollTo in
        // onPrepareDialog applies it again.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the stream mode, connects to the player and cache services, and registers the three
     * local receivers for this visible period. refreshPlaybackUi then draws the idle state until
     * onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);

        // Binding is skipped while a connection exists or one is already requested. The START
        // action and player type 0 travel in the binding intent, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            // establish connection to service
            bindRequested = true;
            Intent bindingIntent = new Intent("com.ralronix.djbabibumbumbum.offline.audio.action.START", null,
                    this, AudioService.class);
            bindingIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
            bindService(bindingIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Only cacheBound guards this bind, and it becomes true in the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // create and add receiver
            IntentFilter receiverFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.ralronix.djbabibumbumbum.offline.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService: the sound was set, or an error occurred.
            IntentFilter setRingtoneFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist-manager results: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver handles them.
            IntentFilter playlistFilter = new IntentFilter("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, restores the
     * saved scroll position and runs any pending autoplay. Unlike onServiceConnected, it plays
     * only when the service reports it is starting, or is paused on a different list, so a list
     * already playing is not interrupted. The request is used up either way.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1620814071_341aede3c9));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.matches(audioPlaylist);
                // Example: the service is paused on another list and autoPlayTrack is 2, so row 2
                // plays. If the service is playing another list instead, nothing plays and
                // autoPlayTrack still becomes -1.
                if (audioService.isStarting() || (audioService.isPaused() && !playingThisList)) {
                    // start playing first track
                    playTrackAt(autoPlayTrack);
                }
                // make sure we only do this once
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.matches(audioPlaylist);
                if (audioService.isStarting() || (audioService.isPaused() && !playingThisList)) {
                    // start playing from beginning
                    playTrackAt(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save does not overlap a running save or
        // expansion. Lists that are not expandable are built from resources in onCreate and are
        // not saved.
        if (playlistExpandable && !Audioplayer_1620814071_341aede3c9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is included so a bind that is still pending is released too. Both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and player state are saved here, before the screen can be stopped or
     * destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Cancels any metadata fetch, clears the pending item and drops the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * last status. EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day
     * max age, and any other status does nothing. AdLoader.reset runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audioplayer_1620814071_341aede3c9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Also records the text in statusText, which other methods compare with no_track and which is
     * saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * The time labels are looked up once and then cached; a view that is absent is skipped without
     * error.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible. A playing service counts only when it plays this
     * screen's list, so play stays visible while another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the accent colour. -1 takes the contrast colour of the toolbar theme's colour, and any
     * other value is used directly; if the theme attribute is absent, the previous accent is kept.
     * The tint is then blended from the theme colour and the accent, or equals the accent when
     * there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int swatchColor = ThemeUtils.getThemeColor(this, theme);
                accentColor = ThemeUtils.getContrastColor(swatchColor);
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;

        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int swatchColor = ThemeUtils.getThemeColor(this, theme);
            tintColor = ThemeUtils.getTintColor(swatchColor, accentColor);
        }

        // The accent paints the main controls, the title and the times. The shuffle and repeat
        // indicators get the tint here, and updateShuffleIcon or updateRepeatIcon repaint an
        // active mode with the accent.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the dock background as it is. The content colour becomes the
     * new accent, and a content colour of -1 makes applyThemeColors derive the accent from the
     * theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout dock = (LinearLayout) findViewById(R.id.music_controls);
            if (dock != null) {
                dock.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system write-settings screen returns here. The result code is ignored and canWrite
        // is checked directly. If the permission was granted and a request is pending, the
        // ringtone step continues; otherwise the pending request is dropped.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneOrAlarm(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries for the current modes each time the menu is shown. SEQUENTIAL
     * checks "off" and any other shuffle mode checks "on"; the repeat entry starts from "off"
     * before the switch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        { // shuffle submenu
            MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleMenuItem != null) {
                SubMenu submenu = shuffleMenuItem.getSubMenu();
                if (submenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int modeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on;
                    MenuItem modeItem = submenu.findItem(modeItemId);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }
        { // repeat submenu
            MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
            if (repeatMenuItem != null) {
                SubMenu submenu = repeatMenuItem.getSubMenu();
                if (submenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int modeItemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case OFF:
                            modeItemId  =R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            modeItemId  =R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            modeItemId  =R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem modeItem = submenu.findItem(modeItemId);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept, as an always-shown action, only when showShareAction is set, and the
     * refresh item only when needRefreshAction is set. A spinner deferred by startRefreshSpinner
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Toolbar actions. Items not marked handled here fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch(itemId){
            // This entry answers with the no_current_track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded list arrives later
                // through PLAYLIST_EXPANDED and refreshTrackList restores the position then.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = itemId == R.id.shuffle_mode_on
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // The repeat mode changes only when a playlist exists; without one, the item goes
                // to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (itemId) {
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Share text, in order of preference: the service's current title (ignored when empty
            // or equal to no_track) formatted with listening_to, followed by the stream address
            // for URL items; then the description of the playlist's current item; then
            // listening_to with the station name. Example: a URL item titled T gives the
            // listening_to text for T, a space, then its uri.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.isUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += serviceItem.uri;
                        }
                    }
                } else  if (playlist != null && playlist.getIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = getTrackDescription(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sharingIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as a command intent to the service's own class rather than as a
                // direct call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs. Id 2 is the track-info dialog and id 3 the progress dialog shown while the
     * info is fetched. Both the OK button and a cancel of dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Indeterminate, because the dialog only shows that the fetch is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels the fetch and
                // removes dialog 3, so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For id 2 it fills in the fields; for id 3 it starts the fetch. A
     * progress dialog shown again after recreation therefore restarts the fetch from the restored
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider line and text only when
                    // non-empty, and hides all three otherwise. The same pattern repeats for
                    // album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied in a posted runnable, so it runs
                                // after the newly set description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Chooses the fetch by source. Live streams use ShoutcastInfoTask, assets use
                // AssetInfoTask on an asset file descriptor, and other items use LocalInfoTask on
                // the uri. Each task's callback later closes dialog 3 and opens dialog 2.
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        String url = trackItem.uri;
                        // Live stream metadata is fetched again only for a URL not yet marked in
                        // lastBad7Html. A repeat shows the dialog without network data.
                        if (isNewUrl(url)) {
                            this.pendingTrackItem = trackItem;
                            TrackInfoTask.Callback callback = new ShoutcastCallback(this, trackItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = trackItem;
                        TrackInfoTask.Callback callback = new InfoTaskCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String path = trackItem.uri;
                                // A dialog restored while the list still loads has no playlist yet.
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + path;
                                }
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with
                                // a null or empty folder, "a.mp3" is opened as given. An asset
                                // that cannot be opened throws IOException, which is handled
                                // below.
                                task.execute(getAssets().openFd(path));
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The error path still opens dialog 2, with only the item's own
                                // fields, through a posted runnable.
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the posted runnable closes dialog 3 and shows a
                    // toast.
                    if (mainHandler != null) {
                        mainHandler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service as command intents.
     * Previous and next command the service only when it plays this list; otherwise they just move
     * the local cursor and redraw the rows, so no playback starts.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service, replacing whatever it
                    // held, and starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", playlist != null
                            ? playlist.getIndex()
                            : 0);
                    playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean turningOn = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                if (turningOn) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id is the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id is the row position, which
     * onContextItemSelected reads back. Invalid rows get no entries, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValid(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // set menu title
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row index taken from the item id. Recognised groups are
     * marked handled. An unknown group goes to the base class, and so does an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // The sound entries first need permission to write system settings. Without it,
                // the request is parked and the user is sent to the settings screen, and
                // onActivityResult resumes it.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrAlarm(MY_PERMISSIONS_REQUEST_MAKE_RINGTONE, index);
                        } else {
                            requestWriteSettingsAccess(MY_PERMISSIONS_REQUEST_MAKE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrAlarm(MY_PERMISSIONS_REQUEST_MAKE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsAccess(MY_PERMISSIONS_REQUEST_MAKE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneOrAlarm(MY_PERMISSIONS_REQUEST_MAKE_ALARM, index);
                        } else {
                            requestWriteSettingsAccess(MY_PERMISSIONS_REQUEST_MAKE_ALARM, index);
                        }
                    }
                    break;
                // Track info: the item is parked in pendingTrackItem and dialog 3 is shown, whose
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String description = getTrackDescription(selectedItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                                startActivity(sharingIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only. Cacheable items that are not live streams go to the bound cache
                // service, or through a DOWNLOAD intent with autoplay off when the service is not
                // bound.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Download then play. A play PendingIntent for this row is built and passed along
                // with the download request, with autoplay on.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code because PendingIntent
                            // matching ignores extras. With flags 0, a reused code and the same
                            // action would return an older PendingIntent that carries another
                            // row's index.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;

                            String title = selectedItem.title;

                            PendingIntent pendingPlayAction;
                            Intent playAction = new Intent("com.ralronix.djbabibumbumbum.offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", index);
                            playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1620814071_341aede3c9_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that starts the
                            // manager's load of the playlist file, next to the playlist id and the
                            // manager's action prefix.
                            Intent loadIntent = Audioplayer_1620814071_341aede3c9_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_CACHEFILENAME);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playAction.putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            pendingPlayAction = PendingIntent.getService(this, requestCode,
                                    playAction, 0);
                            if (pendingPlayAction != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri,
                                            false,
                                            true,
                                            pendingPlayAction);
                                } else {
                                    Intent downloadIntent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.AUTOPLAY_INTENT",
                                            pendingPlayAction);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cancels a running download for the row when the cache service is bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the service plays this list and
                // the row is its current track. The playlist is not handed over again; only
                // trackIndex and the reset flag are set before the command intent.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThisList = playlist.matches(audioPlaylist);
                        if (playingThisList && playlist.isCurrentIndex(index)) {
                            // pause current track
                            audioService.trackIndex = 0;
                            audioService.setResetPlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThisList = playlist.matches(audioPlaylist);
                        if (playingThisList && playlist.isCurrentIndex(index)) {
                            // stop current track
                            audioService.trackIndex = 0;
                            audioService.setResetPlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Reset seeks the current row to 0 and sets its cache priority to 0. For a row
                // that is not current, only the priority is reset, and only when the cache service
                // is bound. The rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notifyChange = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playingThisList = playlist.matches(audioPlaylist);
                        if (playingThisList && playlist.isCurrentIndex(index)) {
                            // reset current track
                            audioService.trackIndex = 0;
                            audioService.setResetPlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setItemPriority(uri, 0);
                            }
                            notifyChange = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);
                            audioCacheService.setItemPriority(uri, 0);
                            notifyChange = true;
                        }
                        if (notifyChange) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ralronix.djbabibumbumbum.offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled ? handled : super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /*

    S u p p o r t

     */

    private SharedPreferences getPrefs() {
        // The named preference file, opened on each call, holds the two mode entries.
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player-state name and current index, to this activity's own preferences. commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the row index is read back, with 0 as the default, and the layout manager scrolls to
     * it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The stored preference wins. Because loadShuffleMode supplies SEQUENTIAL as the default for a
     * missing key, the playlist and service fallbacks apply only when getPrefs returns null.
     * getRepeatMode follows the same order, with OFF as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name, so
     * only names written by setShuffleMode belong in this key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Asks the manager to load the playlist file. maxAgeMillis travels as MAX_AGE_MILLISECS, and
     * the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.action.LOAD",
                null, this, PLAYLIST_MANAGER_CLASS);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHEFILENAME);
        intent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Requests a fresh expansion. A new expander playlist with the saved modes is placed in the
     * manager's static holder before the EXPAND intent is sent. The intent carries the four array
     * ids and asks for a save afterwards, and the refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), PLAYLIST_MANAGER_CLASS);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_KEY;
        expander.expansionMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audioplayer_1620814071_341aede3c9_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(TRACK_FILES_RES_ID,
                R.array.Audioplayer_1620814071_341aede3c9_track_files);
        intent.putExtra(TRACK_TITLES_RES_ID,
                R.array.Audioplayer_1620814071_341aede3c9_track_titles);
        intent.putExtra(TRACK_DESCRIPTIONS_RES_ID,
                R.array.Audioplayer_1620814071_341aede3c9_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID,
                R.array.Audioplayer_1620814071_341aede3c9_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHEFILENAME);
        intent.putExtra(SAVE_AFTER_EXPANSION, true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist to save goes through the manager's static holder, not through the intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.action.SAVE",
                null, this, PLAYLIST_MANAGER_CLASS);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHEFILENAME);
        Audioplayer_1620814071_341aede3c9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs the time label to have been looked up already. It starts the blinker and makes the
     * label visible at once.
     */
    private void showBlinkingLabel() {
        if (labelBlinker != null && currentTimeText != null) {
            labelBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * expandActionView shows the item's action view, which serves as the spinner here; the flag is
     * cleared because nothing is left deferred.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The refresh item is null until the options menu has been created, for example when a
            // playlist expansion starts during onCreate. This flag defers the spinner until then,
            // and it is saved in the instance state as START_PROGRESS_WHEN_ACTION_READY.
            refreshSpinning = true;
        }
    }

    /**
     * With no menu yet, only the deferred flag is cleared.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Moves the playlist cursor to the row. When the service is connected and the adapter has an
     * item at that row, it hands the playlist over and sends a play intent with that index.
     * Without a service, only the local cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setResetPlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached title view lets the next refreshPlaybackUi take the title from
            // the service.
            titleText = null;
            // If the service is not yet bound, the same play intent is used to bind, since it
            // names the service class; onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Redraws the controls from the service. With no service, or one playing another list,
     * everything shows the idle state and the time label blinks. Otherwise the seek bar takes the
     * duration as its maximum, and the title is replaced only when none is set or it shows
     * no_track. While the service is playing, progressRunnable is scheduled for one second later.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingLabel();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // set title
                if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int pos = audioService.getPosition();
                // A position or duration of -1 is treated as unknown and shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, and only when the
            // service plays this list, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar arg0, int arg1, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(arg1);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(arg1));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
            });

            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * True only when a service is connected and its playlist matches the shown one;
     * Playlist.matches defines the match.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.matches(audioPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds a space and the uri for
     * URL items, and wraps the result in listening_to. Examples: artist A and year Y give "T (A,
     * Y)"; album B alone gives "T (B)"; no tags give "T".
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum){
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // An item without a title is described by its URI. An item with neither yields an
                // empty description.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // An empty description stays empty, so the callers fall back to the station name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Records the request, then checks the external-storage write permission. Without it, a
     * rationale dialog or the system prompt asks for it using the same code 1 to 3, and
     * onRequestPermissionsResult finishes the job. With it, the sound is set at once and the
     * pending fields are cleared.
     */
    private void setRingtoneOrAlarm(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audioplayer_1620814071_341aede3c9.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        // pendingRequestCode and pendingItemIndex are returned
                                        // in onRequestPermissionsResult
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);

                // pendingRequestCode and pendingItemIndex are returned
                // in onRequestPermissionsResult
            }
            return;
        }

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_MAKE_RINGTONE:
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_MAKE_NOTIFICATION:
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_MAKE_ALARM:
                setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * A grant for codes 1 to 3 sets the sound for the row saved in pendingItemIndex, and a denial
     * does nothing. Other codes go to the base class. The pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_MAKE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_MAKE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_MAKE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that it is not a live stream and, for ringtones only, that the device has a phone
     * radio; each failure shows its own toast. On success, SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFor(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValid is checked before getItem, so an out-of-range pending index shows the
                // could-not-get-item toast.
                AudioItem item = playlist.isValid(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone needs one.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            intent.putExtra("com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to both the shown list and the service's list. When a playlist exists,
     * turning shuffle on reshuffles it each time. The service's list is reshuffled only when
     * sameTracks reports that it differs from the shown one. The icon update, the PLAYLIST_MODE
     * preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // force shuffle
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null && audioPlaylist.sameTracks(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        // commit writes the mode synchronously, before the toast is shown.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service first, then to the shown list, then to the icon and the
     * REPEAT_MODE preference. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text; later calls only set its text and
                // show it.
                toast = Toast.makeText(Audioplayer_1620814071_341aede3c9.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable in the tint colour. SHUFFLE keeps the current
     * drawable and paints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses the repeat-one
     * drawable. OFF ends with the tint colour and the other two with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color = tintColor;

        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From API 23 (M) on, writing system settings needs the user's grant; older releases allow it
     * without one.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request and explains why the permission is needed. OK opens the system
     * write-settings screen for this package with code 50; the negative button or a dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsAccess(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ralronix.djbabibumbumbum.offline"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. A
     * dismissal without a button goes to the cancel listener.
     */
    private void showPermissionDialog(final String permissionText,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Names only the three RingtoneManager types used in this class; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A null telephony manager counts as having telephony. PHONE_TYPE_NONE, as on a device without
     * a phone radio, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume does not.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private static String getEventName() {
        String eventName = EVENT_CATEGORY.toLowerCase() + EVENT_ACTION_SUFFIX;
        return eventName;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string-array resource for the
        // base class.
        String[] parentClasses = getResources()
                .getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Blink step run by DelayedBlinker. When the time label exists, it applies labelVisible and
     * then flips it, so successive runs alternate between visible and invisible.
     */
    private DelayedBlinker labelBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, and reschedules itself one second
     * later while the service is playing, so the chain ends when playback stops. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        String text = TimeFormatter.formatTime(pos);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns true for any non-null URL different from lastBad7Html. A null URL is never treated as
     * new.
     */
    private boolean isNewUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBad7Html)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the pending fetch and switches from the progress dialog to the info dialog, posted
     * to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared before posting, so a cancel of dialog 3 that
        // arrives in the meantime finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result of this call is not used here and it does not assign lastBad7Html.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog-2 fields for a live stream. A null result, or the empty instance compared
     * by identity, gives only the title. Otherwise the stream description follows the title after
     * two line breaks, and the stream field lists status, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            String onlineText = getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast = onlineText + eol + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + eol + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // merge player state into new playlist
    private void mergePlayerState(Playlist newPlaylist) {
        // When the service's list equals the shown one, only the player state is copied. When it
        // neither equals the shown list nor matches the new one, nothing changes and the service
        // keeps its list. Otherwise the current index is carried over, falling back to finding the
        // service's current item in the new list by item, then by uri. Each path that does not
        // return hands the new list to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioPlaylist = audioService.getPlaylist();
            if (oldAudioPlaylist != null) {
                Playlist.prepare();
                if (!oldAudioPlaylist.isEqualTo(playlist)) {
                    if (!oldAudioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldAudioPlaylist.getIndex();
                    // Example: an old index of -1, with the service's current item found at row 6
                    // of the new list, gives setIndex(6). An item found by neither search leaves
                    // the index at -1, and the new list keeps its own index.
                    if (index == -1
                            || !AudioItem.sameItem(oldAudioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The saved modes are applied again, because the loaded list may carry other ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's static holder, not from the
                // broadcast.
                Playlist currentPlaylist = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlayerState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once. An expanded one is not saved here,
                    // because the expand request already asked for a save.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            DelayedBlinker blinker = labelBlinker;
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a fresh expansion starts.
                expandPlaylist();
            } else if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlayerState(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was handed over.
                stopRefreshSpinner();
            } else if ("com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String statusCode = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the track info dialog (2) for an item once its info has loaded, closing the progress
     * dialog (3) first; the artist, album and year come from the file's tags.
     */
    final static class InfoTaskCallback implements TrackInfoTask.Callback {
        private Audioplayer_1620814071_341aede3c9 activity;
        private AudioItem audioItem;

        InfoTaskCallback(Audioplayer_1620814071_341aede3c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(final TrackMetadata metadata) {
            // Dialog 3 is removed before dialog 2 is filled and shown. Unlike ShoutcastCallback,
            // this callback does not post through mainHandler.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = audioItem.title;
            // A null result still opens the dialog, with artist, album and year left empty and
            // only the item's own title and description filled in (as does the empty result, whose
            // tags are unset).
            if (metadata != null) {
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoYear = metadata.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Listener for stream info lookups on one item; keeps the stream's address for some failure
     * codes and shows the metadata in the track info dialog.
     */
    final static class ShoutcastCallback implements TrackInfoTask.Callback,
            ShoutcastInfoTask.Listener {
        private Audioplayer_1620814071_341aede3c9 activity;
        private AudioItem audioItem;

        ShoutcastCallback(Audioplayer_1620814071_341aede3c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onStatus(String url, int code) {
            // Only a page that is not a status page or is unreadable keeps the stream's address
            // in lastBad7Html, so isNewUrl does not ask it again; every other code is ignored.
            if (code == ShoutcastInfoTask.STATUS_NOT_STATUS_PAGE
                    || code == ShoutcastInfoTask.STATUS_UNREADABLE) {
                activity.lastBad7Html = url;
            }
        }

        @Override
        public void onResult(final TrackMetadata metadata) {
            // Stream results go through showTrackInfo, which posts the dialog switch to the main
            // thread.
            activity.showTrackInfo(audioItem, metadata);
        }
    }

    /**
     * Fallback that shows the info dialog with only the item's title and description and clears
     * every looked-up field; showTrackInfo removes the progress dialog before dialog 2 opens, so
     * the two never show together.
     */
    final static class TrackInfoErrorRunnable implements Runnable {
        private Audioplayer_1620814071_341aede3c9 activity;
        private AudioItem audioItem;

        TrackInfoErrorRunnable(Audioplayer_1620814071_341aede3c9 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(audioItem, TrackMetadata.empty());
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item; it closes the dialog and tells the user that
     * no info could be fetched.
     */
    final static class ClearTrackInfoRunnable implements Runnable {
        private Audioplayer_1620814071_341aede3c9 activity;

        ClearTrackInfoRunnable(Audioplayer_1620814071_341aede3c9 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the player's broadcasts, but only while the service plays this screen's list, so
     * another list's events leave the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // don't update our ui when other playlist is playing
                return;
            }
            if ("com.ralronix.djbabibumbumbum.offline.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.STATE");
                intent.getIntExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or unknown. Each state change also
                // resyncs the cache flags when the cache service is bound, and the rows are
                // redrawn afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                if (cacheBound) {
                    syncCache();
                }
                switch (state) {
                    // Preparing shows the new title, the pause button and a blinking 0:00. Playing
                    // redraws everything, which starts the progress timer. Paused stops the
                    // blinker. Stopped resets the seek bar and clears a real title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showBlinkingLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // set seek bar
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showBlinkingLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (labelBlinker != null) {
                            labelBlinker.stop();
                        }
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        showBlinkingLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ralronix.djbabibumbumbum.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.ralronix.djbabibumbumbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (!(audioService == null || (audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ralronix.djbabibumbumbum.offline.broadcast.ERROR".equals(action)) {
                // Error text, when present, replaces the title.
                String error = intent.getStringExtra("com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache flags in line with the files on disk and with the
     * player. It returns whether anything changed, so onPostExecute knows whether to redraw, and
     * it reads the activity's playlist and services directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1620814071_341aede3c9 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With automatic caching off, no file is looked up, so every pinned row is
                // unpinned and every DOWNLOADED row becomes NONE.
                boolean automatic = CacheSettings.isAutomatic();
                boolean queue = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list plays, AudioItem.empty() is used as the current item. The
                    // checks below also require playingThisList, so in that case no row is treated
                    // as current.
                    if (playingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned row stays pinned only if automatic caching is on and
                                // its file exists. A DOWNLOADED row becomes pinned if its file
                                // exists and NONE otherwise, and either outcome counts as a
                                // change.
                                if (cacheItem.pinned) {
                                    boolean downloadExists = false;
                                    if (automatic) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.filename));
                                            if (file.exists()) {
                                                downloadExists = true;
                                            }
                                        }
                                    }
                                    if (!downloadExists) {
                                        // change to non-pinned
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = false;
                                    if (automatic) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.filename));
                                            if (file.exists()) {
                                                downloadExists = true;
                                            }
                                        }
                                    }
                                    if (downloadExists) {
                                        // change to pinned
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        // change to NONE
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                boolean queued = state == CacheItem.CacheState.QUEUED;
                                // With the queue enabled, QUEUED rows are requested again.
                                // Otherwise, a row still marked PLAYING or STREAMING that is not
                                // the service's current item on this list becomes STOPPED.
                                if (queue && queued) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else {
                                    boolean playing = state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING;
                                    if (playing && (!playingThisList || !sameItem)) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the live
                            // service. Any other service state skips the row without marking a
                            // change.
                            if (playingThisList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pin and DOWNLOADED reconciliation runs.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean downloadExists = false;
                                    if (automatic) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.filename));
                                            if (file.exists()) {
                                                downloadExists = true;
                                            }
                                        }
                                    }
                                    if (!downloadExists) {
                                        // change to non-pinned
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = false;
                                    if (automatic) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.filename));
                                            if (file.exists()) {
                                                downloadExists = true;
                                            }
                                        }
                                    }
                                    if (downloadExists) {
                                        // change to pinned
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        // change to NONE
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only for a completed sync that changed
            // something.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
