/*
 * Downloads one URI per request on the shared serial worker. The response streams into TO_PATH
 * plus TEMP_SUFFIX, and only a complete, uncancelled download is renamed to TO_PATH. The main
 * thread keeps two concurrent sets: active holds the URIs queued or running, and cancelled holds
 * those asked to stop. The worker checks cancelled before starting and after each chunk, and both
 * sets are cleared on the main thread when a job ends. Every outcome is sent as a local broadcast
 * that echoes the request's identifying extras.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, through the temporary path
 * {@link AudioCacheMap#createTempPath(String)} gives, one download at a time. Started with no
 * action to download, with {@link #ACTION_CANCEL} to cancel a download of FROM_URI. Reports by
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR, each echoing
 * AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH.
 */
public class FileDownloader extends CacheWorkerService {

    public static final String ACTION_CANCEL = "com.cyritix.coolestnotificationsounds.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.cyritix.coolestnotificationsounds.FileDownloader.broadcast.";

    /** Milliseconds between PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL = 250;

    /** URIs queued or downloading; changed on the main thread. */
    private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Active URIs whose download is to stop. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel only flags an active URI. The running or queued job notices the flag and sends
        // CANCELLED itself.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (active.contains(uri)) {
                cancelled.add(uri);
            } else {
                // Nothing to stop: the download is already over or never reached this service.
                broadcast(result("CANCELLED", intent));
                // A cancel may be the only thing that started this service, so the service stops
                // when no job is pending.
                if (isIdle()) {
                    stopSelf();
                }
            }
        } else {
            // The URI is added before queueing, so a cancel that arrives while the job waits is
            // still caught.
            active.add(uri);
            runJob(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent, uri);
                    } finally {
                        // The entries are removed on the main thread after the job, so a later
                        // request for the same URI starts clean.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                active.remove(uri);
                                cancelled.remove(uri);
                            }
                        });
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    /**
     * Worker thread.
     */
    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File to = new File(toPath);
        // The bytes go to a separate temporary file, so TO_PATH never holds a partial download.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        // This handles a cancel that came in while the job was still queued.
        if (cancelled.contains(uri)) {
            broadcast(result("CANCELLED", request));
            return;
        }
        // An existing file counts as already downloaded unless OVERWRITE is set.
        if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(downloaded(request));
            return;
        }
        broadcast(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 is reported as an error, and nothing is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(error(request, "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the MIME part before any ";" is compared, trimmed and lower-cased. For example,
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast(error(request, "Unacceptable content type " + type));
                return;
            }
            // getContentLength returns -1 when the length is unknown, which is why it is clamped
            // to 0 below.
            long total = connection.getContentLength();
            long count = 0;
            long lastReport = 0;
            // try-with-resources closes both streams before the rename or delete that follows.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The flag is checked before writing, so no more data is stored once a cancel
                    // is seen.
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                    // nanoTime is converted to milliseconds; unlike wall-clock time it does not
                    // jump when the clock is changed.
                    long now = System.nanoTime() / 1000000;
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        // TOTAL_BYTES is 0 when the server sends no length.
                        broadcast(result("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", count)
                                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0L)));
                    }
                }
            }
            // A cancelled download leaves no temporary file behind.
            if (cancelled.contains(uri)) {
                temp.delete();
                broadcast(result("CANCELLED", request));
            } else if (temp.renameTo(to)) {
                broadcast(downloaded(request));
            } else {
                temp.delete();
                broadcast(error(request, "Unable to move the download to " + toPath));
            }
        } catch (IOException e) {
            // Network and disk failures both end here, and any partial temp file is removed.
            temp.delete();
            broadcast(error(request, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast echoing the request's AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH.
     */
    private static Intent result(String what, Intent request) {
        // Every reply echoes the request's AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH, so a
        // receiver can match it to its own request.
        return new Intent(BROADCAST + what)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
    }

    private static Intent downloaded(Intent request) {
        // AUTOPLAY and AUTOPLAY_INTENT are passed on with DOWNLOADED, so the receiver can act on
        // them once the file is in place.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        return result("DOWNLOADED", request)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
    }

    private static Intent error(Intent request, String message) {
        return result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message);
    }
}
