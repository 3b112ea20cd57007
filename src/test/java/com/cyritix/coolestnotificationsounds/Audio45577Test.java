package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void itsBoundCacheIsSyncedAndCancelsADownload() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setDownloaded("chime_up.wav", true);
        shared.setStatus("chime_down.wav", CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            open();
            for (int i = 0; i < 100 && shared.isDownloaded("chime_up.wav"); ++i) {
                Thread.sleep(20);
                settle();
            }
            // Its copy is not on disk, so the sync marks it as not downloaded.
            assertFalse(shared.isDownloaded("chime_up.wav"));

            // Group 13 cancels the sound's download.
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
    public void anExpandedPlaylistKeepsItsIdNameAndSeedFields() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder("Audio45577/playlist_1", "Chimes");
        seed.folder = "chimes";
        seed.mimeType = "audio/wav";
        seed.extension = "wav";
        seed.className = Audio45577.class.getName();
        handOver(seed.build());
        String extra = P + "PlaylistManager.extra.";
        run(new Intent(P + "Audio45577.PlaylistManager.action.EXPAND").setClass(app, Audio45577_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio45577_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio45577_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio45577_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio45577_track_types));
        Playlist expanded = handedBack();
        assertEquals(PlaylistStatus.EXPANDED, managerStatus());
        assertEquals(3, expanded.size());
        assertEquals(Arrays.asList("Audio45577/playlist_1", "Chimes", "chimes", "audio/wav", "wav",
                Audio45577.class.getName()), Arrays.asList(expanded.id, expanded.name, expanded.folder,
                expanded.mimeType, expanded.extension, expanded.className));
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
        for (int i = 0; i < 250 && toast() == null; ++i) {
            Thread.sleep(20);
            settle();
        }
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
