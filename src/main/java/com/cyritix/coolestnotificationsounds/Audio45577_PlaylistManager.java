/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on its worker thread
 * and reports each outcome by local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expand branch or savePlaylist. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * getStatus and its is-helpers can read it from any context. A successful load or expand replaces
 * the static currentPlaylist and notifies AudioService. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through the volatile cancelled, loader
 * and expander fields.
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

public class Audio45577_PlaylistManager extends IntentService
{
    /**
     * onHandleIntent dispatches on these action strings; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.action.SAVE";

    /**
     * EXTRA_FILENAME is read from incoming intents and also attached to broadcasts;
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are only attached to outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS";

    /**
     * Actions of the local broadcasts sent through broadcastManager; every one of them carries
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /**
     * Name of the private preferences file that holds the persisted status.
     */
    private static final String PREFS_NAME =
            "com.cyritix.coolestnotificationsounds.Audio45577.PlaylistManager";

    // key under which the current status is stored in the preferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * Created in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPreferencesName() {
        return PREFS_NAME + ".";
    }


    // currently loaded playlist
    private static Playlist currentPlaylist = null;


    /**
     * Set on the main thread by ACTION_CANCEL and never cleared here, so once set it stays set for
     * this service instance; the load and expand branches check it to report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The worker's current loader and builder; volatile so onStartCommand and onDestroy, on the
     * main thread, see the objects the worker created and can mark them cancelled. savePlaylist
     * also replaces loader with one that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;



    /**
     * Builds an ACTION_LOAD intent for this service. A max age of 0 turns off the staleness check
     * in loadPlaylist, so a stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio45577_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Reads the status that putStatus persisted, so callers in any component see the worker's last
     * step; with no stored value it returns UNKNOWN. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // look in our prefs.
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sp && sp.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Replaces the playlist that all callers share through the static field; onHandleIntent calls
     * it after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this string to name its worker thread.
     */
    public Audio45577_PlaylistManager() {
        super("Audio45577_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, the load failed or was
     * cancelled, or the data is stale; the reason is left in status. now is taken before loading,
     * so the load time is not counted in the age. Example: with the one-day default of 86,400,000
     * ms and a timestamp 90,000,000 ms before now, the age exceeds the limit, status becomes STALE
     * and null is returned; a negative age, from a timestamp later than now, is treated as stale
     * too.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader matches neither branch, so status stays LOADING and null is
                // returned; onHandleIntent then sees isCancelled and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, but currentPlaylist is set later by
                        // onHandleIntent, and only if no cancellation is seen by then.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Every status change goes through here so the field and the persisted copy stay equal; commit
     * writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Stores the enum's name string, which getStatus turns back into a constant with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled; IntentService calls onCreate before it delivers
        // intents to the worker.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through loader, so while status is SAVING that loader is not marked
        // cancelled; a pending or running load is. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These read the persisted status, not the instance field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called; ACTION_EXPAND and
     * ACTION_SAVE both act on this value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Callers set the error status first, since the broadcast carries the current status name; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time in arrival order, so LOAD,
        // EXPAND and SAVE never overlap within one service instance.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                Playlist newPlaylist = null;
                // An empty or missing filename fails at once with ERROR_LOADING and never creates
                // a loader.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading and wins over a loaded playlist, which
                    // is then dropped; a cancelled builder left from an earlier expand also
                    // counts.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                                (null != expander && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {

                            if (newPlaylist != null) {
                                // send broadcast - we're done, load is complete.
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(bcast);
                            }

                        } else {
                            // failed to load: send broadcast with the current status.
                            Intent bcast = new Intent();
                            // The status extra tells receivers why no playlist came back, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(bcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist, keeping its id and name, from four
                // string-array resources whose ids come in the extras. The caller must supply all
                // four: a missing id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistId = null;
                if (null != oldPlaylist) {
                    playlistId = oldPlaylist.id;
                    Resources res = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename disables saving whatever the extra says. A null
                    // filename still reads the extra, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        // If getResources() returns null the build is skipped, newPlaylist stays
                        // null and the branch below reports ERROR_EXPANDING.
                        if (null != oldPlaylist && null != (res = getResources())) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (null != expander) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the old one's folder, MIME type,
                                // extension and class name.
                                expander.folder = oldPlaylist.folder;
                                expander.mimeType = oldPlaylist.mimeType;
                                expander.extension = oldPlaylist.extension;
                                expander.className = oldPlaylist.className;
                                newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != newPlaylist) {
                        // The order is status, AudioService, currentPlaylist and broadcast, then
                        // the optional save, whose SAVING and then SAVED or ERROR_SAVING statuses
                        // overwrite EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(bcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was already reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so ERROR_EXPANDING is
                    // broadcast with neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * On success the method returns right after SAVED and the saved broadcast. Every other path,
     * including an IOException, falls through to ERROR_SAVING and an error broadcast naming the
     * filename, which may be null.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (null != playlistToSave && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist; because status is
            // SAVING, onDestroy does not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send broadcast - we're done, save is complete.
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
