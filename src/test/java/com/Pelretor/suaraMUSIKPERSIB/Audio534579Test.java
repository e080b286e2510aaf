/*
 * Robolectric tests of Audio534579's track info, station status and sharing, where row 0 is a
 * remote file and row 1 a live stream. setUp builds the driver and starts the stub server, whose
 * base URL the tests use to key metadata and check shared text. tearDown quits the driver and
 * clears any status page a test set.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
 * What Audio534579 does unlike its siblings, opened from the start screen with its services run
 * by the host: its row 0 is a remote file, its row 1 the server's live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534579Test {
    private ScreenDriver app;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534579.class);
        // The returned base URL is the prefix of the rows' URLs, so metadata and expected share
        // text are built from it.
        base = StubServer.start();
    }

    @After
    public void tearDown() {
        app.quit();
        StubServer.setStatusPage(null);
    }

    @Test
    public void aRemoteFilesTrackInfoShowsItsTags() {
        String url = base + "/audio/tone_b.wav";
        // Metadata is keyed by the file's URL. No title tag is given, so the dialog shows the item
        // title, Tone B.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));

        assertEquals("Tone B", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Test Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("Tones", ScreenDriver.dialogText(R.id.album_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals("A 494 Hz tone from the server", ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamWhoseStatusPageIsNoStatusLineIsNotAskedAgain() {
        StubServer.setStatusPage("<html><body>No status here</body></html>");
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));

        StubServer.setStatusPage(null);
        // After the first lookup finds no status line, the second lookup is idled on the main
        // looper. No background task must be queued, which shows the station was not asked again.
        assertTrue(app.pick(1, R.string.audio_context_menu_track_info));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.background.hasQueuedTasks());
        app.run();
        assertEquals("", ((Audio534579) app.screen()).trackInfoShoutcast);
    }

    @Test
    public void sharingGivesAlbumArtistYearAndTheUrlOfALiveStreamOnly() {
        AudioItem file = app.service.getPlaylist().getItem(0);
        // The tags are set on the playlist item itself, so the share text is built from these
        // fields.
        file.album = "Tones";
        file.artist = "Band";
        file.year = "2024";
        assertTrue(app.choose(0, R.string.audio_context_menu_share));
        // A file's share text adds album, artist and year in parentheses and leaves out its URL;
        // only the live stream's share text ends with the URL.
        assertEquals("Listening to Tone B (Tones, Band, 2024)", sharedText());

        assertTrue(app.choose(1, R.string.audio_context_menu_share));
        assertEquals("Listening to Live radio " + base + "/live", sharedText());
    }

    private String sharedText() {
        Intent intent = shadowOf(app.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
