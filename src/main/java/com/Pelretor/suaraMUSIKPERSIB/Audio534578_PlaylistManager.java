/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. It also writes a status to shared preferences. A load
 * reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and on success stores
 * it in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources through Playlist.PlaylistExpander, and may then save it. A save writes
 * currentPlaylist. Expand and save therefore need a prior successful load or a setCurrentPlaylist
 * call. Cancel acts in onStartCommand on the main thread by setting flags that the worker checks
 * after its work returns.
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

public class Audio534578_PlaylistManager extends IntentService {
	// Statics
	private static Playlist currentPlaylist;
	
	// Constants
	public static String getActionPrefix() { return "com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager."; }
	
	// Members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so it always refers to the most recent file operation;
	 * cancel and onDestroy mark it cancelled through its state field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio534578_PlaylistManager() { super("Audio534578_PlaylistManager"); }
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio534578_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio534578_PlaylistManager.EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent; createLoadIntent passes 0,
				// which turns the age check in loadPlaylist off.
				final long maxAgeMillis =
						intent.getLongExtra(
								Audio534578_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								Audio534578_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				// A null filename leaves EXTRA_FILENAME out of the error broadcast, while an empty
				// one is sent as is.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested only after loadPlaylist returns, so a cancel that
					// arrives during reading discards even a successfully read playlist.
					if (this.cancelled ||
							((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
					    Intent broadcast = new Intent();
						broadcast.setAction(Audio534578_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
					    Intent broadcast = new Intent();
						broadcast.setAction(Audio534578_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success; the FRESH status was already
						// set inside loadPlaylist.
						Audio534578_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						}
				}
			} else if (Audio534578_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Playlist playlist = null;
				// Read once into a local so that the checks and the copy below all use the same
				// playlist.
				Playlist source = Audio534578_PlaylistManager.currentPlaylist;
				if (source == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// All four ids must name string-array resources: getStringArray throws
				// Resources.NotFoundException for an unknown id such as the default 0, and nothing
				// here catches it.
				int filesResId =
						intent.getIntExtra(
								Audio534578_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(
								Audio534578_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(
								Audio534578_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(
								Audio534578_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio534578_PlaylistManager.EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(
								Audio534578_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, source.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes the source id and name, and the lines below copy the
						// other metadata, so the expanded playlist keeps the source's identity and
						// EXTRA_PLAYLIST_ID matches the loaded one.
						this.expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (this.expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.author = source.author;
							this.expander.version = source.version;
							this.expander.description = source.description;
							this.expander.date = source.date;
							this.expander.ownerClassName = source.ownerClassName;
							playlist =
									this.expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Like loading, expansion checks for cancellation only after build returns, and a
				// cancelled result is dropped.
				if ((this.expander != null) && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist before the broadcast is sent and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
					    Intent broadcast = new Intent();
						broadcast.setAction(Audio534578_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio534578_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						}
					// Runs after the expanded broadcast, so receivers see EXPANDED first and then
					// SAVED or an error.
					if (saveAfter) {
						this.savePlaylist(playlist, filename);
					}
				}
			} else if (Audio534578_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// When nothing has been loaded this is null, and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio534578_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio534578_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Audio534578_PlaylistManager.ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist reuses the loader
		// field and cancelling it would cut the save off; the expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel(); }
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handling cancel here rather than in onHandleIntent lets it act at once; otherwise it
		// would wait in the queue behind the running intent. The intent still reaches super, so
		// onHandleIntent later receives ACTION_CANCEL and does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio534578_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (this.expander != null) {
					this.expander.cancel(); }
				// Asks the system to stop the service, which leads to onDestroy and its cleanup of
				// loader and expander.
				this.stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	// Functions
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		// now is taken before load, so age is now minus the file timestamp. With maxAgeMillis
		// 86,400,000, a timestamp 90,000,000 ms old is STALE, and a timestamp in the future gives
		// a negative age that is also treated as stale.
		long now = 0;
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled or failed loader leaves status at LOADING and returns null;
				// onHandleIntent then tells the two cases apart.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
				} else if ((maxAgeMillis > 0) &&
						(((now - this.loader.timestamp) < 0) || ((now - this.loader.timestamp) > maxAgeMillis))) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every path that does not return after a successful save falls through to ERROR_SAVING: a
	 * null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null) {
		} else if ((filename == null) || "".equals(filename)) {
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio534578_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns, and the status also outlives this service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				this.getSharedPreferences(
						Audio534578_PlaylistManager.PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS always carries the current status name; the filename and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcast = new Intent();
		broadcast.setAction(Audio534578_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_FILENAME, filename); }
		if (playlistId != null) {
			broadcast.putExtra(Audio534578_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	// Statics
	static Intent createLoadIntent(Context context, String filename) {
		    // A max age of 0 disables the staleness check, so loads started this way never return
		    // STALE.
		    return new Intent(Audio534578_PlaylistManager.ACTION_LOAD, null, context, Audio534578_PlaylistManager.class)
				.putExtra(Audio534578_PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(Audio534578_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	static Playlist getCurrentPlaylist() { return Audio534578_PlaylistManager.currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio534578_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						Audio534578_PlaylistManager.PREFS_NAME,
						Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status =
					PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * This helper and the two below read the persisted status, not the instance field, so they
	 * work while no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio534578_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio534578_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio534578_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Constants
	public static final String PREFS_NAME =
			"com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager";
	/**
	 * getActionPrefix is a method, so these initializers get the prefix no matter where they are
	 * declared in the class.
	 */
	public static final String ACTION_LOAD =
			Audio534578_PlaylistManager.getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND =
			Audio534578_PlaylistManager.getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
			Audio534578_PlaylistManager.getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
			Audio534578_PlaylistManager.getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED =
			Audio534578_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Audio534578_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			Audio534578_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			Audio534578_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			Audio534578_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24h
}
