/*
 * Exercises AudioCacheService outside any screen. Each test binds a fresh instance and sends it
 * start intents through run. await then drains the helper services those intents start
 * (downloader, saver, updater) and the main looper until a condition holds. Broadcasts from the
 * cache and its helpers are collected by a local receiver registered in listen. The intents of
 * started helpers are kept in started, so plays can count autoplay requests. The process-wide
 * registry of index maps is cleared before each test and every service controller is destroyed
 * after it, so tests share no cache state.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyritix.coolestnotificationsounds.CacheItem.CacheState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import soundserver.SoundServer;

/**
 * The download cache as the screens use it: they bind AudioCacheService, select their index
 * files and send it DOWNLOAD and DELETE intents; the helper services it starts are run here as
 * the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's action and extra names; the intents here build their keys from it
     * instead of using constants.
     */
    private static final String P = "com.cyritix.coolestnotificationsounds.";
    private static final String SERVER = "http://127.0.0.1:8765/";
    private static final String SOUND = SERVER + "sounds/ping.wav";
    /**
     * Shared by all tests in the class, started once on port 8765 from the stub sounds folder.
     */
    private static SoundServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated start requests reach the same instance,
     * as on a device. destroy tears all of them down.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents of the services the cache started, recorded by await before each is run.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every local broadcast the receiver got, in arrival order. received returns the first one
     * with a given action and count returns the total.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService cache;
    /**
     * Increasing start id handed to each startCommand, as the system gives each start request a
     * new one.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SoundServer.start(8765, new File("stubs/server/sounds"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these actions reach the list, so a test waiting on any other action would time out
        // in await.
        for (String action : new String[]{"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(P + action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; an intent with a category the filter
        // lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The registry of index maps is process-wide: each test starts as a new process.
        for (String name : new String[]{"audio_cache.dat", "Audio45468_cache.dat", "Audio45577_cache.dat"}) {
            // Putting null drops any map a previous test left under that name, so none is reused.
            AudioCacheService.putCache(name, null);
        }
    }

    /** LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void destroy() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the controllers stops each service, including any helper that await started.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    @Test
    public void downloadIntentCachesTheSoundThenPlaysIt() throws Exception {
        // selectFile picks the index the download is recorded in. The AUTOPLAY_INTENT is fired
        // once the sound is cached and lands in started as a PLAY intent.
        bind().selectFile("audio_cache.dat");
        start(download(SOUND).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()));
        // The state, exactly one PLAY intent and an empty notification tray must all hold in the
        // same pass; the download notification must be gone once the download ends.
        await(() -> cache.getItem(SOUND).state == CacheState.DOWNLOADED && plays() == 1 && noNotification());

        File file = new File(cache.getPath(SOUND));
        assertEquals(cache.getDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/sounds/ping.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(SOUND));
        // The download is written to a .part file beside the target, and that file must be gone
        // afterwards.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String stream = SERVER + "stream";
        bind();
        start(download(stream));
        // Waits until some of the stream has reached the .part file, so the cancel hits a download
        // that is under way.
        await(() -> cache.getItem(stream).state == CacheState.DOWNLOADING
                && new File(cache.getPath(stream) + ".part").length() > 0);

        // cancelDownload is called directly on the bound instance, not by intent. Afterwards
        // neither the partial file nor the final file may exist.
        cache.cancelDownload(stream);
        await(() -> cache.getItem(stream).state == CacheState.CANCELLED && noNotification());
        assertFalse(new File(cache.getPath(stream) + ".part").exists());
        assertFalse(new File(cache.getPath(stream)).exists());
    }

    @Test
    public void notFoundAnswerIsAnErrorNamingTheSound() throws Exception {
        // A path the server has no file for; the error's message extra must carry the 404 status.
        String missing = SERVER + "sounds/missing.wav";
        bind();
        start(download(missing));
        await(() -> cache.getItem(missing).state == CacheState.ERROR && noNotification());

        Intent error = received(P + "AudioCache.broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(cache.getPath(missing)).exists());
    }

    @Test
    public void cachedSoundIsKeptOverwrittenOnRequestAndDeleted() throws Exception {
        bind();
        // The cache is seeded by hand: marked downloaded, status DOWNLOADED and a one-byte file at
        // the cached path. The next DOWNLOAD therefore finds the sound already there.
        cache.setDownloaded(SOUND, true);
        cache.setStatus(SOUND, CacheState.DOWNLOADED);
        File file = new File(cache.getPath(SOUND));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});

        // Already cached: nothing is downloaded and the notification does not stay.
        start(download(SOUND));
        await(() -> received(P + "AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(noNotification());
        // started is empty because await recorded no helper service: ALREADY_IN_CACHE is answered
        // without starting the downloader.
        assertTrue(started.isEmpty());

        // OVERWRITE reaches the downloader, which replaces the file.
        start(download(SOUND).putExtra(P + "extra.OVERWRITE", true));
        // The file counts as replaced once its length equals the server's ping.wav, which differs
        // from the single byte seeded above.
        long length = new File("stubs/server/sounds/ping.wav").length();
        await(() -> cache.getItem(SOUND).state == CacheState.DOWNLOADED && file.length() == length
                && noNotification());

        // DELETE takes the same FROM_URI extra. Afterwards the item is still known to the cache,
        // in state READY.
        start(new Intent(AudioCacheService.ACTION_DELETE).putExtra(P + "extra.FROM_URI", SOUND));
        await(() -> received(P + "AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SOUND));
        assertEquals(CacheState.READY, cache.getItem(SOUND).state);
    }

    @Test
    public void indexIsSavedLoadedBackAndMerged() throws Exception {
        String other = SERVER + "sounds/pop.wav";
        // Recorded before any index is selected: the first selected index takes it in.
        bind().setDownloaded(SOUND, true);
        cache.setStatus(SOUND, CacheState.DOWNLOADED);
        // The first selection takes in the SOUND entry recorded before any index was chosen. After
        // the switch to Audio45468_cache.dat, the QUEUED entry for other goes into that index.
        cache.selectFile("audio_cache.dat");
        cache.selectFile("Audio45468_cache.dat");
        cache.setStatus(other, CacheState.QUEUED);
        // The controller is taken out of services first, so @After does not destroy it again.
        // Destroying the service is followed by two SAVED broadcasts, matching the two indexes
        // selected.
        services.remove(AudioCacheService.class.getName()).destroy();
        await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 2);

        // Next run: the shared index is loaded and a screen's own index merged into it.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio45468_cache.dat", null);
        bind().selectFile("audio_cache.dat");
        // requestMerge starts a helper that brings Audio45468_cache.dat into the shared index. The
        // merged file is deleted afterwards, which await checks.
        cache.requestMerge("Audio45468_cache.dat");
        File merged = app.getFileStreamPath("Audio45468_cache.dat");
        await(() -> cache.isDownloaded(SOUND) && cache.getItem(other).state == CacheState.QUEUED
                && !merged.exists());

        // A merged index is not asked for again.
        cache.requestMerge("Audio45468_cache.dat");
        // No service was started: an index already merged is not requested again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsWrittenIsSavedByTheNextSaveIfChanged() throws Exception {
        bind().setStatus(SOUND, CacheState.QUEUED);
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat");
        start(save);
        // The saver is run here by hand rather than through await. Its SAVED broadcast therefore
        // still waits on the main looper when the change below is made.
        Intent saver = shadowOf(app).getNextStartedService();
        run(saver.getComponent().getClassName(), saver);
        // The index is written, and its SAVED has not reached the cache service yet.
        File index = app.getFileStreamPath("audio_cache.dat");
        // Polls up to 1000 times at 10 ms, about ten seconds, for the saver's background write to
        // create the file.
        for (int i = 0; i < 1000 && !index.exists(); ++i) {
            Thread.sleep(10);
        }
        // The short sleep puts the status change after the write began, so the first save does not
        // include it.
        Thread.sleep(5);
        cache.setStatus(SOUND, CacheState.DOWNLOADED);
        await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 1);

        // ONLY_IF_CHANGED saves only when the index changed since the last save. The change made
        // during the first write must count, so a second SAVED arrives.
        start(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await(() -> count(P + "AudioCacheSaver.broadcast.SAVED") == 2);
        // Reads the file on disk back, not the service's map in memory.
        assertEquals(CacheState.DOWNLOADED, AudioCacheMap.read(index, 1024).getStatus(SOUND));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        bind().selectFile("Audio45577_cache.dat");
        // The download starts while Audio45577_cache.dat is selected, and the index switches right
        // after. The updater helper records the finished download in the index it began in, and
        // its SAVED is awaited.
        start(download(SOUND).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()));
        cache.selectFile("audio_cache.dat");
        await(() -> count(P + "AudioCacheUpdater.broadcast.SAVED") == 1 && plays() == 1 && noNotification());

        assertTrue(AudioCacheMap.read(app.getFileStreamPath("Audio45577_cache.dat"), 1024).isDownloaded(SOUND));
        // The shared index that is now selected never learns of the sound.
        assertFalse(cache.containsItem(SOUND));
    }

    /** Creates and binds the cache service as a screen does, and keeps what the binder gives. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Only create runs, not startCommand. A later start with the same class name reuses this
        // controller through the services map.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // The binder holds the service in serviceRef. The cast assumes onBind returns a
        // ServiceBinder.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
        return cache;
    }

    /**
     * FROM_URI names the sound by its full URL, the same key that getItem, getPath and
     * isDownloaded take.
     */
    private Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true);
    }

    /** Stands in for the playback service's PLAY intent; it reaches the cache service, which ignores it. */
    private PendingIntent playIntent() {
        // Request code 0 with an equal intent means repeated calls match the same PendingIntent.
        return PendingIntent.getService(app, 0, new Intent(P + "audio.action.PLAY", null, app,
                AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    private void start(Intent intent) {
        run(AudioCacheService.class.getName(), intent);
    }

    /** Runs a start request on the service's running instance, creating it if there is none. */
    private void run(String className, Intent intent) {
        // A class name seen before reuses its controller, so a service's state carries from one
        // request to the next.
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // Any failure to find the class fails the test as an AssertionError.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        // The flags are 0, and each request gets the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the services started meanwhile and the main looper until done holds (10 s at most). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The ten-second limit is checked after each pass, so a condition that never holds ends in
        // a "timed out" failure rather than a hang.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains every start request queued so far, including those made by services run
            // earlier in this same pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                run(intent.getComponent().getClassName(), intent);
            }
            // Idling the main looper delivers queued local broadcasts and main-thread posts before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the services' background threads, such as downloads, time to
            // progress between passes.
            Thread.sleep(10);
        }
    }

    private long plays() {
        // Counts PLAY intents among the started ones; each fired AUTOPLAY_INTENT adds one.
        return started.stream().filter(i -> (P + "audio.action.PLAY").equals(i.getAction())).count();
    }

    private boolean noNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // True when the shadow notification manager holds no notification.
        return shadowOf(manager).size() == 0;
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Counts every broadcast with that action, so repeated saves can be told apart.
     */
    private long count(String action) {
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }
}
