/*
 * Runs playlist work on a background IntentService: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, and saves it, and it reports each outcome as a
 * local broadcast. Intents reach onHandleIntent one at a time on a worker thread. onStartCommand
 * sees ACTION_CANCEL on the main thread right away and marks the running loader or expander
 * cancelled. Each step stores its PlaylistStatus in shared preferences so other components can
 * query it through the static helpers. The static currentPlaylist passes playlists between steps:
 * a successful load or expand replaces it, and expand and save read it.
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

public class Audio534585_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.Pelretor.suaraMUSIKPERSIB";

	/**
	 * Shared prefix for the action and broadcast names; the extras use PACKAGE_PREFIX with a
	 * different middle part, so they do not start with this prefix.
	 */
	public  static String getActionPrefix() {
		return PACKAGE_PREFIX + ".Audio534585.PlaylistManager.";
	}
	
	/**
	 * Private, so other classes request a load through createLoadIntent rather than building the
	 * action themselves.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public  static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public  static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public  static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_ERROR 			= getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	public static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The action prefix without its trailing dot, giving
	 * "com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager".
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length()-1);
	/**
	 * Key under which setStatus stores the enum name; getStatus parses it back with valueOf.
	 */
	private static final String PREF_STATUS 		= "STATUS";

	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save request and for getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies positive
	 * values; an intent without this extra would get the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio534585_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file, and returns the playlist only
	 * when the read succeeds. Age is the time from the loader's timestamp to the clock reading
	 * taken before the load. For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms
	 * old, age exceeds the limit, so the status becomes STALE. A timestamp in the future gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);

			// A cancelled or failed read returns null without setting a status. The caller then
			// reports the cancellation, or NOT_LOADED with the status still LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			
			long age = now - loader.timestamp;

			if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// FRESH is stored and AudioService is notified before onHandleIntent sends its LOADED
			// broadcast.
			playlist = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// No stack trace here; the null result makes onHandleIntent broadcast NOT_LOADED
			// carrying NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		
		if (expander == null) {
			return expandedPlaylist;
		}
		
		// All four arrays are read before any attribute is copied and are handed together to
		// addTracks.
		String[] tracks = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		
		// carry the playlist's attributes over to the expanded playlist
		Playlist.PlaylistExpander currentExpander = expander;
		currentExpander.description = playlist.description;
		currentExpander.imageUrl = playlist.imageUrl;
		currentExpander.author = playlist.author;
		currentExpander.homepage = playlist.homepage;
		currentExpander.ownerClassName = playlist.ownerClassName;
		
		expandedPlaylist = currentExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
		
		return expandedPlaylist;
	}
		
	/**
	 * A null playlist or an empty or null filename is reported as ERROR_SAVING before any write.
	 * On success the status goes SAVING, then SAVED, and then the SAVED broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any load-time loader, so a later cancel in onStartCommand targets this save.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
	        Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so callers get a result even when
	 * no service instance exists. The result is UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// persist the status
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
				
	}

	public Audio534585_PlaylistManager() {
		super("Audio534585_PlaylistManager");
	}
	
	/**
	 * Carries the current status name, so receivers can tell which case failed; callers therefore
	 * set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Every broadcast goes through this manager, which the framework sets up here before any
	    // intent is handled.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio534585_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio534585_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio534585_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel reaches work that is
		// already running instead of waiting behind it. super still queues the CANCEL intent, and
		// onHandleIntent ignores it.
		if (intent != null) {
			String action = intent.getAction();
			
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a one-day limit (86400000 ms) applies.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
				
				// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
				// through BROADCAST_ERROR rather than NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				

				// A null result covers stale, missing, unreadable and failed reads; EXTRA_STATUS
				// tells receivers which one.
				if (loadedPlaylist == null) {
			        Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(outIntent);
				} else {
					if (loadedPlaylist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only on a successful load.
						currentPlaylist = loadedPlaylist;

						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(outIntent);
                    }
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Works on a snapshot, so the static field is replaced only after a successful
			// expansion.
			Playlist playlist = currentPlaylist;
			
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			Playlist expandedPlaylist = null;
			// Missing resource ids default to 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not the empty string. A null filename
			// still passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel that arrived before this intent stops it here, before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					expandedPlaylist =  expandPlaylist(playlist, resources, filesResId,
							titlesResId, descriptionsResId, trackTypesResId);
				}
			}
			
			// Catches a cancel that arrived while the expander was running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				// Order: EXPANDED is stored, AudioService is notified, currentPlaylist is replaced
				// and the broadcast is sent; only then does the optional save move the status on
				// to SAVING and SAVED.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent outIntent = new Intent();
					outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;

					outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(outIntent);
				}
				
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or replaces it with ERROR_SAVING on invalid
			// input.
			this.setStatus(PlaylistStatus.SAVING);

			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		} 
	}
}
