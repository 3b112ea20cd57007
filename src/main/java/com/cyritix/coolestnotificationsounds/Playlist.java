/*
 * Keeps an ordered list of AudioItem sounds and a current index, and moves next or previous
 * through either the natural order or a cached random permutation. PlaylistBuilder turns four
 * parallel string arrays into a Playlist, replacing each PODCAST entry with the episodes of its
 * RSS feed fetched over HTTP, and another thread may cancel it mid-build. PlaylistLoader writes a
 * Playlist as JSON and reads it back: callers either call load and then toPlaylist, or construct
 * it with a playlist and call save. Both helpers track progress in a volatile state that
 * cancellation can overwrite.
 */
package com.cyritix.coolestnotificationsounds;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of sounds with a current index, and the repeat and shuffle modes that next and
 * previous follow. Screens build one from their four resource arrays; the playlist managers expand
 * its podcast feeds into episodes and keep it in a JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current sound finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistType { MANUAL }

    /**
     * Shared by every playlist and created lazily; order() calls ensureInitialized itself before
     * shuffling, so callers need not.
     */
    private static Random random;

    public String id;
    public String name;
    /** Asset folder of the sounds that are assets. */
    public String folder;
    public String mimeType;
    public String extension;
    public String className;
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Shuffled order of the indexes, made when first needed in SHUFFLE mode. */
    public int[] playOrder;

    /**
     * Within this class, only build and toPlaylist add to this list; nothing here removes from it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex maps out-of-range values to -1, so this is always -1 or a valid index.
     */
    private int currentIndex = -1;

    /** Makes the shared random source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when one of the tracks is a podcast feed, which a playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        // Only positions present in both arrays are checked; extra types without a file are
        // ignored.
        int count = Math.min(types.length, res.getStringArray(filesArrayId).length);
        for (int i = 0; i < count; ++i) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the current index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // For example, with 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both leave the
        // index at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    /** @return true when other is a playlist with the same id (false for null). */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this playlist's own.
        return other != null && id != null && id.equals(other.id);
    }

    /** @return true when other is this playlist or one with the same id and the same sounds. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        // The sounds are compared element by element with List.equals, so their order matters.
        return other instanceof Playlist && isSameAs((Playlist) other) && items.equals(((Playlist) other).items);
    }

    /**
     * Moves to the next sound in play order. At the end, ALL_TRACKS starts again from the first;
     * a finished sound under ONE_TRACK stays current.
     *
     * @return false when there is no next sound, which leaves the current index as it is.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = order();
        // With no current sound, next starts at the first position of the play order. In SHUFFLE
        // mode that can be any index.
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        // A finished sound under ONE_TRACK is replayed: true is returned and the index stays the
        // same.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }
        // If the current index is missing from the order, positionOf gives -1, so position 0 is
        // used. Example: 3 sequential items with current 2 gives position 3, which wraps to 0
        // under ALL_TRACKS and returns false otherwise.
        int position = positionOf(order, currentIndex) + 1;
        if (position < order.length) {
            currentIndex = order[position];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous sound in play order; before the first, ALL_TRACKS goes to the last and
     * the other modes stay on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = order();
        // Example: with the current sound at order position 0, position becomes -1 and is then
        // fixed to the last position under ALL_TRACKS, or to 0 otherwise.
        int position = currentIndex == -1 ? 0 : positionOf(order, currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    private int[] order() {
        int count = items.size();
        // Outside SHUFFLE, a fresh identity order is built on every call, and playOrder is left
        // untouched.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] order = new int[count];
            for (int i = 0; i < count; ++i) {
                order[i] = i;
            }
            return order;
        }
        // The permutation is kept while the item count is unchanged, so repeated next calls follow
        // one shuffle. A change in size makes a new shuffle.
        if (playOrder == null || playOrder.length != count) {
            ensureInitialized();
            playOrder = new int[count];
            for (int i = 0; i < count; ++i) {
                // This is an inside-out shuffle. For 3 items: i=0 gives [0]; i=1 with j=0 gives
                // [1,0]; i=2 with j=1 moves 0 to the end and stores 2, giving [1,2,0].
                int j = random.nextInt(i + 1);
                playOrder[i] = playOrder[j];
                playOrder[j] = i;
            }
        }
        return playOrder;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel track arrays. build() expands each podcast feed
     * into its episodes over HTTP, so a playlist with feeds is built on a worker thread; cancel()
     * may be called from another thread.
     */
    public static class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        /**
         * Used when the caller sets no folder.
         */
        public String folder = "sounds";
        public String mimeType;
        public String extension;
        public String className;
        public PlaylistType type = PlaylistType.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Volatile, because build reads it between steps while cancel may write it from another
         * thread.
         */
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files decides the count, so titles, descriptions and types must be at least as long.
            for (int i = 0; i < files.length; ++i) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when a feed could not be read.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            // A builder cancelled before build starts returns null without fetching anything.
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.mimeType = mimeType;
            playlist.extension = extension;
            playlist.className = className;
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            try {
                // Item order is preserved: each feed's episodes take the feed entry's place. Other
                // entries are added as the same AudioItem objects.
                for (AudioItem entry : entries) {
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    if (entry.type == AudioItem.Type.PODCAST) {
                        playlist.items.addAll(readFeed(entry.url));
                    } else {
                        playlist.items.add(entry);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                playlist = null;
            }
            // Locked together with cancel: either cancel got in first and build returns null, or
            // the state becomes DONE and a later cancel does nothing.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        /** Episodes of an RSS feed: title, description and enclosure URL of each item. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Each feed waits at most 10 s to connect and 10 s per read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String url = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Cancelling stops parsing and returns the episodes read so far. build then
                    // discards them at its next state check.
                    if (state == State.CANCELLED) {
                        break;
                    }
                    // getName is null for text events, and the string comparisons below treat that
                    // as no match.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            // The fields are cleared at each item, so an item without a title or
                            // description does not inherit the previous one's.
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText leaves the parser on the closing title tag, so the loop's
                            // next call moves past it.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure URL are skipped.
                        if (url != null) {
                            episodes.add(new AudioItem(url, title, description, AudioItem.Type.REMOTE));
                        }
                    }
                }
            } finally {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
            return episodes;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized void cancel() {
            // A cancel after DONE is ignored, so a finished result stays valid.
            if (state != State.DONE) {
                state = State.CANCELLED;
            }
        }
    }

    /**
     * Writes a playlist with its save time to a JSON file in the app's files folder, and reads one
     * back. Setting state to CANCELLED from another thread stops a load before it converts.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set it to CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** Save time of the file read by load, in ms. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Kept from load for toPlaylist to convert later.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // start leaves a CANCELLED state as it is, so a load cancelled beforehand still reads
            // the file but ends up unusable.
            start();
            File file = new File(context.getFilesDir(), filename);
            byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                data = readAll(in);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                // finish only promotes RUNNING to DONE, so a cancel during reading keeps
                // toPlaylist from converting.
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /** @return the playlist read by load, or null when it failed or was cancelled. */
        public Playlist toPlaylist(Context context) {
            if (json == null || state != State.DONE) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // Missing keys read as null, matching save, where org.json's put with a null value
                // leaves the key out.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.mimeType = json.optString("mimeType", null);
                result.extension = json.optString("extension", null);
                result.className = json.optString("className", null);
                // An unknown name makes valueOf throw IllegalArgumentException, which the catch
                // below turns into FAILED and null.
                result.type = PlaylistType.valueOf(json.getString("type"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    result.items.add(new AudioItem(item.getString("url"), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type"))));
                }
                // A stored index that does not fit the items read becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, with the current time as its save time. */
        public void save(Context context, String filename) throws IOException {
            start();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                // Requires the playlist given to the constructor. Null fields are simply left out
                // of the JSON.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("mimeType", playlist.mimeType);
                out.put("extension", playlist.extension);
                out.put("className", playlist.className);
                out.put("type", playlist.type.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                // A playlist with no current sound stores -1, which setCurrentIndex restores as
                // -1.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("items", items);
                try (OutputStream stream = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Synchronized so the check and the write happen as one step against other synchronized
         * calls.
         */
        private synchronized void start() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
        }

        /**
         * Leaves FAILED and CANCELLED untouched.
         */
        private synchronized void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
