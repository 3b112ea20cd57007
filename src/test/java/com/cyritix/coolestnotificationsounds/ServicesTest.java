/*
 * Drives the soundboard and ringtone services under Robolectric the way the screens would: each
 * test builds a playlist, sends start-command intents, runs the main looper and then checks the
 * service's state and the local broadcasts it sent. setUp registers one receiver that appends
 * every broadcast to a shared list. It binds AudioCacheService through the shadow application so
 * the soundboard reaches this exact cache instance, and creates the soundboard service; tearDown
 * undoes both. A fake media info provider gives every source a 300 ms length and records each
 * source opened, so tests can run time past a track's end and see which URL or file was played.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback and ringtone services, started and bound as the screens do it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Prefix shared by every action and extra key below; each one is built by appending a suffix,
     * e.g. P + "extra.TRACK_INDEX".
     */
    private static final String P = "com.cyritix.coolestnotificationsounds.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast, in arrival order; only setRingtone clears it, so other tests read
     * it from the start or from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the media info provider each time a player is given a source, so its length counts
     * the prepares.
     */
    private final List<String> sources = new ArrayList<>();
    private ServiceController<AudioCacheService> cache;
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        // The host's part: Robolectric's MediaPlayer plays any source for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source.toString());
            // Duration 300 ms with no preparation delay: a track finishes once the looper advances
            // 300 ms, which is why the tests idle for 400 ms.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        IntentFilter filter = new IntentFilter();
        // One filter covers the four soundboard broadcasts plus the two ringtone-service replies,
        // so a single receiver records them all in order.
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Any bind to AudioCacheService now gets this cache's binder, so entries the tests write
        // into cache.get() are the ones the soundboard sees.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        controller = Robolectric.buildService(SoundboardService.class,
                new Intent(P + "soundboard.action.START").putExtra(P + "extra.PLAYER_TYPE", 1)).create();
        service = controller.get();
        // Binding uses the start intent; idling then runs any work the bind posted. Clearing
        // started services makes getNextStartedService later return only services started by a
        // test.
        service.onBind(controller.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Services are destroyed in reverse order of creation, the soundboard before the cache it
        // is bound to.
        controller.destroy();
        cache.destroy();
    }

    /** The bells of Audio45468, handed to the service as the screens do it. */
    private Playlist bells() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id must differ from "other/playlist_0" so the load test's request counts as one for
        // another playlist.
        builder.id = "test/playlist_0";
        Playlist playlist = builder.fromResources(app, R.array.Audio45468_track_files, R.array.Audio45468_track_titles,
                R.array.Audio45468_track_descriptions, R.array.Audio45468_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 1;
        // With auto-advance off, what follows a finished track is decided by the repeat mode, as
        // aFinishedSoundRepeatsGoesOnOrStopsByRepeatMode relies on.
        service.setAutoAdvance(false);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, SoundboardService.class);
        // A negative index sends no TRACK_INDEX extra; pause, stop, next and previous act on the
        // current track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0, start id 1; idling afterwards delivers posted callbacks and broadcasts before
        // the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the text after the last dot, so P + "broadcast.TRACK_CHANGED" becomes
            // "TRACK_CHANGED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // A state change is replaced by its state extra, e.g. STATE_CHANGED carrying "PLAYING"
            // becomes "PLAYING", so one list shows both events and states in order.
            actions.add("STATE_CHANGED".equals(action) ? intent.getStringExtra(P + "extra.STATE") : action);
        }
        return actions;
    }

    @Test
    public void playPauseResumeAndStopWithTheirBroadcasts() {
        bells();
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Low bell", service.getNowPlayingText());
        assertEquals("bell_low.wav", service.getCurrentItem().url);
        assertTrue(service.getCurrentPosition() >= 0);
        assertEquals(List.of("PREPARING", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "PLAYING"), actions());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Playing the same index after a pause is expected to resume it.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // Only the last two entries are checked, since the earlier ones come from play, pause and
        // resume.
        assertEquals(List.of("STOPPED", "NOW_PLAYING_TEXT_CHANGED"), actions().subList(actions().size() - 2, actions().size()));
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist playlist = bells();
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        // Next at the last track, with the default repeat mode, leaves the index at 2.
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        // With ALL_TRACKS, next from index 2 wraps to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        // Previous from index 0 wraps back to the last track, bell_double.wav.
        assertEquals("bell_double.wav", service.getCurrentItem().url);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        // With repeat off, previous at index 0 stays at 0.
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aFinishedSoundRepeatsGoesOnOrStopsByRepeatMode() {
        Playlist playlist = bells();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 400 ms passes the 300 ms end once; ONE_TRACK replays index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The next end, now under ALL_TRACKS, moves on to index 1.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Under OFF the end of track 1 stops playback and the index stays at 1.
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aLiveStreamPlaysByUrl() {
        service.setPlaylist(new Playlist.PlaylistBuilder("live", "Live").addTracks(
                new String[]{"http://127.0.0.1:8765/stream"}, new String[]{"Live stream"}, new String[]{""},
                new String[]{"stream"}).build());
        send(service.getPlayAction(), 0);
        // A track of type "stream" is expected to play as a stream from its URL.
        assertTrue(service.isStreaming());
        assertEquals("http://127.0.0.1:8765/stream", service.getCurrentItem().url);
        assertEquals("Live stream", service.getNowPlayingText());
    }

    @Test
    public void aRemoteSoundPlaysFromTheCacheWhenItHoldsACopy() throws Exception {
        String url = "http://127.0.0.1:8765/sounds/ping.wav";
        service.setPlaylist(new Playlist.PlaylistBuilder("remote", "Remote").addTracks(new String[]{url},
                new String[]{"Ping"}, new String[]{""}, new String[]{"remote"}).build());
        send(service.getPlayAction(), 0);
        // No cached copy exists yet, so the first play streams the URL.
        assertTrue(service.isStreaming());

        cache.get().setDownloaded(url, true);
        File copy = new File(cache.get().getPath(url));
        // The test both marks the URL downloaded and creates an empty file at the cache path
        // before playing again.
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        send(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        assertTrue(service.isPlaying());
        // Exactly two prepares: the URL first, then the cached file's path.
        assertEquals(List.of(DataSource.toDataSource(url).toString(), DataSource.toDataSource(copy.getPath()).toString()),
                sources);
    }

    @Test
    public void aMissingSoundFileIsReportedAsAnError() {
        service.setPlaylist(new Playlist.PlaylistBuilder("missing", "Missing").addTracks(new String[]{"no_such.wav"},
                new String[]{"None"}, new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The last broadcast is expected to be the error, after the service has stopped.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.error_audio_file_not_found), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItAndPlaysWhenItArrives() {
        bells();
        // Request code 7, immutable; the test action makes the load request recognisable among
        // started services.
        PendingIntent load = PendingIntent.getService(app, 7,
                new Intent(P + "test.LOAD", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        Intent play = new Intent(service.getPlayAction(), null, app, SoundboardService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other/playlist_0")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load);
        // Start id 2; no idle here, so the next checks see the load request sent and the service
        // still stopped.
        controller.withIntent(play).startCommand(0, 2);
        assertEquals(P + "test.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("other/playlist_0", "Other");
        // Delivers the other playlist as its loader would; after idling, the pending play of index
        // 1 starts, which is chime_down.wav.
        AudioService.onPlaylistLoaded(other.fromResources(app, R.array.Audio45577_track_files,
                R.array.Audio45577_track_titles, R.array.Audio45577_track_descriptions, R.array.Audio45577_track_types).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("other/playlist_0", service.getPlaylist().id);
        assertEquals("chime_down.wav", service.getCurrentItem().url);
    }

    private Intent setRingtone(AudioItem item, int type) throws InterruptedException {
        // Routes the "media" authority to the test media store, so the ringtone service's content
        // writes go there.
        ShadowContentResolver.registerProviderInternal("media", new ScreenTestBase.MediaStore());
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "sounds")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Cleared so the first broadcast after the start command is the service's reply.
        broadcasts.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 100 times 20 ms, about 2 s, idling the main looper each round so broadcasts
        // posted to it get delivered; if none arrives, get(0) throws and the test fails.
        for (int i = 0; i < 100 && broadcasts.isEmpty(); ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.get(0);
    }

    @Test
    public void setsEachOfTheThreeDefaultSounds() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] files = {"bell_high.wav", "bell_low.wav", "bell_double.wav"};
        // Each type gets a different bell, so the final check can tell the ringtone and alarm
        // defaults apart.
        for (int i = 0; i < types.length; ++i) {
            Intent reply = setRingtone(new AudioItem(files[i], "Bell " + i, "", AudioItem.Type.ASSET), types[i]);
            assertEquals(P + "SetRingtoneService.RINGTONE_SET", reply.getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            // The URI sent in the reply must be the one now stored as that type's default.
            assertEquals(reply.getStringExtra(P + "SetRingtoneService.RINGTONE_URI"), uri.toString());
        }
        assertFalse(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                .equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void aMissingSoundCannotBeSet() throws Exception {
        Intent reply = setRingtone(new AudioItem("no_such.wav", "None", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);
        // An asset name that does not exist yields the ERROR reply rather than RINGTONE_SET.
        assertEquals(P + "SetRingtoneService.ERROR", reply.getAction());
    }
}
