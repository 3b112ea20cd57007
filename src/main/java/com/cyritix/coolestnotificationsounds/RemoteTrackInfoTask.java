/*
 * Fetches a stream host's status page on a worker thread and parses it with StreamMetadata. It
 * returns a Runnable that reports the result, or an error code, to the listener. Nothing is parsed
 * when the fetch fails, and a page that does not parse is passed back raw.
 */
package com.cyritix.coolestnotificationsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's status on its host's SHOUTcast status page, the URL's origin plus
 * "/7.html" (http://host:8000/stream -> http://host:8000/7.html).
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;

    /** Receives the outcome of the lookup on the main thread. */
    public interface ResultListener {
        void onResult(StreamMetadata metadata);

        /**
         * @param response the failure's message (code -1: no connection, unreadable reply or
         *                 HTTP status other than 200) or the reply itself (code -3: not a status page)
         */
        void onError(String response, int code);
    }

    private final ResultListener listener;

    public RemoteTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... streamUrls) {
        final String page;
        try {
            URL stream = new URL(streamUrls[0]);
            // Only the protocol, host and port are kept; the stream's path and query are dropped.
            // A URL without a port has getPort -1, which makes the new URL use the protocol's
            // default port.
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onError(e.getMessage(), -1);
                }
            };
        }
        // A null result means the reply was not a status page; the raw page is then sent with code
        // -3.
        final StreamMetadata metadata = StreamMetadata.parse(page);
        if (metadata == null) {
            return new Runnable() {
                @Override
                public void run() {
                    listener.onError(page, -3);
                }
            };
        }
        return new Runnable() {
            @Override
            public void run() {
                listener.onResult(metadata);
            }
        };
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 host serves its status page to browsers only, else the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request. Any status other than 200, redirects included,
            // becomes an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            }
            // The reply is always decoded as UTF-8, whatever charset the host declares.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after both success and failure.
            connection.disconnect();
        }
    }
}
