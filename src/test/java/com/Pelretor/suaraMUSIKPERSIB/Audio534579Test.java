package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import stubs.StubServer;

/**
 * What Audio534579 does unlike its siblings, opened from the start screen with its services run
 * by the host: its row 0 is a remote file, its row 1 the server's live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534579Test {
    private static final int TRACK_INFO = 6;
    private static final int SHARE = 4;

    private final ServiceHost host = new ServiceHost();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio534579> screen;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        screen = Robolectric.buildActivity(Audio534579.class, shadowOf(launcher).getNextStartedActivity()).setup();
        host.run();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        StubServer.setStatusPage(null);
        background.shutdownNow();
    }

    @Test
    public void aRemoteFilesTrackInfoShowsItsTags() {
        String url = base + "/audio/tone_b.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        select(0, TRACK_INFO);
        finishLookup();

        assertEquals("Tone B", dialogText(R.id.title_text));
        assertEquals("Test Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A 494 Hz tone from the server", dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamWhoseStatusPageIsNoStatusLineIsNotAskedAgain() {
        StubServer.setStatusPage("<html><body>No status here</body></html>");
        select(1, TRACK_INFO);
        finishLookup();
        assertEquals("Live radio", dialogText(R.id.title_text));

        StubServer.setStatusPage(null);
        select(1, TRACK_INFO);

        assertFalse(background.hasQueuedTasks());
        finishLookup();
        assertEquals("", screen.get().trackInfoShoutcast);
    }

    @Test
    public void sharingGivesAlbumArtistYearAndTheUrlOfALiveStreamOnly() {
        AudioItem file = host.service(AudioService.class).getPlaylist().getItem(0);
        file.album = "Tones";
        file.artist = "Band";
        file.year = "2024";
        select(0, SHARE);
        assertEquals("Listening to Tone B (Tones, Band, 2024)", sharedText());

        select(1, SHARE);
        assertEquals("Listening to Live radio " + base + "/live", sharedText());
    }

    /** Long-presses the row and picks its context menu entry of the group. */
    private void select(int position, int group) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        screen.get().onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the lookup the progress dialog started, then what it posted. */
    private void finishLookup() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String sharedText() {
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
