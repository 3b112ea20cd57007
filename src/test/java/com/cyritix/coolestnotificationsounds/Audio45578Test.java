/*
 * Runs the shared ScreenTestBase checks on Audio45578 and adds two tests that need remote items.
 * openWithRemoteSounds puts a reachable stream, an unreachable one and a remote sound into the
 * service's playlist before the screen opens. One test walks the three track-info outcomes for
 * streams. The other follows a download-and-play request to the playlist id it carries.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio45578, the beeps: its jobs (ScreenTestBase) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio45578Test extends ScreenTestBase<Audio45578> {

    /**
     * The id the playlist is built with, which the autoplay intent must name.
     */
    private static final String ID = "Audio45578/playlist_2";
    private static final String LIVE = "http://127.0.0.1:8765/stream";
    /**
     * Port 1 is one where the test expects no server, so the status lookup for this stream fails.
     */
    private static final String DOWN = "http://127.0.0.1:1/stream";

    @Override
    protected Class<Audio45578> screen() {
        return Audio45578.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45578_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45578_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45578_PlaylistManager.readStatus(app);
    }

    /** Opens the screen while the service holds its playlist with two streams and a remote sound. */
    private void openWithRemoteSounds() {
        // The four arrays run in parallel: item 0 is the live stream, 1 the unreachable stream, 2
        // the remote sound.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder(ID, null).addTracks(
                new String[]{LIVE, DOWN, "http://127.0.0.1:8765/sounds/pop.wav"},
                new String[]{"Live", "Down", "Pop"}, new String[]{"On air.", "Off air.", "A pop."},
                new String[]{"stream", "stream", "remote"}).build());
        open();
    }

    @Test
    public void aStreamShowsItsStatusAFailedOneTheToastAndAMarkedOneNoLookup() throws Exception {
        openWithRemoteSounds();
        // Context item 6 opens track info; for the live stream the title line adds the playing
        // title, ping, after a blank line.
        selectContextItem(0, 6);
        awaitTrackInfo();
        String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "ping", trackInfoText(R.id.title_text));
        assertTrue(trackInfoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // The unreachable stream gives the failure toast and leaves no dialog 3 showing.
        selectContextItem(1, 6);
        awaitToast();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(activity).getDialogById(3));

        // A stream stored as failed is shown from its item alone, with no lookup.
        ShadowToast.reset();
        activity.lastFailedUrl = DOWN;
        // No await is needed here: without a lookup the dialog is filled at once, and the toast
        // cleared just before must stay empty.
        selectContextItem(1, 6);
        assertEquals("Down", trackInfoText(R.id.title_text));
        assertEquals("Off air.", trackInfoText(R.id.description_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
        assertNull(toast());
    }

    @Test
    public void downloadAndPlayNamesThePlaylistByItsId() {
        openWithRemoteSounds();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onContextItemSelected(menu.add(11, 2, 0, "download and play"));
        // Services started by the menu action are drained in order until the FileDownloader one;
        // any other started services are skipped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                PendingIntent play = started.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
                assertEquals(ID, shadowOf(play).getSavedIntent().getStringExtra(P + "extra.PLAYLIST_ID"));
                return;
            }
        }
        // Reached only when no FileDownloader start was recorded.
        throw new AssertionError("No download was started");
    }

}
