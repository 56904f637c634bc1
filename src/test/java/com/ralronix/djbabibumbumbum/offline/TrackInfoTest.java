/*
 * Drives the track info entry of the Audioplayer_1620814071_341aede3c9 screen end to end under
 * Robolectric. Each test writes a one-track playlist, opens the screen with its services bound
 * through TestHost, picks the entry on the first row and polls until an AlertDialog is showing.
 * Asset tracks read their tags from ShadowMediaMetadataRetriever metadata, matched through a
 * transformed data source name. Stream tracks read a status page from a local HttpServer that
 * counts its requests. tearDown undoes the data source transform and stops the server so that
 * neither leaks into the next test.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info entry of the second player screen: the tags of an asset track, the status page
 * of a live stream, and what happens when either cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on /7.html so a test can prove the page was fetched only once.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    /**
     * Set only by serveStatusPage, which is why tearDown checks it for null.
     */
    private HttpServer server;
    private ActivityController<Audioplayer_1620814071_341aede3c9> controller;
    private AudioService player;
    private Audioplayer_1620814071_341aede3c9 screen;

    @After
    public void tearDown() {
        // Clears the file descriptor transform set in assetTrackShowsItsTags, so later tests get
        // the default data source names.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Robolectric names a file descriptor data source after the descriptor object; here it is
        // named after its offset in the app's package, which tells the assets apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The offset is read from the same asset the screen will open, so the transform gives the
        // screen's descriptor the same name, "asset@" plus that offset, and the metadata below is
        // found.
        AssetFileDescriptor asset = app.getAssets().openFd("audio/track1.mp3");
        DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Notes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        openScreen(new String[]{"audio/track1.mp3"}, new String[]{"asset"});

        View info = showTrackInfo();

        // Title and description come from the playlist that openScreen writes, not from the tags.
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertEquals("Low Notes", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("About the tone", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void infoAskedForJustBeforeARotationIsFetchedWhileTheListLoadsAgain() throws Exception {
        openScreen(new String[]{"audio/track1.mp3"}, new String[]{"asset"});
        // The test does not wait here, so the request is still pending when the screen is
        // recreated.
        chooseTrackInfo();

        // the new screen's manager loads the list once more; meanwhile the system restores the
        // progress dialog, which Robolectric leaves to the test
        controller.recreate();
        screen = controller.get();
        // Id 3 is the dialog that waitForTrackInfo later expects to be gone.
        screen.showDialog(3);
        // Runs the list load that the recreated screen started; the info must still arrive after
        // it.
        TestHost.runStartedServices(app, player);

        assertEquals("Tone", text(waitForTrackInfo(), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The asserts below read this line as comma-separated fields: 5 listeners, 9 peak, 100
        // max, 4 unique, 128 kbps. Everything after the sixth comma is the song, with its own
        // comma kept.
        serveStatusPage("<html><head></head><body>5,1,9,100,4,128,Song, with a comma</body></html>");
        openScreen(new String[]{streamUrl()}, new String[]{"stream"});

        View info = showTrackInfo();

        // The dialog joins its lines with the platform line separator, so the expected text is
        // built with it.
        String eol = System.getProperty("line.separator");
        assertEquals("Tone" + eol + eol + "Song, with a comma", text(info, R.id.title_text));
        assertEquals("Stream is online" + eol + "Listeners: 5 (4 unique)" + eol + "Peak listeners: 9"
                + eol + "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void pageThatIsNoStatusPageIsNotAskedAgain() throws Exception {
        // The body has none of the comma-separated status fields.
        serveStatusPage("<html><body>Not here</body></html>");
        openScreen(new String[]{streamUrl()}, new String[]{"stream"});

        View info = showTrackInfo();
        // The screen records in lastBad7Html the stream whose page it could not read.
        assertEquals(streamUrl(), screen.lastBad7Html);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // closeDialog also resets ShadowDialog, so the next wait cannot be satisfied by this old
        // dialog.
        closeDialog();

        info = showTrackInfo();
        assertEquals("Tone", text(info, R.id.title_text));
        // The second open makes no request because the URL is already recorded as bad.
        assertEquals(1, statusPageRequests.get());
    }

    @Test
    public void missingAssetStillEndsTheProgressDialog() throws Exception {
        // There is no asset with this name, so no tags can be read, yet the info dialog must still
        // replace the progress dialog.
        openScreen(new String[]{"audio/missing.mp3"}, new String[]{"asset"});

        View info = showTrackInfo();

        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /**
     * Saves a one-track list where the screen's playlist manager finds it, opens the screen and
     * lets the manager load it.
     */
    private void openScreen(String[] files, String[] types) throws Exception {
        // The playlist id and the file name are where the screen's manager looks; the file, title,
        // description and type arrays line up by index.
        Playlist playlist = new Playlist.PlaylistExpander("Audioplayer_1620814071_341aede3c9/playlist_1", "Test")
                .expand(files, new String[]{"Tone"}, new String[]{"About the tone"}, types).build();
        new Playlist.PlaylistStore(playlist).write(app, "Audioplayer_1620814071_341aede3c9_playlist.json");

        // Runs before binding, so only the services of this test receive broadcasts.
        TestHost.freshProcess();
        player = TestHost.bindServices(app);
        controller = Robolectric.buildActivity(Audioplayer_1620814071_341aede3c9.class).setup();
        screen = controller.get();
        // Runs what the screen started on opening, such as the list load.
        TestHost.runStartedServices(app, player);
    }

    /**
     * Picks the track info entry of the first row and waits until the info dialog replaces the
     * progress dialog; gives the info dialog's content.
     */
    private View showTrackInfo() throws InterruptedException {
        chooseTrackInfo();
        return waitForTrackInfo();
    }

    private void chooseTrackInfo() {
        RoboMenuItem entry = new RoboMenuItem(0);
        entry.setGroupId(6);
        screen.onContextItemSelected(entry);
    }

    private View waitForTrackInfo() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds. The fetch finishes off the main thread, and
        // each round idles the main looper so that the posted result can show the dialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            TestHost.idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(screen.showingTrackInfo);
        // The progress dialog is removed (Robolectric's removeDialog does not dismiss it).
        assertNull(shadowOf(screen).getDialogById(3));
        // The scroll view holds every text view the asserts read.
        return dialog.findViewById(R.id.scrollview);
    }

    private void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // Clears the latest dialog so that a stale AlertDialog cannot end the next poll.
        ShadowDialog.reset();
    }

    private void serveStatusPage(String page) throws Exception {
        // Port 0 lets the system pick a free port; streamUrl reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the request count shows that the screen asks for this path on
        // the stream's host.
        server.createContext("/7.html", exchange -> {
            statusPageRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // A hidden view fails the test here, so every text() call is also a visibility check.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
