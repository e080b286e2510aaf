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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio534584_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand cancels these objects on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist is shared by every instance of the service and by callers of
     * getCurrentPlaylist, not just the one handling the intent.
     */
    private static Playlist currentPlaylist;

    private static final String actionPrefix = "com.Pelretor.suaraMUSIKPERSIB.Audio534584.PlaylistManager.";

    /**
     * Prefix of the extra keys, which differs from the action prefix.
     */
    private static final String extraPrefix = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the status.
     */
    private static final String PREFS_NAME = "com.Pelretor.suaraMUSIKPERSIB.Audio534584.PlaylistManager";

    /**
     * An action identifier for the intent that is used to start loading a
     * playlist. The intent must include a FILENAME extra.
     */
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

    /**
     * An action identifier for the intent that is used to start expanding the
     * current playlist with the string-array resources given as extras.
     */
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

    /**
     * An action identifier for the intent that is used to start saving the
     * current playlist. The intent must include FILENAME extra.
     */
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    /**
     * An action identifier for the intent that cancels all activity by the
     * Playlistmanager.
     */
    private static final String ACTION_CANCEL = actionPrefix
            + "action.CANCEL";

    /**
     * An action identifier for the intent that is broadcast to announce that
     * a playlist was successfully loaded. The broadcast carries the FILENAME
     * and the PLAYLIST_ID extras.
     */
    static final String BROADCAST_PLAYLIST_LOADED = actionPrefix
            + "broadcast.PLAYLIST_LOADED";

    /**
     * An action identifier for the intent that is broadcast to announce that
     * a playlist could not be loaded. The broadcast carries the STATUS and
     * the FILENAME extras.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action identifier for the intent that is broadcast to announce that
     * the current playlist was successfully expanded. The broadcast carries
     * the PLAYLIST_ID extra.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An action identifier for the intent that is broadcast to announce that
     * a playlist was successfully saved to disk.
     */
    static final String BROADCAST_PLAYLIST_SAVED = actionPrefix
            + "broadcast.PLAYLIST_SAVED";

    /**
     * An action identifier for the intent that is broadcast if loading,
     * expanding or saving a playlist raised an error.
     */
    static final String BROADCAST_ERROR = actionPrefix
            + "broadcast.ERROR";

    /**
     * PlaylistManager.ACTION_LOAD parameter: This extra must hold a non-empty
     * String value pointing to a playlist file.
     * <p/>
     * PlaylistManager.BROADCAST_PLAYLIST_LOADED ,
     * BROADCAST_PLAYLIST_NOT_LOADED , PlaylistManager.BROADCAST_PLAYLIST_SAVED,
     * PlaylistManager.BROADCAST_ERROR parameter: This extra will hold the same
     * String value that was passed in with action ACTION_LOAD or ACTION_SAVE.
     */
    static final String PARAM_FILENAME = extraPrefix
            + "extra.FILENAME";

    /**
     * PlaylistManager.ACTION_LOAD parameter: This extra may optionally hold a
     * long value that is interpreted as a number of milliseconds, signifying
     * the *oldest* age of the playlist on disk to be accepted. This number of
     * milliseconds is determined by comparing the current system time against
     * the last modified time stamp reported by the playlist loader.
     * If the playlist is determined by the PlaylistManager to be too old, then
     * it will not be loaded and the
     * PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED action is broadcast. If
     * this extra is not set, then the default value as defined via
     * DEFAULT_MAX_AGE is used instead. A value of zero or less disables the
     * age check.
     */
    static final String PARAM_MAX_AGE_MILLISECS = extraPrefix
            + "extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix keeps the product in long arithmetic.
     */
    static final long DEFAULT_MAX_AGE
            = /* last day */24 * 60 * 60 * 1000L;

    static final String PARAM_DESCRIPTIONS_RES_ID = extraPrefix
            + "extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_FILES_RES_ID = extraPrefix
            + "extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = extraPrefix
            + "extra.TITLES_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = extraPrefix
            + "extra.TRACK_TYPES_RES_ID";
    static final String PARAM_PLAYLIST_ID = extraPrefix
            + "extra.PLAYLIST_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = extraPrefix
            + "extra.SAVE_AFTER_EXPANDING";
    static final String PARAM_STATUS = extraPrefix
            + "extra.STATUS";

    static final String K_STATUS = "STATUS";

    /**
     * The max age is 0, so the age check is off for these loads. DEFAULT_MAX_AGE applies only to
     * intents that leave the extra out.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio534584_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, so other components can query it without binding.
     * Returns UNKNOWN if nothing was ever written. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(K_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sp.getString(K_STATUS, playlistStatus.name()));
        }

        return playlistStatus;
    }
            /* Static Helpers */

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when loading is cancelled or failed, and when the file is stale, missing or
     * unreadable. Cancelled and failed loads leave the status as the caller set it; the other
     * cases set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the measured age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
            } else {
                long ageMS = now - loader.timestamp;
                // A negative age means the file's timestamp is in the future, and that counts as
                // stale too. Example: max age 86,400,000 and a file changed 25 h ago gives an age
                // of 90,000,000, which is STALE.
                if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent publishes it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only success sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the error status and broadcast below from running after a
                // good save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it. commit()
     * writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(K_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public Audio534584_PlaylistManager() {
        super("Audio534584_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // if status is SAVING, let it finish saving...
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time. ACTION_CANCEL has
     * already done its work in onStartCommand by the time it gets here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see a status
                // change even for an intent that is rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMS = intent.getLongExtra(
                        PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMS);

                // Checked after loading because a cancel can arrive from the main thread while
                // loadPlaylist runs. A cancel takes priority over a loaded playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // status now holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
                // failed without throwing.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PARAM_STATUS,
                            status.name());
                    broadcast.putExtra(PARAM_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // playlist != null
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(PARAM_FILENAME, filename);
                    broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static reference, so a concurrent
                // setCurrentPlaylist does not change this run.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }
                String id = source.id;
                Playlist playlist = null;
                // All four resource ids must be supplied. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(
                        PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                        PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        PARAM_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(
                        PARAM_TRACK_TYPES_RES_ID, 0);
                String savePath
                        = intent.getStringExtra(PARAM_FILENAME);
                // A null savePath passes the empty-string test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveIt
                        = !"".equals(savePath)
                        && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING,
                        false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (source != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander
                            = new Playlist.PlaylistExpander(
                            source.id,
                            source.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions
                                = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);
                        // The expanded playlist starts from the current playlist's base dir,
                        // extras and extra root; its tracks come from the resource arrays only.
                        expander.baseDir
                                = source.baseDir;
                        expander.extras
                                = source.extras;
                        expander.extraRoot
                                = source.extraRoot;
                        expander.ownerClassName
                                = source.ownerClassName;
                        playlist = expander.addTracks(files, titles,
                                descriptions, types).build();
                    }
                }
                }

                // Cancellation is checked before anything is published, so a cancelled run never
                // replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the built result, which then replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveIt) {
                        savePlaylist(playlist, savePath);
                        // posts its own broadcast to alert UI
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, id);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is loaded, savePlaylist reports ERROR_SAVING with the given
                // filename.
                Playlist playlist = currentPlaylist;
                String filename
                        = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(playlist, filename); // posts broadcast if success/fail
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running in onHandleIntent. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        return super.onStartCommand(intent, flags, startId);
    }
}
