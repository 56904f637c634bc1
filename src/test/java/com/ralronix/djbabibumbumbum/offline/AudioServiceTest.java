/*
 * Tests AudioService alone under Robolectric with ShadowMediaPlayer. Play requests go through
 * onStartCommand, and the main looper is then advanced 100 ms, so the shadow player can prepare
 * and start before the state is read. Which data sources the shadow player knows, and the duration
 * it reports for each, show whether a track was opened from its cached file or from its address. A
 * play request for a list that is not current sends the list's load intent and waits; handOver
 * delivers loaded lists from another thread, and only the requested id is played. The last test
 * checks TimeFormatter's text for a few millisecond values.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * AudioService on its own: where a track is played from, the foreground notification, the play
 * request that waits for its list to be loaded; and the time texts' format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PLAY = "com.ralronix.djbabibumbumbum.offline.audio.action.PLAY";
    private static final String EXTRA = "com.ralronix.djbabibumbumbum.offline.extra.";
    private static final String DOWNLOADED_URL = "https://example.com/a.mp3";
    private static final String STREAMED_URL = "https://example.com/b.mp3";

    private Application app;
    private AudioService service;

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        // Builds and creates the service; each test starts with no playlist set.
        service = Robolectric.setupService(AudioService.class);
    }

    @After
    public void dropCache() {
        // The cache registry is static, so a map registered by one test would otherwise be seen by
        // the next.
        AudioCacheService.registerCache(CacheSettings.CACHE_FILENAME, null);
    }

    @Test
    public void downloadedTrackPlaysFromItsFileOthersAreStreamed() {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // A target path plus pinning gives DOWNLOADED_URL a file in the map; its getPath value is
        // the source the player should open.
        cache.setTargetPath(DOWNLOADED_URL, "/cache/a.mp3");
        cache.setPinned(DOWNLOADED_URL, true);
        AudioCacheService.registerCache(CacheSettings.CACHE_FILENAME, cache);
        // Only these two data sources are known to the player: the file and the other address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(DOWNLOADED_URL)),
                new ShadowMediaPlayer.MediaInfo(5000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAMED_URL),
                new ShadowMediaPlayer.MediaInfo(6000, 10));
        // Both rows have type "url"; only the cache entry tells them apart.
        service.setPlaylist(list("web", new String[] {DOWNLOADED_URL, STREAMED_URL}, "url"));

        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The 5000 ms duration shows the file source was opened, not the address, which would
        // report 6000.
        assertEquals(5000, service.getDuration());
        assertFalse(service.isStreaming());

        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(6000, service.getDuration());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playingRunsInTheForegroundWithANotificationOpeningTheListsScreen() {
        // Any source is accepted and reported as 5000 ms with a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Playlist playlist = list("assets", new String[] {"audio/track1.mp3"}, "asset");
        // The notification's intent is expected to open this class, the one the playlist names.
        playlist.className = Audioplayer_1620814067_239e86391e.class.getName();
        service.setPlaylist(playlist);

        play(0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertFalse(shadowOf(service).isForegroundStopped());
        // The saved intent inside the notification's PendingIntent shows which activity it starts
        // and with what extras.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.className, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playForAnotherListLoadsItAndPlaysWhenItIsHandedOver() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        service.setPlaylist(list("current", new String[] {"audio/track1.mp3"}, "asset"));
        // A service intent wrapped with PendingIntent.getService; when the service sends it, it
        // appears as a started service whose action is "load".
        Intent load = new Intent("load", null, app, Audioplayer_1620814071_341aede3c9_PlaylistManager.class);
        Intent request = new Intent(PLAY, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // Asks for track 1 of list "saved" while "current" is loaded. The service sends the load
        // intent instead of playing.
        service.onStartCommand(request, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // A list with a different id is ignored; the service keeps waiting.
        handOver(list("other", new String[] {"audio/track2.mp3", "audio/track3.mp3"}, "asset"));
        assertTrue(service.isStarting());

        handOver(list("saved", new String[] {"audio/track2.mp3", "audio/track3.mp3"}, "asset"));
        assertEquals("saved", service.getPlaylist().id);
        // Index 1 of the list handed over, chosen from the waiting request.
        assertEquals("audio/track3.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void timeFormatterPrintsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        // 187999 ms is 187 whole seconds, 3 minutes 7 seconds; the leftover 999 ms are dropped,
        // not rounded up.
        assertEquals("3:07", TimeFormatter.formatTime(187999));
        // 3723000 ms is 3723 s, 1 hour 2 minutes 3 seconds, so an hours field appears.
        assertEquals("1:02:03", TimeFormatter.formatTime(3723000));
    }

    /** Hands a loaded list over from a worker thread, as a playlist manager does. */
    private void handOver(Playlist loaded) throws InterruptedException {
        // Called off the main thread and joined, then the looper is advanced, so whatever the
        // service posted to the main thread runs before the checks.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        idle(100);
    }

    private void play(int index) {
        service.onStartCommand(new Intent(PLAY, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        // 100 ms of looper time covers the 10 ms preparation delay set in the tests.
        idle(100);
    }

    /**
     * Every row gets the same type and empty texts, and the id also serves as the list's name.
     */
    private static Playlist list(String id, String[] files, String type) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        java.util.Arrays.fill(texts, "");
        java.util.Arrays.fill(types, type);
        return new Playlist.PlaylistExpander(id, id).expand(files, texts, texts, types).build();
    }

    private static void idle(int millis) {
        // Advances the main looper's clock by the given time and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
