/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView, plays them through a bound
 * audio service, and uses a separately bound cache service to track which tracks are downloaded.
 * On create, the playlist is either built directly from resource arrays or requested from a
 * playlist-manager service. The manager's load, expand and error broadcasts come back through
 * PlaylistManagerReceiver and end in setupList. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters, so the two calls must stay paired. The playlist field is shared by the list
 * adapter, the audio service and the cache task, and it is pushed to the service whenever the
 * service connects or a new playlist arrives. Row long-presses can set a track as ringtone,
 * notification or alarm (after write-settings and storage permission are obtained) or fetch its
 * track info into a dialog.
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
 * Implements three listener interfaces, so clicks on the transport buttons, row taps and row
 * long-presses from PlaylistAdapter all arrive at this activity.
 */
public class Audio45468 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string array resource and are read fresh on each
		// call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared checker using the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio45468_activity_title);
	}

	/**
	 * Built from the type name: "Soundboard".toLowerCase() gives "soundboard", so the result is
	 * "soundboard_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * A value of -1 means the default name has not been looked up yet. onCreate fills it once, and
	 * the share paths use it to build a generic listening message when a track gives no text.
	 */
	int defaultNameId = -1;

	/**
	 * Changed only by onToolbarSwatchReady, and only when the swatch colour is not -1.
	 */
	private int toolbarColor;

	private PlaylistLoader playlistLoader;

	/**
	 * Null until cacheConnection delivers the service. Each code path that sends work to the cache
	 * checks this and, when it is null, starts AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set true on connection and false on disconnection or in onStop. onStop unbinds
	 * cacheConnection only while this is true.
	 */
	private boolean cacheBound;

	/**
	 * The playlist shown in the list. The adapter and the cache task read the same object, and the
	 * service may hold it too, so replacing it means also handing it to the adapter (setupList)
	 * and possibly the service.
	 */
	private Playlist playlist;

	/**
	 * Set when serviceConnection connects and cleared in onDestroy, but not on disconnection.
	 * Every use below checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Connection to the soundboard player service. On connect it reconciles the service's playlist
	 * with this screen's playlist, then starts any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The binder hands out the service through a reference whose get() can return null.
			// The sync block below is guarded against that.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			// Keep the playlist in sync with the service.
			if (playlist != null && audioService != null)
			{
				// See if the service is playing the same playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or zero-size service playlist counts as unusable, so ours is sent. A
				// non-empty playlist that is not the same as ours is left alone: the service keeps
				// playing it and ours is not pushed.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// We don't have one that's usable. Send the playlist.
					audioService.setPlaylist(playlist);
					// Every path that hands this playlist to the service also sets playerType to
					// 1, and most also turn auto-advance off. Keep these steps together when
					// adding another path.
					audioService.playerType = 1;
					audioService.setAutoAdvance(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service's instance is adopted so that index changes the service makes
					// are seen here. The adapter is switched to that same object just below.
					playlist = servicePlaylist;

					audioService.playerType = 1;
					audioService.setAutoAdvance(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An auto-play index from the launch intent takes priority over playFirstOnLoad.
				// Both are cleared after use, so a later reconnect does not start playback again.
				// Example: launched with AutoPlayTrack=3, the first connection plays track 3 and
				// the index goes back to -1.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad)
				{
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. Every connection prepares the cache file and starts a new
	 * CacheSyncTask, which onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			// Both requests are issued before the sync task starts, so the task reads the cache
			// service after they were made.
			cacheService.requestMerge("Audio45468_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			// The task reaches the activity only through this field, which doInBackground
			// dereferences at once, so it has to be assigned before execute.
			cacheSyncTask.activity = Audio45468.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The loader is dropped with the connection, so a new one must be obtained after
			// reconnecting.
			playlistLoader = null;
		}
	};

	/**
	 * True once serviceConnection has delivered the service. onStart binds only while this and
	 * serviceBindRequested are both false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
	 * while the first connection is pending. onStop unbinds when either flag is set, because the
	 * bind was made even if the connection never arrived.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * True when the resource arrays describe a playlist that must go through the manager service
	 * and its JSON file. It decides whether onStop saves and whether onRestart reloads, and it
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the player's live state. It returns true when any record changed, so onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio45468 activity;

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean itemUpdated = false;

			// Without both a playlist and a cache service, nothing is checked and the result stays
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Wi-Fi is sampled once per run. Queued items are started only if it was available
				// at that moment.
				boolean wifiAvailable = ConnectivityChecker.isOnWifi();

				if (activity.audioService != null)
				{
					// The service is running. See if it's playing the same
					// playlist.

					boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, no row is treated as current:
					// playlistsMatch is false, which also keeps every row out of the playing-state
					// branches below.
					AudioItem currentItem = playlistsMatch ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					// Cancellation is checked before each item, so cancel(true) from onStop ends
					// the scan between items rather than after the whole playlist.
					for (int i = 0; (i < itemCount) & !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							// The item's url is the key the cache service files its records under.
							String filePath = audioItem.url;
							boolean audioItemIsCurrentItem = audioItem.matches(currentItem);

							if (activity.cacheService.containsItem(filePath))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(filePath);

								// Two cases reconcile the downloaded flag with the disk. If the
								// flag is set but the file is gone, the flag is cleared. If the
								// state is DOWNLOADED without the flag, the flag is set when the
								// file exists, and the state becomes NONE when it does not.
								if (cacheItem.downloaded)
								{
									// Status shows it's downloaded. See if it
									// still exists.
									boolean fileExists = cacheFileExists(activity, cacheItem.fileName);
									if (!fileExists)
									{
										// File doesn't exist. Update the status.
										activity.cacheService.setDownloaded(filePath, false);
										itemUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Status doesn't show downloaded. But see if
									// file exists and update the status if
									// appropriate.
									boolean fileExists = cacheFileExists(activity, cacheItem.fileName);
									if (fileExists)
									{
										// File exists. Mark as Downloaded.
										activity.cacheService.setDownloaded(filePath, true);
									}
									else
									{
										// File doesn't exist. Mark as None.
										activity.cacheService.setStatus(filePath,
												CacheItem.CacheState.NONE);
									}
									itemUpdated = true;
								}

								// Is it Queued? See if it's supposed to be.
								CacheItem.CacheState oldStatus =
										cacheItem.state;
								// A queued record is sent to download only on Wi-Fi, and only for
								// a cacheable item that is not a live stream. This branch does not
								// set itemUpdated, so it alone does not redraw the list.
								if (wifiAvailable &&
										(oldStatus ==
										CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.url);
									}
								}
								// See if it's playing/streaming when it shouldn't be.
								else if (((oldStatus ==
										CacheItem.CacheState.PLAYING) ||
										(oldStatus ==
										CacheItem.CacheState.STREAMING)) &&
										(!playlistsMatch || !audioItemIsCurrentItem))
								{
									activity.cacheService.setStatus(filePath,
											CacheItem.CacheState.STOPPED);
									itemUpdated = true;
								}
							}

							// See if it hasn't started playing that it should.
							if (playlistsMatch && audioItemIsCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState status;
									if (activity.audioService.isStreaming())
									{
										status =
												CacheItem.CacheState
												.STREAMING;
									}
									else
									{
										status = CacheItem.CacheState
												.PLAYING;
									}
									activity.cacheService.setStatus(filePath, status);
									itemUpdated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(filePath,
											CacheItem.CacheState
											.PAUSED);
									itemUpdated = true;
								}
							}
						}
					}

				}
				else
				{
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) & !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String filePath = audioItem.url;

							if (activity.cacheService.containsItem(filePath))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(filePath);

								if (cacheItem.downloaded)
								{
									// Status shows it's downloaded. See if it
									// still exists.
									boolean fileExists = cacheFileExists(activity, cacheItem.fileName);
									if (!fileExists)
									{
										// File doesn't exist. Update the status.
										activity.cacheService.setDownloaded(filePath, false);
										itemUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Status doesn't show downloaded. But see if
									// file exists and update the status if
									// appropriate.
									boolean fileExists = cacheFileExists(activity, cacheItem.fileName);
									if (fileExists)
									{
										// File exists. Mark as Downloaded.
										activity.cacheService.setDownloaded(filePath, true);
									}
									else
									{
										// File doesn't exist. Mark as None.
										activity.cacheService.setStatus(filePath,
												CacheItem.CacheState
												.NONE);
									}
									itemUpdated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return itemUpdated;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// Runs on the main thread after the background pass. A cancelled task or an unchanged
			// cache leaves the list as it is.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the service
	 * builds for that name exists on disk.
	 */
	private static boolean cacheFileExists(Audio45468 activity, String fileName)
	{
		return activity.cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(activity.cacheService.getPath(fileName)).exists();
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * The three receivers are non-null only between onStart and onStop. The null checks in onStart
	 * keep each one from being registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Local broadcasts only reach receivers in this process, which is where the player, ringtone
	 * and playlist-manager services send their updates.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Looked up lazily by setCurrentTimeText and reused afterwards.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null so the next
	 * title update finds the view again.
	 */
	private TextView trackTitleView;
	/**
	 * The view inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * A single toast is reused, so quick repeated shuffle or repeat changes replace the message
	 * instead of queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Scroll offset of the track info dialog. It is captured on save, reapplied after the
	 * description is shown, and reset to 0 whenever a new dialog is opened.
	 */
	int trackInfoScrollY;

	/**
	 * These six strings are filled before DIALOG_TRACK_INFO is shown and are saved in the instance
	 * state, so a rotated screen can redraw the same dialog. An empty or null value hides that
	 * row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is non-null while the waiting dialog is up and is
	 * saved in the state, so a recreated screen treats track info as being restored.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running metadata task, kept so that onDestroy and cancelling the waiting dialog can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Live-stream URL whose metadata request failed with code -3 or -1, saved across recreation.
	 * It is volatile, so a write from a task callback is seen by later reads on other threads.
	 */
	volatile String lastFailedUrl;

	/**
	 * True while the track info dialog is meant to be open. Both ways of closing the dialog clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean playFirstOnLoad;
	/**
	 * Set by onRetainCustomNonConfigurationInstance, which the framework calls between onStop and
	 * onDestroy during a configuration change. onPause clears it, and onDestroy and
	 * onUserLeaveHint do not stop playback while it is true.
	 */
	private boolean configChanging;

	/**
	 * Which action (ringtone, notification or alarm group id) and which row are waiting for a
	 * permission. -1 in either means nothing is pending. They survive the trip to the settings
	 * screen or the permission prompt.
	 */
	private int pendingRequestType = -1;
	private int pendingItemPosition = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Context-menu group ids. The group names the action and the item id carries the row position.
	 * Groups 1 to 3 are also used as permission request codes, which onRequestPermissionsResult
	 * switches on.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_VIEW_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_CACHE_THEN_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_STOP_PLAYING = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

	/**
	 * The refresh item while the menu shows it, or null before the menu exists or when refresh was
	 * removed. The spinner methods expand and collapse this item's action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created with the activity on the main thread, so the runnables posted from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int rgbHeader)
	{
		// A colour of -1 means the swatch had no colour, so the previous toolbar colour is kept.
		if (rgb != -1)
		{
			toolbarColor = rgb;
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Rotation recorded at the end of onCreate. onPause compares against it to tell a rotation
	 * from leaving the screen.
	 */
	private int initialRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores the saved track-info and menu state, reads the auto-play extra, and then either
		// asks the manager service for the playlist or builds it from resources at once.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio45468_activity_title);

		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameId == -1)
		{
			// The default name is looked up only once per instance.
			defaultNameId = ListeningTextHelper.getDefaultNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo becomes true when the dialog was showing or a fetch was in
			// flight. Either way it forces the expansion age limit below to 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown again in the title view straight away.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play extra is honoured only on a fresh launch, so rotating the screen does
			// not restart a track. Example: AutoPlayTrack=2 gives index 2 the first time and -1
			// after a rotation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			boolean fromNotification =
					intent.getBooleanExtra("fromNotification", false);
		}

		// Read the playlist from the file.
		// Expand it if it's stale or not found.
		playFirstOnLoad = false;
		// While the manager is already loading or expanding, no new request is sent. The broadcast
		// from that run will deliver the playlist.
		if (Audio45468_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The loading or expanding operation is in progress.
			// We'll catch the next broadcast when it completes.
			if (savedInstanceState == null)
			{
				// Expandability is recomputed only on a fresh launch. After recreation, the value
				// restored from the saved state is kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio45468_track_types, R.array.Audio45468_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restore the indeterminate progress indicator, if applicable.
			if (Audio45468_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio45468_track_types, R.array.Audio45468_track_files);

			// An expandable playlist is loaded asynchronously through the manager. Otherwise the
			// playlist is built synchronously from the resource arrays and shown at once.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// While track info is being restored, the age limit
				// passed is 0.
				long maxExpandAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ?
						DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistFromFile(maxExpandAgeMillis);
			}
			else
			{
				playlist = createUnexpandablePlaylist();
				setupList();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		// If no display is available, initialRotation stays -1.
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// If we're rotating (or have rotated), don't stop playing.
		if (audioService != null && audioService.isPlaying())
		{
			Display display =
					((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
					getDefaultDisplay();
			if (display != null)
			{
				// A stop is sent only when the rotation has not changed since onCreate, which is
				// taken to mean the screen is being left rather than rotated. Example: created at
				// ROTATION_0 and paused at ROTATION_90, no stop is sent, and the new instance
				// records its own initial rotation.
				int currentRotation = display.getRotation();
				if (initialRotation == currentRotation)
				{
					Intent pauseIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
		}

		// Saved on every pause so that setupList can scroll back to the same row.
		saveScrollPosition();

		// Cleared here because the retain callback that sets it comes later in the teardown. It is
		// therefore true only for the onDestroy of a recreation.
		configChanging = false;
	}

	@Override
	public void onDestroy()
	{
		// Playback is stopped when the screen is really finishing, but not when it is destroyed
		// for a configuration change.
		if (audioService != null && !configChanging && audioService.isPlaying())
		{
			Intent pauseIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(pauseIntent);
		}

		// The metadata task is cancelled so that its callback cannot touch a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Leaving through Home or a similar action stops playback too, unless a configuration
		// change is under way.
		if (audioService != null && !configChanging && audioService.isPlaying())
		{
			Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound together, guarded by serviceBindRequested. The cache service is
		// bound whenever the player bind is requested here.
		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;
				// The START action carries player type 1, the same value this class writes into
				// audioService.playerType wherever it hands the playlist over.
				Intent intent = new Intent(
						"com.cyritix.coolestnotificationsounds.soundboard.action.START", null, this,
						SoundboardService.class);
				intent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE",
						1);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null)
		{
			// One filter covers every player broadcast that AudioServiceReceiver tells apart.
			IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Covers the loaded, not-loaded, saved, expanded and error broadcasts from the
			// playlist manager for this screen.
			IntentFilter filter =
					new IntentFilter("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores everything onCreate needs to redraw the track info dialog, the menu spinner and
		// the title after recreation.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only when the dialog is showing and its view exists.
		// Otherwise the last stored offset is left out of the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop, unless the manager is already saving, or
		// expanding with SAVE_AFTER_EXPANDING set, which saves afterwards.
		if (playlistExpandable && !Audio45468_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, because the task reads
		// cacheService.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only the request flag is set also covers a bind whose connection has not
		// arrived yet.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so that the next updates look them up again.
		trackTitleView = null;
		seekBar = null;

		// This also clears startProgressWhenReady, so a restarted screen does not bring back a
		// stale spinner.
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called only when the activity is being recreated for a configuration change, so the flag
		// keeps onDestroy from stopping playback.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On returning to the screen, an expanded playlist is expanded again, and a saved one is
		// reloaded with a one-day age limit. Any other status triggers nothing here.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			// Reload (and maybe re-expand) the playlist.
			PlaylistStatus status = Audio45468_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each showing of a managed dialog. It fills the track info dialog from the
		// trackInfo fields, or starts the metadata fetch for the waiting dialog. The fetch
		// therefore starts on every showDialog of the waiting dialog, including the one the
		// framework repeats after recreation.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty or null title falls back to a fixed string, so the title row is
						// never blank.
						String title = trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistDividerView =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each field row is a heading, a divider and a text view. All three are shown
					// only when the field is non-empty, and hidden together otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistDividerView != null)
						{
							artistDividerView.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistDividerView != null)
						{
							artistDividerView.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					View albumDividerView =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumDividerView != null)
						{
							albumDividerView.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumDividerView != null)
						{
							albumDividerView.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView =
							trackInfoView.findViewById(R.id.year_heading);
					View yearDividerView =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearDividerView != null)
						{
							yearDividerView.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearDividerView != null)
						{
							yearDividerView.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDividerView =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastDividerView != null)
						{
							shoutcastDividerView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastDividerView != null)
						{
							shoutcastDividerView.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionDividerView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionDividerView != null)
						{
							descriptionDividerView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restoring the scroll is posted to the scroll view's queue so that it
							// runs after the new text has been laid out. It happens only when a
							// description is shown.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionDividerView != null)
						{
							descriptionDividerView.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				// Reads the item that the context menu stored before calling showDialog.
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// A live stream's metadata is fetched only when its URL differs from
						// lastFailedUrl. Otherwise the dialog opens with empty metadata.
						if (differsFromLastFailedUrl(audioItem.url))
						{
							gettingTrackInfoItem = audioItem;
							// A live stream's info comes from the remote stream's metadata. Its
							// result is shown with showTrackInfoDialog, which posts the UI work to
							// the handler.
							RemoteTrackInfoTask remoteTask =
									new RemoteTrackInfoTask(
											new RemoteTrackInfoTask.ResultListener()
									{
										@Override
										public void onResult(final StreamMetadata metadata)
										{
											showTrackInfoDialog(audioItem, metadata);
										}

										@Override
										public void onError(String response, int code)
										{
											// Only codes -3 and -1 keep the stream's URL, which is
											// not looked up again.
											if (code == -3 || code == -1)
											{
												lastFailedUrl = audioItem.url;
											}
											trackInfoTask = null;
											gettingTrackInfoItem = null;
											removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
											// Every error code ends the wait with a toast. Only
											// the codes above also block a repeat lookup of the
											// same URL.
											Toast.makeText(Audio45468.this, R.string.unable_to_get_track_info,
													Toast.LENGTH_LONG).show();
										}
									});
							trackInfoTask = remoteTask;
							remoteTask.execute(audioItem.url);
						}
						else
						{
							// A stream whose earlier lookup failed opens the dialog at once with
							// empty metadata and no network request.
							showTrackInfoDialog(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = audioItem;
						// For files and assets, the callback fills the fields from the item itself
						// plus any tags found. The dialog switch is posted to the handler, so it
						// runs on the UI thread.
						MetadataCallback callback =
								new MetadataCallback()
						{
							@Override
							public void onMetadata(TrackMetadata metadata)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								// The item's own title and description, with its tags when it has any.
								trackInfoTitle = audioItem.title;
								// A null metadata object gives empty artist, album and year, which
								// hides those rows.
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							AssetFileDescriptor desc = null;
							try
							{
								String filename = audioItem.url;

								// Asset names are resolved relative to the playlist's folder when
								// it has one. Example: folder "sounds" and url "bell.mp3" open
								// "sounds/bell.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									filename = folder + "/" + filename;
								}

								// An asset that cannot be opened lands in the catch block, which
								// clears the fetch state and reports the file as not found.
								desc = getAssets().openFd(filename);

								task.execute(desc);
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
											Toast.makeText(Audio45468.this,
													R.string.error_audio_file_not_found,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							// Any item that is not an asset is read from its url as a path.
							LocalInfoTask task = new LocalInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.url);
						}
					}
				}
				else
				{
					// With no item to look up, the dialog is removed and a not-found toast is
					// shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
								Toast.makeText(Audio45468.this,
										R.string.error_audio_file_not_found,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	private void loadPlaylistFromFile(long maxExpandAgeMillis)
	{
		// Asks the manager service to load the playlist from its JSON file, passing the age limit.
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
		// leads to expandPlaylist.
		Intent requestIntent =
				new Intent("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.action.LOAD", null, this,
				Audio45468_PlaylistManager.class);
		String filename = "Audio45468_playlist.json";
		requestIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
		requestIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxExpandAgeMillis);
		startService(requestIntent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id and reused until removeDialog. The track info
		// view is inflated here and kept in trackInfoView for onPrepareDialog to fill.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(
						this).setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog with OK clears the flag, so a later recreation does
						// not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void
							onCancel(
									DialogInterface
									dialog)
							{
								showingTrackInfo = false;
							}
				}).create();

				break;
			}

			case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				ProgressDialog promptDialog =
						new ProgressDialog(Audio45468.this);
				promptDialog.setMessage(getString(R.string.getting_track_info));
				promptDialog.setIndeterminate(true);
				promptDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait stops the task and removes the dialog, so the next
						// request builds a fresh one. With no task set, cancelling just closes the
						// dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				dialog = promptDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is forced into the toolbar with a fixed icon when sharing is enabled, and
		// removed from the menu otherwise.
		if (showShareMenuItem)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now that the item is available.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Called before each showing of the menu. It checks the repeat sub-item that matches the
		// current repeat mode.
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					// OFF and any unlisted mode both check the off item.
					case OFF:
					default:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				menuItem = submenu.findItem(menuItemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A menu item on the main options menu has been selected.
	 * @param item The selected menu item.
	 * @return boolean indicating whether the item has been handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the playing row only when the service holds this playlist and is
				// active. Otherwise it tells the user there is no current track.
				if (isServiceShowingPlaylist() && audioService.isActive())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so that setupList can return to it when the
				// expanded playlist arrives.
				saveScrollPosition();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Refresh", "Audio45468");

				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist. Without one, handled stays false and the
				// superclass gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle choices apply even without a playlist, since setShuffleMode checks the
				// service and playlist itself.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text is chosen in this order: the service's now-playing text when it is
				// active, then the playlist's current item, then a generic listening message.
				String nowPlayingText = "";

				if (audioService != null && audioService.isActive())
				{
					// Something is playing. Share it.
					String trackTitle = audioService.getNowPlayingText();
					// The service's placeholder "no track" text counts as empty, so it is never
					// shared.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					else
					{
						trackTitle = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					// For a remote track, the url is appended so the recipient can open it.
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += currentItem.url;
					}

					nowPlayingText = trackTitle;
				}
				else if (playlist != null &&
						playlist.getCurrentIndex() != -1)
				{
					AudioItem selectedItem = playlist.getCurrentItem();
					nowPlayingText = formatNowPlaying(selectedItem);
				}

				// Falls back to a generic listening message built from the screen's default name.
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to,
							ListeningTextHelper.getDefaultName(this, defaultNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}

		if (handled)
		{
			return true;
		}
		else
		{
			// No branch handled the menu item. Allow superclass to handle.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45468");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneAction)
			{
				// The ringtone entry is offered only on devices with telephony.
				if (hasTelephony())
				{
					menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationAction)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmAction)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareAction)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0,
						R.string.audio_context_menu_share);
			}

			// Track info is always offered, whatever the action flags say.
			menu.add(CONTEXT_MENU_GROUP_VIEW_TRACK_INFO, position, 0,
					R.string.track_info_dialog_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		int menuId = item.getItemId();
		// The item id is the row position, so -1 means there is no row and the superclass handles
		// the item.
		if (menuId != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
				{
					if (showRingtoneAction)
					{
						// Setting a sound needs write-settings access first. Without it,
						// promptWriteSettings stores the request and sends the user to the
						// settings screen, and onActivityResult resumes from there.
						if (canWriteSettings())
						{
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, menuId);
						}
						else
						{
							promptWriteSettings(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, menuId);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
				{
					if (showNotificationAction)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, menuId);
						}
						else
						{
							promptWriteSettings(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, menuId);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_SET_AS_ALARM:
				{
					if (showAlarmAction)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(CONTEXT_MENU_GROUP_SET_AS_ALARM, menuId);
						}
						else
						{
							promptWriteSettings(CONTEXT_MENU_GROUP_SET_AS_ALARM, menuId);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_SHARE_TRACK:
				{
					if (showShareAction)
					{
						AudioItem shareItem;
						Intent shareIntent = null;

						if (playlist != null)
						{
							// The row comes from the context menu's item id.
							shareItem = playlist.getItem(menuId);
							if (shareItem != null)
							{
								String text = formatNowPlaying(shareItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
											ListeningTextHelper.getDefaultName(this, defaultNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_VIEW_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null)
						{
							// The item is stored, then the waiting dialog is shown.
							// onPrepareDialog then starts the fetch for it.
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_CACHE_THEN_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuId);
						// Only cacheable items that are not live streams can be downloaded, so
						// other rows do nothing.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// The play and load PendingIntents each get their own request code
							// from RequestCodes.next, so the system keeps them apart.
							final int playRequestCode = RequestCodes.next();
							Playlist itemPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent(
									"com.cyritix.coolestnotificationsounds.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(
									"com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX",
									menuId);
							playIntent.putExtra(
									"com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE",
									1);
							if (itemPlaylist != null)
							{
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_ID",
										itemPlaylist.id);
							}
							// The manager prefix and a load PendingIntent travel with the play
							// intent, so the player can reload this playlist when the download
							// finishes.
							String playlistManagerActionPrefix =
									Audio45468_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_MANAGER_PREFIX",
									playlistManagerActionPrefix);
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TITLE", title);
							}
							Intent loadIntent = Audio45468_PlaylistManager.
									createLoadIntent(this, "Audio45468_playlist.json");
							PendingIntent loadPendingIntent =
									PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							PendingIntent playPendingIntent =
									PendingIntent.getService(this,
									playRequestCode, playIntent, 0);
							if (playPendingIntent != null)
							{
								// A bound cache service is called directly. Otherwise
								// AudioCacheService is started with a DOWNLOAD intent that carries
								// the autoplay flag and the play PendingIntent.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.url,
											false,
											true,
											playPendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent(
											"com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.cyritix.coolestnotificationsounds.extra.FROM_URI",
											audioItem.url);
									cacheIntent.putExtra(
											"com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", true);
									cacheIntent.putExtra(
											"com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(cacheIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45468");
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Same download as above without autoplay: direct call when bound,
							// start intent otherwise.
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent(
										"com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.cyritix.coolestnotificationsounds.extra.FROM_URI",
										audioItem.url);
								cacheIntent.putExtra(
										"com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
							{
								cacheService.download(audioItem.url);
							}
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs the bound cache service. Without it, the item is only
					// marked handled.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
					break;
				}

				// Play and play-now both go through playTrack.
				case CONTEXT_MENU_GROUP_PLAY_NOW:
				case CONTEXT_MENU_GROUP_PLAY:
				{
					playTrack(menuId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45468");
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the current track of the
						// playlist the service holds. A long-press on any other row does nothing.
						boolean matchesCurrentPlaylist =
								playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (matchesCurrentPlaylist)
						{
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent pauseIntent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_STOP:
				{
					if (audioService != null && playlist != null)
					{
						boolean matchesCurrentPlaylist =
								playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (matchesCurrentPlaylist)
						{
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							Intent stopIntent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_STOP_PLAYING:
				{
					if (audioService != null && playlist != null)
					{
						// Stop playing also resets the row's cache progress to 0. When the row is
						// not current, only the progress reset happens, and only if the cache is
						// bound.
						boolean matchesCurrentPlaylist =
								playlist.isSameAs(
								audioService.getPlaylist()) &&
								playlist.isCurrentIndex(menuId);
						if (matchesCurrentPlaylist)
						{
							audioService.playerType = 1;
							audioService.setAutoAdvance(false);
							audioService.stopCurrentTrack();
							if (cacheService != null)
							{
								cacheService.setProgress(
										playlist.getUrl(
										menuId), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(
									playlist.getUrl(
									menuId), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}

				case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null)
						{
							// Removal is sent as a DELETE intent when the cache service is not
							// bound, and as a direct call when it is.
							if (cacheService == null)
							{
								Intent removeIntent = new Intent(
										"com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								removeIntent.putExtra(
										"com.cyritix.coolestnotificationsounds.extra.FROM_URI",
										audioItem.url);
								startService(removeIntent);
							}
							else
							{
								cacheService.deleteFile(audioItem.url);
							}
						}
					}
					handled = true;
					break;
				}

				default:
				{
					break;
				}
			}
		}

		if (handled)
		{
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen started by promptWriteSettings. The result
		// code is ignored and the permission is checked again. If granted, the pending request
		// continues to the storage permission step. If not, it is dropped.
		if (requestCode == 50)
		{
			// Check whether the permission has been granted and, if so,
			// resume where we left off.
			if (canWriteSettings())
			{
				if ((pendingRequestType != -1) &&
						(pendingItemPosition != -1))
				{
					setAsSoundWithPermission(pendingRequestType, pendingItemPosition);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SET_AS_ALARM:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, including codes passed on to the
		// superclass.
		pendingRequestType = -1;
		pendingItemPosition = -1;
	}

	String statusText;

	private void setTrackTitle(String text)
	{
		// The text is kept in statusText so that onSaveInstanceState can restore it. The view is
		// looked up only when not cached.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(
					R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void playTrack(int trackIndex)
	{
		// The playlist index moves even when the service is not connected yet, so the row
		// selection follows the tap.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			// The whole playlist is handed to the service before the play intent names the track
			// index within it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoAdvance(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Cleared so that the next title update looks the view up again.
			trackTitleView = null;

			// If the service is not bound yet, the play intent itself is used to bind. The
			// connection then syncs the playlist as in onStart.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so the result is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present. Only PHONE_TYPE_NONE, as on
		// a Wi-Fi-only tablet, returns false.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void promptWriteSettings(int type, int position)
	{
		// The request is stored before the dialog, so onActivityResult can resume it after the
		// settings screen. Cancel, negative and back all clear it.
		pendingRequestType = type;
		pendingItemPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent =
								new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page. Request code
						// 50 matches the check in onActivityResult.
						intent.setData(Uri.parse("package:com.cyritix.coolestnotificationsounds"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestType = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}
		},
				new DialogInterface.OnCancelListener()
		{
			@Override
			public final void
			onCancel(
					DialogInterface
					dialog)
			{
				pendingRequestType = -1;
				pendingItemPosition = -1;
			}
		});
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener action,
			DialogInterface.OnCancelListener cancelAction)
	{
		// One listener serves both buttons. Callers tell them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
	}

	private void setAsSoundWithPermission(int type, int position)
	{
		// Second permission stage, for external storage. The pending fields are set first because
		// the rationale dialog and the permission callback both read them.
		pendingRequestType = type;
		pendingItemPosition = position;

		// Check whether we have the permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// We don't have the permission. Proceed as appropriate.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The stored type is the request code, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Audio45468.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingRequestType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}
				},
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void
					onCancel(
							DialogInterface
							dialog)
					{
						pendingRequestType = -1;
						pendingItemPosition = -1;
					}
				});
			}
			else
			{
				// Request that the user enable the permission.
				ActivityCompat.requestPermissions(this, new String[]
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
						type);
			}
		}
		else
		{
			// We have the permission. Set the ringtone, notification, or alarm.

			switch (type)
			{
				case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
				{
					setAsRingtone(position,
							RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
				{
					setAsRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case CONTEXT_MENU_GROUP_SET_AS_ALARM:
				{
					setAsRingtone(position,
							RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			// The request is cleared once the sound has been set directly, so a later permission
			// result cannot repeat it.
			pendingRequestType = -1;
			pendingItemPosition = -1;
		}
	}

	private void setAsRingtone(int itemPosition, int ringtoneType)
	{
		// Checks run in this order: storage mounted, playlist present, valid row, not a live
		// stream, and telephony for a ringtone. The first failing check gives its own toast. On
		// success, SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemPosition) ?
						playlist.getItem(itemPosition) : null;

				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						if (hasTelephony() ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream,
								typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(
					R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to display names and throws for any other value.
		// Every caller here passes one of the three.
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the playlist manager's results: it shows a loaded or expanded playlist, expands
		 * when nothing was loaded, and stops the spinner when expansion ends or fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Load and render the playlist.
				boolean sendToPlayer = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Modes are read before the replacement, so the user's current repeat and shuffle
				// choices carry over onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio45468_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio45468.this, playlist);
					setupList();
					// A freshly loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (sendToPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action))
			{
				boolean sendToPlayer = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist =
						Audio45468_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(Audio45468.this, playlist);
					setupList();

					if (sendToPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusString =
						intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setLoadedPlaylist, which is
	 * called before startService, and asks it to write the JSON file. A PLAYLIST_SAVED broadcast
	 * follows, which needs no action.
	 */
	private void savePlaylist()
	{
		String filename = "Audio45468_playlist.json";
		Intent requestIntent = new Intent(
				"com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.action.SAVE",
				null, this, Audio45468_PlaylistManager.class);
		requestIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
		Audio45468_PlaylistManager.setLoadedPlaylist(playlist);
		startService(requestIntent);
	}

	/**
	 * Track to play once the service and playlist are both ready. -1 means none. setupList and the
	 * service connection each consume it.
	 */
	private int autoPlayTrackIndex = -1;

	private Playlist createUnexpandablePlaylist()
	{
		// Builds the playlist synchronously from the four resource arrays, with the same id as
		// expandPlaylist and the current repeat and shuffle modes.
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio45468/playlist_0";
		Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
				R.array.Audio45468_track_files,
				R.array.Audio45468_track_titles,
				R.array.Audio45468_track_descriptions,
				R.array.Audio45468_track_types);
		resourceBuilder.type = Playlist.PlaylistType.MANUAL;
		resourceBuilder.shuffleMode = getShuffleMode();
		resourceBuilder.repeatMode = getRepeatMode();
		resourceBuilder.className = getClass().getName();

		return resourceBuilder.build();
	}

	/**
	 * Sets up the list with the audio tracks.
	 */
	private void setupList()
	{
		// Attaches the adapter the first time and afterwards only swaps its playlist. It then
		// scrolls back to the saved row and may start auto-play.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio45468));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean matchesServicePlaylist = playlist.isSameAs(
						audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on some other
				// playlist. A track already playing or paused in this playlist is left alone, and
				// the index is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesServicePlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!playFirstOnLoad)
				{
					return;
				}
				boolean matchesServicePlaylist = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesServicePlaylist))
				{
					playTrack(0);
				}
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences. When no row is
	 * fully visible (RecyclerView.NO_POSITION, -1), 0 is stored. commit writes synchronously.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int firstPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			// No completely visible item; fall back to the top of the list.
			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, firstPosition);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Key for the saved row. getPreferences keeps it in a file private to this activity class.
	 */
	private static String PREF_LIST_INDEX = "listIndex";

	/**
	 * Restores the list scroll position from the preferences.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences sharedPreferences =
				getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{

			// With nothing saved, the list starts at row 0.
			int startingPosition = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(startingPosition);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// A null view leaves id at -1, which matches none of the buttons.
		int id = -1;

		if (view != null)
		{
			id = view.getId();
		}

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				// The current index is sent as is. It can be -1 when nothing is selected, and 0 is
				// used only when there is no playlist.
				int newTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", newTrackIndex);
				intent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45468");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service when it holds this playlist. Otherwise only the
			// local index moves and the rows are redrawn, with no playback.
			if (isServiceShowingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isServiceShowingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode newShuffleMode;

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between its two modes, with a toast naming the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(newShuffleMode, message);
			}
			else
			{
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(newShuffleMode, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newRepeatMode;

			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (repeatMode)
			{
				case OFF:
				{
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(newRepeatMode, message);
					break;
				}

				case ONE_TRACK:
				{
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(newRepeatMode, message);
					break;
				}

				case ALL_TRACKS:
				{
					newRepeatMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(newRepeatMode, message);
					break;
				}

				default:
				{
					break;
				}
			}
		}
	}

	private boolean isServiceShowingPlaylist()
	{
		// True only when the service holds a playlist that isSameAs reports equal to the one shown
		// here.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Precedence: the playlist's mode, then the service's, then SEQUENTIAL. Shuffle is not
		// persisted, unlike repeat.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins. Because loadRepeatMode defaults to OFF, the playlist and
		// service fallbacks apply only when no preferences object is returned. Example: on a fresh
		// install the result is OFF whatever the playlist holds.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Applies the mode to the service and the playlist, then persists its name in a named
		// preferences file that getRepeatMode reads first.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences =
				getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Applies the mode to the service and the playlist only. Nothing is stored, so it comes
		// back from whichever of them getShuffleMode reads.
		if (audioService != null)
		{
			audioService.setShuffleMode(shuffleMode);
		}

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// Returns OFF when no name is stored. valueOf throws if the stored text is not a
		// RepeatMode constant.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences =
				getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String repeatModeName = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	private int unsetMaskX = -536870913;
	private int unsetMaskY = -536870913;

	/**
	 * Checks the given URL against the last one whose error page was handled.
	 * @param url the URL to check.
	 * @return true if the URL is not null and differs from the last one.
	 */
	private boolean differsFromLastFailedUrl(String url)
	{
		return ((url != null) && !url.equals(lastFailedUrl));
	}

	private static void populateTrackInfo(Audio45468 activity, AudioItem audioItem, StreamMetadata metadata)
	{
		// With stream metadata, the title becomes the item title, two line separators, then the
		// stream title. The stream block has five lines: status, current and unique listeners,
		// peak, maximum, and bitrate. Without metadata, the stream rows stay empty. Artist, album
		// and year are always cleared for streams.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSep = System.getProperty("line.separator");
			activity.trackInfoTitle =
					metadata.getStreamTitle().length() > 0 ?
							audioItem.title + lineSep + lineSep + metadata.getStreamTitle() :
							audioItem.title;
			activity.trackInfoShoutcast = activity.getString(
					metadata.status != 0 ? R.string.
					metadata_status_online : R.string.metadata_status_offline) +
					lineSep + activity.getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) +
					lineSep + activity.getString(R.string.metadata_peak_listeners,
					metadata.peakListeners) +
					lineSep + activity.getString(R.string.metadata_max_listeners,
					metadata.maxListeners) +
					lineSep + activity.getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = audioItem.description;
	}

	private void showTrackInfoDialog(final AudioItem audioItem,
			final StreamMetadata metadata)
	{
		// The fetch state is cleared at once. The dialog switch is posted to the handler, so it
		// runs on the UI thread even when the metadata callback does not.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					populateTrackInfo(Audio45468.this,
							audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastFailedUrl(audioItem.url);
				}
			});
		}
	}

	private static void syncPlaylistWithService(Audio45468 activity, Playlist playlist)
	{
		// Points the new playlist at the track the service is playing and copies the service's
		// play order, then hands the playlist to the service. A service playlist that is neither
		// matching nor the same returns early and keeps its own.
		if (activity.audioService != null && playlist != null)
		{
			// Connected to the service. See if it's playing the same
			// playlist.
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Runs before matches is consulted on the two playlists.
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(activity.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}

					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the item is looked up in the new playlist,
					// first as an item and then by url. Example: the service reports index 4, but
					// its current item sits at index 2 here, so 2 is used.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// Is the item the same?
					if (serviceTrackIndex == -1 ||
							!AudioItem.areSame(
							servicePlaylist.getItem(serviceTrackIndex),
							activity.audioService.getCurrentItem()))
					{
						AudioItem serviceItem = activity.audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceTrackIndex = playlist.indexOf(serviceItem);
							if (serviceTrackIndex == -1)
							{
								// Fall back to matching by URL.
								serviceTrackIndex = playlist.indexOfUrl(
										serviceItem.url);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					// An index of -1 or one outside the playlist leaves the new playlist's current
					// index unchanged.
					if (playlist.isValidIndex(serviceTrackIndex))
					{
						// Point the new playlist at the service's track.
						playlist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// The service's play order is copied, so a shuffled sequence continues where it
				// was.
				playlist.playOrder = activity.audioService.getPlayOrder();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 1;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Updates the title, seek bar and rows from player broadcasts. All of them are ignored
			// while the service plays some other playlist.
			final String action = intent.getAction();

			if (!isServiceShowingPlaylist())
			{
				return;
			}

			if ("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 0);

				// Any state change redraws every row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek bar and time text follow the position the broadcast carries.
					// Without a seek bar, the update is skipped.
					int newSeekPosition = intent.getIntExtra(
							"com.cyritix.coolestnotificationsounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newSeekPosition);
					setCurrentTimeText(Audio45468.this,
							TimeFormatter.format(newSeekPosition));
				}
			}
			else if ("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			else if ("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.cyritix.coolestnotificationsounds.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title. A broadcast without a message leaves
				// the title unchanged.
				String errorMessage = intent.getStringExtra(
						"com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private String formatNowPlaying(AudioItem audioItem)
	{
		// Example: title "Bell", artist "Art" and album "Alb" give "Bell (Art, Alb)". A remote
		// item then gets a space and its url. An item with no title uses its url. Every result,
		// even an empty one, is wrapped in the listening_to string.
		String nowPlaying = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				boolean showUrl = audioItem.isRemote();
				if (showUrl)
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.url;
				}

				nowPlaying = title;
			}
			else
			{
				String filePath = audioItem.url;
				if (filePath != null && filePath.length() > 0)
				{
					nowPlaying = audioItem.url;
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist shell carrying this screen's id, modes and
		// class name. It then sends the four resource array ids, the JSON filename and the save
		// flag. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
		// either one stops the spinner.
		Intent expandPlaylistIntent = new Intent(
				"com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio45468_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio45468/playlist_0";
		playlistBuilder.type = Playlist.PlaylistType.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio45468_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio45468_track_files);
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio45468_track_titles);
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio45468_track_descriptions);
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio45468_track_types);
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME",
				"Audio45468_playlist.json");
		expandPlaylistIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandPlaylistIntent);
		startRefreshSpinner();
	}

	private void startRefreshSpinner()
	{
		// Without the refresh item, the request is remembered in startProgressWhenReady.
		// onCreateOptionsMenu then starts the spinner once the item exists.
		boolean startLater = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		startProgressWhenReady = startLater;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private static void setCurrentTimeText(Audio45468 activity, String text)
	{
		// The time view is looked up on first use and cached in the activity.
		if (activity.currentTimeView == null)
		{
			activity.currentTimeView =
					(TextView) activity.findViewById(
					R.id.time_current);
		}

		if (activity.currentTimeView != null)
		{
			activity.currentTimeView.setText(text);
		}
	}

	/**
	 * Each run shows or hides the current-time view and then flips the flag, so two runs make one
	 * blink. Nothing happens while the view is not found.
	 */
	private BlinkTimer blinkTask =
			new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (textBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});
	private boolean textBlinkVisible = false;

	/**
	 * These flags decide which context-menu actions and menu items appear. All start enabled, and
	 * the ringtone action still needs telephony.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenuItem = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Updates the seek bar and time text from the service's position. It reposts itself every 1000
	 * ms while playing, so it stops by itself when playback stops. A position of -1 shows "0:00".
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				int seekPosition;

				if (seekBar != null)
				{
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(Audio45468.this,
								TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(Audio45468.this, "0:00");
					}

					if (audioService.isPlaying())
					{
						// Repost delayed runnable.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};
}
