package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio45468, the bells: its jobs (ScreenTestBase) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class Audio45468Test extends ScreenTestBase<Audio45468> {

    @Override
    protected Class<Audio45468> screen() {
        return Audio45468.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45468_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45468_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45468_PlaylistManager.readStatus(app);
    }

    @Override
    protected int lookupFailedMessage() {
        return R.string.error_audio_file_not_found;
    }

    @Test
    public void itsCacheSyncRunsOnceTheCacheServiceIsBound() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setDownloaded("bell_low.wav", true);
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            open();
            for (int i = 0; i < 100 && shared.isDownloaded("bell_low.wav"); ++i) {
                Thread.sleep(20);
                settle();
            }
            // Its copy is not on disk, so the sync marks it as not downloaded.
            assertFalse(shared.isDownloaded("bell_low.wav"));
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }
}
