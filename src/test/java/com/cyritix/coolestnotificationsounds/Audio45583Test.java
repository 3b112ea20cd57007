/*
 * Runs the shared screen tests of ScreenTestBase against Audio45583 and adds two checks of its
 * own. The base's hand-over hooks are wired to Audio45583_PlaylistManager's static current
 * playlist and status. showStreams drives the manager through a SAVE and then a LOAD of a
 * two-stream playlist, so the open screen lists it. The stream test looks up track info for a
 * reachable and an unreachable stream, then restarts the screen with a saved state that marks the
 * live stream as failed before. The second test feeds the manager a file that is not a playlist
 * and reads back its status.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio45583, the melodies: its jobs (ScreenTestBase) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio45583Test extends ScreenTestBase<Audio45583> {

    /**
     * The file the streams playlist is saved to and loaded from, in the app's files directory. The
     * SAVE and LOAD requests in showStreams share it, so the load reads what the save wrote.
     */
    private static final String FILE = "Audio45583_playlist.json";
    /**
     * A stream on the SoundServer started by ScreenTestBase on port 8765; its lookup succeeds
     * while server.setStreamOnline(true) holds.
     */
    private static final String LIVE = "http://127.0.0.1:8765/stream";
    /**
     * A stream whose lookup the test expects to fail, ending in the unable_to_get_track_info
     * toast.
     */
    private static final String DEAD = "http://127.0.0.1:1/stream";

    @Override
    protected Class<Audio45583> screen() {
        return Audio45583.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45583_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45583_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45583_PlaylistManager.readStatus(app);
    }

    /** Has the manager save two live streams and load them back, which the screen then shows. */
    private void showStreams() {
        // Both entries have type stream, which the track-info lookup treats as live.
        Playlist.PlaylistBuilder streams = new Playlist.PlaylistBuilder("Audio45583/playlist_5", "Streams");
        streams.addTracks(new String[]{LIVE, DEAD}, new String[]{"Live", "Dead"},
                new String[]{"On the air.", "Off the air."}, new String[]{"stream", "stream"});
        handOver(streams.build());
        // SAVE writes the playlist handed over just above into FILE. It must run before the LOAD
        // below, which would otherwise find no file.
        run(new Intent(Audio45583_PlaylistManager.ACTION_SAVE).setClass(app, Audio45583_PlaylistManager.class)
                .putExtra(Audio45583_PlaylistManager.EXTRA_FILENAME, FILE));
        run(Audio45583_PlaylistManager.createLoadIntent(app, FILE));
        // settle lets the screen take in the manager's loaded playlist and lays the list out, so
        // the adapter count reflects it.
        settle();
        assertEquals(2, recycler().getAdapter().getItemCount());
    }

    @Test
    public void aLiveStreamsTrackInfoComesFromItsHostUnlessItsLookupFailedBefore() throws Exception {
        server.setStreamOnline(true);
        open();
        showStreams();
        // Group 6 of the row's context menu opens the track-info dialog (id 2). The lookup runs in
        // the background, so awaitTrackInfo polls until the dialog's title is shown.
        selectContextItem(0, 6);
        awaitTrackInfo();
        String line = System.getProperty("line.separator");
        // The title view holds the track title, a blank line and what the host reports, here ping.
        assertEquals("Live" + line + line + "ping", trackInfoText(R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online),
                trackInfoText(R.id.shoutcast_text).split(line)[0]);
        activity.dismissDialog(2);

        // The second row points at DEAD: the lookup fails, a toast reports it and no dialog with
        // id 3 is made.
        selectContextItem(1, 6);
        awaitToast();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(activity).getDialogById(3));

        // A stream stored as failed (kept across a restart) is not looked up again.
        controller.pause().stop().destroy();
        // setup(state) hands this bundle to the new screen as its saved instance state, so LIVE is
        // seen under LastBad7Html as a stream whose lookup failed before.
        Bundle state = new Bundle();
        state.putString("LastBad7Html", LIVE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen());
        controller = Robolectric.buildActivity(Audio45583.class, launcher).setup(state);
        activity = controller.get();
        showStreams();
        selectContextItem(0, 6);
        // With no lookup, the title is the bare track title, the shoutcast view is hidden
        // (trackInfoText gives an empty string) and the description is shown.
        assertEquals("Live", trackInfoText(R.id.title_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
        assertEquals("On the air.", trackInfoText(R.id.description_text));
    }

    @Test
    public void itsPlaylistManagerReportsAnUnreadableFileAsAnErrorLoading() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "unreadable.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        run(Audio45583_PlaylistManager.createLoadIntent(app, "unreadable.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, managerStatus());
    }
}
