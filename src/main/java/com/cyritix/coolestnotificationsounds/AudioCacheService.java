package com.cyritix.coolestnotificationsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the audio cache used by the UI.
 * <p>
 * It keeps the current {@link AudioCacheMap}, answers queries about cached items,
 * and coordinates {@link FileDownloader}, {@link AudioCacheLoader},
 * {@link AudioCacheSaver} and {@link AudioCacheUpdater}, whose results arrive
 * as local broadcasts.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    /**
     * All cache maps in this process, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Delete listener for when individual items are deleted.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String fileFilePath, String path, boolean success) {
            // Deletions done by the map report here. Unlike the callback in deleteFile, this
            // listener does not reset the item's downloaded flag or status itself.
            if (success) {
                broadcastDeleted(fileFilePath, path);
                return;
            }
            broadcastErrorMessage(fileFilePath, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Holds metadata for all cached audio files of the current cache file,
     * including their statuses.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Status listener for changes in the current cache.
     */
    private PlaylistLoader.CacheStatusListener statusListener = new PlaylistLoader.CacheStatusListener() {
        @Override
        public void onStatusChanged(String fileFilePath, CacheItem.CacheState status) {
            // Change to the cache has occurred. Track.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status changes.
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the constant's name. Receivers have to map it back with CacheState.valueOf,
            // so renaming a constant changes what listeners receive.
            intent.putExtra("com.cyritix.coolestnotificationsounds.extra.STATUS", status.name());
            intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FILE", fileFilePath);

            localBroadcastManager.sendBroadcast(intent);

            // The local broadcast goes out first, then the direct listener is called if one is
            // set.
            if (listener != null) {
                listener.onStatusChanged(fileFilePath, status);
            }
        }
    };

    /**
     * Current cache file that is active.
     */
    private String currentFile = "";

    /**
     * Time of the last change to the cache.
     */
    private long lastChangeTime;

    /**
     * Time that the cache was last saved to disk. Used to determine if changes
     * need to be persisted.
     */
    private long lastSaveTime;

    /**
     * Time that the save of savingFile started. It becomes lastSaveTime when that save completes.
     */
    private long savingStartTime;

    /**
     * Cache file waiting to be loaded once the current save finishes. Empty if none.
     */
    private String pendingFile = "";

    /**
     * Existing cache file that is currently being loaded. If empty, then no pending
     * load request.
     */
    private String loadingFile;

    /**
     * Existing or new cache file that is being saved. If empty, then no pending save
     * operation.
     */
    private String savingFile;

    /**
     * Source URIs of downloads requested by this service that have not finished yet.
     */
    private Set<String> pendingDownloads;

    /**
     * Local broadcast manager for distributing status for downloads.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * System notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Reused notification builder so download progress can update in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of active operations that keep the service in foreground mode.
     */
    private int activeCount;

    /**
     * Receiver for intents from {@link AudioCacheSaver} related to
     * asynchronously saving the cache to disk.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver for intents from {@link AudioCacheLoader} related to
     * asynchronously loading cache files.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receiver for intents from {@link AudioCacheUpdater} related to
     * asynchronous updates to cache files after downloads complete.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver for intents from {@link FileDownloader} related to
     * asynchronously downloading files.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Listener notified of cache status changes.
     */
    private PlaylistLoader.CacheStatusListener listener;

    /**
     * Looks up a cache item by source key.
     *
     * @param fileFilePath cache key
     * @return cache item details, or an empty item if there is no cache.
     */
    @Override
    public CacheItem getItem(String fileFilePath) {
        // cache is null only after onDestroy. The queries then return empty values instead of
        // throwing.
        return cache != null ? cache.getItem(fileFilePath) : CacheItem.empty();
    }

    /**
     * Checks whether a file is already mapped in cache.
     *
     * @param fileFilePath cache key
     * @return {@code true} if cache has an entry for file.
     */
    @Override
    public boolean containsItem(String fileFilePath) {
        return cache != null && cache.containsItem(fileFilePath);
    }

    /**
     * Checks whether a file has an associated local cached copy.
     *
     * @param fileFilePath cache key
     * @return {@code true} if the item is marked downloaded.
     */
    @Override
    public boolean isDownloaded(String fileFilePath) {
        return cache != null && cache.isDownloaded(fileFilePath);
    }

    /**
     * Returns local path for a cached file if known.
     *
     * @param fileFilePath cache key
     * @return local file path, or empty string if there is no cache.
     */
    @Override
    public String getPath(String fileFilePath) {
        return cache != null ? cache.getPath(fileFilePath) : "";
    }

    /**
     * Returns the cache file name of an item.
     *
     * @param fileFilePath cache key
     * @return cache filename, or empty string if there is no cache.
     */
    @Override
    public String getFileName(String fileFilePath) {
        return cache != null ? cache.getFileName(fileFilePath) : "";
    }

    /**
     * Returns the directory used for downloaded cache files.
     *
     * @return directory path.
     */
    public String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Sets download progress of an item.
     *
     * @param fileFilePath    cache key
     * @param progressPercent progress value.
     */
    public void setProgress(String fileFilePath, int progressPercent) {
        if (cache != null) {
            cache.setProgress(fileFilePath, progressPercent);
        }
    }

    /**
     * Sets progress and updates status in a single status update.
     *
     * @param fileFilePath    cache key
     * @param progressPercent progress value.
     * @param status          new status value.
     */
    public void setProgressWithStatus(String fileFilePath, int progressPercent, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressWithStatus(fileFilePath, progressPercent, status);
        }
    }

    /**
     * Sets cache status for a key.
     *
     * @param fileFilePath cache key
     * @param status       new status.
     */
    public void setStatus(String fileFilePath, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fileFilePath, status);
        }
    }

    /**
     * Updates the downloaded state of a key.
     *
     * @param fileFilePath cache key
     * @param downloaded   item downloaded state.
     */
    public void setDownloaded(String fileFilePath, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fileFilePath, downloaded);
        }
    }

    /**
     * Requests download for a file selected by key.
     *
     * @param fileFilePath      cache key
     * @param overwrite         existing downloads are re-downloaded when set.
     * @param playAfterDownload whether playback should be requested after the download completes.
     * @param autoplayIntent    intent sent for playback after the download, may be null.
     * @return download requested, already in progress or already in the cache.
     */
    public boolean startDownload(String fileFilePath, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent) {
        // A key already in pendingDownloads returns here without touching the notification or
        // activeCount, so repeated requests for the same key are counted once.
        if (isPending(fileFilePath)) {
            // This fileFilePath is already in the process of being downloaded
            // via our request.
            return true;
        }
        // Start foreground service if not already running to avoid getting killed
        // while downloading.
        NotificationCompat.Builder builder
                = getNotificationBuilder()
                .setContentText("");
        Notification notification = builder.build();
        // Runs before any of the checks below, so the service is already in foreground when
        // FileDownloader is started. Each call raises activeCount by one, and onDownloadFinished
        // lowers it, also on the returns below that start no download.
        showForegroundNotification(notification);
        // Null or empty keys, and calls after onDestroy, fall through to return false.
        if (cache != null && fileFilePath != null && fileFilePath.length() > 0) {
            if (!overwrite && cache.isDownloaded(fileFilePath)) {
                String path = cache.getPath(fileFilePath);
                // The downloaded flag alone is not enough. If the file at its path has gone, the
                // item is downloaded again.
                if (new File(path).exists()) {
                    // Already downloaded.
                    cache.setStatus(fileFilePath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fileFilePath, path);
                    onDownloadFinished();
                    return true;
                }
            }
            // Offline requests leave the item's status as it was and return false.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fileFilePath, CacheItem.CacheState.QUEUED);

                String directory = cache.getDirectory();
                File dir = new File(directory);

                // Create directory if needed.
                dir.mkdirs();

                // The temporary path is stored on the item before the downloader starts. The
                // downloader itself is given the final path from getPath.
                String tempPath = cache.createTempPath(fileFilePath);
                cache.setTempPath(fileFilePath, tempPath);

                // Construct intent to start service to download file.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", fileFilePath);

                // Download to the cache path for this key.
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH", cache.getPath(fileFilePath));

                // Prefer audio mime-types.
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.ACCEPT_HEADER", "audio/*");

                // Autoplay if requested.
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", playAfterDownload);
                // Lets FileDownloaderReceiver tell whether a result belongs to the cache file that
                // is still current when it arrives, or must be passed to AudioCacheUpdater.
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                // Tell downloader to reject HTML responses.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cyritix.coolestnotificationsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added after startService. The DOWNLOADING broadcast adds the same key again,
                // which the set ignores.
                addPendingDownload(fileFilePath);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Requests download for a file without overwriting or autoplay.
     *
     * @param fileFilePath cache key
     * @return download requested, already in progress or already in the cache.
     */
    public boolean download(String fileFilePath) {
        // Same as startDownload with no overwrite, no playback and no autoplay intent.
        return startDownload(fileFilePath, false, false, null);
    }

    /**
     * Cancels an active or queued download for a key through {@link FileDownloader}.
     *
     * @param fileFilePath cache key
     */
    public void cancelDownload(String fileFilePath) {
        if (cache != null && fileFilePath != null && fileFilePath.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fileFilePath);
            // Items in other states are left alone. The status change and the release of the
            // foreground count happen later, in the CANCELLED branch of FileDownloaderReceiver.
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING
            ) {
                Intent intent = new Intent("com.cyritix.coolestnotificationsounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", fileFilePath);
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a downloaded file from the cache.
     * <p>
     * Unlike {@link #download(String)}, the deletion is executed in-process with
     * {@link FileDeleteTask}, then the result is translated into cache-state updates
     * and broadcasts.
     *
     * @param fileFilePath cache key
     * @return deletion requested successfully.
     */
    public boolean deleteFile(String fileFilePath) {
        // Connectivity is required here too, so offline calls return false and leave the item as
        // it is.
        if (cache != null && fileFilePath != null && fileFilePath.length() > 0 && ConnectivityChecker.isConnected()) {
            if (cache.isDownloaded(fileFilePath)) {
                String path = cache.getPath(fileFilePath);
                // An empty path still returns true, without changing the item.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Create task to delete existing file
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // The item becomes READY rather than being removed, so it
                                    // stays in the map and can be downloaded again.
                                    cache.setDownloaded(fileFilePath, false);
                                    cache.setStatus(fileFilePath, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileFilePath, path);
                                    return;
                                }
                                broadcastErrorMessage(fileFilePath, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(new String[]{path});
                    } else {
                        // The file is already gone, so only the flags are reset. No DELETED
                        // broadcast is sent in this case.
                        cache.setDownloaded(fileFilePath, false);
                        cache.setStatus(fileFilePath, CacheItem.CacheState.READY);
                    }
                }
                // True means the deletion was started or the missing file's flag was cleared, not
                // that the file is gone. The outcome of a started deletion arrives through the
                // callback above.
                return true;
            }
        }
        return false;
    }

    /**
     * Requests that another cache file be loaded, merged into the current cache
     * and deleted. Skipped for the current file and for files already marked as not found.
     *
     * @param cacheFileName cache file to merge.
     */
    public void requestMerge(String cacheFileName) {
        // cacheFileName must not be null. Files marked not found are skipped, which includes every
        // file already merged by mergeCache, so a merged file is not requested again.
        if (cacheFileName.length() > 0 && !isMarkedNotFound(this, cacheFileName) && !cacheFileName.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheFileName);
            // Makes AudioCacheLoaderReceiver call mergeCache instead of switching, and makes
            // FILE_NOT_FOUND mark the file instead of reporting an error.
            intent.putExtra("com.cyritix.coolestnotificationsounds.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Sets the active cache file selected in the UI. When switching away from
     * another selected file, the current cache is saved first.
     *
     * @param filePath selected cache file name.
     */
    public void selectFile(String filePath) {
        // filePath must not be null. An empty name is ignored.
        if (filePath.length() > 0) {
            if (cache != null) {
                if (filePath.equals(currentFile)) {
                    // Same file, do nothing.
                    return;
                }
                // First selection: the map built so far is merged into the one for filePath, and
                // nothing is saved under an empty name.
                if (currentFile == null || currentFile.length() <= 0) {
                    // Nothing selected yet, so keep the current contents.
                    switchCache(filePath, true);
                    return;
                }
                // Save the current cache persistently before switching.
                saveCurrent();
            }
            // Also reached when cache is null after onDestroy. In that case nothing is saved and
            // nothing is merged.
            switchCache(filePath, false);
        }
    }

    /**
     * Determines if a download is still pending for a key.
     *
     * @param fileFilePath key to check
     * @return download is still pending for the specified key.
     */
    final boolean isPending(String fileFilePath) {
        return pendingDownloads != null
                && fileFilePath != null
                && pendingDownloads.contains(fileFilePath);
    }

    /**
     * Registers the current cache under the current file and saves it to disk.
     */
    private void saveCurrent() {
        // Registration comes first, so switching back to this file finds the map through getCache
        // instead of loading it from disk. startSaver registers it again under the same name.
        putCache(currentFile, cache);
        saveFile(this.currentFile);
    }

    /**
     * Ensures a foreground notification is shown while downloads run.
     * Each call increments {@link #activeCount}.
     *
     * @param notification notification object to present in the notification drawer.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeCount;
        // Reusing one notification id means repeated calls update the same notification instead of
        // adding more.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Creates (or retrieves) the reusable download notification builder.
     *
     * @return notification builder ready to present.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Set up notification builder for ongoing downloads.
        if (notificationBuilder == null) {
            // Built once and shared. Text or progress set by one caller stays on the builder until
            // another caller overwrites it, and startDownload resets only the text.
            notificationBuilder =
                    new NotificationCompat
                            .Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removes a download from the pending set.
     *
     * @param fileFilePath key whose download has finished.
     */
    private void removePendingDownload(String fileFilePath) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileFilePath);
            if (pendingDownloads.isEmpty()) {
                // Dropped when empty. isPending treats a null set as empty.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Adds a download to the pending set.
     *
     * @param fileFilePath key whose download was requested.
     */
    private void addPendingDownload(String fileFilePath) {
        if (pendingDownloads == null) {
            // Adding a key that is already present leaves the set unchanged.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileFilePath);
    }

    /**
     * Called when a download finishes (successfully, on failure, or due to a cancellation), or
     * when startDownload starts none.
     * Decrements {@link #activeCount}; when none remain, unsaved changes are saved
     * and the foreground notification is removed.
     */
    private void onDownloadFinished() {
        --activeCount;
        // Clamped at zero because finishes also arrive for results that never raised the count,
        // such as any result for the current cache file.
        if (activeCount <= 0) {
            activeCount = 0;
            // The save is started before stopForeground, while the service still holds foreground
            // state. stopForeground(true) also removes the notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns whether the cache changed since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. lastChangeTime moves on status changes, loads
        // and merges. lastSaveTime moves only when SAVED arrives for savingFile.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Service binder for UI to call direct methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder for this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the cache and the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain instance of local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Obtain notification manager, and if necessary, create notification channel.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older versions the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            // Low importance: the download notification is shown without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Hide the notification on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // Hide app badge in launcher.
            notificationChannel.setShowBadge(false);

            // Disable notification lights.
            notificationChannel.enableLights(false);

            // Disable vibration.
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create audio cache map if needed.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
        }
        // The constructor receives only the delete listener. Without this line, status changes
        // would not reach statusListener and would not be broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Set up intent filter for listening to broadcasts from downloader service.
            IntentFilter filter
                    = new IntentFilter("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        filter
                );
            }
        }

        if (saverReceiver == null) {
            // Set up intent filter for listening to broadcasts from AudioCacheSaver.
            IntentFilter filter
                    = new IntentFilter("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        filter
                );
                // savingFile starts as null and gets its "nothing being saved" value once the
                // receiver that clears it is registered.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up intent filter for listening to broadcasts from AudioCacheLoader.
            IntentFilter filter
                    = new IntentFilter("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        filter
                );
                // Same as savingFile: loadingFile is set to empty once the loader receiver is
                // registered.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Set up intent filter for listening to broadcasts from AudioCacheUpdater.
            IntentFilter filter
                    = new IntentFilter("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        filter
                );
            }
        }
    }

    /**
     * Cleans up registrations of this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared after unregistering so startSaver does not skip the final saveIfChanged
            // below as a repeat of the file already being saved. The SAVED result of that save can
            // no longer reach this instance.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Finally, save cache changes if needed.
        saveIfChanged();

        // Detach listeners from the cache.
        if (cache != null) {
            // The map stays registered in the static caches map after this service is gone.
            // Detaching the listeners stops it from calling into the destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the query methods return empty values and the setters do nothing,
        // instead of acting on a map this service no longer owns.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the command given by the intent's action.
     *
     * @param intent  received intent
     * @param flags   flags to influence execution model
     * @param startId service start ID
     * @return how system should restart service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. A null action throws here.
        String command = intent.getAction();
        if (command.equals(ACTION_START)) {
            // Nothing to do.
        } else if (command.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);

            // If no file specified in request, use currently selected file.
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0
            ) {
                // Falls back only when a current file exists. Otherwise the missing name reaches
                // startSaver, which ignores it.
                cacheFileName = currentFile;
            }
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last completed save.
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveFile(cacheFileName);
            }
        } else if (command.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);

            // Use currently selected file if none specified.
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFile != null && currentFile.length() > 0
            ) {
                cacheFileName = currentFile;
            }
            // loadFile ignores an empty name and a file that is already loading.
            loadFile(cacheFileName);
        } else if (command.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (command.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.OVERWRITE", false);
            boolean playAfterDownload = intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent
                    = intent.getParcelableExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, playAfterDownload, autoplayIntent);
        } else if (command.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
            deleteFile(fromURI);
        }
        // Not sticky: if the process is killed, the system does not restart the service until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Switches the in-memory cache to the one for the requested cache file.
     * <p>
     * If no map is registered for the file, a new one is created and the file is
     * loaded from disk. Otherwise the registered map becomes current. Either map is
     * optionally merged with the contents of the previous current map.
     *
     * @param cacheFileName cache file name to select.
     * @param mergeCurrent merge the current cache into the selected one.
     */
    private void switchCache(String cacheFileName, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(cacheFileName);
        // The new map is registered before loading. When LOADED arrives for this file, switchCache
        // then finds this same map and keeps it as the current one.
        if (newCache == null) {
            // No cached map available for this file. Create one and load it.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener
            );
            cache.statusListener = statusListener;
            if (mergeCurrent && previous != null) {
                cache.mergeFrom(previous);
            }
            AudioCacheService.putCache(cacheFileName, cache);

            loadFile(cacheFileName);
        } else {
            // Switching to a previously loaded cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set in both branches, after the load has been requested. The LOADED result is matched
        // against this name.
        currentFile = cacheFileName;
    }

    /**
     * Retrieves the registered cache map for a cache file name, if any.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        // Null or empty names, and a registry that has not been created yet, give null.
        return cacheFileName != null && cacheFileName.length() > 0 && caches != null ?
                caches.get(cacheFileName) : null;
    }

    /**
     * Saves the current cache if it has unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // An empty currentFile makes startSaver do nothing, so changes made before any file is
            // selected are not saved here.
            saveFile(currentFile);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Broadcasts that a file has been downloaded.
     *
     * @param fromURI original remote URI.
     * @param path    local cache path.
     */
    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", fromURI);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file was already present and its download was skipped.
     *
     * @param fromURI original remote URI.
     * @param path    local cache path.
     */
    private void broadcastAlreadyInCache(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", fromURI);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts cancellation of a cache save or load operation.
     *
     * @param cacheFileName cache filename.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts loading completion for a cache file.
     *
     * @param cacheFileName cache filename loaded.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic service-level error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic errors carry an empty FILE extra, so listeners cannot link them to a file.
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message related to a file operation.
     *
     * @param fileFilePath file key.
     * @param errorMessage error description.
     */
    final void broadcastErrorMessage(String fileFilePath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FILE", fileFilePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts deletion completion for a file.
     *
     * @param fromURI remote URI whose file was deleted.
     * @param path    cache path removed locally.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", fromURI);
        intent.putExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the AudioCacheUpdater service to mark a downloaded file in a cache
     * file that is not the current one.
     *
     * @param cacheFileName cache file to update.
     * @param originalURI   original remote URI of the downloaded file.
     * @param localPath     local file path of the downloaded file.
     * @param intent        original download broadcast whose extras are passed on.
     */
    private void startUpdater(String cacheFileName, String originalURI, String localPath, Intent intent) {
        // All three values must be non-empty. Otherwise the download is not recorded in the other
        // cache file and no result follows.
        if (cacheFileName != null
                && !cacheFileName.isEmpty()
                && originalURI != null
                && !originalURI.isEmpty()
                && localPath != null
                && !localPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                // The download extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT reach the
                // updater. The puts below then override any key with the same name.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.KEY", originalURI);
            updaterIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PATH", localPath);
            // Starting a foreground service on API 26 and later requires AudioCacheUpdater to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Registers a cache map for a cache file name, or removes the registration
     * if the map is null.
     *
     * @param cacheFileName cache file name
     * @param cache         cache map
     */
    public static void putCache(String cacheFileName, AudioCacheMap cache) {
        // Null or empty names are ignored. ConcurrentHashMap rejects null values, so a null map is
        // turned into a removal. The registry is static: every instance in the process shares it,
        // and it outlives this service.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheFileName, cache);
                    return;
                }
                caches.remove(cacheFileName);
            }
        }
    }

    /**
     * Marks that a cache file has been confirmed to be absent.
     *
     * @param context     context for the shared preferences.
     * @param cacheFileName cache filename.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is the prefix plus the name. For example, "notfound_" with "a.cache"
                    // gives "notfound_a.cache", and isMarkedNotFound must build it the same way.
                    // This class never removes the mark.
                    editor.putBoolean(NOT_FOUND.concat(String.valueOf(cacheFileName)), true);
                    // apply writes to disk asynchronously, but the new value is readable through
                    // the same preferences immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Checks whether a cache file has been marked as absent.
     *
     * @param context     context for the shared preferences.
     * @param cacheFileName cache filename.
     * @return {@code true} if the file was marked not found.
     */
    private static boolean isMarkedNotFound(Context context, String cacheFileName) {
        boolean notFound = false;
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A missing key reads as false, so unmarked files and unknown files look the same.
                notFound = prefs.getBoolean(NOT_FOUND.concat(String.valueOf(cacheFileName)), false);
            }
        }
        return notFound;
    }

    /**
     * Starts the background saver for the given cache file and map,
     * unless the same file is already being saved.
     *
     * @param cacheFileName cache file to save.
     * @param cache         cache map to save.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && cache != null && !cacheFileName.equals(savingFile)) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheSaver.class);
            // Registered under the name being saved, so the map can be looked up by that name
            // through getCache.
            AudioCacheService.putCache(cacheFileName, cache);

            // Pass name of cache file to save.
            intent.putExtra(EXTRA_FILENAME, cacheFileName);
            // Set before the saver starts, so a repeated request made before the result arrives is
            // dropped.
            savingFile = cacheFileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * Starts loading a cache file from disk with {@link AudioCacheLoader},
     * unless the same file is already being loaded.
     *
     * @param cacheFileName cache file name to load.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(loadingFile)
        ) {
            Context context = this;
            Intent intent = new Intent(context, AudioCacheLoader.class);

            // Pass name of cache file to load.
            intent.putExtra(EXTRA_FILENAME, cacheFileName);
            loadingFile = cacheFileName;
            startService(intent);
            // The pending file is being loaded now, so it must not be loaded again when the
            // current save finishes.
            if (cacheFileName.equals(pendingFile)) {
                // The pending file is being loaded now.
                pendingFile = "";
            }
        }
    }

    /**
     * Gets default cache size.
     *
     * @return cache size.
     */
    static int getDefaultCacheSize() {
        // Used as the size for every AudioCacheMap created here.
        return 1024;
    }

    /**
     * Returns the last path segment of a path, split at '/' or else '\'.
     *
     * @param path file path.
     * @return base filename.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int index;
        // '/' takes precedence, and '\' is tried only when the path has no '/'. "dir/a.mp3" gives
        // "a.mp3", "C:\x\b.ogg" gives "b.ogg", and "a/b\c" gives "b\c". A name without separators
        // is returned unchanged, and a trailing separator gives "".
        index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Notification channel for downloads.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Saves the current cache map to the given cache file.
     *
     * @param cacheFileName cache file to save.
     */
    private void saveFile(String cacheFileName) {
        startSaver(cacheFileName, cache);
    }

    /**
     * Broadcast action when a file has been downloaded.
     */
    static public final String ACTION_DOWNLOADED =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcast action when a file was already in the cache when its download was requested.
     */
    static public final String ACTION_ALREADY_IN_CACHE =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Intent key for the cache file name.
     */
    static public final String EXTRA_FILENAME = "com.cyritix.coolestnotificationsounds.extra.FILENAME";

    /**
     * Broadcast action when a file was deleted.
     */
    static public final String ACTION_DELETED =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.DELETED";

    /**
     * Broadcast action when a file has begun downloading.
     */
    static public final String ACTION_DOWNLOADING =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcast action when a save or load of a cache file has been cancelled.
     */
    static public final String ACTION_CANCELLED =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcast action when a cache file has been loaded.
     */
    static public final String ACTION_LOADED =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.LOADED";

    /**
     * Broadcast action when there is an error in the service.
     */
    static public final String ACTION_ERROR =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.ERROR";

    /**
     * Broadcast action when a cache file has been saved to disk.
     */
    static public final String ACTION_SAVED =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.SAVED";

    /**
     * Broadcast action when the status of a cache item has changed.
     */
    public static final String ACTION_STATUS_CHANGE =
            "com.cyritix.coolestnotificationsounds.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Intent action to start the service.
     */
    public static final String ACTION_START =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.START";

    /**
     * Action to save the cache file. After saving completes,
     * {@linkplain #ACTION_SAVED} is broadcast.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.SAVE_CACHE";

    /**
     * Action to load the cache file. After loading completes,
     * {@linkplain #ACTION_LOADED} is broadcast.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.LOAD_CACHE";

    /**
     * Prefix of the preference keys marking cache files as not found.
     */
    private static final String NOT_FOUND = "notfound_";

    /**
     * Action for setting a cache item. Not handled.
     */
    public static final String ACTION_SET_ITEM =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.SET_ITEM";

    /**
     * Action to begin download of a given file.
     */
    public static final String ACTION_DOWNLOAD =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD";

    /**
     * Intent action sent to delete a file from the cache.
     */
    public static final String ACTION_DELETE =
            "com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE";

    /**
     * Broadcast receiver that is notified of messages for audio downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Every branch ignores empty keys. Results for another cache file are applied to the
         * current map only when it holds the same key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache file the download was requested for.
            String cacheFileName = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.AUDIO_CACHE_FILENAME");

            // Check whether file is the one in use currently.
            boolean sameFile = cacheFileName != null && cacheFileName.equals(currentFile);
            if ("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
                if (originalURI != null && originalURI.length() > 0
                        && (sameFile || cache.containsItem(originalURI))) {
                    String localPath = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH");
                    cache.setStatus(originalURI, CacheItem.CacheState.DOWNLOADING);

                    // Add to pending downloads to track.
                    addPendingDownload(originalURI);

                    // Notify listeners of downloading status.
                    Intent broadcast = new Intent();
                    broadcast.setAction(AudioCacheService.ACTION_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", originalURI);
                    broadcast.putExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
                if (originalURI != null && originalURI.length() > 0) {
                    if (sameFile || cache.containsItem(originalURI)) {
                        String localPath = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH");
                        cache.setDownloaded(originalURI, true);
                        cache.setStatus(originalURI, CacheItem.CacheState.DOWNLOADED);

                        // Start playback if requested.
                        boolean autoplay = intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // Sent after the item is marked downloaded, so playback finds
                                    // the item already marked downloaded in the cache.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Playback intent no longer valid; ignore.
                                }
                            }
                        }

                        // Remove download from pending status.
                        boolean pendingDownload = sameFile || isPending(originalURI);
                        removePendingDownload(originalURI);

                        // Broadcast before onDownloadFinished, which may start a save and leave
                        // foreground.
                        broadcastDownloaded(originalURI, localPath);

                        if (pendingDownload) {
                            onDownloadFinished();
                        }
                    }

                    // Also runs when the current map held the key, so one download can be reported
                    // twice: here, and again when AudioCacheUpdater reports SAVED.
                    if (!sameFile) {
                        // Record the download in the cache file it was requested for.
                        String localPath = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH");
                        startUpdater(cacheFileName, originalURI, localPath, intent);
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
                if (originalURI != null && originalURI.length() > 0
                        && (sameFile || cache.containsItem(originalURI))) {
                    long progressBytes = intent.getLongExtra("com.cyritix.coolestnotificationsounds.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.cyritix.coolestnotificationsounds.extra.TOTAL_BYTES", 0L);

                    // Show file name and progress in the download notification.
                    String path = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.TO_PATH");
                    String baseName = path != null
                            ? baseName(path)
                            : "";
                    NotificationCompat.Builder builder
                            = getNotificationBuilder()
                            .setContentText(baseName)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification in place instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
                if (originalURI != null && originalURI.length() > 0
                        && (sameFile || cache.containsItem(originalURI))) {
                    cache.setStatus(originalURI, CacheItem.CacheState.CANCELLED);
                    // Checked before the key is removed, as in the DOWNLOADED branch: once the key
                    // leaves the set, isPending no longer reports it.
                    if (sameFile || isPending(originalURI)) {
                        removePendingDownload(originalURI);
                        onDownloadFinished();
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI");
                if (originalURI != null && originalURI.length() > 0
                        && (sameFile || cache.containsItem(originalURI))) {
                    // The status is set before the broadcasts, so listeners that read the item see
                    // ERROR.
                    cache.setStatus(originalURI, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Notify listeners that an error has occurred
                        Intent broadcast = new Intent();
                        broadcast.setAction(AudioCacheService.ACTION_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.cyritix.coolestnotificationsounds.extra.FILE", originalURI);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Notify listeners that an error has occurred (generic)
                        broadcastError();
                    }

                    // Same order as for cancellation: the pending check comes first, then the key
                    // is removed and the foreground count is released.
                    if (sameFile || isPending(originalURI)) {
                        removePendingDownload(originalURI);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for results of {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results for a file other than savingFile are ignored, so a replaced save does
                // not move lastSaveTime.
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // The start time, not the completion time, is what hasUnsavedChanges compares
                    // against, so changes made while the save ran still count as unsaved.
                    lastSaveTime = savingStartTime;

                    // Tell listeners that the save has completed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, cacheFileName);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file that waited for the save.
                        loadFile(pendingFile);
                        // Cleared even if loadFile dropped the file because it was already
                        // loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // lastSaveTime is not moved, so the changes still count as unsaved and a later
                    // save-if-changed writes them.
                    broadcastCancelled(cacheFileName);

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file that waited for the save.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(savingFile)) {
                    // As with cancellation, lastSaveTime is not moved, so the changes still count
                    // as unsaved.
                    broadcastError();

                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // Load the file that waited for the save.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for results of {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // Merge results are handled without checking loadingFile, because requestMerge
                    // does not set it. loadingFile is left unchanged.
                    if (intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = mergeCache(cacheFileName);
                        if (mergedAndDeleted) {
                            // Tell listeners that cache has been loaded and merged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFile)) {
                        // Switch to the loaded map, keeping the current contents.
                        switchCache(cacheFileName, true);
                        // The pending file has just finished loading, so it must not be loaded
                        // again after a save.
                        if (cacheFileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Tell listeners that cache has been loaded.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastCancelled(cacheFileName);
                    loadingFile = "";
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.MERGE_AND_DELETE", false)) {
                    // Marked so requestMerge does not ask for this file again. Load errors during
                    // a merge are not reported, as the ERROR branch shows.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.MERGE_AND_DELETE", false)
                        && cacheFileName != null
                        && cacheFileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver for results of {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.KEY");
                if (originalURI != null && originalURI.length() > 0) {
                    String localPath = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.PATH");

                    // If requested, send play message.
                    boolean autoplay =
                            intent.getBooleanExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent =
                                intent.getParcelableExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do. Fall through.
                            }
                        }
                    }

                    // Downloaded is broadcast either way. Only keys that are still pending release
                    // the foreground count.
                    if (isPending(originalURI)) {
                        removePendingDownload(originalURI);
                        broadcastDownloaded(originalURI, localPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(originalURI, localPath);
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Make sure file is not marked as pending download.
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.KEY");
                if (originalURI != null && originalURI.length() > 0) {
                    // Only bookkeeping here. No broadcast is sent for a cancelled or failed
                    // update.
                    if (isPending(originalURI)) {
                        removePendingDownload(originalURI);
                        onDownloadFinished();
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Make sure file is not marked as pending download.
                String originalURI = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.KEY");
                if (originalURI != null && originalURI.length() > 0) {
                    if (isPending(originalURI)) {
                        removePendingDownload(originalURI);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Merges the current cache into the registered map of another cache file,
     * makes that map current under the current file name, deletes the other
     * file from disk and marks it as not found.
     *
     * @param cacheFileName name of the loaded cache file.
     * @return true if a registered map was found and merged.
     */
    private boolean mergeCache(String cacheFileName) {
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && !cacheFileName.equals(currentFile)
        ) {
            // Only a map already registered under this name is merged. If there is none, this
            // returns false, and the file is neither deleted nor marked.
            AudioCacheMap newCache = AudioCacheService.getCache(cacheFileName);
            if (newCache != null) {
                if (newCache != null) {
                    // Attach cache to this service for notifications.
                    newCache.deleteListener = deleteListener;
                    newCache.statusListener = statusListener;

                    // Merge current contents into the loaded map.
                    if (newCache != cache && cache != null) {
                        // The current contents go into the loaded map, which then replaces cache.
                        // How duplicate keys are resolved is up to mergeFrom.
                        newCache.mergeFrom(cache);
                    }
                    cache = newCache;
                    // Registered under the current file's name, so a later save of currentFile
                    // writes the merged map.
                    AudioCacheService.putCache(currentFile, cache);
                }

                // Remove the merged file from disk.
                File cachedFile = getFileStreamPath(cacheFileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String curPath = cachedFile.getAbsolutePath();
                if (cachedFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Ignore result.
                        }
                    });
                    // Deletion is asynchronous and its result is ignored. The mark below is set
                    // whether or not the deletion succeeds.
                    deleteTask.execute(new String[]{curPath});
                }
                markNotFound(AudioCacheService.this, cacheFileName);
                if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
                    // Dropped from the registry, so getCache no longer returns the merged map
                    // under its old name.
                    caches.remove(cacheFileName);
                }
                return true;
            }
        }
        return false;
    }

}
