/*
 * Exercises AudioCacheService through start intents and through the object its binder hands out,
 * with files served by StubServer. The service does its jobs by starting helper IntentServices:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Robolectric only
 * records those starts, so each test takes the recorded intent with next and runs the helper
 * itself with run. It then idles the main looper so local broadcasts and posted work are
 * delivered. Order matters: a helper's intent must have been started before next looks for it, and
 * results are checked only after idle. Action, extra and broadcast names are built on P.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * AudioCacheService's jobs through its intents and its bound calls, with the stand-in server.
 * Its helper services are run on the test thread from the intents the cache service started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the tests send or listen for.
     */
    private static final String P = "com.Pelretor.suaraMUSIKPERSIB.";

    private final Application app = RuntimeEnvironment.getApplication();
    private String base;
    private String url;

    @Before
    public void setUp() throws Exception {
        // The server's base URL, kept for building file URLs.
        base = StubServer.start();
        url = base + "/audio/tone_b.wav";
    }

    @Test
    public void downloadWithAutoplayFiresTheIntentOnceTheFileIsThere() {
        // Autoplay is requested, but nothing may start before the file has been downloaded.
        ServiceController<AudioCacheService> cache = startCache(download(url, true));
        assertNull(shadowOf(app).getNextStartedActivity());

        run(FileDownloader.class);

        Intent play = shadowOf(app).getNextStartedActivity();
        // The started activity is the one wrapped in the PendingIntent that download builds.
        assertEquals(Activity000.class.getName(), play.getComponent().getClassName());
        AudioCacheService service = bound(cache);
        assertTrue(service.isSaved(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // Byte length expected for tone_b.wav as the server sends it.
        assertEquals(16044, new File(service.getPath(url)).length());
    }

    @Test
    public void downloadNotificationShowsProgressAndGoesAway() {
        AudioCacheService service = bound(startCache());
        // Each progress broadcast records the notification showing at that moment, so the list
        // keeps what was seen mid-download.
        final List<Notification> shown = new ArrayList<Notification>();
        receive(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(notifications().getNotification(R.id.audio_download_notification));
            }
        }, P + "FileDownloader.broadcast.PROGRESS");

        assertTrue(service.queueDownload(url));
        // Queueing alone puts up the notification, before any byte is fetched.
        assertNotNull(notifications().getNotification(R.id.audio_download_notification));
        run(FileDownloader.class);

        // The maximum equals the full file length, so even the first progress notification knows
        // the size.
        assertEquals(16044, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Once the download ends, the notification is gone.
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void fileAlreadyInTheCachePlaysAtOnceAndLeavesNoNotification() {
        // A first download without autoplay puts the file in the cache.
        ServiceController<AudioCacheService> cache = startCache(download(url, false));
        run(FileDownloader.class);

        // A second request for the same URL with autoplay, given startId 2 as the service's second
        // command.
        cache.withIntent(download(url, true)).startCommand(0, 2);

        assertNotNull(shadowOf(app).getNextStartedActivity());
        // No helper is started: the file already in the cache is used.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        // The entry is READY after the cached file has been handed out for playing.
        assertEquals(CacheItem.CacheState.READY, bound(cache).getItem(url).state);
    }

    @Test
    public void cancelStopsAPendingDownload() {
        AudioCacheService service = bound(startCache());
        service.queueDownload(url);
        // The downloader is built with the queued request but not run yet, so the cancel below
        // lands while the download is pending.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, next(FileDownloader.class)).create();

        service.cancelDownload(url);
        // cancelDownload started FileDownloader again. That intent goes through onStartCommand
        // before the queued request is handled, as a running IntentService would receive it.
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        downloader.handleIntent();
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        // No partial file is left at the cache path.
        assertFalse(new File(service.getPath(url)).exists());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void setItemChangesNothing() {
        // A SET_ITEM intent without extras must neither start a helper nor add an entry.
        AudioCacheService service = bound(startCache(new Intent(P + "AudioCache.action.SET_ITEM")));

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(url));
    }

    @Test
    public void savedMapIsReadBackByANewService() {
        String fileName = "Audio534574_cache.dat";
        String queued = base + "/audio/tone_d.wav";
        ServiceController<AudioCacheService> first = startCache(download(url, false));
        run(FileDownloader.class);
        AudioCacheService service = bound(first);
        // A download left in progress. After saving and reloading it must come back QUEUED.
        service.setState(queued, CacheItem.CacheState.DOWNLOADING);

        // The entries collected before the first switch stay in the cache switched to.
        service.switchCache(fileName);
        // Switching loads the named cache through AudioCacheLoader, which must run before the
        // check.
        run(AudioCacheLoader.class);
        assertTrue(service.isSaved(url));
        // The explicit save is the service's second command, so it gets startId 2.
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        run(AudioCacheSaver.class);
        first.destroy();
        // Drops the map registered under this file name, so the second service has only the saved
        // file to go on.
        AudioCacheService.registerCacheMap(fileName, null);

        ServiceController<AudioCacheService> second = startCache(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", fileName));
        run(AudioCacheLoader.class);
        service = bound(second);
        // The second service must be switched to the loaded file before its entries are queried.
        service.switchCache(fileName);

        assertTrue(service.isSaved(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(new File(service.getPath(url)).exists());
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(queued).state);
    }

    @Test
    public void downloadForAnotherCacheIsWrittenIntoThatCacheFile() throws Exception {
        AudioCacheService service = bound(startCache());
        // The download is queued while the first cache is active. Its intent is taken before the
        // switch, so it was issued for that cache.
        service.switchCache("Audio534578_cache.dat");
        service.queueDownload(url);
        Intent download = next(FileDownloader.class);
        service.switchCache("Audio534579_cache.dat");

        // It runs after the switch, so its result must be routed to the file of the cache it was
        // queued for.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();
        // AudioCacheUpdater writes the finished entry into that cache's file.
        run(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("Audio534578_cache.dat"));
        assertTrue(saved.isSaved(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        // The cache now active never gets the entry.
        assertFalse(service.hasItem(url));
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void failedDownloadForAnotherCacheEndsTheNotification() {
        AudioCacheService service = bound(startCache());
        service.switchCache("old_cache.dat");
        // A missing file, so this download fails after the switch.
        service.queueDownload(base + "/audio/missing.wav");
        Intent download = next(FileDownloader.class);
        service.switchCache("new_cache.dat");

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();

        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void changeMadeWhileTheCacheIsBeingSavedIsSavedWhenTheServiceEnds() throws Exception {
        ServiceController<AudioCacheService> cache = startCache();
        bound(cache).switchCache("test_cache.dat");
        // The saver is run by hand without idling, so the save is still in progress when the state
        // changes below.
        cache.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class, next(AudioCacheSaver.class)).create().handleIntent();
        // Advancing the clock by 1 ms stamps the change below later than the save that just ran.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        bound(cache).setState(url, CacheItem.CacheState.QUEUED);
        idle();

        // Destroying the service must start one more save, which run then carries out.
        cache.destroy();
        run(AudioCacheSaver.class);

        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("test_cache.dat"));
        assertEquals(CacheItem.CacheState.QUEUED, saved.getState(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        // An executor that runs each task at once makes the AsyncTask delete finish during
        // startCommand and idle.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ServiceController<AudioCacheService> cache = startCache(download(url, false));
        run(FileDownloader.class);
        File file = new File(bound(cache).getPath(url));
        // Collects the DELETED broadcasts that the delete sends.
        List<Intent> deleted = receive(null, P + "AudioCache.broadcast.DELETED");

        cache.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(bound(cache).isSaved(url));
        assertEquals(url, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsGoneIsStillAnnounced() {
        // Holds AsyncTask work until runAll, so the delete finishes only after the service is
        // destroyed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ServiceController<AudioCacheService> cache = startCache(download(url, false));
        run(FileDownloader.class);
        List<Intent> deleted = receive(null, P + "AudioCache.broadcast.DELETED");

        cache.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 2);
        cache.destroy();
        // The held delete runs now, after destroy, and must still send its broadcast.
        background.runAll();
        idle();

        assertEquals(url, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void missingFileEndsInAnErrorNamingTheUrl() {
        String missing = base + "/audio/missing.wav";
        List<Intent> errors = receive(null, P + "AudioCache.broadcast.ERROR");
        ServiceController<AudioCacheService> cache = startCache(download(missing, false));

        run(FileDownloader.class);

        // The error names the requested URL, and its message carries the HTTP status 404.
        assertEquals(missing, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, bound(cache).getItem(missing).state);
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlPageIsRefusedAndLeavesNoFile() {
        // An HTML page rather than audio.
        String page = base + "/7.html";
        ServiceController<AudioCacheService> cache = startCache(download(page, false));

        run(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, bound(cache).getItem(page).state);
        assertEquals(0, new File(bound(cache).getCacheFilePath("")).list().length);
    }

    /**
     * Builds a DOWNLOAD intent. With autoPlay it adds the flag and an immutable PendingIntent for
     * Activity000, which the service fires once the file is there.
     */
    private static Intent download(String url, boolean autoPlay) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
        if (autoPlay) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                    PendingIntent.getActivity(app, 0, new Intent(app, Activity000.class), PendingIntent.FLAG_IMMUTABLE));
        }
        return intent;
    }

    /** Creates the cache service and hands it the given intent, if any. */
    private static ServiceController<AudioCacheService> startCache(Intent... intent) {
        // Without an intent the service is only created. With one, onStartCommand also runs, with
        // startId 1.
        ServiceController<AudioCacheService> cache =
                Robolectric.buildService(AudioCacheService.class, intent.length > 0 ? intent[0] : null).create();
        return intent.length > 0 ? cache.startCommand(0, 1) : cache;
    }

    /** The service as a screen gets it: through its binder. */
    private static AudioCacheService bound(ServiceController<AudioCacheService> cache) {
        // onBind returns a ServiceBinder, and the service is read from its serviceRef.
        return (AudioCacheService) ((ServiceBinder) cache.get().onBind(new Intent())).serviceRef.get();
    }

    /** The next intent started for the given service; intents for other services are passed over. */
    private Intent next(Class<?> service) {
        // Takes recorded starts in order. Intents skipped here are consumed and no later call sees
        // them.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // fail throws, so the return below is never reached.
        fail("not started: " + service.getSimpleName());
        return null;
    }

    /** Runs the helper service's next request on this thread, then delivers its broadcasts. */
    private <T extends IntentService> void run(Class<T> service) {
        // Builds the helper with its recorded intent and handles it on the test thread.
        Robolectric.buildIntentService(service, next(service)).create().handleIntent();
        idle();
    }

    /** Registers receiver (or one that collects the broadcasts) for the given local broadcast. */
    private List<Intent> receive(BroadcastReceiver receiver, String action) {
        final List<Intent> received = new ArrayList<Intent>();
        // With no receiver given, one that adds each intent to the returned list is used. With a
        // receiver of one's own, the list stays empty.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            };
        }
        IntentFilter filter = new IntentFilter(action);
        // LocalBroadcastManager matches an intent's categories against the filter, so adding
        // DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return received;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void idle() {
        // Runs everything posted to the main looper, where local broadcasts and the service's
        // posted work are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
