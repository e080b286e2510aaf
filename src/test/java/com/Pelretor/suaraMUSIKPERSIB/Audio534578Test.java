package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import stubs.StubServer;

/**
 * What Audio534578 does that its siblings do not, opened from the start screen with its services
 * run by the host: its rows are Tone C (an asset) and Live radio (the stand-in's live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534578Test {
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio534578> screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The screen's lookups run at once, on this thread, as they are started.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                work.run();
            }
        });
        // Each asset is known by its offset in the app's package, however often it is opened.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        service = host.service(AudioService.class);
        host.service(AudioCacheService.class);
        open();
    }

    @After
    public void tearDown() {
        // Its receivers stay in LocalBroadcastManager, which outlives the test, until it stops.
        screen.pause().stop().destroy();
        StubServer.setStatusPage(null);
        DataSource.reset();
    }

    @Test
    public void assetTrackInfoShowsTheTagsWithTheTagTitleOrElseTheItemTitle() throws Exception {
        AssetFileDescriptor file = screen.get().getAssets().openFd("audio/tone_c.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle C");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        select(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Middle C", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 523 Hz tone shipped with the app", text(info, R.id.description_text));
        close(info);
        // Robolectric prepares a managed dialog only when it creates one; Android prepares it on
        // every show. Removing it lets the next lookup's dialog be prepared.
        screen.get().removeDialog(2);

        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        select(0, 6);
        assertEquals("Tone C", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aStationWhoseStatusPageIsNoneIsNotAskedAgainEvenAfterRotation() {
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        select(1, 6);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        close(ShadowDialog.getLatestDialog());

        // The page would now answer, but the screen remembers the station and does not ask.
        StubServer.setStatusPage(null);
        screen.recreate();
        host.run();
        select(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void thePlayingRowOffersPauseStopAndReplayAndItsPauseActs() {
        row(0).performClick();
        host.run();
        assertEquals(Arrays.asList(16, 17, 18), cacheGroups(0));
        assertEquals(Arrays.<Integer>asList(), cacheGroups(1));

        select(0, 16);
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), cacheGroups(0));
    }

    /** Taps the screen's row on the start screen and opens what that starts. */
    private void open() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        int position = Arrays.asList(Activity000.SCREENS).indexOf("Audio534578");
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio534578.class, intent).setup();
        host.run();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu as the screen builds it on a long press. */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        screen.get().onCreateContextMenu(menu, position);
        return menu;
    }

    /** The groups above 10 (cache and playback entries) in the row's context menu. */
    private List<Integer> cacheGroups(int position) {
        Menu menu = contextMenu(position);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() > 10) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    /** Chooses the entry of the group in the row's context menu. */
    private void select(int position, int group) {
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.get().onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    /** Closes the info dialog with its button. */
    private static void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
