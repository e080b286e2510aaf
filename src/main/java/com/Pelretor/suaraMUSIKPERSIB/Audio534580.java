/*
 * Shows an audio playlist as a list with a control bar, a seek bar, and context and options menus.
 * Playback runs through a bound AudioService and downloads through a bound AudioCacheService.
 * Commands go out as startService intents, and state comes back through local broadcasts that the
 * inner receivers turn into calls to updateUi, setTrackTitle and the play, pause and blink
 * helpers. The playlist is either built at once from resource arrays in onCreate or loaded and
 * expanded by Audio534580_PlaylistManager; playlists that arrive by broadcast pass through
 * applyPlaylist and refreshAdapter. onStart binds both services and registers four local
 * receivers, onStop undoes both, and shuffle and repeat modes persist in shared preferences that
 * are reapplied to every playlist that arrives.
 */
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
 * Serves as its own click, row-click and context-menu listener. refreshAdapter creates the
 * PlaylistAdapter with this activity in all three roles, and onCreate registers it on each
 * control-bar button.
 */
public class Audio534580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }
	private static boolean enabledByDefault = true;
    /**
     * Background colour from the toolbar swatch, painted onto the music_controls layout in
     * onToolbarSwatchReady. It stays 0 until a background other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy. Binding is
	 * asynchronous, so the controls check it for null before acting.
	 */
	private AudioService audioService;
    /**
     * When null, the cache actions in onContextItemSelected fall back to sending DOWNLOAD or
     * DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO)
     * and read in onPrepareDialog. It is cleared when the info arrives or the fetch is cancelled,
     * and it is saved across recreation so the fetch can start again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
	
	/**
	 * Stays -1 until onCreate reads the app theme colour. It is passed to AppInfo.getAppName for
	 * the fallback share text.
	 */
	int themeColor = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer, with -1 meaning none. They carry the request across the system permission prompt and
     * the write-settings screen, where the original parameters are no longer in reach.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistCacheTask cacheTask;
	private AudioCacheApi audioCacheApi;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	// Fixed flags checked at various points of the player flow.
	private static boolean shouldRefreshUi() {
		return true;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	private static boolean shouldUpdateAlbumArt() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service gives for that name. PlaylistCacheTask calls it from its background thread.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}
		
	/**
	 * Receives bindService's result in onStart, so onStop unbinds the cache connection only when
	 * the bind was accepted. The connection callbacks also set and clear it.
	 */
	private boolean cacheBound;

	/**
	 * Switches for the context-menu entries and the toolbar share action. The first four are
	 * checked again when an entry is selected, so turning one off also disables a menu that was
	 * already built.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
    /**
     * Builds the listening_to text for item. A title is followed by whichever of album, artist and
     * year are present, in brackets; title T, album A and year Y give "T (A, Y)". When the item
     * isShareable, its URI follows after a space. Without a title the URI alone is used. With
     * neither, or with a null item, an empty string goes into the format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlaying = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

	private boolean needRefreshAction;
	
    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, runs the ringtone action for type 1, 2 or 3 at
     * once and clears the pending fields. Otherwise it records the request and asks the system,
     * showing an explanation dialog first when Android reports that a rationale is due. The type
     * doubles as the permission request code, which onRequestPermissionsResult matches against the
     * menu group constants 1 to 3.
     */
    private void requestStoragePermission(final int type, final int track) {
        // Stored before any prompt because the dialog listener, onActivityResult and
        // onRequestPermissionsResult read these fields, not the parameters.
        pendingRequest = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequest serves as the request code, so the
                                // answer reaches the matching RINGTONE, NOTIFICATION or ALARM case
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio534580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 does nothing here but still clears the pending fields below.
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks for confirmation, then opens the system write-settings page for this package with
     * request code 50. On return, onActivityResult re-checks canWriteSettings and, if access was
     * granted, continues into requestStoragePermission with the saved type and track. Declining or
     * cancelling the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingRequest = type;
        pendingTrack = track;
        showConfirm(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen at this app's own entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A back press or
     * a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirm(String prompt, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Set when the activity instance is retained across a configuration change and reset in the
	 * next onPause.
	 */
	private boolean retaining;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Compared by isNewBadHtml. A live stream whose URI equals this value skips the
	 * ShoutcastInfoTask fetch in onPrepareDialog and posts an Audio534580InfoRunnable instead. The
	 * value is written to and restored from the instance state under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True for any non-null string that differs from lastBadHtml. A null argument gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio534580_activity_title); }

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved in onSaveInstanceState and reapplied by a
     * posted scrollTo once the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. onPrepareDialog hides the heading, divider and text of any
     * field that is null or empty. They survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Fills the info fields from the item and, for a live stream, its server metadata. With
     * metadata, a non-empty station name goes under the title after a blank line, and five lines
     * (status, current and unique listeners, peak, max, bitrate) go to trackInfoShoutcast. Artist,
     * year and album are reset to empty on every call, so their sections stay hidden. The
     * description comes straight from the item.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastInfo = "";
        // The comparison uses !=, so it only matches the exact object that empty() returns, not
        // some other metadata object without content.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getName().length() > 0) ?
                    item.title + nl + nl + metadata.getName() : item.title;
            // Any non-zero streamStatus counts as online.
            String status = getString((metadata.streamStatus != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            shoutcastInfo = status + nl +
                    currentListeners + nl +
                    peakListeners + nl +
                    maxListeners + nl +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. It clears the task and the pending item at once, then posts
     * the dialog swap to the handler so it runs on the main thread, where the handler was created.
     * The progress dialog is removed before the info dialog opens, and the scroll offset restarts
     * at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
	
	/**
	 * True when the resource arrays call for expansion by Audio534580_PlaylistManager. In that
	 * case the playlist is loaded from Audio534580_playlist.json, saved in onStop and reloaded in
	 * onRestart. The flag is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * For an expandable playlist, the manager's stored status decides what happens. EXPANDED
	 * triggers a fresh expansion, SAVED a load that accepts a file up to 86400000 ms (one day)
	 * old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio534580_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(LOAD_PLAYLIST_ALLOW_CACHE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores what is needed to reopen the info dialog, resume a pending info fetch, and restore
	 * the refresh indicator, menu flags and title text after recreation. The scroll offset is
	 * written only while the dialog shows; otherwise onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			// Written only while a fetch is pending. onCreate treats its presence as a fetch in
			// progress.
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Moves the local playlist to index. If the adapter has an item there and the service is
	 * connected, it hands this playlist to the service, resets the error count, turns autostart
	 * off and sends the play intent with the index. Without a service the call only changes the
	 * current index. trackTitleView is dropped so that the next updateUi takes the title from the
	 * service.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			selectedItem = playlistAdapter.getItem(index);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				// Once the binding has been lost, binds again so that onServiceConnected runs
				// updateUi. While still bound, the UI is refreshed directly.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateUi();
				}
			}
		}
	}
	
	/**
	 * Dialog id of the progress dialog shown while track info is fetched. DIALOG_TRACK_INFO (2) is
	 * the dialog that shows the result.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * A negative index is ignored. Any other index starts that row playing through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses its menu group as the action and its item id as the track index, and
	 * onContextItemSelected decodes both. Group 6 is the track info entry, offered only when the
	 * row has an item. The ringtone entry also needs isCellularAvailable. Nothing is added for an
	 * index outside the playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (showRingtoneMenu && isCellularAvailable()) {
				menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(ALARM_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				addCacheMenuItems(menu, index, item);
			}
		}
	}

	/**
	 * Offers the cache and playback entries of a remote, non-live row where onContextItemSelected
	 * acts on them: by the row's entry in the bound cache service (none while it is unbound), and
	 * by whether the row is the current track of the playlist the service is playing.
	 */
	private void addCacheMenuItems(ContextMenu menu, int index, AudioItem item) {
		CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.uri)
				: CacheItem.empty();
		// QUEUED and DOWNLOADING both count as pending, so for them the cancel entry replaces the
		// play-and-cache and save entries.
		boolean queued = (cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING);
		// isCurrentIndex is only consulted when the service plays this playlist. That also keeps
		// audioService non-null for the isPaused and isPlaying calls below.
		boolean current = isPlayingCurrent() && playlist.isCurrentIndex(index);
		if (!cacheItem.pinned && !queued) {
			menu.add(CACHE_AND_PLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_play_stream);
			menu.add(SAVE_MENU_GROUP, index, 0, R.string.audio_context_menu_cache_stream);
		}
		if (queued) {
			menu.add(CANCEL_DOWNLOAD_MENU_GROUP, index, 0, R.string.audio_context_menu_cancel_pending_cache);
		}
		if (current && audioService.isPaused()) {
			menu.add(PLAY_PAUSED_MENU_GROUP, index, 0, R.string.audio_context_menu_play_paused_stream);
		}
		// A pinned file is offered for local playback unless the row is already the service's
		// current track.
		if (cacheItem.pinned && !current) {
			menu.add(PLAY_LOCAL_MENU_GROUP, index, 0, R.string.audio_context_menu_play_downloaded_stream);
		}
		if (current && audioService.isPlaying()) {
			menu.add(PAUSE_MENU_GROUP, index, 0, R.string.audio_context_menu_pause_playing_stream);
		}
		if (current) {
			menu.add(STOP_MENU_GROUP, index, 0, R.string.audio_context_menu_stop_playing_stream);
			menu.add(REPLAY_MENU_GROUP, index, 0, R.string.audio_context_menu_replay_stream);
		}
		if (cacheItem.pinned) {
			menu.add(DELETE_CACHED_FILE_MENU_GROUP, index, 0, R.string.audio_context_menu_delete_cache);
		}
	}
	
	/**
	 * The item id is the track index and the group id is the action, both set in
	 * onCreateContextMenu. An id of -1 is not a track and goes to the superclass. Branches whose
	 * menu flag is off break out and still reach the final return true, so the selection is
	 * consumed without any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
        // Only records the item and opens the progress dialog. The fetch itself starts in
        // onPrepareDialog.
        case 6: // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
		case RINGTONE_MENU_GROUP:
			if (showRingtoneMenu) {
				// Without write-settings access (API 23 and up), that access is requested first,
				// and onActivityResult then continues into the storage request.
				if (canWriteSettings()) {
					requestStoragePermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
		case NOTIFICATION_SOUND_MENU_GROUP:
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					requestStoragePermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
		case ALARM_SOUND_MENU_GROUP:
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					requestStoragePermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
		case SHARE_MENU_GROUP:
			if (showShareMenu) {
				String shareText = "";
				AudioItem selectedItem = null;
				Intent intent = null;
				if (playlist != null) {
					selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						shareText = formatNowPlaying(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case PLAY_PAUSED_MENU_GROUP:
		case PLAY_LOCAL_MENU_GROUP:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			return true;
		// Builds a PendingIntent that plays this track through AudioService. It carries the
		// playlist id, the manager's action prefix, the title, and a second PendingIntent that
		// reloads Audio534580_playlist.json. That PendingIntent is handed to the cache download as
		// its autoplay action. Each PendingIntent gets a fresh request code from
		// IdGenerator.next(), so the system does not return an earlier one with stale extras.
		case CACHE_AND_PLAY_MENU_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					int intentId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX",
							Audio534580_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Audio534580_PlaylistManager.createLoadIntent(this,
							"Audio534580_playlist.json");
					playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					PendingIntent playAction = PendingIntent.getService(this, intentId, playIntent, 0);
					// If the PendingIntent cannot be created, a toast says the service cannot
					// start and nothing is queued.
					if (playAction != null) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, playAction);
						} else {
							Intent downloadIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", playAction);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case PAUSE_MENU_GROUP:
			// Acts only when the service's playlist isSameAs this one and the row is its current
			// track. Otherwise the selection is consumed without effect, and STOP below follows
			// the same rule.
			if (audioService != null && playlist != null) {
				boolean current = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId));
				if (current) {
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			return true;
		case STOP_MENU_GROUP:
			if (audioService != null && playlist != null) {
				boolean current = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId));
				if (current) {
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			return true;
		// Queues a download without playback. The unbound fallback sends AUTOPLAY false.
		case SAVE_MENU_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(selectedItem.uri);
					} else {
						Intent saveIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						saveIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
						saveIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
						startService(saveIntent);
					}
				}
			}
			return true;
		case CANCEL_DOWNLOAD_MENU_GROUP:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;
		case DELETE_CACHED_FILE_MENU_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(selectedItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		// For the row that is playing, the service seeks to 0 and the saved resume position is
		// reset. For any other row only the saved position is reset, which needs the cache
		// service. The list is redrawn only when one of these happened.
		case REPLAY_MENU_GROUP:
			if (audioService != null && playlist != null) {
				boolean current = (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId));
				boolean changed = false;
				if (current) {
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);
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
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * True only when a service is connected and its playlist isSameAs this activity's. Most
	 * controls act through the service only under this condition.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so access is
	 * assumed.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}
	
	/**
	 * True when the device reports a phone type other than NONE, and also when no TelephonyManager
	 * is returned. A missing service therefore does not hide the ringtone entry.
	 */
	private boolean isCellularAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		boolean cellularAvailable = (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return cellularAvailable;
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * has an item, the item is not a live stream, and, for TYPE_RINGTONE, that a phone radio is
	 * present. The first failing check shows its toast. On success SetRingtoneService receives the
	 * item, the playlist folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET
	 * and ERROR broadcasts.
	 */
	private void setRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created in onCreate. Receivers are registered with it in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Set as soon as bindService is called for the audio service and cleared in onStop. With
	 * serviceBound it keeps onStart from binding twice, and it lets onStop unbind a binding that
	 * has not connected yet.
	 */
	private boolean bindRequested;
	/**
	 * True from onServiceConnected until a disconnect or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Tint for active controls and its secondary variant for inactive ones. applyTheme recomputes
	 * both before any control is coloured.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * A tint of -1 means no tint was supplied: the colour is taken from the toolbar theme, and if
	 * that attribute is missing activeColor keeps its previous value. inactiveColor starts equal
	 * to activeColor and is derived from it with ThemeUtils.getSecondaryColor when a toolbar theme
	 * exists. Transport buttons and the time and title texts use activeColor. The shuffle and
	 * repeat indicators start in inactiveColor and are recoloured later by their update methods.
	 */
	private void applyTheme(int tint) {
		if (tint == -1) {
			int toolbarThemeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				tint = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarThemeAttrId));
				activeColor = tint;
			}
		} else {
			activeColor = tint;
		}
		inactiveColor = activeColor;
		int toolbarThemeAttrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeAttrId), activeColor);
		}
		ImageView playButtonView = (ImageView) findViewById(R.id.play);
		if (playButtonView != null) {
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null) {
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
        ImageView prevButtonView = (ImageView) findViewById(R.id.prev);
        if (prevButtonView != null) {
            prevButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonView = (ImageView) findViewById(R.id.next);
        if (nextButtonView != null) {
            nextButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Moves the seek bar and current time forward while the service plays. Each run re-posts
	 * itself one second later only if isPlaying, so pausing or stopping ends the loop. A position
	 * of -1 shows 0:00. After onStop nulls seekBar, a pending run returns without touching any
	 * view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
			shouldUpdateAlbumArt();
		}
	};

	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) in the activity's private
	 * preferences. With a playlist it also stores the playlist's playback state name and current
	 * index. refreshAdapter scrolls back to listIndex. commit writes synchronously on the calling
	 * thread.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		// If the service already holds a non-empty playlist that isSameAs the local one, that
		// instance is adopted so both sides share its current index and state. Otherwise the
		// service receives the local playlist. Pending autoplay requests are handled here only
		// when a local playlist already exists; an explicit track wins over autoPlayFirst, and
		// both are cleared afterwards. Without a local playlist, refreshAdapter handles them once
		// the playlist arrives.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateUi();
			shouldUpdateAlbumArt();
			if (audioService != null && isPlayingCurrent()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused current track starts the blinking time display, as the Paused broadcast
				// does.
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.setPlaylist(servicePlaylist);
	                    }
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
			}
            // The icons follow the stored preferences, whichever playlist ended up adopted.
            updateModeIcons();
		}

		// Leaves audioService set and only drops serviceBound, so the next playTrack binds again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, the cache service reads audio_cache.dat and is then given Audio534580_cache.dat
	 * as its file name, and a PlaylistCacheTask then brings the entries in line. Disconnecting
	 * clears the bound flag and audioCacheApi.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.switchCache("Audio534580_cache.dat");
			isCachingEnabled();
			// A new task starts on every connection, and onStop cancels it.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio534580.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheApi = null;
			isCachingEnabled();
		}
	};
	
	/**
	 * Request to start at track 0 once both playlist and service are ready. onServiceConnected or
	 * refreshAdapter consumes it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Maximum age of a stored playlist file. 0 forces a fresh load, and 86400000 ms (24 hours)
	 * accepts a file up to a day old.
	 */
	private static final long LOAD_PLAYLIST_FORCE_REFRESH_MILLISECS = 0L;
	private static final long LOAD_PLAYLIST_ALLOW_CACHE_MILLISECS = 86400000L;
	
	/**
	 * Asks Audio534580_PlaylistManager to load Audio534580_playlist.json if it is no older than
	 * maxAgeMilliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts, the latter by starting a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent playlistIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.action.LOAD",
				null, this, Audio534580_PlaylistManager.class);
		playlistIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534580_playlist.json");
		playlistIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistIntent);
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service on the track it is
	 * on. If the service has no playlist, the new one is installed as is. If the service's
	 * playlist isEqualTo the activity's playlist, only the playback state is copied over. If it is
	 * neither equal to the activity's playlist nor isSameAs the new one, the method returns and the
	 * service keeps its own. With no service or a null argument nothing happens.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.logState();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new playlist with
                    // indexOf, then with indexOfUri. Example: a service at index 3 that now plays
                    // a track found at 5 in the new list gives 5. A -1 from both lookups is not a
                    // valid index, so the new list keeps its own current index.
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(existingPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including when
                // the index step was skipped because the playlists were equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
	}
	
	/**
	 * On first use creates the PlaylistAdapter with this activity as its listeners and the per-row
	 * layout; later calls swap the playlist into the existing adapter. It then scrolls to the
	 * saved listIndex. With both a playlist and a service it settles a pending autoplay: the track
	 * plays only while the service is preparing, or while it is paused on a different playlist.
	 * Both requests are cleared once either one was considered.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio534580);
            recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to row 0 when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is played once
	 * both playlist and service exist and then reset to -1.
	 */
	private int autoPlayTrack = -1;

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Builds the two managed dialogs. Activity keeps each dialog until removeDialog discards it,
     * and the next showDialog then creates a fresh one here.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
        case DIALOG_TRACK_INFO:
            // Inflated anew each time the dialog is created and kept in a field so onPrepareDialog
            // and onSaveInstanceState can reach it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch, forgets the item and
			// discards the dialog. With no task set, nothing else is cleared.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Runs every time a managed dialog is shown. For the info dialog it fills the view from the
	 * trackInfo fields, but only while showingTrackInfo is set; each section shows with its text
	 * when non-empty and is set to GONE otherwise, and an empty title shows track_has_no_title.
	 * For the progress dialog it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the new text;
                        // an immediate scrollTo could be clamped to the old content height. The
                        // offset is only reapplied here, so without a description the saved offset
                        // is not used.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams get ShoutcastInfoTask unless their URI equals lastBadHtml, in which
			// case an Audio534580InfoRunnable is posted. Asset items are read through an
			// AssetFileDescriptor, and other items go to StreamInfoTask by URI. Each listener
			// receives this activity and the item so it can report back through showTrackInfo.
			final AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					if (isNewBadHtml(selectedItem.uri)) {
						pendingItem = selectedItem;
						Audio534580TrackListener streamListener = new Audio534580TrackListener(this, selectedItem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{selectedItem.uri});
					} else {
						handler.post(new Audio534580InfoRunnable(this, selectedItem));
					}
				} else {
					pendingItem = selectedItem;
					TrackInfoCallback listener = new TrackInfoCallback(this, selectedItem);
					if (selectedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String path = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder audio and URI a.mp3 open audio/a.mp3 from the
								// app's assets.
								path = folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio534580ErrorRunnable(this, R.string.error_could_not_get_track_info));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{selectedItem.uri});
					}
				}
			} else {
				// Without a pending item, the progress dialog is removed and an error toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio534580.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Saves the scroll position on every pause so refreshAdapter can restore it, and resets the
	 * retaining flag.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retaining = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A background of -1 leaves the controls' background unchanged. The tint always goes to
	 * applyTheme, where -1 again means the colour comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int tint) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(tint);
	}
	
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	
	/**
	 * Named preferences that hold the shuffle and repeat modes, separate from the per-activity
	 * preferences that hold listIndex.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored mode and defaults to SEQUENTIAL. The fallbacks to the playlist's or the
	 * service's mode apply only when no preferences object is returned. A stored name that is not
	 * a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SHUFFLE recolours the button to activeColor and keeps its current drawable. Every other mode
	 * sets the shuffle drawable in inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon, then
	 * stores it. Switching to SHUFFLE reshuffles the local playlist, and the service's playlist
	 * too unless it has the local order. The mode is stored even when neither playlist exists,
	 * so it is applied to the next playlist built or loaded. A null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.isSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are drawn in activeColor,
	 * OFF and any other value in inactiveColor. In ALL_TRACKS the second setColorFilter call
	 * decides the final colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Refreshes both indicators from the stored preferences rather than from the playlist.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleModePref());
		updateRepeatIcon(getRepeatModePref());
	}
	
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	/**
	 * Same lookup as getShuffleModePref: the stored name with default OFF, falling back to the
	 * playlist, the service or OFF only when no preferences object exists.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Unlike shuffle, the service receives the mode through its own setter rather than through its
	 * playlist. The local playlist, the icon and the stored preference follow, and a non-empty
	 * message is toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Reuses one Toast, so quick mode changes replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		} else {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
		}
	}
	
	private Toast toast = null;
	
	/**
	 * Dispatches the control bar by view id. Play hands this playlist to the service and starts
	 * its current index. Pause and stop only send the service action. Prev and next go through the
	 * service only when it plays this playlist; otherwise they move the local current index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used only without a playlist. With one, getCurrentIndex may still
                    // return -1 when nothing is selected, and that value is sent as is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.retreat();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
	}

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and access is checked directly.
     * If access was granted and a request is pending, the storage step runs next; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingRequest, pendingTrack);
                }
            } else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state and reads
     * AutoPlayTrack from the launch intent. It then sets up the playlist. When the manager is
     * idle, an expandable playlist is loaded from file and a fixed one is built straight from the
     * resource arrays. When the manager is busy, it only restarts the refresh indicator for an
     * expansion in progress. applyTheme(-1) runs last so it finds the inflated views.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534580_activity_title);
		
		// The control bar lives in a ViewStub and is inflated before the buttons are looked up, so
		// the findViewById calls below can find them.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id rather than giving it the stub's id.
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that changes in its content do not resize the list view itself, which
		// lets it skip a full layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// These keys must match those written in onSaveInstanceState. A saved pending item also
		// sets gettingTrackInfo, which makes the playlist load below use age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 when the extra is absent, meaning no autoplay.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		
		// Starts no new load while the manager is still loading or expanding; the receiver picks
		// up the result of the job already running.
		if (!Audio534580_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio534580_track_types,
                    R.array.Audio534580_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxPlaylistAge = LOAD_PLAYLIST_ALLOW_CACHE_MILLISECS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxPlaylistAge = LOAD_PLAYLIST_FORCE_REFRESH_MILLISECS;
				}
				loadPlaylist(maxPlaylistAge);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays, with the stored modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio534580/playlist_975442_417767_534580";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio534580_track_files,
						R.array.Audio534580_track_titles,
						R.array.Audio534580_track_descriptions,
						R.array.Audio534580_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModePref();
				resourceExpander.repeatMode = getRepeatModePref();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags still have to be derived here. After recreation they were
			// already restored from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534580_track_types,
	                    R.array.Audio534580_track_files);
			}
			if (Audio534580_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// onToolbarSwatchReady calls applyTheme again with the swatch tint.
		applyTheme(-1);
	}

	/**
	 * When showShareAction is set, the share item is forced into the toolbar with its icon;
	 * otherwise it is removed. The refresh item stays only when needRefreshAction is set, and a
	 * refresh requested before the menu existed (refreshPending) starts now that refreshItem is
	 * known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons also show here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
            	MenuItem modeItem;
            	Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            		modeItem = subMenu.findItem(R.id.shuffle_mode_off);
            	} else {
            		modeItem = subMenu.findItem(R.id.shuffle_mode_on);
            	}
            	if (modeItem != null) {
            		modeItem.setChecked(true);
            	}
            }
    	}
    	
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Items not marked handled, which include the two shuffle entries and the repeat entries when
	 * there is no playlist, are also passed to the superclass, and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int id = menuItem.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			// Scrolls only when the service plays this playlist. The scroll uses the local
			// playlist's index, and isPlayingCurrent has already ensured the playlist is non-null.
			if (isPlayingCurrent() && audioService.getCurrentItem() != null) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// Saves the scroll position first, then expands the playlist again from its sources.
		case R.id.refresh:
			saveListIndex();
			refreshPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Prefers the service's now-playing text, skipped when it is empty or equals no_track, and
		// appends the URI for a shareable item. Without a prepared service it formats the local
		// current item, if one is selected. An empty result falls back to listening_to with the
		// app name.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(
						getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = formatNowPlaying(currentItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private MenuItem refreshItem;
	private boolean refreshPending;
	
	/**
	 * Expands the refresh action view to show progress. Before the menu is built, refreshPending
	 * remembers the request and onCreateOptionsMenu starts it.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Collapses the refresh view and drops any request that is still pending.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Stages a playlist built from the expander's id, origin, modes and owner class with the
	 * manager. It then asks the manager to expand the four resource arrays and save the result to
	 * Audio534580_playlist.json. PlaylistManagerReceiver takes the result on PLAYLIST_EXPANDED,
	 * and the refresh indicator runs until that broadcast or an ERROR_EXPANDING status.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio534580_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio534580/playlist_975442_417767_534580";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.ownerClassName = getClass().getName();
		Audio534580_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio534580_track_files);
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio534580_track_titles);
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio534580_track_descriptions);
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio534580_track_types);
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME",
                "Audio534580_playlist.json");
		expandIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio and cache services unless a bind is already in place or pending, and
	 * registers the four local receivers that onStop unregisters. The final updateUi shows the
	 * idle state until the audio service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
			// bindService's return value records whether the cache binding was accepted, so onStop
			// only unbinds an accepted one.
			cacheBound = bindService(new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter currentStateFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
			currentStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, currentStateFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter currentStateFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
			currentStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, currentStateFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter currentStateFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.ERROR");
			currentStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, currentStateFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter currentStateFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADING");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
			currentStateFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
			currentStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, currentStateFilter);
		}
		
		updateUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds both services, unregisters every receiver and drops the
	 * cached view references. audioService stays set until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio534580_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// A bind still waiting to connect is undone as well, because bindRequested is set as soon
		// as bindService is called.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Clearing seekBar makes progressUpdater stop touching views while the activity is
		// stopped; updateUi looks the view up again.
		trackTitleView = null;
		seekBar = null;
        stopRefresh();
	}
	
	/**
	 * cancel(true) interrupts the fetch, and by AsyncTask rules onCancelled then runs in place of
	 * onPostExecute.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When the service plays this playlist, enables the seek bar. If the player is also prepared,
	 * it sets the range to the duration, refreshes title, position and total time, and starts the
	 * one-second progress loop while playing; a seek listener is installed in either case.
	 * Otherwise the controls reset to 0:00, the no_track title and the play button, blinking stops
	 * and the list is redrawn. Nothing happens when the layout has no seek bar.
	 */
	private void updateUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached yet or no real title is
					// shown, so text set by broadcasts or errors survives routine refreshes.
					// playTrack clears trackTitleView to force this refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTime(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user touches seek, so setProgress calls from the updater do not
						// feed back into the service. Seeking also requires the service to play
						// this playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows pause while this playlist is playing and play otherwise, so one of the two buttons is
	 * visible at a time. A service playing another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingCurrent());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks up and caches the view on first use. A layout without it ignores the text, as do
	 * setTotalTime and setTrackTitle below.
	 */
	private void setCurrentTime(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}
	
	private void setTotalTime(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String message) {
        statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}
	
	/**
	 * Used for the Stopped state. It looks the seek bar up again because onStop may have cleared
	 * it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
        setCurrentTime("0:00");
	}

	/**
	 * Group ids encode the context-menu action. Groups 1 to 3 also serve as the ringtone type
	 * codes and permission request codes used by requestStoragePermission and
	 * onRequestPermissionsResult, and 6 is the track info group.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;

	private static final int PLAY_LOCAL_MENU_GROUP = 15;
	private static final int CACHE_AND_PLAY_MENU_GROUP = 11;
	private static final int PLAY_PAUSED_MENU_GROUP = 14;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int SAVE_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int DELETE_CACHED_FILE_MENU_GROUP = 19;
	private static final int REPLAY_MENU_GROUP = 18;

    /**
     * Brings the cache entries for the playlist in line with what is on disk and what is playing,
     * off the UI thread; activity must be assigned before execute. Pinned entries lose their kept
     * mark unless caching is allowed and the file exists. Downloaded entries become kept in
     * that case and are reset to NONE otherwise. The result says whether anything changed, and the
     * loop stops as soon as the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
    	
    	/**
    	 * Assigned by cacheConnection before execute. The task reads the activity's playlist,
    	 * services and hasCachedFile from its background thread.
    	 */
    	Audio534580 activity;
    	
    	@Override
    	protected Object doInBackground(Object[] params) {
    		boolean cacheUpdated = false;
    		if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = NetworkUtils.isCachingAllowed();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
    				// Playback states are reconciled only when the service plays this playlist.
    				// Otherwise every PLAYING or STREAMING entry that is not re-queued becomes
    				// STOPPED.
    				boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
    							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
    							if (cacheItem.pinned) {
    								boolean isDownloaded = (cachingAllowed && activity.hasCachedFile(cacheItem.fileName));
    								if (!isDownloaded) {
    									activity.audioCacheService.setSaved(uri, false);
    									cacheUpdated = true;
    								}
    							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
    								boolean isDownloaded = (cachingAllowed && activity.hasCachedFile(cacheItem.fileName));
    								if (isDownloaded) {
    									activity.audioCacheService.setSaved(uri, true);
    								} else {
    									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
    								}
    								cacheUpdated = true;
    							}
    							// cacheItem was read before the updates above, so this is the
    							// state from the start of this iteration.
    							CacheItem.CacheState state = cacheItem.state;
        						// Queued entries are queued again when downloads are allowed,
        						// provided the item is cacheable and not a live stream.
        						if (canDownload && state == CacheItem.CacheState.QUEUED) {
        							if (item.isCacheable() && !item.type.isLiveStream()) {
        								activity.audioCacheService.queueDownload(item.uri);
        							}
        						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
        								&& (!playing || !isCurrentItem)) {
    								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
    								cacheUpdated = true;
        						}
							}
							// The current item becomes STREAMING or PLAYING while playing and
							// PAUSED while paused; in any other service state its entry is left as
							// it is.
							if (playing && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									cacheUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the pinned and downloaded checks run.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
    						String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean isDownloaded = (cachingAllowed &&
											activity.hasCachedFile(cacheItem.fileName));
									if (!isDownloaded) {
										activity.audioCacheService.setSaved(uri, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = (cachingAllowed &&
											activity.hasCachedFile(cacheItem.fileName));
									if (isDownloaded) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}
						}
					}
				}
    		} else if (activity.playlist != null) {
    		}
    		return Boolean.valueOf(cacheUpdated);
    	}
    	
    	@Override
    	protected void onCancelled() {
    	}

		@Override
		protected void onPostExecute(Object result) {
    		Boolean cacheUpdated = (Boolean) result;
    		// The list is redrawn only when the task was not cancelled and reported a change.
    		if (!isCancelled()) {
    			if (cacheUpdated && activity.recyclerView != null) {
    				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
		}
	}
	
    /**
     * Reacts to the audio service's local broadcasts only while the service plays this playlist,
     * so events for another playlist leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();
        	
        	if (!Audio534580.this.isPlayingCurrent()) {
        		return;
        	}
        	
            if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {

            	String state = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE");
            	intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
            	
            	// A null or unknown state name makes valueOf throw.
            	switch (AudioService.PlaybackState.valueOf(state)) {
            	
            	// Shows pause straight away, resets the position to 0:00 and takes the title from
            	// the service.
            	case Preparing:
            		if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // A real title is blanked, but no_track stays in place.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

            	// A full updateUi also restarts the progress loop.
            	case Playing:
            		shouldRefreshUi();
                    updateUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

            	// The blinking time marks the paused state until another state stops it.
            	case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
            	}
                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    shouldUpdateAlbumArt();
                }
            } else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
				String text = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
				setTrackTitle(text);
			} else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update when the track changes
            } else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
            	// An error message replaces the title. Without a message the title is left as it
            	// is.
            	String message = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    /**
     * Flipped on each blink tick. A tick with blinkOn false hides the time and the next shows it,
     * so the label alternates hidden, visible, hidden.
     */
    private boolean blinkOn = false;

    /**
     * The tick does nothing until currentTimeView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
                blinkOn = !blinkOn;
			}
		}
	});

    private void startBlink() {
    	if (blinker != null) {
    		blinker.start();
    	}
    }
    
    /**
     * Stops the ticks and forces the time visible, undoing a tick that hid it. With no time view
     * cached, the blinker is not stopped.
     */
    private void stopBlink() {
    	if (blinker != null && currentTimeView != null) {
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();
        	
            if (!"com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	"com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	isCachingEnabled();
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes and is pushed to the service and the list. NOT_LOADED starts a
     * fresh expansion, and ERROR_EXPANDING stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// sameAsAudioService is computed before the playlist field is replaced below, so
            	// it compares the service against the playlist shown until now. It is false when
            	// there is no service. It is true when the service has no playlist or holds one
            	// that isSameAs the current one, which means audioService is non-null wherever
            	// this flag is used at the end of the branch.
            	boolean sameAsAudioService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
            	Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
							
				// The manager hands the playlist over through its static getLoadedPlaylist rather
				// than the intent. A null result ends the branch without changes.
				Playlist newPlaylist = Audio534580_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshAdapter();
                    updateModeIcons();
					// Only the load branch saves straight away; the expansion request already
					// asked the manager to save afterwards.
					savePlaylist();
					if (sameAsAudioService) {
						// applyPlaylist may have left the service on its own playlist. This step
						// replaces it when the service followed the previous local playlist or had
						// none.
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					shouldRefreshUi();
					updateUi();
					shouldUpdateAlbumArt();
					if (audioService != null && isPlayingCurrent()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
					isCachingEnabled();
				}
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsAudioService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
            	Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
							
				Playlist newPlaylist = Audio534580_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshAdapter();
                    updateModeIcons();
					if (sameAsAudioService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					isCachingEnabled();
				}
				// Runs whether or not a playlist was delivered, so the indicator stops in both
				// cases.
				stopRefresh();
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
            }
        }
    }
    
    /**
     * Stages the current playlist with the manager, then asks it to write
     * Audio534580_playlist.json. Staging has to come first because the intent carries only the
     * file name.
     */
    private void savePlaylist() {
		Intent saveIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534580.PlaylistManager.action.SAVE", 
				null, this, Audio534580_PlaylistManager.class);
		saveIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534580_playlist.json");
		Audio534580_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    final Handler handler = new Handler();

	private int lastRotation = -1;
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * The request code is the ringtone type (1 to 3, equal to the first three menu groups). A
	 * granted first result applies pendingTrack with the matching RingtoneManager type. Every
	 * answer clears the pending request, including one passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
        case RINGTONE_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_SOUND_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_SOUND_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        pendingRequest = -1;
        pendingTrack = -1;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
