/*
 * Runs one load, expand, save and cancel scenario against each of eleven playlist manager
 * IntentServices. Each run is given by its number, its class, the static that sets its current
 * playlist and the static that reads its status. onHandleIntent is called directly by reflection
 * so the work runs on the test thread, and the manager's local broadcasts are collected in
 * received and taken strictly in order by take(). The steps depend on their order: the first LOAD
 * finds no file, EXPAND writes one, the next LOAD reads it, the file is then made old and then
 * unreadable, and last an expansion that cannot finish is cancelled.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/** LOAD, EXPAND, SAVE and CANCEL through each of the eleven playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    /**
     * Lets method references to each manager's differently named statics (setCurrentPlaylist or
     * setLoadedPlaylist, and readStatus, getStatus or loadStatus) be used in the same way.
     */
    interface Setter { void set(Playlist playlist); }

    interface Status { PlaylistStatus read(ContextWrapper context); }

    /**
     * Each run is named by its manager number.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            { "534574", Audio534574_PlaylistManager.class, (Setter) Audio534574_PlaylistManager::setCurrentPlaylist, (Status) Audio534574_PlaylistManager::readStatus },
            { "534575", Audio534575_PlaylistManager.class, (Setter) Audio534575_PlaylistManager::setCurrentPlaylist, (Status) Audio534575_PlaylistManager::readStatus },
            { "534578", Audio534578_PlaylistManager.class, (Setter) Audio534578_PlaylistManager::setCurrentPlaylist, (Status) Audio534578_PlaylistManager::readStatus },
            { "534579", Audio534579_PlaylistManager.class, (Setter) Audio534579_PlaylistManager::setCurrentPlaylist, (Status) Audio534579_PlaylistManager::getStatus },
            { "534580", Audio534580_PlaylistManager.class, (Setter) Audio534580_PlaylistManager::setLoadedPlaylist, (Status) Audio534580_PlaylistManager::loadStatus },
            { "534581", Audio534581_PlaylistManager.class, (Setter) Audio534581_PlaylistManager::setCurrentPlaylist, (Status) Audio534581_PlaylistManager::readStatus },
            { "534582", Audio534582_PlaylistManager.class, (Setter) Audio534582_PlaylistManager::setCurrentPlaylist, (Status) Audio534582_PlaylistManager::getStatus },
            { "534583", Audio534583_PlaylistManager.class, (Setter) Audio534583_PlaylistManager::setCurrentPlaylist, (Status) Audio534583_PlaylistManager::readStatus },
            { "534584", Audio534584_PlaylistManager.class, (Setter) Audio534584_PlaylistManager::setCurrentPlaylist, (Status) Audio534584_PlaylistManager::readStatus },
            { "534585", Audio534585_PlaylistManager.class, (Setter) Audio534585_PlaylistManager::setCurrentPlaylist, (Status) Audio534585_PlaylistManager::getStatus },
            { "534586", Audio534586_PlaylistManager.class, (Setter) Audio534586_PlaylistManager::setCurrentPlaylist, (Status) Audio534586_PlaylistManager::getStatus },
        });
    }

    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Setter setCurrentPlaylist;
    private final Status status;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    public PlaylistManagerTest(String number, Class<? extends IntentService> managerClass, Setter setter, Status status) {
        // For example, "534574" gives the prefix
        // com.Pelretor.suaraMUSIKPERSIB.Audio534574.PlaylistManager.
        this.prefix = "com.Pelretor.suaraMUSIKPERSIB.Audio" + number + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.setCurrentPlaylist = setter;
        this.status = status;
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        StubServer.start();
        listen();
        // One instance serves every step, so the cancel at the end still holds for the expansion
        // after it.
        final IntentService manager = Robolectric.buildIntentService(managerClass).create().get();
        // Each manager has its own file name, so runs do not read one another's saved playlist.
        String file = managerClass.getSimpleName() + ".json";

        // Nothing has been saved yet, so LOAD reports NOT_FOUND both in the broadcast and in the
        // status.
        handle(manager, load(file));
        assertEquals("NOT_FOUND", take("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.read(app));

        // The screen's skeleton is expanded from an expandable screen's arrays, whose playlist
        // entry the stand-in serves, and saved.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.id = "Audio534574/playlist_test";
        skeleton.ownerClassName = "com.Pelretor.suaraMUSIKPERSIB.Audio534574";
        Playlist source = skeleton.build();
        // Set as the manager's current playlist before EXPAND, whose broadcast reports this
        // playlist's id.
        setCurrentPlaylist.set(source);
        handle(manager, expand(R.array.Audio534574_track_files, R.array.Audio534574_track_titles,
                R.array.Audio534574_track_descriptions, file));
        // EXPANDED comes before SAVED, since take() checks the order; the expanded list holds the
        // three tracks.
        assertEquals(source.id, take("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, take("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.read(app));
        assertEquals(3, AudioService.expandedPlaylist.size());

        // LOAD of the file just saved gives FRESH, and the loaded playlist keeps the id, the
        // owner, the titles and the track types.
        handle(manager, load(file));
        assertEquals(source.id, take("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.read(app));
        Playlist loaded = AudioService.loadedPlaylist;
        assertEquals(source.id, loaded.id);
        assertEquals(source.ownerClassName, loaded.ownerClassName);
        assertEquals(Arrays.asList("Tone A", "Tone D", "Live radio"),
                Arrays.asList(loaded.getItem(0).title, loaded.getItem(1).title, loaded.getItem(2).title));
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).isCacheable() && loaded.getItem(2).type.isLiveStream());

        File saved = app.getFileStreamPath(file);
        // Backdated by 25 hours, so the next LOAD reports STALE instead of loading the file.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * HOUR));
        handle(manager, load(file));
        assertEquals("STALE", take("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Contents that cannot be parsed make LOAD report ERROR_LOADING.
        FileOutputStream out = new FileOutputStream(saved);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        handle(manager, load(file));
        assertEquals("ERROR_LOADING", take("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The live stream named as a playlist entry never ends, so the expansion is still
        // fetching it when CANCEL comes.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, because this expansion blocks while fetching the stream
                // and the test thread must stay free to send CANCEL.
                handle(manager, expand(R.array.Audio534579_track_files, R.array.Audio534579_track_titles,
                        R.array.Audio534579_track_descriptions, ""));
            }
        });
        worker.start();
        // Polls up to 50 times 100 ms, about 5 s, for the EXPANDING status, then waits 300 ms more
        // before cancelling.
        for (int i = 0; i < 50 && status.read(app) != PlaylistStatus.EXPANDING; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        // Goes through onStartCommand and not onHandleIntent, because the worker thread is still
        // inside onHandleIntent.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);
        // The join is bounded at 5 s, so a cancel that fails shows as a live worker instead of a
        // hung test.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("CANCELLED_EXPANDING", take("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.read(app));

        // An expansion this manager takes after the cancel is reported cancelled, once.
        handle(manager, expand(R.array.Audio534574_track_files, R.array.Audio534574_track_titles,
                R.array.Audio534574_track_descriptions, ""));
        // No EXPANDED or SAVED follows the single ERROR.
        assertEquals("CANCELLED_EXPANDING", take("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertTrue(received.isEmpty());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.read(app));
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so
        // CATEGORY_DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The next broadcast received, which must be the one named. */
    private Intent take(String name) {
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // anything is taken.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no broadcast " + name, received.isEmpty());
        Intent intent = received.remove(0);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private static void handle(IntentService manager, Intent intent) {
        // onHandleIntent is protected, so it is reached by reflection.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    private Intent load(String file) {
        return new Intent(prefix + "action.LOAD", null, app, managerClass).putExtra(EXTRA + "FILENAME", file);
    }

    /** Expands with the files, titles and descriptions given and the types of an expandable screen. */
    private Intent expand(int files, int titles, int descriptions, String file) {
        // Track types always come from Audio534574's array, whatever the other arrays are. An
        // empty FILENAME is passed in the cancel steps, with SAVE_AFTER_EXPANDING set each time.
        return new Intent(prefix + "action.EXPAND", null, app, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio534574_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
