/*
 * An IntentService that runs playlist load, expand and save requests on its worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. The intent's action picks a
 * branch in onHandleIntent. Load reads a file through PlaylistLoader. Expand rebuilds the current
 * playlist from four string-array resources through PlaylistExpander and can then save it. Save
 * writes the current playlist through a new PlaylistLoader. The resulting playlist is kept in a
 * static field that callers share, and each status change is written to private shared preferences
 * so getStatus can read it from any context. A cancel intent is caught in onStartCommand on the
 * main thread, which sets a volatile flag and cancels whichever loader or expander is in flight.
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
import com.Pelretor.suaraMUSIKPERSIB.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist-related services such as loading, expanding and saving to
 * and from arbitrary files.
 *
 * The work is carried out in a separate thread, as these services can take a
 * lot of time to complete.  Furthermore, each of these services can be
 * cancelled at any time.
 */
public class Audio534579_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager";
	/**
	 * Extras use a different prefix from actions, so receivers must read them through these
	 * constants rather than by building the names from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so receivers must register with
	 * it to get them.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance. A successful load or expand replaces it,
	 * and save and expand read it as their source.
	 */
	private static Playlist currentPlaylist;

	// Last status set by this service; it is also persisted to the shared
	// preferences so that it can be queried through getStatus.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Never reset within an instance, so a load handled after a cancel reports CANCELLED_LOADING
	 * and an expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Audio534579_PlaylistManager()
	{
		super("Audio534579_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN until setStatus has written a value at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The zero age turns off the staleness check in loadPlaylist, because that check only runs
	 * when the age is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio534579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero age must be used so that the playlist is forced to be reloaded,
		// regardless of how old it really is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Support cancellation from within onStartCommand, in order to cancel
		// any other commands waiting in the queue.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs before the intent is queued, so the flag and the cancel requests reach a
			// worker that may be in the middle of a load or expansion.
			cancelled = true;
			if(loader != null)
				loader.state = LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		String playlistId;
		Playlist playlist;
		Playlist source;
		Resources resources;
		Intent replyIntent;

		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only to intents without the extra, and it leaves the age
				// check active.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Both the flag and the loader's own state are checked, because onStartCommand
					// and onDestroy cancel the loader directly.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if(playlist != null)
					{
						if(playlist != null)
						{
							replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							replyIntent.putExtra(EXTRA_FILENAME, filename);
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}
					}
					else
					{
						// The status extra holds whatever loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported a
						// failure.
						replyIntent = new Intent();
						replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						replyIntent.putExtra(EXTRA_STATUS, status.name());
						replyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(replyIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot keeps one source for the whole expansion, even if
				// setCurrentPlaylist is called meanwhile.
				source = currentPlaylist;
				if(source != null)
				{
					playlistId = source.id;
					// Callers must supply all four ids. With the default 0, getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because only the empty string is excluded.
					// If the flag is set, savePlaylist then reports ERROR_SAVING. Example:
					// filename null and flag true gives saveAfterExpanding true.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					playlist = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						resources = getResources();
						if(resources != null)
						{
							// The expander is stored in the field before addTracks runs, so a
							// cancel from onStartCommand can reach it during the build.
							expander = new PlaylistExpander(source.id, source.name);

							if(expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The id and name go in through the constructor. The remaining
								// metadata is copied so the expanded playlist keeps the source's
								// details.
								expander.description = source.description;
								expander.language = source.language;
								expander.genre = source.genre;
								expander.homepage = source.homepage;
								expander.ownerClassName = source.ownerClassName;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is tested before the result, so a build cancelled partway
					// reports CANCELLED_EXPANDING even when build returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							replyIntent = new Intent();
							replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the optional save, so both
							// this reply and any later ACTION_SAVE use the expanded playlist.
							currentPlaylist = playlist;
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(replyIntent);
						}

						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or a missing or empty filename, savePlaylist ends in
				// ERROR_SAVING and an error broadcast.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write in progress is not
		// cancelled. An expander is cancelled whenever it is pending or running.
		if(!(status == PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration is not counted in
				// the file's age.
				long when = System.currentTimeMillis();
				loader.load(this, filename);

				if(loader.isCancelled() || loader.isFailed()) // Load is cancelled.
					return playlist;

				// A negative delta (timestamp in the future) counts as stale too.
				long deltaMillisecs = when - loader.timestamp;
				// Example: maxAge 1000, when 5000, timestamp 3500 gives a delta of 1500, which is
				// over 1000, so the status becomes STALE and null is returned. With a timestamp of
				// 6000 the delta is -1000, which is also stale.
				if(maxAgeMillisecs > 0L && (deltaMillisecs < 0L || deltaMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent checks for cancellation, so it can
				// receive a playlist whose load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException exception)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if(playlist != null && filename != null && !"".equals(filename))
		{
			// Set here as well as in the save branch, because the expand path calls this method
			// directly.
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets a cancel from onStartCommand set this saving loader's
			// state too.
			loader = new PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent replyIntent = new Intent();
				replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				replyIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(replyIntent);
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				error = true;
			}
		}
		else
			error = true;

		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns on the worker thread, getStatus in other
	 * components reads the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers must call setStatus before this
		// method. The filename and id extras are added only when they are non-null.
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			replyIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(replyIntent);
	}
}
