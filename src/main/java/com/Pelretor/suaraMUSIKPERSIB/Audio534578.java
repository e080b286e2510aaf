package com.Pelretor.suaraMUSIKPERSIB;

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

/** Audio playlist activity with a music controls ribbon at the bottom. */
public class Audio534578 extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /// Tells whether the parent activity can be reached from here.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the codes 1 to 3 that checkStoragePermissionAndSet passes as runtime permission
     * request codes.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /// The toolbar color is the background color for the music controls ribbon.
    private int toolbarColor;

    /// The status text that shows up in the track title.
    private String statusText;

    /// The audioService is a reference to the audio service you can use to take action on the playlist.
    private AudioService audioService;
    
    /// BroadcastReceiver to deal with state notifications coming from the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True while the cache service is bound or a bind was accepted: onStart stores the return
     * value of bindService here, the connection callbacks set and clear it, and onStop unbinds
     * only while it is set.
     */
    private boolean cacheBound;

    /// The audioCacheService keeps track of downloaded copies of the tracks.
    private AudioCacheService audioCacheService;

    /// BroadcastReceiver to deal with state notifications coming from the SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    /// BroadcastReceiver to deal with state notifications coming from the PlaylistManager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    /// BroadcastReceiver to deal with state notifications coming from the AudioCacheService.
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Fetched in onCreate; all four receivers are registered through it in onStart and removed
     * through it in onStop, so their broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reconciliation task started each time the cache service connects; onStop cancels it and
     * drops the reference so it cannot redraw the list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    /// State of the track info dialog, kept so that rotation won't break anything.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState,
     * restored in onCreate and reapplied in onPrepareDialog; onTrackInfoReady resets it to 0 so a
     * freshly fetched dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts the track info dialog shows; onPrepareDialog hides the heading, divider and text of
     * any section whose value is null or empty. All of them pass through the saved instance state,
     * so a rebuilt activity fills the dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status lines built by setTrackInfoFromMetadata; empty for items without stream
     * metadata, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set when the track info menu entry is picked and cleared
     * when the result arrives or the progress dialog is cancelled. It is parceled into the saved
     * state and read back in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; onTrackInfoReady clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that canFetchTrackInfo refuses to query again; a live stream matching it is answered
     * with empty metadata without a network fetch. volatile makes a write from any thread visible
     * to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list comes from the playlist manager (load and expand) rather than directly from
     * resources; it governs the refresh action, saving in onStop and reloading in onRestart, and
     * is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service exist; onCreate
     * clears it, and onServiceConnected and refreshPlaylistAdapter clear it when they act on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;

    /// This is the recyclerView that displays the tracks.
    protected RecyclerView recyclerView;

    /// This is the layoutManager that makes sure the tracks can scroll.
    protected LinearLayoutManager layoutManager;
    
    /// This spins to indicate that the playlist is refreshing.
    private MenuItem refreshMenuItem;

    /// This is a flag that indicates if the refresh action in the app bar should be spinning or not.
    private boolean startProgressWhenReady;

    /// This is a flag that indicates if the whole refresh menu item is available or not.
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is up; its OK button and cancel listener clear it,
     * and it is saved so a rebuilt activity still fills the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It can be the very object the audio service holds
     * (onServiceConnected adopts the service's copy), so changing its modes or current index also
     * changes what the service sees.
     */
    private Playlist playlist;

    private AudioCacheApi cacheServiceHandle;

    // a reference to the seek bar widget in the music controls ribbon at the bottom of the activity
    private SeekBar seekBar;

    // a reference to the current time view widget in the music controls ribbon at the bottom of the activity
    private TextView currentTimeView;

    // a reference to the total time view widget in the music controls ribbon at the bottom of the activity
    private TextView totalTimeView;

    /**
     * Cached lookup of the title label; setTrackTitle finds it again whenever it is null, and
     * playTrack and onStop null it so a view from an old layout is not written to.
     */
    private TextView trackTitleView;

    // Buttons
    private ImageButton playButton;
    /**
     * Play and pause take turns on screen: updatePlayPauseButtons makes one visible and the other
     * gone.
     */
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks AppInfo for the theme color; it is passed to AppInfo.getAppName when
     * share text falls back to the app name.
     */
    int themeColor = -1;

    /// The current permission type pending on returning from an action.
    private int pendingPermissionType = -1;
    /// The current permission track pending on returning from an action.
    private int pendingPermissionTrack = -1;

    /**
     * STREAM from the constructor, then reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /// The toast reused for short status messages.
    private Toast toast = null;

    /// Tint colors. Start with unset value and act accordingly if nothing gets set.
    private int primaryTint = 0xdfffffff;
    /**
     * applyThemeColors overwrites both tints; onCreate calls it and onToolbarSwatchReady calls it
     * again. primaryTint colors buttons, title and time labels; secondaryTint colors the shuffle
     * and repeat indicators while they are off.
     */
    private int secondaryTint = 0xdfffffff;

    /**
     * serviceBound is set by the playback connection callback; serviceBindRequested stops a second
     * bindService while the first is still pending. onStop resets both so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /// Flags that control which entries are offered in the menus.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Unlike shareMenuEnabled, which governs the per-row share entry in the context menu, this
     * flag decides whether the share item stays in the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies on its next run; every run flips it, so the label
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;

    /**
     * Created along with the activity; task results and dialog changes are posted through it so
     * they run on the thread that created it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
     * once service and playlist are both present and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /// The audio service needs to be bound and unbound from the activity or the service
    /// reference will leak.
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service out of the binder's reference holder; the checks that follow allow
            // for audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            //update the state of the UI to reflect the service
            refreshPlaybackState();
            
            // A service already paused on this list means the time label should blink, just as it
            // would after a Paused broadcast.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            
            // Reconciles the two lists: when the service holds the same playlist its copy is
            // adopted, so position and state carry over; when it holds none or an empty one, ours
            // is handed over. A different non-empty list on the service leaves both sides
            // unchanged.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                
                if(serviceList != null && serviceList.size() != 0) {
                    if(playlist.isSameAs(serviceList)) {
                        //the service holds the same playlist, so pick up its copy
                        playlist = serviceList;
                        // errorCount is zeroed and auto start switched off whenever this screen
                        // adopts or hands over a list; playTrack and the play button reset the
                        // service the same way.
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        
                        PlaylistAdapter plAd = (PlaylistAdapter)recyclerView.getAdapter();
                        if(plAd != null) {
                            plAd.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    //there is no playlist on the service, so give it the one we have
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                
                // An explicit track from the launching intent takes precedence over
                // autoPlayPending; either request is used up here, so refreshPlaylistAdapter does
                // not play it a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            //make sure that the state of the shuffle and repeat buttons matches the saved modes
            updateShuffleIndicator(getShuffleMode());
            // Reapplies the stored modes to the indicators, which refreshPlaybackState does not
            // touch.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // mergeCache with the shared file name and switchCache with this screen's own file
            // both run before CacheSyncTask starts, so the task reads the cache as it stands after
            // both calls.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.switchCache("Audio534578_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio534578.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /// Blinks the current time text while the track is paused.
    private BlinkController titleBlinker = new BlinkController(
        new Runnable() {
            @Override
            public final void run() {
                // Each run flips the time label's visibility; blinkOn holds the state for the
                // next run.
                if(currentTimeView != null) {
                    // While currentTimeView is still null nothing toggles, so blinking has no
                    // effect until setCurrentTime or another lookup has found the label.
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /// Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // A position of -1 is treated as no position: the label falls back to 0:00
                    // while the bar is still given the raw value.
                    int pos = audioService.getPosition();
    
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        
                        //update the time widget too
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        
                        //update the time widget too
                        setCurrentTime("0:00");
                    }
                    
                    // The runnable reposts itself once a second only while the service reports
                    // playing, so pausing or stopping ends the loop; refreshPlaybackState is what
                    // starts it again.
                    if (audioService.isPlaying()) {
                        //if we are still playing, then run another iteration
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }    
            }
        }
    };

    public Audio534578() {
        // Defaults to streaming until onStart reads the user's player type preference.
        playerType = PlayerType.STREAM;
    }

    /** Builds the "listening to" text for an item, with its details and, for remote items, its URI. */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present details are joined with commas inside parentheses after the title. For
                // example title Song, artist A, no album, year 1999 gives Song (A, 1999); album
                // Alb alone gives Song (Alb); only a year gives Song (1999). With no title the
                // bare URI is used, and the result is wrapped by the listening_to string even when
                // it is empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a shareable item the URI is appended after a space, so the example becomes
                // Song (A, 1999) followed by a space and the item's URI.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request is recorded in the pending fields first so it survives the permission round
     * trip. type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission
     * request code, which onRequestPermissionsResult maps back to a sound type. With permission
     * already held the sound is set at once and the pending fields cleared.
     */
    private void checkStoragePermissionAndSet(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, an explanation comes first: OK
            // requests the permission, while Cancel or dismissing the dialog forgets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio534578.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                            return;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The call ends here; the answer arrives in onRequestPermissionsResult, which sets the
            // sound on a grant and clears the pending fields in every case.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // A type other than 1 to 3 sets nothing and only clears the pending fields.
        switch (type) {
            case 1:
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis as
     * its maximum age extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
     * which adopts the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.action.LOAD", null, this,
                Audio534578_PlaylistManager.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534578_playlist.json");
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Fills the track info fields from the item and, if present, its stream metadata. */
    private void setTrackInfoFromMetadata(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        // Metadata counts as present unless it is null or the shared empty instance, compared by
        // reference. Present metadata adds the current song to the title after a blank line and
        // fills the stream status text; artist, album and year are cleared in either case, so the
        // dialog hides those sections after this call.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline from a nonzero streamStatus, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each formatted through a
            // string resource and separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once so a new fetch can start, while the dialog work is
     * posted to the handler so it runs on the handler's thread whatever thread calls this. The
     * progress dialog is removed rather than dismissed, so the next showDialog(3) builds and
     * prepares a new one, and the info dialog opens scrolled to the top.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; SEQUENTIAL and any other mode
     * reset the shuffle icon and take the secondary tint, so the indicator reads as lit only while
     * shuffling.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list and to the service's list, updates the indicator, stores the
     * mode name under PLAYLIST_MODE and shows the toast when a message is given. Turning shuffle
     * on reshuffles our list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from ours afterwards;
            // when both are the same object, as after onServiceConnected adopted the service copy,
            // it has already been shuffled once above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode and onPrepareOptionsMenu read the
                // new value straight after.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by tint, secondary when off and primary when repeating.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * list. The mode name is stored under REPEAT_MODE, which getRepeatMode and
     * onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing this screen's own playlist, so playback of
     * some other list still shows play here. The buttons are looked up lazily in case the fields
     * are not set yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service maps that name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Refuses null URIs and the one recorded in lastBadHtml, so a stream known to fail is not
     * queried again.
     */
    private boolean canFetchTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the pending request, explains why it is needed, and on OK opens the system screen that
     * grants this package the right to change system settings. The answer returns to
     * onActivityResult under REQUEST_SETTINGS_PERMISSION, which continues into the storage check
     * once the right is held.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));
                    startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                    return;
                }
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /** Hands a playlist from the playlist manager to the service, keeping the service's current track. */
    private void setPlaylistFromManager(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // At both call sites playlist already refers to newList, so this asks whether the
                // service's list equals the incoming one; when it does, the index recovery below
                // is skipped.
                if (!serviceList.isEqualTo(playlist)) {
                    // The service is playing some other playlist, so it is left untouched.
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise that item is looked up in the new list, first as an item
                    // and then by URI. If a refresh moved the playing track from row 3 to row 5,
                    // the index becomes 5; if the track is gone, index ends at -1 and the new
                    // list's index is left alone.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so row highlights and
                // buttons keep matching what the service is doing.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, in which case newList is simply
            // handed over.
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so a new message takes the place of the one on
     * screen instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Tints the music controls; -1 takes the tint from the toolbar theme. */
    private void applyThemeColors(int color) {
        // With -1 the primary tint comes from the toolbar theme's foreground color, or stays as it
        // was when no toolbar theme is set. The secondary tint is derived from the primary one
        // through the same theme, or equals it without a theme. Play, pause, prev, next, title and
        // both time labels take the primary tint; shuffle and repeat start in the secondary tint
        // until their update methods recolor them.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeRes));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), primaryTint);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryTint);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when setting a ringtone. Each failure shows a long toast and stops. On success the
     * item, the playlist's folder and the sound type go to SetRingtoneService, whose result
     * broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int track, int type) {
        // The literal matches Environment.MEDIA_MOUNTED, the state in which external storage can
        // be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazily looks up the label; the blink runnable toggles nothing until this lookup or
     * resetSeekBar has found it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved across recreation
     * and compared against the no_track text elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lowercases the type name and appends _event, giving audio_event.
     */
    private static String getEventAction()
    {
        return
                "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type but ringtone, notification or
     * alarm throws IllegalArgumentException, and setAsSound and its callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Marks the index current in our list, then hands the list to the service and sends it a play
     * intent carrying the index. The adapter item only confirms the row exists. When the service
     * is not bound yet, the same intent is used to bind, and the UI refresh happens later in
     * onServiceConnected instead of here.
     */
    private void playTrack(int itemPosition) {
        
        //update the visible current index
        if(playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
            
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemPosition) : null;
        
        //if the adapter hasn't been created yet, we can't play a new track anyway, so bail
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            Intent tmpIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            tmpIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", itemPosition);
            startService(tmpIntent);
            
            //clear out the track title view reference
            trackTitleView = null;
            
            //if we aren't connected to the player, connect to it as well as playing the chosen track
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(tmpIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            //fix the UI to show correct buttons active for the current state
            refreshPlaybackState();
        }
    }

    /**
     * Starts a full rebuild of the list from the resource arrays. The manager first receives a
     * descriptor built with this list's id, current modes and owner class; the EXPAND intent then
     * names the four arrays and the file to save into afterwards. The refresh action spins until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent partial = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio534578_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio534578/playlist_975442_417767_534578";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio534578_PlaylistManager.setCurrentPlaylist(expander.build());
        
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio534578_track_files);
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio534578_track_titles);
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio534578_track_descriptions);
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio534578_track_types);
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534578_playlist.json");
        partial.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(partial);
        
        updateRefreshAction();
    }

    /**
     * Sets up the recycler view with the current playlist and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {

        // The adapter is created once and afterwards only given the new list, so the RecyclerView
        // keeps its adapter while the rows change. The scroll position restored below is the first
        // fully visible row saved by savePlaylistState.
        if(recyclerView == null) {
            // can't do anything without a recycler view yet
            return;
        }
        else {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio534578));
            }
            else {
                PlaylistAdapter plAd = (PlaylistAdapter)recyclerView.getAdapter();
                if(plAd != null) {
                    plAd.setPlaylist(playlist);
                }
            }
        }

        //scroll the list to where the user last interacted with it
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // Auto play happens here only when the service is preparing, or paused on a different
        // playlist; either request is used up whether or not it played. For example, with
        // AutoPlayTrack 2 and the service paused on another list, track 2 starts and autoPlayTrack
        // goes back to -1.
        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                
                autoPlayTrack = -1;
            }
            else if(autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            
            autoPlayPending = false;
        }
    }

    /// Preferences that hold the shuffle and repeat modes.
    private SharedPreferences getModePreferences() {
        // A named preferences file shared by name, unlike the per-activity getPreferences file
        // that holds the list position and player state.
        return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF's name; the fallbacks to the playlist, then the
     * service, then OFF apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's own preferences. onPause and the
     * refresh action call it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", index);
                    
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    ed.commit();
                }
            }
        }
    }

    /**
     * Most of the UI hangs on this test: a service exists, we have a list, and isSameAs says the
     * service's list is that same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps hold the write-settings right without asking, so only newer versions
     * query Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; with no
     * manager at all it also answers true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; when the menu has not been built
     * yet, startProgressWhenReady asks onCreateOptionsMenu to start it later.
     */
    private void updateRefreshAction() {
        boolean pending;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Finds the bar lazily, zeroes it and resets the label, used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Collapses the spinner and clears the deferred request, so a later menu build does not start
     * it again.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }

    /** Brings the seek bar, time labels, title and buttons in line with the audio service. */
    private void refreshPlaybackState() {
        // Always looked up afresh, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Real values come only from a prepared service playing this list; one still preparing
            // leaves the bar enabled at 0.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is shown, so a
                    // title set by a broadcast or an error message stays in place.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String currentTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it plays this list, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No playback of this list: disable and zero the ribbon, show no_track, stop blinking,
            // and redraw the rows so none stays highlighted.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The playlist reaches the manager through its static current-playlist slot, then the SAVE
     * intent names the file; the manager answers with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist(){
        // ensure that the playlist gets saved
        Intent data = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.action.SAVE", null, this,
                Audio534578_PlaylistManager.class);
        data.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534578_playlist.json");
        Audio534578_PlaylistManager.setCurrentPlaylist(playlist);

        startService(data);
    }

    /**
     * Starts the blink runnable through the controller; resetTitleBlink is its counterpart.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, since the blinker may have left it hidden; nothing
     * happens while the label has not been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // A negative position is ignored; otherwise the tapped row starts playing through
        // playTrack.
        if(itemPosition < 0) {
            return;
        }
        
        // start playing the selected track in our service
        playTrack(itemPosition);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected dispatches on. The track info entry needs an item, the ringtone
        // entry also needs telephony, and the other three follow their menu flags.
        if(playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are offered only where onContextItemSelected acts on this row: the
            // cache entries for a cacheable, non-live item by its cache state, the playback
            // entries for the service's current row of this playlist.
            if(item != null) {
                // Live streams never count as cacheable here, whatever isCacheable reports.
                boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
                CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
                // QUEUED and DOWNLOADING both count as pending, which offers cancel in place of
                // play-stream and download.
                boolean pending = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
                boolean cached = audioCacheService != null && audioCacheService.isSaved(item.uri);
                // current is true only for the row the service is playing from this list, which
                // also guarantees audioService is not null in the checks below.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemPosition);
                if(cacheable && !cached && !pending) {
                    menu.add(11, itemPosition, Menu.NONE, R.string.audio_context_menu_play_stream);
                    menu.add(12, itemPosition, Menu.NONE, R.string.audio_context_menu_cache_stream);
                }
                if(cacheable && pending) {
                    menu.add(13, itemPosition, Menu.NONE, R.string.audio_context_menu_cancel_pending_cache);
                }
                if(current && audioService.isPaused()) {
                    menu.add(14, itemPosition, Menu.NONE, R.string.audio_context_menu_play_paused_stream);
                }
                if(cacheable && cached && !current) {
                    menu.add(15, itemPosition, Menu.NONE, R.string.audio_context_menu_play_downloaded_stream);
                }
                if(current && audioService.isPlaying()) {
                    menu.add(16, itemPosition, Menu.NONE, R.string.audio_context_menu_pause_playing_stream);
                }
                if(current) {
                    menu.add(17, itemPosition, Menu.NONE, R.string.audio_context_menu_stop_playing_stream);
                    menu.add(18, itemPosition, Menu.NONE, R.string.audio_context_menu_replay_stream);
                }
                if(cacheable && cached) {
                    menu.add(19, itemPosition, Menu.NONE, R.string.audio_context_menu_delete_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system settings screen: with the right now held and a request
        // pending, continue into the storage permission check for it; without the right, forget
        // the request.
        if(requestCode == REQUEST_SETTINGS_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        
        // The superclass still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches the ribbon's buttons by view id; a null view is ignored.
            int id = view.getId();
            
            if(id == R.id.play) {
                // play the current track or pick up where we left off
                if (audioService != null) {
                    // Play hands our list to the service and asks it to play our current index, or
                    // 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    
                    Intent tmpIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    tmpIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    tmpIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                    startService(tmpIntent);
                    
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // pause the current track
                if(audioService != null) {
                    Intent tmpIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
            }
            else if (id == R.id.stop) {
                // stop the current track
                if(audioService != null) {
                    Intent tmpIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
            }
            else if (id == R.id.prev) {
                // go to the previous track
                if(isPlayingCurrentPlaylist()) {
                    Intent tmpIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
                else if(playlist != null){
                    playlist.retreat();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // go to the next track
                if(isPlayingCurrentPlaylist()) {
                    Intent tmpIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // swap the shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                //swap between single loop, full loop, and off
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the row position set in onCreateContextMenu and the group id the
        // action; -1 and unknown groups go to the superclass.
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only stores the item and shows the progress dialog; the fetch itself starts
        // in onPrepareDialog for id 3.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(idx);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first need the write-settings right and then storage permission; each step
        // can detour through a dialog and resume from its result callback with the pending fields.
        switch(groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(1, idx);
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(2, idx);
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(3, idx);
                }
                return true;
            case 4: {
                if (shareMenuEnabled) {
                    // Builds the share text from the row's own item, or reports a missing item or
                    // list with a long toast and shares nothing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // Downloads the track and has the cache service fire a PendingIntent that plays it.
            // The play intent carries the index, list id, manager prefix, title, and a
            // PendingIntent for the manager's load intent on the playlist file.
            case 11: {
                // download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0 an existing PendingIntent for the same code and an equal intent
                        // would be handed back instead of a new one.
                        int managerRequest = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio534578_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio534578_PlaylistManager.createLoadIntent(this, "Audio534578_playlist.json");
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, managerRequest, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the DOWNLOAD action carries the URI, AUTOPLAY true and the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 12: {
                // Queues a download without playing: directly on a bound cache service, or through
                // the DOWNLOAD action with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        // no cache service bound, so ask it through an intent
                        Intent tempIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        tempIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                        tempIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
                        startService(tempIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Resuming a paused row and playing a downloaded row both go through playTrack for
            // that row.
            case 14:
            case 15:
                playTrack(idx);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause and stop act only on the row the service is playing from this list, since
                // playback can change between opening the menu and choosing the entry.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent tmpIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent tmpIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
                return true;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track, playback jumps to 0 and its saved position is set to
                    // 0. For another track only the saved position changes, and only with a bound
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getUri(idx), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getUri(idx), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Deletion uses the bound cache service when present and falls back to the DELETE
                // action otherwise.
                if (playlist != null) {
                    // delete the cached file if we have one
                    AudioItem audioItem = playlist.getItem(idx);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteCache = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteCache.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                        startService(deleteCache);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order in onCreate: wire the ribbon, set up the list, restore saved state, read the
        // auto-play extra, obtain a playlist through the manager or straight from resources, then
        // apply tints and load the ad.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title to be displayed at the top of the activity
        setToolbarTitle(R.string.Audio534578_activity_title);

        // set up the music controls ribbon at the bottom of the activity with click event listeners
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated ribbon keep the id from its own layout.
            vs.setInflatedId(View.NO_ID);
            // When inflation yields nothing the stub is hidden; the lookups that follow tolerate
            // missing buttons.
            View inflated = vs.inflate();
            if(inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each ribbon control routes to onClick, which dispatches on view id; controls missing
        // from the layout are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // find prev button
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        // find next button
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relaying out itself when only its rows change.
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        // Restore the state saved when the activity was destroyed last time.
        boolean shouldLoadInBackground;
        if(savedInstanceState != null) {
            // shouldLoadInBackground is true when the info dialog was showing or an info fetch was
            // in flight when the state was saved.
            shouldLoadInBackground = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldLoadInBackground;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                shouldLoadInBackground = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown straight away, before any service is bound.
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restoring these lets onCreateOptionsMenu keep or drop the refresh item and restart
            // its spinner after recreation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            shouldLoadInBackground = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is sent; only the flags are set and, for an expansion, the spinner
        // restarted.
        boolean managed = Audio534578_PlaylistManager.isLoadingOrExpanding(this);
        
        if(!managed) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534578_track_types,
                    R.array.Audio534578_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                
                //only honour the cached copy's age when no track info is being shown or restored
                boolean justChecked = !showingTrackInfo && !shouldLoadInBackground;
                // 86400000 is 24 hours in milliseconds; 0 is passed while track info is involved.
                loadPlaylist(justChecked ? 86400000L : 0L);
            }
            else {
                //this is a static list of items, so just read in the resources directly
                Playlist.PlaylistExpander plExp = new Playlist.PlaylistExpander(this);
                plExp.id = "Audio534578/playlist_975442_417767_534578";
                Playlist.PlaylistExpander withResources = plExp.withResources(this,
                        R.array.Audio534578_track_files,
                        R.array.Audio534578_track_titles,
                        R.array.Audio534578_track_descriptions,
                        R.array.Audio534578_track_types);
                withResources.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                // The static list is ready at once, so the adapter is filled here instead of
                // waiting for a broadcast.
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio534578_track_types,
                        R.array.Audio534578_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if(Audio534578_PlaylistManager.isExpanding(this)) {
                //make the spinner spin to show we are expanding/refreshing
                updateRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content ad container; onDelayedAdLoad repeats this when called
        // later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog, id 3 the progress dialog shown while info is fetched; the
        // managed-dialog API keeps each built dialog until removeDialog drops it.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling stops the task and removes the dialog, so a later request
                            // builds and prepares a new one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share stays as an always-visible action when enabled and is removed otherwise.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed lists, and a spinner requested before
        // the menu existed starts here.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference; unbinding already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // Items left unhandled, including the shuffle items after they apply their mode, fall
        // through to the superclass.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to our current index only while the service plays this list and has a
                // current item.
                if (isPlayingCurrentPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before rebuilding so refreshPlaylistAdapter can return
                // to it afterwards.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                //make the shareable version of the title
                String title = "";
                // Share text prefers the service's now-playing text and adds the current item's
                // URI when shareable; without a prepared service it uses our list's current item;
                // with neither, the app name.
                if(audioService != null && audioService.isPrepared()) {
                    //the service knows the current track, so use its title
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    
                    //see if there is a URL that we could add to the title
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(title.length() > 0) {
                            title += " ";
                        }
                        
                        title += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    //no track in the service, but the user may still wish to share the current track
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                
                if(title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                
                //create an intent to share the current track
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; //let the default handler run as well
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; //let the default handler run as well
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent tmpIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(tmpIntent);
                }
                break;
            default:
                handled = false;
        }
      
        if(!handled) {
            //we didn't do anything with this item, so let the parent's handlers deal with it
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
      
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the list position here keeps it current whenever the screen leaves the
        // foreground.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 fills the info view from the trackInfo fields; id 3 starts the fetch for
        // gettingTrackInfoItem.
        if (id == 2) {
            // Each section, made of heading, divider line and text, is shown only for a non-empty
            // value and hidden otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when a description is shown; posting
                        // waits until the ScrollView has laid out its content so the scroll is not
                        // lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams get a stream metadata task, assets a tag reader on their file
            // descriptor, and anything else a tag reader on its URI.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI recorded in lastBadHtml skips the network and reports empty metadata,
                    // which still opens the dialog with the plain title.
                    if (canFetchTrackInfo(item.uri)) {
                        gettingTrackInfoItem = item;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new ShoutcastTrackListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, ShoutcastMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                MetadataCallback tagListener = new Audio534578MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder plus slash plus uri when the playlist has a
                        // folder, e.g. folder music and uri a.mp3 give music/a.mp3; otherwise the
                        // bare uri.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // runnable for the item is posted in place of the task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio534578InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Nothing to fetch: the progress dialog is removed on a later turn of the handler.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //set shuffle mode item checked states
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                // Ticks the entries matching the stored modes each time the menu opens: any
                // shuffle mode but SEQUENTIAL ticks on, any repeat mode but ONE_TRACK and
                // ALL_TRACKS ticks off.
                Playlist.ShuffleMode mode = getShuffleMode();
                item = null;
                switch(mode) {
                    case SEQUENTIAL:
                        item = sub.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        item = sub.findItem(R.id.shuffle_mode_on);
                        break;
                }
                
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        //set repeat mode item checked states
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                item = null;
                switch(mode) {
                    case ONE_TRACK:
                        item = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /// Receives the result of the system permission dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from checkStoragePermissionAndSet and pick ringtone,
        // notification or alarm; the track is the one recorded before asking. A denial only clears
        // the pending request, as every path does below.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // On return from the stopped state: an EXPANDED status from the manager triggers a fresh
        // expansion, a SAVED one a load that accepts a copy up to a day old.
        if (playlistExpandable) {
            AdHelper.resume();
            
            PlaylistStatus status = Audio534578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; onPause clears it
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror those read in onCreate. The scroll offset is taken from the live ScrollView
        // while the info dialog shows; otherwise the key is left out and onCreate restores 0.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Connect to services and register the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        //connect with the service
        if(!serviceBound && !serviceBindRequested) {
            // Binds with a START action intent; BIND_AUTO_CREATE creates the service when needed,
            // and onServiceConnected completes the setup.
            serviceBindRequested = true;
            Intent tmpIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null, this, AudioService.class);
            tmpIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
            bindService(tmpIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        //connect with the cache service too
        if(!cacheBound) {
            // cacheBound takes the return value of bindService, so a refused bind is tried again
            // on the next start.
            cacheBound = bindService(new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so starts and stops pair up without registering twice.
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringFilter);
            }
        }
        
        if(playlistManagerReceiver == null) {
            IntentFilter mgrFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mgrFilter);
            }
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Brings the ribbon in line with whatever service reference is held; onServiceConnected
        // refreshes again once the bind completes.
        refreshPlaybackState();
    }

    /** Clean up receivers, async tasks and view references, but keep the playlist data. */
    @Override
    protected void onStop() {
        super.onStop();
        
        //do we have any pending changes that we need to save to disk?
        if(playlistExpandable && !Audio534578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still pending is released too; both flags are reset so that onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // drop the view references so they can be reclaimed
        trackTitleView = null;

        seekBar = null;

        // stop the refresh animation if we started it
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch color, so the ribbon background is left alone; the tint goes to
        // applyThemeColors, where -1 again falls back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tint);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Names the layout for this screen; onCreate looks up the ribbon stub, the recycler and
        // the ad container in it after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * A broadcast receiver that handles the results of the action of setting a ringtone on the device.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcome actions arrive here, but neither changes anything on screen.
            String action = intent.getAction();
            if("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to update
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action)) {
                // nothing to update
            }
        }
    }

    /**
     * A broadcast receiver that handles the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current list with the stored modes and
            // push it to the service and the rows; LOADED also saves, refreshes the ribbon and
            // resumes blinking, while EXPANDED stops the spinner. NOT_LOADED falls back to
            // expanding.
            String action = intent.getAction();
            
            boolean restartPlaylist;
            
            if("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //we only want to restart the playlist if we were playing the
                //playlist that changed
                restartPlaylist = audioService != null && 
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                
                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio534578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    setPlaylistFromManager(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back under the same file name.
                    savePlaylist();
                    
                    // restartPlaylist was computed before playlist was replaced: true when the
                    // service had no list or was playing the one being replaced.
                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    //make sure track timers and other related things are correct
                    refreshPlaybackState();
                    
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //try expanding the playlist instead
                expandPlaylist();
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //react as we would for load, but be sure to stop the refresh icon from spinning
                restartPlaylist = audioService != null && 
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio534578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    setPlaylistFromManager(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if(!"com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelretor.suaraMUSIKPERSIB.Audio534578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");
                if(text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered for cache status, download, delete and error broadcasts, and ignores all of
         * them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A broadcast receiver that handles actions broadcast by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this list, so another screen's
            // playback leaves this ribbon alone.
            String action = intent.getAction();

            //if the service isn't playing our playlist, then don't react
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE");
                intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch(state) {
                    // Preparing shows the pause button straight away and zeroes the time, so the
                    // ribbon looks busy before sound starts.
                    case Preparing:
                        //show the title or the loading text
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        //get the pause button showing
                        updatePlayPauseButtons(true);
                        
                        // reset the time labels while we prepare
                        resetTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets bar and buttons and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();

                        //make the button look right
                        updatePlayPauseButtons(false);
                        
                        resetTitleBlink();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also sets the duration and starts the
                    // progress loop.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused keeps position and title and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                //notify the list to update the highlighted item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Bar and label move together; a missing extra counts as position 0.
                    int pos = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    
                    //update the time widget too
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");
                
                // An empty text shows no_track; a non-empty one sent while the service is stopped
                // clears the label instead, unless the label already shows no_track, in which case
                // the new text is shown.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    //the service is stopped, so clear the title of a track that is still shown
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                
                setTrackTitle(trackTitle);
            }
            else if(!"com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by the first test, so only ERROR reaches here and puts
                // its message in the title.
                String message = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's items in line with the files on disk and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio534578 activity;
        
        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            // Returns whether any cache entry changed. With the audio service present it also
            // reconciles playback states; without it only the downloaded and pinned flags are
            // checked. Cancellation is checked before each item.
            Playlist list = activity.playlist;
            boolean changed = false;

            if(list != null && activity.audioCacheService != null) {
                // When caching is not allowed, isDownloaded is false for every item, so pinned
                // entries lose their pin and downloaded ones go back to NONE.
                boolean preCache = NetworkUtils.isCachingAllowed();
                boolean mobile = NetworkUtils.isMobileNetwork();
                
                if(activity.audioService != null) {
                    boolean serviceIsOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is an empty one, so
                    // no row counts as the service's.
                    AudioItem serviceItem = serviceIsOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                // A pinned entry loses its pin when its file is missing; an
                                // unpinned DOWNLOADED entry is pinned if its file exists, or reset
                                // to NONE if not.
                                if(cacheItem.pinned) {
                                    boolean isDownloaded = preCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!isDownloaded) {
                                        //the file is gone, so unpin it
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = preCache && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(isDownloaded) {
                                        //it's still there, so pin it
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        //it was removed from the device, so reset its state
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                    
                                // On a mobile network an entry still QUEUED is queued again when
                                // cacheable; a PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if(mobile && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!serviceIsOurs || !isServiceItem)) {
                                    //nothing is playing this item, so change the state
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            
                            // The service's current item becomes STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is skipped.
                            // For example, a paused service marks its item PAUSED and changed
                            // becomes true.
                            if(serviceIsOurs && isServiceItem) {
                                //match the item the service is playing with what the service is doing
                                CacheItem.CacheState targetState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        targetState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        targetState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    targetState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, targetState);
                                changed = true;
                            }
                        }   
                    } 
                }
                else {
                    //no service, so just sync the items with the downloaded files
                    int size = activity.playlist.size();
                    
                    // No service: only the file checks run, with the same rules as above, and
                    // continue skips entries that need no change so changed reflects real updates.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                
                                if(cacheItem.pinned) {
                                    if(preCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(preCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }   
                    } 
                }
            }
            
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Redraws the rows only when something changed and the task was not cancelled, so an
            // activity that has already stopped is not touched.
            if(!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
