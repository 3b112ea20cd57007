/*
 * Drives Audio45580 against a local SoundServer on port 8765 that serves the sounds, a status page
 * and a feed, so every remote path runs over real HTTP. The run override logs each
 * playlist-manager request before the base runs it, which lets the first tests assert the exact
 * order of LOAD, EXPAND and SAVE. The server field is shared with the base. The track-info test
 * stops the server and always starts a fresh online one on the same port and folder before it
 * ends. Several base jobs are overridden because a remote sound or a stream changes what they must
 * show.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import soundserver.SoundServer;

/**
 * Audio45580, the online sounds: an asset, a remote sound, a live stream and a podcast feed on the
 * stand-in server, whose list its playlist manager expands. Its jobs (ScreenTestBase, adapted where
 * a remote sound changes what they show), its remote jobs and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio45580Test extends ScreenTestBase<Audio45580> {

    /**
     * The remote sound's URL; once downloaded, its last segment is the file name expected for the
     * notification default.
     */
    private static final String PING = "http://127.0.0.1:8765/sounds/ping.wav";
    /**
     * The live stream's URL, also the value restored under LastBad7Html and expected at the end of
     * the share text.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    /** The last word of each playlist-manager request the screen started, in order. */
    private final List<String> managerRequests = new ArrayList<>();

    @Override
    protected Class<Audio45580> screen() {
        return Audio45580.class;
    }

    @Override
    protected void handOver(Playlist playlist) {
        Audio45580_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist handedBack() {
        return Audio45580_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        return Audio45580_PlaylistManager.readStatus(app);
    }

    /** The asset, the remote sound and the live stream, then the feed's episodes. */
    @Override
    protected List<String> expectedTitles() {
        // shownTitles is compared as a list, so the feed's three episodes must follow the three
        // fixed items in this order.
        return Arrays.asList("Drop", "Ping", "Live stream", "ping", "pop", "whistle");
    }

    @Override
    protected void run(Intent intent) {
        // Only intents addressed to a class whose name ends in _PlaylistManager are logged; every
        // intent still goes on to the base run.
        if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
            // Keeps the text after the last dot, e.g. an action ending in action.EXPAND is logged
            // as EXPAND.
            managerRequests.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        super.run(intent);
    }

    @Test
    public void theListLoadsThroughItsManagerWhichExpandsTheFeedOnlyWithoutAFreshFile() {
        open();
        // With no fresh file yet, the load is followed by an EXPAND of the feed, and the manager
        // ends in SAVED.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerRequests);
        assertEquals(expectedTitles(), shownTitles());
        assertEquals(PlaylistStatus.SAVED, managerStatus());

        managerRequests.clear();
        // Destroying the screen and opening it again exercises the path where the expanded file
        // already exists.
        controller.pause().stop().destroy();
        open();
        // The file saved after the expansion is fresh: it is shown as it is, and saved again.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerRequests);
        assertEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void theRefreshItemExpandsTheFeedAgainWithItsSpinner() {
        open();
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = actionBar.getMenu().findItem(R.id.refresh);
        Playlist expanded = handedBack();
        // Refresh expands the item's action view as a spinner while the manager works; settle lets
        // the request finish and collapse it.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // A new playlist object shows the feed was expanded again, while its titles stay the same.
        assertNotSame(expanded, handedBack());
        assertEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void theRemoteSoundAndTheLiveStreamPlayByUrl() {
        open();
        SoundboardService service = audio.get();
        // Both the remote sound and the live stream make the service stream rather than open an
        // asset, and its current item carries the tapped row's URL.
        tap(1);
        assertTrue(service.isStreaming());
        assertEquals(PING, service.getCurrentItem().url);
        tap(2);
        assertTrue(service.isStreaming());
        assertEquals(STREAM, service.getCurrentItem().url);
    }

    @Test
    public void theLiveStreamsTrackInfoShowsItsShoutcastStatusAndAToastWhenItCannotBeRead() throws Exception {
        open();
        // Row 2 is the live stream; context item 6 starts a track-info lookup against its status
        // page.
        selectContextItem(2, 6);
        awaitTrackInfo();
        String br = System.getProperty("line.separator");
        // The stand-in streams its first sound, ping.wav (8 kHz, 8 bit: 64 kbps), to no listener.
        assertEquals("Live stream" + br + br + "ping", trackInfoText(R.id.title_text));
        // The status page reports zero listeners, a maximum of 32 and 64 kbps, so the lines read
        // online, 0 and 0 for current listeners, 0 peak, 32 max and the bitrate.
        assertEquals(app.getString(R.string.metadata_status_online) + br
                + app.getString(R.string.metadata_current_listeners, 0, 0) + br
                + app.getString(R.string.metadata_peak_listeners, 0) + br
                + app.getString(R.string.metadata_max_listeners, 32) + br
                + app.getString(R.string.metadata_bitrate, 64), trackInfoText(R.id.shoutcast_text));
        assertEquals("A live stream of sounds.", trackInfoText(R.id.description_text));
        // Dismissed and removed so the next show creates dialog 2 again and fills it from the new
        // lookup.
        activity.dismissDialog(2);
        // Robolectric prepares a managed dialog only when it creates it; the platform, on every show.
        activity.removeDialog(2);

        try {
            // Taken offline, the server still answers, so the lookup succeeds and only the status
            // line changes.
            server.setStreamOnline(false);
            selectContextItem(2, 6);
            awaitTrackInfo();
            assertTrue(trackInfoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_offline) + br));
            activity.dismissDialog(2);

            // With the server stopped the lookup fails: the toast shows and no progress dialog 3
            // remains.
            server.stop();
            ShadowToast.reset();
            selectContextItem(2, 6);
            awaitToast();
            assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
            assertNull(shadowOf(activity).getDialogById(3));
        } finally {
            // A fresh stand-in, online, for the tests that follow.
            server.stop();
            // Reassigns the shared field so later tests use the new server.
            server = SoundServer.start(8765, new File("stubs/server/sounds"));
        }
    }

    @Test
    public void aStreamWhoseStatusPageFailedBeforeShowsItsInfoWithoutALookup() {
        Bundle saved = new Bundle();
        // The saved-state key LastBad7Html holds the stream's URL, so restoring it marks the
        // stream as failed before any lookup.
        saved.putString("LastBad7Html", STREAM);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen());
        controller = Robolectric.buildActivity(screen(), launcher).setup(saved);
        activity = controller.get();
        settle();
        selectContextItem(2, 6);
        // The fields are filled from the item alone, so no await is needed and the status text is
        // empty.
        assertEquals("Live stream", trackInfoText(R.id.title_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
        assertEquals("A live stream of sounds.", trackInfoText(R.id.description_text));
    }

    /** The asset's tags are being read when the screen turns, before its list is back from its manager. */
    @Test
    public void aRotationWhileAnAssetsTrackInfoIsReadBeforeTheListIsBack() {
        open();
        // Sets up a lookup still pending for the asset at the moment the activity is recreated.
        activity.pendingTrackItem = new AudioItem("online_drop.wav", "Drop", null, AudioItem.Type.ASSET);
        controller.recreate();
        activity = controller.get();
        // The platform shows the progress dialog again; Robolectric leaves that out.
        activity.showDialog(3);
        settle();
        // After the rotation the progress dialog must be gone and the full list shown.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(expectedTitles(), shownTitles());
    }

    /** A remote sound is downloaded to be set; a live stream cannot be set. */
    @Override
    @Test
    public void setsASoundAsRingtoneNotificationAndAlarm() {
        // With WRITE_SETTINGS refused, choosing ringtone on the asset shows a dialog whose
        // positive button must start the system write-settings screen for a result.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        selectContextItem(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the settings screen returns OK, the screen moves on to ask
        // for storage permission.
        shadowOf(activity).receiveResult(settings, AppCompatActivity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with request code 1, the code the screen handles for this
        // request; settle then lets the copy run.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        // Context item 1 is ringtone: the asset's file name ends the media-store path of the new
        // default.
        assertEquals("online_drop.wav", defaultSoundFile(RingtoneManager.TYPE_RINGTONE));

        // Context items 2 and 3 are notification and alarm; the remote sound is downloaded and
        // keeps its URL's last segment, ping.wav.
        selectContextItem(1, 2);
        assertEquals("ping.wav", defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION));
        // A live stream cannot be copied, so the alarm request only toasts, naming the alarm
        // sound, and leaves no alarm default.
        selectContextItem(2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private String defaultSoundFile(int type) {
        // Maps the default's URI back to a path through MediaStore.paths and keeps what follows
        // the last slash, e.g. a path ending in Notifications/ping.wav gives ping.wav.
        String path = MediaStore.paths.get(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The share text of a remote sound ends with its URL. */
    @Override
    @Test
    public void sharesASoundAndWhatIsPlaying() {
        open();
        // Context item 4 shares a row; for the remote sound the URL sits inside the formatted
        // text, after the title.
        selectContextItem(1, 4);
        assertEquals(app.getString(R.string.listening_to, "Ping " + PING),
                nextActivity().getStringExtra(Intent.EXTRA_TEXT));

        tap(2);
        selectMenuItem(R.id.share);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // When sharing what is playing, the stream's URL is appended after the formatted text
        // instead of being passed into it.
        assertEquals(app.getString(R.string.listening_to, "Live stream") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Its asset is the sound whose lookup can fail: when its file cannot be opened. */
    @Override
    @Test
    public void showsTrackInfoAndAToastWhenTheLookupFails() throws Exception {
        open();
        // tag gives the asset an artist, album and year, which the successful lookup must then
        // show.
        tag("online_drop.wav", "The Artist", "The Album", "2001");
        selectContextItem(0, 6);
        awaitTrackInfo();
        assertEquals("Drop", trackInfoText(R.id.title_text));
        assertEquals("The Artist", trackInfoText(R.id.artist_text));
        assertEquals("2001", trackInfoText(R.id.year_text));
        activity.dismissDialog(2);

        tap(0);
        // The service's playlist folder is set to missing, so the asset is looked for under
        // missing/ and cannot be opened.
        audio.get().getPlaylist().folder = "missing";
        selectContextItem(0, 6);
        // The failure is reported at once, with the toast and no progress dialog left showing.
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    /** Its list arrives after the cache service connects, so the sync runs on its next start. */
    @Override
    @Test
    public void itsCacheSyncRunsOnceTheCacheServiceIsBoundAndItIsUnboundOnStop() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(16, null);
        // Two entries: the remote sound marked downloaded, and the asset with an offline copy kept
        // by keepOfflineCopy.
        shared.setDownloaded(PING, true);
        keepOfflineCopy(shared, "online_drop.wav");
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            open();
            // Stopping and restarting gives the second start, on which the sync can see the loaded
            // list.
            controller.pause().stop().restart().resume();
            // Polls up to 100 times, 20 ms apart (about two seconds), until the sync clears the
            // remote sound's flag; the assertion below fails if it never does.
            for (int i = 0; i < 100 && shared.isDownloaded(PING); ++i) {
                Thread.sleep(20);
                settle();
            }
            // Its copy is not on disk, so the sync marks it as not downloaded; the asset's is.
            assertFalse(shared.isDownloaded(PING));
            assertTrue(shared.isDownloaded("online_drop.wav"));
        } finally {
            // Clears the shared cache even when an assertion fails, so later tests start without
            // it.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }
}
