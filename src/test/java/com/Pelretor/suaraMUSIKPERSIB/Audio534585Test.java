package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.StubServer;

/**
 * What differs on Audio534585: its track info, opened from a row's long press. The lookups'
 * background work runs when the test says.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534585Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio534585> screen;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        StubServer.setStatusPage(null);
        screen.pause().stop().destroy();
        background.shutdownNow();
    }

    /** The tags add artist, album and year; the title and description stay the playlist's (S5). */
    @Test
    public void trackInfoKeepsTheItemsTitleAndDescription() {
        String url = app.getResources().getStringArray(R.array.Audio534585_track_files)[1];
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        open();

        trackInfo(1);

        assertEquals("Tone B", text(R.id.title_text));
        assertEquals("Tag artist", text(R.id.artist_text));
        assertEquals("A 494 Hz tone from the server", text(R.id.description_text));
    }

    /** A live stream whose status page is not one is not asked again (S3). */
    @Test
    public void aStreamWhoseStatusPageIsNotOneIsNotAskedAgain() {
        Playlist.PlaylistExpander held = new Playlist.PlaylistExpander(app);
        held.id = "Audio534585/playlist_975442_417767_534585";
        held.addTracks(new String[] { base + "/live" }, new String[] { "Live radio" }, new String[] { "" },
                new String[] { "live" });
        host.service(AudioService.class).setPlaylist(held.build());
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        open();

        trackInfo(0);
        assertEquals("Live radio", text(R.id.title_text));

        longPress(0, "Track info");
        assertFalse(background.hasQueuedTasks());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(2), shadowOf(screen.get()).getLastShownDialogId());
    }

    /** Taps the screen's row on the start screen and opens what that starts. */
    private void open() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 9, 9);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio534585.class, intent).setup();
        host.run();
        background.runAll();
    }

    /** Asks for a row's track info and lets its lookup finish. */
    private void trackInfo(int position) {
        longPress(position, "Track info");
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the entry with that title from its context menu. */
    private void longPress(int position, String entry) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    private String text(int id) {
        return ((TextView) shadowOf(screen.get()).getDialogById(2).findViewById(id)).getText().toString();
    }
}
