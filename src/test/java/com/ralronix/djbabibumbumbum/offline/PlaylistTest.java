/*
 * Builds lists in memory with Playlist.PlaylistExpander and checks how advance and previous move
 * the index under each RepeatMode and under shuffle. tracks(n) makes n asset tracks, and one test
 * instead reads a screen's real resource arrays and checks the fixed list built from them.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fixed list a screen builds from its arrays, and the moves the player makes through a list:
 * at the ends for each repeat mode, and in shuffled order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The titles double as descriptions, and numbering starts at 0 here, unlike the screens'
     * arrays, whose titles start at "Track 1".
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "audio/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void aScreenWithoutPlaylistEntriesBuildsItsFixedListFromItsArrays() {
        Context context = RuntimeEnvironment.getApplication();
        // The 067 arrays are not expandable, while the 071 arrays hold the M3U entry that
        // PlaylistManagerTest expands.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1620814067_239e86391e_track_types,
                R.array.Audioplayer_1620814067_239e86391e_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1620814071_341aede3c9_track_types,
                R.array.Audioplayer_1620814071_341aede3c9_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistKey = "Audioplayer_1620814067_239e86391e/playlist_0";
        // fromResources reads the four arrays by resource id, in the order files, titles,
        // descriptions, types.
        Playlist playlist = expander.fromResources(context, R.array.Audioplayer_1620814067_239e86391e_track_files,
                R.array.Audioplayer_1620814067_239e86391e_track_titles,
                R.array.Audioplayer_1620814067_239e86391e_track_descriptions,
                R.array.Audioplayer_1620814067_239e86391e_track_types).build();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            rows.add(playlist.getItem(i).title + " " + playlist.getUri(i) + " " + playlist.getItem(i).isAsset());
        }
        assertEquals(List.of("Track 1 audio/track1.mp3 true", "Track 2 audio/track2.mp3 true",
                "Track 3 audio/track3.mp3 true"), rows);
        assertEquals("Audioplayer_1620814067_239e86391e/playlist_0", playlist.id);
        // A freshly built list has index -1, meaning no current track yet.
        assertEquals(-1, playlist.getIndex());
    }

    @Test
    public void advancingAtTheEndsFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setIndex(2);
        // With OFF on the last track, both kinds of advance return false and leave the index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertFalse(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getIndex());
        playlist.setIndex(0);
        // previous from 0 also returns false and stays at 0.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous goes from 0 to 2, and advance goes from 2 to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setIndex(2);
        // Under ONE_TRACK an automatic advance repeats the same track, returning true, while a
        // manual advance moves on and wraps from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndLeavesTheRowsInOrder() {
        Playlist playlist = tracks(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle is called after the mode is set.
        playlist.shuffle();

        Set<Integer> played = new HashSet<Integer>();
        // The loop ends when advance returns false at the end of the shuffled order; each index
        // must be new, and six distinct indexes means every track was played once.
        while (playlist.advance(Playlist.AdvanceType.MANUAL)) {
            assertTrue(played.add(playlist.getIndex()));
        }
        assertEquals(6, played.size());
        int last = playlist.getIndex();

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing past the end wraps, and previous comes back to the last
        // shuffled track, so the wrap keeps the shuffled order.
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getIndex());
        for (int i = 0; i < 6; i++) {
            // getUri(i) still follows the row order, so shuffling changes only the order of play.
            assertEquals("audio/track" + i + ".mp3", playlist.getUri(i));
        }
    }
}
