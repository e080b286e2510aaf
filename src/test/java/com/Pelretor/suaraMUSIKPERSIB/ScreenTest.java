/*
 * Runs the same seven checks on every audio screen listed in screens(), one test instance per row.
 * setUp opens the row's screen through a fresh ScreenDriver and tearDown quits it, so no test sees
 * a screen or service left by another. The row's three positions choose which list rows stand for
 * an asset, a remote file and a live stream. Each test uses only the kinds it needs, skips a kind
 * whose position is -1, and uses playable() where any file-backed row will do.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every audio screen does, run through each screen as the app runs it (ScreenDriver).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * One row per screen: its class, then the positions in its list (an expandable playlist as
     * expanded) of an asset track, a remote file and a live stream; -1 where it has none.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The runner passes each row's four values to the constructor in this order, and the name
        // pattern "{0}" names each run after the screen class. For example, Audio534579 has no
        // asset, so its asset check is skipped and playable() returns its remote row, 0.
        return Arrays.asList(new Object[][] {
            { Audio534574.class, 0, 1, 2 },
            { Audio534575.class, 0, 1, 2 },
            { Audio534578.class, 0, 2, 1 },
            { Audio534579.class, -1, 0, 1 },
            { Audio534580.class, 0, 1, 2 },
            { Audio534581.class, 2, 0, 1 },
            { Audio534582.class, 0, 1, 2 },
            { Audio534583.class, 1, 0, 2 },
            { Audio534584.class, 1, 2, 0 },
            { Audio534585.class, 0, 1, 2 },
            { Audio534586.class, 0, 1, 2 },
        });
    }

    /**
     * These are fixed per instance; a position of -1 means the screen has no row of that kind.
     */
    private final Class<? extends AndromoActivity> screenClass;
    private final int asset;
    private final int remote;
    private final int live;
    /**
     * Replaced in every setUp, so each test starts from a newly opened screen.
     */
    private ScreenDriver app;

    public ScreenTest(Class<? extends AndromoActivity> screenClass, int asset, int remote, int live) {
        this.screenClass = screenClass;
        this.asset = asset;
        this.remote = remote;
        this.live = live;
    }

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(screenClass);
    }

    @After
    public void tearDown() {
        app.quit();
    }

    @Test
    public void opensFromTheStartScreenWithItsTracksAndUpLeadsBack() {
        // The screen's index in Activity000.SCREENS selects its title in TITLES, so the two arrays
        // must stay aligned. A class absent from SCREENS gives indexOf -1, and TITLES[-1] throws
        // ArrayIndexOutOfBoundsException.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(screenClass.getSimpleName());
        assertEquals(app.screen().getString(Activity000.TITLES[position]), app.screen().getTitle());
        // A -1 position short-circuits each of these three checks, so a screen without that kind
        // of track still passes.
        assertTrue(asset < 0 || app.item(asset).isAsset());
        assertTrue(remote < 0 || app.item(remote).isCacheable());
        assertTrue(live < 0 || app.item(live).type.isLiveStream());
        // Every row the adapter reports, counting the rows of an expanded playlist, must show its
        // item's title.
        for (int row = 0; row < app.list().getAdapter().getItemCount(); row++) {
            assertEquals(app.item(row).title, ((TextView) app.row(row).findViewById(R.id.title)).getText().toString());
        }
        // Before anything is tapped, the player's title shows the no_track text.
        assertEquals(app.screen().getString(R.string.no_track), app.text(R.id.track_title));

        // Up must start Activity000 and also finish this screen.
        app.option(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(app.screen()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.screen().isFinishing());
    }

    @Test
    public void aTappedRowPlaysAndTheNotificationLeadsBackToTheScreen() {
        // Taps a file-backed row rather than the live stream.
        int row = playable();
        app.tap(row);
        assertTrue(app.service.isPlaying());
        assertTrue(app.item(row).isSameAs(app.service.getCurrentItem()));
        assertEquals(app.item(row).title, app.text(R.id.track_title));
        assertEquals(View.VISIBLE, app.view(R.id.pause).getVisibility());
        assertTrue(app.row(row).isActivated());
        // The foreground notification's contentIntent is a PendingIntent. The intent it wraps must
        // name this screen class, so tapping the notification reopens the screen that started
        // playback.
        Intent back = shadowOf(shadowOf(app.service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), back.getComponent().getClassName());
    }

    @Test
    public void pauseAndNext() {
        app.tap(0);
        app.click(R.id.pause);
        assertTrue(app.service.isPaused());
        assertEquals(View.VISIBLE, app.view(R.id.play).getVisibility());
        // Next moves from row 0 to row 1, so this check assumes every screen has at least two
        // rows.
        app.click(R.id.next);
        assertTrue(app.item(1).isSameAs(app.service.getCurrentItem()));
        assertEquals(app.item(1).title, app.text(R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() {
        // Rows are visited in the order asset, remote, live. Because every screen has a live row,
        // the dialog left open at the end always belongs to the live stream.
        for (int row : new int[] { asset, remote, live }) {
            if (row >= 0) {
                // Drops managed dialog 2 before each row, because an Activity reuses a managed
                // dialog it has already created instead of building a new one.
                app.screen().removeDialog(2);
                showsTrackInfo(row);
            }
        }
        // The live stream's info must report the online status, which the local server's status
        // line provides.
        assertTrue(ScreenDriver.dialogText(R.id.shoutcast_text).startsWith(app.screen().getString(R.string.metadata_status_online)));
    }

    @Test
    public void sharesATrack() {
        int row = remote;
        assertTrue(app.choose(row, R.string.audio_context_menu_share));
        Intent sent = shadowOf(app.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Whether the track's URL follows the title differs between the screens.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.screen().getString(R.string.listening_to, app.item(row).title)));
    }

    @Test
    public void setsATrackAsRingtoneOnceBothPermissionsAreGiven() {
        // The write-settings app-op starts out refused, so choosing Ringtone must open the
        // system's manage-write-settings screen. The op is then allowed and that screen's result
        // delivered. Next, storage permission must be requested and granted, and only after the
        // started work runs is the default ringtone set.
        app.writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(app.choose(playable(), R.string.audio_context_menu_ringtone));
        app.confirm();
        Intent settings = shadowOf(app.screen()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        app.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app.screen()).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest asked = shadowOf(app.screen()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app.screen().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.screen().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        app.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app.screen(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void cachesATrack() {
        // The URL is taken before caching, because it is the key for both the cache entry and the
        // cached file's path.
        String url = app.item(remote).uri;
        assertTrue(app.choose(remote, R.string.audio_context_menu_cache_stream));
        assertTrue(app.cache.getItem(url).pinned);
        assertTrue(new File(app.cache.getPath(url)).isFile());
        // Once the track is cached, its context menu offers delete-cache.
        assertTrue(app.contextMenu(remote).contains(app.screen().getString(R.string.audio_context_menu_delete_cache)));
    }

    /**
     * The h320dp qualifier gives a short screen, so not every row fits and scrolling to the last
     * row pushes row 0 out of full view.
     */
    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        app.option(R.id.goto_current_track);
        assertEquals(app.screen().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        app.tap(0);
        // Clears the earlier "no current track" toast, so the count at the end covers only the
        // second goto.
        ShadowToast.reset();
        LinearLayoutManager rows = (LinearLayoutManager) app.list().getLayoutManager();
        app.list().scrollToPosition(app.list().getAdapter().getItemCount() - 1);
        // RecyclerView applies scrollToPosition at its next layout, so each position check needs a
        // layout pass first.
        app.layout();
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() > 0);
        app.option(R.id.goto_current_track);
        app.layout();
        assertEquals(0, rows.findFirstCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A row that plays from a file: the asset, else the remote file. */
    private int playable() {
        // Never returns the live row; a screen with neither an asset nor a remote file would get
        // -1.
        return asset >= 0 ? asset : remote;
    }

    private void showsTrackInfo(int row) {
        assertTrue(app.choose(row, R.string.audio_context_menu_track_info));
        assertTrue(ScreenDriver.dialogText(R.id.title_text).startsWith(app.item(row).title));
        assertEquals(app.item(row).description, ScreenDriver.dialogText(R.id.description_text));
    }
}
