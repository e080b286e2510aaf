/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader, treats it as stale when older than the requested age, and keeps the
 * result in the static loadedPlaylist. An expand builds a new playlist from four string-array
 * resources plus the loaded playlist's metadata, and can then save it. Progress is stored as a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so the static helpers can read
 * it from any ContextWrapper, while a cancel request is caught in onStartCommand on the main
 * thread.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a service
 * on a background thread.
 */
public class Audio534580_PlaylistManager extends IntentService {

    /**
     * Only the action and broadcast names are built from this prefix; the extra keys below use
     * their own fixed prefix, so receivers must match each kind separately.
     */
    public static String getActionPrefix() {
        return "com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.";
    }

    //
    // actions for intent filters
    //
    private static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
    /**
     * onHandleIntent dispatches on these names, except the cancel action, which onStartCommand
     * handles before the intent is queued.
     */
    private static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

    /**
     * Results go out only through the LocalBroadcastManager, so only receivers registered in this
     * app's process see them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST
            = getActionPrefix() + "broadcast.ERROR";

    //
    // intent extra identifiers
    //
    private static final String EXTRA_FILENAME       = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME";
    /**
     * Each resource-id extra defaults to 0 when absent, and that 0 is passed straight to
     * getStringArray.
     */
    private static final String EXTRA_PLAYLIST_ID    = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS         = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The loader and expander are written on the worker thread but read and cancelled on the main
     * thread in onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is what
     * the expand and save actions work on.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a cancel request; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError reads it to
     * fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio534580_PlaylistManager() {
        super("Audio534580_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when maxAge is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* never out of date */);
        return intent;
    }

    /**
     * Returns null whenever the file is stale, missing, unreadable, or the loader reports
     * cancelled or failed; the status set here tells those cases apart for the not-loaded
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so a slow load does not add its own duration
                // to the computed age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // With the default day of 86,400,000 ms and a file timestamp two days old, age
                    // is 172,800,000 and the playlist is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is notified before the loaded broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current status of the playlist manager.
     * @param context - an instance of Context (or subclass)
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file and key that setStatus writes, which lets callers
        // outside the service check progress.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Replaces the shared playlist that the next expand or save request will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
        // the loader.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The saved broadcast carries only the filename, not a playlist id.
                broadcastManager.sendBroadcast(intent);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is up to date before
     * the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus stored last, so callers set the error status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);
        return ((loadStatus == PlaylistStatus.LOADING) ||
                (loadStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = loadStatus(context);
        return ((loadStatus == PlaylistStatus.SAVING) ||
                (loadStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent uses it, and onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left alone, while a pending or running load is marked
        // cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so requests are handled strictly in the order they
        // were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // during loading wins over a playlist that was read anyway.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Stale, missing, unreadable or failed loads land here, with the reason in
                        // the status extra.
                        Intent newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is stored before the broadcast so receivers that
                            // call getLoadedPlaylist see it.
                            loadedPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setLoadedPlaylist cannot change the playlist
                // partway through the expand.
                Playlist appPlaylist = loadedPlaylist;
                if (appPlaylist != null) {
                    String playlistId = appPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, appPlaylist.id);
                        return;
                    } else if (appPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    appPlaylist.id, appPlaylist.name);
                            if (playlistExpander != null) {
                                // The four arrays are passed to addTracks in the same order, so
                                // matching entries describe the same track.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // These copies let the expanded playlist keep the loaded
                                // playlist's author, image URL, description and homepage.
                                playlistExpander.author = appPlaylist.author;
                                playlistExpander.imageUrl = appPlaylist.imageUrl;
                                playlistExpander.description = appPlaylist.description;
                                playlistExpander.homepage = appPlaylist.homepage;
                                playlistExpander.ownerClassName = appPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives through onStartCommand during build() is detected
                    // here, after build returns.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand works on the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion before the file is written.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared, which may be the result of an
                // earlier expand.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because the worker may be busy inside a load or build;
        // the flags set here are checked once that work returns.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any pending or running loader and
            // expander that are still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
