/*
 * Runs the shared ScreenTestBase checks on Audio45577 through its playlist manager's static calls.
 * It adds two tests: cancelling a queued download from the context menu, and the shared
 * live-stream info check.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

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
        // The map is registered with AudioCacheService under audio_cache.dat before the screen
        // opens, so the screen sees chime_down.wav as queued.
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setStatus("chime_down.wav", CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            open();
            ContextMenu menu = new ContextMenuBuilder(activity);
            // Context-menu group 13, item 1 is the cancel action; the next started service must be
            // a FileDownloader CANCEL naming the same file.
            activity.onContextItemSelected(menu.add(13, 1, 0, "cancel"));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals("chime_down.wav", cancel.getStringExtra(P + "extra.FROM_URI"));
        } finally {
            // Clearing the shared entry keeps the queued state out of later tests even when an
            // assertion fails.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void aLiveStreamsTrackInfoComesFromItsStatusPage() throws Exception {
        // The action passed in stores the same stream in lastFailedUrl, which makes the screen
        // show a stream's info from its item without a lookup.
        liveStreamInfoComesFromItsStatusPage(STREAM, () -> activity.lastFailedUrl = STREAM);
    }
}
