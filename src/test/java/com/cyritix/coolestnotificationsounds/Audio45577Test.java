package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio45577, the chimes: its jobs (ScreenTestBase) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio45577Test extends ScreenTestBase<Audio45577> {

    private static final String STREAM = "http://127.0.0.1:8765/stream";

    @Override
    protected Class<Audio45577> screen() {
        return Audio45577.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45577_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45577_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45577_PlaylistManager.getStatus(app);
    }

    @Test
    public void group13CancelsTheSoundsDownload() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setStatus("chime_down.wav", CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            open();
            ContextMenu menu = new ContextMenuBuilder(activity);
            activity.onContextItemSelected(menu.add(13, 1, 0, "cancel"));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals("chime_down.wav", cancel.getStringExtra(P + "extra.FROM_URI"));
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aLiveStreamsTrackInfoComesFromItsStatusPage() throws Exception {
        open();
        Playlist.PlaylistBuilder streams = new Playlist.PlaylistBuilder("Audio45577/playlist_1", null);
        streams.addTracks(new String[]{STREAM, "http://127.0.0.1:1/stream"}, new String[]{"Live", "Gone"},
                new String[]{"A live stream.", "A stream whose host is gone."}, new String[]{"stream", "stream"});
        handOver(streams.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                P + "Audio45577.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        settle();
        assertEquals(Arrays.asList("Live", "Gone"), shownTitles());

        selectContextItem(0, 6);
        awaitTrackInfo();
        String separator = System.getProperty("line.separator");
        assertEquals("Live" + separator + separator + "ping", trackInfoText(R.id.title_text));
        assertTrue(trackInfoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        activity.removeDialog(2);

        // A failed lookup ends in a toast.
        selectContextItem(1, 6);
        awaitToast();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(activity).getDialogById(3));

        // A stream whose status page failed before is not looked up again: title and description only.
        activity.lastBadHtml = STREAM;
        selectContextItem(0, 6);
        assertEquals("Live", trackInfoText(R.id.title_text));
        assertEquals("A live stream.", trackInfoText(R.id.description_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
    }
}
