/*
 * Robolectric tests that drive the Audio534574 screen through a ScreenDriver, which is built fresh
 * before each test and quit after it. Each test acts as a user would, by tapping rows, clicking
 * buttons, picking options and choosing context-menu entries, and then checks the playback
 * service, the download cache, the list, dialogs, toasts and started intents. Several tests
 * recreate the activity, then run the pending work, to check what survives a rotation. The stub
 * server's status page is cleared after each test, so a page that one test sets does not reach the
 * next.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import stubs.StubServer;

/**
 * Audio534574's own jobs, beyond those ScreenTest runs on every screen: its playlist is expanded
 * by its manager (Tone A, an asset; then Tone D and Live radio from the server's mix.json).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534574Test {
    /**
     * The URL of the second playlist row, which comes from the server. The tests use it as the key
     * for cache entries, metadata and the cancel intent, and it appears in shared text.
     */
    private static final String TONE_D = "http://localhost:8765/audio/tone_d.wav";
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534574.class);
    }

    @After
    public void tearDown() {
        app.quit();
        StubServer.setStatusPage(null);
    }

    @Test
    public void opensShowingItsPlaylistExpandedThroughItsManager() {
        assertEquals(Arrays.asList("Tone A", "Tone D", "Live radio"),
                Arrays.asList(app.item(0).title, app.item(1).title, app.item(2).title));
        assertNotNull(app.menu().findItem(R.id.refresh));
        // Row 1's description comes from the server's playlist, not from the app's assets.
        assertEquals("A tone from the server", ((TextView) app.row(1).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void previousAndStopFromTheOptionsMenu() {
        // Next, then previous, starting from row 0, must land back on Tone A in both the service
        // and the title view.
        app.tap(0);
        app.click(R.id.next);
        app.click(R.id.prev);
        assertEquals("Tone A", app.service.getCurrentItem().title);
        assertEquals("Tone A", app.text(R.id.track_title));
        // Stopping from the options menu must show the play button again.
        app.option(R.id.stop);
        assertTrue(app.service.isStopped());
        assertEquals(View.VISIBLE, app.view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        app.tap(0);
        // A five-second track: the label reads 0:05, and the seek bar's maximum is the duration in
        // milliseconds, 5000.
        assertEquals("0:05", app.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) app.view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // Calls the listener directly with fromUser set to true, as a drag would, then idles the
        // main looper so that any posted seek runs before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, app.service.getPosition());
        assertEquals("0:02", app.text(R.id.time_current));
        // Advancing the main looper by a second lets the playing track move on, so the progress
        // must pass 2000 and the current-time label must match the formatter's output for that
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), app.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        // Shuffle and repeat are turned on with the on-screen buttons, then the screen is closed
        // and reopened. The checked menu items and the service's modes must still show shuffle and
        // single-track repeat.
        app.click(R.id.indicator_shuffle);
        app.click(R.id.indicator_repeat);
        app.close();
        app.open();
        assertTrue(prepared().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(prepared().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service.getRepeatMode());

        // The same two settings, switched back through the options menu, must be reflected in both
        // the menu and the service.
        app.option(R.id.shuffle_mode_off);
        app.option(R.id.repeat_mode_all);
        assertTrue(prepared().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(prepared().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.service.getRepeatMode());
    }

    @Test
    public void sharesTheCurrentTrackFromTheOptionsMenu() {
        app.tap(1);
        app.option(R.id.share);
        // The share text is "Listening to", the track title, and the track's URL.
        assertEquals("Listening to Tone D " + TONE_D, sentText());
    }

    @Test
    public void refreshShowsItsSpinnerUntilThePlaylistIsExpanded() {
        // The spinner is the refresh item's expanded action view. It stays expanded until
        // app.run() lets the expansion finish, after which the third row is present again.
        shadowOf(app.screen()).clickMenuItem(R.id.refresh);
        assertTrue(app.menu().findItem(R.id.refresh).isActionViewExpanded());
        app.run();
        assertFalse(app.menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Live radio", app.item(2).title);
    }

    @Test
    public void theSpinnerOfARunningExpansionIsKeptAcrossRotation() {
        shadowOf(app.screen()).clickMenuItem(R.id.refresh);
        // The manager marks its status while its worker thread expands the playlist.
        app.screen().getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.Audio534574.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // The recreated screen has only the stored EXPANDING status to go on, yet it must show the
        // spinner again and drop it once the expansion finishes.
        app.controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.menu().findItem(R.id.refresh).isActionViewExpanded());
        app.run();
        assertFalse(app.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void theTrackInfoDialogIsKeptAcrossRotation() {
        assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
        app.controller.recreate();
        app.run();
        // Android shows a recreated activity's managed dialogs again; under Robolectric the test does.
        app.screen().showDialog(2);
        assertEquals("Tone A", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone shipped with the app", ScreenDriver.dialogText(R.id.description_text));
    }

    @Test
    public void anAssetsTrackInfoPendingAcrossRotationIsShownWhileThePlaylistLoads() {
        assertTrue(app.pick(0, R.string.audio_context_menu_track_info));
        app.controller.recreate();
        // The restored lookup starts before the manager, which has not run yet, gives the playlist.
        app.screen().showDialog(3);
        app.run();
        assertEquals("Tone A", ScreenDriver.dialogText(R.id.title_text));
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void theListPositionIsKeptAcrossRotationAndWhenComingBack() {
        // The h360dp qualifier makes the screen short, so scrolling can bring row 2 to the top.
        // That first row must be the same after a rotation and after closing and reopening the
        // screen.
        scrollTo(2);
        app.controller.recreate();
        app.run();
        assertEquals(2, firstShownRow());
        app.close();
        app.open();
        assertEquals(2, firstShownRow());
    }

    @Test
    public void aRemoteFilesTrackInfoShowsItsTagsUnderTheTrackTitle() {
        // Metadata is registered against the row's URL. Although the title tag is "D side", the
        // dialog must show the playlist title, and the album row must be hidden because no album
        // tag is given.
        ShadowMediaMetadataRetriever.addMetadata(TONE_D, MediaMetadataRetriever.METADATA_KEY_TITLE, "D side");
        ShadowMediaMetadataRetriever.addMetadata(TONE_D, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(TONE_D, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertTrue(app.choose(1, R.string.audio_context_menu_track_info));
        assertEquals("Tone D", ScreenDriver.dialogText(R.id.title_text));
        assertEquals("Band", ScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", ScreenDriver.dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aLiveStreamsTrackInfoShowsItsSongUnderItsTitle() {
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        // The live row's title text is the title, a blank line, then the stream name, joined with
        // the platform line separator.
        String div = System.getProperty("line.separator");
        assertEquals("Live radio" + div + div + "radio", ScreenDriver.dialogText(R.id.title_text));
    }

    @Test
    public void aStreamWhoseStatusPageIsNoStatusIsNotAskedAgain() {
        // With a status page that holds no status, the lookup shows only the title. After the page
        // is cleared, a second lookup must leave trackInfoShoutcast empty, which shows the station
        // was not asked again.
        StubServer.setStatusPage("<html><body>No status here</body></html>");
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));
        StubServer.setStatusPage(null);
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("", ((Audio534574) app.screen()).trackInfoShoutcast);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceCached() {
        assertTrue(app.choose(1, R.string.audio_context_menu_play_stream));
        // Download-and-play pins Tone D in the cache and then plays it.
        assertTrue(app.cache.getItem(TONE_D).pinned);
        assertTrue(app.service.isPlaying());
        assertEquals("Tone D", app.service.getCurrentItem().title);
    }

    @Test
    public void aPendingDownloadIsCancelled() {
        assertTrue(app.pick(1, R.string.audio_context_menu_cache_stream));
        assertTrue(app.pick(1, R.string.audio_context_menu_cancel_pending_cache));
        // The first started service is the download itself and is discarded; the next one must be
        // the cancel intent for the same URL.
        shadowOf(app.screen().getApplication()).getNextStartedService();
        Intent cancel = shadowOf(app.screen().getApplication()).getNextStartedService();
        assertEquals("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE_D, cancel.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI"));
    }

    @Test
    public void thePlayingRowPausesResumesAndStops() {
        // Row 1 is tapped so it becomes the playing row, whose context menu offers pause, resume
        // and stop.
        app.tap(1);
        assertTrue(app.choose(1, R.string.audio_context_menu_pause_playing_stream));
        assertTrue(app.service.isPaused());
        assertTrue(app.choose(1, R.string.audio_context_menu_play_paused_stream));
        assertTrue(app.service.isPlaying());
        assertTrue(app.choose(1, R.string.audio_context_menu_stop_playing_stream));
        assertTrue(app.service.isStopped());
    }

    @Test
    public void replayRewindsTheCurrentRowAndItsSavedPosition() {
        // Both the live position and the cache's saved position are set to 3000 ms. Replay must
        // take the player back under one second and reset the saved position to 0.
        app.tap(1);
        app.service.seekTo(3000);
        app.cache.setSavedPosition(TONE_D, 3000);
        assertTrue(app.choose(1, R.string.audio_context_menu_replay_stream));
        assertTrue(app.service.getPosition() < 1000);
        assertEquals(0, app.cache.getItem(TONE_D).savedPosition);
    }

    @Test
    public void aDownloadedRowPlaysItsCopyAndTheCopyIsDeleted() {
        assertTrue(app.choose(1, R.string.audio_context_menu_cache_stream));
        // The copy's path is read before deletion so the test can check afterwards that the file
        // is gone.
        File copy = new File(app.cache.getPath(TONE_D));
        assertTrue(app.choose(1, R.string.audio_context_menu_play_downloaded_stream));
        assertEquals("Tone D", app.service.getCurrentItem().title);
        assertTrue(app.choose(1, R.string.audio_context_menu_delete_cache));
        assertFalse(app.cache.getItem(TONE_D).pinned);
        assertFalse(copy.exists());
    }

    @Test
    public void downloadsAreKeptInTheScreensCacheFileAcrossARestart() throws Exception {
        assertTrue(app.choose(1, R.string.audio_context_menu_cache_stream));
        // Quitting and building a new driver starts the screen over, and the download must be read
        // back from the screen's cache file.
        app.quit();
        app = new ScreenDriver(Audio534574.class);
        assertTrue(app.contextMenu(1).contains(app.screen().getString(R.string.audio_context_menu_play_downloaded_stream)));
    }

    @Test
    public void nextWithNoPlaylistYetSaysThereIsNone() {
        // Starting without opening leaves the screen with no playlist, so next must show the
        // no-playlist toast.
        app.close();
        app.start();
        app.view(R.id.next).performClick();
        assertEquals(app.screen().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowNoLongerInThePlaylistIsNotShared() {
        // A context menu opened before the playlist changed can name a row it no longer has.
        RoboMenuItem share = new RoboMenuItem(3);
        share.setGroupId(4);
        // The screen must answer with the could-not-get-item toast and start no share activity.
        app.screen().onContextItemSelected(share);
        assertEquals(app.screen().getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.screen()).getNextStartedActivity());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // Storage permission is granted here, so the refusal must come from the row being a live
        // stream.
        shadowOf(app.screen().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(app.choose(2, R.string.audio_context_menu_notification_sound));
        assertEquals(app.screen().getString(R.string.unable_to_set_live_stream, app.screen().getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSettingsRefusedAtTheSettingsScreenSetsNothing() {
        // The write-settings app op is set to errored, so confirming sends the user to the
        // settings screen. A cancelled result from that screen must request no storage permission
        // and leave the alarm sound unset.
        app.writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(app.choose(0, R.string.audio_context_menu_alarm_sound));
        app.confirm();
        shadowOf(app.screen()).receiveResult(shadowOf(app.screen()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app.screen()).getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app.screen(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storageRefusedAfterItsExplanationSetsNothing() {
        // Because the rationale flag is set, an explanation dialog appears first. Confirming it
        // requests storage, and answering that request with a denial must leave the alarm sound
        // unset.
        shadowOf(app.screen().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(app.choose(0, R.string.audio_context_menu_alarm_sound));
        assertEquals(app.screen().getString(R.string.file_save_permission_request), ScreenDriver.dialogText(android.R.id.message));
        app.confirm();
        ShadowActivity.PermissionsRequest asked = shadowOf(app.screen()).getLastRequestedPermission();
        app.screen().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        app.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app.screen(), RingtoneManager.TYPE_ALARM));
    }

    /**
     * Reads the text of the most recently started activity, which the share tests expect to be the
     * share intent.
     */
    private String sentText() {
        return shadowOf(app.screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Scrolls the list as a swipe would, so that the row comes first. */
    private void scrollTo(int row) {
        app.list().scrollToPosition(row);
        app.layout();
    }

    private int firstShownRow() {
        // Laying out first makes the layout manager's visible positions reflect the latest scroll
        // or rotation.
        app.layout();
        return ((LinearLayoutManager) app.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** The options menu as the screen prepares it before showing it. */
    private Menu prepared() {
        Menu menu = app.menu();
        app.screen().onPrepareOptionsMenu(menu);
        return menu;
    }
}
