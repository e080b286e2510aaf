/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a saved playlist and
 * checks its age. EXPAND adds tracks from four string-array resources to the current playlist and
 * can then save it. SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and each status change is also written to shared preferences so static helpers can
 * read it from outside the service. The current playlist is kept in a static field, so a LOAD must
 * succeed before EXPAND or SAVE has anything to work on.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio534583_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save so that onStartCommand and onDestroy can reach the
     * operation currently in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio534583_PlaylistManager() {
        super("Audio534583_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.LOAD",
                null,
                context,
                Audio534583_PlaylistManager.class);

        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Shared prefix of the action and broadcast names. The extra keys use a different prefix that
     * lacks the numbered segment.
     */
    public static String getActionPrefix() {
        return "com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but never interrupt a save in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The loader is cancelled by setting its state directly, while the expander is
            // cancelled through its own method.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one queued intent at a time. Each branch sets a starting
        // status, does the work and returns after sending one result broadcast.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. It applies only when the extra is
                // absent, and createLoadIntent always sets the extra to 0.
                long maxAge = 86400000L;
                maxAge = intent.getLongExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading finishes, because a CANCEL can arrive on the main
                    // thread while loadPlaylist is running. A cancelled load is reported as an
                    // error even if a playlist was read.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // can fetch it with getCurrentPlaylist.
                            Audio534583_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carried here is whatever loadPlaylist left behind, such as
                        // STALE or NOT_FOUND.
                        broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier LOAD or EXPAND, not on one
                // passed in the intent.
                Playlist playlist = Audio534583_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when absent. Each id must name a string-array
                    // resource for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // An empty filename forces the save flag off. A null filename still reads the
                    // flag, and the later savePlaylist call then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // A new expander is built for each request and stored in the field, so
                            // a CANCEL or onDestroy arriving during addTracks can stop it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Author, version, description, date and owner are copied from the
                                // current playlist so the rebuilt playlist keeps its metadata
                                // alongside the same id and name.
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;

                                playlistExpander.description = playlist.description;
                                playlistExpander.date = playlist.date;
                                playlistExpander.ownerClassName = playlist.ownerClassName;

                                // Builds a new playlist that replaces the local reference. The
                                // current playlist is replaced only once the expansion succeeds.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after building, because a cancel may land while tracks are being
                    // added. In that case the built playlist is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast is
                        // sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio534583_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread after the broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a missing filename ends
                // in ERROR_SAVING.
                Playlist playlist = Audio534583_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
                return;
            }

            // Reaches the queue only after onStartCommand has already applied the cancel, so
            // nothing is left to do here.
            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect immediately instead of waiting in the queue
        if (intent != null) {
            String action = intent.getAction();

            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.action.CANCEL".equals(action)) {
                // onStartCommand runs on the main thread while the worker may be busy, which is
                // why these fields are volatile.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass, so it is also queued and reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
     * or failed. For every outcome except cancel and failure it also sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long age = currentTime - playlistLoader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before
                    // currentTime, age exceeds maxAge, so the result is STALE and null. A
                    // timestamp later than currentTime gives a negative age and is also treated as
                    // stale.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed into a playlist.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the shared field, together with the SAVING status, makes
            // onDestroy leave the save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Success is the only case that sends PLAYLIST_SAVED. Invalid input or an IOException
        // sends an error instead.
        if (ok) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;
        // commit writes synchronously, so readStatus sees the new value as soon as this method
        // returns. The preferences file name must match the one in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Because the value is persisted, the
     * last status written is still read after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return newStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Pelretor.suaraMUSIKPERSIB.Audio534583.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast always carries the current status. The filename and playlist id are
        // added only when they are non-null.
        broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
