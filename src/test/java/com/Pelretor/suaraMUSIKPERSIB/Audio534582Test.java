package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * What Audio534582 does unlike its siblings, and the slips mended on it, from the screen opened
 * off the start screen with AudioService and the cache run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534582Test {
    private static final String TONE_B = "http://localhost:8765/audio/tone_b.wav";
    private final ServiceHost host = new ServiceHost();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio534582> screen;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        int row = java.util.Arrays.asList(Activity000.SCREENS).indexOf("Audio534582");
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        screen = Robolectric.buildActivity(Audio534582.class, shadowOf(launcher).getNextStartedActivity()).setup();
        host.run();
    }

    @After
    public void tearDown() {
        StubServer.setStatusPage(null);
        screen.pause().stop().destroy();
        background.shutdownNow();
    }

    @Test
    public void liveStreamInfoTitleAddsTheStationDescription() {
        choose(menu(2), 6);
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "The stand-in's live stream", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void aStationWhosePageIsNoStatusIsNotAskedAgain() {
        StubServer.setStatusPage("<html><body>Stream not found</body></html>");
        choose(menu(2), 6);
        ShadowDialog.getLatestDialog().dismiss();
        StubServer.setStatusPage(null);
        choose(menu(2), 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void fileInfoShowsTheTagsUnderTheTagTitle() {
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_TITLE, "B side");
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(TONE_B, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(menu(1), 6);
        assertEquals("B side", dialogText(R.id.title_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A 494 Hz tone from the server", dialogText(R.id.description_text));
    }

    @Test
    public void shareTextGivesAlbumArtistAndYear() {
        AudioItem item = service.getPlaylist().getItem(1);
        item.album = "Tones";
        item.artist = "Band";
        item.year = "2024";
        choose(menu(1), 4);
        assertEquals("Listening to Tone B (Tones, Band, 2024) " + TONE_B,
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseAndStopActOnlyOnTheCurrentRow() {
        tap(1);
        ContextMenu menu = new ContextMenuBuilder(screen.get());
        screen.get().onContextItemSelected(menu.add(16, 0, 0, "Pause"));
        screen.get().onContextItemSelected(menu.add(17, 2, 0, "Stop"));
        host.run();
        assertTrue(service.isPlaying());
        choose(menu(1), 16);
        assertTrue(service.isPaused());
    }

    @Test
    public void alarmFromTheRowMenuBecomesTheDefaultAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.get().getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(menu(0), 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.get(), RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aQueuedDownloadStartsOnceDownloadsAreAllowed() {
        ConnectivityManager network = (ConnectivityManager) screen.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        cache.setState(TONE_B, CacheItem.CacheState.QUEUED);
        finish();
        assertTrue(cache.isSaved(TONE_B));
    }

    /** Runs the tasks' background work and what it posts, and the services it starts. */
    private void finish() {
        for (int i = 0; i < 3; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            host.run();
        }
    }

    /** The context menu of a row, built as a long press builds it. */
    private ContextMenu menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private void choose(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.get().onContextItemSelected(item);
                finish();
                return;
            }
        }
        fail("the menu has no entry of group " + group);
    }

    private void tap(int position) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
