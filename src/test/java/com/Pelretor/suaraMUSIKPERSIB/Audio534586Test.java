package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

import java.io.IOException;
import java.net.InetSocketAddress;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * What Audio534586 does differently from its siblings, and the slips mended on it: opened from the
 * start screen, with its manager, AudioService and AudioCacheService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534586Test {
    private final ServiceHost host = new ServiceHost();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio534586> screen;
    private AudioService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        service = host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        background.shutdownNow();
    }

    /** Slip S4: the tags read for a file reach the dialog instead of being dropped. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        open(new Intent());
        String url = base + "/audio/tone_d.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(1);
        assertEquals("Tone D", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    /** Slip S3: a station whose status page is no status line is not asked again. */
    @Test
    public void aLiveStreamWithoutAStatusLineIsNotAskedAgain() throws Exception {
        open(new Intent());
        final String[] page = { "<html><body>Stream not found</body></html>" };
        HttpServer station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        station.start();
        try {
            item(2).uri = "http://localhost:" + station.getAddress().getPort() + "/live";
            assertEquals(View.GONE, trackInfo(2).findViewById(R.id.shoutcast_text).getVisibility());
            page[0] = "<html><body>1,1,1,32,1,128,Song</body></html>";
            // Robolectric prepares a managed dialog only when it creates it, so the second
            // answer is read where the screen keeps it for dialog 2.
            trackInfo(2);
            assertEquals("", screen.get().trackInfoShoutcast);
            assertEquals("Live radio", screen.get().trackInfoTitle);
        } finally {
            station.stop(0);
        }
    }

    /** Decided S15: its share text gives album, artist and year in that order, as it says. */
    @Test
    public void sharingATrackGivesAlbumArtistAndYear() {
        open(new Intent());
        AudioItem file = item(1);
        file.album = "Tones";
        file.artist = "Band";
        file.year = "2024";
        select(1, 4);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone D (Tones, Band, 2024) " + base + "/audio/tone_d.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Its auto-play gate is isStopped(): an idle service plays the requested track. */
    @Test
    public void anAutoPlayTrackPlaysOnceTheExpandedListArrives() {
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Tone D", service.getCurrentItem().title);
    }

    /** Taps the screen's row on the start screen and opens what that starts, with the extras. */
    private void open(Intent extras) {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 10, 10);
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        screen = Robolectric.buildActivity(Audio534586.class, intent).setup();
        run();
    }

    /** Runs the started services and the background tasks until nothing is left. */
    private void run() {
        host.run();
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
            host.run();
        }
    }

    /** Picks the row's track info entry and returns dialog 2 once the lookup is done. */
    private Dialog trackInfo(int position) {
        select(position, 6);
        run();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the row's context menu entry of the group, as a long press and a tap would. */
    private void select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.get().onContextItemSelected(item);
            }
        }
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
