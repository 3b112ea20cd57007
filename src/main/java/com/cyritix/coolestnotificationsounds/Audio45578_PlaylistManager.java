/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each intent's action. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static readStatus helpers can report
 * progress to other components without holding the service. Results go out as local broadcasts
 * that carry a filename, a status name or a playlist id. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later expand and save requests read. Cancel intents are caught on
 * the main thread, where they set a flag and cancel the active loader or builder, which the worker
 * checks once its step ends.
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

public class Audio45578_PlaylistManager
    extends IntentService
  {
    /**
     * Every action and broadcast name shares the prefix that getActionPrefix returns, so receivers
     * can build these names from it.
     */
    private static final String ACTION_LOAD = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "action.LOAD";
    private static final String ACTION_SAVE = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "action.SAVE";
    private static final String ACTION_EXPAND = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "action.EXPAND";
    private static final String ACTION_CANCEL = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager." + "broadcast.ERROR";
    /**
     * Public so that callers can fill EXPAND intents: each of the four ids should name a
     * string-array resource, and a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any one service instance and is shared by every request in the
     * process; getCurrentPlaylist and setCurrentPlaylist give other classes access to it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing here clears it, so
     * it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Each request replaces these, and the main thread cancels whichever object is current at that
     * moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas a load intent that lacks the
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio45578_PlaylistManager.class);
      intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
    }
    
    public Audio45578_PlaylistManager()
    {
      super("Audio45578_PlaylistManager");
    }
    
    /**
     * Returns null whenever no playlist is produced, and the status it sets tells why: for
     * example, with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms before now, age
     * exceeds the limit, so STALE is set and null is returned.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs)
    {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
        try
        {
          // Taken before load, so the time spent reading the file does not add to the computed
          // age.
          long now = System.currentTimeMillis();
          loader.load(this, filename);
          // A loader that was cancelled but did not fail matches neither branch, which leaves
          // status at LOADING for onHandleIntent's cancellation check to replace.
          if (!loader.isCancelled() && 
              !loader.isFailed())
          {
            long age = now - loader.timestamp;
            // A positive max age rejects files that are too old or dated in the future
            if (maxAgeMillisecs > 0 && 
                (age < 0 || age > maxAgeMillisecs))
            {
              setStatus(PlaylistStatus.STALE);
            }
            else
            {
              playlist = loader.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told before onHandleIntent stores the playlist as current and
              // broadcasts it.
              AudioService.onPlaylistLoaded(playlist);
            }
          }
          else if (loader.isFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        catch (FileNotFoundException e)
        {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a loader and written, and success broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
      if (playlist == null || 
          filename == null || 
          "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }
      setStatus(PlaylistStatus.SAVING);
      // Storing this in the loader field lets a cancel reach the save too, though onDestroy leaves
      // the loader alone while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
    
    /**
     * The field feeds the STATUS extra of broadcasts from this instance, and the preference copy
     * serves readStatus in other components.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
      status = newStatus;
      putStatus("STATUS", newStatus);
    }
    
    private void putStatus(String key,
                           PlaylistStatus status)
    {
      SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager", MODE_PRIVATE);
      if (sharedPreferences == null)
      {
        return;
      }
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor == null)
      {
        return;
      }
      editor.putString(key, status.name());
      // commit writes synchronously, so the new status is stored before the worker moves on to the
      // next step or broadcast.
      editor.commit();
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename,
                                String playlistId)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      // The extra reads the status current at send time, so callers set the status before they
      // call this.
      intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
        intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
        intent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
    }
    
    public static String getActionPrefix()
    {
      return "com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
      currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
      return currentPlaylist;
    }
    
    /**
     * Yields UNKNOWN when the preferences are unavailable or hold no STATUS key; a stored string
     * that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyritix.coolestnotificationsounds.Audio45578.PlaylistManager", MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || 
        status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate()
    {
      super.onCreate();
      // Obtained here because IntentService calls onCreate before it delivers any intent, and
      // every broadcast method needs this manager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
      // The loader is marked cancelled only when no save is in progress and it is pending or
      // running; a builder that is pending or running is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING && 
          loader != null && 
          (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (builder != null)
      {
        if (builder.isPending() || builder.isRunning())
        {
          builder.cancel();
        }
      }
      super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
      if (intent == null)
      {
        return;
      }
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME");
        // The fallback is one day: 24*60*60*1000 = 86,400,000 ms.
        long maxAgeMillisecs = intent.getLongExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Checked after loading, so a cancel that arrived during the load turns any result into
        // CANCELLED_LOADING and nothing is published.
        if (cancelled || 
            (loader != null && loader.isCancelled()) || 
            (builder != null && builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The STATUS extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells receivers why no
        // playlist came back.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
          return;
        }
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast, so a receiver that calls getCurrentPlaylist sees the new
          // playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever playlist is current; with none, the error broadcast carries
        // neither a filename nor an id.
        Playlist base = currentPlaylist;
        if (base == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String baseId = base.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME");
        // An empty filename turns the save off, but a null filename passes this test and
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;
        // The flag is checked before any resources are read, so a cancel that is already set skips
        // building altogether.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, base.id);
          expanded = null;
          return;
        }
        else if (base != null)
        {
          Resources resources = getResources();
          if (resources == null)
          {
            expanded = null;
          }
          else
          {
            // The new playlist keeps the base id and name, and the next lines copy the base's
            // storage fields so that it is stored alongside the original.
            builder = new Playlist.PlaylistBuilder(base.id, base.name);
            if (builder == null)
            {
              expanded = null;
            }
            else
            {
              String[] fileNames = resources.getStringArray(filesResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              builder.folder = base.folder;
              builder.mimeType = base.mimeType;
              builder.extension = base.extension;
              builder.className = base.className;
              // The arrays are passed in the order files, titles, descriptions, types, whatever
              // order they were read in above.
              expanded = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
          }
        }
        // onStartCommand can cancel the builder while it is building, so a finished result is
        // still dropped if the builder reports cancellation.
        if (builder != null && builder.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, baseId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the expanded playlist, before currentPlaylist is replaced with
          // it.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Replacing currentPlaylist before sending means receivers and any later SAVE request
            // see the expanded playlist.
            currentPlaylist = expanded;
            broadcast.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, baseId);
          return;
        }
        // The save runs after the EXPANDED broadcast, so status then moves on to SAVING and ends
        // at SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expanded, filename);
        }
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist is current, savePlaylist gets null and reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
      }
      if (ACTION_CANCEL.equals(action))
      {
        // onStartCommand has already acted on the cancel by the time the worker gets this intent.
        return;
      }
    }
    
    // Cancel requests are handled here so that work already running on the worker thread can be stopped
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
      if (intent == null)
      {
        // A null intent skips the cancel check and goes straight to the default handling.
        return super.onStartCommand(intent, flags, startId);
      }
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // The flag is set at once on the main thread instead of waiting behind queued work, and
        // the loader is marked directly, which onHandleIntent's checks then see.
        cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (builder != null)
        {
          builder.cancel();
        }
        // Stopping the service leads to onDestroy, which again cancels any loader or builder that
        // is still pending or running.
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }
}
