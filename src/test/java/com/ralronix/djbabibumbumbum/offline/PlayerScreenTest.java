/*
 * Each test starts from a reset process with AudioService bound and the 067 screen set up. It acts
 * through the screen's views, menu or context menu, or through a broadcast, and then checks both
 * the service state and what the screen shows. After any action that may start the service,
 * TestHost.runStartedServices is called, and the main looper is advanced with idleFor so that
 * posted and timed work runs. playRow bundles a row click, the service run and a 200 ms idle.
 * Every data source reports DURATION, so times read 3:07 and letting DURATION pass finishes a
 * track.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The 067 player screen as the launcher opens it, with its fixed list of three asset tracks, bound
 * to a real AudioService whose MediaPlayer is Robolectric's (every track lasts 3:07).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * 187000 ms is 187 s, which is 3 min 7 s, shown as "3:07"; idling this long lets a playing
     * track reach its end.
     */
    private static final int DURATION = 187000;

    private Application app;
    private AudioService service;
    private Audioplayer_1620814067_239e86391e screen;

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // An asset is played from a file descriptor, which no data source key can name ahead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // The order is reset, bind, build the screen, then run started services, so the screen's
        // start requests find the bound service.
        TestHost.freshProcess();
        service = TestHost.bindServices(app);
        screen = Robolectric.buildActivity(Audioplayer_1620814067_239e86391e.class).setup().get();
        TestHost.runStartedServices(app, service);
    }

    @Test
    public void tappedRowPlaysWithItsTitleAndDuration() {
        // Rows are zero-based, so row 1 is the second track, titled "Track 2".
        playRow(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("3:07", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The current row is marked by a ColorDrawable background in row_current; the cast fails
        // if the row carries any other kind of drawable.
        assertEquals(ContextCompat.getColor(app, R.color.row_current),
                ((ColorDrawable) row(1).getBackground()).getColor());
    }

    @Test
    public void secondScreenPlaysATappedTrackOfItsExpandedList() {
        // A second screen opened against the same service; its expanded list is track1, track3,
        // track4 (see PlaylistManagerTest), so row 2 is audio/track4.mp3.
        Audioplayer_1620814071_341aede3c9 second =
                Robolectric.buildActivity(Audioplayer_1620814071_341aede3c9.class).setup().get();
        TestHost.runStartedServices(app, service);

        TestHost.row(second, 2).performClick();
        // Services are run again after the click, and then the looper is idled, so the player has
        // prepared the track before the state is read.
        TestHost.runStartedServices(app, service);
        idle(200);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("audio/track4.mp3", service.getCurrentItem().uri);
        assertEquals("Track 4", ((TextView) second.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pauseButtonPauses() {
        playRow(0);
        screen.findViewById(R.id.pause).performClick();
        TestHost.runStartedServices(app, service);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAtTheEndOfTheListFollowsTheRepeatMode() {
        // Per mode OFF, ONE_TRACK, ALL_TRACKS: the row after the next button, then after the last
        // track ends by itself, and whether it plays on.
        int[] afterNext = {2, 0, 0};
        // The arrays are indexed by mode.ordinal(), which assumes values() comes in the order OFF,
        // ONE_TRACK, ALL_TRACKS. From the last row, OFF stays on row 2 after next and stops at the
        // end; ONE_TRACK wraps to 0 on next but repeats row 2 at the end; ALL_TRACKS wraps to 0
        // both times.
        int[] afterEnd = {2, 2, 0};
        boolean[] playsOn = {false, true, true};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            playRow(2);
            screen.findViewById(R.id.next).performClick();
            TestHost.runStartedServices(app, service);
            idle(200);
            assertEquals(mode.name(), afterNext[mode.ordinal()], service.getPlaylist().getIndex());
            // A manual next keeps playing in every mode, even when OFF leaves the index unchanged.
            assertEquals(mode.name(), AudioService.PlaybackState.Playing, service.getState());

            playRow(2);
            // Idling for the full duration lets the track finish by itself, so the service's own
            // end-of-track move picks the index.
            idle(DURATION);
            assertEquals(mode.name(), afterEnd[mode.ordinal()], service.getPlaylist().getIndex());
            assertEquals(mode.name(), playsOn[mode.ordinal()], service.isPlaying());
        }
        // The last pass is ALL_TRACKS, whose end wraps to row 0, so the title line ends on "Track
        // 1".
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksTheTrack() {
        playRow(0);
        // Pausing first keeps the position fixed, so the value read after the seek is not moved on
        // by playback.
        screen.findViewById(R.id.pause).performClick();
        TestHost.runStartedServices(app, service);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 65000 ms is
        // 65 s, shown as "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle(0);

        assertEquals(65000, service.getPosition());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void menuStopStops() {
        playRow(0);
        // Stop is reached through the options menu, not a button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        TestHost.runStartedServices(app, service);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(service.isStarting());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void broadcastFromAnotherListIsIgnored() {
        playRow(0);
        // Swapping in a list with another id makes the ERROR broadcast below belong to a different
        // list; the screen must keep "Track 1" and not show "Other list".
        service.setPlaylist(new Playlist.PlaylistExpander("another/list", "Another")
                .expand(new String[] {"audio/track4.mp3"}, new String[] {"Track 4"}, new String[] {""},
                        new String[] {"asset"}).build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.ralronix.djbabibumbumbum.offline.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE", "Other list"));
        idle(0);

        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void unknownDataSourceShowsTheErrorOnTheTitleLine() {
        // A null media info makes the shadow player fail for any source, so playback ends Stopped
        // and the title line shows unable_to_play_track filled with the track's title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        playRow(0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.unable_to_play_track, "Track 1"), text(R.id.track_title));
    }

    @Test
    public void repeatButtonCyclesOffOneAllAndTellsTheService() {
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click moves the mode from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF;
        // the toasts and the modes are paired by index.
        String[] toasts = {app.getString(R.string.repeating_current_song),
                app.getString(R.string.repeating_all_songs), app.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void contextMenuItemReachesTheScreen() {
        // performLongClick returns true only if the long click was handled, which here shows the
        // context menu as an AlertDialog whose item 0 is track info.
        assertTrue(row(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        // The screen's onContextItemSelected got "Track info": it opened its progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /**
     * Clicks the row, runs the started services, then idles 200 ms so that preparation and the
     * screen's updates happen before the caller asserts.
     */
    private void playRow(int position) {
        row(position).performClick();
        TestHost.runStartedServices(app, service);
        idle(200);
    }

    private View row(int position) {
        return TestHost.row(screen, position);
    }

    /**
     * Advances the main looper's clock by millis and runs everything due by then; idle(0) runs
     * only what is due now.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
