/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, or
 * view its details. onStart binds the player and cache services and registers three receivers with
 * the local broadcast manager, and onStop releases them again. Loading, expanding and saving the
 * list are requests to Audio45578_PlaylistManager; the resulting list comes back through the
 * manager's static slot when PlaylistManagerReceiver gets a broadcast. Setting a sound passes
 * through a write-settings check, then a storage-permission check, with pendingPermissionRequest
 * and pendingItemIndex carrying the choice across the callbacks. Track details are fetched by
 * background tasks started from onPrepareDialog, and the dialog's content is kept in the
 * saved-state bundle.
 */
package com.cyritix.coolestnotificationsounds;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * row-click and context-menu listener. Row taps therefore arrive in onItemClick, and long presses
 * arrive in onCreateItemContextMenu.
 */
public class Audio45578 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Text for the track-info dialog, filled by fillTrackInfo, written to the bundle in
	 * onSaveInstanceState and read back in onCreate. onPrepareDialog hides any section whose text
	 * is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is captured on save only while the dialog
	 * shows and is reapplied in onPrepareDialog; showTrackInfo and updateTrackInfoView reset it to
	 * 0 for new content.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose details are being fetched. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO) so onPrepareDialog knows what to look up, and cleared
	 * when a result or error arrives. While it is non-null it is saved, which tells onCreate that
	 * a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Menu group (GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM) and track index of a sound
	 * request waiting on a permission answer; -1 in both means none. They bridge the explanation
	 * dialogs, the settings screen and the permission callback, each of which answers later.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Sent to the playlist manager as the file to load from, save to and expand into.
	 */
	private static final String PLAYLIST_FILENAME = "Audio45578_playlist.json";
	/**
	 * Id given both to the list built directly in onCreate and to the one expanded from resources,
	 * so the two carry the same identity.
	 */
	private static final String PLAYLIST_KEY = "Audio45578/playlist_2";

	/**
	 * Extra keys put on requests to the audio and cache services, and read back from the audio
	 * service's broadcasts (state, seek position, error message).
	 */
	private static final String EXTRA_TRACK_INDEX = "com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.cyritix.coolestnotificationsounds.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.cyritix.coolestnotificationsounds.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.cyritix.coolestnotificationsounds.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.cyritix.coolestnotificationsounds.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.cyritix.coolestnotificationsounds.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.cyritix.coolestnotificationsounds.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_STATE = "com.cyritix.coolestnotificationsounds.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.cyritix.coolestnotificationsounds.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE";

	/**
	 * Audio service broadcasts handled by AudioServiceReceiver; onStart's filter lists all five.
	 */
	private static final String ACTION_STATE_CHANGED = "com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR = "com.cyritix.coolestnotificationsounds.broadcast.ERROR";

	/**
	 * Results announced by SetRingtoneService, and the extras setAsRingtoneType puts on its
	 * request: the item, the playlist folder and the RingtoneManager type.
	 */
	private static final String ACTION_SET_RINGTONE_RINGTONE_SET = "com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR";
	private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_ITEM";
	private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_EXTRA_TYPE = "com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * LOAD, EXPAND and SAVE are requests to Audio45578_PlaylistManager; the remaining actions are
	 * the answers PlaylistManagerReceiver filters for.
	 */
	private static final String PLAYLIST_ACTION_LOAD = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_ACTION_LOADED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_ACTION_NOT_LOADED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_ACTION_SAVED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ACTION_EXPANDED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ACTION_ERROR = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXTRA_FILENAME = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_STATUS = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS";

	/**
	 * Used to start AudioCacheService with an intent when it is not bound, as an alternative to
	 * calling the bound service directly.
	 */
	private static final String CACHE_ACTION_DOWNLOAD = "com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE";

	/**
	 * Taken from the binder in cacheConnection and null until the first connection. While it is
	 * null, the download and delete menu actions send intents instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheUpdateTask;

	// For analytics reporting
	private static String analyticsEventName() {
		// Lowercases the type name, giving "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private int tabSelectedBackgroundColorInt = -536870913;

	private int unselectedColorInt = -536870913;

	/**
	 * Moves the list cursor to index, hands the list to the service and starts that index with a
	 * start-service intent. The item is taken from the adapter, so nothing plays when there is no
	 * adapter yet, the index has no item, or the service is not bound; the cursor still moves in
	 * those cases.
	 */
	private void playTrackAt(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// The adapter stays null until refreshPlaylistView has run once.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoAdvance(false);

			// This intent both starts the service at the chosen index and, when no binding exists
			// yet, is used again below to bind.
			Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			i.putExtra(EXTRA_TRACK_INDEX, index);
			startService(i);

			// Clear the cached title view
			this.trackTitleView = null;

			// When not bound, bind with the same intent and mark the request, so that onStop
			// unbinds it even if the connection never completes.
			if(!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(i, this.playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Looked up lazily by setCurrentTimeText; the blink timer toggles its visibility.
	 */
	protected TextView currentTimeView;

	//region Inner classes

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's list, so playback
			// started elsewhere does not move this seek bar or change this title.
			if(!Audio45578.this.isPlayingCurrentPlaylist()) {
				return;
			}
			// A state change redraws every row, so each row's play state follows the service.
			if(ACTION_STATE_CHANGED.equals(action)) {
				intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Refresh the list
				RecyclerView.Adapter listAdapter = Audio45578.this.recyclerView.getAdapter();
				if(listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if(ACTION_POSITION_CHANGED.equals(action)) {
				// Update the SeekBar progress
				if(Audio45578.this.seekBar != null) {
					// A missing extra counts as position 0; TimeFormatter turns the value into the
					// current-time text.
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					Audio45578.this.seekBar.setProgress(seekPosition);
					Audio45578.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					updateSeekBar();
				}
			}
			else if(ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				updateNowPlayingText();
				// The title is read from the service itself, not from the broadcast.
				setTrackTitle(Audio45578.this.audioService.getNowPlayingText());
			}
			else if(ACTION_TRACK_CHANGED.equals(action)) {
			}
			else if(ACTION_ERROR.equals(action)) {
				// The error text replaces the track title. setTrackTitle also stores it in
				// statusText, so it survives recreation.
				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(ACTION_SET_RINGTONE_RINGTONE_SET.equals(action)) {
			}
			else if(ACTION_SET_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager answers. A loaded or expanded list replaces this.playlist, a
	 * missing saved list triggers an expansion from resources, and an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(PLAYLIST_ACTION_LOADED.equals(action)) {
				// Worked out before this.playlist is replaced. The service should take the new
				// list only if it holds no list or holds the old version of this one, so a list
				// from another screen keeps playing untouched.
				boolean serviceNeedsPlaylist = Audio45578.this.audioService != null
						&& (Audio45578.this.audioService.getPlaylist() == null
						|| Audio45578.this.audioService.getPlaylist().isSameAs(Audio45578.this.playlist));
				// Taken from the preference or the old list before the swap, so the incoming list
				// keeps the user's repeat and shuffle settings.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The manager hands over the list through a static slot, not through the intent;
				// null means there is nothing to apply.
				Playlist p = Audio45578_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					Audio45578.this.playlist = p;
					Audio45578.this.playlist.repeatMode = repeatMode;
					Audio45578.this.playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(Audio45578.this.playlist);
					refreshPlaylistView();
					// A loaded list is written straight back through the manager. The expanded
					// branch below does not do this, because the expand request already sets
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if(serviceNeedsPlaylist) {
						Audio45578.this.audioService.setPlaylist(Audio45578.this.playlist);
						Audio45578.this.audioService.playerType = 1;
					}
					updateTrackDisplay();
					updateSeekBar();
					refreshCacheStatus();
				}
			}
			else if(PLAYLIST_ACTION_NOT_LOADED.equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays;
				// this also shows the refresh spinner.
				expandPlaylistFromResources();
			}
			else if(PLAYLIST_ACTION_EXPANDED.equals(action)) {
				boolean serviceNeedsPlaylist = Audio45578.this.audioService != null
						&& (Audio45578.this.audioService.getPlaylist() == null
						|| Audio45578.this.audioService.getPlaylist().isSameAs(Audio45578.this.playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist p = Audio45578_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					Audio45578.this.playlist = p;
					Audio45578.this.playlist.repeatMode = repeatMode;
					Audio45578.this.playlist.shuffleMode = shuffleMode;
					setPlaylistFromManager(Audio45578.this.playlist);
					refreshPlaylistView();
					if(serviceNeedsPlaylist) {
						Audio45578.this.audioService.setPlaylist(Audio45578.this.playlist);
						Audio45578.this.audioService.playerType = 1;
					}
					refreshCacheStatus();
				}
				// Hidden even when the manager returned no list, so the spinner cannot keep
				// running.
				hideRefreshProgress();
			}
			else if(PLAYLIST_ACTION_SAVED.equals(action)) {
			}
			else if(PLAYLIST_ACTION_ERROR.equals(action)) {
				// The status must name a PlaylistStatus constant, because valueOf throws
				// IllegalArgumentException for any other string. Only ERROR_EXPANDING needs
				// handling, since it ends the refresh the spinner was showing.
				String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if(statusString != null) {
					PlaylistStatus result = PlaylistStatus.valueOf(statusString);
					switch(result) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//endregion

	private static final String KEY_FLAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle key under which lastFailedUrl is saved.
	 */
	private static final String KEY_STATE_LAST_BAD_TRACK7_HTML = "LastBad7Html";
	private static final String KEY_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Bundle keys for the refresh and expandability flags and the status text, read back in
	 * onCreate.
	 */
	private static final String KEY_FLAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_FLAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_FLAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Bundle keys for the track-info dialog text and its scroll position.
	 */
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	//region Properties

	private View trackInfoDialogView;
	/**
	 * Set in onCreate. Every receiver here is registered and unregistered through it, so only
	 * broadcasts sent within the app process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Stays -1 until onCreate asks ListeningTextHelper for it. It names the screen in share text
	 * when there is no track text.
	 */
	int defaultNameId = -1;

	/**
	 * A live stream whose url equals this is not queried again in onPrepareDialog; it is saved and
	 * restored with the instance state.
	 */
	volatile String lastFailedUrl;

	/**
	 * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu starts
	 * the spinner once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the menu keeps its refresh item. onCreate sets it for an expandable list.
	 */
	private boolean needsRefreshAction;
	/**
	 * True when the list comes from the playlist manager and is saved to a file. It controls
	 * saving in onStop and resyncing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track-info dialog is up. It is saved so onPrepareDialog can refill the dialog
	 * after recreation, and it makes onCreate pass a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item whose action view is expanded as a progress spinner. It is null when the
	 * menu has no refresh item or has not been built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * The list on screen. It is replaced by playlist manager results, and by the service's copy
	 * when both are the same list.
	 */
	private Playlist playlist;
	private PlaylistLoader loadTask;

	/**
	 * Taken from the binder in playlistConnection; null before binding and after onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once connected. serviceBindRequested is true from bindService until
	 * onStop, so onStart does not bind twice and onStop unbinds a request that never connected.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;

	/**
	 * One toast shared by setRepeatMode and setShuffleMode, so quick taps replace its text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;

	private void savePlaylist() {
		Intent i = new Intent(PLAYLIST_ACTION_SAVE,
				null, this, Audio45578_PlaylistManager.class);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		// Only the file name travels in the intent, so the list itself goes into the manager's
		// static slot before the service is started.
		Audio45578_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(i);
	}

	/**
	 * Undoes what onStart set up: saves an expandable list, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving or expanding, since an expansion saves on
		// its own afterwards.
		if(this.playlistExpandable) {
			if(!Audio45578_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// The sync task reads this activity's list and services from a background thread, so it is
		// cancelled before the services are unbound; its loop checks isCancelled between items.
		if(this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		// Unbind from the service
		if(this.serviceBound || this.serviceBindRequested) {
			// This also covers a bind that was requested but never connected. Both flags are reset
			// so the next onStart binds again.
			unbindService(this.playlistConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if(this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if(this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped; setTrackTitle looks its view up again on next use.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// Collapses the spinner and clears startProgressWhenReady.
		hideRefreshProgress();
		
	}

	private TextView trackTitleView;
	private SeekBar seekBar;
	private int toolbarSwatchColor;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It does not
	 * clash with the GROUP_ values, which serve as storage-permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause. onDestroy and onUserLeaveHint stop playback only while it is false.
	 */
	boolean retainedForConfigChange;

	/**
	 * Scrolls to the row that saveListScroll stored in this activity's private preferences, or to
	 * row 0 if nothing is stored.
	 */
	private void restoreListScroll() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if(sp != null) {
			int index = sp.getInt(KEY_LIST_INDEX, 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if(this.layoutManager != null) {
			// The first fully visible row is stored. NO_POSITION, as with an empty list, is stored
			// as 0.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if(sp != null) {
				SharedPreferences.Editor e = sp.edit();
				if(e != null) {
					e.putInt(KEY_LIST_INDEX, index);
					e.commit();
				}
			}
		}
	}

	/**
	 * Preference file that keeps the repeat mode across list reloads; only the repeat mode is
	 * written here.
	 */
	private static final String PREF_NAME = "com.cyritix.coolestnotificationsounds.SoundBoardActivity";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Applies the mode to the service and the current list and stores its name, so
	 * currentRepeatMode finds it after the list is replaced. The message then appears in the
	 * shared toast unless it is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Save the repeat mode so that it can be restored if the playlist changes
		SharedPreferences sp = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(this.audioService != null) {
			this.audioService.setShuffleMode(shuffleMode);
		}
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Returns the stored mode, or OFF when nothing is stored; valueOf throws if the stored text is
	 * not a RepeatMode name. It returns null only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp != null
				? Playlist.RepeatMode.valueOf(sp.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * The stored preference wins. The list's mode, then the service's, then OFF are used only when
	 * loadRepeatModePref returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True only when bound and the service holds a list that isSameAs this one. It decides whether
	 * controls go to the service and whether audio broadcasts are applied.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Setting a sound requires mounted external storage; setAsRingtoneType checks this first.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop do nothing until the service is
	 * bound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			if (vid == R.id.play) {
				if (this.audioService != null) {
					// Play always gives this screen's list to the service first, replacing
					// whatever list it held.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;

					Intent i = new Intent(
							this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					// Start where the playlist has left off
					int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					i.putExtra(EXTRA_TRACK_INDEX, index);
					i.putExtra(EXTRA_PLAYER_TYPE, 1);
					startService(i);

					// Report analytics event
					analyticsEventName();
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45578");
				}
			}
			else if (vid == R.id.pause) {
				if (this.audioService != null) {
					Intent i = new Intent(
							this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (vid == R.id.stop) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (vid == R.id.prev) {
				// When the service plays this list, it moves the track itself. Otherwise only the
				// local cursor moves and the rows are redrawn, so the next Play starts from the
				// new position.
				if(isPlayingCurrentPlaylist()) {
					Intent i = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());
					startService(i);
				}
				else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter a = this.recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio45578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.next) {
				// Mirrors Previous: the service advances when it plays this list; otherwise the
				// local cursor moves with reason MANUAL.
				if(isPlayingCurrentPlaylist()) {
					Intent i = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					startService(i);
				}
				else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = this.recyclerView.getAdapter();
					if(a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio45578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (vid == R.id.indicator_shuffle) {
				// Toggles between the two modes; for example, SEQUENTIAL becomes SHUFFLE and the
				// shuffle-on message is shown.
				Playlist.ShuffleMode newShuffleMode = (
						currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, getString((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) ?
								R.string.audio_shuffle_is_on :
									R.string.audio_shuffle_is_off));
			}
			else if (vid == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in
				// the toast; any other value leaves the mode unchanged.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.RepeatMode newRepeatMode;
				switch(repeatMode) {
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Context-menu group ids; each entry's item id is the track index. GROUP_RINGTONE,
	 * GROUP_NOTIFICATION and GROUP_ALARM also serve as storage-permission request codes.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Cache and playback groups dispatched in onContextItemSelected.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_AND_CHANGE_PLAYLIST = 15;
	private static final int GROUP_PAUSE_PLAY = 16;
	private static final int GROUP_STOP_PLAY = 17;
	private static final int GROUP_RESTART_PLAY = 18;
	private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Each flag both hides its entry in onCreateItemContextMenu and blocks its action in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Builds the title followed by the non-empty artist, album and year in parentheses, separated
	 * by commas; remote items also get their url. For example, title "Chime", no artist, album "B"
	 * and year "Y" give "Chime (B, Y)". With no title only the url is used, and with neither the
	 * empty text is still wrapped by listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if(item != null) {
			String titleText = item.title;
			if(titleText != null && titleText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					titleText += " (";
					if(hasArtist) {
						titleText += artist;
						if(hasAlbum) {
							titleText += ", " + album;
						}
						if(hasYear) {
							titleText += (", " + year);
						}
					}
					else if(hasAlbum) {
						titleText += album;
						if(hasYear) {
							titleText += (", " + year);
						}
					}
					else if(hasYear) {
						titleText += year;
					}
					titleText += ")";
				}
				// A remote item's url is appended, so the shared text includes where the stream
				// lives.
				if (item.isRemote()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.url;
				}
				text = titleText;
			}
			else {
				String uri = item.url;
				if(uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	// Asks for storage permission before setting the sound; the request code is the menu group
	private void requestPermissionThenSetRingtone(final int type, final int itemIndex) {
		// Stored first so that the dialog, settings and permission callbacks know which sound and
		// which track were requested.
		this.pendingPermissionRequest = type;
		this.pendingItemIndex = itemIndex;
		// Without storage permission, this either explains first (when the system reports that a
		// rationale is due) or asks directly. Either way it returns here, and
		// onRequestPermissionsResult finishes the job.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										switch(which) {
											case DialogInterface.BUTTON_POSITIVE:
												// The pending group is the request code, so
												// onRequestPermissionsResult can derive the sound
												// type from it.
												ActivityCompat.requestPermissions(Audio45578.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														Audio45578.this.pendingPermissionRequest);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												// User cancelled, so clear the pending request
												Audio45578.this.pendingPermissionRequest = -1;
												Audio45578.this.pendingItemIndex = -1;
												break;
											default:
												Audio45578.this.pendingPermissionRequest = -1;
												Audio45578.this.pendingItemIndex = -1;
												break;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										Audio45578.this.pendingPermissionRequest = -1;
										Audio45578.this.pendingItemIndex = -1;
									}
								});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		// Permission is already held: the sound is set now and the pending state cleared.
		switch(type) {
			case GROUP_RINGTONE:
				setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * A single listener serves both buttons and tells them apart by the which value; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returning from the write-settings screen. If access is now granted and a request is still
	 * pending, the flow continues to the storage-permission step; otherwise the request is
	 * dropped. canWriteSettings is checked directly rather than relying on the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				if(canWriteSettings()) {
					// Only proceed if they granted permission
					if(this.pendingPermissionRequest != -1 && this.pendingItemIndex != -1) {
						requestPermissionThenSetRingtone(this.pendingPermissionRequest, this.pendingItemIndex);
					}
				}
				else {
					this.pendingPermissionRequest = -1;
					this.pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the menu group, which maps to a RingtoneManager type, and the pending
	 * index gives the track. An empty results array counts as a denial. The pending state is
	 * cleared for every code, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case GROUP_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingPermissionRequest = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Also stores the text in statusText so onSaveInstanceState keeps it. The view is looked up
	 * lazily and skipped when the layout has none.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Checks, in order: mounted storage, a list, a valid index, a non-live item and, for a
	 * ringtone, a phone. Each failure shows its own toast. Only when all pass is
	 * SetRingtoneService started with the item, the list's folder and the RingtoneManager type.
	 */
	private void setAsRingtoneType(final int itemIndex, final int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}
				if (item != null) {
					// A live stream cannot be set, and the toast names the sound type that was
					// asked for.
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio45578.this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio45578.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent i = new Intent(Audio45578.this, SetRingtoneService.class);
						i.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, item);
						i.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, this.playlist.folder);
						i.putExtra(SET_RINGTONE_EXTRA_TYPE, ringtoneType);
						startService(i);
					}
				} else {
					Toast.makeText(Audio45578.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio45578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio45578.this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, so callers pass only these three.
	 */
	private String ringtoneTypeName(int type) {
		int nameId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Builds the autoplay intent for a download-and-play request: it starts AudioService with the
	 * PLAY action for this index and carries the list id, the manager's action prefix, a non-empty
	 * title, and a nested pending intent that asks the manager to load PLAYLIST_FILENAME. Each
	 * pending intent takes a fresh code from RequestCodes.next(), because pending intents
	 * differing only in extras would otherwise be treated as the same one.
	 */
	private PendingIntent getPlayTrackIntent(AudioItem item, int index) {
		int requestCode = RequestCodes.next();
		Playlist playlist = this.playlist;
		String title = item.title;

		Intent intent = new Intent("com.cyritix.coolestnotificationsounds.audio.action.PLAY", null, this, AudioService.class);

		intent.putExtra(EXTRA_TRACK_INDEX, index);
		intent.putExtra(EXTRA_PLAYER_TYPE, 1);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio45578_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra(EXTRA_TITLE, title);
		}
		Intent playlistIntent = Audio45578_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		PendingIntent playPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playPlaylistIntent);

		return PendingIntent.getService(this, requestCode, intent, 0);
	}

	/**
	 * With metadata, the item title is followed by a blank line and the stream title, and the
	 * status, listener, peak, maximum and bitrate lines form the stream section; without metadata
	 * only the item title is used. Artist, album and year are always set empty, so those sections
	 * stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		// The empty metadata object is compared by identity, so a different object that is also
		// empty counts as real metadata.
		if(metadata != null && metadata != StreamMetadata.empty()) {
			String NL = System.getProperty("line.separator");
			if(metadata.getStreamTitle().length() > 0) {
				this.trackInfoTitle = item.title + NL + NL + metadata.getStreamTitle();
			}
			else {
				this.trackInfoTitle = item.title;
			}
			// A nonzero status is shown as online, zero as offline.
			shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + NL
					+ getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + NL
					+ getString(R.string.metadata_peak_listeners,
					metadata.peakListeners) + NL
					+ getString(R.string.metadata_max_listeners,
					metadata.maxListeners) + NL
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup bookkeeping, then posts the dialog work to the handler, which was created
	 * with the activity on the UI thread, so it runs there whatever thread delivers the result.
	 * The posted step removes the spinner, fills the fields, resets the scroll and shows the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(item, metadata);
				Audio45578.this.trackInfoScrollY = 0;
				Audio45578.this.showingTrackInfo = true;  // Set the flag to use the same defaults on a config change
				showDialog(DIALOG_TRACK_INFO);

				differsFromLastFailedUrl(item.url);
			}
		});
	}

	/**
	 * Blanks the track-info fields before they are filled for another track.
	 */
	void resetTrackInfo() {
		this.trackInfoTitle = "";
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = "";
	}

	/**
	 * The track-info dialog opens scrolled to the top for new content.
	 */
	void updateTrackInfoView() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Clears the lookup bookkeeping once its result is shown, so a state save no longer records
	 * a fetch in progress.
	 */
	void prepareTrackInfoDialog() {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * True only for a non-null value that differs from lastFailedUrl.
	 */
	private boolean differsFromLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise asks the
	 * service for the path and checks the file on disk. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Last text put in the track title; saved and restored with the instance state.
	 */
	private String statusText;

	/**
	 * First step when the app may not write system settings: an explanation, then the system
	 * settings screen for this package opened with REQUEST_WRITE_SETTINGS_PERMISSION.
	 * onActivityResult then resumes with the pending group and index, and any cancel clears them.
	 */
	private void requestWriteSettingsThenSet(final int type, final int itemIndex) {
		this.pendingPermissionRequest = type;
		this.pendingItemIndex = itemIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri makes the settings screen open on this app's
								// entry.
								intent.setData(Uri.parse("package:com.cyritix.coolestnotificationsounds"));
								Audio45578.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the pending request
								Audio45578.this.pendingPermissionRequest = -1;
								Audio45578.this.pendingItemIndex = -1;
								break;
							default:
								Audio45578.this.pendingPermissionRequest = -1;
								Audio45578.this.pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio45578.this.pendingPermissionRequest = -1;
						Audio45578.this.pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Each run flips the current-time view between visible and invisible; blinkVisible holds the
	 * state to apply on the next run.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(Audio45578.this.currentTimeView != null) {
				// Toggle visibility of seek time display
				if(Audio45578.this.blinkVisible) {
					Audio45578.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio45578.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio45578.this.blinkVisible = !Audio45578.this.blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread; results from background tasks are posted through
	 * it.
	 */
	private final Handler handler = new Handler();

	// Updates the progress bar
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Copies the service position into the seek bar and time text, and reschedules itself
			// one second later on the seek bar while the service is playing, so the updates stop
			// once playback stops. A position of -1 shows "0:00".
			if(Audio45578.this.audioService != null) {
				if(Audio45578.this.seekBar != null) {
					int seekPosition = Audio45578.this.audioService.getCurrentPosition();
					if(seekPosition != -1) {
						Audio45578.this.seekBar.setProgress(seekPosition);
						Audio45578.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						Audio45578.this.seekBar.setProgress(seekPosition);
						Audio45578.this.setCurrentTimeText("0:00");
					}
					if(Audio45578.this.audioService.isPlaying()) {
						Audio45578.this.seekBar.postDelayed(Audio45578.this.progressUpdater, 1000L);
					}
					return;
				}
				updateSeekBar();
			}
		}
	};

	private static boolean updateSeekBar() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean refreshCacheStatus() {
		return false;
	}

	private static boolean updateTrackDisplay() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int headerColor) {
		// Replace the color if the callback succeeded
		if (color != -1) {
			this.toolbarSwatchColor = color;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Track requested by the AutoPlayTrack launch extra, or -1 for none. It is used once by
	 * playlistConnection or refreshPlaylistView, whichever finds both the service and the list
	 * first.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Asks for track 0 to be played once the list and the service are both ready; onCreate resets
	 * it to false.
	 */
	private boolean autoPlayPending;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio45578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	/**
	 * Sets up the list view, restores the dialog state and flags, picks the autoplay track, then
	 * obtains the list. An expandable list is requested from the manager and arrives later through
	 * PlaylistManagerReceiver; a fixed list is built from the resources at once. If the manager is
	 * already busy, only the flags and spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio45578_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Content changes do not change the recycler's own size, which lets it avoid a full
		// relayout.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// -1 marks the default name as not yet looked up.
		if (this.defaultNameId == -1)
			this.defaultNameId = ListeningTextHelper.getDefaultNameId(this);

		// Restore from saved state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			Audio45578.this.showingTrackInfo = savedInstanceState.getBoolean(KEY_FLAG_SHOWING_TRACK_INFO);
			this.lastFailedUrl = savedInstanceState.getString(KEY_STATE_LAST_BAD_TRACK7_HTML);
			// A saved track item means a lookup was under way when the state was saved.
			this.pendingTrackItem = savedInstanceState.getParcelable(KEY_STATE_GETTING_TRACK_INFO);
			if(this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// The restored text goes back into the title view through setTrackTitle.
			this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_FLAG_START_PROGRESS_WHEN_ACTION_READY);
			this.needsRefreshAction = savedInstanceState.getBoolean(KEY_FLAG_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(KEY_FLAG_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra selects a track to start once the service is bound; -1 means
			// none. A recreated screen does not start it again.
			this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;

		// A new load is not started while the manager is still loading or expanding, for example
		// after a rotation.
		if(!Audio45578_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(Audio45578.this,
					R.array.Audio45578_track_types, R.array.Audio45578_track_files);

			if(this.playlistExpandable) {
				this.needsRefreshAction = true;
				// A day-old list is accepted, so it is checked once per day
				long checkRate = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				// While the info dialog is up or a lookup is pending, the max age sent is 0
				// instead of a day.
				loadPlaylistWithMaxAge(checkRate);
			}
			else {
				// There is no persisted playlist, so just use the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id, type and class name are set in expandPlaylistFromResources, so a
				// list built here and one expanded later carry the same identity fields.
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
							R.array.Audio45578_track_files,
							R.array.Audio45578_track_titles,
							R.array.Audio45578_track_descriptions,
							R.array.Audio45578_track_types);
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = currentRepeatMode();
				trackBuilder.className = getClass().getName();
				// The list shows at once; playlistConnection hands it to the service if the
				// service holds no list.
				this.playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The flags are recomputed only on first creation; after recreation they come from the
			// bundle.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(Audio45578.this,
						R.array.Audio45578_track_types, R.array.Audio45578_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			// An expansion still in progress shows the spinner again, or defers it until the menu
			// exists.
			if(Audio45578_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ll);

		// Determine the initial orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			// onPause compares the current rotation with this value to decide whether the screen
			// is being left.
			this.initialRotation = display.getRotation();
		}

	}

	/**
	 * Removes the share or refresh item when it is not wanted. When the refresh item stays, a
	 * spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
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

		// The refresh item is kept only when needsRefreshAction is set.
		if(this.needsRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflate, menu, true);
	}

	/**
	 * Items handled here return true; the rest, including repeat items while there is no list, go
	 * to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			// Scrolls only when the service is active on this screen's list; otherwise a toast
			// says there is no current track.
			case R.id.goto_current_track:
				if(isPlayingCurrentPlaylist() && this.audioService.isActive()) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// The scroll is saved first because refreshPlaylistView restores it once the rebuilt
			// list arrives.
			case R.id.refresh:
				saveListScroll();
				expandPlaylistFromResources();
				analyticsEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Refresh", "Audio45578");
				handled = true;
				break;
			// Repeat items are consumed only when a list exists.
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// While the service is active, the text is its now-playing title (skipped when it
			// equals the no_track text) plus the url of a remote track. Otherwise the list's
			// current track is described. Empty text falls back to the screen's default name.
			case R.id.share: {
				String text = "";
				if(this.audioService != null && this.audioService.isActive()) {
					String title = this.audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = this.audioService.getCurrentItem();
					if(current != null && current.isRemote()) {
						if(text.length() > 0) {
							text = text + " ";
						}
						text = text + current.url;
					}
				}
				else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = describeTrack(this.playlist.getCurrentItem());
				}
				// With no track text, the share text names the screen instead.
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ListeningTextHelper.getDefaultName(this, this.defaultNameId))
						: text;
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.stop:
				if(this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The info dialog's view is kept in trackInfoDialogView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields and scroll view. Closing it with OK or by
	 * cancelling clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoDialogView =
						inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								Audio45578.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Audio45578.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the lookup and clears its item, so a later save
				// records no lookup. removeDialog makes the next showDialog build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(Audio45578.this.trackInfoTask != null) {
							Audio45578.this.trackInfoTask.cancel(true);
							Audio45578.this.trackInfoTask = null;
							Audio45578.this.pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs before each showing of a managed dialog: it fills the info dialog from the fields, or
	 * starts the lookup for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Every section below shows its heading, divider and text only when its text is
				// non-empty, and sets all three to GONE otherwise.
				if(this.showingTrackInfo && this.trackInfoDialogView != null) {
					TextView titleText = (TextView)this.trackInfoDialogView.findViewById(R.id.title_text);
					if(titleText != null) {
						// An empty title shows the track_has_no_title text instead of hiding the
						// row.
						titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
								this.trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = this.trackInfoDialogView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoDialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoDialogView.findViewById(R.id.artist_text);
					if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoDialogView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoDialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView)this.trackInfoDialogView.findViewById(R.id.album_text);
					if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoDialogView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoDialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView)this.trackInfoDialogView.findViewById(R.id.year_text);
					if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)this.trackInfoDialogView.findViewById(R.id.shoutcast_text);
					if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoDialogView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoDialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)this.trackInfoDialogView.findViewById(R.id.description_text);
					if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scroll back to previous place if they rotated the screen
							final ScrollView scrollView = (ScrollView)this.trackInfoDialogView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// ScrollView limits scrollTo to the current content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio45578.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The fetch depends on where the track lives. Live streams are queried remotely,
				// assets are read through a file descriptor, and anything else is read from its
				// uri. Each task reports back through this screen's track-info helpers.
				final AudioItem item = this.pendingTrackItem;
				if (item != null) {
					if(item.type.isLiveStream()) {
						// A live stream is queried only when its uri differs from lastFailedUrl;
						// otherwise the dialog opens with empty metadata.
						if(differsFromLastFailedUrl(item.url)) {
							this.pendingTrackItem = item;
							// Results go through TrackInfoResultListener. Errors also clear the
							// lookup state and post the failure toast to the UI thread.
							final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
							RemoteTrackInfoTask.ResultListener resultListener = new RemoteTrackInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamMetadata metadata) {
									listener.onResult(metadata);
								}

								@Override
								public void onError(String response, int code) {
									// A failed lookup ends in the unable_to_get_track_info toast.
									listener.onError(response, code);
									Audio45578.this.trackInfoTask = null;
									Audio45578.this.pendingTrackItem = null;
									if (handler != null) handler.post(new TrackInfoUnavailableToast(Audio45578.this));
								}
							};
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultListener);
							Audio45578.this.trackInfoTask = remoteTask;
							remoteTask.execute(item.url);
						}
						else {
							// Posted so the info dialog opens after this preparation has returned.
							if (handler != null) handler.post(new ShowTrackInfoDialogRunnable(this, item));
						}
					} else {
						this.pendingTrackItem = item;
						TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							Audio45578.this.trackInfoTask = assetTask;
							try {
								String uri = item.url;
								String folder = this.playlist != null ? this.playlist.folder : null;
								// Asset paths are relative to the list's folder when one is set;
								// for example, folder "sounds" and url "a.mp3" give
								// "sounds/a.mp3".
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								// openFd throws for a missing asset and also for one stored
								// compressed.
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							} catch (IOException e) {
								// On a failed open the fetch is abandoned, the progress dialog
								// removed and the unable_to_get_track_info toast shown. This is posted
								// so it runs after this dialog has finished being prepared.
								e.printStackTrace();
								Audio45578.this.trackInfoTask = null;
								Audio45578.this.pendingTrackItem = null;
								if (handler != null) handler.post(new TrackInfoUnavailableToast(Audio45578.this));
							}
						} else {
							LocalInfoTask localTask = new LocalInfoTask(callback);
							Audio45578.this.trackInfoTask = localTask;
							localTask.execute(item.url);
						}
					}
				}
				else {
					// No item to look up, so the spinner is removed once preparation has finished.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each entry's item id is the track index, which onContextItemSelected reads back. An invalid
	 * index adds nothing, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if(this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Entries are added in a fixed order, and the track-info entry is always added for a
			// valid index.
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(GROUP_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(GROUP_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
			contextMenu.add(GROUP_TRACK_INFO, index, 0, R.string.track_info_dialog_title);
		}
	}

	/**
	 * If the telephony service cannot be obtained, telephony is assumed to exist.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Assume telephony when the service is unavailable
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Dispatches on the menu group and returns true for every known group. The sound groups check
	 * write-settings access first, then storage permission, then set the sound. The cache groups
	 * call the bound cache service, or start it with an intent when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int idx = item.getItemId();
		// The item id is the track index set in onCreateItemContextMenu; -1 is passed to the base
		// class.
		if (idx != -1) {
			switch (groupId) {
				case GROUP_RINGTONE:
					if (this.ringtoneMenuEnabled) {
						// With write access already granted, the flow skips straight to the
						// storage-permission step.
						if(canWriteSettings()) {
							requestPermissionThenSetRingtone(GROUP_RINGTONE, idx);
						}
						else {
							requestWriteSettingsThenSet(GROUP_RINGTONE, idx);
						}
					}
					break;
				case GROUP_NOTIFICATION:
					if (this.notificationMenuEnabled) {
						if(canWriteSettings()) {
							requestPermissionThenSetRingtone(GROUP_NOTIFICATION, idx);
						}
						else {
							requestWriteSettingsThenSet(GROUP_NOTIFICATION, idx);
						}
					}
					break;
				case GROUP_ALARM:
					if (this.alarmMenuEnabled) {
						if(canWriteSettings()) {
							requestPermissionThenSetRingtone(GROUP_ALARM, idx);
						}
						else {
							requestWriteSettingsThenSet(GROUP_ALARM, idx);
						}
					}
					break;
				case GROUP_SHARE:
					// Shares the described track; a missing list or item shows an error toast
					// instead.
					if (this.shareMenuEnabled) {
						AudioItem trackItem = null;
						int errorMessage = 0;
						if(this.playlist != null) {
							trackItem = this.playlist.getItem(idx);
							if (trackItem != null) {
								// Share title and package name
								String text = describeTrack(trackItem);
								if(text.length() == 0) {
									text = getString(R.string.listening_to,
											ListeningTextHelper.getDefaultName(this, this.defaultNameId));
								}

								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
								startActivity(intent);
							} else {
								errorMessage = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							errorMessage = R.string.error_no_playlist;
						}
						if (errorMessage != 0) {
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if(this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(idx);
						if (trackItem != null) {
							// Indicate to onPrepareDialog which track the info
							// should be retrieved for.
							this.pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_PLAY:
				case GROUP_PLAY_AND_CHANGE_PLAYLIST:
					playTrackAt(idx);
					analyticsEventName();
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45578");
					break;
				case GROUP_DOWNLOAD_AND_PLAY:
					if(this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(idx);
						// Only cacheable, non-live items are downloaded.
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							PendingIntent pendingResultIntent = getPlayTrackIntent(trackItem, idx);
							if (pendingResultIntent != null) {
								// When bound, the download is started directly with the autoplay
								// intent; otherwise the same request is sent as intent extras.
								if(this.audioCacheService != null) {
									this.audioCacheService.startDownload(trackItem.url, false, true, pendingResultIntent);
								}
								else {
									Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.url);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
									downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingResultIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45578");
							} else {
								Toast.makeText(Audio45578.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if(this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(idx);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							if (this.audioCacheService == null) {
								Intent download = new Intent(CACHE_ACTION_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra(EXTRA_FROM_URI, trackItem.url);
								download.putExtra(EXTRA_AUTOPLAY, false);
								startService(download);
							}
							else {
								// Just place it in the download queue
								this.audioCacheService.download(trackItem.url);
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if(this.playlist != null && this.audioCacheService != null) {
						AudioItem trackItem = this.playlist.getItem(idx);
						if(trackItem != null) {
							this.audioCacheService.cancelDownload(trackItem.url);
						}
					}
					break;
				case GROUP_PAUSE_PLAY:
					if(this.audioService != null && this.playlist != null) {
						// Pause and stop act only when the row is the current track of the list
						// the service is playing; other rows are ignored.
						boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx);
						if(currentTrack) {
							this.audioService.playerType = 1;
							this.audioService.setAutoAdvance(false);
							startService(new Intent(this.audioService.getPauseAction(),
									null, this, this.audioService.getClass()));
						}
					}
					break;
				case GROUP_STOP_PLAY:
					if(this.audioService != null && this.playlist != null) {
						boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx);
						if(currentTrack) {
							this.audioService.playerType = 1;
							this.audioService.setAutoAdvance(false);
							startService(new Intent(this.audioService.getStopAction(),
									null, this, this.audioService.getClass()));
						}
					}
					break;
				case GROUP_RESTART_PLAY:
					// On the current track, restart stops it; for any track the saved cache
					// progress is reset to 0 when the cache service is bound. Rows are redrawn
					// only if one of these happened.
					if(this.audioService != null && this.playlist != null) {
						boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx);
						boolean needsRefresh = false;
						if(currentTrack) {
							this.audioService.playerType = 1;
							this.audioService.setAutoAdvance(false);
							this.audioService.stopCurrentTrack();
							if(this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUrl(idx), 0);
							}
							needsRefresh = true;
						}
						else {
							if(this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUrl(idx), 0);
								needsRefresh = true;
							}
						}
						if(needsRefresh) {
							RecyclerView.Adapter a = Audio45578.this.recyclerView.getAdapter();
							if(a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_DELETE_FROM_CACHE:
					if(this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(idx);
						if (trackItem != null) {
							if(this.audioCacheService == null) {
								Intent deleteFile = new Intent(CACHE_ACTION_DELETE,
										null, getApplicationContext(), AudioCacheService.class);
								deleteFile.putExtra(EXTRA_FROM_URI, trackItem.url);
								startService(deleteFile);
							}
							else {
								this.audioCacheService.deleteFile(trackItem.url);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the base class, and its answer is returned in place of
					// true.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private int initialRotation = -1;

	/**
	 * Saves the scroll on every pause, and stops playback when the pause is not part of a
	 * rotation.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stop playback unless the pause comes from a rotation
		if(this.audioService != null && this.audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if(display != null) {
				int rot = display.getRotation();
				// initialRotation comes from this instance's onCreate, so an unchanged rotation is
				// taken to mean the screen is being left.
				if(this.initialRotation == rot) {
					Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stop);
				}
			}
		}

		// Cleared here so that only a retain following this pause counts.
		saveListScroll();
		this.retainedForConfigChange = false;
	}

	/**
	 * Expands the refresh item's action view as the spinner when the item exists; otherwise
	 * records the request so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshProgress() {
		boolean startLater;
		if(this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			startLater = false;
		}
		else {
			startLater = true;
		}
		this.startProgressWhenReady = startLater;
	}

	private void hideRefreshProgress() {
		if(this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// Once progress has started or stopped, set the flag
		this.startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved list, sending the max age in milliseconds;
	 * PlaylistManagerReceiver handles the answer.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio45578_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAge);
		startService(intent);
	}

	/**
	 * Called during a configuration change, before onDestroy, so onDestroy knows not to stop
	 * playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The lookup item is saved only while a lookup is pending, and the scroll only while the info
	 * dialog shows; the other dialog fields and flags are saved every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(this.pendingTrackItem != null) {
			outState.putParcelable(KEY_STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
		}
		outState.putString(KEY_STATE_LAST_BAD_TRACK7_HTML, this.lastFailedUrl);

		outState.putBoolean(KEY_FLAG_SHOWING_TRACK_INFO, Audio45578.this.showingTrackInfo);
		if (Audio45578.this.showingTrackInfo && this.trackInfoDialogView != null) {
			// Save the scroll position
			View scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read from the live view because trackInfoScrollY is otherwise set only when
				// filling or restoring the dialog.
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(KEY_FLAG_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
		outState.putBoolean(KEY_FLAG_NEED_REFRESH_ACTION, this.needsRefreshAction);
		outState.putBoolean(KEY_FLAG_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For an expandable list, catches up with the manager's last recorded status: EXPANDED runs
	 * the expansion again, SAVED reloads the list accepting a copy up to a day old, and other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(this.playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus result = Audio45578_PlaylistManager.readStatus(this);
			if(result == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResources();
			}
			else if(result == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ll);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops playback unless this is a configuration change, cancels any lookup and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if(this.audioService != null && !this.retainedForConfigChange && this.audioService.isPlaying()) {
			Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			startService(stop);
		}

		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// Stop playing if the user has left the activity
		if(this.audioService != null && !this.retainedForConfigChange && this.audioService.isPlaying()) {
			Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			startService(stop);
		}
	}

	/**
	 * Checks the repeat submenu entry that matches currentRepeatMode; OFF and any other mode map
	 * to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Before Android M there is no per-app write-settings grant, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = android.provider.Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Binds both services once per start and registers the three receivers; onStop undoes each of
	 * these.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service
		if(!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;

			Intent i = new Intent("com.cyritix.coolestnotificationsounds.soundboard.action.START", null, this, SoundboardService.class);
			i.putExtra(EXTRA_PLAYER_TYPE, 1);
			bindService(i, this.playlistConnection, Context.BIND_AUTO_CREATE);
			// Both binds sit behind the same guard, so the cache service is bound only together
			// with the player.
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop sets them to null, so each start registers
		// fresh ones.
		if(this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if(this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE_RINGTONE_SET);
			filter.addAction(ACTION_SET_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if(this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_ACTION_LOADED);
			filter.addAction(PLAYLIST_ACTION_NOT_LOADED);
			filter.addAction(PLAYLIST_ACTION_SAVED);
			filter.addAction(PLAYLIST_ACTION_EXPANDED);
			filter.addAction(PLAYLIST_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reconciles cache records with the files on disk and with what the service is playing, in the
	 * background. A downloaded flag survives only when the file exists. A DOWNLOADED state without
	 * the flag is either confirmed or reset to NONE. QUEUED items resume only when downloading is
	 * allowed. PLAYING or STREAMING entries that are not the current track become STOPPED. The
	 * current track is marked STREAMING, PLAYING or PAUSED. Returns true when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by cacheConnection before execute; the background loop reads this activity's list
		 * and services through it.
		 */
		Audio45578 activity;

		@Override
		protected void onCancelled() { }

		@Override
		protected Boolean doInBackground(Object... objects) {
			Playlist playlist = this.activity.playlist;
			boolean needsDisplayUpdate = false;
			if(playlist != null && this.activity.audioCacheService != null) {
				// Queued downloads are resumed only when ConnectivityChecker.isOnWifi() returns
				// true.
				boolean checkToStartDownloads = ConnectivityChecker.isOnWifi();
				if(this.activity.audioService != null) {
					boolean playingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem playingTrack = playingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = this.activity.playlist.size();
					// Stops between items once the task has been cancelled, as onStop does.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean currentTrack = item.matches(playingTrack);
							if (this.activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								// Verify that the downloaded file exists
								if (cacheItem.downloaded) {
									if (!this.activity.cachedFileExists(cacheItem.fileName)) {
										// clear the downloaded flag
										this.activity.audioCacheService.setDownloaded(uri, false);
										needsDisplayUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										// Reset status to NONE
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needsDisplayUpdate = true;
								}

								// Resume any queued downloads
								CacheItem.CacheState cacheState = cacheItem.state;
								if (checkToStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !currentTrack)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsDisplayUpdate = true;
								}
							}
							if (playingCurrentPlaylist && currentTrack) {
								if (this.activity.audioService.isPlaying()) {
									this.activity.audioCacheService.setStatus(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									needsDisplayUpdate = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsDisplayUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Just do the file check
					int n = this.activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (this.activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);

								// Verify that the downloaded file exists
								if (cacheItem.downloaded) {
									if (this.activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									// clear the downloaded flag
									this.activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setDownloaded(uri, true);
									} else {
										// Reset status to NONE
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needsDisplayUpdate = true;
							}
						}
					}
				}
			}
			return needsDisplayUpdate;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread; the rows are redrawn only when a record changed and the task
			// was not cancelled.
			if (!isCancelled() && result && this.activity.recyclerView != null) {
				// Refresh the list
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Keeps the service and this screen on one list. A service with no list, or an empty one,
	 * takes this list; a service already holding the same list replaces this screen's copy and
	 * keeps its current track; a different list is left playing. Then any autoplay runs, with the
	 * launch index taking priority over track 0.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the service reference
			Audio45578.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			Audio45578.this.serviceBound = true;
			updateSeekBar();

			if(Audio45578.this.playlist != null && Audio45578.this.audioService != null) {
				Playlist serviceList = Audio45578.this.audioService.getPlaylist();
				if(serviceList == null || serviceList.size() == 0) {
					// No list is present, so set this one
					Audio45578.this.audioService.setPlaylist(Audio45578.this.playlist);
					Audio45578.this.audioService.playerType = 1;
					// refreshCacheStatus returns false, so auto-advance is switched off.
					Audio45578.this.audioService.setAutoAdvance(refreshCacheStatus());
				}
				else {
					if (Audio45578.this.playlist.isSameAs(serviceList)) {
						// Sync the lists, but don't change the current track
						Audio45578.this.playlist = serviceList;
						Audio45578.this.audioService.playerType = 1;
						Audio45578.this.audioService.setAutoAdvance(refreshCacheStatus());
						refreshCacheStatus();
						PlaylistAdapter adapter = (PlaylistAdapter) Audio45578.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				refreshCacheStatus();

				// The launch index is played once and cleared, and a pending track-0 play is
				// cleared along with it.
				if(Audio45578.this.autoPlayTrackIndex >= 0) {
					playTrackAt(Audio45578.this.autoPlayTrackIndex);
					Audio45578.this.autoPlayTrackIndex = -1;
					Audio45578.this.autoPlayPending = false;
					return;
				}
				if(Audio45578.this.autoPlayPending) {
					playTrackAt(0);
					Audio45578.this.autoPlayPending = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			Audio45578.this.serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared cache file, passes this screen's file to requestMerge and
	 * starts a CacheSyncTask to reconcile the cache records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the service reference
			Audio45578.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			Audio45578.this.cacheBound = true;

			// The shared cache file is selected before the per-screen file is handed to
			// requestMerge.
			Audio45578.this.audioCacheService.selectFile("audio_cache.dat");

			Audio45578.this.audioCacheService.requestMerge("Audio45578_cache.dat");
			// A new task is made for each connection because an AsyncTask can run only once.
			Audio45578.this.cacheUpdateTask = new CacheSyncTask();
			Audio45578.this.cacheUpdateTask.activity = Audio45578.this;
			Audio45578.this.cacheUpdateTask.execute();
			refreshCacheStatus();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio45578.this.cacheBound = false;
			Audio45578.this.loadTask = null;
			refreshCacheStatus();
		}
	};

	/**
	 * Gives the manager a list built without tracks that carries this screen's id, type, modes
	 * and class name, plus the resource arrays to fill it from, and asks it to save afterwards. The
	 * EXPANDED broadcast is handled by PlaylistManagerReceiver, which hides the spinner shown
	 * here.
	 */
	private void expandPlaylistFromResources() {
		Intent i = new Intent(PLAYLIST_ACTION_EXPAND,
				null, getApplicationContext(), Audio45578_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.className = getClass().getName();
		Audio45578_PlaylistManager.setCurrentPlaylist(builder.build());
		// The resource ids of the four arrays are sent, not their contents; the manager fills the
		// empty list from them.
		i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45578_track_files);
		i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45578_track_titles);
		i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45578_track_descriptions);
		i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45578_track_types);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current list, then restores
	 * the scroll. If the service is bound, a pending autoplay then runs only when the service is
	 * stopped, or paused on another list, so ongoing playback is not interrupted; the request is
	 * used up either way.
	 */
	private void refreshPlaylistView() {
		if(this.recyclerView == null) return;

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio45578));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListScroll();

		// If autoplay has been set, play the indicated track
		if(this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

				// Play if the service is idle or paused with a different list
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					playTrackAt(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			}
			else {
				if(!this.autoPlayPending) {
					// With nothing pending, it returns without touching the flags.
					return;
				}
				boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Play if the service is idle or paused with a different list
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as NO_POSITION from a row being recycled, is ignored.
		if(index < 0) {
			return;
		}
		playTrackAt(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45578");
	}

	/**
	 * Key in this activity's private preferences for the saved scroll row.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Hands a freshly loaded list to the service while keeping playback in step. When the service
	 * holds a version of this list that no longer matches this.playlist, the current index is kept
	 * if its item is the one playing; otherwise the playing item is looked up in p, first by
	 * identity and then by url. A service holding some other list is left alone.
	 */
	private void setPlaylistFromManager(Playlist p) {
		if(this.audioService != null && p != null) {
			Playlist current = this.audioService.getPlaylist();
			if(current != null) {
				Playlist.ensureInitialized();
				if(!current.matches(this.playlist)) {
					if(!current.isSameAs(p)) {
						return;
					}
					int index = current.getCurrentIndex();
					// For example, the service list is at index 3, the playing item differs from
					// it, and that item sits at 5 in p, so p's index becomes 5. If the item is not
					// found, -1 fails isValidIndex and p keeps its own index.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem playing = this.audioService.getCurrentItem();
						if(playing != null) {
							index = p.indexOf(playing);
							if(index == -1) {
								index = p.indexOfUrl(playing.url);
							}
						}
						else {
							index = -1;
						}
					}
					if(p.isValidIndex(index)) {
						p.setCurrentIndex(index);
					}
				}
				// The play order is copied from the service whenever it has a playlist, even when
				// p was not re-indexed.
				p.playOrder = this.audioService.getPlayOrder();
			}
			// p becomes the service's list whether or not it was re-indexed, along with the play
			// order copied above.
			this.audioService.setPlaylist(p);
			this.audioService.playerType = 1;
		}
	}

}
