package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;

import stubs.StubServer;

/**
 * What Audio534580 does unlike its siblings: failure toasts in track info, the station name under
 * a live stream's title, album before artist in shared text; and the slips mended on it (the tags
 * of a file shown, a status page that is no status not asked for again).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534580Test {
    private final ServiceHost host = new ServiceHost();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio534580> screen;
    private String base;
    private HttpServer station;
    private volatile String status;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        screen = Robolectric.buildActivity(Audio534580.class, shadowOf(launcher).getNextStartedActivity()).setup();
        run();
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop(0);
        }
        screen.pause().stop().destroy();
        background.shutdownNow();
    }

    @Test
    public void theTagsOfAFileAreShown() {
        ShadowMediaMetadataRetriever.addMetadata(base + "/audio/tone_d.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(1);
        assertEquals("Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void aFileWhoseTagsCannotBeReadGivesAToastAndNoDialog() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/audio/tone_d.wav"),
                new IllegalArgumentException());
        trackInfo(1);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesAToast() {
        item(0).uri = "audio/missing.wav";
        trackInfo(0);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void nothingPendingGivesAToast() {
        screen.get().showDialog(3);
        run();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamShowsTheStationNameUnderItsTitle() throws Exception {
        live(1, "<html><body>1,1,1,32,1,64,A Song</body></html>");
        trackInfo(1);
        assertEquals("Tone D\n\nradio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStatusPageThatIsNoStatusGivesAToastAndIsNotAskedForAgain() throws Exception {
        live(1, "<html><body>Stream not found</body></html>");
        trackInfo(1);
        assertEquals("Could not get the stream's track info", ShadowToast.getTextOfLatestToast());
        status = "<html><body>1,1,1,32,1,64,A Song</body></html>";
        trackInfo(1);
        assertEquals("Tone D", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharedTextPutsTheAlbumBeforeTheArtist() {
        item(0).artist = "Band";
        item(0).album = "Tones";
        item(0).year = "2024";
        select(0, 4);
        assertEquals("Listening to Tone A (Tones, Band, 2024)",
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void run() {
        host.run();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void trackInfo(int position) {
        select(position, 6);
        run();
    }

    /**
     * Makes the row a live stream of a server of the test's own (the stand-in's port may be served
     * by another build's process), whose status page is the page given and whose stream is named
     * "radio".
     */
    private void live(int position, String page) throws IOException {
        status = page;
        station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = status.getBytes("UTF-8");
                exchange.getResponseHeaders().set("icy-name", "radio");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        station.start();
        item(position).type = AudioItem.TrackType.LIVE;
        item(position).uri = "http://localhost:" + station.getAddress().getPort() + "/live";
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Picks the row's context-menu entry of the group, as a long press and a tap would. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.get().onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
