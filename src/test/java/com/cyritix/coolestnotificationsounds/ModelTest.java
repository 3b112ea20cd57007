/*
 * Checks Playlist, AudioItem and PlaylistAdapter directly, without a screen. It covers building
 * playlists from a screen's resource arrays and moving through them under each repeat and shuffle
 * mode. It also covers expanding feed entries into episodes fetched from the local SoundServer,
 * saving and loading through PlaylistLoader, parcelling an item, and the adapter's click
 * callbacks. The server is started once for the class because expansion reads feeds from it over
 * HTTP. Playlists come from the Audio45468 arrays of three asset sounds or from the Audio45580
 * arrays, which hold a feed.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soundserver.SoundServer;

/** Rules of the shared model that the screens and the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Shared by all tests. The feed expansion fetches from it, and the episode URLs point at its
     * port 8765.
     */
    private static SoundServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SoundServer.start(8765, new File("stubs/server/sounds"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Finds the screen's files array by name and takes titles, descriptions and types as files+1,
     * +2 and +3. It therefore relies on the four arrays having consecutive resource ids in that
     * order.
     */
    private Playlist screenPlaylist(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = screen + "/playlist_0";
        int files = context.getResources().getIdentifier(screen + "_track_files", "array", context.getPackageName());
        return builder.fromResources(context, files, files + 1, files + 2, files + 3).build();
    }

    /**
     * Three asset sounds from Audio45468's arrays, with only the repeat mode varied between tests.
     */
    private Playlist threeSounds(Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio45468_track_files,
                R.array.Audio45468_track_titles, R.array.Audio45468_track_descriptions, R.array.Audio45468_track_types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void buildsFromTheScreensArrays() {
        Playlist playlist = threeSounds(Playlist.RepeatMode.OFF);
        assertEquals(3, playlist.size());
        assertEquals("sounds", playlist.folder);
        // A new playlist has no current sound: its index is -1.
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem low = playlist.getItem(1);
        assertEquals("bell_low.wav", low.url);
        assertEquals("Low bell", low.title);
        assertEquals("A deep bell that rings out slowly.", low.description);
        assertTrue(low.isAsset());
        assertFalse(low.type.isLiveStream());
        // indexOfUrl matches the url as stored, a bare file name for an asset in folder sounds.
        assertEquals(1, playlist.indexOfUrl("bell_low.wav"));

        Playlist online = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio45580_track_files,
                R.array.Audio45580_track_titles, R.array.Audio45580_track_descriptions, R.array.Audio45580_track_types).build();
        // Audio45580's second entry may be cached; its third, a live stream, may not.
        assertTrue(online.getItem(1).isCacheable());
        assertTrue(online.getItem(2).type.isLiveStream());
        assertFalse(online.getItem(2).isCacheable());
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist off = threeSounds(Playlist.RepeatMode.OFF);
        // From index -1, next moves to 0 and returns true. previous at 0 stays at 0 under OFF.
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // Under OFF, a completed last sound ends play: next returns false and the index stays at
        // 2.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = threeSounds(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK replays the current sound when it completes, but a manual next at the end
        // returns false.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = threeSounds(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps: forward from 2 to 0, and previous from 0 back to 2.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEverySoundOnceInItsPlayOrder() {
        Playlist playlist = threeSounds(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> visited = new ArrayList<>();
        // Loops until next returns false, which under OFF happens after the last sound in play
        // order.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, new HashSet<>(visited).size());
        assertEquals(3, visited.size());
        // playOrder holds exactly the indexes next visited, in the same order.
        assertArrayEquals(new int[]{visited.get(0), visited.get(1), visited.get(2)}, playlist.playOrder);
        playlist.previous();
        // previous steps back along playOrder, not along list indexes: from the third visited
        // sound to the second.
        assertEquals((int) visited.get(1), playlist.getCurrentIndex());
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        // isExpandable reads only the type and file arrays. Audio45580's list holds a feed;
        // Audio45468's holds none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio45580_track_types, R.array.Audio45580_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio45468_track_types, R.array.Audio45468_track_files));
    }

    @Test
    public void expansionPutsTheFeedsEpisodesInItsPlace() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio45580/playlist_0", "Online");
        int files = R.array.Audio45580_track_files;
        Playlist expanded = builder.fromResources(context, files, R.array.Audio45580_track_titles,
                R.array.Audio45580_track_descriptions, R.array.Audio45580_track_types).build();
        // The list grows to six: the entries before the feed stay, and the feed's place is taken
        // by its episodes, ping first at index 3 and whistle at 5.
        assertEquals(6, expanded.size());
        assertEquals("Audio45580/playlist_0", expanded.id);
        assertEquals("Live stream", expanded.getItem(2).title);
        AudioItem episode = expanded.getItem(3);
        assertEquals("http://127.0.0.1:8765/sounds/ping.wav", episode.url);
        assertEquals("ping", episode.title);
        assertTrue(episode.isCacheable());
        assertEquals("whistle", expanded.getItem(5).title);
        // isRunning is false once build has returned.
        assertFalse(builder.isRunning());
    }

    @Test
    public void aCancelledExpansionGivesNoPlaylist() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.addTracks(new String[]{"http://127.0.0.1:8765/feed.xml"}, new String[]{"feed"}, new String[]{""},
                new String[]{"podcast"});
        // Cancelling before build means build returns null rather than a playlist without the
        // feed's episodes.
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());

        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "name");
        // A feed that cannot be fetched also makes build return null.
        missing.addTracks(new String[]{"http://127.0.0.1:8765/nofeed.xml"}, new String[]{"feed"}, new String[]{""},
                new String[]{"podcast"});
        assertNull(missing.build());
    }

    @Test
    public void loaderWritesAndReadsBackAPlaylistWithItsSaveTime() throws Exception {
        Playlist playlist = screenPlaylist("Audio45577");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        // save stores the tracks with the current index and repeat mode. load records the save
        // time in timestamp, which must lie between before and the moment after loading.
        new Playlist.PlaylistLoader(playlist).save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // toPlaylist builds a new Playlist from what load read; matches compares it with the one
        // saved.
        Playlist read = loader.toPlaylist(context);
        assertTrue(read.matches(playlist));
        assertEquals("sounds", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in state CANCELLED can still load without throwing, but toPlaylist then
        // gives null.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, "round_trip.json");
        assertNull(cancelled.toPlaylist(context));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        // load throws FileNotFoundException when the named file is absent.
        new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/stream", "Live", "A stream", AudioItem.Type.STREAM);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        // The item is written with writeParcelable and read back from position 0, as a Bundle or
        // Intent would carry it. equals, the restored type and the extra artist field must all
        // match.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
        assertEquals("Artist", copy.artist);
    }

    @Test
    public void adapterReportsATapAndALongPressWithTheRowPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] tapped = {-1};
        final int[] pressed = {-1};
        Playlist playlist = threeSounds(Playlist.RepeatMode.OFF);
        // Current index 1 must mark that row as activated once the rows are bound.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The two listeners record the position they are given, so the test can see which row
        // reported.
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                tapped[0] = position;
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                pressed[0] = position;
            }
        }, playlist, R.layout.audio_list_row_audio45468));
        activity.setContentView(recycler);
        // Measured and laid out by hand at 480 by 800, so the RecyclerView creates its row views;
        // getChildAt returns views only after a layout pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Child indexes equal adapter positions here because nothing is scrolled and all three
        // rows fit.
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(0).isActivated());
        // performClick and performLongClick on a row view pass that row's adapter position to the
        // listeners.
        recycler.getChildAt(2).performClick();
        assertEquals(2, tapped[0]);
        recycler.getChildAt(1).performLongClick();
        assertEquals(1, pressed[0]);
    }
}
