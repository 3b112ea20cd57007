/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is… helpers. Each outcome is reported as a local broadcast carrying the
 * filename, playlist id or status. The static currentPlaylist links the steps: a successful load
 * or expand stores it, and expand and save read it, so a load or setCurrentPlaylist must come
 * first. Cancellation arrives through onStartCommand on the main thread, which flags the running
 * loader and builder, and the worker checks those flags after each step.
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

/**
 * A service that loads, expands and saves Playlists in a background thread and reports the changes to
 * listening Broadcast Receivers.
 */
public class Audio45583_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = Audio45583_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio45583_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = Audio45583_PlaylistManager.getPrefix() + "action.CANCEL";
    /**
     * Package-visible so other classes in the package can build a save intent, pairing it with
     * EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = Audio45583_PlaylistManager.getPrefix() + "action.SAVE";

    // Broadcast Intent Actions
    public static final String ACTION_PLAYLIST_LOADED = Audio45583_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist; EXTRA_STATUS names the reason, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = Audio45583_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = Audio45583_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = Audio45583_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID, so receivers
     * can tell which operation failed or was cancelled.
     */
    public static final String ACTION_ERROR = Audio45583_PlaylistManager.getPrefix() + "broadcast.ERROR";

    // Intent Extras
    static final String EXTRA_FILENAME = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; the long literals keep the product in long arithmetic.
     */
    private static final long ONE_DAY_MS = 1000L * 60L * 60L * 24L;
    /**
     * Applies only when a load intent carries no max-age extra; createLoadIntent always supplies
     * one.
     */
    private static final long MAX_AGE_MS_DEFAULT = ONE_DAY_MS;

    private static final String PREFS_NAME = "com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager";

    /**
     * Package-visible so code outside the service can read the same preference entry that
     * putStatus writes.
     */
    static final String KEY_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * Static so the playlist survives between intents and across service instances; readers and
     * writers share it without locking.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return "com.cyritix.coolestnotificationsounds.Audio45583.PlaylistManager.";
    }
    public Audio45583_PlaylistManager() {
        super("Audio45583_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so a saved playlist loads
     * however old its timestamp is.
     */
    static Intent createLoadIntent( Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,context,Audio45583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when this load began.
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if (!loader.isFailed() && !loader.isCancelled()) {
                    long age = now - loader.timestamp;
                    // Example: with the one-day default and a timestamp two days old, age is
                    // 172,800,000 > 86,400,000, so the status becomes STALE and null is returned;
                    // a timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);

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

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored entry the result stays UNKNOWN; a stored string that isn't a constant
        // name makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            ret = PlaylistStatus.valueOf( prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()) );
        }
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio45583_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist,String filename) {
        boolean succeeded = false;
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    succeeded = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves that extra out.
            broadcastError(filename,null);
        }
    }

    /**
     * The field is set before broadcasts are sent, because broadcastError and the NOT_LOADED
     * intent read it for EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written. This is only called from the worker thread.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status just before calling this, so the extra reports why the operation
        // failed or stopped.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the field, so any context can query
        // them without holding the service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled; only a pending or running load
        // is.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see
                // isLoadingOrExpanding true as soon as work starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,MAX_AGE_MS_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAgeMS);
                // The builder checked here may be left over from an earlier expand. A cancel is
                // reported even when a playlist was loaded, and currentPlaylist is then left
                // unchanged.
                if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename;
                Playlist playlist = null;
                // Expansion works on whatever the last load, expand or setCurrentPlaylist stored.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Missing resource-id extras default to 0 and are passed to getStringArray
                    // unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building starts skips the build; playlist stays
                    // null, and the !cancelled test below avoids a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying these settings from the unexpanded playlist lets the
                                // built playlist keep them while its tracks come from the resource
                                // arrays.
                                builder.folder = unexpandedPlaylist.folder;
                                builder.mimeType = unexpandedPlaylist.mimeType;
                                builder.extension = unexpandedPlaylist.extension;
                                builder.className = unexpandedPlaylist.className;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel issued through onStartCommand while addTracks or build was
                    // running.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before listeners get the EXPANDED broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was already reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_CANCEL.equals((action))) {
                // logic handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise it
                // moves to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or builder of the intent currently being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a pending loader or
            // builder; the cancel intent is still passed to super and queued, and onHandleIntent
            // does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
