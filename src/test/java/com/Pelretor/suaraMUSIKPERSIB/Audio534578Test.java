/*
 * Robolectric tests of Audio534578's own track-info, station-status and context-menu behaviour.
 * setUp installs a descriptor transform that keys each asset by its offset, so metadata registered
 * in a test matches the source the screen opens. tearDown quits the driver, clears the stub
 * server's status page, and resets that transform so the next test does not inherit it.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * What Audio534578 does that its siblings do not, opened from the start screen with its services
 * run by the host: its rows are Tone C (an asset) and Live radio (the stand-in's live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534578Test {
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        // Each asset is known by its offset in the app's package, however often it is opened.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // The descriptor itself is ignored, so two separate opens of the same asset
                // produce the same "asset@" key.
                return "asset@" + offset;
            }
        });
        app = new ScreenDriver(Audio534578.class);
    }

    @After
    public void tearDown() {
        app.quit();
        StubServer.setStatusPage(null);
        DataSource.reset();
    }

    @Test
    public void assetTrackInfoShowsTheTagsWithTheTagTitleOrElseTheItemTitle() throws Exception {
        AssetFileDescriptor file = app.screen().getAssets().openFd("audio/tone_c.wav");
        // The source is built from the asset's own descriptor, start offset and length, so under
        // the transform it carries the same key as the screen's lookup.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Middle C");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // When a title tag is present it replaces the item title. Album has no tag, so its row is
        // hidden, while the description still comes from the playlist.
        assertEquals("Middle C", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Test Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 523 Hz tone shipped with the app", ScreenDriver.dialogText(R.id.description_text));
        app.confirm();
        // Robolectric prepares a managed dialog only when it creates one; Android prepares it on
        // every show. Removing it lets the next lookup's dialog be prepared.
        app.screen().removeDialog(2);

        // With the title tag now empty, the dialog must fall back to the item title, Tone C.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "");
        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
        assertEquals("Tone C", ScreenDriver.dialogText(R.id.title_text));
    }

    @Test
    public void aStationWhoseStatusPageIsNoneIsNotAskedAgainEvenAfterRotation() {
        // A page that reads "Stream not found" leaves the status line hidden. The station is then
        // remembered even after a recreate, so the restored page is never fetched and the line
        // stays hidden.
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        app.confirm();

        // The page would now answer, but the screen remembers the station and does not ask.
        StubServer.setStatusPage(null);
        app.controller.recreate();
        app.run();
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void thePlayingRowOffersPauseStopAndReplayAndItsPauseActs() {
        app.tap(0);
        // The playing row carries groups 16, 17 and 18 above 10, and the other row carries none.
        // Pausing replaces 16 with 14 and keeps 17 and 18.
        assertEquals(Arrays.asList(16, 17, 18), cacheGroups(0));
        assertEquals(Arrays.<Integer>asList(), cacheGroups(1));

        assertTrue(app.choose(0, R.string.audio_context_menu_pause_playing_stream));
        assertTrue(app.service.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), cacheGroups(0));
    }

    /** The groups above 10 (cache and playback entries) in the row's context menu as the screen builds it. */
    private List<Integer> cacheGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app.screen());
        ((Audio534578) app.screen()).onCreateContextMenu(menu, position);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() > 10) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }
}
