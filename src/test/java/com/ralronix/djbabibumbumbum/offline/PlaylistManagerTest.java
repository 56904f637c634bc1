/*
 * Each job runs on a freshly built PlaylistManager whose onHandleIntent is called directly, and
 * then the main looper is idled so its local broadcasts reach the receiver registered in setUp.
 * run turns those broadcasts into action names without PREFIX, with any STATUS extra appended, as
 * in "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND". The current playlist and status are read through
 * class-level methods, and the saved list is a file under FILENAME, so later steps of a test see
 * what earlier steps left. An HTTP server on loopback supplies a remote M3U for expanding URL
 * entries.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen 2's playlist jobs through its PlaylistManager, sent the intents the screen sends: the
 * first start (LOAD finds no file, EXPAND expands the M3U entry and saves), the next start (LOAD
 * reads the file), the loads that give no list, and expansions of playlist entries.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix followed by "action." or "broadcast." and the
     * name.
     */
    private static final String PREFIX = "com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, which does not include the screen's name.
     */
    private static final String EXTRA = "com.ralronix.djbabibumbumbum.offline.PlaylistManager.extra.";
    private static final String FILENAME = "Audioplayer_1620814071_341aede3c9_playlist.json";
    /**
     * 24 h × 3,600,000 ms = 86,400,000 ms.
     */
    private static final long ONE_DAY = 86400000L;
    private static final String SCREEN = "com.ralronix.djbabibumbumbum.offline.Audioplayer_1620814071_341aede3c9";

    private Application context;
    /**
     * Filled by the receiver and cleared at the start of each run.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter rejects an intent that carries any category it does not list, so DEFAULT must
        // be listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering ends the receiver together with the test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs one intent on a manager as the system would, and returns the broadcasts it sent. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        Audioplayer_1620814071_341aede3c9_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1620814071_341aede3c9_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling delivers them before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The substring keeps the part after PREFIX, such as "broadcast.ERROR", and the status
            // is added after a space.
            actions.add(broadcast.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
        }
        return actions;
    }

    private Intent load(String filename, Long maxAgeMillis) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audioplayer_1620814071_341aede3c9_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A null leaves the max-age extra out of the intent.
        if (maxAgeMillis != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
        }
        return intent;
    }

    /** The screen's expandPlaylist: an empty list with the screen's key in the manager's slot, then EXPAND. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistKey = "Audioplayer_1620814071_341aede3c9/playlist_1";
        expander.expansionMode = Playlist.ExpandMode.AUTOMATIC;
        expander.className = SCREEN;
        Audioplayer_1620814071_341aede3c9_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audioplayer_1620814071_341aede3c9_PlaylistManager.class);
        // The intent passes resource ids, not the arrays; the manager reads the four arrays
        // itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1620814071_341aede3c9_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1620814071_341aede3c9_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1620814071_341aede3c9_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1620814071_341aede3c9_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // With this flag, one run sends both PLAYLIST_EXPANDED and PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static List<String> describe(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Each line reads "SOURCE uri | title | description", for example "ASSET
            // audio/track1.mp3 | Track 1 | A low tone".
            tracks.add(item.source + " " + item.uri + " | " + item.title + " | " + item.description);
        }
        return tracks;
    }

    @Test
    public void firstStartExpandsTheM3uAndSaves_nextStartLoadsTheSavedList() {
        // No file exists at first start, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(FILENAME, ONE_DAY)));

        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), run(expand()));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1620814071_341aede3c9_PlaylistManager.readStatus(context));
        Playlist expanded = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
        // track1 is kept, and the two tracks after it come from one playlist entry and share its
        // description, as the URL case below also shows.
        assertEquals(Arrays.asList(
                "ASSET audio/track1.mp3 | Track 1 | A low tone",
                "ASSET audio/track3.mp3 | Track 3 | Two tones from a playlist file",
                "ASSET audio/track4.mp3 | Track 4 | Two tones from a playlist file"), describe(expanded));
        assertTrue(context.getFileStreamPath(FILENAME).exists());

        // With a one-day max age the file just saved is fresh, so LOAD reads it and the status
        // becomes FRESH.
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), run(load(FILENAME, ONE_DAY)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1620814071_341aede3c9_PlaylistManager.readStatus(context));
        Playlist loaded = Audioplayer_1620814071_341aede3c9_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a new object built from the file, equal to the expanded one in
        // content and in every described row.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(describe(expanded), describe(loaded));
    }

    @Test
    public void aPlayRequestWaitingForTheListPlaysFromTheExpandedList() {
        // Any source reports 5000 ms, so the player can prepare whatever track the list yields.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService player = controller.get();
        // The player takes the load intent as a PendingIntent under PLAYLIST_LOAD_INTENT.
        PendingIntent loadIntent = PendingIntent.getService(context, 1, load(FILENAME, ONE_DAY), PendingIntent.FLAG_IMMUTABLE);
        // The request asks for index 2 of the screen's list before that list exists, so it has to
        // wait for the list.
        player.onStartCommand(new Intent(player.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.ralronix.djbabibumbumbum.offline.extra.TRACK_INDEX", 2)
                .putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_ID", "Audioplayer_1620814071_341aede3c9/playlist_1")
                .putExtra("com.ralronix.djbabibumbumbum.offline.extra.PLAYLIST_LOAD_INTENT", loadIntent), 0, 1);

        // Expanding produces the list track1, track3, track4, so the waiting request's index 2
        // resolves to track4.
        run(expand());

        assertEquals("audio/track4.mp3", player.getCurrentItem().uri);
        // Destroying the service ends it together with the test.
        controller.destroy();
    }

    @Test
    public void aStaleFileOrAnEmptyFilenameGivesNoList() throws Exception {
        run(expand());
        // Sleeping 50 ms makes the file older than the 20 ms max age used next, so LOAD reports
        // STALE.
        Thread.sleep(50);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), run(load(FILENAME, 20L)));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1620814071_341aede3c9_PlaylistManager.readStatus(context));

        // An empty filename gives an ERROR broadcast with ERROR_LOADING, not NOT_FOUND.
        assertEquals(Arrays.asList("broadcast.ERROR ERROR_LOADING"), run(load("", ONE_DAY)));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1620814071_341aede3c9_PlaylistManager.readStatus(context));
    }

    @Test
    public void playlistEntriesAtUrlsBecomeUrlTracks_anUnreadableOneFailsTheExpansion() throws Exception {
        new Playlist.PlaylistExpander(context); // as the screen does first: the assets become readable
        // Port 0 lets the system pick a free port, read back below for base; a backlog of 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/", exchange -> {
            // The EXTINF line titles the entry that follows it; song.mp3 is relative and so
            // resolves against the list's own URL.
            byte[] body = "#EXTM3U\n#EXTINF:60,Remote song\nsong.mp3\nhttps://example.org/b.mp3\n".getBytes(StandardCharsets.UTF_8);
            // Only /lists/mix.m3u answers 200 with the body; any other path under /lists/ gets
            // 404, and a length of -1 sends no body.
            boolean found = exchange.getRequestURI().getPath().equals("/lists/mix.m3u");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(body);
                }
            }
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/lists/";
        try {
            // mix.m3u yields base + song.mp3 titled "Remote song" from its EXTINF, then its second
            // entry, which has no EXTINF and so takes the entry title "Mix"; both keep d1. The
            // "stream" entry stays a single STREAM track.
            Playlist playlist = new Playlist.PlaylistExpander("id", "title").expand(
                    new String[] {base + "mix.m3u", "https://example.org/live"},
                    new String[] {"Mix", "Live"}, new String[] {"d1", "d2"}, new String[] {"playlist", "stream"}).build();
            assertEquals(Arrays.asList(
                    "URL " + base + "song.mp3 | Remote song | d1",
                    "URL https://example.org/b.mp3 | Mix | d1",
                    "STREAM https://example.org/live | Live | d2"), describe(playlist));

            // A playlist at a URL that answers 404 and one at a missing asset path both make build
            // return null, while isCancelled stays false, so an unreadable entry counts as a
            // failure and not as a cancellation.
            for (String unreadable : new String[] {base + "gone.m3u", "audio/gone.m3u"}) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
                assertNull(expander.expand(new String[] {"audio/track1.mp3", unreadable}, new String[] {"A", "B"},
                        new String[] {"", ""}, new String[] {"asset", "playlist"}).build());
                assertFalse(expander.isCancelled());
            }
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
