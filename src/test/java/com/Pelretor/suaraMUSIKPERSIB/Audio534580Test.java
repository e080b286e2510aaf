/*
 * Robolectric tests of Audio534580: tags and failure toasts in track info, the station name under
 * a live stream's title, a status page that holds no status, and share text. Live-stream tests
 * start a local HttpServer through live(), which answers every request with the current status
 * page and names the stream "radio". tearDown stops that server only if a test started one, then
 * quits the driver.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio534580 does unlike its siblings: failure toasts in track info, the station name under
 * a live stream's title, album before artist in shared text; the tags of a
 * file shown, and a status page that is no status not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534580Test {
    private ScreenDriver app;
    private HttpServer station;
    /**
     * Written by the test thread and read by the server's handler thread, so a change to the page
     * is seen by the next request.
     */
    private volatile String status;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534580.class);
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop(0);
        }
        app.quit();
    }

    /** The file's tags reach the dialog. */
    @Test
    public void theTagsOfAFileAreShown() {
        ShadowMediaMetadataRetriever.addMetadata(app.item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals("Band", ScreenDriver.dialogText(R.id.artist_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesAToastAndNoDialog() {
        // The retriever is set to throw for the file's source, so the lookup must end with the
        // track-info toast. The latest dialog must still be the progress dialog, which means no
        // info dialog was shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app.item(1).uri), new IllegalArgumentException());
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals(app.screen().getString(R.string.error_could_not_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesAToastAndNoDialog() {
        // Pointing the asset row at a file the app does not ship makes the asset open fail, with
        // the same toast and no dialog.
        app.item(0).uri = "audio/missing.wav";
        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
        assertEquals(app.screen().getString(R.string.error_could_not_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void nothingPendingGivesAToast() {
        // Showing this dialog with no lookup pending must end, once the pending work runs, in the
        // could-not-get-item toast.
        app.screen().showDialog(3);
        app.run();
        assertEquals(app.screen().getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    /** The station's name follows the title. */
    @Test
    public void aLiveStreamShowsTheStationNameUnderItsTitle() throws Exception {
        // The station answers with a status page and the name "radio", so the title gains a blank
        // line and the name, and the status line is shown.
        live(2, "<html><body>1,1,1,32,1,64,A Song</body></html>");
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("Live radio\n\nradio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The station whose page is no status is remembered and not asked again. */
    @Test
    public void aStatusPageThatIsNoStatusGivesAToastAndIsNotAskedForAgain() throws Exception {
        // A "Stream not found" page gives the stream toast. Even after the page starts answering,
        // the next lookup shows only the title and keeps the status line hidden.
        live(2, "<html><body>Stream not found</body></html>");
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals(app.screen().getString(R.string.error_could_not_get_stream_track_info), ShadowToast.getTextOfLatestToast());
        status = "<html><body>1,1,1,32,1,64,A Song</body></html>";
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Its share text gives album, artist, year. */
    @Test
    public void sharedTextPutsTheAlbumBeforeTheArtist() {
        app.item(0).artist = "Band";
        app.item(0).album = "Tones";
        app.item(0).year = "2024";
        assertTrue(app.choose(0, R.string.audio_context_menu_share));
        // The expected text is the listening_to string filled with the title and then album,
        // artist and year in parentheses.
        assertEquals(app.screen().getString(R.string.listening_to, "Tone A (Tones, Band, 2024)"),
                shadowOf(app.screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Points the live row at a server of the test's own (the stand-in's port may be served by
     * another build's process), whose status page is the page given and whose stream is named
     * "radio" (the stand-in names its song so too).
     */
    private void live(int position, String page) throws IOException {
        status = page;
        // Port 0 lets the system choose a free port, which the row's URL reads back from the
        // server's address below.
        station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The page is read on each request, so a test can change what the station answers
                // after the server has started.
                byte[] body = status.getBytes("UTF-8");
                // Every response is named "radio" through the icy-name header, which is the name
                // the tests expect after the title.
                exchange.getResponseHeaders().set("icy-name", "radio");
                // The response length is the byte count of the page in UTF-8, not its character
                // count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        station.start();
        // The live row is pointed at /live on the chosen port, so the screen's lookup reaches this
        // server.
        app.item(position).uri = "http://localhost:" + station.getAddress().getPort() + "/live";
    }
}
