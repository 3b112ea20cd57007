/*
 * Plugs Audio45468 into the shared ScreenTestBase checks by naming the activity class and its
 * playlist manager's static hand-over, read-back and status calls. It adds no tests of its own,
 * only the message to expect when a track lookup fails.
 */
package com.cyritix.coolestnotificationsounds;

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

}
