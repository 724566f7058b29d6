/*
 * Checks how a Playlist moves between tracks under each repeat mode, how it shuffles, when two
 * playlists count as the same, and when resource arrays can be expanded. The tests build playlists
 * with playlist(), and walk() turns a sequence of next and previous calls into a string of visited
 * indexes.
 */
package com.mivorio.dev739462.app897220;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules the screens and the audio service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks t0.mp3 … t(size-1).mp3 under the given id; the file names double as titles,
     * and descriptions and types are empty.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] empty = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            empty[i] = "";
        }
        return new Playlist.PlaylistExpander(id, "T").expand(files, files, empty, empty).build();
    }

    /** Steps through the list with next/previous and returns the indexes visited ("x" where next refuses). */
    private static String walk(Playlist p, Playlist.AdvanceReason reason, int nexts, int previouses) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < nexts; i++) {
            // "x" marks a next() that returned false.
            s.append(p.next(reason) ? p.getCurrentIndex() : "x");
        }
        s.append('|');
        for (int i = 0; i < previouses; i++) {
            p.previous();
            s.append(p.getCurrentIndex());
        }
        return s.toString();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("a", 3);
        // With the default repeat mode, three nexts visit 0, 1 and 2, a fourth is refused, and
        // previous stops at index 0.
        assertEquals("012x|100", walk(p, Playlist.AdvanceReason.COMPLETED, 4, 3));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes to 2.
        assertEquals("120|21", walk(p, Playlist.AdvanceReason.COMPLETED, 3, 2));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // Under ONE_TRACK a completed track repeats itself.
        assertEquals("11|", walk(p, Playlist.AdvanceReason.COMPLETED, 2, 0));
        // A manual next ignores ONE_TRACK and moves on, wrapping from 2 to 0.
        assertEquals("20|", walk(p, Playlist.AdvanceReason.MANUAL, 2, 0));
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentTrack() {
        Playlist p = playlist("a", 30);
        p.setCurrentIndex(7);
        // Shuffling moves the tracks around but keeps t7.mp3 as the current track.
        p.shuffle();
        List<String> uris = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
            expected.add("t" + i + ".mp3");
        }
        Collections.sort(uris);
        Collections.sort(expected);
        assertEquals(expected, uris);
        assertEquals("t7.mp3", p.getCurrentItem().uri);
        // With 30 tracks, an order left unchanged by shuffling is very unlikely, so hasSameOrder
        // is expected to be false.
        assertFalse(p.hasSameOrder(playlist("a", 30)));
    }

    @Test
    public void samePlaylistIsTheSameIdWhateverItsTracks() {
        Playlist p = playlist("a", 3);
        // Sameness depends only on the id, so track counts may differ; null is never the same.
        assertTrue(p.isSamePlaylist(playlist("a", 2)));
        assertFalse(p.isSamePlaylist(playlist("b", 3)));
        assertFalse(p.isSamePlaylist(null));
        // contentEquals, unlike isSamePlaylist, also compares the tracks.
        assertTrue(p.contentEquals(playlist("a", 3)));
        assertFalse(p.contentEquals(playlist("a", 2)));
        assertEquals(2, playlist("a", 3).indexOfUri("t2.mp3"));
    }

    @Test
    public void onlyAPodcastFeedMakesAPlaylistExpandable() {
        // Audio469045's arrays include a podcast feed, which makes them expandable; Audio468944's
        // arrays do not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio469045_track_types, R.array.Audio469045_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio468944_track_types, R.array.Audio468944_track_files));
    }
}
