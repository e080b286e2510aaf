/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast carrying a filename, a playlist id or a status name. Every
 * status change is written to a volatile field and to shared preferences, so the static helpers
 * can read it from other components. The loaded or expanded playlist is kept in a static field;
 * expand and save work on that field and fail with an error status when it is null, so a load or
 * setCurrentPlaylist call has to come first. Cancel is handled in onStartCommand on the main
 * thread, where it flags and stops the loader or expander that the worker may still be running.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Pelretor.suaraMUSIKPERSIB.Playlist.PlaylistExpander;
import com.Pelretor.suaraMUSIKPERSIB.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534574_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.Audio534574.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.Pelretor.suaraMUSIKPERSIB.Audio534574.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, the default max age when a load intent carries no EXTRA_MAX_AGE.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
	
	/**
	 * Static, so it outlives any one service instance; it is replaced by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public Audio534574_PlaylistManager() {
		super("Audio534574_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio534574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Returns null when loading is cancelled, fails, is stale, finds no file or hits an IO error.
	 * Cancel and failure leave the status as the caller set it, and the loader is kept in the
	 * field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		
		if(loader == null)
			return null;
		
		Playlist result = null;
		
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if(loader.isCancelled() || loader.isFailed())
				return result;
			
			final long age = now - loader.timestamp;
			
			// Example: with a one-day limit, a file stamped 25 hours ago is STALE; so is a
			// timestamp in the future, which gives a negative age.
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			result = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent checks for
			// cancellation, so it hears of it even when the load is later reported as cancelled.
			AudioService.onPlaylistLoaded(result);
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Returns the last status that was written, or UNKNOWN if none was ever stored; it says
	 * nothing about whether a service is running now.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new loader that replaces the field, is written, and a
	 * saved broadcast carrying the filename is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		
		if(loader == null)
			return;
		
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
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns; it blocks only the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is read from the field, so setStatus has to run before this for the
	 * broadcast to carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; only a pending or running load or expand
		// is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_MILLISECS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist result = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after the load returns and overrides any playlist that
				// was read, so the result is dropped and CANCELLED_LOADING is broadcast instead.
				if(cancelled ||(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(result != null) {
					if(result != null) {
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored as the current playlist so that later expand and save requests
						// act on it.
						currentPlaylist = result;
						intent1.putExtra(EXTRA_FILENAME, filename);
						intent1.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(intent1);
					}
				}
				else {
					// EXTRA_STATUS says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING if the loader reported failure.
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				// EXPANDING is recorded before the source is checked, so it is set even when there
				// is nothing to expand.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				
				if(source != null) {
					final String serviceId = source.id;
					// A missing extra gives resource id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the flag to be
					// set.
					final boolean saveAfterExpanding = "".equals(filename) ? false 
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					
					// A cancel that arrives before expansion starts gives CANCELLED_EXPANDING for
					// the source's id.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if(source != null) {
						Resources res = getResources();
						
						if(res != null) {
							expander = new PlaylistExpander(source.id, source.name);
							
							if(expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The new tracks take their connection and cache settings from the
								// source playlist.
								expander.baseUrl = source.baseUrl;
								expander.userAgent = source.userAgent;
								expander.mirrorUrl = source.mirrorUrl;
								expander.cacheDir = source.cacheDir;
								expander.ownerClassName = source.ownerClassName;
								result = expander
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// A cancel during the build wins over any result the build returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, serviceId);
					}
					else if(result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the current playlist is replaced and
						// announced, and only then saved; the status goes from EXPANDED to SAVING
						// to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(result);
						
						if(result != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							intent1.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intent1);
						}
						
						if(saveAfterExpanding)
							savePlaylist(result, filename);
					}
					else {
						// A build that returns null without being cancelled counts as a failure.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, serviceId);
					}
				}
				else {
					// With no current playlist the error broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// SAVING is recorded here so the status changes even before savePlaylist checks
				// its arguments.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so it can stop work that the
			// worker thread is still doing; the flag stays set for the rest of this instance's
			// life.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The base class queues every intent for onHandleIntent, the cancel intent too, which that
		// method then ignores.
		return 		super.onStartCommand(intent, flags, startId);
	}
}
