/*
 * Checks Playlist and AudioItem on a three-track playlist (an asset, a remote file and a live
 * stream) that PlaylistExpander builds from screen 534582's resource arrays. It covers how advance
 * and retreat move, wrap or stop at the ends under each repeat mode, that shuffle visits every
 * track without reordering the rows, comparison by id, getItem's bounds, and AudioItem's round
 * trip through a Parcel.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.Pelretor.suaraMUSIKPERSIB.Playlist.AdvanceReason;
import com.Pelretor.suaraMUSIKPERSIB.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Screen 534582's three tracks: an asset, a remote file and a live stream. */
    private Playlist playlist(String id) {
        // The id passed in is the only thing that differs between playlists built here, which
        // isSameAsComparesIds relies on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        return expander.withResources(context, R.array.Audio534582_track_files, R.array.Audio534582_track_titles,
                R.array.Audio534582_track_descriptions, R.array.Audio534582_track_types).build();
    }

    @Test
    public void advanceAndRetreatStopOrWrapAtTheEndsByRepeatMode() {
        Playlist playlist = playlist("a");
        // Under the mode the expander leaves, moving past either end returns false and keeps the
        // index.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.retreat());
        assertEquals(0, playlist.getCurrentIndex());

        // A track that ended repeats; the user's next moves on and stops at the end.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // AUTOMATIC under ONE_TRACK keeps index 1 and returns true. MANUAL moves to 2, and a
        // MANUAL at the end returns false and stays at 2.
        assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.retreat());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 retreats to 2.
        assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.retreat());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndKeepsTheRows() {
        Playlist playlist = playlist("a");
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<Integer>();
        // Three manual advances from 0 visit all three tracks and come back to 0, while row 0 is
        // still Tone A, so shuffle changes the order of play and not the rows.
        for (int i = 0; i < playlist.size(); i++) {
            visited.add(playlist.getCurrentIndex());
            playlist.advance(AdvanceReason.MANUAL);
        }
        assertEquals(playlist.size(), visited.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Tone A", playlist.getItem(0).title);
    }

    @Test
    public void isSameAsComparesIds() {
        assertTrue(playlist("a").isSameAs(playlist("a")));
        assertFalse(playlist("a").isSameAs(playlist("b")));
        assertFalse(playlist("a").isSameAs(null));
    }

    @Test
    public void getItemOnABadIndexIsNull() {
        Playlist playlist = playlist("a");
        // Both -1 and size() are out of range and give null.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(playlist.size()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // Row 2 is the live stream; a year is set so that an optional field is carried through the
        // parcel as well.
        AudioItem item = playlist("a").getItem(2);
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position is put back to the start before the copy is read.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals(item.title, copy.title);
        assertEquals("2024", copy.year);
        assertTrue(copy.type.isLiveStream());
    }
}
