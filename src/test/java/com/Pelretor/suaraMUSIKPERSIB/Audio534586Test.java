/*
 * Drives Audio534586 and checks its track-info dialog, its share text and auto-play from an intent
 * extra. setUp opens the screen and starts StubServer, whose base URL the file rows use. One test
 * runs its own HttpServer on a free port to serve /7.html. The page sits in a one-element array
 * that the handler reads on every request, so the same server first answers with no status line
 * and then with one. trackInfo picks the entry and returns the latest dialog.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import stubs.StubServer;

/**
 * What Audio534586 does differently from its siblings and the track info it shows: opened from the
 * start screen, with its manager, AudioService and AudioCacheService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534586Test {
    private ScreenDriver app;
    /**
     * Base URL from StubServer.start(). Row 1's file URL and the expected share text are built on
     * it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534586.class);
        base = StubServer.start();
    }

    @After
    public void tearDown() {
        app.quit();
    }

    /** The tags read for a file reach the dialog instead of being dropped. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        String url = base + "/audio/tone_d.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(1);
        assertEquals("Tone D", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Test Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        // No album tag was seeded, so the album row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    /** A station whose status page is no status line is not asked again. */
    @Test
    public void aLiveStreamWithoutAStatusLineIsNotAskedAgain() throws Exception {
        // Held in an array so the anonymous handler reads a value the test changes later.
        final String[] page = { "<html><body>Stream not found</body></html>" };
        // Port 0 lets the system pick a free port, which is read back below to build the stream
        // URI.
        HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page[0].getBytes("UTF-8");
                // The exact body length is sent, so the response has a fixed length and is not
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        station.start();
        try {
            // Row 2 is pointed at this server, so the station's requests reach the handler above
            // instead of StubServer.
            app.item(2).uri = "http://localhost:" + station.getAddress().getPort() + "/live";
            assertEquals(View.GONE, trackInfo(2).findViewById(R.id.shoutcast_text).getVisibility());
            // This page does hold a comma-separated status line, so a fresh request would fill the
            // status text.
            page[0] = "<html><body>1,1,1,32,1,128,Song</body></html>";
            // Robolectric prepares a managed dialog only when it creates it, so the second
            // answer is read where the screen keeps it for dialog 2.
            trackInfo(2);
            assertEquals("", ((Audio534586) app.screen()).trackInfoShoutcast);
            assertEquals("Live radio", ((Audio534586) app.screen()).trackInfoTitle);
        } finally {
            // Stops at once, without waiting for open exchanges, whether or not the assertions
            // passed.
            station.stop(0);
        }
    }

    /** Its share text gives album, artist and year in that order, as it says. */
    @Test
    public void sharingATrackGivesAlbumArtistAndYear() {
        // Fields are set on the item the screen reads when it builds the share text.
        AudioItem file = app.item(1);
        file.album = "Tones";
        file.artist = "Band";
        file.year = "2024";
        assertTrue(app.choose(1, R.string.audio_context_menu_share));
        Intent sent = shadowOf(app.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Expected order is album, artist, year after the title, then the file URL.
        assertEquals("Listening to Tone D (Tones, Band, 2024) " + base + "/audio/tone_d.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Its auto-play gate is isStopped(): an idle service plays the requested track. */
    @Test
    public void anAutoPlayTrackPlaysOnceTheExpandedListArrives() {
        // The driver opens the screen without extras; it is left and opened again from the same
        // row, this time asking for a track.
        Intent intent = new Intent(app.screen().getIntent()).putExtra("AutoPlayTrack", 1);
        app.close();
        // setup() runs the create, start and resume steps, so the new screen opens with the extra
        // present. It is stored on the driver, so later driver calls reach this screen.
        app.controller = Robolectric.buildActivity(Audio534586.class, intent).setup();
        // Pending work runs, so the expanded list arrives and the auto-play check fires.
        app.run();
        assertTrue(app.service.isPlaying());
        // Row 1 is Tone D, so extra value 1 selects it.
        assertEquals("Tone D", app.service.getCurrentItem().title);
    }

    /** Picks the row's track info entry and returns dialog 2 once the lookup is done. */
    private Dialog trackInfo(int position) {
        // The entry must be offered, otherwise the test stops here.
        assertTrue(app.choose(position, R.string.audio_context_menu_track_info));
        return ShadowDialog.getLatestDialog();
    }
}
