/*
 * Drives AudioService under Robolectric through its binder-facing setters and started intents, and
 * checks its state getters and the local broadcasts it sends. ShadowMediaPlayer is told each
 * source's duration and preparation delay, or an exception to throw. setUp registers one receiver
 * that turns every service broadcast into a short string in heard, so a test can compare a whole
 * sequence at once. Each test builds a Playlist with playlist(), hands it over with setPlaylist,
 * and sends commands that the ServiceHost handles before the asserts run. later() moves the main
 * looper's clock so that preparation, playback progress and track ends take place.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven as the screens drive it: a playlist handed over through the binder, then
 * started intents. The media player's host reports each source's duration and preparation time
 * as registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes that the service's action, extra and broadcast names are built from, so for example
     * ACTION + "PLAY" is the play action.
     */
    private static final String ACTION = "com.Pelretor.suaraMUSIKPERSIB.audio.action.";
    private static final String EXTRA = "com.Pelretor.suaraMUSIKPERSIB.extra.";
    private static final String BROADCAST = "com.Pelretor.suaraMUSIKPERSIB.broadcast.";
    /**
     * Base of every remote track path; media info is registered under this base plus a file name,
     * so a remote item's path must match it exactly.
     */
    private static final String URL = "http://localhost:8765/audio/";
    /**
     * Action prefix of Audio534574's playlist manager: playFromCache listens for MANAGER +
     * "action.LOAD" and managerLoaded sends MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.Pelretor.suaraMUSIKPERSIB.Audio534574.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /** Every broadcast the service sent, as "ACTION extra". */
    private final List<String> heard = new ArrayList<String>();
    /**
     * A new instance per test, made in setUp after the receiver exists.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // A file descriptor is named by its offset, as the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only the five broadcast kinds the tests assert on are collected.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so
        // CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(BROADCAST.length());
                // Keeps the one extra each kind carries: the state name, the error message, or the
                // seek position, read with -2 as the default so a missing extra still shows up.
                // Any other kind gets "", and trim() then leaves the bare name, for example
                // "TRACK_CHANGED".
                Object extra = name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE")
                        : name.equals("ERROR") ? intent.getStringExtra(EXTRA + "ERROR_MESSAGE")
                        : name.equals("POSITION_CHANGED") ? intent.getIntExtra(EXTRA + "SEEK_POSITION", -2) : "";
                heard.add((name + " " + extra).trim());
            }
        }, filter);
        // Made after the receiver is registered, so nothing the service sends from its creation on
        // is missed.
        service = host.service(AudioService.class);
    }

    @Test
    public void playsAnAssetTrackThenAUrl() throws IOException {
        // The asset has no preparation delay; the URL needs 300 ms to prepare, which later(300)
        // below lets pass.
        addAsset("audio/tone_a.wav", 3000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "tone_b.wav"), new MediaInfo(4000, 300));
        service.setPlaylist(playlist("asset audio/tone_a.wav", "remote tone_b.wav"));

        // Index 0 is the asset, so it is already Playing when the command returns.
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        // Text and track changes come before the state moves through Preparing to Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard);

        command("PLAY", 1);
        // The remote track is still in its 300 ms preparation, and position reads -1 until it is
        // ready.
        assertTrue(service.isPreparing());
        assertEquals(-1, service.getPosition());
        later(300);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("tone_b.wav", service.getNowPlayingText());
        // After one second of playback the latest broadcast is the position 1000 ms.
        later(1000);
        assertEquals("POSITION_CHANGED 1000", heard.get(heard.size() - 1));
    }

    @Test
    public void playsTheCachedCopyOfAUrlTheCacheHoldsSaved() throws IOException {
        // An empty file that the cache map records under the track's URL, marked as saved.
        File file = new File(app.getFilesDir(), "tone_b.wav");
        new FileOutputStream(file).close();
        // The directory is static, so it is set before the map is made.
        AudioCacheMap.directory = app.getFilesDir().getPath();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(URL + "tone_b.wav", "tone_b.wav");
        map.setSaved(URL + "tone_b.wav", true);
        // The map is registered under the screen's cache file name. Media info exists only for the
        // file's path, so playing (and not streaming) shows the service used the cached copy.
        AudioCacheService.registerCacheMap("Audio534574_cache.dat", map);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(4000, 0));
        service.setPlaylist(playlist("remote tone_b.wav"));

        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The registry is process-wide, so the map is taken out again for the tests that follow.
        AudioCacheService.registerCacheMap("Audio534574_cache.dat", null);
    }

    @Test
    public void pausesResumesAndSeeksWhilePausedOrStopped() throws IOException {
        addAsset("audio/tone_a.wav", 3000);
        service.setPlaylist(playlist("asset audio/tone_a.wav"));
        command("PLAY", 0);
        later(1000);

        command("PAUSE", -1);
        // A further second passes while paused, but the position stays at 1000.
        later(1000);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());
        // A seek made while paused takes effect on resume, so the position reads 500.
        service.seekTo(500);
        command("PLAY", -1);
        assertTrue(service.isPlaying());
        assertEquals(500, service.getPosition());

        command("STOP", -1);
        assertTrue(service.isStopped());
        // After STOP the position reads -1. The seek made while stopped is kept and applied when
        // PLAY 0 starts the track again, giving 2000.
        assertEquals(-1, service.getPosition());
        service.seekTo(2000);
        command("PLAY", 0);
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void nextPreviousAndTrackEndsFollowTheRepeatMode() throws IOException {
        addAsset("audio/tone_a.wav", 1000);
        addAsset("audio/tone_c.wav", 1000);
        Playlist playlist = playlist("asset audio/tone_a.wav", "asset audio/tone_c.wav");
        service.setPlaylist(playlist);
        // For each mode: the track after the last one by NEXT, before the first by PREV, and
        // after the last one ends (-1: stopped).
        Object[][] expected = {
            {Playlist.RepeatMode.OFF, 1, 0, -1},
            {Playlist.RepeatMode.ONE_TRACK, 1, 0, 1},
            {Playlist.RepeatMode.ALL_TRACKS, 0, 1, 0},
        };
        // Each round stands on the last track for NEXT and on the first for PREV, then plays the
        // last one-second track for 1000 ms so that it ends. For example, OFF gives 1, 0 and then
        // stopped.
        for (Object[] row : expected) {
            service.setRepeatMode((Playlist.RepeatMode) row[0]);
            command("PLAY", 1);
            command("NEXT", -1);
            assertEquals(row[0] + " next", row[1], playlist.getCurrentIndex());
            command("PLAY", 0);
            command("PREV", -1);
            assertEquals(row[0] + " prev", row[2], playlist.getCurrentIndex());
            command("PLAY", 1);
            later(1000);
            assertEquals(row[0] + " end", row[3], service.isStopped() ? -1 : playlist.getCurrentIndex());
            // STOP between modes keeps one round's playback from carrying into the next.
            command("STOP", -1);
        }
    }

    @Test
    public void shufflePlaysTheTracksInThePlaylistsShuffledOrder() throws IOException {
        String[] tracks = new String[5];
        for (int i = 0; i < tracks.length; i++) {
            // Five remote tracks of one second each, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".wav"), new MediaInfo(1000, 0));
            tracks[i] = "remote " + i + ".wav";
        }
        Playlist playlist = playlist(tracks);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        List<Integer> played = new ArrayList<Integer>();

        command("PLAY", -1);
        for (int i = 0; i < tracks.length; i++) {
            played.add(playlist.getCurrentIndex());
            // Each 1000 ms lets one track end, and with ALL_TRACKS the service moves to the next
            // track in the shuffle.
            later(1000);
        }
        // Five distinct indices mean each track played exactly once.
        assertEquals(5, new HashSet<Integer>(played).size());
        // Replays the recorded order through the playlist's own advance(MANUAL), to check that the
        // service followed the playlist's shuffled order step by step.
        for (int i = 1; i < played.size(); i++) {
            playlist.setCurrentIndex(played.get(i - 1));
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals((int) played.get(i), playlist.getCurrentIndex());
        }
    }

    @Test
    public void failingSourcesSendErrorsAndStopTheListAfterThreeInARow() {
        String[] tracks = new String[5];
        for (int i = 0; i < tracks.length; i++) {
            // Every source throws when it is set, so no track can be prepared.
            ShadowMediaPlayer.addException(DataSource.toDataSource(URL + i + ".wav"), new IOException("404"));
            tracks[i] = "remote " + i + ".wav";
        }
        Playlist playlist = playlist(tracks);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);

        // command resets errorCount only once, so the failures on 0, 1 and 2 count in a row. The
        // service sends an error for each and stops after the third, and 3.wav is never tried.
        command("PLAY", 0);
        assertTrue(heard.contains("ERROR Unable to play 0.wav"));
        assertTrue(heard.contains("ERROR Unable to play 2.wav"));
        assertFalse(heard.contains("ERROR Unable to play 3.wav"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentOfACacheLoadsThePlaylistItDoesNotHoldThenPlaysTheTrack() throws Exception {
        addAsset("audio/tone_c.wav", 3000);
        Playlist saved = playlist("asset audio/tone_a.wav", "asset audio/tone_c.wav");
        // The service holds a different playlist, so a PLAY for the saved id cannot be served from
        // what it has.
        service.setPlaylist(playlist("remote other.wav"));
        service.getPlaylist().id = "Audio534578/playlist";

        // Exactly one LOAD reaches the manager, and the TITLE extra of the intent is shown while
        // the load is pending.
        List<Intent> loads = playFromCache(saved.id, 1);
        assertEquals(1, loads.size());
        assertEquals("Tone C", service.getNowPlayingText());
        // Once the load is handed over, the service takes the loaded playlist, moves to the
        // requested index 1 and plays.
        managerLoaded(saved);

        assertEquals(saved, service.getPlaylist());
        assertEquals(1, saved.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistLoadedAfterAScreenHandedOverItsOwnIsNotStarted() throws Exception {
        Playlist saved = playlist("asset audio/tone_a.wav");
        playFromCache(saved.id, 0);
        Playlist screens = playlist("asset audio/tone_a.wav");
        // The screen's own playlist arrives and autostart is turned off before the load completes,
        // so the loaded playlist is dropped and nothing starts.
        service.setPlaylist(screens);
        service.setAutoStart(false);
        managerLoaded(saved);

        assertEquals(screens, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensThePlaylistsScreenUntilStopped() throws Exception {
        addAsset("audio/tone_a.wav", 3000);
        service.setPlaylist(playlist("asset audio/tone_a.wav"));
        command("PLAY", 0);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is ongoing, and its content intent opens Audio534574 with
        // fromNotification set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.Pelretor.suaraMUSIKPERSIB.Audio534574", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command("STOP", -1);
        // STOP both leaves the foreground and stops the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A playlist of "type file" tracks; remote files are on the stand-in server. */
    private static Playlist playlist(String... tracks) {
        // Each entry is "asset path" or "remote name". The title is the part after the last '/',
        // so "asset audio/tone_a.wav" gives the path audio/tone_a.wav and the title tone_a.wav.
        // Remote paths get URL put in front.
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String track : tracks) {
            String[] parts = track.split(" ");
            boolean asset = parts[0].equals("asset");
            items.add(new AudioItem(asset ? parts[1] : URL + parts[1], parts[1].substring(parts[1].lastIndexOf('/') + 1),
                    null, asset ? AudioItem.TrackType.ASSET : AudioItem.TrackType.REMOTE));
        }
        Playlist playlist = new Playlist(items);
        // Every playlist built here shares this id and owner.
        playlist.id = "Audio534574/playlist";
        playlist.ownerClassName = "com.Pelretor.suaraMUSIKPERSIB.Audio534574";
        return playlist;
    }

    /**
     * Sends PLAY as the cache fires it for a playlist of Audio534574; returns the LOAD requests
     * that reach that screen's manager.
     */
    private List<Intent> playFromCache(String playlistId, int index) throws Exception {
        final List<Intent> loads = new ArrayList<Intent>();
        // Registered on the application context and not the local manager, because the LOAD
        // PendingIntent is sent as an ordinary broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loads.add(intent);
            }
        }, new IntentFilter(MANAGER + "action.LOAD"));
        // The intent carries the playlist id, the manager prefix, a title to show, and the LOAD
        // PendingIntent the service can fire.
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", index);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", MANAGER);
        play.putExtra(EXTRA + "TITLE", "Tone C");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 1,
                new Intent(MANAGER + "action.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        // Sent as a PendingIntent, as the cache fires it; host.run() then handles it.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        host.run();
        return loads;
    }

    /**
     * The manager's part once it has loaded the playlist (its class joins the build with the
     * playlist branch): the hand-over to AudioService, then PLAYLIST_LOADED.
     */
    private void managerLoaded(Playlist playlist) {
        // The static hand-over comes first and the broadcast after it. The broadcast names the
        // playlist by id under the PlaylistManager extra prefix, not under MANAGER.
        AudioService.onPlaylistLoaded(playlist);
        Intent loaded = new Intent(MANAGER + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
        host.run();
    }

    private void addAsset(String path, int duration) throws IOException {
        // Media info is keyed by the same descriptor, offset and length that the asset is opened
        // with, which setUp's transform turns into a name from the offset.
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new MediaInfo(duration, 0));
        afd.close();
    }

    /** Sends the action as a screen does (screens reset errorCount before each command). */
    private void command(String action, int index) {
        // So that each command starts its failure count at zero.
        service.errorCount = 0;
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // Index -1 is sent where the action takes no track.
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        app.startService(intent);
        // Handles the started intent before returning, so asserts see its effect.
        host.run();
    }

    private static void later(long millis) {
        // Moves the main looper's clock on and runs every posted callback that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
