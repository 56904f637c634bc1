package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The offline cache jobs driven through AudioCacheService as the screens drive it, against a
 * local HTTP server; every service the cache starts is taken from the started services and run
 * the way the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every broadcast action and worker class name begins with this prefix, so actions() and
     * runStartedServices cut its length off to get short names such as "FileDownloader" or
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String O = "com.ralronix.djbabibumbumbum.offline.";
    /**
     * Prefix of the extra keys read from broadcasts, as in X + "TO_PATH" or X + "ERROR_MESSAGE".
     */
    private static final String X = O + "extra.";
    /**
     * Cache file that most tests make current; OLD is only loaded and merged, and "other.dat" is
     * only switched to.
     */
    private static final String FILE = "audio_cache.dat";
    private static final String OLD = "Audioplayer_1620814071_341aede3c9_cache.dat";

    private Application context;
    private HttpServer server;
    private String base;
    /**
     * Holds /slow.mp3 after its first chunk until counted down. JUnit makes a new test object for
     * each test, so every test starts with the latch closed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts are appended in the order the main looper delivers them, so they only show up
     * after idle().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept so that restart() and tearDown can destroy them; destroying a cache service is what
     * saves its changed map.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    /**
     * Worker controllers built by create(), kept only so tearDown can destroy them.
     */
    private final List<IntentServiceController<?>> workers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // registerCache is static, so without this a map left by an earlier test in the same JVM
        // would still be found.
        setUpRegistry();
        TestHost.freshProcess();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
            // The actions are listed without the package prefix and prefixed here, which keeps
            // actions() and last() consistent with them.
            filter.addAction(O + action);
        }
        // An intent matches a filter only when all of its categories appear in the filter, so
        // broadcasts that carry the default category would be missed without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why the tests idle
        // before reading broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // Port 0 lets the system pick a free port, and backlog 0 uses the default; base is built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path under /music/ gets the same 200000 bytes with seed 0, so tests compare any
        // downloaded track with bytes(200000, 0).
        server.createContext("/music/", exchange -> answer(exchange, "audio/mpeg", bytes(200000, 0), 0));
        // An HTML answer with a text/html type, which the downloader refuses (see
        // htmlAnswerIsRefusedAsAnError).
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8",
                "<html><body>Sign in</body></html>".getBytes("UTF-8"), 0));
        // sends its first 2 MB chunk, then waits for the test before the rest
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", bytes(3 << 20, 7), 2 << 20));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A fresh process starts with an empty registry. */
    private static void setUpRegistry() {
        for (String name : new String[] {FILE, OLD, "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    @After
    public void tearDown() {
        // Releases a paused /slow.mp3 handler first; server.stop(0) does not wait for running
        // exchanges, so the handler would otherwise block for up to 10 s.
        release.countDown();
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            // Destroying may queue AudioCacheSaver runs; they are left unrun here.
            controller.destroy();
        }
        for (IntentServiceController<?> controller : workers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * sendResponseHeaders gives a fixed length, so the client knows the full size even while the
     * body is paused. With pauseAt 0 the whole body is written at once from offset 0. Otherwise
     * the first pauseAt bytes are flushed so the client sees them, and the handler waits up to 10
     * s. The await result is ignored, so after a timeout the rest is sent anyway. An interrupt
     * becomes an IOException, the only checked exception a handler may throw. The stream is closed
     * in every case, which ends the exchange.
     */
    private void answer(HttpExchange exchange, String type, byte[] body, int pauseAt) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (pauseAt > 0) {
                out.write(body, 0, pauseAt);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, pauseAt, body.length - pauseAt);
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * Deterministic content for comparing files: byte i is (i * 31 + seed) truncated to 8 bits,
     * e.g. i = 9 with seed 0 gives 279, stored as 23.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    /** A fresh AudioCacheService whose current file is set as the screens set it. */
    private AudioCacheService cacheService(String filename) {
        // create() runs onCreate; setCurrentFilename queues an AudioCacheLoader, which only runs
        // at the next runStartedServices, as the first test checks.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        controller.get().setCurrentFilename(filename);
        return controller.get();
    }

    /** Ends the process: the cache services stop (saving what changed) and the registry empties. */
    private void restart() {
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            controller.destroy();
        }
        // Cleared so that tearDown does not destroy the same controllers a second time.
        cacheServices.clear();
        // Runs the AudioCacheSaver jobs the destroys queued, so the maps are on disk before the
        // registry is emptied.
        runStartedServices();
        // Leaves no map in memory, so the next cache service has to read its file back.
        setUpRegistry();
    }

    private <T extends IntentService> T create(Class<T> type, Intent intent) {
        // Only onCreate runs; the caller invokes onHandleIntent directly on its own thread, not on
        // the IntentService worker.
        IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        workers.add(controller);
        return controller.get();
    }

    /** Delivers the broadcasts sent, then runs every started service, one intent at a time, likewise. */
    private List<String> runStartedServices() {
        List<String> run = new ArrayList<>();
        // Delivers pending broadcasts first, since handling them can start more services.
        idle();
        Intent intent;
        // A worker run can start further services (a FileDownloader queues an AudioCacheSaver),
        // and the loop picks those up too. The returned list therefore gives the full order in
        // which services were started.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Classes other than the four workers are still named in the result but are not run.
            run.add(name.substring(O.length()));
            if (name.equals(FileDownloader.class.getName())) {
                create(FileDownloader.class, intent).onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                create(AudioCacheSaver.class, intent).onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                create(AudioCacheLoader.class, intent).onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                create(AudioCacheUpdater.class, intent).onHandleIntent(intent);
            }
            // Lets each worker's broadcasts reach the cache service before the next intent is
            // taken.
            idle();
        }
        return run;
    }

    private static void idle() {
        // Runs every task already posted to the main looper, including broadcast delivery and
        // results posted back from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For work on other threads (AsyncTask, a running download): idles until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries about 10 ms apart, roughly 5 s, before the test fails. Idling on each
        // try lets results posted from other threads land.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // getAction() is assumed non-null and prefixed; only actions registered in setUp reach
            // the list.
            actions.add(broadcast.getAction().substring(O.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        // Returns the latest match, so repeated broadcasts are judged by their most recent extras,
        // and null when none arrived.
        Intent found = null;
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(O + action)) {
                found = broadcast;
            }
        }
        return found;
    }

    private String download(AudioCacheService service, String url) {
        // The item is downloaded and saved by the runStartedServices call. The path is read
        // afterwards, so it names the file where it was written.
        assertTrue(service.downloadItem(url));
        runStartedServices();
        return service.getItemPath(url);
    }

    private File savedFile(String filename) {
        // The app's private files directory, where cache maps are saved and where the tests write
        // bad.dat.
        return context.getFileStreamPath(filename);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheAndSavesTheMap() throws Exception {
        AudioCacheService service = cacheService(FILE);
        // Only the loader for FILE runs before any download.
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
        String url = base + "/music/track.mp3";

        assertTrue(service.downloadItem(url));
        // downloadItem only queues; the state stays QUEUED until the FileDownloader runs.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStartedServices());

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        String path = service.getItemPath(url);
        // The cache directory joined with the last URL segment, "track.mp3".
        assertEquals(new File(service.getCacheDirectory(), "track.mp3").getPath(), path);
        // Looking up by the item's stored filename gives the same path as looking up by URL.
        assertEquals(path, service.getItemPath(item.filename));
        assertArrayEquals(bytes(200000, 0), Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));

        // Reads the file the AudioCacheSaver wrote, not the map in memory.
        AudioCacheMap saved = AudioCacheLoader.read(savedFile(FILE));
        assertTrue(saved.isDownloaded(url));
        assertEquals(path, saved.getPath(url));
    }

    @Test
    public void aUrlRowIsDownloadedPlayedAndDeletedFromItsMenu() throws Exception {
        String url = base + "/music/tune.mp3";
        // One row of type "url" pointing at the local server. The playlist is stored before the
        // screen is built, so the screen shows that row.
        Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1620814071_341aede3c9/playlist_1", "Tunes")
                .expand(new String[] {url}, new String[] {"Tune"}, new String[] {""}, new String[] {"url"}).build();
        new Playlist.PlaylistStore(playlist).write(context, "Audioplayer_1620814071_341aede3c9_playlist.json");
        AudioService player = TestHost.bindServices(context);
        // setup() takes the activity through create, start and resume, so its rows exist before
        // the long-presses below.
        Activity screen = Robolectric.buildActivity(Audioplayer_1620814071_341aede3c9.class).setup().get();
        TestHost.runStartedServices(context, player);

        chooseFromRowMenu(screen, R.string.audio_context_menu_download);
        TestHost.runStartedServices(context, player);
        AudioCacheMap cache = AudioCacheService.getCache(FILE);
        assertTrue(cache.isDownloaded(url));
        File file = new File(cache.getPath(url));
        assertArrayEquals(bytes(200000, 0), Files.readAllBytes(file.toPath()));

        // The row menu follows the player: Pause while the track plays, Delete download after Stop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        chooseFromRowMenu(screen, R.string.audio_context_menu_play);
        TestHost.runStartedServices(context, player);
        // Playback state reaches the cache from another thread, hence waitFor instead of a single
        // idle.
        waitFor(() -> cache.getState(url) == CacheItem.CacheState.PLAYING);
        assertTrue(rowMenu(screen).contains(context.getString(R.string.audio_context_menu_pause)));
        chooseFromRowMenu(screen, R.string.audio_context_menu_stop);
        TestHost.runStartedServices(context, player);
        waitFor(() -> cache.getState(url) == CacheItem.CacheState.STOPPED);
        chooseFromRowMenu(screen, R.string.audio_context_menu_delete_download);
        // Deleting finishes off the main thread, so the file check waits for the cache to drop the
        // download first.
        waitFor(() -> !cache.isDownloaded(url));
        assertFalse(file.exists());
    }

    /** Long-presses the first row and gives the labels of the menu it opens. */
    private List<String> rowMenu(Activity screen) {
        // Each call long-presses again and opens a new dialog. The latest dialog is therefore the
        // menu just opened.
        assertTrue(TestHost.row(screen, 0).performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            labels.add(entries.getItem(i).toString());
        }
        return labels;
    }

    /** Long-presses the first row and picks the menu entry with this label. */
    private void chooseFromRowMenu(Activity screen, int label) {
        // indexOf gives -1 when the menu lacks the label, and the assertion names the missing
        // label.
        int entry = rowMenu(screen).indexOf(context.getString(label));
        assertTrue("no " + context.getString(label) + " in the row's menu", entry >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = cacheService(FILE);
        runStartedServices();
        // Drops the broadcasts from the first load, so the checks below only see this download.
        broadcasts.clear();
        String url = base + "/slow.mp3";
        assertTrue(service.downloadItem(url));
        String path = service.getItemPath(url);

        // Takes the download intent out of the queue, so the later runStartedServices does not run
        // it a second time.
        final Intent downloadIntent = shadowOf(context).getNextStartedService();
        final FileDownloader downloader = create(FileDownloader.class, downloadIntent);
        // The download runs on its own thread because it blocks at the server's 2 MB pause while
        // the test sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(downloadIntent));
        worker.start();
        // A progress broadcast means the first chunk has arrived and the download is in progress.
        waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);

        service.cancelDownload(url);
        Intent cancelIntent = shadowOf(context).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancelIntent.getAction());
        // The cancel goes to onStartCommand, not onHandleIntent, because the worker is still
        // inside the running download. The start id 2 follows the first download intent.
        downloader.onStartCommand(cancelIntent, 0, 2);
        // Lets the server send the rest so that the worker thread returns; join waits up to 10 s.
        release.countDown();
        worker.join(10000);
        // Runs whatever the cancelled download queued after it, so the final state is settled
        // before the checks.
        runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.isDownloaded(url));
        // The partly written file is gone.
        assertFalse(new File(path).exists());
        assertFalse(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(actions().contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        AudioCacheService service = cacheService(FILE);
        String url = base + "/music/delete.mp3";
        String path = download(service, url);
        assertTrue(new File(path).exists());

        assertTrue(service.deleteItem(url));
        // Deletion completes off the main thread, so the test waits for its DELETED broadcast.
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.READY, item.state);
        // Deleting also unpins the item, leaving it READY rather than removing it from the map.
        assertFalse(item.pinned);
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedBackByAFreshService() throws Exception {
        String url = base + "/music/kept.mp3";
        String path = download(cacheService(FILE), url);
        // The first service saves FILE when destroyed, and the registry is emptied, so the next
        // service must load it from disk.
        restart();

        AudioCacheService restarted = cacheService(FILE);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());

        assertTrue(actions().contains("AudioCacheLoader.broadcast.LOADED"));
        assertTrue(restarted.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
        assertEquals(path, restarted.getItemPath(url));
        assertTrue(AudioCacheService.getCache(FILE).isDownloaded(url));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        AudioCacheService service = cacheService(FILE);
        runStartedServices();
        String url = base + "/music/late.mp3";
        assertTrue(service.downloadItem(url));
        // Switches the service to another map while the download is still queued.
        service.setCurrentFilename("other.dat");

        // The download completes and is saved, the loader runs for other.dat, and an
        // AudioCacheUpdater records the result in FILE, which a second saver then writes.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                "AudioCacheUpdater", "AudioCacheSaver"), runStartedServices());

        // The current map is other.dat now, so the URL is not in it; the result exists only in
        // FILE.
        assertFalse(service.isCached(url));
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertArrayEquals(bytes(200000, 0), Files.readAllBytes(new File(path).toPath()));
        assertTrue(AudioCacheService.getCache(FILE).isDownloaded(url));
        AudioCacheMap saved = AudioCacheLoader.read(savedFile(FILE));
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertEquals(path, saved.getPath(url));
    }

    @Test
    public void htmlAnswerIsRefusedAsAnError() {
        AudioCacheService service = cacheService(FILE);
        runStartedServices();
        broadcasts.clear();
        String url = base + "/page.html";

        // download() still returns the path the file would have had, which is checked to be
        // absent.
        String path = download(service, url);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(path).exists());
        assertEquals("Unacceptable content-type.",
                last("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void pendingOrDownloadedKeyIsNotFetchedAgain() {
        AudioCacheService service = cacheService(FILE);
        runStartedServices();
        String url = base + "/music/once.mp3";

        assertTrue(service.downloadItem(url));
        // A second request while the first is queued returns true but starts no second download:
        // only one FileDownloader runs.
        assertTrue(service.downloadItem(url));
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStartedServices());

        // The key is already downloaded, so no service starts; an ALREADY_IN_CACHE broadcast is
        // sent and the item is left READY.
        assertTrue(service.downloadItem(url));
        assertEquals(Arrays.asList(), runStartedServices());
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(service.isDownloaded(url));
        assertTrue(actions().contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // the download ended, and a key already in the cache starts none: no notification is left
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderEndsACancelAtOnceAndAnswersAnIntentWithoutExtrasWithAnError() {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        FileDownloader downloader = create(FileDownloader.class, cancel);
        // A cancel with no running download is taken at onStartCommand with start id 1.
        downloader.onStartCommand(cancel, 0, 1);
        // as the worker then gets it
        downloader.onHandleIntent(cancel);
        idle();
        // The cancel produces exactly one broadcast and nothing else.
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED"), actions());

        // An intent with no action and no extras is answered with the invalid-parameters error
        // text.
        Intent bare = new Intent(context, FileDownloader.class);
        create(FileDownloader.class, bare).onHandleIntent(bare);
        idle();
        assertEquals(context.getString(R.string.error_invalid_parameters),
                last("FileDownloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void missingOrBadFilesAreReportedAndAMissingMergeIsNotAskedAgain() throws Exception {
        AudioCacheService service = cacheService(FILE);
        runStartedServices();
        // No saved FILE exists yet, so the loader reports the file missing and the cache then
        // reports an error.
        assertEquals(Arrays.asList("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), actions());

        broadcasts.clear();
        service.loadCacheIfNotFound(OLD);
        runStartedServices();
        Intent notFound = last("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertEquals(OLD, notFound.getStringExtra(X + "FILENAME"));
        // The missing OLD file is reported with the merge-and-delete flag set.
        assertTrue(notFound.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        service.loadCacheIfNotFound(OLD);
        // A second request for the missing OLD file starts no loader, so the miss is remembered.
        assertNull(shadowOf(context).getNextStartedService());

        // A file that is not a cache map, to make the loader fail while reading it.
        FileOutputStream out = new FileOutputStream(savedFile("bad.dat"));
        out.write("not a cache".getBytes("UTF-8"));
        out.close();
        service.loadCacheIfNotFound("bad.dat");
        runStartedServices();
        assertEquals("bad.dat", last("AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "FILENAME"));
        // A file that failed to load leaves no map registered under its name.
        assertNull(AudioCacheService.getCache("bad.dat"));
    }

    @Test
    public void olderScreenCacheIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        String oldUrl = base + "/music/old.mp3";
        // Downloads into the OLD map; restart saves that map to its own file.
        String oldPath = download(cacheService(OLD), oldUrl);
        restart();
        assertTrue(savedFile(OLD).exists());

        AudioCacheService service = cacheService(FILE);
        String url = base + "/music/new.mp3";
        download(service, url);
        // The loader reads OLD and merges its entries into FILE, the current map, then deletes
        // OLD's file, which happens off the main thread.
        service.loadCacheIfNotFound(OLD);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
        waitFor(() -> !savedFile(OLD).exists());

        assertTrue(service.isDownloaded(url));
        assertTrue(service.isDownloaded(oldUrl));
        assertEquals(oldPath, service.getItemPath(oldUrl));
        // Only the map file is deleted; the audio file downloaded through OLD stays and keeps its
        // path.
        assertTrue(new File(oldPath).exists());
        assertTrue(AudioCacheService.getCache(FILE).isDownloaded(oldUrl));
        assertNull(AudioCacheService.getCache(OLD));

        service.loadCacheIfNotFound(OLD);
        // Once merged, OLD is neither registered nor on disk, and asking again starts nothing.
        assertNull(shadowOf(context).getNextStartedService());
    }
}
