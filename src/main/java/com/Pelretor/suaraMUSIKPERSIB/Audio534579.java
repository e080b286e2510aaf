package com.Pelretor.suaraMUSIKPERSIB;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements PlaylistAdapter's row click and row context-menu callbacks, which onItemClick and
 * onCreateContextMenu receive with the row position. It also implements View.OnClickListener for
 * the control-bar buttons that onCreate wires to it.
 */
public class Audio534579 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable passes this activity and the
	 * "material" key to it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getThemeColor. It is passed to
	 * AppInfo.getAppName when a share text falls back to the app name.
	 */
	int themeColor = -1;
    /**
     * On every cache service connection, the records in "audio_cache.dat" are merged in and the
     * service is then switched to this file, so this screen keeps its own cache records.
     */
    private static final String CACHE_FILENAME = "Audio534579_cache.dat";
	/**
	 * Every load, save and expand request to the playlist manager names this file, and
	 * CONTEXT_MENU_CACHE_PLAY passes it to createLoadIntent, so all of them address the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio534579_playlist.json";
	/**
	 * Menu group ids. onCreateContextMenu and addCacheMenuItems add each entry with one of these
	 * as its group and the row position as its item id, and onContextItemSelected switches on the
	 * group, so the values must stay distinct from one another.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_CACHE_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;
	private static final int CONTEXT_MENU_PLAY_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY_TRACK = 15;
	/**
	 * Permission request codes, kept in pendingRequestCode and matched in
	 * onRequestPermissionsResult. They share values with the menu groups above, but the two sets
	 * are used in different switches.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this code
	 * and then resumes the pending ringtone request.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog. GETTING_TRACK_INFO_DIALOG is the progress dialog whose
	 * preparation starts a metadata fetch; TRACK_INFO_DIALOG is shown from showTrackInfo once a
	 * fetch reports back.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Maximum age handed to the playlist manager on load: 86,400,000 ms is 24 × 60 × 60 × 1000,
	 * one day. onCreate passes 0 instead while track info state is being restored.
	 */
	static final long REFRESH_INTERVAL_MILLISECS = 86400000L;
	/**
	 * Toolbar background colour from onToolbarSwatchReady, also painted onto the music_controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * -1 in this field and in pendingRequestTrack means no permission request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused after that, so a new mode message replaces the
	 * text of the same toast instead of adding another one.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours until applyThemeColors replaces them; it is called at the end of
	 * onCreate and from onToolbarSwatchReady. The shuffle and repeat indicators read both fields.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, and bindRequested turns true as soon as
	 * bindService is called. onStart binds only when both are false, playTrack binds when
	 * serviceBound is false, and onStop unbinds when either is true and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString( R.string.Audio534579_activity_title );
    }
	
	private static final String EVENT_TYPE_PREFIX_AUDIO = "Audio";

	/**
	 * Yields "Audio".toLowerCase() + "_event", which is "audio_event".
	 */
	private static String getEventPrefix()
	{
		return EVENT_TYPE_PREFIX_AUDIO.toLowerCase() + "_event";
	}

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives an
	 * unbind in onStop; each use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Root view of the info dialog, inflated anew each time onCreateDialog builds
	 * TRACK_INFO_DIALOG. onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Contents of the info dialog. showTrackInfo fills them, onSaveInstanceState stores them and
	 * onCreate restores them, so a recreated dialog shows the same text at the same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown,
	 * cleared when the fetch reports back, fails or is cancelled, and saved as "GettingTrackInfo"
	 * so onCreate can tell that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch. It is cancelled with interruption when its progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in onPrepareDialog: when they are equal, the stream is not
	 * queried and empty metadata is shown. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Each flag decides whether its context menu entry is added, and is checked again when that
	 * entry is picked.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	/**
	 * When true, onCreateOptionsMenu keeps the share item and shows it as an action; when false,
	 * it removes the item.
	 */
	private boolean showShareOption = true;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
	 * comes from the manager service, the refresh action is shown, onStop saves the playlist and
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist. onCreate clears it,
	 * and refreshPlaylistAdapter and onServiceConnected consume it.
	 */
	private boolean startPlaybackPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean nonConfigRetained;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item whose action view is expanded to show progress. It is null before the menu
	 * is built and when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made while refreshItem was null; onCreateOptionsMenu replays
	 * it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action belongs in the menu. It follows playlistExpandable and is saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * True while the info dialog is up; its OK button and its cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. A manager broadcast or onServiceConnected (which adopts the
	 * service's own object) can replace it, so other code must not hold on to an older reference.
	 */
	private Playlist playlist;
	/**
	 * Obtained from the cache binder. It is used from the main thread and also by CacheSyncTask in
	 * the background.
	 */
	private AudioCacheService cacheService;
	private AudioCacheApi cacheServiceHandle;
	/**
	 * Started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
	 * absent. It is reset to -1 once used, so the request fires only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Class names of the possible parent screens, read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * True only when both references are set and the service holds the same playlist by isSameAs.
     * Play-state broadcasts, prev and next, seeking and the pause button all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return ( ( audioService != null ) && ( playlist != null ) && ( playlist.isSameAs( audioService.getPlaylist() ) ) );
    }

    /**
     * Cached view lookups: each setter looks its view up only while the field is null. onStop
     * clears seekBar and trackTitleView, and playTrack clears trackTitleView, which forces a fresh
     * lookup.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitle. Several places compare it with the no_track string to
	 * tell whether a status or error text is showing that a service title should not simply
	 * overwrite.
	 */
	private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink. The blinker runnable shows the time when this is true and hides it
     * otherwise, then flips the value.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity, so work posted to it runs on the main thread after the
     * current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Builds the share text for an item and wraps it in the listening_to format. With a title, the
     * album, artist and year follow in brackets in that order, separated by commas, and live
     * streams append a space and their uri. Example: title "Intro", no album, artist "Band" and
     * year "1999" give "Intro (Band, 1999)". A null item formats an empty string.
     */
    private String buildNowPlayingText( AudioItem item )
    {
    	String nowPlayingText = "";

    	if ( item != null )
    	{
    		String trackTitle = item.title;
    		boolean hasTitle = ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) );

    		if ( hasTitle )
    		{
    			nowPlayingText = trackTitle;
	    		boolean hasAlbum = ( ( item.album != null ) && ( item.album.length() > 0 ) );
	    		boolean hasArtist = ( ( item.artist != null ) && ( item.artist.length() > 0 ) );
	    		boolean hasYear = ( ( item.year != null ) && ( item.year.length() > 0 ) );
	    		boolean hasAny = ( hasAlbum || hasArtist || hasYear );

	    		if ( hasAny )
	    		{
	    			nowPlayingText += " (";

	    			if ( hasAlbum )
	    			{
	    				nowPlayingText += item.album;

	    				if ( hasArtist )
	    				{
	    					nowPlayingText += ", " + item.artist;

	    					if ( hasYear )
	    						nowPlayingText += ", " + item.year;
	    				}
	    					else
	    				{
	    					if ( hasYear )
	    						nowPlayingText += ", " + item.year;
	    				}
	    			}
	    				else
	    			{
	    				if ( hasArtist )
	    				{
	    					nowPlayingText += item.artist;

	    					if ( hasYear )
	    						nowPlayingText += ", " + item.year;
	    				}
	    					else
	    				{
	    					if ( hasYear )
	    						nowPlayingText += item.year;
	    				}
	    			}

		    		nowPlayingText += ")";
	    		}
	    		
	    		// Live streams get their uri after the bracketed part; since a title exists on
	    		// this path, the space before the uri is always added.
	    		boolean isShoutcast = item.type.isLiveStream();
	    		
	    		if ( isShoutcast )
	    		{
	    			if ( nowPlayingText.length() > 0 )
	    				nowPlayingText += " ";

    				nowPlayingText += item.uri;
	    		}
    		}
    		else
    		{
		    	// Without a title nothing else is added, not even for live streams: the text is
		    	// just the uri, or empty when the uri is missing.
		    	String audioPath = item.uri;

    			if ( ( audioPath != null ) && ( audioPath.length() > 0 ) )
    				nowPlayingText = item.uri;
    		}
    	}

		return getString( R.string.listening_to, nowPlayingText );
    }

	/**
	 * Asks the playlist manager service to expand the resource arrays into a full playlist. An
	 * empty playlist with this screen's id, current modes and owner class is published through
	 * setCurrentPlaylist. The EXPAND request then carries the array resource ids and the file
	 * name, and asks for a save afterwards. A PLAYLIST_EXPANDED broadcast, or an ERROR broadcast
	 * with status ERROR_EXPANDING, stops the progress animation started here.
	 */
	private void expandPlaylist()
    {
		Intent intent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.action.EXPAND",
									null,
									getApplicationContext(),
									Audio534579_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		
		// Same id as the playlist that onCreate builds directly from resources.
		expander.id = "Audio534579/playlist_975442_417767_534579";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		
		Playlist newPlaylist = expander.build();
    	
    	Audio534579_PlaylistManager.setCurrentPlaylist( newPlaylist );

    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534579_track_files );
    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534579_track_titles );
    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534579_track_descriptions );
    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534579_track_types );
    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
    	// Requests a save after expanding. The PLAYLIST_EXPANDED handler, unlike the
    	// PLAYLIST_LOADED one, does not call savePlaylist.
    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

    	startService( intent );
    	startRefreshAnimation();
    }
	
	/**
	 * Turns the playlist manager's local broadcasts into screen state. LOADED and EXPANDED install
	 * the manager's current playlist, NOT_LOADED starts an expansion, and ERROR stops the progress
	 * animation only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
	    	if ( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
	    	{
				// Evaluated before the field is replaced, so it compares the service with the
				// playlist this screen showed until now. It is true when the service has no
				// playlist or holds that one.
				boolean startPlayback = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is read from the manager's static holder, not from the
				// intent.
				Playlist newPlaylist = Audio534579_PlaylistManager.getCurrentPlaylist();
	    		
		    	if ( newPlaylist != null )
		    	{
		    		playlist = newPlaylist;
		    		// The modes from preferences win over whatever the stored playlist carried.
		    		playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
		    		// Runs while the service still holds its old list, so the current track can be
		    		// located in the new one before the service's list is replaced.
		    		syncServicePlaylist( playlist );
		    		refreshPlaylistAdapter();
		    		updateShuffleIndicator( getShuffleMode() );
		    		updateRepeatIndicator( getRepeatMode() );
		    		// Writes the loaded list back through the manager; the PLAYLIST_SAVED
		    		// broadcast that follows has an empty handler.
		    		savePlaylist();
		    		
		    		if ( startPlayback )
		    		{
		    			audioService.setPlaylist( playlist );
		    			audioService.errorCount = 0;
		    		}
		    		
		    		updateUiFromService();
		
			    	if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
			    	{
					    // While we're paused we need to blink the current time.
					    if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					    {
					        if ( blinker != null )
					            blinker.start();
					    }
			    	}
		    	}
	    	}
				else
	    	if ( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
	    	{
	    		// A NOT_LOADED reply leads straight to an expansion request.
	    		expandPlaylist();
	    	}
	    		else
	    	if ( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
	    	{
				// Same installation as the LOADED branch, without the save, the redraw and the
				// blink restart.
				boolean startPlayback = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio534579_PlaylistManager.getCurrentPlaylist();
	    		
		    	if ( newPlaylist != null )
		    	{
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
		    		syncServicePlaylist( playlist );
		    		refreshPlaylistAdapter();
		    		updateShuffleIndicator( getShuffleMode() );
		    		updateRepeatIndicator( getRepeatMode() );
		    		
		    		if ( startPlayback )
		    		{
		    			audioService.setPlaylist( playlist );
		    			audioService.errorCount = 0;
		    		}
		    	}
		    	
	    		// Stopped even when the manager's holder is empty.
	    		stopRefreshAnimation();
	    	}
	    		else
	    	if ( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
	    	{
	    	}
	    		else
	    	if ( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.ERROR".equals( action ) )
	    	{
	    		// The status extra must name a PlaylistStatus constant; valueOf throws
	    		// IllegalArgumentException for any other non-null string.
	    		String statusText = intent.getStringExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS" );

	    		if ( statusText != null )
	    		{
	    			PlaylistStatus status = PlaylistStatus.valueOf( statusText );
	    			
	    			switch ( status )
	    			{
	    				case ERROR_SAVING:
	    				case ERROR_LOADING:
	    					break;
	    				case ERROR_EXPANDING:
				    		stopRefreshAnimation();
	    					break;
	    				default:
	    					break;
	    			}
	    		}
	    	}
		}
	}

	/**
	 * Registered for the ringtone service's result actions; both branches are empty, so these
	 * broadcasts change nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			
			if ( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
				else
			if ( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Mirrors the player's broadcasts on screen. Everything is dropped unless this screen's
	 * playlist is the one the service plays, so a service busy with another list leaves these
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

	    	if ( ! isPlayingCurrentPlaylist() )
	    		return;

    		if ( "com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals( action ) )
    		{
    			// STATE must name an AudioService.PlaybackState constant, or valueOf throws.
    			String stateText = intent.getStringExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.STATE" );
    			intent.getIntExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0 );
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );
    			
    			switch ( state )
    			{
    				// A new track is starting: show its title, the pause button and a zeroed
    				// position, and end any pause blinking.
    				case Preparing:
    					
    					if ( audioService != null )
    					{
    						setTrackTitle( audioService.getNowPlayingText() );
    					}
    					
    	    			updatePlayPauseButtons( true );
    	    			stopBlinking();
    	    			
    				    if ( seekBar != null )
    				    {
	    					seekBar.setProgress( 0 );
    				    }
    					
						setTimeCurrentText( "0:00" );

    					break;
    				// updateUiFromService also schedules progressUpdater, which keeps the seek bar
    				// moving while playing.
    				case Playing:
    					updateUiFromService();
	    	    		updatePlayPauseButtons( true );
	    	    		stopBlinking();
    					break;
    				// Paused: show the play button and blink the elapsed time.
    				case Paused:
    	    			updatePlayPauseButtons( false );

    				    if ( blinker != null )
    				    {
    				        blinker.start();
    				    }

    					break;
    				case Stopped:
    			    	// The field can be null after onStop, so the bar is looked up again before
    			    	// it is reset.
    			    	seekBar = ( seekBar != null ) ? seekBar : ( SeekBar ) findViewById( R.id.seekbar );

					    if ( seekBar != null )
					    {
						    seekBar.setProgress( 0 );
					    }
					    
    					setTimeCurrentText( "0:00" );
    	    			updatePlayPauseButtons( false );
			    		stopBlinking();
    					
    					// Any text other than no_track, whether a track title or an error, is
    					// cleared; no_track or a null statusText stays as it is.
    					if ( ( statusText != null ) && ( ! statusText.equals( getString( R.string.no_track ) ) ) )
    					{
    						setTrackTitle( "" );
    					}

    					break;
    				default:
		    			break;
    			}
    			
		    	// Rows show playback state, so every state change redraws the whole list.
		    	RecyclerView.Adapter adapter = playlistView.getAdapter();
		    			
		    	if ( adapter != null )
		    		adapter.notifyDataSetChanged();
    		}
    			else
    		if ( "com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals( action ) )
    		{
    	    	if ( seekBar != null )
    	    	{
    		    	// Moves the seek bar and the elapsed time to the reported position; a missing
    		    	// extra counts as 0.
    		    	int seekPosition = intent.getIntExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0 );
    		    	
    	    		seekBar.setProgress( seekPosition );
    				setTimeCurrentText( TimeFormatter.format( seekPosition ) );
    	    	}
    		}
    			else
    		if ( "com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
    		{
    	    	String nowPlayingText = intent.getStringExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT" );
    	    	
				// An empty or missing title shows no_track. A non-empty one is blanked only while
				// the service is stopped and some text other than no_track is showing.
				if ( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0) )
    	    	{
					nowPlayingText = getString( R.string.no_track );
    	    	}
    	    		else
    	    	{
					if ( audioService != null )
					{
					    // When stopped, keep our own status message instead of the new text.
						if ( ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) &&
							 ( statusText != null ) &&
							 ( ! statusText.equals( getString( R.string.no_track ) ) ) )
			    	    {
							nowPlayingText = "";
		    	    	}
					}
    	    	}
				
				setTrackTitle( nowPlayingText );
    		}
    			else
    		if ( "com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals( action ) )
    		{
    		}
    			else
    		if ( "com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals( action ) )
    		{
    	    	// The error text takes the title's place and, through setTrackTitle, becomes
    	    	// statusText. While the title view stays cached, updateUiFromService then leaves
    	    	// it in place.
    	    	String status = intent.getStringExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE" );
    	    	
				if ( status != null )
				{
					setTrackTitle( status );
				}
    		}
		}
	}

	/**
	 * Registered in onStart for the cache service's status actions; its body is empty, so these
	 * broadcasts cause no update here.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}
	
	/**
	 * Brings the cache service's records for this playlist in line with the disk and the player,
	 * off the main thread. Pinned items whose file is missing are unsaved, and DOWNLOADED items
	 * become saved or fall back to NONE. Queued items are queued again, stale playing marks become
	 * STOPPED, and the current track gets PAUSED, STREAMING or PLAYING. The result says whether
	 * any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask < Object, Object, Object >
	{
		/**
		 * Set by the cache connection before execute; every field read in doInBackground goes
		 * through it.
		 */
		Audio534579 activity;
		
		@Override
		protected final Object doInBackground( Object... params )
		{
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;

			if ( ( playlist != null ) && ( activity.cacheService != null ) )
			{
		    	// When caching is not allowed, every kept file counts as missing: pinned items are
		    	// unsaved and downloaded items drop back to NONE.
		    	boolean cachingAllowed = NetworkUtils.isCachingAllowed();
		    	boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
		    	
		    	if ( activity.audioService != null )
		    	{
			    	// Compared against the service's list, so only this screen's current track
			    	// gets a playing state.
			    	boolean isPlayingPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
			    	// When another playlist is playing, the item from AudioItem.empty() stands in
			    	// for the current one.
			    	AudioItem currentItem = ( isPlayingPlaylist ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    	int count = activity.playlist.size();
			    	
			    	// isCancelled is checked before each item, so the cancel in onStop ends the
			    	// walk between items.
			    	for ( int i = 0; ( i < count ) && ( ! isCancelled() ); ++i )
			    	{
			    		AudioItem item = activity.playlist.getItem( i );
			    		
			    		if ( item == null )
			    			continue;
			    		
			    		String filename = item.uri;
			    		boolean isCurrentItem = item.isSameAs( currentItem );
			    		
			    		if ( activity.cacheService.hasItem( filename ) )
			    		{
			    			CacheItem cacheItem = activity.cacheService.getItem( filename );
			    			
			    			// A pinned item whose cached file is missing, or any pinned item while
			    			// caching is off, is marked unsaved; a present file leaves the record
			    			// unchanged.
			    			if ( cacheItem.pinned )
			    			{
			    				boolean isDownloaded = ( cachingAllowed ) ? activity.isCachedFileAvailable( cacheItem.fileName ) : false;
			    				
			    				if ( isDownloaded == false )
			    				{
			    					activity.cacheService.setSaved( filename, false );
			    					cacheChanged = true;
			    				}
			    			}
			    				else
			    			if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
			    			{
			    				// A downloaded track.
			    				boolean isDownloaded = ( cachingAllowed ) ? activity.isCachedFileAvailable( cacheItem.fileName ) : false;
			    				
			    				// An unpinned DOWNLOADED item whose file exists is marked saved;
			    				// otherwise its state returns to NONE.
			    				if ( isDownloaded == true )
			    				{
			    					activity.cacheService.setSaved( filename, true );
			    					cacheChanged = true;
			    				}
			    					else
			    				{
			    					activity.cacheService.setState( filename, CacheItem.CacheState.NONE );
			    					cacheChanged = true;
			    				}
			    			}

			    			// Read from the record fetched above; the queued and playing checks
			    			// below apply whether or not the item is pinned.
			    			CacheItem.CacheState cacheState = cacheItem.state;
			    			
				            // When downloads are allowed, queued items are handed to the download
				            // queue again, except live streams and items that are not cacheable.
				            if ( downloadAllowed && ( cacheState == CacheItem.CacheState.QUEUED ) )
				            {
				            	if ( item.isCacheable() && ( ! item.type.isLiveStream() ) )
				            	{
					                // Queued.
					                activity.cacheService.queueDownload( item.uri );
				            	}
				            }
				            	else
			        		if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) ) && ( ! isPlayingPlaylist || ! isCurrentItem ) )
			        		{
			                    activity.cacheService.setState( filename, CacheItem.CacheState.STOPPED );
			                    cacheChanged = true;
			        		}
			    		}

			    		// The current track's state follows the player: paused gives PAUSED,
			    		// playing gives STREAMING or PLAYING depending on isStreaming, and a
			    		// stopped player leaves it unchanged. This runs even for items with no
			    		// cache record.
			    		if ( isPlayingPlaylist && isCurrentItem )
			    		{
		    				boolean notPlaying = activity.audioService.isPlaying() == false;
		    				
		    				if ( notPlaying )
		    				{
		        				if ( activity.audioService.isPaused() )
		        				{
									activity.cacheService.setState( filename, CacheItem.CacheState.PAUSED );
									cacheChanged = true;
		        				}
		    				}
		    					else
		    				{
		    					if ( activity.audioService.isStreaming() )
		    					{
									activity.cacheService.setState( filename, CacheItem.CacheState.STREAMING );
									cacheChanged = true;
			    				}
		    					else
		    					{
									activity.cacheService.setState( filename, CacheItem.CacheState.PLAYING );
									cacheChanged = true;
		    					}
		    				}
						}
			    	}
		    	}
		    	else
		    	{
			    	// Without a connected player only the file checks run; queued and playing
			    	// states are left untouched.
			    	int count = activity.playlist.size();
			    	
			    	for ( int i = 0; ( i < count ) && ( ! isCancelled() ); ++i )
			    	{
			    		AudioItem item = activity.playlist.getItem( i );
			    		
			    		if ( item == null )
			    			continue;
			    		
			    		String filename = item.uri;
			    		
			    		if ( activity.cacheService.hasItem( filename ) )
			    		{
			    			CacheItem cacheItem = activity.cacheService.getItem( filename );
			    			
			    			if ( cacheItem.pinned )
			    			{
			    				boolean isDownloaded = ( cachingAllowed ) ? activity.isCachedFileAvailable( cacheItem.fileName ) : false;
			    				
			    				if ( isDownloaded == false )
			    				{
			    					activity.cacheService.setSaved( filename, false );
				    				cacheChanged = true;
			    				}
			    			}
			    				else
			    			if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
			    			{
			    				// A downloaded track.
			    				boolean isDownloaded = ( cachingAllowed ) ? activity.isCachedFileAvailable( cacheItem.fileName ) : false;
			    				
			    				if ( isDownloaded == true )
			    				{
			    					activity.cacheService.setSaved( filename, true );
				    				cacheChanged = true;
			    				}
			    					else
			    				{
			    					activity.cacheService.setState( filename, CacheItem.CacheState.NONE );
				    				cacheChanged = true;
			    				}
			    			}
			    		}
			    	}
		    	}
		    }
			else
		    if ( activity.playlist != null )
		    {
		    }

			// Boxed result that onPostExecute casts back to Boolean.
			return new Boolean( cacheChanged );
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread after doInBackground. The list is redrawn only when a record
		 * changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute( Object result )
		{
			if ( ( isCancelled() == false ) && ( ( Boolean ) result ) && ( activity.playlistView != null ) )
			{
		    	RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Keeps the seek bar and elapsed time in step with the player once a second.
	 * updateUiFromService posts it first, and it reposts itself only while the service reports
	 * playing, so the chain ends on pause or stop. It also ends when seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
        	if ( audioService == null )
        		return;
        	
            if ( seekBar != null )
            {
	        	int seekPosition = audioService.getPosition();

				if ( seekPosition != -1 )
				{
					// It returns -1 when stopped.
					seekBar.setProgress( seekPosition );
					setTimeCurrentText( TimeFormatter.format( seekPosition ) );
				}
					else
				{
					seekBar.setProgress( seekPosition );
					// A stopped player shows 0:00.
					setTimeCurrentText( "0:00" );
				}
				
				if ( audioService.isPlaying() )
				{
					// Only repost if we're still playing.
					seekBar.postDelayed( progressUpdater, 1000 );
	            }
            }
        }
    };

	/**
	 * Sends the manager a LOAD request for the stored playlist file with a maximum age. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
	 */
	private void loadPlaylist( long maxAgeMillisecs )
    {
		Intent intent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.action.LOAD",
									null,
									this,
									Audio534579_PlaylistManager.class );
    	
		intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
		startService( intent );
    }
	
	/**
	 * Binds the current playlist to the list, creating the adapter on the first call and swapping
	 * its playlist afterwards. It then scrolls to the position savePlaybackState stored under
	 * "listIndex". When the service is connected, it honours a pending auto-play request, or else
	 * startPlaybackPending for track 0.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( playlistView == null )
			return;
		
    	if ( playlistView.getAdapter() == null )
    		playlistView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio534579 ) );
    		else
    	{
			PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();

			if ( adapter != null )
    			adapter.setPlaylist( playlist );
    	}
		
	    int scrollPosition = 0;
	    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
	    
	    if ( prefs != null )
	    {
	    	scrollPosition = prefs.getInt( "listIndex", 0 );
	    	
		    if ( layoutManager != null )
		    	layoutManager.scrollToPosition( scrollPosition );
	    }
	    
	    if ( ( playlist != null ) && ( audioService != null ) )
	    {
	    	if ( autoPlayTrack >= 0 )
	    	{
	    		// Playback has been requested via the "AutoPlayTrack" intent.
	    		boolean isPlayingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
	    		boolean stopped = audioService.isStopped();
	    		// Playback starts only when the service is stopped, or is paused on another
	    		// playlist. Example: if the service is paused on this playlist, or is playing
	    		// anything, nothing is started.
	    		boolean resume = ( stopped || ( audioService.isPaused() && ( ! isPlayingPlaylist ) ) );
	    		
	    		if ( resume )
	    		{
			    	playTrack( autoPlayTrack );
	    		}

		    	// Cleared even when nothing was started, so the intent's request is used only
		    	// once.
		    	autoPlayTrack = -1;
	    	}
	    		else
	    	if ( startPlaybackPending )
	    	{
	    		boolean isPlayingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
	    		boolean stopped = audioService.isStopped();
	    		boolean resume = ( stopped || ( audioService.isPaused() && ( ! isPlayingPlaylist ) ) );
	    		
	    		if ( resume )
	    		{
	    	    	playTrack( 0 );
	    		}
	    	}
	    	else
	    	{
	    		// With no request pending, there is nothing to clear.
	    		return;
	    	}
	
	    	startPlaybackPending = false;
	    }
	}

	/**
	 * Publishes the playlist through the manager's static holder, then asks the manager to save it
	 * under PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
    {
    	Intent intent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.action.SAVE",
    								null,
    								this,
    								Audio534579_PlaylistManager.class );
    	
		intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		Audio534579_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
    }

	/**
	 * A row tap starts the tapped track; negative positions, such as an adapter's no-position
	 * value, are ignored.
	 */
	@Override
	public final void onItemClick( int itemPosition )
	{
		if ( itemPosition < 0 )
			return;

		playTrack( itemPosition );
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Shuffle and repeat preferences live in this named file, unlike the scroll position, which
	 * getPreferences keeps in this activity's own file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.Pelretor.suaraMUSIKPERSIB." + "AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. The stored string must name a RepeatMode constant, or
	 * valueOf throws. The playlist, service and OFF fallbacks are reached only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		
		if ( prefs != null )
			mode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
				else
			if ( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
				else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" and
	 * defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		
		if ( prefs != null )
		{
			mode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}

		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
				else
			if ( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
				else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, shows it on
	 * the indicator, stores it, and shows status as a toast when non-empty. Turning shuffle on
	 * reshuffles this screen's list. The service's list is reshuffled only when it does not
	 * already have the same order, so a service holding the same object is shuffled only once.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String status )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
		
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = mode;
			
			if ( ( mode == Playlist.ShuffleMode.SHUFFLE ) && ( ( playlist == null ) || ( ! servicePlaylist.isSameOrder( playlist ) ) ) )
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator( mode );

		SharedPreferences prefs = getPrefs();
		
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit applies the change before returning, so onPrepareOptionsMenu and later
				// getShuffleMode calls read the new value.
				editor.commit();
			}
		}
		
		if ( ( status != null ) && ( status.length() > 0 ) )
			showToast( status );
	}

	/**
	 * SHUFFLE only recolours the current drawable with the accent colour; any other mode restores
	 * the plain shuffle icon in the icon colour.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode )
	{
		ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		
		if ( shuffleIndicator != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to this screen's playlist, updates the indicator,
	 * stores it under "REPEAT_MODE", and shows status when non-empty.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String status )
	{
		if ( audioService != null )
			audioService.setRepeatMode( mode );
		
		if ( playlist != null )
			playlist.repeatMode = mode;

		updateRepeatIndicator( mode );

		SharedPreferences prefs = getPrefs();
		
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( ( status != null ) && ( status.length() > 0 ) )
			showToast( status );
	}

	/**
	 * OFF and ALL_TRACKS share the repeat drawable and differ by tint; ONE_TRACK uses its own
	 * drawable in the accent colour.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode mode )
	{
		ImageView repeatIndicator = ( ImageView ) findViewById( R.id.indicator_repeat );
		
		if  ( repeatIndicator != null )
		{
			switch ( mode )
			{
				case OFF:
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

    /**
     * Label for a RingtoneManager type, used in error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
    	int stringResId = 0;
    	
    	switch ( ringtoneType )
    	{
    		case RingtoneManager.TYPE_RINGTONE:
    			stringResId = R.string.ringtone;
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			stringResId = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			stringResId = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
    	}
    	
    	return getString( stringResId );
    }

    /**
     * Reports whether the device has voice telephony, assuming true when no TelephonyManager is
     * returned. A PHONE_TYPE_NONE device neither sees the ringtone entry nor can set a ringtone.
     */
    private boolean hasVoiceTelephony()
    {
    	boolean has = true;
    	TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );
    	
    	if ( telephonyManager != null )
    	{
    		has = ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    	}
    	
    	return has;
    }

    @Override
    protected void setContentView()
    {
        // Layout for this screen; it holds the music_controls stub and the recycler that onCreate
        // looks up.
        setContentView( R.layout.audio_main );
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		// After the base class's delayed-load step, an ad is loaded into contentAdLayout.
		super.onDelayedAdLoad();
		
		AdHelper.loadAd( this,
							( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	}
	
    /**
     * On API 23 and later, changing system sounds needs the write-settings grant checked by
     * Settings.System.canWrite; earlier versions need no grant.
     */
    private boolean canWriteSettings()
    {
    	if ( Build.VERSION.SDK_INT >= 23 )
    	{
			return Settings.System.canWrite( this );
    	}

    	return true;
    }

    /**
     * Hands one row to SetRingtoneService. The checks run in order: external storage mounted,
     * playlist present, valid row, not a live stream, and, for the ringtone type, a device with
     * voice telephony. Each failure shows a long toast and sends nothing.
     */
    private void startSetRingtoneService( int position, int ringtoneType )
    {
    	Intent intent;
    	AudioItem item = null;
    	String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( playlist != null )
			{
		    	intent = new Intent( this, SetRingtoneService.class );
				
				if ( playlist.isValidIndex( position ) )
					item = playlist.getItem( position );
				
				if ( item != null )
				{
					String subdir = playlist.folder;
					
					if ( item.type.isLiveStream() )
					{
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
											getRingtoneTypeName( ringtoneType ) ),
										Toast.LENGTH_LONG ).show();
						return;
					}
					
					if ( ! hasVoiceTelephony() && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
					{
						Toast.makeText( this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG ).show();
						return;
					}
					
					intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", item );
			    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", subdir );
			    	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				}
					else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
				else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
			else
		{
			Toast.makeText( this,
							getString( R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName( ringtoneType ) ),
							Toast.LENGTH_LONG ).show();
		}
    }

    /**
     * True for a non-null value that differs from lastBadHtml; a null uri never counts as
     * different.
     */
    private boolean isDifferentFromLastHtml( String html )
    {
    	return ( ( html != null ) && ( ! html.equals( lastBadHtml ) ) );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers dismissal with back.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
    	new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Stores the request first, because the dialog buttons and onRequestPermissionsResult read it
     * later. If the storage permission is already granted, the action runs at once and the pending
     * values are cleared. Otherwise a rationale dialog or the system request follows, and the
     * action runs in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet( int requestCode, int position )
    {
    	pendingRequestCode = requestCode;
    	pendingRequestTrack = position;
    	
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
	    {
		    // Permission has already been granted
		    switch ( requestCode )
		    {
		    	case REQUEST_SET_RINGTONE:
		    		startSetRingtoneService( position, RingtoneManager.TYPE_RINGTONE );
		    		break;
		    	case REQUEST_SET_NOTIFICATION:
		    		startSetRingtoneService( position, RingtoneManager.TYPE_NOTIFICATION );
		    		break;
		    	case REQUEST_SET_ALARM:
		    		startSetRingtoneService( position, RingtoneManager.TYPE_ALARM );
		    		break;
		    }

			pendingRequestCode = -1;
		    pendingRequestTrack = -1;
	    }
	    	else
	    {
	        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
	        {
	            // Explain why the permission is needed before asking again.
	        	showConfirmDialog( getString( R.string.file_save_permission_request ),
        						   new DialogInterface.OnClickListener()
								   {
		                    		@Override
		                    		public void onClick( DialogInterface dialog, int which )
		                    		{
                                        switch ( which )
                                        {
                                            case DialogInterface.BUTTON_NEGATIVE:
            									pendingRequestCode = -1;
            								    pendingRequestTrack = -1;
            								    break;
                                            // Requests with pendingRequestCode, which still holds
                                            // requestCode, so the result lands in the matching
                                            // case of onRequestPermissionsResult.
                                            case DialogInterface.BUTTON_POSITIVE:
				                                // Request the permission.
				     	                        ActivityCompat.requestPermissions( Audio534579.this,
				     	                                                           new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				     	                                                           pendingRequestCode );
				     	                        break;
                                            default:
                                            	pendingRequestCode = -1;
            								    pendingRequestTrack = -1;
                                            	break;
                                        }
		                    		}
                               },
                               new DialogInterface.OnCancelListener()
							   {
	                    			@Override
	                    			public void onCancel( DialogInterface dialog )
	                    			{
		                    			pendingRequestCode = -1;
		        					    pendingRequestTrack = -1;
	                    			}
                               } );
	        }
	        	else
	        {
	            // The result is delivered to onRequestPermissionsResult().
	            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
	        }
	    }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package;
     * onActivityResult continues from there using the stored pending values. Any other button, or
     * a cancel, clears them.
     */
    private void requestWriteSettingsAndSet( int requestCode, final int position )
    {
    	pendingRequestCode = requestCode;
    	pendingRequestTrack = position;
    	
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				   		   new DialogInterface.OnClickListener()
						   {
                    		@Override
                    		public void onClick( DialogInterface dialog, int which )
                    		{
                                switch ( which )
                                {
                                	case DialogInterface.BUTTON_POSITIVE:
						    	    	Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						    	    							
						    	    	// Names this app's own package, so the settings screen
						    	    	// shows this app's grant.
						    	    	intent.setData( Uri.parse( "package:com.Pelretor.suaraMUSIKPERSIB" ) );
						    	    	startActivityForResult( intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS );
		            				    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
		            					pendingRequestCode = -1;
		            				    pendingRequestTrack = -1;
		                            	break;
                                }
                    		}
                       },
                       new DialogInterface.OnCancelListener()
					   {
            			@Override
            			public void onCancel( DialogInterface dialog )
            			{
                			pendingRequestCode = -1;
    					    pendingRequestTrack = -1;
            			}
                       } );
    }

    /**
     * Runs the stored ringtone action when the first grant result is granted; an empty result
     * array, which an interrupted request can return, counts as denial. The pending values are
     * cleared afterwards for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case REQUEST_SET_RINGTONE:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                	startSetRingtoneService( pendingRequestTrack, RingtoneManager.TYPE_RINGTONE );
                }

                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                	startSetRingtoneService( pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;
            }
            case REQUEST_SET_ALARM:
            {
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) )
                {
                	startSetRingtoneService( pendingRequestTrack, RingtoneManager.TYPE_ALARM );
                }

                break;
            }
            default:
            {
            	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

		pendingRequestCode = -1;
	    pendingRequestTrack = -1;
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	// Back from the write-settings screen: if the grant is now present, the storage step runs
    	// with the stored request; if not, the request is dropped. Every request code still
    	// reaches the base class.
    	switch ( requestCode )
    	{
    		case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
                {
                    if ( canWriteSettings() )
                    {
                    	if ( pendingRequestCode != -1 && pendingRequestTrack != -1 )
            				requestStoragePermissionAndSet( pendingRequestCode, pendingRequestTrack );
                    }
                    else
                    {
                    	pendingRequestCode = -1;
    				    pendingRequestTrack = -1;
                    }

                	break;
                }
    	}

    	super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Context menu entries carry the action in the group id and the row position in the item
        // id, so every case reads the row with getItemId. An item id of -1 skips the switch.
        if ( item.getItemId() != -1 )
        {
        	switch ( item.getGroupId() )
        	{
                case CONTEXT_MENU_CACHE_PLAY:
                    {
                    	// Downloads the row and plays it afterwards. A PLAY intent for
                    	// AudioService carries the track index, playlist id, manager prefix, title
                    	// and a PendingIntent for reloading the playlist. It is wrapped in a
                    	// PendingIntent and handed to the cache service as the autoplay action.
                    	if ( playlist != null )
                    	{
        			    	AudioItem audioItem = playlist.getItem( item.getItemId() );
        			    	boolean isAllowed = ( ( audioItem != null ) && audioItem.isCacheable() && ( ! audioItem.type.isLiveStream() ) );
        			        
        			        if ( isAllowed == true )
        			        {
            			    	// Plays after download.
    	                	    int requestCode = IdGenerator.next();
    	                	    
        	                    Playlist pl = playlist;
        	                    String trackTitle = audioItem.title;
        	                    
        					    Intent playIntent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY",
        					    								null,
        					    								this,
        					    								AudioService.class );
        						playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", item.getItemId() );
        						playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0 );
        						
        						if ( pl != null )
        							playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", pl.id );
        						
        					    playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX", Audio534579_PlaylistManager.getActionPrefix() );
        						
        						if ( ( trackTitle != null ) && ( ! trackTitle.isEmpty() ) )
        						{
        						    playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", trackTitle );
        						}
        						
        				    	Intent loadIntent = Audio534579_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
        				    	
        				    	// Each PendingIntent gets a fresh code from IdGenerator, because
        				    	// the system treats PendingIntents with equal intents and the same
        				    	// code as one.
        				    	playIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT",
        				    						 PendingIntent.getService( this,
        				    								 				   IdGenerator.next(),
        				    								 				   loadIntent,
        				    								 				   0 ) );

                    			PendingIntent resultIntent = PendingIntent.getService( this,
                    															       requestCode,
                    															       playIntent,
                    															       0 );
                    			
                    			if ( resultIntent != null )
                    			{
                    				// Without a bound cache service, the same request goes out as
                    				// a DOWNLOAD intent with AUTOPLAY set.
                    				if ( cacheService != null )
                    				{
    			                    	cacheService.download( audioItem.uri, false, true, resultIntent );
                    				}
                    					else
                    				{
    		                            Intent cacheIntent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD",
                    			            								 null,
                    			            								 getApplicationContext(),
                    			            								 AudioCacheService.class );

    		                            cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri );
    		            				cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true );
    		            				cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", resultIntent );
    	                    			startService( cacheIntent );
                    				}

                    				getEventPrefix();
                    				getActivityTitleForAnalytics();
                    			}
                    				else
                    			{
    			                    Toast.makeText( this,
    		                            				R.string.error_unable_to_start_audio_service,
    		                            				Toast.LENGTH_LONG ).show();
                    			}
        			        }
                    	}
                    }
                    return true;
                case CONTEXT_MENU_CACHE_DOWNLOAD:
                    {
                    	// Queues a download without autoplay: directly when the cache service is
                    	// bound, by intent otherwise. Live streams and non-cacheable rows are
                    	// skipped.
                    	if ( playlist != null )
                    	{
        			    	AudioItem audioItem = playlist.getItem( item.getItemId() );
        			    	boolean isAllowed = ( ( audioItem != null ) && audioItem.isCacheable() && ( ! audioItem.type.isLiveStream() ) );
        			        
        			        if ( isAllowed == true )
        			        {
        			        	if ( cacheService != null )
        			            {
        			        		cacheService.queueDownload( audioItem.uri );
        			            }
        			        		else
        			        	{
    		                		Intent cacheIntent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD",
    	       		                 								 null,
    	       		                 								 getApplicationContext(),
    	       		                 								 AudioCacheService.class );

				                	cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri );
				                	cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false );

				                	startService( cacheIntent );
				            	}
        			        }
                    	}
                    }
        			return true;
                case CONTEXT_MENU_CACHE_CANCEL:
                    {
                    	// Cancelling needs the bound cache service; without it nothing happens.
                    	if ( ( playlist != null ) && ( cacheService != null ) )
                    	{
                			AudioItem audioItem = playlist.getItem( item.getItemId() );
                			
                			if ( audioItem != null )
                			{
                		    	cacheService.cancelDownload( audioItem.uri );
                			}
                    	}
                    }
                    return true;
                case CONTEXT_MENU_CACHE_DELETE:
                    {
                    	// Deletes the kept copy, by a direct call when the service is bound and by
                    	// a DELETE intent otherwise.
                    	if ( playlist != null )
                    	{
		                	AudioItem audioItem = playlist.getItem( item.getItemId() );
		                	
		                	if ( audioItem != null )
		                	{
		                		if ( cacheService != null )
		                		{
		                			cacheService.deleteCached( audioItem.uri );
		                		}
		                			else
		                		{
				            		Intent cacheIntent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE",
		     							 						 null,
		     							 						 getApplicationContext(),
		     							 						 AudioCacheService.class );
		     		    	
		     				    	cacheIntent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri );
			                		startService( cacheIntent );
		                		}
		                	}
                    	}
                    }
                    return true;
	    		case CONTEXT_MENU_STOP:
	                {
	                	// Stop, pause and restart act only on the current row of the playlist the
	                	// service is playing. Before stopping, the error count is reset and auto
	                	// start is switched off.
	                	if ( ( audioService != null ) && ( playlist != null ) )
	                	{
	                		boolean isPlayingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
	                		boolean isAllowed = ( isPlayingPlaylist && playlist.isCurrentIndex( item.getItemId() ) );
	                		
	                		if ( isAllowed == true )
	                		{
	                			audioService.errorCount = 0;
	                			audioService.setAutoStart( false );
	                		    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
	                		}
	                	}
	                }
	    			
	    			return true;
				case CONTEXT_MENU_RESTART:
	                {
	                	if ( ( audioService != null ) && ( playlist != null ) )
	                	{
	                		// For the current track the player seeks to 0. For any row, the
	                		// cache's saved position is set to 0 when the cache service is bound.
	                		// If either happened, the list is redrawn.
	                		boolean restarted = false;
	                		boolean isPlayingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
	                		boolean isAllowed = ( isPlayingPlaylist && playlist.isCurrentIndex( item.getItemId() ) );
	                		
	                		if ( isAllowed == true )
	                		{
	                			audioService.errorCount = 0;
	                			audioService.setAutoStart( false );
	                			audioService.seekTo( 0 );

	                			if ( cacheService != null )
	    	                    {
	    	            			cacheService.setSavedPosition( playlist.getUri( item.getItemId() ), 0 );
	    	                    }

	                			restarted = true;
	                		}
	                    	else
	                    if ( cacheService != null )
	                    {
	    	            	cacheService.setSavedPosition( playlist.getUri( item.getItemId() ), 0 );
	    	            	restarted = true;
	                    }
	                	
	                		if ( restarted )
	                		{
    	                		RecyclerView.Adapter adapter = playlistView.getAdapter();
    	                
    	                		if ( adapter != null )
    	                			adapter.notifyDataSetChanged();
	                		}
	                	}
	                }
	    			
	    			return true;
	    	    case CONTEXT_MENU_PLAY_STREAM:
                case CONTEXT_MENU_PLAY_TRACK:
	                {
                    	// Both the resume entry and the play-kept-copy entry start the row through
                    	// playTrack.
                    	playTrack( item.getItemId() );
	                }
                	
	                getEventPrefix();
	                getActivityTitleForAnalytics();
		        	
		            return true;
					
				case CONTEXT_MENU_PAUSE:
	                {
	                	if ( ( audioService != null ) && ( playlist != null ) )
	                	{
	                		boolean isPlayingPlaylist = playlist.isSameAs( audioService.getPlaylist() );
	                		boolean isAllowed = ( isPlayingPlaylist && playlist.isCurrentIndex( item.getItemId() ) );
	                		
	                		if ( isAllowed == true )
	                		{
	                			audioService.errorCount = 0;
	                			audioService.setAutoStart( false );
	                		    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
	                		}
	                	}
	                }
	    			
	    			return true;
	                
	            case CONTEXT_MENU_TRACK_INFO:
	        		{
	        			// Stores the row and opens the progress dialog; onPrepareDialog then
	        			// starts the fetch for it.
	        			if ( playlist != null )
	        	    	{
	        	    		AudioItem audioItem = playlist.getItem( item.getItemId() );
	        				
		    				if ( audioItem != null )
		    				{
		    					if ( audioItem.type.isLiveStream() )
		    					{
		    					}
		    					
		    					trackInfoItem = audioItem;
		    					showDialog( GETTING_TRACK_INFO_DIALOG );
		    				}
	        	    	}
	        		}
	        		
	        		return true;
	        		
				case CONTEXT_MENU_SET_RINGTONE:
	        		{
	                    // The ringtone, notification and alarm entries first secure the
	                    // write-settings grant, then the storage permission, before
	                    // SetRingtoneService is started.
	                    if ( allowRingtone == true )
	                    {
	                    	if ( canWriteSettings() )
	                    		requestStoragePermissionAndSet( REQUEST_SET_RINGTONE, item.getItemId() );
	                    		else
	                    	{
	                    		requestWriteSettingsAndSet( REQUEST_SET_RINGTONE, item.getItemId() );
	                    	}
	                    }

	                    return true;
	        		}
	                
	            case CONTEXT_MENU_SET_NOTIFICATION:
	        		{
	                    if ( allowNotification == true )
	                    {
	                    	if ( canWriteSettings() )
	                    		requestStoragePermissionAndSet( REQUEST_SET_NOTIFICATION, item.getItemId() );
	                    		else
	                    	{
	                    		requestWriteSettingsAndSet( REQUEST_SET_NOTIFICATION, item.getItemId() );
	                    	}
	                    }

	                    return true;
	        		}
	                    
	            case CONTEXT_MENU_SET_ALARM:
	        		{
	                    if ( allowAlarm == true )
	                    {
	                    	if ( canWriteSettings() )
	                    		requestStoragePermissionAndSet( REQUEST_SET_ALARM, item.getItemId() );
	                    		else
	                    	{
	                    		requestWriteSettingsAndSet( REQUEST_SET_ALARM, item.getItemId() );
	                    	}
	                    }

	                    return true;
	        		}
	                    
	            case CONTEXT_MENU_SHARE:
	        		{
	                    Intent intent = null;
	                    
	                    // Shares the row's listening text as plain text, falling back to the app
	                    // name when the text is empty.
	                    if ( allowShare == true )
	                    {
				        	if ( playlist != null )
				        	{
				        		AudioItem audioItem = playlist.getItem( item.getItemId() );
				        		
				        		if ( audioItem != null )
				        		{
				    				String listeningTo = buildNowPlayingText( audioItem );
									
				    				if ( listeningTo.length() == 0 )
				    				{
				    					String appName = AppInfo.getAppName( this, themeColor );
				    					
				    					listeningTo = getString( R.string.listening_to, appName );
				    				}
				        			
				    				intent = new Intent( Intent.ACTION_SEND );
				    				intent.setType( "text/plain" );
				    				intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
				        		}
				        		else
				        		{
				    				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				        		}
				        	}
				        	else
				        	{
			    				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				        	}
				        
				        	if ( intent != null )
				        	{
		                        startActivity( intent );
				        	}
	                    }

	                    return true;
	        		}

	            default:
	            	return super.onContextItemSelected( item );
	        }
        }

        return super.onContextItemSelected( item );
    }
    
    /**
     * Starts a row in the service. The row becomes this screen's current index, the service takes
     * this playlist, and a PLAY intent with the index is sent. Without a service nothing plays. If
     * the service is not bound yet, it is bound with the same intent and onServiceConnected
     * redraws the screen instead.
     */
    private void playTrack( int position )
    {
    	if ( playlist != null )
			playlist.setCurrentIndex( position );

        PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();
		AudioItem audioItem = ( adapter != null ) ? adapter.getItem( position ) : null;

		if ( ( audioItem != null ) && ( audioService != null ) )
		{
	    	audioService.setPlaylist( playlist );
	    	audioService.errorCount = 0;
	    	audioService.setAutoStart( false );
			
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			
			intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", position );
					
			startService( intent );
			// The title view is looked up again on the next setTrackTitle, which also lets
			// updateUiFromService replace the title.
			trackTitleView = null;
			
			if ( ! serviceBound )
			{
	        	bindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			updateUiFromService();
		}
    }
    
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int position )
    {
    	// Builds a row's menu: a track info entry, the ringtone entries and share, then cache
    	// entries for cacheable rows that are not live streams. Rows outside the playlist get no
    	// entries.
    	if ( ( playlist != null ) && playlist.isValidIndex( position ) )
    	{
	    	AudioItem audioItem = playlist.getItem( position );
	
			if ( audioItem != null )
			{
			    menu.setHeaderTitle( audioItem.title );
	            menu.add( CONTEXT_MENU_TRACK_INFO,
	                      position,
	                      0,
	                      R.string.audio_context_menu_track_info );
			}
			    else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( allowRingtone && hasVoiceTelephony() )
			    menu.add( CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			if ( allowNotification )
                menu.add( CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			if ( allowAlarm )
                menu.add( CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( allowShare )
                menu.add( CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share );
			// Groups 11 to 19 act only on a remote file's row.
			if ( ( audioItem != null ) && audioItem.isCacheable() && ( ! audioItem.type.isLiveStream() ) )
			    addCacheMenuItems( menu, position, audioItem );
    	}
    }

    /**
     * Adds the cache and playback entries of a remote file's row, each where onContextItemSelected
     * acts on the row: download while the file is neither kept nor on its way, cancel while its
     * download waits or runs, delete while a kept copy exists; resume, pause, stop and replay while
     * it is the current track of this playlist in the service; play a kept copy otherwise.
     */
    private void addCacheMenuItems( ContextMenu menu, int position, AudioItem audioItem )
    {
        // Without a cache service or a record for the uri, the record from CacheItem.empty()
        // stands in.
        CacheItem cacheItem = ( ( cacheService != null ) && cacheService.hasItem( audioItem.uri ) ) ? cacheService.getItem( audioItem.uri ) : CacheItem.empty();
        boolean pending = ( cacheItem.state == CacheItem.CacheState.QUEUED ) || ( cacheItem.state == CacheItem.CacheState.DOWNLOADING );
        // isPlayingCurrentPlaylist guarantees that audioService is set, and the isPaused and
        // isPlaying calls below run only when current is true.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex( position );

        if ( ! cacheItem.pinned && ! pending )
        {
            menu.add( CONTEXT_MENU_CACHE_PLAY, position, 0, R.string.audio_context_menu_play_stream );
            menu.add( CONTEXT_MENU_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_cache_stream );
        }
        if ( pending )
            menu.add( CONTEXT_MENU_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_pending_cache );
        if ( current && audioService.isPaused() )
            menu.add( CONTEXT_MENU_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_paused_stream );
        if ( cacheItem.pinned && ! current )
            menu.add( CONTEXT_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_downloaded_stream );
        if ( current && audioService.isPlaying() )
            menu.add( CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause_playing_stream );
        if ( current )
        {
            menu.add( CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop_playing_stream );
            menu.add( CONTEXT_MENU_RESTART, position, 0, R.string.audio_context_menu_replay_stream );
        }
        if ( cacheItem.pinned )
            menu.add( CONTEXT_MENU_CACHE_DELETE, position, 0, R.string.audio_context_menu_delete_cache );
    }

    private void updatePlayPauseButtons( boolean playing )
    {
    	// Shows one of play and pause: pause only when playing is true and this screen's playlist
    	// is the service's.
    	boolean showPause = playing && isPlayingCurrentPlaylist();

    	// Toggle the pause/play buttons.
        playButton = ( playButton != null ) ? playButton : ( ImageButton ) findViewById( R.id.play );
        if ( playButton != null )
        {
		    if ( showPause )
		        playButton.setVisibility( View.GONE );
		        else
		    playButton.setVisibility( View.VISIBLE );
        }
        
        pauseButton = ( pauseButton != null ) ? pauseButton : ( ImageButton ) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
		    if ( showPause )
		        pauseButton.setVisibility( View.VISIBLE );
		        else
		    pauseButton.setVisibility( View.GONE );
        }
    }

    private boolean isCachedFileAvailable( String filename )
    {
    	// True when the cache service is bound and a file exists at the path it reports for the
    	// name; CacheSyncTask calls this off the main thread.
    	return ( cacheService != null ) && ( filename != null ) && ( filename.length() > 0 ) &&
    		   new File( cacheService.getCacheFilePath( filename ) ).exists();
    }

    // Carries the current track and player state over from the service's playlist to the new one.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
    	if ( ( audioService != null ) && ( newPlaylist != null ) )
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();

    		if ( servicePlaylist != null )
    		{
    			Playlist.logState();

    			// When the service's list differs from this screen's but counts as the same list
    			// as the new one by isSameAs, the service's current track is located in the new
    			// list, first by item and then by uri. Example: if the playing track sat at index
    			// 3 and is at index 5 in the new list, the index becomes 5. A service playing some
    			// other list returns untouched.
    			if ( ! servicePlaylist.isEqualTo( playlist ) )
    			{
    				if ( ! servicePlaylist.isSameAs( newPlaylist ) )
    					return;

    				int index = servicePlaylist.getCurrentIndex();

    				// The service's own index is trusted only if the item at that index is the one
    				// the service reports as current.
    				if ( ( index == -1 ) || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
    				{
    					AudioItem currentItem = audioService.getCurrentItem();

    					if ( currentItem != null )
    					{
    						index = newPlaylist.indexOf( currentItem );

    						if ( index == -1 )
    							index = newPlaylist.indexOfUri( currentItem.uri );
    					}
    						else
    					{
    						index = -1;
    					}
    				}

    				if ( newPlaylist.isValidIndex( index ) )
    					newPlaylist.setCurrentIndex( index );
    			}

    			// Also reached when the lists are equal: the new list takes the service's playback
    			// state and then replaces the service's list.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}

    		audioService.setPlaylist( newPlaylist );
    		audioService.errorCount = 0;
    	}
    }
    
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection the screen is redrawn, pause blinking resumes, and the playlists are
        // aligned. If the service holds a non-empty list that counts as the same, this screen
        // adopts the service's object; if it holds none or an empty one, it receives this screen's
        // list. A different non-empty list is left playing. Pending auto-play or start requests
        // are then served.
        @Override
        public void onServiceConnected( ComponentName component, IBinder binder )
        {
	    	audioService = ( AudioService ) ( ( ServiceBinder ) binder ).serviceRef.get();
		    serviceBound = true;
		    
	    	updateUiFromService();
	    	
	    	if ( ( audioService != null ) && isPlayingCurrentPlaylist() )
	    	{
			    // While we're paused we need to blink the current time.
			    if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			    {
			        if ( blinker != null )
			            blinker.start();
			    }
	    	}
			
			if ( ( playlist != null ) && ( audioService != null ) )
	    	{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean hasPlaylist = ( ( currentPlaylist != null ) && ( currentPlaylist.size() != 0 ) );
				
				if ( hasPlaylist )
				{
					// The service is already playing this playlist, so use its copy.
					if ( playlist.isSameAs( currentPlaylist ) )
					{
				    	playlist = currentPlaylist;
				    	audioService.errorCount = 0;
				    	audioService.setAutoStart( false );
						// The adapter is pointed at the adopted object, so the rows are drawn from
						// the service's list.
						PlaylistAdapter adapter = ( PlaylistAdapter ) playlistView.getAdapter();

						if ( adapter != null )
				    		adapter.setPlaylist( currentPlaylist );
					}
				}
					else
				{
					audioService.setPlaylist( playlist );
					audioService.errorCount = 0;
					audioService.setAutoStart( false );
				}

				if ( autoPlayTrack >= 0 )
				{
	    			playTrack( autoPlayTrack );
	    			autoPlayTrack = -1;
	    			startPlaybackPending = false;
				}
					else
				if ( startPlaybackPending )
				{
	    			playTrack( 0 );
	    			startPlaybackPending = false;
				}
	    	}
			
			updateShuffleIndicator( getShuffleMode() );
    		updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName component )
        {
	        // Only the flag is cleared; audioService keeps its reference.
	        serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connection, the cache records in "audio_cache.dat" are merged in before switching to
        // this screen's file, and a CacheSyncTask is started.
        @Override
        public void onServiceConnected( ComponentName component, IBinder binder )
        {
            cacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).serviceRef.get();
            cacheBound = true;

        	cacheService.mergeCache( "audio_cache.dat" );
        	cacheService.switchCache( CACHE_FILENAME );

        	// Its records of this playlist are then brought in line with the disk and the player.
        	cacheTask = new CacheSyncTask();
        	cacheTask.activity = Audio534579.this;
        	cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName component )
        {
        	// cacheService keeps its reference after a disconnect.
        	cacheBound = false;
        	cacheServiceHandle = null;
        }
    };
    
    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController( new Runnable()
    {
		@Override
		public void run()
		{
          if ( timeCurrentView != null )
          {
        	  int visibility = ( blinkState ) ? View.VISIBLE : View.INVISIBLE;
        	  
        	  timeCurrentView.setVisibility( visibility );
        	  blinkState = ! blinkState;
          }
		}
     } );

    private void stopBlinking()
    {
        // Stops blinking and forces the time visible, since the blink may have stopped in its
        // hidden phase.
        if ( ( blinker != null ) && ( timeCurrentView != null ) )
        {
            blinker.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    private void setTrackTitle( String title )
    {
    	// Records the text as statusText even when no title view exists, so later comparisons see
    	// it.
    	statusText = title;
		trackTitleView = ( trackTitleView != null ) ? trackTitleView : ( TextView ) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
    }
    
    private void setTimeCurrentText( String text )
    {
    	timeCurrentView = ( timeCurrentView != null ) ? timeCurrentView : ( TextView ) findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setText( text );
    }

    private void setTimeTotalText( String text )
    {
    	timeTotalView = ( timeTotalView != null ) ? timeTotalView : ( TextView ) findViewById( R.id.time_total );
		if ( timeTotalView != null )
			timeTotalView.setText( text );
    }

    /**
     * Redraws the controls from the service. Without a service, or while another playlist is
     * playing, everything resets to zero and no_track. Otherwise, once the player is prepared, the
     * bar gets the duration as its maximum plus the current position, the title is filled in if
     * none is showing, and progressUpdater is scheduled while playing. A new seek listener is
     * installed on each call.
     */
    private void updateUiFromService()
    {
    	// Always looked up again, refreshing the cached field.
    	seekBar = ( SeekBar ) findViewById( R.id.seekbar );

		if ( seekBar != null )
		{
			if ( ( audioService == null ) ||
					! isPlayingCurrentPlaylist() )
			{
				// Disable it.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setTimeCurrentText( "0:00" );
				setTimeTotalText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				
			    // When they're stopped we don't blink.
				stopBlinking();
				
		    	RecyclerView.Adapter adapter = playlistView.getAdapter();
		    	
		    	if ( adapter != null )
		    	    adapter.notifyDataSetChanged();
				
				return;
			}
			else
			{
				// Enable it.
				seekBar.setEnabled( true );

				if ( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The service title is written only when no title view is cached or the text
					// showing is null or no_track, so an error text stays.
					if ( ( trackTitleView == null ) ||
						 ( statusText == null ) ||
						 ( statusText.equals( getString( R.string.no_track ) ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
				    
					int seekPosition = audioService.getPosition();

					if ( seekPosition != -1 )
					{
						// It returns -1 when stopped.
						seekBar.setProgress( seekPosition );
						setTimeCurrentText( TimeFormatter.format( seekPosition ) );
					}
						else
					{
						seekBar.setProgress( 0 );
						setTimeCurrentText( "0:00" );
					}
					
					int totalDuration = audioService.getDuration();
					
					if ( totalDuration != -1 )
					{
						// It returns -1 when stopped.
						setTimeTotalText( TimeFormatter.format( totalDuration ) );
					}
						else
					{
						setTimeTotalText( "0:00" );
					}
					
					if ( audioService.isPlaying() )
					{
						// Only update if we're still playing.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
					else
				{
					seekBar.setProgress( 0 );
				}
				
		       	seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch )
					{
						// Only user drags seek, and only while this screen's playlist is playing.
						// With a connected service, the elapsed time follows the thumb on every
						// user drag.
						if ( ( fromTouch ) && ( audioService != null ) )
						{
							if ( isPlayingCurrentPlaylist() )
							{
								audioService.seekTo( progress );
							}
							
		        			setTimeCurrentText( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				} );
		       	
		       	updatePlayPauseButtons( audioService.isPlaying() );
			}
	    }
    }

	@Override
    protected void onToolbarSwatchReady( int backgroundColor, int newColor )
	{
		// A background of -1 leaves the bar's colour alone; the foreground colour is applied
		// either way.
		if ( backgroundColor != -1 )
	    {
    		toolbarColor = backgroundColor;
    		
	    	LinearLayout topBar = ( LinearLayout ) findViewById( R.id.music_controls );
	    	
	    	if ( topBar != null )
	    	    topBar.setBackgroundColor( toolbarColor );
	    }
	    
	    applyThemeColors( newColor );
	}
	
	/**
	 * Chooses the accent colour: from the toolbar theme's foreground when newColor is -1, from
	 * newColor otherwise. The icon colour is the theme's secondary colour for that accent. The
	 * transport buttons, title and times get the accent; the shuffle and repeat indicators get the
	 * icon colour.
	 */
	private void applyThemeColors( int newColor )
	{
    	if ( newColor == -1 )
    	{
	        int toolbarThemeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
	        
	        // If the theme attribute is missing, the accent keeps its previous value.
	        if ( toolbarThemeResId != 0 )
	        {
	        	android.content.res.Resources.Theme theme = ThemeUtils.getTheme( this, toolbarThemeResId );
	        	
	        	accentColor = ThemeUtils.getForegroundColor( theme );
	        }
    	}
    	else
    	{
    		accentColor = newColor;
    	}

        iconColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        
        if ( toolbarThemeResId != 0 )
        {
        	android.content.res.Resources.Theme theme = ThemeUtils.getTheme( this, toolbarThemeResId );
        	
        	iconColor = ThemeUtils.getSecondaryColor( theme, accentColor );
        }

        ImageView playIcon = ( ImageView ) findViewById( R.id.play );
        
        if ( playIcon != null )
        {
	        playIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView pauseIcon = ( ImageView ) findViewById( R.id.pause );
        
        if ( pauseIcon != null )
        {
	        pauseIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        
    	TextView trackTitle = ( TextView ) findViewById( R.id.track_title );
    	
    	if ( trackTitle != null )
    	{
    		trackTitle.setTextColor( accentColor );
    	}
    	
    	TextView currentTime = ( TextView ) findViewById( R.id.time_current );
    	
    	if ( currentTime != null )
    	{
    		currentTime.setTextColor( accentColor );
    	}
    	
    	ImageView prevIcon = ( ImageView ) findViewById( R.id.prev );
    	
    	if ( prevIcon != null )
    	{
    		prevIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
    	}

    	ImageView nextIcon = ( ImageView ) findViewById( R.id.next );
    	
    	if ( nextIcon != null )
    	{
    		nextIcon.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
    	}
    	
    	// Shuffle and repeat are not accent-color.
    	
    	ImageView shuffleIcon = ( ImageView ) findViewById( R.id.indicator_shuffle );
    	
    	if ( shuffleIcon != null )
    	{
    		shuffleIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
    	}
    	
    	ImageView repeatIcon = ( ImageView ) findViewById( R.id.indicator_repeat );
    	
    	if ( repeatIcon != null )
    	{
    		repeatIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
    	}
    	
    	TextView totalTime = ( TextView ) findViewById( R.id.time_total );
    	
    	if ( totalTime != null )
    	{
    		totalTime.setTextColor( accentColor );
    	}
	}

	@Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
        super.onRestoreInstanceState( savedInstanceState );
	}
    
	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
	    // Stores the dialog and refresh state that onCreate reads back. The info dialog's scroll
	    // offset is taken only while the dialog is showing.
	    super.onSaveInstanceState( bundle );

	    if ( trackInfoItem != null )
	    {
	    	bundle.putParcelable( "GettingTrackInfo", trackInfoItem );
	    }
	    
	    bundle.putString( "LastBad7Html", lastBadHtml );
	    bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );

	    if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
	    {
	    	View scrollView = trackInfoView.findViewById( R.id.scrollview );
	    	
	    	if ( scrollView != null )
	    	{
	    		trackInfoScrollY = scrollView.getScrollY();
	    		
	    	    bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
	    	}
	    }

	    bundle.putString( "TrackInfoTitle", trackInfoTitle );
	    bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
	    bundle.putString( "TrackInfoArtist", trackInfoArtist );
	    bundle.putString( "TrackInfoYear", trackInfoYear );
	    bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
	    bundle.putString( "TrackInfoDescription", trackInfoDescription );
	    bundle.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
	    bundle.putBoolean( "NeedRefreshAction", needRefreshAction );
	    bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
	    
	    bundle.putString( "StatusText", statusText);
 	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, an EXPANDED status leads to another expansion and a SAVED
		// one is reloaded with the one-day limit; any other status starts nothing.
		if ( playlistExpandable )
		{
			AdHelper.resume();
			
			PlaylistStatus status = Audio534579_PlaylistManager.getStatus( this );

			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
				else
			if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( REFRESH_INTERVAL_MILLISECS );
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when there is none), the playback state and the current
	 * index in this activity's own preferences. Without a layout manager nothing is saved.
	 */
	private void savePlaybackState()
	{
	    int firstVisiblePosition = 0;
	    
	    if ( layoutManager != null )
	    {
		    firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		    firstVisiblePosition = ( firstVisiblePosition != -1 ) ? firstVisiblePosition : 0;

		    SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		    
		    if ( prefs != null )
		    {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	
		    	if ( editor != null )
		    	{
		    	    editor.putInt( "listIndex", firstVisiblePosition );
		    		
					if ( playlist != null )
					{
						// name() is called on playbackState, so it must not be null here.
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
		    		
		    	    editor.commit();
		    	}
		    }
	    }
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and playback state are saved on every pause.
		savePlaybackState();
		
	    nonConfigRetained = false;
	}
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    // The progress dialog's cancel stops the fetch and removes the dialog, so the next
	    // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
	    switch ( id )
	    {
	        case TRACK_INFO_DIALOG:
	        	
        		LayoutInflater factory = LayoutInflater.from( this );

        		trackInfoView = factory.inflate( R.layout.audio_track_info, null );
	            return new android.support.v7.app.AlertDialog.Builder( this )
	                .setView( trackInfoView )
	            	.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            		{
                        @Override
                        public void onClick( DialogInterface dialog, int whichButton )
                        {
                        	showingTrackInfo = false;
                        }
            		} )
            		.setOnCancelListener( new DialogInterface.OnCancelListener()
        			{
            			@Override
            			public void onCancel( DialogInterface dialog )
            			{
                        	showingTrackInfo = false;
            			}
        			} )
	                .create();

	        case GETTING_TRACK_INFO_DIALOG:
	        
	            ProgressDialog progressDialog = new ProgressDialog( this );

	            progressDialog.setMessage( getString( R.string.getting_track_info ) );
	            progressDialog.setIndeterminate( true );
	            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
	                                             	{
	                                                    @Override
	                                                    public void onCancel( DialogInterface dialog )
	                                                    {
	                                                        if ( trackInfoTask != null )
	                                                        {
	                                                            trackInfoTask.cancel( true );
	                                                            trackInfoTask = null;
	                                                            trackInfoItem = null;
	                                                            removeDialog( GETTING_TRACK_INFO_DIALOG );
	                                                        }
	                                                    }
	                                                } );
	            return progressDialog;

	        default:

	            return super.onCreateDialog( id );
	    }
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// The info dialog shows only the sections that have text: artist, album, year, stream
		// details and description each get their heading, divider and text shown when non-empty
		// and hidden otherwise. The progress dialog starts the fetch for trackInfoItem, choosing
		// the task by the kind of item.
		super.onPrepareDialog( id, dialog );
		
		if ( id == TRACK_INFO_DIALOG )
		{
		    if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
		    {
		        TextView titleTextView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
		        if ( titleTextView != null )
		        {
		            // An empty title shows the track_has_no_title text.
		            titleTextView.setText( ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ) ? trackInfoTitle : getString( R.string.track_has_no_title ) );
		        }
		
		        View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
		        View artistLine = trackInfoView.findViewById( R.id.artist_line );
		        TextView artistTextView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
		        
		        if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
		        {
		            if ( artistHeading != null )
		                artistHeading.setVisibility( View.VISIBLE );
		            if ( artistLine != null )
		                artistLine.setVisibility( View.VISIBLE );
		            if ( artistTextView != null )
		            {
		                artistTextView.setText( trackInfoArtist );
		                artistTextView.setVisibility( View.VISIBLE );
		            }
		        }
		            else
		        {
		            if ( artistHeading != null )
		                artistHeading.setVisibility( View.GONE );
		            if ( artistLine != null )
		                artistLine.setVisibility( View.GONE );
		            if ( artistTextView != null )
		                artistTextView.setVisibility( View.GONE );
		        }
		
		        View albumHeading = trackInfoView.findViewById( R.id.album_heading );
		        View albumLine = trackInfoView.findViewById( R.id.album_line );
		        TextView albumTextView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
		        
		        if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
		        {
		            if ( albumHeading != null )
		                albumHeading.setVisibility( View.VISIBLE );
		            if ( albumLine != null )
		                albumLine.setVisibility( View.VISIBLE );
		            if ( albumTextView != null )
		            {
		                albumTextView.setText( trackInfoAlbum );
		                albumTextView.setVisibility( View.VISIBLE );
		            }
		        }
		            else
		        {
		            if ( albumHeading != null )
		                albumHeading.setVisibility( View.GONE );
		            if ( albumLine != null )
		                albumLine.setVisibility( View.GONE );
		            if ( albumTextView != null )
		                albumTextView.setVisibility( View.GONE );
		        }
		
		        View yearHeading = trackInfoView.findViewById( R.id.year_heading );
		        View yearLine = trackInfoView.findViewById( R.id.year_line );
		        TextView yearTextView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
		        
		        if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
		        {
		            if ( yearHeading != null )
		                yearHeading.setVisibility( View.VISIBLE );
		            if ( yearLine != null )
		                yearLine.setVisibility( View.VISIBLE );
		            if ( yearTextView != null )
		            {
		                yearTextView.setText( trackInfoYear );
		                yearTextView.setVisibility( View.VISIBLE );
		            }
		        }
	            else
		        {
		            if ( yearHeading != null )
		                yearHeading.setVisibility( View.GONE );
		            if ( yearLine != null )
		                yearLine.setVisibility( View.GONE );
		            if ( yearTextView != null )
		                yearTextView.setVisibility( View.GONE );
		        }
		
		        View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
		        View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
		        TextView shoutcastTextView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
		        
		        if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
		        {
		            if ( shoutcastHeading != null )
		                shoutcastHeading.setVisibility( View.VISIBLE );
		            if ( shoutcastLine != null )
		                shoutcastLine.setVisibility( View.VISIBLE );
		            if ( shoutcastTextView != null )
		            {
		                shoutcastTextView.setText( trackInfoShoutcast );
		                shoutcastTextView.setVisibility( View.VISIBLE );
		            }
		        }
		            else
		        {
		            if ( shoutcastHeading != null )
		                shoutcastHeading.setVisibility( View.GONE );
		            if ( shoutcastLine != null )
		                shoutcastLine.setVisibility( View.GONE );
		            if ( shoutcastTextView != null )
		                shoutcastTextView.setVisibility( View.GONE );
		        }
		
		        View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
		        View descriptionLine = trackInfoView.findViewById( R.id.description_line );
		        TextView descriptionTextView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
		        
		        if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
		        {
		            if ( descriptionHeading != null )
		                descriptionHeading.setVisibility( View.VISIBLE );
		            if ( descriptionLine != null )
		                descriptionLine.setVisibility( View.VISIBLE );
		            if ( descriptionTextView != null )
		            {
		                descriptionTextView.setText( trackInfoDescription );
		                descriptionTextView.setVisibility( View.VISIBLE );
		                
                        final ScrollView scroll = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if ( scroll != null )
                        {
                            // Scrolling is posted, so it happens after the dialog lays out the
                            // restored text.
                            scroll.post( new Runnable()
                                         {
                                            @Override
                                            public void run()
                                            {
                                                scroll.scrollTo( 0, trackInfoScrollY );
                                            }
                                         } );
                        }
		            }
		        }
		        else
		        {
		            if ( descriptionHeading != null )
		                descriptionHeading.setVisibility( View.GONE );
		            if ( descriptionLine != null )
		                descriptionLine.setVisibility( View.GONE );
		            if ( descriptionTextView != null )
		                descriptionTextView.setVisibility( View.GONE );
		        }
		    }
		}
		else
		if ( id == GETTING_TRACK_INFO_DIALOG )
		{
			// Kept in a local, because the field is cleared on failure before the posted runnable
			// uses the item.
			final AudioItem trackInfoItem = this.trackInfoItem;
			
		    if ( trackInfoItem != null )
		    {
		    	if ( trackInfoItem.type.isLiveStream() )
		        {
		            // A live stream is queried only when its uri differs from lastBadHtml. Otherwise
		            // the dialog opens with empty metadata.
		            if ( isDifferentFromLastHtml( trackInfoItem.uri ) )
		            {
		                this.trackInfoItem = trackInfoItem;
		            	
		                ShoutcastInfoTask.TrackListener listener = new ShoutcastListener( this, trackInfoItem );
                        
		                ShoutcastInfoTask task = new ShoutcastInfoTask( listener );
		                trackInfoTask = task;
		                task.execute( new String[] { trackInfoItem.uri } );

		                return;
		            }

	            	// showTrackInfo posts its work to the handler, so the dialog swap happens
	            	// after this call returns.
	            	showTrackInfo( trackInfoItem, ShoutcastMetadata.empty() );
	            	return;
		        }

	        	this.trackInfoItem = trackInfoItem;

	            MetadataCallback listener = new TrackMetadataListener( this, trackInfoItem );

		        // Assets are opened by path, prefixed with the playlist folder when the folder is
		        // not empty. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
		        if ( trackInfoItem.isAsset() )
		        {
		            AssetInfoTask task = new AssetInfoTask( listener );
		            trackInfoTask = task;

		            try
		            {
			        	String path = trackInfoItem.uri;
			        	String subdir = playlist != null ? playlist.folder : null;
			        	
			        	if ( ( subdir != null ) && ( ! "".equals( subdir ) ) )
			        		path = subdir + "/" + path;
			        	
		            	task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
		            }
		            catch( IOException ioe )
		            {
		            	ioe.printStackTrace();

		            	trackInfoTask = null;
		                this.trackInfoItem = null;
		                
		            	// Posted rather than run here, so the dialog changes happen after the
		            	// current showDialog call returns.
		            	if ( this.handler != null )
		            	{
			                this.handler.post( new Audio534579InfoRunnable( this, trackInfoItem ) );
		            	}
		            }

		            return;
		        }

	            // Any other item is queried by uri with StreamInfoTask.
	            StreamInfoTask task = new StreamInfoTask( listener );
	            trackInfoTask = task;
	            task.execute( new String[] { trackInfoItem.uri } );
			}
		    else
		    {
		        // No item to query: the progress dialog is removed in a posted runnable, after
		        // this call.
		        if ( this.handler != null )
		        {
		            this.handler.post( new Runnable()
		    						   {
		    								@Override
		    								public void run()
		    								{
		    									removeDialog( GETTING_TRACK_INFO_DIALOG );
		    								}
		    						   } );
		        }
		    }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        nonConfigRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) 
	{
		// Check the items that match the current modes.
		MenuItem modeMenu = menu.findItem( R.id.shuffle_mode );
		
		if ( modeMenu != null )
		{
			SubMenu submenu = modeMenu.getSubMenu();
			
			if ( submenu != null )
			{
				MenuItem selectedItem = null;
				
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    selectedItem = submenu.findItem( R.id.shuffle_mode_off );
					else
		        	selectedItem = submenu.findItem( R.id.shuffle_mode_on );
				
				if ( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		modeMenu = menu.findItem( R.id.repeat_mode );
		
		if ( modeMenu != null )
		{
			SubMenu submenu = modeMenu.getSubMenu();
			
			if ( submenu != null )
			{
				MenuItem selectedItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				
				switch ( mode )
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				
				selectedItem = submenu.findItem( itemId );
				
				if ( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handles the toolbar actions. The shuffle entries leave handled false, so they also reach
		// the base class; the repeat entries need a playlist.
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:

			    // isPlayingCurrentPlaylist ensures that audioService is set before getCurrentItem
			    // is called.
			    if ( isPlayingCurrentPlaylist() && ( audioService.getCurrentItem() != null ) )
			    {
			    	layoutManager.scrollToPosition( playlist.getCurrentIndex() );
			    }
			    else
			    {
			    	Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			    }

				handled = true;
		        break;
		        
	        case R.id.refresh:
	        	
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // when the expanded list arrives.
                savePlaybackState();
                
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

		        handled = true;
		        
		        break;
		        
		    case R.id.share:

                String bodyText = "";
                
                // A prepared service supplies the text: listening_to with its title, unless that
                // title is empty or no_track, plus a live stream's uri. Otherwise the current
                // row's text is built. An empty text falls back to the app name.
                if ( ( audioService != null ) && audioService.isPrepared() )
                {
            		String trackTitle = audioService.getNowPlayingText();
                	
                	if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) &&
                		 ( ! trackTitle.equals( getString( R.string.no_track ) ) ) )
            		{
					    bodyText = getString( R.string.listening_to, trackTitle );
            		}
            		
	                AudioItem audioItem = audioService.getCurrentItem();
		    		if ( ( audioItem != null ) && ( audioItem.type.isLiveStream() ) )
		    		{
			    		if ( bodyText.length() > 0 )
				    			bodyText += " ";
				    		
			    		bodyText += audioItem.uri;
		    		}
                }
            		else
                if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                	bodyText = buildNowPlayingText( playlist.getCurrentItem() );
                }

                if ( bodyText.length() == 0 )
                {
    				String appName = AppInfo.getAppName( this, themeColor );
    				
    				bodyText = getString( R.string.listening_to, appName );
                }
		        
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, bodyText );

		        startActivity( intent );
		        
		        handled = true;
		        
		        break;

		    case R.id.stop:

			    if ( audioService != null )
			    {
				    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			    }

			    handled = true;

			    break;

			case R.id.shuffle_mode_off:

				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;

				break;
			case R.id.shuffle_mode_on:

				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;

				break;
				
			case R.id.repeat_mode_off:

				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
		        
		        break;
		        
			case R.id.repeat_mode_single:
				
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
		        
		        break;
		        
			case R.id.repeat_mode_all:

				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}

		        break;

		}
		        
		if ( ! handled )
		{
			if ( super.onOptionsItemSelected( item ) == true )
				handled = true;
		}
			
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflates the options menu. Share is kept as a visible action while showShareOption
		// holds. Refresh is kept only while needRefreshAction holds, replaying any progress
		// request that arrived before the menu existed.
		MenuInflater inflater = getMenuInflater();

	    inflater.inflate( R.menu.audio_list_options_menu, menu );
	    
    	if ( showShareOption == true )
    	{
    		MenuItem item = menu.findItem( R.id.share );

    		if ( item != null )
    		{
		    	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    		    
    		    if ( item != null )
    		    {
    		    	item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
	    		    item.setIcon( R.drawable.ic_share_black_24dp );
    		    }
    		}
    	}
    	else
    	{
    		menu.removeItem( R.id.share );
    	}
    	
    	if ( needRefreshAction == true )
    	{
    		refreshItem = menu.findItem( R.id.refresh );
    		
    		if ( startProgressWhenReady )
    			startRefreshAnimation();
    	}
    	else
    	{
    		refreshItem = null;
    		
    		menu.removeItem( R.id.refresh );
    	}
    	
	    return super.onCreateOptionsMenu( inflater, menu, false );
	}

    private void startRefreshAnimation()
    {
    	// Expands the refresh action view when the item exists; otherwise records the request for
    	// onCreateOptionsMenu.
    	boolean started = false;
    	
    	if ( refreshItem != null )
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
    		started = true;
    	}
    	
    	startProgressWhenReady = ! started;
    }

    private void stopRefreshAnimation()
    {
	    // Collapses the refresh action view and drops any recorded request.
	    if ( refreshItem != null )
	    {
	    	android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
	    }
	    
	    startProgressWhenReady = false;
    }
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
	    // Sets up the screen: broadcastManager is fetched before onStart needs it, the control bar
	    // is inflated and wired, saved dialog and refresh state are restored, and the launching
	    // intent's AutoPlayTrack is read. If the manager is idle, an expandable playlist is loaded
	    // through it and a fixed one is built at once from resources. If the manager is busy, the
	    // screen waits for its broadcast and shows progress while it expands.
	    super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
	    
	    setToolbarTitle( R.string.Audio534579_activity_title );

	    ViewStub controls = ( ViewStub ) findViewById( R.id.music_controls );
	    
	    if ( controls != null )
	    {
	        controls.setLayoutResource( R.layout.music_controls );
	        // NO_ID lets the inflated layout keep the id of its own root view.
	        controls.setInflatedId( View.NO_ID );
	        
	        View view = controls.inflate();
	        
	        // A null inflate result hides the stub.
	        if ( view == null )
	        {
	        	controls.setVisibility( View.GONE );
	        }
	    }
	    
	    playButton = ( playButton != null ) ? playButton : ( ImageButton ) findViewById( R.id.play );
	    
	    if ( playButton != null )
	        playButton.setOnClickListener( this );
	    
	    pauseButton = ( pauseButton != null ) ? pauseButton : ( ImageButton ) findViewById( R.id.pause );
	    
	    if ( pauseButton != null )
	        pauseButton.setOnClickListener( this );
	    
	    ImageButton prevIcon = ( ImageButton ) findViewById( R.id.prev );
	    
	    if ( prevIcon != null )
	    	prevIcon.setOnClickListener( this );
	    
	    ImageButton nextIcon = ( ImageButton ) findViewById( R.id.next );
	    
	    if ( nextIcon != null )
	    	nextIcon.setOnClickListener( this );

		ImageButton shuffleIndicator = ( ImageButton ) findViewById( R.id.indicator_shuffle );
		
		if ( shuffleIndicator != null )
			shuffleIndicator.setOnClickListener( this );

		ImageButton repeatIndicator = ( ImageButton ) findViewById( R.id.indicator_repeat );
		
		if ( repeatIndicator != null )
			repeatIndicator.setOnClickListener( this );

	    playlistView = ( RecyclerView ) findViewById( R.id.recycler );
	    playlistView.setHasFixedSize( true );
	    layoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( layoutManager );

    	if ( themeColor == -1 )
    		themeColor = AppInfo.getThemeColor( this );

	    boolean gettingTrackInfo = false;
    	
	    if ( savedInstanceState != null )
	    {
		    gettingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = gettingTrackInfo;
		    this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
		    this.trackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );

		    // A pending track info request also counts as showing track info.
		    if ( this.trackInfoItem != null )
		    	gettingTrackInfo = true;

		    this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
		    this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
		    this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
		    this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
		    this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
		    this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
		    this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

		    // A saved status text is shown at once, so the title survives recreation.
		    statusText = savedInstanceState.getString( "StatusText" );
		    
		    if ( statusText != null )
		    	setTrackTitle( statusText );

		    this.startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
		    this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
		    this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

	    Intent intent = getIntent();

	    if ( intent != null )
	    {
	    	autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
	    	
	    	intent.getBooleanExtra( "fromNotification", false );
	    }
	    
	    // No automatic start of track 0 is requested on creation.
	    startPlaybackPending = false;

	    if ( ! Audio534579_PlaylistManager.isLoadingOrExpanding( this ) )
	    {
			playlistExpandable = Playlist.isExpandable( this,
											 	   	 			 R.array.Audio534579_track_types,
											 	   	 			 R.array.Audio534579_track_files );

			if ( playlistExpandable )
	    	{
		    	needRefreshAction = true;

			    // Load the playlist in the background.
				boolean dateCheck = ! this.showingTrackInfo && ! gettingTrackInfo;
				
			    // While a track info dialog is being restored, 0 is passed as the maximum age
			    // instead of one day.
			    loadPlaylist( dateCheck ? REFRESH_INTERVAL_MILLISECS : 0 );
	    	}
	    		else
	    	{
				// A fixed playlist is built straight from the four resource arrays with the same
				// id, owner and modes as an expanded one, and is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				
				expander.id = "Audio534579/playlist_975442_417767_534579";
				expander = expander.withResources( this,
									   R.array.Audio534579_track_files,
									   R.array.Audio534579_track_titles,
									   R.array.Audio534579_track_descriptions,
									   R.array.Audio534579_track_types );
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				
				playlist = expander.build();
				
		    	refreshPlaylistAdapter();
	    	}
	    }
	    	else
	    {
	    	// On a fresh start with the manager busy, the flags are computed here; a recreated
	    	// screen keeps the ones restored from the bundle.
	    	if ( savedInstanceState == null )
	    	{
				playlistExpandable = Playlist.isExpandable( this,
											           	   R.array.Audio534579_track_types,
											           	   R.array.Audio534579_track_files );
				needRefreshAction = playlistExpandable;
	    	}

	    	if ( Audio534579_PlaylistManager.isExpanding( this ) )
	    	{
			    startRefreshAnimation();
	    	}
	    }

    	// The hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
	    AdHelper.loadAd( this, ( LinearLayout ) findViewById( R.id.contentAdLayout ) );
	    
		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();

		if ( display != null )
		{
	    	displayRotation = display.getRotation();
		}
		
	    applyThemeColors( -1 );
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch and drops the service reference before the base class's
		// teardown.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		
    	trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	
    @Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
    protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStart()
	{
	    // Binds the player once per start cycle, binds the cache service, and registers the four
	    // local receivers, each only if it is not already registered; then redraws from whatever
	    // service is known.
	    super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );
		
        if ( ! serviceBound && ! bindRequested )
        {
        	bindRequested = true;
        	// The bind intent carries the START action and player type 0.
        	Intent intent = new Intent( "com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null, this, AudioService.class );
        	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // The cache service is bound for as long as the screen is started; onStop unbinds it.
        bindService( new Intent( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this, AudioCacheService.class ),
                     cacheConnection,
                     Context.BIND_AUTO_CREATE );

        if ( audioServiceReceiver == null )
	    {
	        IntentFilter appFilter = new IntentFilter( "com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED" );

	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR" );
	        appFilter.addCategory( Intent.CATEGORY_DEFAULT );

	        audioServiceReceiver = new AudioServiceReceiver();
	        
	        if ( audioServiceReceiver != null )
	        {
	        	broadcastManager.registerReceiver( audioServiceReceiver, appFilter );
	        }
	    }
	    
	    if ( ringtoneReceiver == null )
	    {
	        IntentFilter appFilter = new IntentFilter( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET" );

	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR" );
	        appFilter.addCategory( Intent.CATEGORY_DEFAULT );

	        ringtoneReceiver = new SetRingtoneReceiver();
	        
	        if ( ringtoneReceiver != null )
	        {
	        	broadcastManager.registerReceiver( ringtoneReceiver, appFilter );
	        }
	    }
	    
	    if ( playlistReceiver == null )
	    {
	        IntentFilter appFilter = new IntentFilter( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_LOADED" );

	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.Audio534579.PlaylistManager.broadcast.ERROR" );
	        appFilter.addCategory( Intent.CATEGORY_DEFAULT );

	        playlistReceiver = new PlaylistManagerReceiver();
	        
	        if ( playlistReceiver != null )
	        {
	        	broadcastManager.registerReceiver( playlistReceiver, appFilter );
	        }
	    }

	    if ( cacheReceiver == null )
	    {
	        IntentFilter appFilter = new IntentFilter( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE" );

	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADING" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED" );
	        appFilter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR" );
	        appFilter.addCategory( Intent.CATEGORY_DEFAULT );

	        cacheReceiver = new AudioCacheServiceReceiver();
	        broadcastManager.registerReceiver( cacheReceiver, appFilter );
	    }

	    updateUiFromService();
	}
	
	@Override
	protected void onStop()
	{
	    // Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
	    // cancels the cache sync, unbinds both services, unregisters the receivers and forgets the
	    // cached views.
	    super.onStop();

	    if ( playlistExpandable && ! Audio534579_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();
	    
	    if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		
        if ( serviceBound || bindRequested )
        {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache service on every call, so it is unbound here unconditionally.
        unbindService( cacheConnection );
        cacheBound = false;

        if ( audioServiceReceiver != null )
        {
        	broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        	
        if ( ringtoneReceiver != null )
        {
        	broadcastManager.unregisterReceiver( ringtoneReceiver );
        	ringtoneReceiver = null;
        }
        
        if ( playlistReceiver != null )
        {
        	broadcastManager.unregisterReceiver( playlistReceiver );
        	playlistReceiver = null;
        }

        if ( cacheReceiver != null )
        {
        	broadcastManager.unregisterReceiver( cacheReceiver );
        	cacheReceiver = null;
        }
        
	    // Cleared, so the next start looks the views up again.
	    trackTitleView = null;
	    seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
    public void onClick( View itemView )
    {
	    // Routes control-bar taps. Play hands this playlist to the service and plays its current
	    // index, while pause and stop go to the service. Prev and next go to the service while it
	    // plays this playlist and otherwise move this screen's selection. Shuffle toggles, and
	    // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	    if ( itemView == null )
	    {
	        return;
	    }
	    
	    int viewId = itemView.getId();
	    
	    if ( viewId == R.id.play )
	    {
            if ( audioService != null )
            {
        		audioService.setPlaylist( playlist );
	            audioService.errorCount = 0;
	    	
            	Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            	
            	// Without a playlist, index 0 is requested.
            	intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
	            intent.putExtra( "com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0 );
	            
		    	startService( intent );
		
		    	getEventPrefix();
		    	getActivityTitleForAnalytics();
            }
	    }
	    	else
	    if ( viewId == R.id.pause )
	    {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
	    }
	    	else
        if ( viewId == R.id.stop )
        {
	    	if ( audioService != null )
	        {
            	startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
	        }
        }
	    	else
	    if ( viewId == R.id.prev )
	    {
	    	if ( isPlayingCurrentPlaylist() )
	    	{
                startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
	    	}
	    	  else
	    	{
	    		if ( playlist != null )
	    		{
	    	        playlist.retreat();
	    			
	    	    	RecyclerView.Adapter adapter = playlistView.getAdapter();
	    	    	
	    	    	if ( adapter != null )
	    	    	    adapter.notifyDataSetChanged();
	    		}
	    			else
	    		{
	    			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    		}
	    	}
	    	
	    }
	    	else
	    if ( viewId == R.id.next )
	    {
	    	if ( isPlayingCurrentPlaylist() )
	    	{
        		startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
	    	}
	    		else
    		{
	    		if ( playlist != null )
	    		{
	    	        playlist.advance( Playlist.AdvanceReason.MANUAL );
	    			
	    	    	RecyclerView.Adapter adapter = playlistView.getAdapter();
	    	    	
	    	    	if ( adapter != null )
	    	    	    adapter.notifyDataSetChanged();
	    		}
	    			else
	    		{
	    			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    		}
	    	}
	    }
	    	else
	    if ( viewId == R.id.indicator_shuffle )
	    {
	    	Playlist.ShuffleMode mode = getShuffleMode();
	    	Playlist.ShuffleMode newMode = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
	    	// The message names the new mode, so leaving SEQUENTIAL reports that shuffle is on.
	    	int messageId = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
	    	
	    	setShuffleMode( newMode, getString( messageId ) );
	    }
	    	else
    	if ( viewId == R.id.indicator_repeat )
		{
	    	Playlist.RepeatMode mode = getRepeatMode();

	    	switch ( mode )
	    	{
	    		case ALL_TRACKS:
	    			setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
	    			break;
	    		case OFF:
	    			setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
	    			break;
	    		default:
	    			break;
	    	}
		}
    }

    private void showToast( String message )
    {
    	// Null or empty messages are ignored.
    	if ( ( message != null ) && ( message.length() > 0 ) )
    	{
	    	if ( toast == null )
	    		toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
	    	
	    	if ( toast != null )
	    	{
	    		toast.setText( message );
	    		toast.show();
	    	}
    	}
    }
    
    /**
     * Reports a finished fetch. All dialog work is posted to the handler, so it runs on the main
     * thread after this call returns. The progress dialog is removed, the title and stream details
     * are derived from the metadata, the other fields are blanked, the description comes from the
     * item, and the info dialog opens at the top.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastMetadata metadata )
    {
        trackInfoTask = null;
        trackInfoItem = null;
        
    	if ( this.handler != null )
    	{
    	    this.handler.post( new Runnable()
	    					   {
    								@Override
    								public void run()
    								{
		    					    	removeDialog( GETTING_TRACK_INFO_DIALOG );

				    					// The metadata is compared by identity with the instance
				    					// that ShoutcastMetadata.empty() returns; only other
				    					// metadata adds the song title and the listener lines.
				    					if ( ( metadata != null ) && ( metadata != ShoutcastMetadata.empty() ) )
				    					{
				        					String newLine = System.getProperty( "line.separator" );
				        					
				        					// Example: item title "Station" and song title "Song"
				        					// give "Station", two line separators, then "Song"; an
				        					// empty song title leaves just "Station".
				        					trackInfoTitle = ( metadata.getSongTitle().length() > 0 ) ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;

				        					// A non-zero streamStatus reads as online.
				        					String onLine = getString( metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
				        					String currentListeners = getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners );
				        					String peakListeners = getString( R.string.metadata_peak_listeners, metadata.peakListeners );
				        					String maxListeners = getString( R.string.metadata_max_listeners, metadata.maxListeners );
				        					String bitrateText = getString( R.string.metadata_bitrate, metadata.bitrate );
				        					
				        					trackInfoShoutcast = onLine + newLine +
				        										 currentListeners + newLine +
				        										 peakListeners + newLine +
				        										 maxListeners + newLine +
				        										 bitrateText;
				    					}
				    					    else
				    					{
						    					trackInfoTitle = item.title;
						    					trackInfoShoutcast = "";
				    					}
				    					
	    					trackInfoArtist = "";
	    					trackInfoAlbum = "";
	    					trackInfoYear = "";
	    					trackInfoDescription = item.description;
	    					// The scroll offset is reset to 0, so the new dialog opens at the top.
	    					trackInfoScrollY = 0;
		                	showingTrackInfo = true;
		                	
			                showDialog( TRACK_INFO_DIALOG );
					    	isDifferentFromLastHtml( item.uri );
						}
	    					});
    	}
    }
}
