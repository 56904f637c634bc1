package com.ralronix.djbabibumbumbum.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of its current playlist with MediaPlayer, an asset from its file
 * descriptor, a downloaded track from its cached file and any other address by streaming it. The
 * screens bind to it and start it with the play, pause, stop, next and previous actions; it tells
 * them what it does through local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_START = "com.ralronix.djbabibumbumbum.offline.audio.action.START";
    private static final String ACTION_PLAY = "com.ralronix.djbabibumbumbum.offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralronix.djbabibumbumbum.offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralronix.djbabibumbumbum.offline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ralronix.djbabibumbumbum.offline.audio.action.NEXT";
    private static final String ACTION_PREV = "com.ralronix.djbabibumbumbum.offline.audio.action.PREV";

    private static final String BROADCAST_STATE_CHANGED = "com.ralronix.djbabibumbumbum.offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralronix.djbabibumbumbum.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralronix.djbabibumbumbum.offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralronix.djbabibumbumbum.offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralronix.djbabibumbumbum.offline.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralronix.djbabibumbumbum.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ralronix.djbabibumbumbum.offline.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralronix.djbabibumbumbum.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ralronix.djbabibumbumbum.offline.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hand-over calls. */
    private static volatile AudioService runningService;

    /** The track a play request without a valid index starts from. */
    public int trackIndex;

    /**
     * Tied to the main looper, so hand-overs from worker threads run on the main thread with the
     * rest of the service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean resetPlayback;
    /**
     * Kept from the last start that carried EXTRA_PLAYER_TYPE and sent with every state broadcast.
     */
    private int playerType;
    // A play request for a list the service does not hold waits here until its manager hands the
    // list over.
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Called by a playlist manager, on its worker thread, with a list it has loaded. A list that a
     * waiting play request names is adopted and played from the requested track.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    /**
     * Called by a playlist manager, on its worker thread, with a list it has expanded. It is
     * adopted as a loaded list is: only when a waiting play request names it and it holds the
     * requested track.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    private static void handOver(final Playlist list) {
        // Read once. With no running service, the list is dropped.
        final AudioService service = runningService;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPendingPlaylist(list);
                }
            });
        }
    }

    private void adoptPendingPlaylist(Playlist list) {
        // A list that is not the awaited one, or that lacks the awaited track, is ignored and the
        // wait goes on.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.isValid(pendingTrackIndex)) {
            // Cleared before playing, so a second hand-over of the same list does not restart the
            // track.
            pendingPlaylistId = null;
            playlist = list;
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Starts that carry no player type keep the previous one.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // advance returns false at the end of the list; nothing happens then.
                if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                    play(playlist.getIndex());
                }
            } else if (ACTION_PREV.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getIndex());
                }
            }
        }
        // Not restarted after the process is killed, so onStartCommand never sees a redelivered
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Cleared only while it still points here, so a newer service's entry is left in place.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    private void onPlayRequest(Intent intent) {
        // -1 when missing; an invalid index falls back to trackIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The list is loaded only when both the id and the load intent are given and a different
        // list, or none, is held.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another list is needed: its manager loads it and hands it over through
            // onPlaylistLoaded, and the track is played then.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValid(index)) {
            index = trackIndex;
        }
        AudioItem item = playlist.isValid(index) ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Unless told to reset, a request for the track already loaded goes on with it.
        if (!resetPlayback && player != null && AudioItem.sameItem(item, currentItem)) {
            playlist.setIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // The old player is released before a new one is made, so at most one player exists.
        releasePlayer();
        playlist.setIndex(index);
        currentItem = playlist.getItem(index);
        // Screens get Preparing before TRACK_CHANGED and the new title.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));

        player = new MediaPlayer();
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            setDataSource(player, currentItem);
            // Asynchronous, so a slow stream does not block the main thread. onPrepared starts
            // playback.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            onPlayError();
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // With a folder, the asset path is folder + "/" + uri, e.g. folder "music" and uri
            // "a.mp3" give "music/a.mp3".
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri
                    : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                // The player keeps its own reference to the descriptor, so it can be closed once
                // the call returns.
                descriptor.close();
            }
            return;
        }
        // Only URL items are looked up in the cache. With no registered cache, or no download, the
        // track is streamed from its address.
        AudioCacheMap cache = item.isCacheable() ? AudioCacheService.getCache(CacheSettings.CACHE_FILENAME) : null;
        if (cache != null && cache.isDownloaded(item.uri)) {
            mediaPlayer.setDataSource(cache.getPath(item.uri));
        } else {
            // True only for URL and STREAM items. Any other address played directly counts as not
            // streaming.
            streaming = item.isUrl();
            mediaPlayer.setDataSource(item.uri);
        }
    }

    /** The track cannot be played: the player stops and the screens get the reason. */
    private void onPlayError() {
        // The title is read first, because stop() clears currentItem.
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At the end of the list, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlayError();
        // True marks the error handled, so MediaPlayer does not call onCompletion after it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while paused, but the service is no longer in the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // The service ends once no screen is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so its holder can read the state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Runs in the foreground with a notification that opens the playlist's screen. */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        if (playlist != null && playlist.className != null) {
            // The screen named by the playlist is opened with "fromNotification" set.
            Intent screenIntent = new Intent().setClassName(this, playlist.className)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When true, a play request for the loaded track starts it again instead of going on. */
    public void setResetPlayback(boolean resetPlayback) {
        this.resetPlayback = resetPlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    /** True while no track is loaded: nothing played yet, or stopped since. */
    public boolean isStarting() {
        return player == null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while the current track is played from its address rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The track's length in milliseconds, -1 while it is not known. */
    public int getDuration() {
        // -1 while preparing or stopped, when the player has no prepared track.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The playback position in milliseconds, -1 while it is not known. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Seeks are ignored while preparing or stopped.
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
