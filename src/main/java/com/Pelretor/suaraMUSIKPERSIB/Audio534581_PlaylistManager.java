/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * twice: in the volatile field and in private shared preferences. The stored copy lets the static
 * helpers such as readStatus and isLoadingOrExpanding answer from any Context without a running
 * instance. The static currentPlaylist is the state shared between requests: a successful load or
 * expand replaces it, while expand and save read it. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the loader, expander and service while the worker is still
 * busy with an earlier request.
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
 *
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread
 * 
 */
public class Audio534581_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every success and error broadcast goes through it, so delivery stays within
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it and change its state on the main
     * thread while the worker thread loads or saves with it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request on the main thread and checked by the worker before and after its
     * long steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the last status written by setStatus; the error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single intent and is the input of later expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    
    // actions
    private static final String
        ACTION_LOAD = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.CANCEL";
    
    // extras
    private static final String
        EXTRA_FILENAME = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME",
        EXTRA_MAX_AGE_MILLISECS = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_STATUS = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS",
        EXTRA_FILES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_PLAYLIST_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_SAVE_AFTER_EXPANDING = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // broadcasts
    private static final String
        BROADCAST_PLAYLIST_LOADED = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.ERROR";
    
    
    public Audio534581_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio534581_PlaylistManager");
    }
    
    /**
     * Creates an intent for loading a playlist
     * 
     * @param context -  the Context
     * @param filename - the playlist file to load
     * @return -         the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is
        // accepted however old it is. An intent built without this extra gets one day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio534581_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    /**
     * Returns null on a cancelled or failed loader (status left as LOADING), a stale file (STALE),
     * a missing file (NOT_FOUND) or another I/O error (ERROR_LOADING). The caller tells the cases
     * apart by the status and the cancel flags. On success it hands the playlist to AudioService
     * before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        
        // Stored in the field before loading starts, so a cancel from onStartCommand or onDestroy
        // can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) return playlist;
        
        try {
            
            // t0 is taken before the load, so the time spent loading does not count towards the
            // file's age.
            long t0 = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) return playlist;
            
            // Example: maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms before t0
            // gives that age, which is over the limit, so STALE. A timestamp later than t0 gives a
            // negative age and is also STALE. With maxAge 0 or less the check is skipped.
            long ageMillisecs = t0 - loader.timestamp;
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException e) {
            playlist = null;
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    
    /**
     * @param context
     * @return the current status (read from preferences)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been written yet. A stored name goes through valueOf,
        // so it must match a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The same file and key are written by setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) 
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    
    /**
     * @return the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        // The ACTION_ and BROADCAST_ names start with this string, so a receiver can match on it;
        // the EXTRA_ names do not.
        return "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.";
    }
    
    
    /**
     * Replaces the playlist that later expand and save requests read; no broadcast is sent.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A missing playlist or a null or empty filename fails without touching the file, and the
        // error broadcast then carries the filename unless it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING keeps onDestroy from cancelling the loader while the write is in progress.
        setStatus(PlaylistStatus.SAVING);
        // Built around the given playlist and stored in the field, replacing any earlier loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Sent only after save returns without an exception.
            broadcastManager.sendBroadcast(intent);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Saves the given status to the shared preferences
     * @param status the status to write
     */
    private void setStatus(PlaylistStatus status) {
        // Field first, then preferences. commit writes synchronously, so a readStatus on another
        // thread afterwards sees the new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last set, which is why each caller sets an error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Reads preferences, so the answer reflects the last status written, even when no instance of
     * the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    @Override public void onCreate() { 
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
        // During a save the loader is left alone so the file write is not cut short. A pending or
        // running expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING 
            && loader != null && (loader.isPending() || loader.isRunning())) 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading thread
        if (expander != null && (expander.isPending() || expander.isRunning())) 
            expander.cancel();
        super.onDestroy();
    }
    
    
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flags take effect while
            // the worker is still busy. stopSelf then ends the service, whose onDestroy cancels
            // what is still pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // cancel loading thread
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Set before the filename check, so isLoadingOrExpanding is true for the whole
                // request, including its error path.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                final long maxAgeMillisecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
                
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, not the
                // not-loaded broadcast.
                if (filename==null||"".equals(filename)) {
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // return if cancelled in the meantime
                if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                    // A cancel seen here overrides the load result, even when a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null) {
                    if (playlist != null) {
                        // Receivers get only the filename and id. They read the playlist itself
                        // through getCurrentPlaylist, which is set before the broadcast goes out.
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep the loaded playlist globally available
                        currentPlaylist = playlist;
                        out.putExtra(EXTRA_FILENAME, filename);
                        out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(out);
                    }
                } else {
                    
                    Intent out = new Intent();
                    out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                    out.putExtra(EXTRA_STATUS, status.name());
                    out.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(out);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expand.
                final Playlist list = currentPlaylist;
                final String playlistId = 
                    (list != null ? list.id : null);
                
                if (list == null) {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // All four ids must name string array resources, since getStringArray throws for
                // an id left at the default 0.
                final int filesResId = 
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = 
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = 
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = 
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says. A null filename is
                // left to savePlaylist's own check.
                final boolean saveAfterExpanding = 
                    ("".equals(filename) ? false : 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                            false));
                
                Playlist rv = null;
                Resources res = null;
                
                if (cancelled) {
                    
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, list.id);
                    return;
                    
                } else if (list != null && (res = getResources()) != null) {

                    // Starts a new playlist with the same id and name; the attributes copied below
                    // and the tracks from the resource arrays fill in the rest.
                    expander = new Playlist.PlaylistExpander(list.id, list.name);
                    
                    if (expander != null) {
                        
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        
                        // carry the playlist's attributes over to the expanded playlist
                        expander.author = list.author;
                        expander.date = list.date;
                        expander.description = list.description;
                        expander.filter = list.filter;
                        expander.ownerClassName = list.ownerClassName;
                        
                        // If nothing is built, rv stays null and the request ends with
                        // ERROR_EXPANDING below.
                        rv = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                
                // return if cancelled in the meantime
                if (expander != null && expander.isCancelled()) {
                    // The expander can be cancelled from the main thread while addTracks runs.
                    // That case is reported as cancelled even when rv was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (rv != null) {
                    
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes currentPlaylist
                    // below.
                    AudioService.onPlaylistExpanded(rv);
                    
                    if (rv != null) {
                        Intent out = new Intent();
                        out.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep the expanded playlist globally available
                        currentPlaylist = rv;
                        out.putExtra(EXTRA_PLAYLIST_ID, rv.id);
                        broadcastManager.sendBroadcast(out);
                    }
                    
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // the stored status moves on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) 
                        savePlaylist(rv, filename);
                    
                    
                } else {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is written here and again inside savePlaylist. A null currentPlaylist or
                // filename makes the save end with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(currentPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // nothing to do here, cancelling is handled in onStartCommand()
                
            }
        }
    }
}
