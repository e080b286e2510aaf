/*
 * Covers Audio534585's track info, opened from a row's long press. The first test seeds tags for
 * the file at row 1 and checks which of them the dialog takes. The second swaps in a playlist with
 * a single live row before reopening the screen, so the lookup meets a status page with no status
 * line. The driver's background executor lets that test check whether a repeat lookup queued any
 * work.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.StubServer;

/**
 * What differs on Audio534585: its track info, opened from a row's long press. The lookups'
 * background work runs when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534585Test {
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534585.class);
    }

    @After
    public void tearDown() {
        StubServer.setStatusPage(null);
        app.quit();
    }

    /** The tags add artist, album and year; the title and description stay the playlist's. */
    @Test
    public void trackInfoKeepsTheItemsTitleAndDescription() {
        // The URL comes from the resource array behind the screen's tracks, so the seeded tags
        // match row 1.
        String url = app.screen().getResources().getStringArray(R.array.Audio534585_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");

        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));

        // The title tag is ignored: the playlist title wins over "Tag title", while the artist tag
        // is taken.
        assertEquals("Tone B", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Tag artist", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("A 494 Hz tone from the server", ScreenDriver.dialogText(R.id.description_text));
    }

    /** A live stream whose status page is not one is not asked again. */
    @Test
    public void aStreamWhoseStatusPageIsNotOneIsNotAskedAgain() throws Exception {
        // The screen is closed before the service's playlist is replaced, so reopening shows the
        // new list.
        app.close();
        Playlist.PlaylistExpander held = new Playlist.PlaylistExpander(app.screen().getApplication());
        held.id = "Audio534585/playlist_975442_417767_534585";
        // One live track, passed as parallel one-element arrays with an empty description.
        held.addTracks(new String[] { StubServer.start() + "/live" }, new String[] { "Live radio" }, new String[] { "" },
                new String[] { "live" });
        app.service.setPlaylist(held.build());
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        app.open();

        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));

        // The second lookup is picked without running pending work. No task may be queued, because
        // the station is already marked.
        assertTrue(app.pick(0, R.string.audio_context_menu_track_info));
        assertFalse(app.background.hasQueuedTasks());
        // Idling the main looper lets the dialog be shown. Its id must be 2, the track-info
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), shadowOf(app.screen()).getLastShownDialogId());
    }
}
