/*
 * Shows a soundboard playlist in a RecyclerView and drives playback through a bound audio service,
 * while a second bound cache service keeps per-track download and play state. A playlist is either
 * built straight from resource arrays or, when it is expandable, loaded and expanded by a playlist
 * manager service. That manager answers with local broadcasts that replace the list and pass it on
 * to the audio service. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so service-dependent work only runs between those two calls. Row
 * context menus set a track as ringtone, notification or alarm sound after a write-settings and
 * storage permission chain, share it, or open a track info dialog filled by background tasks.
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
 * Receives the player button clicks, and row clicks and row context-menu creation from
 * PlaylistAdapter, which gets this instance as all three listeners when updateList first creates
 * the adapter.
 */
public class Audio45583 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Toolbar text colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
	 * value in place.
	 */
	private int toolbarSwatch;
	/*package*/ int defaultNameId = -1;

	private LocalBroadcastManager localBroadcastManager;

	/*package*/ volatile String lastFailedUrl;
	/*package*/ boolean showingTrackInfo;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog(2); stays null until that
	 * dialog is first built, so onPrepareDialog and onSaveInstanceState check it before looking up
	 * child views.
	 */
	private View trackInfoView;
	/*package*/ String trackTitle;
	/*package*/ String trackAlbum;
	/*package*/ String trackArtist;
	/*package*/ String trackYear;
	/*package*/ String trackShoutcast;
	/*package*/ String trackDescription;
	/*package*/ int trackInfoScrollY;
	/*package*/ AudioItem pendingTrackItem;
	/*package*/ TrackInfoTask trackInfoTask;

	/**
	 * Action code of a set-as request waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm, matching the context-menu group ids; -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position that goes with pendingPermissionType; the two are set together and reset
	 * to -1 together.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Set once onServiceConnected has run and cleared on disconnect or in onStop; together with
	 * serviceBinding it keeps onStart from binding a second time.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called, so a bind that has been requested but not yet
	 * connected still counts as bound for onStart and is still unbound in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * This flag and the three after it gate which actions the row context menu and options menu
	 * offer; they start true and the handlers check them again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track arrays describe a playlist that has to be expanded by the playlist
	 * manager; it decides whether onCreate loads through the manager, onStop saves, and onRestart
	 * reloads, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that track 0 start once both the playlist and the audio service are available;
	 * whoever honours it resets it to false so it fires at most once.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
	 * onPause; onDestroy and onUserLeaveHint skip stopping playback while it is true.
	 */
	private boolean retainingInstance;
	/**
	 * Taken from the binder's serviceRef when the audio service connects; stays null before that
	 * and is cleared in onDestroy, so every use is guarded by a null check.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Bound cache service; while it is null the context-menu cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast shared by setRepeatMode and setShuffleMode, created lazily on first use.
	 */
	private Toast toast = null;
	private int noPositionA = 0xdfffffff;
	private int noPositionB = 0xdfffffff;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when null, and onStop unregisters and nulls it, which keeps a receiver
	 * from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Last status or error text shown in the title view; saved in the instance state and shown
	 * again in onCreate.
	 */
	private String statusText;
	/**
	 * Cached lookup of the track title view; set back to null in onStop and playTrack so the next
	 * showStatusText looks it up afresh.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	/**
	 * Elapsed-time label, looked up lazily from R.id.time_current by whichever code first needs
	 * it.
	 */
	private TextView currentTimeView;

	/**
	 * Refresh item of the options menu, kept only when needRefreshAction is set; refresh progress
	 * is shown by expanding its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the options menu existed, so
	 * onCreateOptionsMenu can replay it; it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; it is turned on for expandable playlists.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list; it can be replaced by the audio service's own copy on connect,
	 * or by the playlist the manager delivers in its broadcasts.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistSyncTask;
	/**
	 * Cache reconciliation task started each time the cache service connects; onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the dialog and
	 * toast runnables below depend on that to touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation at creation; onPause compares against it to tell a rotation apart from a
	 * real pause.
	 */
	private int startRotation = -1;
	/**
	 * Track to start playing, taken from the "AutoPlayTrack" extra on a fresh start; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder only carries a reference to the service, and the result is checked for
			// null below before anything uses it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's list, in
				// single-track mode (auto-advance off, player type 1).
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance so the list shows the index the service is playing; a
					// different playlist in the service is left alone and keeps playing.
					if(playlist.isSameAs(servicePlaylist)) {
						// Take over the service's copy of the same playlist.
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A specific auto-play track wins over the play-first request; both requests are
				// reset once one of them has fired.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if(autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is reset; audioService keeps its reference until onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file is selected and the activity's own cache file merged in before
			// CacheRefreshTask starts, so the task reads items only after both requests have been
			// made.
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestMerge("Audio45583_cache.dat");

			// A new task per connection, because an AsyncTask can run only once; onStop cancels it
			// and drops it.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio45583.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			playlistSyncTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible, making it blink;
	 * nothing happens while the label has not been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself every
	 * 1000 ms for as long as the service reports it is playing, so the loop ends by itself when
	 * playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar still receives -1 but
					// the label shows "0:00", whereas for example 65000 would be passed to
					// TimeFormatter.
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						if(currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(seekPos));
						}
					} else {
						seekBar.setProgress(seekPos);
						if(currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if(currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}

					// Run again in a second while playing.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activity classes that count as possible parents, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio45583_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	private static String getEventName() {
		// Builds "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	
		setToolbarTitle(R.string.Audio45583_activity_title);

		// use a linear layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, which lets RecyclerView skip some
		// layout passes when items change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the default name id as not yet looked up.
		if(defaultNameId == -1) {
			// Looked up only while still -1, so it happens once for each instance.
			defaultNameId = ListeningTextHelper.getDefaultNameId(this);
		}
		boolean startQuickLoad = false;
		// Restores the state written by onSaveInstanceState, whose keys must match these exactly;
		// a saved pendingTrackItem means a track info query was running and forces the immediate
		// reload further down.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				startQuickLoad = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				// Puts the restored status text back into the title view.
				showStatusText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if(intent != null) {
			// The extra is only honoured on a fresh start, so recreating the activity after
			// rotation does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the playlist manager is already loading or expanding, this instance does not start
		// a second request and waits for that job's broadcast instead.
		if(!Audio45583_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file arrays; an expandable list is
			// loaded through the manager, anything else is built in place.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio45583_track_types, R.array.Audio45583_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				// Reload at once when track info is being shown, otherwise accept a day-old list.
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || startQuickLoad) {
					maxAgeMillisecs = 0;
				}
				// The manager accepts a saved playlist file no older than maxAgeMillisecs, which
				// is DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally and 0 when track info was
				// showing or being fetched.
				loadPlaylist(maxAgeMillisecs);
			} else {
				// Non-expandable path: the playlist comes straight from the four resource arrays
				// and is shown at once, with the persisted repeat mode.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is set in refreshPlaylist, and the two must stay equal.
				builder.id = "Audio45583/playlist_5";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio45583_track_files, R.array.Audio45583_track_titles, R.array.Audio45583_track_descriptions, R.array.Audio45583_track_types);
				resourceBuilder.type = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// The playlist manager is already busy with this playlist.
			if(savedInstanceState == null) {
				// On a fresh start the flags are recomputed; after recreation the restored values
				// are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio45583_track_types, R.array.Audio45583_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio45583_PlaylistManager.isExpanding(this)) {
				// The menu may not exist yet at this point, in which case showRefreshProgress only
				// records the request for onCreateOptionsMenu.
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		if(display != null) {
			// Recorded for the rotation check in onPause.
			startRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the banner ad in the same container that onCreate used.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(final int textColor, final int backgroundDim) {
		// A text colour of -1 is ignored.
		if(textColor != -1) {
			toolbarSwatch = textColor;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound under the same guard, and the audio service intent carries the
		// START action with player type 1; BIND_AUTO_CREATE creates a service that is not running
		// yet.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.cyritix.coolestnotificationsounds.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists depend on the manager's saved state; a manager status of
		// EXPANDED triggers a fresh expansion, SAVED triggers a reload accepting a file up to a
		// day old, and any other status does nothing.
		if(playlistExpandable) {
			// AdManager is told about the restart only on this expandable path.
			AdManager.onActivityRestart();

			final PlaylistStatus playlistStatus = Audio45583_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else {
				if(playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	private void loadPlaylist(final long maxFileAgeMillisecs) {
		// The manager reports back with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles only while it is registered between onStart and onStop;
		// a not-loaded answer makes it expand the playlist from resources instead.
		Intent syncIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.action.LOAD", null, this, Audio45583_PlaylistManager.class);
		syncIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45583_playlist.json");
		syncIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
		startService(syncIntent);
	}

	private void updateList() {
		// Nothing can be shown before onCreate has found the RecyclerView.
		if(recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as all three listeners; later
		// calls just swap in the new playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45583));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the position saved by saveListPosition.
		restoreListPosition();

		// Pending auto-play only fires with both a playlist and a bound service: it plays if the
		// service is stopped, or is paused on a different playlist; if the service is busy
		// otherwise the request is dropped, because it is reset either way.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if(autoPlayFirst) {
				boolean canPlay = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if(playlistExpandable && !Audio45583_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Also covers a bind that was requested but never connected, so the connection is unbound
		// either way.
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart; the refresh
		// progress is collapsed as well.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// retainingInstance is set during a configuration change, so playback continues across
		// rotation and only a real teardown stops it.
		if(audioService != null && !retainingInstance) {
			// Stop playing when app closes
			if(audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		// Cancels any running track info query so its result does not arrive for a destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop playing when the activity pauses without the screen having been rotated.
		if(audioService != null && audioService.isPlaying()) {
			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			if(display != null) {
				int currentRotation = display.getRotation();
				if(startRotation == currentRotation) {	
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		// The scroll position is stored on every pause and read back by restoreListPosition in
		// updateList.
		saveListPosition();

		// Reset here so that a later real destroy, without a configuration change, stops playback
		// again.
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
		// The system calls this when the user leaves on purpose, for example with the home key,
		// but not for a configuration change.
		if(audioService != null && !retainingInstance && audioService.isPlaying()) {
			// Stop playing when app pauses.
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A configuration change is in progress, so playback must not be stopped.
		retainingInstance = true;
		// Only the flag is set; whatever the superclass retains is passed through unchanged.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingTrackItem is written only when present, since onCreate treats its presence as a
		// track info query that was still running.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is only read while it is shown; otherwise no value is
		// written and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
		// The share action is always shown in the toolbar, with its own icon.
		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(showAsAction);
				if(shareItem != null) {
					shareItem.setShowAsAction(showAsAction);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without the refresh action its item is removed and refreshMenuItem cleared, so
		// showRefreshProgress only records the request; with it, a progress request made before
		// the menu existed is replayed now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands off to the superclass's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Ticks the repeat submenu entry for the current repeat mode, with off as the default
		// choice.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if(repeatSubmenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int currentModeMenuId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						currentModeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						currentModeMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem currentModeItem = repeatSubmenu.findItem(currentModeMenuId);
				if(currentModeItem != null) {
					currentModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds this same playlist, whether or not it is playing right now.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		final int itemId = item.getItemId();
		switch(itemId) {
			// Scrolls to the current track while the service plays this playlist, otherwise reports
			// that there is no current track.
			case R.id.goto_current_track:
				// Scrolls to the current track only while the service is active on this playlist;
				// otherwise a toast says there is no current track.
				if(isCurrentPlaylistPlaying() && audioService.isActive()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so updateList can
				// scroll back to it.
				saveListPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Refresh", "Audio45583");
				result = true;
				break;

			case R.id.repeat_mode_all:
				// The repeat items are only handled while a playlist exists; otherwise result
				// stays false and the superclass handles the item.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share: {
				String trackName = "";
				// While the service is active, the text comes from its now-playing text, leaving
				// out the placeholder "no track" text, and a remote item's URL is appended; for
				// example now-playing "Bell" on a remote item gives the listening_to text for
				// "Bell" followed by a space and the URL.
				if(audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if(trackItem != null && trackItem.isRemote()) {
						if(trackName.length() > 0) {
							trackName += " ";
						}
						trackName += trackItem.url;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					trackName = buildListeningText(playlist.getCurrentItem());
				}
				// With no playing or selected track, the text falls back to the source name
				// derived from defaultNameId.
				String textToShare = trackName.length() == 0 ? getString(R.string.listening_to, ListeningTextHelper.getDefaultName(this, defaultNameId)) : trackName;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				result = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = true;
				break;
			}

			case R.id.stop:
				// Stop is delivered by starting the service with its stop action, the same way the
				// player buttons do it.
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	private String buildListeningText(final AudioItem item) {
		// Builds "title (album, artist, year)" with only the parts present: title "Chime", album
		// "Hits" and artist "Band" give "Chime (Hits, Band)", while title alone gives "Chime". A
		// remote item gets its URL appended after a space; without a title only the URL is used,
		// and the result is wrapped in the listening_to string.
		String trackText = "";
		if(item != null) {
			final String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";
					if(hasAlbum) {
						extra += album;
						if(hasArtist) {
							extra += ", " + artist;
						}
						if(hasYear) {
							extra += ", " + year;
						}
					} else {
						if(hasArtist) {
							extra += artist;
							if(hasYear) {
								extra += ", " + year;
							}
						} else {
							if(hasYear) {
								extra += year;
							}
						}
					}
					extra += ")";
					trackText += extra;
				} else {
					trackText += title;
				}
				if(item.isRemote()) {
					if(trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.url;
				}
			} else {
				String url = item.url;
				if(url != null && url.length() > 0) {
					trackText = item.url;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	@Override
	public void onClick(final View view) {
		if(view != null) {
			final int id = view.getId();
			// Play passes this playlist to the service and starts it at the playlist's current
			// index, or at 0 when there is no playlist, with player type 1.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int track = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", track);
					startIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45583");
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// While the service plays this playlist, previous and next are delegated to it;
				// otherwise only the local selection moves and the rows are redrawn, and no
				// playback starts.
				if(isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if(playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between sequential and shuffle and shows a toast
				// naming the new mode.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
				// a toast for each new mode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// The mode goes to the service, the playlist and the preferences; getRepeatMode reads the
		// preferences first, so the stored value is what later calls see.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before this method
				// returns.
				prefsEd.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				if(toast == null) {
					// A single Toast is reused, so quick repeated taps replace its text instead of
					// queueing one toast per tap.
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Unlike the repeat mode, shuffle is not persisted; it lives only in the playlist and the
		// service.
		if(audioService != null) {
			audioService.setShuffleMode(mode);
		}
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Resolution order: this activity's playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins; since loadRepeatMode defaults to OFF, the playlist and
		// service fallbacks are reached only when getSharedPreferences returns null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if(audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode result = null;
		if(prefs != null) {
			// Stored values are written with RepeatMode.name() by setRepeatMode, which valueOf
			// turns back into the constant; a name it does not know would make valueOf throw
			// IllegalArgumentException.
			final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45583");
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Nothing is added for an invalid position; a missing item falls back to a generic header
		// title.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The group id is the action code that onContextItemSelected reads back: 1 ringtone, 2
			// notification, 3 alarm, 4 share, 6 track info. For 1 to 3 it is also used as the
			// permission request code. The item id carries the track position, so both values must
			// stay in step with those handlers.
			if(ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.track_info_dialog_title);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int menuItemIndex = item.getItemId();
		// The item id carries the row position written by onCreateItemContextMenu, and -1 is
		// passed on to the superclass.
		if(menuItemIndex != -1) {
			int groupId = item.getGroupId();
			// Group 6 opens the track info flow, and every other group is an action code handled
			// by the switch.
			if(groupId != 6) {
				switch(groupId) {
					case 1:
						// Set-as actions first need the write-settings permission and then
						// storage; checkStoragePermission performs the action as soon as both are
						// granted.
						if(ringtoneAllowed) {
							if(canWriteSettings()) {
								checkStoragePermission(1, menuItemIndex);
							} else {
								requestWriteSettingsPermission(1, menuItemIndex);
							}
						}
						break;

					case 2:
						if(notificationAllowed) {
							if(canWriteSettings()) {
								checkStoragePermission(2, menuItemIndex);
							} else {
								requestWriteSettingsPermission(2, menuItemIndex);
							}
						}
						break;

					case 3:
						if(alarmAllowed) {
							if(canWriteSettings()) {
								checkStoragePermission(3, menuItemIndex);
							} else {
								requestWriteSettingsPermission(3, menuItemIndex);
							}
						}
						break;

					case 4:
						// Shares the row's listening text; a missing playlist or item shows an
						// error toast, and in that case no share intent is started.
						if(shareAllowed) {
							Intent shareIntent = null;
							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(menuItemIndex);
								if(audioItem != null) {
									String textToShare = buildListeningText(audioItem);
									if(textToShare.length() == 0) {
										textToShare = getString(R.string.listening_to, ListeningTextHelper.getDefaultName(this, defaultNameId));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if(shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;

					case 11:
						// Download the item, then play it when the download completes.
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// The play intent and the playlist load intent each get their own
								// request code from RequestCodes.next(), so the two PendingIntents
								// are kept apart.
								int code = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.cyritix.coolestnotificationsounds.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", menuItemIndex);
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio45583_PlaylistManager.getPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TITLE", title);
								}
								Intent loadIntent = Audio45583_PlaylistManager.createLoadIntent(this, "Audio45583_playlist.json");
								// The play intent carries a PendingIntent that reloads the saved
								// playlist file, and the whole play intent goes to the cache
								// service as the action to run once the download finishes.
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent startupIntent = PendingIntent.getService(this, code, playIntent, 0);
								if(startupIntent != null) {
									// A bound cache service is called directly; otherwise
									// AudioCacheService is started with a DOWNLOAD intent carrying
									// the same URL and autoplay intent.
									if(cacheService != null) {
										cacheService.startDownload(audioItem.url, false, true, startupIntent);
									} else {
										Intent downloadIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT", startupIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45583");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case 12:
						// Downloads only cacheable items that are not live streams, through the
						// bound service or, when unbound, with a DOWNLOAD intent that has autoplay
						// off.
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								Intent cacheIntent;
								if(cacheService == null) {
									cacheIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
									startService(cacheIntent);
								} else {
									cacheService.download(audioItem.url);
								}
							}
						}
						break;

					case 13:
						// Cancelling a download needs the bound cache service; without it nothing
						// happens.
						if(playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if(audioItem != null) {
								cacheService.cancelDownload(audioItem.url);
							}
						}
						break;

					case 14:
					case 15:
						// Codes 14 and 15 both play the row, the same way a row click does.
						playTrack(menuItemIndex);
						getEventName();
						getActivityTitleForAnalytics();
						AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45583");
						break;

					case 16:
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
						break;

					case 17:
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
						break;

					case 18:
						// Resets the stored playback progress of the row to 0, after first
						// stopping the track if it is the one playing; the rows are redrawn only
						// when something was actually reset.
						if(audioService != null && playlist != null) {
							boolean processed = false;
							if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
								audioService.playerType = 1;
								audioService.setAutoAdvance(false);
								audioService.stopCurrentTrack();
								if(cacheService != null) {
									cacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
								}
								processed = true;
							} else if(cacheService != null) {
								cacheService.setProgress(playlist.getUrl(menuItemIndex), 0);
								processed = true;
							}
							if(processed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						// Deletes the cached file of the row, through the bound service or with a
						// DELETE intent when unbound.
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if(audioItem != null) {
								Intent deleteIntent;
								if(cacheService == null) {
									deleteIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
									startService(deleteIntent);
								} else {
									cacheService.deleteFile(audioItem.url);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			} else if(playlist != null) {
				// Show the track info for the item.
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if(audioItem != null) {
					// onPrepareDialog(3) reads pendingTrackItem to start the metadata query, so it
					// must be set before showDialog.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private boolean canWriteSettings() {
		boolean can = true;
		// Before Android M (API 23) there is no separate permission for writing system settings,
		// so it counts as granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private void requestWriteSettingsPermission(final int type, final int menuItemIndex) {
		// The request is remembered so that onActivityResult can resume it when the user returns
		// from the settings screen.
		pendingPermissionType = type;
		pendingPermissionTrack = menuItemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showAlertDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				// The dialog uses one listener for both buttons: the positive button opens the
				// app's write-settings page with request code 50, while the negative button falls
				// through to default and drops the pending request.
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Let the user grant the permission in the system settings.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.cyritix.coolestnotificationsounds"));
						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:

					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 50 is the write-settings screen started above; if the permission is now
		// granted the pending set-as request moves on to the storage check, otherwise it is
		// dropped.
		if(requestCode == 50) {
			// Returned from the write settings screen.
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkStoragePermission(final int type, final int menuItemIndex) {
		// Records the request first, because the rationale dialog and onRequestPermissionsResult
		// both read it back later.
		pendingPermissionType = type;
		pendingPermissionTrack = menuItemIndex;
		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The action code 1, 2 or 3 doubles as the permission request code, so
		// onRequestPermissionsResult can tell which sound type was asked for.
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showAlertDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from pendingPermissionType when the
								// button is pressed, not from the type argument.
								ActivityCompat.requestPermissions(Audio45583.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// With the permission already held, the action code maps straight to the
			// RingtoneManager type.
			switch(type) {
				case 1:
					setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Remove the pending action so it doesn't happen again.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Sets the remembered track as ringtone, notification or alarm when the first permission
		// was granted; an empty result array, as from an interrupted request, does nothing.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Remove the pending action so it doesn't happen again.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void setContentView() {
		// Layout inflated by the superclass through this hook.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch(id) {
			// Dialog 2 shows the collected track info; closing it with OK or by cancelling clears
			// showingTrackInfo, so the dialog is not shown again after recreation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			// Dialog 3 is the indeterminate progress shown while track info is fetched; cancelling
			// it cancels the task and removes the dialog, so the next showDialog(3) builds and
			// prepares a fresh one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String barText = getString(R.string.getting_track_info);
				progressDialog.setMessage(barText);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is only filled while showingTrackInfo is set; each section's heading, divider
		// and text are shown together when its field is non-empty and all hidden otherwise.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id. title_text);
				if(titleText != null) {
					String title = trackTitle;
					// An empty or missing title is replaced by the "no title" text.
					if(title != null && title.length() > 0) {
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id. artist_heading);
				View artistLine = trackInfoView.findViewById(R.id. artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id. artist_text);
				if(trackArtist != null && trackArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = trackInfoView.findViewById(R.id. album_heading);
				View albumLine = trackInfoView.findViewById(R.id. album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id. album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = trackInfoView.findViewById(R.id. year_heading);
				View yearLine = trackInfoView.findViewById(R.id. year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id. year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id. shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id. shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id. shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id. description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id. description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id. description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id. scrollview);
						if(scrollView != null) {
							// Posted so the scroll happens after the new text has been laid out,
							// restoring the position saved with the instance state.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if(id == 3) {
			// Preparing dialog 3 starts the query that matches the item: remote metadata for live
			// streams, asset metadata for items inside the app, and local file metadata for
			// everything else.
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// Query the stream only if its URL is not the last one that failed.
					if(differsFromLastFailedUrl(item.url)) {
						pendingTrackItem = item;
						final RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
							// The listener passes both outcomes to the result listener; on error
							// it also clears the task state and posts a toast saying the info is
							// unavailable.
							final Audio45583TrackInfoResultListener resultListener = new Audio45583TrackInfoResultListener(Audio45583.this, item);

							@Override
							public void onResult(final StreamMetadata metadata) {
								resultListener.onResult(metadata);
							}

							@Override
							public void onError(final String response, final int code) {
								resultListener.onError(response, code);
								trackInfoTask = null;
								pendingTrackItem = null;
								handler.post(new Audio45583TrackInfoUnavailableToast(Audio45583.this));
							}
						};
						final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ item.url });
						return;
					}
					handler.post(new Audio45583ShowTrackInfoRunnable(this, item));
					return;
				}

				pendingTrackItem = item;
				final MetadataCallback listener = new Audio45583TrackInfoMetadataCallback(this, item);
				if(item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						final String fileName = item.url;
						final String folder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when one is set:
						// folder "sounds" and URL "bell.mp3" give "sounds/bell.mp3", while an
						// empty or null folder leaves "bell.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch(IOException e) {
						// If the asset cannot be opened, the task state is cleared and a toast is
						// posted instead.
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null) {
							handler.post(new Audio45583TrackInfoUnavailableToast(this));
						}
						return;
					}
				}
				final LocalInfoTask localTask = new LocalInfoTask(listener);
				trackInfoTask = localTask;
				localTask.execute(new String[]{ item.url });
				return;
			}
			// With no item to look up, the progress dialog is removed on a later turn of the main
			// loop, after the current showDialog call has finished.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	private void showAlertDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Both buttons share one click listener, which tells them apart by the which argument, and
		// dismissing by back or outside touch goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private boolean differsFromLastFailedUrl(final String url) {
		// A null URL counts as not different; while nothing has failed (lastFailedUrl null), any
		// non-null URL counts as different.
		return url != null && !url.equals(lastFailedUrl);
	}

	/*package*/ void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task state is cleared at once, while the dialog switch is posted to the main thread
		// because results may arrive from a background task.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// The empty metadata sentinel is compared by identity and treated like missing
					// metadata, which leaves just the item title.
					if(metadata != null && metadata != StreamMetadata.empty()) {
						String line = System.getProperty("line.separator");
						// A non-empty stream title is appended after a blank line: title "Radio"
						// with stream title "Song" gives "Radio", two line separators, then
						// "Song".
						if(metadata.getStreamTitle().length() > 0) {
							trackTitle = item.title + line + line + metadata.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						// A non-zero status reads as online, followed by listener counts, the
						// peak, the maximum and the bitrate, one per line.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + line;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
					}

					// Artist, album and year do not apply to a stream and are cleared so
					// onPrepareDialog hides their sections; the description comes from the
					// playlist item.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo has to be set before showDialog(2), because onPrepareDialog
					// only fills the view while it is true.
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastFailedUrl(item.url);
				}
			});
		}
	}

	/*package*/ void resetTrackInfo() {
		// Empty strings rather than null, so the later isEmpty-style checks hide every section.
		trackTitle = "";
		trackAlbum = "";
		trackArtist = "";
		trackYear = "";
		trackShoutcast = "";
		trackDescription = "";
	}

	/*package*/ void updateTrackInfoView() {
		// Resets the saved scroll so the next dialog opens at the top.
		trackInfoScrollY = 0;
	}

	/*package*/ void prepareTrackInfoDialog() {
		// Clears the running-query state without showing anything.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	private void showStatusText(final String text) {
		// Kept in statusText so it survives recreation even while the view is missing.
		statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	private boolean isCachedFileAvailable(final String fileName) {
		// Needs the bound cache service to resolve the file path, and reports false without it or
		// for an empty file name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
	}

	private void playTrack(final int position) {
		// The current index is set even when no service is bound, so the list highlights the
		// chosen row.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's positions line up with playlist indices, so the item found here is the
		// track being played.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Playback starts only when both the row item and the service exist; the service receives
		// the playlist with auto-advance off before the PLAY action for this index.
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", position);
			startService(startIntent);

			titleView = null;

			// If the connection was lost, the same start intent is used to bind again.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setAsRingtone(final int position, final int ringtoneType) {
		// Checked in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony available when the type is ringtone; each failure shows its own
		// toast, and only a request passing all of them reaches SetRingtoneService.
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem audioItem = null;
				if(playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// no telephony.
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			int type = manager.getPhoneType();
			if(type == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		int typeNameId = 0;
		// Only the three RingtoneManager types used by the set-as actions are accepted; any other
		// value throws IllegalArgumentException.
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void refreshPlaylist() {
		// Sends the manager an EXPAND request built from the four track arrays, with a fresh
		// playlist carrying the same id, modes and class name as onCreate set as the manager's
		// current playlist.
		final Intent loadIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio45583_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio45583/playlist_5";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio45583_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45583_track_files);
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45583_track_titles);
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45583_track_descriptions);
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45583_track_types);
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45583_playlist.json");
		// The manager is asked to save the expanded playlist itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		// Progress is hidden again by PLAYLIST_EXPANDED or by an ERROR broadcast with status
		// ERROR_EXPANDING.
		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.action.SAVE", null, this, Audio45583_PlaylistManager.class);
		saveIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45583_playlist.json");
		// The playlist reaches the manager through setCurrentPlaylist, while the intent carries
		// only the file name.
		Audio45583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void showRefreshProgress() {
		// The pending flag stays set until a refresh menu item exists to expand.
		startProgressPending = true;
		if(refreshMenuItem != null) {
			// The menu might not be there yet; if so, start the progress once it's created.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
	}

	private void hideRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private void saveListPosition() {
		if(layoutManager != null) {
			// -1 means no row is completely visible, and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}
			// getPreferences gives this activity's own private preferences file, apart from the
			// shared repeat-mode file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEd = prefs.edit();
				if(prefsEd != null) {
					prefsEd.putInt("listIndex", position);
					prefsEd.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// Defaults to the top of the list when nothing was saved.
			final int position = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored while the service is playing some other playlist, which also
			// means audioService is non-null in every branch below.
			if(!isCurrentPlaylistPlaying()) {
				return;
			}

			if("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.STATE");
				intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 0);

				// A state change only redraws the rows, so the adapter can show the new play
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPos = intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPos));
					}
				}
			} else if("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The text is read from the service rather than from the broadcast.
				showStatusText(audioService.getNowPlayingText());
			} else if("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if("com.cyritix.coolestnotificationsounds.broadcast.ERROR".equals(action)) {
				// Error broadcasts without a message leave the status text unchanged.
				final String message = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE");
				if(message != null) {
					showStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if(!"com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new list is decided before playlist is
				// replaced, since it compares against the old one; it is true when the service
				// holds no playlist or the same one.
				boolean shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the replacement because getShuffleMode reads them from
				// the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio45583_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();
					// A loaded playlist is saved straight away, unlike an expanded one, which the
					// manager already saved.
					savePlaylist();

					if(shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file the playlist is expanded from resources, which also
				// shows the refresh progress.
				refreshPlaylist();
			} else if("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldResume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Audio45583_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateList();

					if(shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				hideRefreshProgress();
			} else if("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if("com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf turns the status name back into the enum and throws
					// IllegalArgumentException for a name it does not know; only ERROR_EXPANDING
					// has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	private void syncPlaylist(final Playlist newPlaylist) {
		// Gives the audio service the new playlist; when the service already plays a playlist it
		// also keeps the service's current track and play order.
		if(audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist does not match this activity's playlist, the new one
				// must be the same playlist as the service's, or the method returns and leaves the
				// service untouched.
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the playing track's position over to the new playlist.
					int index = oldPlaylist.getCurrentIndex();
					// The old index is kept when its item is still the service's current item;
					// otherwise the current item is searched in the new playlist first as an item
					// and then by URL, and the result is -1 when the service has no current item.
					if(index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if(index == -1) {
								index = newPlaylist.indexOfUrl(audioItem.url);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied, so a track missing from the new playlist
					// leaves its current index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's play order is copied over whenever the service had a playlist.
				newPlaylist.playOrder = audioService.getPlayOrder();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Runs in the background, reading and updating the cache service's entries for each playlist
	 * item, and returns whether any entry changed; onPostExecute then redraws the rows.
	 */
	final class CacheRefreshTask extends AsyncTask {

		/*package*/ Audio45583 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if(playlist != null && activity.cacheService != null) {
				// Queued downloads are started only on Wi-Fi.
				boolean downloadAllowed = ConnectivityChecker.isOnWifi();
				if(activity.audioService != null) {
					final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the service's, an empty item is used as the
					// current item, and the isCurrentPlaylist checks below keep any row from
					// counting as current.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					changed = false;
					// Checking isCancelled on each iteration lets onStop's cancel stop the loop
					// between items.
					for(int ix = 0; ix < count && !isCancelled(); ix++) {
						AudioItem item = activity.playlist.getItem(ix);
						if(item != null) {
							final String url = item.url;
							final boolean isCurrentItem = item.matches(currentItem);
							if(activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded entry whose file is missing loses its downloaded flag.
								// A DOWNLOADED entry gets the flag when its file is usable and returns
								// to NONE when it is not.
								if(cacheItem.downloaded) {
									// A downloaded item whose file can't be used any more is no longer marked so.
									if(!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when allowed, and only if they
								// are cacheable and not live streams.
								if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; when neither applies the row is
							// skipped and left as it is.
							if(isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState state;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										service = activity.cacheService;
										state = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									state = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded-flag and DOWNLOADED reconciliation
					// runs, because no item can be the current one.
					final int count = activity.playlist.size();
					changed = false;
					for(int ix = 0; ix < count && !isCancelled(); ix++) {
						final AudioItem item = activity.playlist.getItem(ix);
						if(item != null) {
							final String url = item.url;
							if(activity.cacheService.containsItem(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.downloaded) {
									if(activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object resultObject) {
			// The boolean from doInBackground arrives boxed as a Boolean.
			Boolean result = (Boolean) resultObject;
			// Rows are redrawn only when something changed, the task was not cancelled and the
			// list view still exists.
			if(!isCancelled() && result && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
