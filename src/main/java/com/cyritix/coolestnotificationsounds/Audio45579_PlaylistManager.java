/*
 * Runs playlist load, expand and save requests one at a time on the service worker thread, and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents, and onHandleIntent dispatches on the action. Each step records a PlaylistStatus in a
 * field and also in private shared preferences, so the static status queries can read it without a
 * service instance. The static currentPlaylist is the shared hand-off: a successful load or expand
 * replaces it, EXPAND reads it as its input, and SAVE writes it out. CANCEL is caught in
 * onStartCommand on the main thread, which flags the active loader or expander and stops the
 * service; the worker then reports the cancel.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio45579_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions and broadcasts, so receivers must read
     * extras with these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.cyritix.coolestnotificationsounds.PlaylistManager.";
    private static final String PREFS_NAME = "com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Equals 24 * 60 * 60 * 1000, and serves as the maximum age when a LOAD intent carries no
     * max-age extra.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy. A
     * save also replaces the loader with one wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared across service instances and with callers through the static accessors below; the
     * loaded and expanded broadcasts replace it before they are sent.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These queries read the persisted status rather than the field, because callers hold only a
     * context, not the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }    
    
    /**
     * Max age 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio45579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values always come from setStatus
     * via name(), so valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public Audio45579_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio45579_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is underway, so a save
        // started from SAVE or from expand-then-save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are queued for the single worker thread, so a CANCEL handled only in
        // onHandleIntent would wait behind the work it is meant to stop. It is acted on here at
        // once, and its queued copy does nothing later.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so status readers see the
                // request even if it then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, ONE_DAY_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes before the null check, so a cancelled load reports
                    // CANCELLED_LOADING whatever loadPlaylist returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // The id is captured before building, so every report below names the playlist
                    // that was being expanded.
                    final String playlistId = playlistToExpand.id;
                    // All four resource ids are needed, because each is passed to getStringArray
                    // and the default is 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still counts as non-empty here; savePlaylist then rejects
                    // it and broadcasts ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filenameToSave) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name and
                            // copies its folder, MIME type, extension and class name, then adds
                            // tracks from the four parallel string arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlistToExpand.folder;
                                expander.mimeType = playlistToExpand.mimeType;
                                expander.extension = playlistToExpand.extension;
                                expander.className = playlistToExpand.className;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is caught here after build returns,
                    // and it takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the broadcast replaces currentPlaylist,
                        // and only then is the expanded playlist saved.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (shouldSave) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was already reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or filename falls through savePlaylist to an ERROR_SAVING
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so CANCEL and onDestroy can reach the loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader matches neither branch, so the status stays LOADING and the
                // caller reports the cancel.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of one day (86400000 ms) and timestamp 25 h ago, age
                    // is 90000000 ms, so the result is STALE. A negative age, meaning timestamp is
                    // in the future, also counts as stale.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh playlists, never for stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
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

    private void savePlaylist(Playlist playlist, String filenameToSave) {
        // Any failed condition or IOException ends at the ERROR_SAVING broadcast below; only a
        // successful save returns early.
        if (playlist != null && filenameToSave != null && !"".equals(filenameToSave)) {
            // Setting SAVING here also covers expand-then-save, so onDestroy does not mark this
            // loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filenameToSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves broadcastError and onDestroy in this instance, while the preference
        // serves readStatus.
        status = newStatus;
        saveStatus("STATUS", newStatus);  // Saves status to the PREFS_NAME preferences
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(name, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                edit.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filenameToSave) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filenameToSave);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
        // playlist.
        currentPlaylist = playlist;
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared playlist before receivers are told which id was loaded.
        currentPlaylist = playlist;
        bcast.putExtra(EXTRA_FILENAME, filename);
        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(bcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, such as CANCELLED_EXPANDING or
        // ERROR_SAVING. Filename and playlist id are added only when known.
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcast);
    }
}
