/*
 * Runs a background service that loads a stored playlist from a file, expands it with tracks taken
 * from string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * Requests arrive as intents that the IntentService worker thread handles one at a time. A cancel
 * request is caught in onStartCommand on the main thread, where it sets volatile flags that the
 * worker checks after loading or building. Every state change goes through setStatus, which
 * updates both the instance field and a private SharedPreferences entry, so the static helpers can
 * report progress without a service reference. The current playlist is kept in a static field
 * shared with the rest of the app; a successful load or expand replaces it before the matching
 * broadcast and also hands the playlist to AudioService.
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

public class Audio45468_PlaylistManager extends IntentService {

    /**
     * Status last set by this instance, volatile because onDestroy reads it on the main thread
     * while the worker writes it. Broadcasts copy its name into EXTRA_STATUS, so it must be set
     * before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save, replaced on each call, and read from the main thread by
     * onStartCommand and onDestroy to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder for the current expansion, kept in a field so a cancel arriving on the main thread
     * can reach it during the build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // The playlist most recently loaded or expanded, shared with the rest of the app
    private static Playlist loadedPlaylist;

    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate and used for every result, so only receivers registered in this process
     * see the broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX =  ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status, which readStatus can
     * read from any context.
     */
    private static final String MANAGER_PREF_FILE_KEY = "com.cyritix.coolestnotificationsounds.Audio45468.PlaylistManager";

    private static final String MANAGER_PREF_STATUS_KEY = "STATUS";

    /**
     * Equals 86,400,000 ms, the max age used when a load intent carries no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    public Audio45468_PlaylistManager() {
        super(Audio45468_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string is converted back with
     * valueOf, so it must be an enum constant name, as writeStatus stores; any other string throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(MANAGER_PREF_FILE_KEY, MODE_PRIVATE);
        if (sp!=null && sp.contains(MANAGER_PREF_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sp.getString(MANAGER_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so this intent loads the file
     * however old it is; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio45468_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other classes replace the shared playlist that the ACTION_SAVE and ACTION_EXPAND
     * branches read.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a running service reference and reflect the last setStatus call from any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the load succeeded and is recent enough. Otherwise it returns
     * null and records the reason (STALE, ERROR_LOADING or NOT_FOUND) in status, or leaves LOADING
     * in place when the loader was cancelled, which onHandleIntent then reports as
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from after a slow read.
                long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with the one-day default: a file stamped 30 hours ago gives an age
                    // of 108,000,000 ms, which exceeds 86,400,000, so the result is STALE and
                    // null. A negative age, meaning a timestamp in the future, also counts as
                    // stale, while a max age of 0 skips the test entirely.
                    long ageMillisecs = currentMillisecs - loader.timestamp;
                    // The stored playlist is older than allowed
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass the playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast. On
     * success the method returns early after setting SAVED and sending the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the shared loader field; while status is SAVING, onDestroy leaves this
            // loader uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which carries the current status name, so
     * callers set the failure status first. The filename and playlist id are added only when
     * known.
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

    /**
     * The single point where status changes, keeping the field that broadcasts read in step with
     * the persisted copy that the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(MANAGER_PREF_STATUS_KEY, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(MANAGER_PREF_FILE_KEY, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before onHandleIntent processes any request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
          If the service is destroyed while the loader is still busy (and not saving),
          mark the loader as cancelled; an unfinished expansion is cancelled too.
         */
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is a day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null and would otherwise be reported as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so that receivers
                        // calling getLoadedPlaylist get this one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Only a loaded playlist can be expanded

                String sourceId = null;

                // Save copy because it will be changed
                final Playlist loadedPlaylist = Audio45468_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    sourceId = loadedPlaylist.id;
                    // Get the resource ids from the intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist reports ERROR_SAVING; an empty filename disables
                    // the save.
                    final boolean saveAfterExpand =
                            (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips the build entirely and reports
                    // the source id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        expandedPlaylist = null;
                    } else if (loadedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before the build starts, so a cancel from the
                            // main thread can reach it. Folder, MIME type, extension and class
                            // name are copied from the source playlist below.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] audioFiles = res.getStringArray(filesResId);
                                String[] audioTitles = res.getStringArray(titlesResId);
                                String[] audioDescriptions = res.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = res.getStringArray(trackTypesResId);
                                // Copy attributes to the expanded playlist
                                expander.folder = loadedPlaylist.folder;
                                expander.mimeType = loadedPlaylist.mimeType;
                                expander.extension = loadedPlaylist.extension;
                                expander.className = loadedPlaylist.className;
                                // Return a complete new Playlist
                                expandedPlaylist =
                                        expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        // No loaded playlist so return null
                        expandedPlaylist = null;
                    }
                    // The builder's own cancel flag is checked after the build, which catches a
                    // cancel that arrived during addTracks or build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Now expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            // Broadcast the notification
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped before the broadcast, so receivers read the expanded one.
                            Audio45468_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast, so receivers hear of the expansion
                        // before SAVING and then SAVED or ERROR_SAVING are written.
                        if (saveAfterExpand) {
                            // Save expanded playlist immediately
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel before the build was already reported as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared static playlist holds. If nothing was loaded it is
                // null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Stop any load or expand in progress
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; the worker sees this
                    // through isCancelled once loadPlaylist returns.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

}
