/*
 * Checks the two background lookups that hand track details to the screens: RemoteTrackInfoTask,
 * which reads a live stream's status from its host, and AssetInfoTask, which reads tags from a
 * bundled sound. Each test gives a task a Recorder as its listener, starts it with execute, and
 * then pumps Robolectric's main looper until one of the recorder's callbacks sets called, so
 * anything the task posts to the main thread is delivered before the assertions run. Remote
 * lookups go to real local HTTP servers: SoundServer for the online and offline cases, and a
 * throwaway JDK HttpServer for a reply that is not a status page. Asset tags come from metadata
 * registered on ShadowMediaMetadataRetriever, keyed by the asset's descriptor, offset and length,
 * so the task sees them only if it opens the asset with that same range.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import soundserver.SoundServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a lookup reports, as the screens' listeners receive it. */
    private static class Recorder implements RemoteTrackInfoTask.ResultListener, MetadataCallback {
        /**
         * Set by every callback, whatever kind of result arrives; await stops waiting as soon as
         * it is true.
         */
        boolean called;
        /**
         * Only the fields of the callback that ran are filled; the others keep null or 0, which
         * lookupFailuresReachTheErrorMethod relies on when it asserts that stream is null.
         */
        StreamMetadata stream;
        TrackMetadata track;
        String response;
        int code;

        @Override
        public void onResult(StreamMetadata metadata) {
            called = true;
            stream = metadata;
        }

        @Override
        public void onError(String response, int code) {
            called = true;
            this.response = response;
            this.code = code;
        }

        @Override
        public void onMetadata(TrackMetadata metadata) {
            called = true;
            track = metadata;
        }

        /** Runs the main looper until the task has reported, for at most ten seconds. */
        Recorder await() throws InterruptedException {
            // 1000 rounds of a 10 ms sleep give the ten-second cap; idle runs whatever the task
            // has posted to the main looper, and the sleep gives work off the main thread time to
            // finish.
            for (int i = 0; i < 1000 && !called; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Failing here gives a clear message instead of a later null field read when the task
            // never reports.
            assertTrue("the task reported", called);
            return this;
        }
    }

    /**
     * Starts a remote lookup for streamUrl and blocks until it reports; callers read stream for a
     * result, or code and response for an error.
     */
    private static Recorder lookUp(String streamUrl) throws InterruptedException {
        Recorder recorder = new Recorder();
        new RemoteTrackInfoTask(recorder).execute(streamUrl);
        return recorder.await();
    }

    @Test
    public void streamStatusComesFromTheHostsStatusPage() throws Exception {
        // The port is fixed at 8765, so the test cannot start if another process holds it; the
        // expected values match SoundServer's /7.html line, with STATUS 1, the streamed file's
        // name without extension as title and a nonzero bitrate.
        SoundServer server = SoundServer.start(8765, new File("stubs/server/sounds"));
        try {
            server.setStreamOnline(true);
            StreamMetadata online = lookUp("http://127.0.0.1:8765/stream").stream;
            assertEquals(1, online.status);
            assertEquals("ping", online.getStreamTitle());
            assertTrue(online.bitrate > 0);

            // Going offline changes only the STATUS field of the status page, so the lookup still
            // succeeds and only status drops to 0.
            server.setStreamOnline(false);
            StreamMetadata offline = lookUp("http://127.0.0.1:8765/stream").stream;
            assertEquals(0, offline.status);
        } finally {
            server.stop();
        }
    }

    @Test
    public void lookupFailuresReachTheErrorMethod() throws Exception {
        String notStatus = "<html><body>Not found</body></html>";
        // Port 0 lets the system choose a free port; the same URL is used again after the server
        // stops, when nothing listens on that port.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            byte[] body = notStatus.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
        String streamUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/stream";
        try {
            Recorder notAStatusPage = lookUp(streamUrl);
            // A 200 reply whose body is not a status line arrives through onError with code -3 and
            // the body passed back unchanged.
            assertEquals(-3, notAStatusPage.code);
            assertEquals(notStatus, notAStatusPage.response);
        } finally {
            host.stop(0);
        }

        // Once stop(0) has run, the connection is refused, which the task reports as code -1 with
        // no stream result.
        Recorder nothingListens = lookUp(streamUrl);
        assertEquals(-1, nothingListens.code);
        assertNull(nothingListens.stream);
    }

    @Test
    public void assetTagsAreReadThroughItsDescriptor() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("sounds/bell_low.wav");
        // The shadow matches registered metadata by descriptor, offset and length, so these must
        // equal what the task hands to its retriever.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Low Bells");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Recorder tagged = new Recorder();
        new AssetInfoTask(tagged).execute(fd);
        TrackMetadata tags = tagged.await().track;
        assertEquals("Bell Ringers", tags.artist);
        assertEquals("Low Bells", tags.album);
        assertEquals("2019", tags.year);

        // A sound whose tags can't be read reports null.
        AssetFileDescriptor unreadable = RuntimeEnvironment.getApplication().getAssets()
                .openFd("sounds/bell_low.wav");
        // Registering an exception for this descriptor makes the shadow retriever throw when given
        // it; the test expects the task to report null instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(
                unreadable.getFileDescriptor(), unreadable.getStartOffset(), unreadable.getLength()),
                new IllegalArgumentException("not a sound"));
        Recorder untagged = new Recorder();
        new AssetInfoTask(untagged).execute(unreadable);
        assertNull(untagged.await().track);
    }
}
