/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread in response to
 * action intents, and reports each outcome as a local broadcast whose action starts with
 * ACTION_PREFIX. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the is… helpers
 * without binding to the service. The static currentPlaylist is shared state: an uncancelled
 * successful load or expand replaces it, and expand and save read from it, so they depend on an
 * earlier load or setCurrentPlaylist. A cancel intent takes effect in onStartCommand, before it is
 * queued behind running work.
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

public class Audio534575_PlaylistManager extends IntentService {
    /**
     * Exposed through getActionPrefix so receivers can build the broadcast actions, for example
     * prefix + "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.Audio534575.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * setStatus writes the status under the key "STATUS" in this preferences file, and readStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.Pelretor.suaraMUSIKPERSIB.Audio534575.PlaylistManager";
    private static final String PACKAGE_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so the loaded playlist outlives each service instance within the process and is
     * visible to getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it is never reset, so any load or expand still handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status;

    public Audio534575_PlaylistManager() {
        super("Audio534575_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the preferences keep whatever was last
        // written until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    // If maxAgeMillis <= 0, we don't check to see if the playlist is stale.
    // Returns null if unable to load or if the playlist is too old.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rc = null;
        // Stored in the field so that onStartCommand and onDestroy can mark it cancelled while
        // load() is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent loading does not count toward the
                // playlist's age.
                long requestTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, rc stays null and the status stays as the
                // caller set it, normally LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistTimestamp = loader.timestamp;
                    long age = requestTimestamp - playlistTimestamp;
                    // With the 24-hour default of 86,400,000 ms, a playlist stamped 25 hours
                    // earlier has age 90,000,000 and is STALE; a stamp in the future gives a
                    // negative age and is also STALE; maxAgeMillis 0 skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        rc = null;
                    } else {
                        rc = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(rc);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534575_PlaylistManager.class);
        intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check; without this extra, onHandleIntent falls
        // back to 24 hours.
        intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees it, but because the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on rejected input or after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so the stored status already matches by the time the
        // following broadcast goes out.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when the preferences hold no status yet.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            rc = PlaylistStatus.valueOf(name);
        }
        return rc;
    }

    /**
     * These helpers read the persisted status rather than the field, so any context can call them
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which failure or cancellation
        // occurred; filename and id are added only when present.
        intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this process-local manager, which exists only
        // after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished work unless a save is underway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches a load or expand already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and later reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than 24 * 60 * 60 * 1000 = 86,400,000 ms
                // count as stale.
                long maxAgeMillis = intent.getLongExtra(PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // An expander left over from an earlier expand intent also counts here if it
                    // was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent bc = new Intent();
                            bc.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only for a load that succeeded and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            bc.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                            bc.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bc);
                        } else {
                            Intent bc = new Intent();
                            bc.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING,
                            // or still LOADING when the loader reported failure without an
                            // exception.
                            bc.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.STATUS", status.name());
                            bc.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(bc);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    int filesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than empty; a null filename
                    // passes this test but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel intent can reach it while addTracks
                            // and build run; the copied fields carry the playlist's metadata into
                            // the rebuilt playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.name = playlist.name;
                                expander.folder = playlist.folder;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four resource arrays are passed together to addTracks, and
                                // the built result replaces the local playlist; currentPlaylist
                                // changes only after the cancellation check below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked after building, so a cancelled expander discards a
                    // playlist even if it was fully built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bc = new Intent();
                            bc.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bc.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bc.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bc);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens in the same worker call, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME");
                // If currentPlaylist is null the save fails with ERROR_SAVING; savePlaylist sets
                // SAVING again before writing.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
}
