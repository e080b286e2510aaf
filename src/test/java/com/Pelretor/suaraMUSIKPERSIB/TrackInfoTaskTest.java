/*
 * Runs the three info tasks against the local HTTP server and Robolectric's metadata shadow. A
 * paused executor holds each task's background work until finish(), and heard records every
 * callback in order. The live-stream tests check both parsed status lines and error codes: -1 for
 * a page with no status line, -2 for an unreachable server, -3 for a count that is not a number.
 * Each error is followed by onMetadata(null).
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * execute() only queues background work here; nothing runs until runAll.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /** What the listeners heard, in order: "code html" for onError, the metadata for onMetadata. */
    private final List<Object> heard = new ArrayList<>();
    private final ShoutcastInfoTask.TrackListener listener = new ShoutcastInfoTask.TrackListener() {
        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Records an error as "code html", for example "-1 <html>...".
            heard.add(errorCode + " " + html);
        }
    };
    private final MetadataCallback callback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            heard.add(metadata);
        }
    };
    private String base;

    @Before
    public void setUp() throws Exception {
        // start is idempotent, so every test gets the same server.
        base = StubServer.start();
        // Routes AsyncTask background work to the paused executor instead of a real thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // Restores the computed status line, so a page set by one test does not reach the next.
        StubServer.setStatusPage(null);
        background.shutdownNow();
    }

    /** Runs the tasks' background work, then what they posted to the main thread. */
    private void finish() {
        // Background work must run before idling, because only then has onPostExecute been posted
        // to the main looper.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusOfALiveStream() throws Exception {
        HttpURLConnection live = (HttpURLConnection) new URL(base + "/live").openConnection();
        try (InputStream in = live.getInputStream()) {
            // Reading one byte keeps a /live connection open, so the server counts a listener
            // while the task fetches the status.
            in.read();
            new ShoutcastInfoTask(listener).execute(base + "/live");
            finish();
        } finally {
            live.disconnect();
        }
        assertEquals(1, heard.size());
        ShoutcastMetadata status = (ShoutcastMetadata) heard.get(0);
        // These are at least 1 rather than exactly 1, because other /live connections may still be
        // open.
        assertTrue(status.currentListeners >= 1);
        assertTrue(status.uniqueListeners >= 1);
        assertTrue(status.peakListeners >= status.currentListeners);
        assertEquals(1, status.streamStatus);
        assertEquals(32, status.maxListeners);
        assertEquals(64, status.bitrate);
        assertEquals("radio", status.getSongTitle());
        assertEquals("radio", status.getName());
        assertEquals("The stand-in's live stream", status.getDescription());
    }

    @Test
    public void keepsASongTitleWithCommasWhole() {
        // Six fields are split off and the rest stays whole as the song title, commas included.
        StubServer.setStatusPage("<html><body>2,1,3,32,2,128,Band, The - Song, Live</body></html>");
        new ShoutcastInfoTask(listener).execute(base + "/live");
        finish();
        assertEquals("Band, The - Song, Live", ((ShoutcastMetadata) heard.get(0)).getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineGivesMinusOneAndItsHtml() {
        String page = "<html><body>Stream not found</body></html>";
        StubServer.setStatusPage(page);
        new ShoutcastInfoTask(listener).execute(base + "/live");
        finish();
        // The error comes first, then onMetadata(null), which shows up as the null entry.
        assertEquals(Arrays.asList("-1 " + page, null), heard);
    }

    @Test
    public void aCountThatIsNoNumberGivesMinusThreeAndTheHtml() {
        String page = "<html><body>1,1,many,32,1,128,Song</body></html>";
        StubServer.setStatusPage(page);
        new ShoutcastInfoTask(listener).execute(base + "/live");
        finish();
        assertEquals(Arrays.asList("-3 " + page, null), heard);
    }

    @Test
    public void anUnreachableServerGivesTheErrorThenNoStatus() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new ShoutcastInfoTask(listener).execute("http://localhost:" + closedPort + "/live");
        finish();
        assertEquals(2, heard.size());
        assertTrue(((String) heard.get(0)).startsWith("-2 "));
        assertNull(heard.get(1));
    }

    @Test
    public void cancelBeforeDeliveryStopsTheCallback() {
        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
        task.execute(base + "/live");
        background.runAll();
        // The background work is done but its result not yet delivered. Cancelling now makes
        // AsyncTask skip onPostExecute, so neither listener method is called.
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav");
        // The shadow returns the tags only for a data source equal to the one the task sets, built
        // from this same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        new AssetInfoTask(callback).execute(file);
        finish();
        TrackMetadata tags = (TrackMetadata) heard.get(0);
        assertTrue(tags.hasInfo());
        // Tags that were never added come back as empty strings, not null.
        assertEquals(Arrays.asList("Tone A", "Test Band", "", ""),
                Arrays.asList(tags.getTitle(), tags.getArtist(), tags.getAlbum(), tags.getYear()));
    }

    @Test
    public void readsTheTagsOfARemoteFile() {
        String url = base + "/audio/tone_b.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new StreamInfoTask(callback).execute(url);
        finish();
        TrackMetadata tags = (TrackMetadata) heard.get(0);
        assertEquals(Arrays.asList("", "", "Tones", "2024"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
    }

    @Test
    public void aRemoteFileThatCannotBeReadGivesNull() {
        String url = base + "/audio/missing.wav";
        // With this exception registered, setting the URL as the data source throws, and the task
        // delivers null instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        new StreamInfoTask(callback).execute(url);
        finish();
        assertEquals(Arrays.asList((Object) null), heard);
    }
}
