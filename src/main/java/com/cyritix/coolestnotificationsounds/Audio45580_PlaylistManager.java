/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording a status name in SharedPreferences for
 * readStatus and the is… helpers to poll. The current playlist is a static field: loading or
 * expanding sets it through the broadcast helpers, and expanding and saving read it. A cancel
 * intent arrives in onStartCommand on the main thread, where it sets the volatile flags and
 * cancels the loader or builder objects that the worker checks between steps.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio45580_PlaylistManager extends IntentService
{

	/**
	 * Name of the SharedPreferences file that setStatus writes and readStatus reads.
	 */
	private static final String PREFS_KEY = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager";
	
	static private final String BROADCAST_PREFIX = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.";
	
	/**
	 * Returns PREFS_KEY with a trailing dot, so the result differs from the file name this class
	 * opens itself.
	 */
	static public String getPrefsName() {
		return PREFS_KEY + ".";
	}
	
	private static final String EXTRA_FILENAME = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_STATUS = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which the status enum's name() is stored.
	 */
	private static final String STATUS_PREF = "STATUS";
	
	private static final String ACTION_LOAD = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.SAVE";

	static private final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static private final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static private final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it is shared by every instance and outlives a destroyed service while the process
	 * lives. It is only assigned through setCurrentPlaylist, which both success broadcasts call.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it in setStatus and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel intent and read by the worker between steps of a load or
	 * expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Keep the latest builder and loader so that onStartCommand and onDestroy can cancel the
	 * object currently in use.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	public Audio45580_PlaylistManager()
	{
		super("Audio45580_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist because that
	 * check requires maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio45580_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Default the maximum age to zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 * Read age sent in milliseconds.
				 */
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails before any loader is created, and the error broadcast
				// carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals counts, even if a playlist came back, and
					// then the playlist is neither broadcast nor made current.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
							// travels in the broadcast's EXTRA_STATUS.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// The caller must supply all four string-array resource ids, because each one
					// is passed straight to getStringArray.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// Assigning the field before the build lets a cancel arriving on
								// the main thread reach this builder.
								playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null) {
									// Retrieve the string resources.
									final String[] files = resources.getStringArray(filesId);
									final String[] titles = resources.getStringArray(titlesId);
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] trackTypes = resources.getStringArray(trackTypesId);
									// The builder constructor takes only id and name, so the
									// remaining fields are carried over before tracks are added.
									final Playlist.PlaylistBuilder expander = playlistExpander;
									// Copy/clone
									expander.folder = currentPlaylist.folder;
									expander.mimeType = currentPlaylist.mimeType;
									expander.extension = currentPlaylist.extension;
									expander.className = currentPlaylist.className;
									// Expand
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// A builder cancel is checked first, so it wins even when build() already
					// returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Order matters here: status, then the AudioService callback, then the
						// broadcast that also makes the playlist current. The optional save comes
						// last and moves the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel before the build was already reported as CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means that no load or expand has succeeded in this
					// process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current, and a null playlist or filename ends in
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
					
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel isn't handled here: onStartCommand() handles it when sent as an intent.
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a handle to the default broadcast manager instance.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress, the loader, which wraps the playlist being saved, is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so a cancel takes effect while onHandleIntent is busy with
			// an earlier intent. The intent still reaches super and is queued, and onHandleIntent
			// then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed and why, for example
		// NOT_FOUND versus CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before the broadcast is sent, so receivers that call
			// getCurrentPlaylist see the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Success sets SAVED and broadcasts the filename. Invalid arguments or an IOException fall
	 * through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader with one wrapping the playlist, so a later cancel or
			// onDestroy targets this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
				} catch (IOException e) {
					// The exception is only logged, and success stays false so the error path
					// below runs.
					e.printStackTrace();
				}
				if (success) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null unless the file loaded fresh. For example, with maxAgeMillis 86,400,000 and a
	 * timestamp two days old, the age of 172,800,000 exceeds the limit, so the status is STALE and
	 * nothing is built. A negative age, from a timestamp later than now, also counts as stale. A
	 * cancelled load that has not failed leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Capture now.
				final long now = System.currentTimeMillis();
				// Load the file.
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long ageMillis = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the loaded file.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notifies AudioService as soon as a fresh playlist is built, before
						// onHandleIntent checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Returns UNKNOWN when no status has been written yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * Updates the in-memory field and the stored copy together, so other components polling
	 * readStatus see the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Commit the edits.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio45580_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These checks read the stored status, not the in-memory field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
