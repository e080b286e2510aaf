/*
 * Shows one playlist of audio tracks with play, pause, previous and next buttons, shuffle and
 * repeat toggles, a seek bar and a per-track context menu. In onStart it binds to AudioService for
 * playback and to AudioCacheService for downloads, and registers local broadcast receivers; onStop
 * undoes all of this. The playlist is either built in onCreate from four resource arrays or loaded
 * and expanded by Audio534582_PlaylistManager, which hands it back through its static
 * current-playlist slot plus a broadcast. Shuffle and repeat modes are kept in SharedPreferences
 * and applied to both this activity's playlist and the one attached to the service. The track-info
 * popup runs in two steps: progress dialog 3 starts a metadata task, and showTrackInfo then swaps
 * it for info dialog 2.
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons. It is also the item-click and
 * context-menu listener that refreshPlaylistAdapter passes, as this, to every PlaylistAdapter it
 * creates.
 */
public class Audio534582 extends AndromoActivity
		implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {
// Static fields

	private static boolean enabled = true;

// Modules

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// Values

	private String statusText;

// Internal variables

	int themeColor = -1;
	/**
	 * Holds the context-menu code of a pending ringtone request: 1 ringtone, 2 notification, 3
	 * alarm. It lives across the permission dialog and the system settings screen, and -1 means
	 * nothing is pending. Code 3 becomes setRingtone type 4 when the request completes.
	 */
	private int requestCode = -1;
	/**
	 * Playlist row the pending ringtone request applies to, kept next to requestCode and reset to
	 * -1 with it.
	 */
	private int requestTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy. It stays null until the
	 * first bind completes, so every use tests it first.
	 */
	private AudioService playerService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart, so a failed bind is retried on the next
	 * start. It is set again on connect and cleared on disconnect and in onStop.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService cacheService;
	/**
	 * A new task is created on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	private int toolbarBackgroundColor;
	/**
	 * Both colors start as translucent white and are replaced by applyThemeColors, which onCreate
	 * calls and onToolbarSwatchReady calls again.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a
	 * bindService call already made, so onStart and playTrackAt do not bind twice. onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

// UI variables

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

// Behavior parameters

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinker run to alternate the current-time label between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted here run on the UI thread, which
	 * showTrackInfo and the info-task paths rely on for dialog calls.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the launch intent's AutoPlayTrack extra; -1 means no request.
	 * refreshPlaylistAdapter or onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

// Playlist-related variables

	private Playlist playlist;
	/**
	 * pendingItem is the track whose details dialog 3 is fetching, and pendingTask is the task
	 * doing the fetch. The progress dialog's cancel listener and onDestroy cancel that task.
	 * pendingItem is also saved in the bundle under GettingTrackInfo.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * True when the playlist goes through the playlist manager instead of being built in place. It
	 * decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate. When true, whichever of refreshPlaylistAdapter or onServiceConnected
	 * runs with both a playlist and a service starts track 0.
	 */
	private boolean autoPlayPending;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private AudioCacheApi pendingLoad;

// Dialog bundle state

	boolean showingTrackInfo;
	/**
	 * These fields are the contents of info dialog 2. They are filled by showTrackInfo or restored
	 * from the bundle, and onPrepareDialog reads them so the dialog survives recreation.
	 * trackInfoScrollY holds the description's scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog and onSaveInstanceState look up its child
	 * views.
	 */
	private View trackInfoView;
	/**
	 * isNewBadHtml compares a live stream's uri with this value to decide whether to fetch
	 * Shoutcast data. It is volatile, so a write from any thread is visible to the UI thread, and
	 * it is saved under the bundle key LastBad7Html.
	 */
	volatile String lastBadHtml;

// Helpers

	private static String getEventPrefix() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE in a named private file. This is separate from
	 * getPreferences(MODE_PRIVATE), which savePlaylistPosition and refreshPlaylistAdapter use for
	 * listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns true when no TelephonyManager is returned, or when the phone type is anything but
	 * PHONE_TYPE_NONE. A false result hides the ringtone menu entry and makes setRingtone refuse
	 * type 1.
	 */
	private boolean hasPhoneService() {
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phone == null ||
				phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 (M) there is no runtime check, so the result is true. From API 23 on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Reuses a single Toast and only changes its text, so a quick run of shuffle or repeat
	 * messages replaces the one on screen instead of queuing. A null or empty message is ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio534582.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	// type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private String getTypeLabel(int type) {
		// -1 marks no match. The types here are setRingtone's (1, 2, 4), not the menu codes, so
		// menu code 3 would throw; callers convert it to 4 before calling.
		int labelId = -1;

		switch (type) {
			case 1: labelId = R.string.ringtone; break;
			case 2: labelId = R.string.notification_sound; break;
			case 4: labelId = R.string.alarm_sound; break;
		}

		if (labelId != -1) return getString(labelId);
		else throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * e.g. title "Song", album "A", artist "B" gives "Song (A, B)", and with only year "D" it
	 * gives "Song (D)". isShareable appends a space and the uri. With no title, the uri alone is
	 * used. The result is always wrapped in listening_to, even when the described text is empty.
	 */
	private String describeItem(AudioItem item) {
		String title = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String detail = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveDetail = detail != null && detail.length() > 0;

				// A title with no album, artist or year is used bare, without parentheses; e.g.
				// title "Song" with only artist "B" gives "Song (B)".
				if (haveAlbum || haveArtist || haveDetail) {
					title = itemTitle + " ";
					title += "(";

					if (haveAlbum) {
						title += album;
						if (haveArtist) title += ", " + artist;
						if (haveDetail) title += ", " + detail;
					}
					else if (haveArtist) {
						title += artist;
						if (haveDetail) title += ", " + detail;
					}
					else if (haveDetail) {
						title += detail;
					}

					title += ")";
				}
				else {
					title = itemTitle;
				}

				if (item.isShareable()) {
					String uri = item.uri;

					if (title.length() > 0) {
						title += " ";
					}

					title += uri;
				}
			}
			else {
				// When there is no title and the uri is empty too, title stays "" and listening_to
				// is formatted with an empty argument.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Compares playlist identity through isSameAs only; it does not check whether the service is
	 * actually playing. It therefore gates most UI updates on this playlist being the one attached
	 * to the service.
	 */
	private boolean isPlaylistPlaying() {
		return playerService != null && playlist != null &&
				playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * statusText caches the shown title. It goes into the instance state and is compared against
	 * the no_track string in several places.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		// The view reference is looked up lazily because playTrackAt and onStop null it to force a
		// fresh lookup.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	private void setCurrentTime(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Does nothing until currentTimeView has been found. Forcing the view back to VISIBLE keeps
	 * the time from staying hidden when the blink stops in its invisible phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * type is the menu code 1, 2 or 3. It is stored with the index and also used as the permission
	 * request code, so onRequestPermissionsResult lands on case 1, 2 or 3 and can finish the job.
	 * When storage write is already granted it calls setRingtone at once and clears the stored
	 * request.
	 */
	private void setMediaWithPermission(int type, int trackIndex) {
		this.requestCode = type;
		this.requestTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the confirm dialog comes first. OK
			// then requests with the stored requestCode, while Cancel, any other button, or
			// dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio534582.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												requestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										requestCode = -1;
										requestTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								requestCode = -1;
								requestTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Menu codes become setRingtone types here; e.g. alarm code 3 gives
			// setRingtone(trackIndex, 4).
			switch (type) {
				case 1: setRingtone(trackIndex, 1); break;
				case 2: setRingtone(trackIndex, 2); break;
				case 3: setRingtone(trackIndex, 4); break;
			}

			this.requestCode = -1;
			this.requestTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen for modifying settings for this package with request code 50.
	 * onActivityResult checks canWriteSettings again and, if it is now allowed, continues with
	 * setMediaWithPermission using the stored code and index.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.requestCode = type;
		this.requestTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								requestCode = -1;
								requestTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						requestCode = -1;
						requestTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, track not a
	 * live stream, and telephony present (type 1 only). The first failed check shows a long toast.
	 * On success the item, playlist folder and type go to SetRingtoneService, which reports back
	 * through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = !playlist.isValidIndex(trackIndex)? null:
						playlist.getItem(trackIndex);

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only the phone ringtone (type 1) needs telephony; notification and alarm
						// sounds are set on devices without it.
						if (hasPhoneService() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(Audio534582.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio534582.this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio534582.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio534582.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio534582.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

	/**
	 * Asks the playlist manager service to read the playlist from its JSON file, accepting a copy
	 * no older than maxAgeMilliSecs; e.g. 86400000 ms is 24 hours. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.action.LOAD",
				null, this, Audio534582_PlaylistManager.class);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534582_playlist.json");
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * The stored string is read with OFF as the default. valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		// valueOf never returns null, so this fallback chain (playlist, then service, then OFF)
		// runs only when getPrefs returned null.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (playerService != null) {
				mode = playerService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator, stores the
	 * mode with commit (a synchronous write), and shows msg when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (playerService != null) {
				mode = playerService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Turning shuffle on reorders the local playlist first. The service's playlist is reshuffled
	 * only when there is no local playlist or isSameOrder reports a different order, so a list
	 * already matching the new local order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null? !servicePlaylist.isSameOrder(playlist): true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist slot, not through the
	 * intent. It must be placed there before startService so the SAVE action finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.action.SAVE",
				null, this, Audio534582_PlaylistManager.class);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534582_playlist.json");
		Audio534582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// syncServicePlaylist() -- carry the service's current track and
	//  playback state over to a newly loaded playlist, then attach it
	//  to the service.
	private void syncServicePlaylist(Playlist loaded) {
		if (playerService != null && loaded != null) {
			Playlist servicePlaylist = playerService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logState();

				// When the service's list differs from the activity's old playlist, the loaded one
				// is synced only if it isSameAs the service's list; otherwise the method returns
				// without attaching anything. The service's current index is kept when its item
				// matches getCurrentItem. If not, the item is searched in the loaded list, first
				// as an item and then by uri.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index),
									playerService.getCurrentItem())) {
						AudioItem item =
								playerService.getCurrentItem();

						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1, or one the loaded list does not cover, leaves the loaded
					// playlist's current index unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				// The playback state is copied even when the service's list isEqualTo the old
				// playlist and the index search was skipped.
				loaded.playbackState = playerService.getPlaybackState();
			}

			// Attaching a playlist always goes with resetting errorCount to 0, here and at every
			// other setPlaylist call in this class.
			playerService.setPlaylist(loaded);
			playerService.errorCount = 0;
		}
	}

	/**
	 * Returns true for a non-null uri that differs from lastBadHtml, and false for null.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks whether the cache file for
	 * that name exists on disk.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	// updatePlayPauseButtons() -- update the Play and Pause
	//  buttons according to the current playback state.
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and while this activity's playlist is the service's;
		// in every other case Play is shown.
		boolean showPause = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

// refreshPlaybackUi() -- update seekbar and buttons from current
//  playback state.
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop nulls the field. With this
		// playlist attached and prepared, it sets max to the duration, shows the position and both
		// times, starts the one-second progressUpdater loop while playing and installs the seek
		// listener. Otherwise everything is reset to zero and the list is redrawn.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (playerService != null && isPlaylistPlaying()) {
				// show position and update button
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					int duration = playerService.getDuration();

					seekBar.setMax(duration);

					// The title is taken from the service only when none is shown yet or it shows
					// no_track, so an error message or text from a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}

					String latestTime;
					int position = playerService.getPosition();

					// A position of -1 from the service is shown as progress 0 and time "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						latestTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						latestTime = "0:00";
					}

					setCurrentTime(latestTime);

					duration = playerService.getDuration();
					String totalTime = duration != -1? TimeFormatter.format(duration): "0:00";
					setTotalTime(totalTime);

					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek the player; the updater's setProgress calls report
						// fromTouch false, so they don't seek back. The time label follows the
						// drag even when this playlist is not the one playing.
						if (fromTouch && playerService != null) {
							if (isPlaylistPlaying()) {
								playerService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(playerService.isPlaying());
			}
			else {
				// not playing, or something else - disable & reset seekbar & buttons
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				final RecyclerView.Adapter adapter;

				// trackList is dereferenced without a null check; it is set in onCreate from
				// R.id.recycler.
				if ((adapter = trackList.getAdapter()) != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Clears the pending fetch, then posts the rest to the UI-thread handler. The posted work
	 * removes progress dialog 3, fills the trackInfo fields and shows dialog 2. With Shoutcast
	 * metadata the title becomes the track title, a blank line and the stream description, and a
	 * status block lists listeners and bitrate.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastMetadata metaData) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) handler.post(new Runnable() { public void run() {
			removeDialog(3);

			String shoutcast = "";

			// Metadata that is the very ShoutcastMetadata.empty() instance (compared by reference)
			// counts as no metadata, and only the plain title is used.
			if (metaData != null && metaData != ShoutcastMetadata.empty()) {
				String nl = System.getProperty("line.separator");

				trackInfoTitle = metaData.getDescription().length() > 0?
						item.title + nl + nl + metaData.getDescription():
						item.title;
				// A non-zero streamStatus is shown as online, zero as offline.
				shoutcast += getString(metaData.streamStatus != 0?
						R.string.metadata_status_online: R.string.metadata_status_offline) +
						nl +
						getString(R.string.metadata_current_listeners,
								metaData.currentListeners, metaData.uniqueListeners) + nl +
						getString(R.string.metadata_peak_listeners, metaData.peakListeners) + nl +
						getString(R.string.metadata_max_listeners, metaData.maxListeners) + nl +
						getString(R.string.metadata_bitrate, metaData.bitrate);
			}
			else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = shoutcast;
			// Artist, album and year are set to empty here, so onPrepareDialog hides those three
			// sections for every track shown through this method.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;

			showingTrackInfo = true;
			showDialog(2);

			isNewBadHtml(item.uri);
		}});
	}

// Classes

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// ===== PlaylistManager receiver =====-

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles replies from the playlist manager. LOADED and EXPANDED install the new playlist;
		 * NOT_LOADED falls back to expanding; an expanding error stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. It is true when the service
				// exists and either has no playlist or has one isSameAs the old local playlist.
				// When the service plays some other playlist it is false, and the loaded list is
				// not forced onto the service.
				boolean attachToService = !(playerService == null ||
						playerService.getPlaylist() != null &&
						!playerService.getPlaylist().isSameAs(playlist));
				// The modes stored in preferences override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio534582_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves the just-loaded playlist back through the manager so the file reflects
					// the modes applied above.
					savePlaylist();

					if (attachToService) {
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}

					refreshPlaybackUi();

					// When this playlist is attached and paused, the current-time label starts
					// blinking.
					if (playerService != null && isPlaylistPlaying() &&
							playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, but without saving (the expand request already asks the
				// manager to save) and without refreshPlaybackUi. The refresh animation stops even
				// when no playlist came back.
				boolean attachToService = !(playerService == null ||
						playerService.getPlaylist() != null &&
						!playerService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio534582_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (attachToService) {
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status text is turned into a PlaylistStatus with valueOf. Only
				// ERROR_EXPANDING affects the UI, by stopping the refresh animation.
				String status = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");

				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
						case ERROR_SAVING: break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// ===== AudioCacheService receiver =====-

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the UI thread to bring cache entries in line with the files on disk and with what
	 * the player is doing. The activity field must be set before execute, and the loop reads that
	 * activity's playlist, cacheService and playerService. The Boolean result says whether any
	 * entry changed, and if so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio534582 activity;

		@Override
		protected Object doInBackground(Object [] parms) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// Caching and downloading permission are read once per run from NetworkUtils.
				boolean canCache = NetworkUtils.isCachingAllowed();
				boolean useWiFi = NetworkUtils.isDownloadAllowed();

				if (activity.playerService != null) {
					// Worked out once per run. When this playlist is not attached, rows are
					// compared against AudioItem.empty() instead of the service's current item.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					AudioItem currentItem = isPlaylistPlaying?
							activity.playerService.getCurrentItem(): AudioItem.empty();

					// The loop also checks isCancelled on each pass, so onStop's cancel ends the
					// scan at the next row.
					for (int index = 0, tracks = activity.playlist.size();
							index < tracks &&
							!isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String uri = item.uri;
							boolean isSameAsCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								// check for unpinning or downloading
								CacheItem info = activity.cacheService.getItem(uri);

								// A pinned entry is unpinned (setSaved false) when caching is not
								// allowed or its file is missing on disk.
								if (info.pinned) {
									if (!(canCache && activity.hasCachedFile(info.fileName))) {
										activity.cacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (canCache && activity.hasCachedFile(info.fileName)) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = info.state;

								// Queued entries are handed to queueDownload again when
								// downloading is allowed and the track is cacheable and not a live
								// stream.
								if (useWiFi && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else {
									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the current item of the attached playlist.
									boolean playing = state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING;

									if (playing && (!isPlaylistPlaying || !isSameAsCurrent)) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry takes the service's state: STREAMING or
							// PLAYING while playing, depending on isStreaming, or PAUSED.
							if (isPlaylistPlaying && isSameAsCurrent) {
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										activity.cacheService.setState(uri,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.playerService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only pinning is reconciled. continue skips rows
					// that need no change, so changed is set only when setSaved or setState was
					// called.
					for (int index = 0, tracks = activity.playlist.size(); index < tracks &&
							!isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);

						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								// check for unpinning or downloading
								CacheItem info = activity.cacheService.getItem(uri);

								if (info.pinned) {
									if (canCache && activity.hasCachedFile(info.fileName)) {
										continue;
									}
									activity.cacheService.setSaved(uri, false);
								}
								else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canCache && activity.hasCachedFile(info.fileName)) {
										activity.cacheService.setSaved(uri, true);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// doInBackground returns Object, so the flag is boxed; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object value) {
			boolean changed = ((Boolean)value).booleanValue();
			RecyclerView.Adapter adapter;

			// Redraws only if the task was not cancelled, something changed, and the list and its
			// adapter still exist.
			if (!isCancelled() && changed && activity.trackList != null &&
					(adapter = activity.trackList.getAdapter()) != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A PlaylistExpander carries the playlist id, the current modes and the owner class; the built
	 * playlist goes into the manager's static slot before the service starts. The intent names the
	 * four resource arrays to expand from, the file to save to, and SAVE_AFTER_EXPANDING. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio534582_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio534582/playlist_975442_417767_534582";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio534582_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio534582_track_files);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio534582_track_titles);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio534582_track_descriptions);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio534582_track_types);
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534582_playlist.json");
		intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as both listeners; later calls only
	 * swap in the current playlist. The list then scrolls to the stored listIndex (default 0), and
	 * any pending auto-play request is handled.
	 */
	private void refreshPlaylistAdapter() {
		if (trackList == null) {
			return;
		}

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio534582));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist());

				// Auto-play starts only when the service isActive, or when it is paused on a
				// different playlist. The request is cleared even when it does not start; e.g.
				// AutoPlayTrack 2 with an idle service plays nothing and autoPlayTrack still
				// becomes -1.
				if (playerService.isActive() ||
						playerService.isPaused() && !isPlaylistPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist());

				if (playerService.isActive() ||
						playerService.isPaused() && !isPlaylistPlaying) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// updateShuffleIndicator() -- show current shuffle
	//  mode as "off" (inactive color) or "on" (active
	//  color).
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE uses activeColor. SEQUENTIAL and any other mode set the shuffle icon and use
		// inactiveColor.
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color;

		if (shuffle != null) {
			switch (mode) {
				case SHUFFLE: color = activeColor; break;

				case SEQUENTIAL:
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor; break;
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

// updateRepeatIndicator() -- show current repeat mode
//  as one of three icons: "repeat off", "repeat on"
//  and "repeat one".
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF returns early with the inactive tint. ONE_TRACK and ALL_TRACKS reach the
		// active-color filter after the switch, which is the filter left in place, since it
		// replaces the colorPrimary filter set for ALL_TRACKS.
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			int color;

			switch (mode) {
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case OFF:
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// savePlaylistPosition() -- save the current list index
//  and player state/track in SharedPreferences
	private void savePlaylistPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible (the manager returns
		// -1). The playlist's playbackState name and current index are stored too when a playlist
		// exists. refreshPlaylistAdapter scrolls back to listIndex; the other two keys are not
		// read in this class.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences savedState = getPreferences(MODE_PRIVATE);

			if (savedState != null) {
				SharedPreferences.Editor editor = savedState.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// ===== Player service connection =====-

	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder is a ServiceBinder whose serviceRef gives the service, which may be null, so
		// later steps test playerService again. The UI is refreshed first, then the playlists are
		// reconciled, then pending auto-play runs. The indicators are updated last.
		public void onServiceConnected(ComponentName name, IBinder service) {
			playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (playerService != null) {
				if (isPlaylistPlaying()) {
					if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();

				// An empty service gets this playlist. If the service already holds the same
				// playlist, this activity adopts the service's instance, so both share one current
				// index and state, and points the adapter at it. Auto-start is turned off in both
				// cases.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.errorCount = 0;
					playerService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					playerService.errorCount = 0;
					playerService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Unlike refreshPlaylistAdapter, this path plays the requested track without
				// checking whether the service is active.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// ===== Cache service connection =====-

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Calls mergeCache with the shared audio_cache.dat and then switchCache with this
		// activity's own cache file, in that order, before starting a new CacheSyncTask.
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.switchCache("Audio534582_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio534582.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// pendingLoad is dropped along with the connection.
			pendingLoad = null;
		}
	};

	/**
	 * The item is fetched through the adapter, so without an adapter, or with an index it returns
	 * nothing for, nothing plays. The playlist is attached and the play action is sent with
	 * TRACK_INDEX. If the service is not bound yet the same intent is used to bind, otherwise the
	 * UI is refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null?
				adapter.getItem(index):
				null;

		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.errorCount = 0;
				playerService.setAutoStart(false);

				Intent playIntent = new Intent(playerService.getPlayAction(),
						null, this, playerService.getClass());

				playIntent.putExtra(
						"com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", index);

				startService(playIntent);
				// Nulled so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

// ===== AudioService receiver =====-
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless this activity's playlist is the one attached to the
		 * service. The adapter is redrawn after each state change so row highlighting follows
		 * playback.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) return;

			if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE");
				intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the Pause button right away and resets the
					// time to 0:00 before the track starts.
					case Preparing:
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// Stopped blanks the title unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter;

				if ((adapter = trackList.getAdapter()) != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only once refreshPlaybackUi has found the seek bar; a
				// missing extra counts as position 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. A stopped service with a title on screen blanks it
				// instead of showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (playerService != null &&
						playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// ===== Progress update handler and runnable =====-
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each run flips currentTimeView between visible and invisible. BlinkController decides
		// when runs happen, and stopBlinking makes the label visible again.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn? View.VISIBLE: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service once a second. Each run posts the next one only while isPlaying is true,
	 * so the loop ends by itself on pause or stop, or once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// ===== Refresh action animation =====-

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the animation. Before the options menu
		// exists the request is only remembered in progressStartPending, which onCreateOptionsMenu
		// checks.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	/**
	 * Clearing progressStartPending also drops a request that was deferred and never shown.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	// ===== PlaylistAdapter item click handler =====-

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

// ===== PlaylistAdapter context menu handling =====-

	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected switches on the group and reads the index back from the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PLAY_STREAM = 11;
	private static final int MENU_GROUP_CACHE_STREAM = 12;
	private static final int MENU_GROUP_CANCEL_PENDING_CACHE = 13;
	private static final int MENU_GROUP_PLAY_PAUSED_STREAM = 14;
	private static final int MENU_GROUP_PLAY_DOWNLOADED_STREAM = 15;
	private static final int MENU_GROUP_PAUSE_PLAYING_STREAM = 16;
	private static final int MENU_GROUP_STOP_PLAYING_STREAM = 17;
	private static final int MENU_GROUP_REPLAY_STREAM = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * The header is the track title, or a generic title when the row has no item. Ringtone,
	 * notification, alarm and share entries depend on their flags, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback entries are offered for a cacheable track that is not a live
			// stream, each where its handler in onContextItemSelected acts on this row.
			if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
				// Without a bound cache service the track is treated as CacheItem.empty().
				CacheItem cached = cacheService != null? cacheService.getItem(item.uri): CacheItem.empty();
				boolean pending = cached.state == CacheItem.CacheState.QUEUED ||
						cached.state == CacheItem.CacheState.DOWNLOADING;
				boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex);

				// e.g. an unpinned, idle track gets Play stream and Cache stream. A pinned track
				// that is not current gets Play downloaded and Delete cache. The current track
				// gets Stop and Replay, plus Play or Pause matching the service's state.
				if (!cached.pinned && !pending) {
					menu.add(MENU_GROUP_PLAY_STREAM, trackIndex, 0, R.string.audio_context_menu_play_stream);
					menu.add(MENU_GROUP_CACHE_STREAM, trackIndex, 0, R.string.audio_context_menu_cache_stream);
				}
				if (pending) {
					menu.add(MENU_GROUP_CANCEL_PENDING_CACHE, trackIndex, 0, R.string.audio_context_menu_cancel_pending_cache);
				}
				// current is true only when isPlaylistPlaying is, and that already requires a
				// non-null playerService.
				if (current && playerService.isPaused()) {
					menu.add(MENU_GROUP_PLAY_PAUSED_STREAM, trackIndex, 0, R.string.audio_context_menu_play_paused_stream);
				}
				if (cached.pinned && !current) {
					menu.add(MENU_GROUP_PLAY_DOWNLOADED_STREAM, trackIndex, 0, R.string.audio_context_menu_play_downloaded_stream);
				}
				if (current && playerService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE_PLAYING_STREAM, trackIndex, 0, R.string.audio_context_menu_pause_playing_stream);
				}
				if (current) {
					menu.add(MENU_GROUP_STOP_PLAYING_STREAM, trackIndex, 0, R.string.audio_context_menu_stop_playing_stream);
					menu.add(MENU_GROUP_REPLAY_STREAM, trackIndex, 0, R.string.audio_context_menu_replay_stream);
				}
				if (cached.pinned) {
					menu.add(MENU_GROUP_DELETE_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_cache);
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 passes the item to the superclass. Ringtone,
	 * notification and alarm first go to the system settings screen when settings cannot be
	 * written, and then to the storage-permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setMediaWithPermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setMediaWithPermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case MENU_GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setMediaWithPermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem sharedItem = this.playlist.getItem(index);

							if (sharedItem != null) {
								String message = describeItem(sharedItem);

								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Builds an AudioService play intent carrying the index, player type, playlist id,
				// manager action prefix, title, and a PendingIntent that reloads this playlist.
				// The play intent is wrapped in a PendingIntent for the cache service's download
				// call. Without a bound cache service, a DOWNLOAD intent carries the same
				// PendingIntent with AUTOPLAY true.
				case MENU_GROUP_PLAY_STREAM:
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(index);

						if (downloadItem != null && downloadItem.isCacheable() &&
								!downloadItem.type.isLiveStream()) {
							int playRequestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String title = downloadItem.title;
							Intent playIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY",
									null, this, AudioService.class);

							playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX",
									Audio534582_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", title);
							}

							Intent loadIntent = Audio534582_PlaylistManager.createLoadIntent(this,
									"Audio534582_playlist.json");
							// The load PendingIntent also takes a fresh IdGenerator request code,
							// for the same extras-matching reason given below.
							playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// Flag 0 returns an existing matching PendingIntent with its old
							// extras, and PendingIntents that differ only in extras count as
							// matching. A fresh request code from IdGenerator on each
							// call keeps this play intent, with its track index and title, apart
							// from earlier ones.
							PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.download(downloadItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent download = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									download.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI",
											downloadItem.uri);
									download.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
									download.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT",
											autoplayIntent);

									startService(download);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download without auto-play. Without a bound cache service it sends the
				// DOWNLOAD action with AUTOPLAY false instead.
				case MENU_GROUP_CACHE_STREAM:
					if (this.playlist != null) {
						AudioItem downloadItem = this.playlist.getItem(index);

						if (downloadItem != null && downloadItem.isCacheable() &&
								!downloadItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(downloadItem.uri);
							}
							else {
								Intent download = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								download.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI",
										downloadItem.uri);
								download.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);

								startService(download);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; otherwise the entry does nothing.
				case MENU_GROUP_CANCEL_PENDING_CACHE:
					if (this.playlist != null && cacheService != null) {
						AudioItem downloadItem = this.playlist.getItem(index);

						if (downloadItem != null) {
							cacheService.cancelDownload(downloadItem.uri);
						}
					}
					break;

				// Both entries play the row through playTrackAt, which sets the current index and
				// attaches the playlist.
				case MENU_GROUP_PLAY_PAUSED_STREAM:
				case MENU_GROUP_PLAY_DOWNLOADED_STREAM:
					playTrackAt(index);

					getEventPrefix();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE_PLAYING_STREAM:
					// Pause and stop are sent only when this playlist is the service's and
					// index is its current row.
					if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						playerService.errorCount = 0;
						playerService.setAutoStart(false);

						Intent pauseIntent = new Intent(playerService.getPauseAction(),
								null, this, playerService.getClass());

						startService(pauseIntent);
					}
					break;

				case MENU_GROUP_STOP_PLAYING_STREAM:
					if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						playerService.errorCount = 0;
						playerService.setAutoStart(false);

						Intent stopIntent = new Intent(playerService.getStopAction(),
								null, this, playerService.getClass());

						startService(stopIntent);
					}
					break;

				case MENU_GROUP_REPLAY_STREAM:
					if (playerService != null && playlist != null) {
						boolean refresh = false;

						// When the row is the current one of the playing playlist, resetting its
						// saved position also seeks back to 0.
						if (playlist.isSameAs(playerService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							playerService.errorCount = 0;
							playerService.setAutoStart(false);

							playerService.seekTo(0);

							if (cacheService != null) {
								cacheService.setSavedPosition(
									playlist.getUri(index), 0);
							}
							refresh = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setSavedPosition(
									playlist.getUri(index), 0);

								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter;

							if ((adapter = this.trackList.getAdapter()) !=
									null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes through the bound cache service, or sends the DELETE action with the uri
				// when it is not bound.
				case MENU_GROUP_DELETE_CACHE:
					if (this.playlist != null) {
						AudioItem deletedItem = this.playlist.getItem(index);

						if (deletedItem != null) {
							// Delete cached copy
							if (cacheService != null) {
								cacheService.deleteCached(deletedItem.uri);
							}
							else {
								Intent removeCache = new Intent(
										"com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);

								removeCache.putExtra(
										"com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI",
										deletedItem.uri);

								startService(removeCache);
							}
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(index);

						// Only pendingItem is stored here; showDialog(3) leads to
						// onPrepareDialog(3), which starts the metadata fetch for that item.
						if (trackItem != null) {
							trackItem.type.isLiveStream();

							this.pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio534582_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// ===== Activity lifecycle methods =====-

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order: toolbar title, music-control stub, button listeners, track list, restored bundle
		// state, auto-play extra, then the playlist path. Volume control, the content ad, display
		// rotation and theme colors follow.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

// set up the toolbar title
		setToolbarTitle(R.string.Audio534582_activity_title);

// inflate the music controls
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated controls keep the id from their own
			// layout. If inflation returns null the stub is hidden.
			musicControls.setInflatedId(View.NO_ID);
			View result = musicControls.inflate();
			if (result == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

// fill in details -- play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

// prev button
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
// next button
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
// shuffle mode button
		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setOnClickListener(this);
		}
// repeat mode button
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

// ===== Initialize the recycler view for use with our adapter =====-
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// trackList must exist in the audio_main layout; later methods use it without null checks.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (themeColor == -1) themeColor = AppInfo.getThemeColor(this);

		boolean infoJustShown = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoJustShown = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as info just shown, like a visible info
			// dialog.
			if (pendingItem != null) {
				infoJustShown = true;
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

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields -1, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is neither loading nor expanding, this activity starts the playlist
		// work itself.
		if (!Audio534582_PlaylistManager.isLoadingOrExpanding(this)) {

// load/expand/reload playlist

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio534582_track_types,
							R.array.Audio534582_track_files);
			// When Playlist.isExpandable reports true, the playlist goes through the manager
			// and the refresh action is shown. Otherwise it is built here directly from the four
			// resource arrays, and the adapter is filled at once.
			if (playlistExpandable) {
				needRefreshAction = true;

				// The cache limit is 86400000 ms (24 hours) normally, and 0 when the info dialog
				// was showing or being fetched.
				long maxAge = !showingTrackInfo && !infoJustShown?
						86400000L: 0L;

				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio534582/playlist_975442_417767_534582";
				expander = expander.withResources(this,
						R.array.Audio534582_track_files,
						R.array.Audio534582_track_titles,
						R.array.Audio534582_track_descriptions,
						R.array.Audio534582_track_types);
				expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// While the manager is busy no load or expand starts here. A fresh launch only works
			// out whether the refresh item is needed, and the animation restarts if the manager is
			// expanding.
			if (savedInstanceState == null) {
				// fresh launch while the playlist manager is busy
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio534582_track_types,
								R.array.Audio534582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio534582_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

// Configure audio to play at the media volume level

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

// Content ad

		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

// remember the display rotation
		WindowManager windowManager =
				(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display;

		// getDefaultDisplay may return null, in which case rotation keeps -1.
		if ((display = windowManager.getDefaultDisplay()) != null) {
			rotation = display.getRotation();
		}

		// -1 means no swatch yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player with the START action and the cache service, then registers four local
	 * receivers. Each step runs only when its flag or field shows it is not already in place, and
	 * onStop clears those fields so the next start repeats the steps. refreshPlaybackUi runs last.
	 */
	@Override
	protected void onStart() {
		super.onStart();

	// get latest preferences
		playerType = PodcastPreferences.getPlayerType(this);

	// bind player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startPlayer = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null,
					this, AudioService.class);

			startPlayer.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);

			bindService(startPlayer, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

	// bind cache service
		if (!cacheServiceBound) {
			// The return value shows whether binding began; false leaves the flag clear so the
			// next onStart retries.
			cacheServiceBound = bindService(new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

	// register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
				// process reach them.
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						ringtoneFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534582.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistFilter);
			}
		}

	// set up player UI
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

// onRestart() -- if playlist is expandable, expand or reload it
//  depending on the playlist manager's status
	@Override
	protected void onRestart() {
		// Ad loading resumes only for expandable playlists. Other manager statuses lead to no
		// reload here.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio534582_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

// Share action
		if (shareActionEnabled) {
			MenuItem item;
			if ((item = menu.findItem(R.id.share)) != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

// Refresh button
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				// isPlaylistPlaying being true means playerService is non-null, so the dereference
				// that follows is covered.
				if (isPlaylistPlaying() && playerService.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;

			case R.id.stop:
				if (playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(),
							null, this, playerService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			case R.id.share:
				String message = "";
				Intent shareIntent;

				// A prepared service gives its now-playing text plus the uri of a shareable
				// current item. Otherwise the current playlist row is described with describeItem.
				// An empty message falls back to listening_to with the app name.
				if (this.playerService != null && this.playerService.isPrepared()) {
					String trackTitle = this.playerService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								trackTitle);
					}

					AudioItem sharedItem = this.playerService.getCurrentItem();

					if (sharedItem != null && sharedItem.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += sharedItem.uri;
					}
				}
				else if (this.playlist != null) {
					if (this.playlist.getCurrentIndex() != -1) {
						message = describeItem(playlist.getCurrentItem());
					}
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int shuffleModeMenuId =
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
								R.id.shuffle_mode_off:
								R.id.shuffle_mode_on;

				item = submenu.findItem(shuffleModeMenuId);
				if (item != null) item.setChecked(true);
			}
		}
		if ((item = menu.findItem(R.id.repeat_mode)) != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatModeType = getRepeatMode();
				int repeatModeId;

				switch (repeatModeType) {
					// default is listed before OFF, so an unknown mode also selects the off entry.
					default:
					case OFF: repeatModeId = R.id.repeat_mode_off; break;
					case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
				}

				item = submenu.findItem(repeatModeId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog popup = null;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);

				trackInfoView =
						factory.inflate(R.layout.audio_track_info, null);
				popup = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);

				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				popup = dialog;
				break;
		}

		return popup != null? popup: super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView label;
					View heading, line;
					TextView detail;

					// Set Title
					if ((label =
							(TextView)trackInfoView.findViewById(R.id.title_text)) != null) {
						label.setText(trackInfoTitle != null &&
								trackInfoTitle.length() > 0?
								trackInfoTitle:
								getString(R.string.track_has_no_title));
					}

					// Artist
					heading = this.trackInfoView.findViewById(R.id.artist_heading);
					line = this.trackInfoView.findViewById(R.id.artist_line);
					detail = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detail != null) {
							detail.setText(trackInfoArtist);
							detail.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detail != null) {
							detail.setVisibility(View.GONE);
						}
					}

					// Album
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					detail = (TextView)this.trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detail != null) {
							detail.setText(trackInfoAlbum);
							detail.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detail != null) {
							detail.setVisibility(View.GONE);
						}
					}

					// Year
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					detail = (TextView)this.trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detail != null) {
							detail.setText(trackInfoYear);
							detail.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detail != null) {
							detail.setVisibility(View.GONE);
						}
					}

					// SHOUTcast
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					detail = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detail != null) {
							detail.setText(trackInfoShoutcast);
							detail.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detail != null) {
							detail.setVisibility(View.GONE);
						}
					}

					// Description
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					detail = (TextView)this.trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detail != null) {
							detail.setText(trackInfoDescription);
							detail.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description text has
								// been laid out; scrolling before layout would have no content
								// height to scroll into.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.
												scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detail != null) {
							detail.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;

					// For a live stream, Shoutcast data is fetched only when its uri differs from
					// lastBadHtml; otherwise the dialog opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;

							ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio534582TrackListener(this, item));

							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					}
					else {
						pendingItem = item;

						MetadataCallback callback = new Audio534582MetadataListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask task;

							task = new AssetInfoTask(callback);
							pendingTask = task;

							try {
								// The asset path is joined under the playlist folder when there is
								// one; e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String file = folder != null && !"".equals(folder)?
										folder + "/" + item.uri: item.uri;

								task.execute(getAssets().openFd(file));
							}
							catch (IOException ioe) {
								// If the asset cannot be opened the fetch state is cleared and
								// Audio534582InfoRunnable is posted for this item.
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
										handler.post(new Audio534582InfoRunnable(this, item));
							}
						}
						else {
							StreamInfoTask task =
									new StreamInfoTask(callback);

							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// Dialog 3 with no pending item, for instance recreated after the fetch ended,
					// is removed on the next handler turn.
					if (handler != null) {
						handler.post(new Runnable() { public void run() {
							removeDialog(3);
						}});
					}
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String [] permissions, int [] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(requestTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(requestTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(requestTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		this.requestCode = -1;
		this.requestTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (this.requestCode != -1 && this.requestTrackIndex != -1) {
						setMediaWithPermission(this.requestCode, this.requestTrackIndex);
					}
				}
				else {
					this.requestCode = -1;
					this.requestTrackIndex = -1;
				}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		// The list position is stored on each pause, so onStop and refreshPlaylistAdapter see the
		// latest scroll.
		super.onPause();

		savePlaylistPosition();
		retainingConfig = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task with interruption and drops the service reference before
		// the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding. The
		// cache sync is cancelled, both services are unbound, the four receivers are unregistered
		// and their fields nulled so onStart registers them again, and the cached views are
		// nulled.
		super.onStop();

		if (playlistExpandable &&
				!Audio534582_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind the player service
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null) {
			View scrollView =
					this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// applyThemeColors() -- apply the theme swatch colors
	private void applyThemeColors(int swatchColor) {
		// A swatch color other than -1 becomes activeColor; otherwise the toolbar theme's
		// foreground color is used when that theme exists. inactiveColor starts equal to
		// activeColor and becomes the theme's secondary color when a toolbar theme exists.
		// Transport controls and times get the active color, shuffle and repeat the inactive one.
		if (swatchColor != -1) {
			activeColor = swatchColor;
		}
		else {
			int toolbarTheme;

			if ((toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme)) != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this,
						toolbarTheme));
			}
		}

		inactiveColor = activeColor;

		int toolbarTheme;

		if ((toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme)) != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this,
					toolbarTheme), activeColor);
		}

		ImageView playController;

		if ((playController = (ImageView)findViewById(R.id.play)) != null) {
			playController.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((playController = (ImageView)findViewById(R.id.pause)) != null) {
			playController.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle;

		if ((trackTitle = (TextView)findViewById(R.id.track_title)) != null) {
			trackTitle.setTextColor(activeColor);
		}

		if ((trackTitle = (TextView)findViewById(R.id.time_current)) != null) {
			trackTitle.setTextColor(activeColor);
		}

		ImageView controller;

		if ((controller = (ImageView)findViewById(R.id.prev)) != null) {
			controller.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((controller = (ImageView)findViewById(R.id.next)) != null) {
			controller.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		if ((controller = (ImageView)findViewById(R.id.indicator_shuffle)) != null) {
			controller.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		if ((controller = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
			controller.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		if ((trackTitle = (TextView)findViewById(R.id.time_total)) != null) {
			trackTitle.setTextColor(activeColor);
		}
	}

// onToolbarSwatchReady() -- Called when the toolbar's theme and
//  swatch color have been determined. Set up the component colors.
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
		// A background color of -1 leaves the control bar's background unchanged.
		if (backgroundColor != -1) {
			toolbarBackgroundColor = backgroundColor;
			LinearLayout controls;

			if ((controls = (LinearLayout)findViewById(R.id.music_controls)) != null) {
				controls.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyThemeColors(swatchColor);
	}

// Overrides

	@Override
	public void onClick(View view) {
// handle button clicks
		if (view != null) {
			// Play attaches the playlist and plays its current index, or index 0 when there is no
			// playlist. Prev and Next go through the service when this playlist is attached;
			// otherwise they only move the local cursor and redraw the list. Shuffle toggles and
			// repeat cycles, each with a toast.
			int id = view.getId();

			if (id == R.id.play)  {
			// attach the current playlist to the service
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.errorCount = 0;

					Intent playIntent =
							new Intent(playerService.getPlayAction(), null,
									this, playerService.getClass());

					playIntent.putExtra(
							"com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX",
							playlist != null? playlist.getCurrentIndex(): 0);
					playIntent.putExtra(
							"com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE",
							0);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					Intent pauseIntent =
							new Intent(playerService.getPauseAction(), null,
									this, playerService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (playerService != null) {
					Intent stopIntent =
							new Intent(playerService.getStopAction(), null,
									this, playerService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)  {
				// if this playlist is playing
				if (isPlaylistPlaying()) {
					// go to previous
					Intent prevIntent = new Intent(playerService.getPrevAction(),
							null, this, playerService.getClass());

					startService(prevIntent);
				}
				// else
				else if (playlist != null) {
					// move to the previous track
					playlist.retreat();

					RecyclerView.Adapter adapter;

					if ((adapter = trackList.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				// if this playlist is playing
				if (isPlaylistPlaying()) {
					// go to next
					Intent nextIntent = new Intent(playerService.getNextAction(),
							null, this, playerService.getClass());

					startService(nextIntent);
				}
				// else
				else if (playlist != null) {
					// move to the next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter;

					if ((adapter = trackList.getAdapter()) != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// flip the current shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap moves to the next repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF.
				switch (mode) {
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
			}
		}
	}


}
