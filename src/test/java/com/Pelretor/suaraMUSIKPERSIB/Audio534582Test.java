/*
 * Drives Audio534582 through a ScreenDriver and checks where it departs from the shared screen
 * behaviour: track info for a live stream and for a tagged file, the share text, the pause and
 * stop guards, the alarm tone and a queued download. Each test gets a new driver in setUp.
 * tearDown clears the status page set on StubServer before quitting, so a page one test sets never
 * reaches the next. Rows are addressed by position: row 1 carries TONE_B and row 2 is the live
 * stream.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextMenu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/**
 * What Audio534582 does unlike its siblings, and its track info, from the screen opened
 * off the start screen with AudioService and the cache run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534582Test {
    /**
     * URL of the file at row 1. The tag and share tests key their expectations on it, so it must
     * match the URL the playlist holds for that row.
     */
    private static final String TONE_B = "http://localhost:8765/audio/tone_b.wav";
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534582.class);
    }

    @After
    public void tearDown() {
        StubServer.setStatusPage(null);
        app.quit();
    }

    @Test
    public void liveStreamInfoTitleAddsTheStationDescription() {
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        // The title joins the item title and the station description with two platform line
        // separators, so the expected text is built from the property rather than a fixed newline.
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "The stand-in's live stream", ScreenDriver.dialogText(R.id.title_text));
        // Only the start is checked, because the rest of the status text comes from the server's
        // answer.
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void aStationWhosePageIsNoStatusIsNotAskedAgain() {
        // A page without a status line marks the station on the first lookup. The page is then
        // reset, yet the second lookup must still show the bare title with the status row hidden.
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        // The first dialog is dismissed before the entry is picked again, so the second pick shows
        // it afresh.
        ShadowDialog.getLatestDialog().dismiss();
        StubServer.setStatusPage(null);
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void fileInfoShowsTheTagsUnderTheTagTitle() {
        // The shadow gives these tags to any MediaMetadataRetriever whose source is TONE_B. The
        // description is not a tag and still comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_TITLE, "B side");
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals("B side", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Tones", ScreenDriver.dialogText(R.id.album_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals("A 494 Hz tone from the server", ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void shareTextGivesAlbumArtistAndYear() {
        // Fields are set on the service's own playlist item, which is what the screen reads when
        // it builds the share text.
        AudioItem item = app.service.getPlaylist().getItem(1);
        item.album = "Tones";
        item.artist = "Band";
        item.year = "2024";
        assertTrue(app.choose(1, R.string.audio_context_menu_share));
        // Expected shape: the title, then album, artist and year in parentheses, then the URL.
        assertEquals("Listening to Tone B (Tones, Band, 2024) " + TONE_B,
                shadowOf(app.screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseAndStopActOnlyOnTheCurrentRow() {
        app.tap(1);
        // Pause and stop for row 0, which is not the current row: no long press offers them there.
        ContextMenu menu = new ContextMenuBuilder(app.screen());
        // The items are built by hand and passed straight to onContextItemSelected. That skips the
        // row check the menu would apply, so the screen's handler alone must refuse them.
        app.screen().onContextItemSelected(menu.add(16, 0, 0, "Pause"));
        app.screen().onContextItemSelected(menu.add(17, 2, 0, "Stop"));
        // Pending work runs so that any pause or stop the handler posted would take effect before
        // the state is checked.
        app.run();
        assertTrue(app.service.isPlaying());
        // The same action through the current row's real menu must still pause, which shows the
        // earlier refusal came from the row check.
        assertTrue(app.choose(1, R.string.audio_context_menu_pause_playing_stream));
        assertTrue(app.service.isPaused());
    }

    @Test
    public void alarmFromTheRowMenuBecomesTheDefaultAlarm() {
        // Both permissions are granted first so the alarm entry can set the system default.
        shadowOf(app.screen().getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(app.choose(0, R.string.audio_context_menu_alarm_sound));
        // Checks only that a default alarm URI now exists, not which one.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app.screen(), RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aQueuedDownloadStartsOnceDownloadsAreAllowed() {
        ConnectivityManager network = (ConnectivityManager) app.screen().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is reported, so downloads are allowed when the screen
        // checks.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.cache.setState(TONE_B, CacheItem.CacheState.QUEUED);
        // The screen brings its cache entries in line when it connects to the cache; the driver
        // has run that on opening, so the screen is opened again to run it on the queued entry.
        app.close();
        app.open();
        // isSaved turns true only if the reopened screen started the queued download and it
        // finished.
        assertTrue(app.cache.isSaved(TONE_B));
    }
}
