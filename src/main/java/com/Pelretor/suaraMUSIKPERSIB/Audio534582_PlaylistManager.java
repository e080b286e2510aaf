/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * intent action. Load reads a file through Playlist.PlaylistLoader and stores the result as the
 * static current playlist. Expand builds a new playlist from four resource string arrays plus the
 * current playlist's metadata, and save writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can check
 * progress through the static helpers; cancel intents are caught earlier, in onStartCommand.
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

public class Audio534582_PlaylistManager extends IntentService {
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX=
		"com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.";
    private static final String LOAD_PLAYLIST_ACTION=PLAYLIST_MANAGER_ACTION_PREFIX+"action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION=PLAYLIST_MANAGER_ACTION_PREFIX+"action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION=PLAYLIST_MANAGER_ACTION_PREFIX+"action.SAVE";
    private static final String CANCEL_ACTION=PLAYLIST_MANAGER_ACTION_PREFIX+"action.CANCEL";
    private static final String EXTRA_PREFIX="com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.";
    private static final String FILES_RES_ID=EXTRA_PREFIX+"FILES_RES_ID";
    private static final String TITLES_RES_ID=EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID=EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    static final String FILENAME=EXTRA_PREFIX+"FILENAME";
    private static final String SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String STATUS=EXTRA_PREFIX+"STATUS";
    static final String MAX_AGE_MILLISECS=EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID=EXTRA_PREFIX+"PLAYLIST_ID";
    
    static final String PLAYLIST_MANAGER_BROADCAST_PREFIX=
    	PLAYLIST_MANAGER_ACTION_PREFIX+"broadcast.";
    static final String PLAYLIST_LOADED=PLAYLIST_MANAGER_BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED=PLAYLIST_MANAGER_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED=PLAYLIST_MANAGER_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED=PLAYLIST_MANAGER_BROADCAST_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_ERROR=PLAYLIST_MANAGER_BROADCAST_PREFIX+"ERROR";
    
    /**
     * The loader, expander, status and cancel flag are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent uses them on the worker thread,
     * and a cancel must be seen by that thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single intent and service instance within the process;
     * load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by onStartCommand when a cancel intent arrives.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
	
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio534582_PlaylistManager(){
    	super(Audio534582_PlaylistManager.class.getSimpleName());
    };
    
    /**
     * A max age of 0 is stored explicitly, which loadPlaylist treats as accepting a file of any
     * age, so intents built here skip the 24-hour default that onHandleIntent applies when the
     * extra is absent.
     */
    static Intent createLoadIntent(final Context context,final String filename) {
    	Intent intent=new Intent(LOAD_PLAYLIST_ACTION,null,context,
    			Audio534582_PlaylistManager.class);
    	intent.putExtra(FILENAME,filename);
    	intent.putExtra(MAX_AGE_MILLISECS,0l);
    	return intent;
    }
    /**
     * Returns the playlist only when the load finishes without cancel or failure and the file's
     * timestamp is young enough; otherwise it returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename,final long maxAgeMS) {
        loader=new Playlist.PlaylistLoader();
        Playlist playlist=null;
        if(loader!=null){
        	try {
        		// The start time is taken before loading, so the age is measured from when the
        		// request began rather than from when reading ended.
        		final long start=System.currentTimeMillis();
				loader.load(this,filename);
				if(!loader.isCancelled()&&!loader.isFailed()){
					final long age=start-loader.timestamp;
					// Example: with maxAgeMS 86,400,000 and a timestamp two hours before start,
					// the age is 7,200,000, which is in range, so the playlist is read; a
					// timestamp later than start gives a negative age and counts as stale.
					if(maxAgeMS<=0||(age>=0&&age<=maxAgeMS)){
						playlist=loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so any component with a context can query it without holding the
     * service; it returns UNKNOWN if nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus status=PlaylistStatus.UNKNOWN;
    	final SharedPreferences sp=context.getSharedPreferences(
                "com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager",Context.MODE_PRIVATE);
    	if(sp!=null&&sp.contains("STATUS")){
    		status=PlaylistStatus.valueOf(sp.getString("STATUS",
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist=playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * before anything is written.
	 */
	private void savePlaylist(final Playlist playlist,final String filename) {
		if(playlist==null||filename==null||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
    	// Keeping the save loader in the shared field, with status SAVING, lets onDestroy see a
    	// save in progress and leave it running.
    	loader=new Playlist.PlaylistLoader(playlist);
    	if(loader==null) {
    		return;
    	}
    	try {
			loader.save(this,filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent=new Intent();
	  		intent.setAction(PLAYLIST_SAVED);
	  		intent.addCategory(Intent.CATEGORY_DEFAULT);
	  		intent.putExtra(FILENAME,filename);
	  		broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
    	
    }
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before
	 * this thread sends the broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status=status;
    	final SharedPreferences sp=getSharedPreferences(
                "com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager",Context.MODE_PRIVATE);
    	if(sp!=null){
    		final SharedPreferences.Editor editor=sp.edit();
    		if(editor!=null){
    			editor.putString("STATUS",status.name());
    			editor.commit();
    		}
    	}
	}
	/**
	 * The current status name is included, so receivers can tell which failure or cancellation
	 * caused the error; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,final String playlistID) {
  		final Intent intent=new Intent();
  		intent.setAction(BROADCAST_ERROR);
  		intent.addCategory(Intent.CATEGORY_DEFAULT);
  		intent.putExtra(STATUS,status.name());
  		if(filename!=null){
  			intent.putExtra(FILENAME,filename);
  		}
  		if(playlistID!=null){
  			intent.putExtra(PLAYLIST_ID,playlistID);
  		}
  		broadcastManager.sendBroadcast(intent);	
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast helper can
		// rely on this manager.
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		if(status!=PlaylistStatus.SAVING && loader!=null && 
				(loader.isPending() || loader.isRunning())){
			// cancel the load task, but let a save in progress complete
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if(expander!=null && (expander.isPending()||expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action=intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
            	// already reports true while this intent is being validated.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename=intent.getStringExtra(FILENAME);
            	// default max age: 24 hours
            	final long maxAgeMS=intent.getLongExtra(MAX_AGE_MILLISECS,24*60*60*1000);
            	if(filename==null||"".equals(filename)){
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename,null);
            		return;
            	}
            	Playlist playlist=loadPlaylist(filename,maxAgeMS);
            	// Cancellation is checked first and wins even when a playlist was read, so a
            	// loaded result is dropped and CANCELLED_LOADING is reported; a cancelled expander
            	// left from an earlier expand also counts.
            	if(cancelled||(loader!=null && loader.isCancelled())||
            			(expander!=null && expander.isCancelled())){
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename,null);
            	}else if(playlist!=null){
            		if(playlist!=null){
                		final Intent intent2=new Intent();
                  		intent2.setAction(PLAYLIST_LOADED);
                  		intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  		// The current playlist is replaced before the broadcast, so receivers
                  		// calling getCurrentPlaylist get the new one.
                  		setCurrentPlaylist(playlist);
                  		intent2.putExtra(FILENAME,filename);
                  		intent2.putExtra(PLAYLIST_ID,playlist.id);
                  		broadcastManager.sendBroadcast(intent2);
                	}
                }else {
                	final Intent intent2=new Intent();
                	intent2.setAction(PLAYLIST_NOT_LOADED);
                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
                	// see LOADING when the loader was cancelled or failed without an exception.
                	intent2.putExtra(STATUS,status.name());
                	intent2.putExtra(FILENAME,filename);
                	broadcastManager.sendBroadcast(intent2);
                }
                
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist=getCurrentPlaylist();
            	if(playlist==null){
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,null);
            		return;
            	}
            	Playlist expandedPlaylist=null;
            	final String playlistID=playlist.id;
            	// A missing extra leaves the id at 0, which is not a valid resource id, so
            	// getStringArray would throw Resources.NotFoundException.
            	final int filesResId=intent.getIntExtra(FILES_RES_ID,0);
            	final int titlesResId=intent.getIntExtra(TITLES_RES_ID,0);
            	final int descriptionsResId=intent.getIntExtra(DESCRIPTIONS_RES_ID,0);
            	final int trackTypesResId=intent.getIntExtra(TRACK_TYPES_RES_ID,0);
            	final String filename=intent.getStringExtra(FILENAME);
            	// Saving needs the flag and a non-empty filename; a null filename still passes
            	// this test, and savePlaylist then rejects it with ERROR_SAVING.
            	final boolean save=(!"".equals(filename) &&
            			intent.getBooleanExtra(SAVE_AFTER_EXPANDING,false));
            	if(cancelled){
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null,playlist.id);
        			return;
            	}
            	else if(playlist!=null){
            		final Resources resources=getResources();
            		if(resources!=null){
            			// the PlaylistExpander will be used to check whether the user
            			// cancelled the expansion, so it needs to be declared as a
            			// member (not a local) variable
            			expander=new Playlist.PlaylistExpander(playlist.id,playlist.name);
            			if(expander!=null){
			            	final String[]files=resources.getStringArray(filesResId);
			            	final String[]titles=resources.getStringArray(titlesResId);
			            	final String[]descriptions=
			            		resources.getStringArray(descriptionsResId);
			            	final String[]trackTypes=resources.getStringArray(trackTypesResId);
			            	// The id and name go to the constructor, and the remaining metadata is
			            	// copied here so the expanded playlist keeps the current playlist's
			            	// details.
			            	expander.description=playlist.description;
			            	expander.author=playlist.author;
			            	expander.genre=playlist.genre;
			            	expander.imageUrl=playlist.imageUrl;
			            	expander.ownerClassName=playlist.ownerClassName;
			            	expandedPlaylist=expander.addTracks(files,titles,descriptions,
			            			trackTypes).build();
		            	}
            		}
            	}
            	// If the expander was cancelled while building, the result is discarded and
            	// CANCELLED_EXPANDING is reported.
            	if(expander==null || !expander.isCancelled()){
					if(expandedPlaylist!=null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
			            if(expandedPlaylist!=null) {
		                	final Intent intent2=new Intent();
		                	intent2.setAction(PLAYLIST_EXPANDED);
		                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(expandedPlaylist);
		                	intent2.putExtra(PLAYLIST_ID,expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(intent2);
		                }
						// The save runs after the EXPANDED broadcast, so listeners next see status
						// move through SAVING to SAVED or ERROR_SAVING.
						if(save){
	                		savePlaylist(expandedPlaylist,filename);
	                	}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
	            	}
				}
            	else {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null,playlistID);
            	}
            }
            else if(SAVE_PLAYLIST_ACTION.equals(action)){
            	// SAVING is set here and again inside savePlaylist, which also handles a missing
            	// current playlist or filename.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(),intent.getStringExtra(FILENAME));
            }
            else if(CANCEL_ACTION.equals(action)) {
            	// handled by onStartCommand
            }
        }
    }
    @Override
	public int onStartCommand(final Intent intent,final int flags,final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work; stopSelf then leads to onDestroy.
		if(intent!=null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled=true;
			if(loader!=null) {
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here and later reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent,flags,startId);
	}
}
