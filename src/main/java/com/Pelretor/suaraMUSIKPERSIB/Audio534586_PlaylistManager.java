/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are handled earlier in onStartCommand on the main thread. Each request
 * first records a PlaylistStatus through setStatus. setStatus writes it to SharedPreferences, so
 * the static getStatus and is… checks can read progress from any context. Loaded or expanded
 * playlists become the static currentPlaylist and are handed to AudioService. Outcomes go out as
 * LocalBroadcastManager broadcasts carrying the filename, the playlist id or the status name. The
 * loader and expander fields hold the work in progress, so cancellation and onDestroy can mark it
 * cancelled.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Pengelola playlist yang berjalan di latar belakang. Memuat playlist dari berkas, memperluas playlist
 * yang sekarang, dan menyimpan playlist (hasil perluasan) ke berkas (jika diminta). Playlist yang
 * dimuat/diperluas diteruskan ke AudioService.
 */
public class Audio534586_PlaylistManager extends IntentService {

    // Tindakan yang diminta.
    private static final String ACTION_LOAD =
            "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.LOAD";
    /**
     * Needs a current playlist and four string-array resource ids in the extras, as read in the
     * EXPAND branch of onHandleIntent.
     */
    private static final String ACTION_EXPAND =
            "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand, before the intent reaches the worker queue; onHandleIntent has
     * no branch for it.
     */
    private static final String ACTION_CANCEL =
            "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.CANCEL";

    // Parameter yang diterima.
    private static final String EXTRA_FILENAME =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of the playlist file for LOAD, in milliseconds; 0 turns the age check
     * off, and a missing extra defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honored only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Nama untuk SharedPreferences.
    private static final String PREF_FILE = "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager";
    /**
     * Key of the persisted PlaylistStatus name; setStatus writes it and getStatus reads it back
     * with PlaylistStatus.valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Mengirimkan hasil loading, expanding, saving atau kesalahan.
    private static final String BROADCAST_ACTION_PREFIX =
            "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_PLAYLIST_ID =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell
     * failure causes apart.
     */
    public static final String EXTRA_STATUS =
            "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS";

    // Playlist yang sekarang. Berubah ketika playlist yang baru dimuat/diperluas.
    private static Playlist currentPlaylist;

    // Mengelola pemuatan berkas (loading file).
    private volatile Playlist.PlaylistLoader loader;
    // Mengelola proses ekspansi (expanding/perluasan).
    private volatile Playlist.PlaylistExpander expander;
    // Untuk membatalkan pemuatan dan atau perluasan.
    private volatile boolean cancelled;
    // Untuk mengirim data.
    private LocalBroadcastManager broadcaster;
    // Status eksekusi yang sekarang.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Membuat pengelola.
    public Audio534586_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio534586_PlaylistManager");
    }

    // Membuat Intent untukk memuat playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534586_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist, so a load started through
        // this intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Memuat playlist.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Memuat playlistnya.
        Playlist playlist = null;
        // Kept in the field rather than a local, so onStartCommand and onDestroy can set its state
        // to CANCELLED while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus exception_status = null;
            try {
                // Taken before load, so the time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without setting a status. onHandleIntent then checks the loader's
                // cancelled state; if the load only failed, it broadcasts PLAYLIST_NOT_LOADED with
                // LOADING still as the status.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age = now - loader.timestamp;
                // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
                // before now is stale. A timestamp later than now gives a negative age and counts
                // as stale too.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    // Ini playlist yang kadaluarsa. Kembalikan null.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist body is read only after the age check passes. AudioService receives
                // it here, before onHandleIntent makes it current and broadcasts it.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and no stack trace, unlike other read errors.
                exception_status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                exception_status = PlaylistStatus.ERROR_LOADING;
            }
            // Only a caught exception sets the status at this point; the fresh and stale paths
            // have already set theirs above.
            if (exception_status != null) {
                setStatus(exception_status);
            }
        }
        return playlist;
    }

    // Mengembalikan status terakhir dari aktivitas PlaylistManager.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from SharedPreferences instead of the instance field, so callers with
        // no reference to the running service can see the last state written.
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Mengembalikan prefiks dari aksi.
    public static String getActionPrefix() {
        // Equals the common start of the action and broadcast action strings declared above; the
        // extra keys do not share it.
        return "com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.";
    }

    // Set instansi Playlist yang sekarang.
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code choose the playlist that later EXPAND and SAVE requests work on.
        currentPlaylist = playlist;
    }

    // Meminta PlaylistManager utk menyimpan berkas playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid request reports ERROR_SAVING with the filename, which may be null here, and
        // writes nothing.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the given playlist is used for writing. It replaces the loader
        // field, so a cancel request targets this save, but onDestroy leaves the loader alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The saved broadcast carries only the filename, not the playlist id.
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // broadcastError reads this field copy, so each error path sets the status before
        // broadcasting.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so getStatus sees the new value before the request
                // continues.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set most recently; every error path in this class calls setStatus
        // just before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    // Mengembalikan playlist yang sekarang.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Cek apakah lagi diperluas.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Cek apakah lagi dimuat/diperluas.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // These checks read the persisted status, so they reflect the last value any request
        // wrote, even after the service has stopped.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Cek apakah lagi disimpan atau diperluas.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Membuat instansi broadcaster.
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent runs only after onCreate and needs a non-null
        // sender.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Dipanggil ketika sistem mengakhiri layanan karena suatu alasan.
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not cancelled, so a running save is left to
        // continue; otherwise a running or pending load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Menangani intent di thread pekerja.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Memuat playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading returns, so a cancelled request reports
            // CANCELLED_LOADING even when a playlist was read. The cancelled flag is never reset
            // on this instance.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A loaded playlist becomes current only here; AudioService has already received it
            // inside loadPlaylist.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // Covers stale, missing, failed and unreadable files; EXTRA_STATUS is STALE,
                // NOT_FOUND, LOADING or ERROR_LOADING respectively.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Melebarkan playlist yang sekarang.
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot of the static field, so this branch works on one playlist even if
            // currentPlaylist is replaced while it runs.
            Playlist existingCurrentPlaylist = currentPlaylist;
            if (existingCurrentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = existingCurrentPlaylist.id;
            // Resource ids default to 0, which is not a valid resource id and makes getStringArray
            // throw, so callers must supply all four arrays.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving can still be requested; savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            Playlist originalPlaylist = existingCurrentPlaylist;
            // Checked once before expanding; a cancel that arrives during addTracks or build is
            // caught afterwards through expander.isCancelled().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingCurrentPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the original id, name and metadata, and the tracks
                    // from the four resource arrays are added by addTracks.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                            originalPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.author = originalPlaylist.author;
                        playlistExpander.genre = originalPlaylist.genre;
                        playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
                        expandedPlaylist = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked after build, so a cancel that arrived mid-expansion discards the result
            // instead of making it current.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            // AudioService is told first, then currentPlaylist is swapped and EXPANDED is
            // broadcast. An optional save runs last and overwrites the status with SAVING, then
            // SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Menyimpan playlist yang sekarang.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
    }

    // Dipanggil jika layanan ini menerima permintaan start service dengan parameter, seperti
    // startService(). Digunakan untuk membatalkan pemuatan dan perluasan.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, which
            // is why the shared fields are volatile.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels a running expander, and a
                // running loader unless a save is in progress.
                stopSelf();
            }
        }
        // The superclass still queues this intent, including a cancel intent; onHandleIntent
        // matches no branch for ACTION_CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
