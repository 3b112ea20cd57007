/*
 * Runs the shared ScreenTestBase checks on Audio45579 and adds two tests: the live-stream info
 * check, and a race in which the playlist manager is destroyed in the middle of a load. That test
 * saves a real playlist, then replays its bytes through a named pipe so the read blocks at a known
 * point. It records every status written to the manager's preferences and every reply the manager
 * broadcasts.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio45579, the alerts: its jobs (ScreenTestBase) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio45579Test extends ScreenTestBase<Audio45579> {

    private static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * Prefix of the manager's actions and replies; the receiver strips it to keep just
     * broadcast.ERROR and the like.
     */
    private static final String MANAGER = P + "Audio45579.PlaylistManager.";

    @Override
    protected Class<Audio45579> screen() {
        return Audio45579.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45579_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45579_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45579_PlaylistManager.readStatus(app);
    }

    /**
     * The manager is destroyed while it reads a saved playlist (a pipe, so the read waits for it):
     * its loader is cancelled, and the load ends CANCELLED_LOADING without passing through FRESH.
     */
    @Test
    public void aLoadCancelledWhileReadingIsNotReportedAsLoaded() throws Exception {
        handOver(new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio45579_track_files,
                R.array.Audio45579_track_titles, R.array.Audio45579_track_descriptions,
                R.array.Audio45579_track_types).build());
        // Saving first gives a real playlist file whose bytes the pipe replays, so the interrupted
        // load reads valid content.
        run(new Intent(MANAGER + "action.SAVE").setClass(app, Audio45579_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "saved.json"));
        final byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), "saved.json").toPath());
        final File pipe = new File(app.getFilesDir(), "pipe.json");
        // mkfifo must exist on the machine running the tests; a non-zero exit fails the test here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

        final List<PlaylistStatus> statuses = new ArrayList<>();
        // Each preference change records the status as read back, so the list shows the order of
        // states; a FRESH entry would mean a cancelled load was reported as loaded.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) ->
                statuses.add(Audio45579_PlaylistManager.readStatus(app));
        SharedPreferences prefs = app.getSharedPreferences(P + "Audio45579.PlaylistManager", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        final List<String> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(MANAGER.length()));
            }
        };
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        // An intent matches only if the filter lists all of its categories, so this covers replies
        // sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent load = Audio45579_PlaylistManager.createLoadIntent(app, "pipe.json");
        // The service is created, but its intent is handled by hand below, on this thread, so the
        // pipe controls the timing.
        final Audio45579_PlaylistManager manager =
                Robolectric.buildService(Audio45579_PlaylistManager.class, load).create().get();
        // Opening a pipe for writing blocks until a reader opens it, so onDestroy runs only once
        // the load is inside its read; writing the saved bytes afterwards and closing the pipe
        // lets that read finish instead of waiting forever.
        Thread system = new Thread(() -> {
            // Opening the pipe waits until the load has opened it.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                manager.onDestroy();
                out.write(saved);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        system.start();
        // Runs the load synchronously; it returns once the pipe is closed.
        manager.onHandleIntent(load);
        system.join();
        settle();
        // Cancelled mid-read, the load must go straight from LOADING to CANCELLED_LOADING and
        // broadcast only ERROR, never PLAYLIST_LOADED.
        assertEquals(Arrays.asList(PlaylistStatus.LOADING, PlaylistStatus.CANCELLED_LOADING), statuses);
        assertEquals(Arrays.asList("broadcast.ERROR"), replies);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void aLiveStreamsTrackInfoComesFromItsStatusPage() throws Exception {
        liveStreamInfoComesFromItsStatusPage(STREAM, () -> activity.lastFailedUrl = STREAM);
    }
}
