/*
 * Base of each screen's test class. A subclass names the screen and wires handOver, handedBack and
 * managerStatus to that screen's playlist manager, then inherits a test for every shared job.
 * startHost builds the real AudioCacheService and SoundboardService and registers their binders
 * with the shadow application, so the screen's bindService calls reach them. open starts the
 * screen by its launcher intent. settle repeatedly idles the main looper and runs each started
 * service intent until none is left, then lays the window out. Helpers drive the screen as a user
 * would and read back dialogs, toasts and the playback service's state.
 */
package com.cyritix.coolestnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import soundserver.SoundServer;

/**
 * The jobs that every sound screen does, each tested through the screen as the launcher starts it.
 * The services it binds are real ones; what it starts is run by {@link #settle()} as the system
 * would: playback requests by the bound service, playlist-manager and ringtone requests by theirs.
 * The host's parts are Robolectric's: MediaPlayer plays any source for 300 ms, the media store
 * takes any sound, and tags are registered with its MediaMetadataRetriever.
 */
public abstract class ScreenTestBase<A extends AppCompatActivity> {

    /**
     * Prefix of the app's action, extra and class names, joined here with the screen's name to
     * reach its manager.
     */
    protected static final String P = "com.cyritix.coolestnotificationsounds.";

    /** The stand-in for the remote hosts, on the port the app's data names. */
    protected static SoundServer server;

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers for the two bound services. run hands playback requests to audio, so they reach
     * the same instance the screen is bound to.
     */
    protected ServiceController<SoundboardService> audio;
    protected ServiceController<AudioCacheService> cache;
    protected ActivityController<A> controller;
    protected A activity;
    /**
     * Counter for start ids; each startCommand on audio gets the next value.
     */
    private int startId;

    /** The screen under test. */
    protected abstract Class<A> screen();

    /** Titles of the sounds the screen lists once it is open. */
    protected List<String> expectedTitles() {
        // Reads the screen's <name>_track_titles array. Subclasses may override it.
        return Arrays.asList(app.getResources().getStringArray(array("titles")));
    }

    /** Hands a playlist to the screen's playlist manager, as the screen does before SAVE and EXPAND. */
    protected abstract void handOver(Playlist playlist);

    /** The playlist the manager last loaded or expanded. */
    protected abstract Playlist handedBack();

    /** The manager's status, read through its static helper. */
    protected abstract PlaylistStatus managerStatus();

    /** The toast that a failed track-info lookup ends in. */
    protected int lookupFailedMessage() {
        return R.string.unable_to_get_track_info;
    }

    protected String name() {
        return screen().getSimpleName();
    }

    protected int array(String kind) {
        // Looks up a resource id by name: for Audio45583 and "files" it looks for
        // Audio45583_track_files. getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(name() + "_track_" + kind, "array", app.getPackageName());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per test class on port 8765, serving the stub sounds folder, and stopped
        // after the class.
        server = SoundServer.start(8765, new File("stubs/server/sounds"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startHost() {
        // Every media source reports a 300 ms length, so playback starts and completes without
        // real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Turns an asset file descriptor into the source key "asset@" plus its offset. tag builds
        // the same key, so metadata registered there is found when the screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media authority resolves to MediaStore below, so sounds the ringtone flow inserts
        // land in its paths map.
        ShadowContentResolver.registerProviderInternal("media", new MediaStore());
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache service is matched by its explicit intent and bound to the binder of the
        // instance built here, so the screen and the test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(SoundboardService.class).create();
        // The playback service is matched by component name, so any bind naming SoundboardService
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                audio.get().onBind(null));
    }

    /** Local broadcasts outlive a test: what registered receivers is destroyed. */
    @After
    public void stopHost() {
        // Some tests destroy the screen themselves; it is destroyed here only if still alive.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The screen is torn down before the services it binds.
        audio.destroy();
        cache.destroy();
    }

    /** Starts the screen with its launcher intent and lets it load. */
    protected A open() {
        // The same launcher intent a home screen sends. setup takes the activity through create,
        // start, postCreate, resume and visible.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen());
        controller = Robolectric.buildActivity(screen(), launcher).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what the screen started, and what that started, until nothing is left. */
    protected void settle() {
        // The looper runs first because the screen's main-thread work may start services. Each run
        // may in turn post work or start more, so the loop goes on until a pass finds no started
        // service.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            run(intent);
        }
        // Layout comes last, so the list shows rows for whatever data the runs delivered.
        layOut();
    }

    /** Runs a start request in its service, on this thread. */
    protected void run(Intent intent) {
        // Only the component's class name is used, so every intent passed here must be explicit.
        String className = intent.getComponent().getClassName();
        try {
            // Playback requests go to the bound instance, whose state the tests read through
            // audio.get().
            if (className.equals(SoundboardService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (className.endsWith("_PlaylistManager") || className.equals(SetRingtoneService.class.getName())) {
                Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method, or a failure inside onHandleIntent, fails the test.
            throw new AssertionError(e);
        }
    }

    protected RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    protected void layOut() {
        // 2400 pixels tall, so every row of a screen's list is normally laid out; shownTitles
        // reads only rows that are.
        layOut(2400);
    }

    protected void layOut(int screenHeight) {
        // Before open there is no activity, and layout is skipped.
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            // 480 wide and the given height, both exact, measured on the decor view so the whole
            // window, list included, is laid out.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, screenHeight);
        }
    }

    protected List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler();
        // Rows outside the laid-out area are not children, so only what fits is listed. Each row
        // view is taken to be a TextView.
        for (int i = 0; i < recycler.getChildCount(); ++i) {
            titles.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    protected void tap(int position) {
        // The position is an adapter position; findViewHolderForAdapterPosition returns null for a
        // row not laid out.
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    protected void selectMenuItem(int itemId) {
        Menu menu = optionsMenu();
        // The item is passed straight to onOptionsItemSelected, as a tap on it would pass it.
        activity.onOptionsItemSelected(menu.findItem(itemId));
        settle();
    }

    protected Menu optionsMenu() {
        // A fresh menu each time, so it reflects the screen's current state through
        // onPrepareOptionsMenu, such as the checked repeat item.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The row's context menu, as a long press builds it. */
    protected ContextMenu contextMenu(int position) {
        // The screen itself is the adapter's ContextMenuListener, so calling it directly builds
        // the menu that a long press on that row would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ContextMenuListener) activity).onCreateItemContextMenu(menu, position);
        return menu;
    }

    protected void selectContextItem(int position, int group) {
        ContextMenu menu = contextMenu(position);
        // The first item in the group is chosen. The tests use groups 1, 2 and 3 for ringtone,
        // notification and alarm, 4 for share and 6 for track info.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No context menu item in group " + group);
    }

    protected String toast() {
        // The text of the latest toast, or null when none was shown since the last
        // ShadowToast.reset.
        return ShadowToast.getTextOfLatestToast();
    }

    protected String trackTitle() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    protected Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithItsTitleAndSounds() {
        open();
        // The activity title must match the screen's <name>_activity_title string.
        assertEquals(app.getString(app.getResources().getIdentifier(name() + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        assertEquals(expectedTitles(), shownTitles());
    }

    @Test
    public void tappingASoundPlaysIt() {
        open();
        // Tapping row 1 makes the bound service play it, marks the row activated and shows its
        // title in the player.
        tap(1);
        SoundboardService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals(expectedTitles().get(1), service.getCurrentItem().title);
        assertTrue(recycler().getChildAt(1).isActivated());
        assertFalse(recycler().getChildAt(0).isActivated());
        assertEquals(expectedTitles().get(1), trackTitle());
    }

    @Test
    public void playerButtonsAndTheStopMenuItem() {
        open();
        SoundboardService service = audio.get();
        // play with nothing chosen starts the first sound; next and prev then move one step each
        // way.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(expectedTitles().get(0), service.getCurrentItem().title);
        click(R.id.next);
        assertEquals(expectedTitles().get(1), service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(expectedTitles().get(0), service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.stop);
        assertTrue(service.isStopped());
        click(R.id.play);
        // The Stop menu item stops playback just as the stop button does.
        selectMenuItem(R.id.stop);
        assertTrue(service.isStopped());
    }

    private int checkedRepeatItem() {
        Menu submenu = optionsMenu().findItem(R.id.repeat_mode).getSubMenu();
        for (int i = 0; i < submenu.size(); ++i) {
            if (submenu.getItem(i).isChecked()) {
                return submenu.getItem(i).getItemId();
            }
        }
        // -1 when no repeat item is checked.
        return -1;
    }

    @Test
    public void repeatModeFromTheMenuAndTheIndicatorIsKept() {
        open();
        // Off by default; choosing Repeat all in the menu sets ALL_TRACKS in the playback service.
        assertEquals(R.id.repeat_mode_off, checkedRepeatItem());
        selectMenuItem(R.id.repeat_mode_all);
        assertEquals(R.id.repeat_mode_all, checkedRepeatItem());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        // The indicator cycles through the modes, toasting each new one: from all to off, then
        // one, then all again.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());

        // After destroying and reopening, the menu still shows repeat all, so the mode outlives
        // the screen.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.id.repeat_mode_all, checkedRepeatItem());
    }

    @Test
    public void shuffleFromTheMenuAndTheIndicator() {
        open();
        // Tapping first gives the playback service a playlist, whose shuffleMode is read below.
        tap(0);
        selectMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        selectMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        // The indicator toggles from off to on and back, toasting each state.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    /** The host's media store: keeps each inserted sound's path and names it audio. */
    public static class MediaStore extends ContentProvider {
        /**
         * Static, so defaultSoundFile reads what any instance stored; every test in the process
         * shares it.
         */
        static final Map<Uri, String> paths = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are numbered by the map's size: the first insert gets 1 appended to the given
            // uri, the second 2.
            Uri inserted = Uri.withAppendedPath(uri, String.valueOf(paths.size() + 1));
            // _data carries the file path of the inserted sound, which defaultSoundFile reads
            // back.
            paths.put(inserted, values.getAsString("_data"));
            return inserted;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // No query support: callers get a null cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private void setWriteSettingsAllowed(boolean allowed) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for OP_WRITE_SETTINGS makes the screen see that it may not change system
        // settings; MODE_ALLOWED lets it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String defaultSoundFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Maps the default sound's uri back to the path MediaStore stored and keeps only the file
        // name, so a path ending in /ping.wav gives ping.wav. Gives null when no default is set or
        // the uri was not inserted here.
        String path = uri != null ? MediaStore.paths.get(uri) : null;
        return path != null ? path.substring(path.lastIndexOf('/') + 1) : null;
    }

    @Test
    public void setsASoundAsRingtoneNotificationAndAlarm() {
        setWriteSettingsAllowed(false);
        open();
        String[] files = app.getResources().getStringArray(array("files"));
        // Group 1 on row 0 asks for the ringtone. With settings writes refused, the screen
        // prompts, and the positive button sends the user to the manage-write-settings screen for
        // a result.
        selectContextItem(0, 1);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettingsAllowed(true);
        // On return the op is allowed, and the screen next asks for WRITE_EXTERNAL_STORAGE.
        // Granting it through onRequestPermissionsResult completes the ringtone.
        shadowOf(activity).receiveResult(settings, AppCompatActivity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(files[0], defaultSoundFile(RingtoneManager.TYPE_RINGTONE));

        // Once both grants are in place, notification (group 2) and alarm (group 3) are set with
        // no further prompt.
        selectContextItem(1, 2);
        assertEquals(files[1], defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION));
        selectContextItem(2, 3);
        assertEquals(files[2], defaultSoundFile(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesASoundAndWhatIsPlaying() {
        open();
        // Group 4 shares the chosen row's title, in a listening_to message sent through
        // ACTION_SEND.
        selectContextItem(1, 4);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, expectedTitles().get(1)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The Share menu item shares what is playing.
        tap(2);
        selectMenuItem(R.id.share);
        share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, expectedTitles().get(2)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Registers tags for a sound in the assets, as the host's retriever would read them. */
    protected void tag(String file, String artist, String album, String year) throws Exception {
        // openFd gives the asset's start offset. The source key built from it matches the one the
        // fd transform in startHost gives when the screen opens the same asset, so the tags reach
        // its retriever.
        try (AssetFileDescriptor fd = app.getAssets().openFd("sounds/" + file)) {
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Waits for a background lookup to report to the main thread and show the track info. */
    protected void awaitTrackInfo() throws InterruptedException {
        // At most 250 tries of 20 ms, about five seconds. settle in each try lets the posted
        // result reach the main thread and show the dialog.
        for (int i = 0; i < 250 && trackInfoText(R.id.title_text) == null; ++i) {
            Thread.sleep(20);
            settle();
        }
    }

    protected void awaitToast() throws InterruptedException {
        // The same five-second polling, ending as soon as any toast has been shown.
        for (int i = 0; i < 250 && toast() == null; ++i) {
            Thread.sleep(20);
            settle();
        }
    }

    /**
     * A live stream's track info comes from its status page; a failed lookup ends in a toast; a stream
     * that markFailed records as failed before shows title and description only, with no lookup.
     */
    protected void liveStreamInfoComesFromItsStatusPage(String stream, Runnable markFailed) throws Exception {
        open();
        Playlist.PlaylistBuilder streams = new Playlist.PlaylistBuilder(name() + "/playlist_1", null);
        streams.addTracks(new String[]{stream, "http://127.0.0.1:1/stream"}, new String[]{"Live", "Gone"},
                new String[]{"A live stream.", "A stream whose host is gone."}, new String[]{"stream", "stream"});
        // The manager's load is skipped: the playlist is set as its current one and
        // PLAYLIST_LOADED is broadcast here, after which the screen shows the two streams.
        handOver(streams.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                P + name() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        settle();
        assertEquals(Arrays.asList("Live", "Gone"), shownTitles());

        selectContextItem(0, 6);
        awaitTrackInfo();
        String separator = System.getProperty("line.separator");
        assertEquals("Live" + separator + separator + "ping", trackInfoText(R.id.title_text));
        assertTrue(trackInfoText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        // removeDialog, unlike dismissDialog, forgets the managed dialog, so the next show builds
        // it anew.
        activity.removeDialog(2);

        // A failed lookup ends in a toast.
        selectContextItem(1, 6);
        awaitToast();
        assertEquals(app.getString(R.string.unable_to_get_track_info), toast());
        assertNull(shadowOf(activity).getDialogById(3));

        // A stream whose status page failed before is not looked up again: title and description only.
        markFailed.run();
        selectContextItem(0, 6);
        assertEquals("Live", trackInfoText(R.id.title_text));
        assertEquals("A live stream.", trackInfoText(R.id.description_text));
        assertEquals("", trackInfoText(R.id.shoutcast_text));
    }

    /** Text of a view of the track-info dialog (2), null while it is not shown. */
    protected String trackInfoText(int viewId) {
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Also null when the dialog has no such view.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(viewId) == null) {
            return null;
        }
        TextView view = dialog.findViewById(viewId);
        // A hidden view reads as an empty string, so callers can tell a hidden field from a
        // missing dialog.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void showsTrackInfoAndAToastWhenTheLookupFails() throws Exception {
        open();
        String[] files = app.getResources().getStringArray(array("files"));
        // Tags are registered for the first asset before its info is asked for; the dialog must
        // show title, artist and year from them.
        tag(files[0], "The Artist", "The Album", "2001");
        selectContextItem(0, 6);
        awaitTrackInfo();
        assertEquals(expectedTitles().get(0), trackInfoText(R.id.title_text));
        assertEquals("The Artist", trackInfoText(R.id.artist_text));
        assertEquals("2001", trackInfoText(R.id.year_text));
        activity.dismissDialog(2);

        tap(1);
        // Pointing the playing list's folder at one named missing makes the asset lookup fail.
        // This ends in the screen's lookup-failed toast and no dialog with id 3.
        audio.get().getPlaylist().folder = "missing";
        selectContextItem(1, 6);
        assertEquals(app.getString(lookupFailedMessage()), toast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void goesToTheCurrentSound() {
        open();
        selectMenuItem(R.id.goto_current_track);
        // With nothing playing, the item only toasts no_current_track.
        assertEquals(app.getString(R.string.no_current_track), toast());
        tap(2);
        // reset clears the toast, so the later null check proves the item showed none.
        ShadowToast.reset();
        // A screen so short that the current row is off it until the menu item scrolls to it,
        // laid out without the window's own pass at its full height.
        LinearLayoutManager layout = (LinearLayoutManager) recycler().getLayoutManager();
        layout.scrollToPosition(0);
        // At 320 pixels tall, row 2 is below the visible rows, so findViewByPosition gives null
        // before the item is used.
        layOut(320);
        assertNull(layout.findViewByPosition(2));
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.goto_current_track));
        // The item scrolls the list, and this second layout applies the scroll. After it, row 2 is
        // laid out and no toast was shown.
        layOut(320);
        assertNull(toast());
        assertNotNull(layout.findViewByPosition(2));
    }

    @Test
    public void aRotationKeepsTheTrackInfoDialogAndTheStatusText() throws Exception {
        open();
        tap(1);
        selectContextItem(1, 6);
        awaitTrackInfo();
        // The rotation is followed by recreate, which passes the screen through a configuration
        // change with its saved state. settle runs what the new instance starts.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        settle();
        // The platform shows a managed dialog again after a rotation; Robolectric leaves that out.
        activity.showDialog(2);
        assertEquals(expectedTitles().get(1), trackInfoText(R.id.title_text));
        assertEquals(expectedTitles().get(1), trackTitle());
    }

    private Intent managerRequest(String action, String filename) {
        // Builds the action and explicit component from the screen's name: Audio45583 gives an
        // action ending in Audio45583.PlaylistManager.action.LOAD, aimed at
        // Audio45583_PlaylistManager.
        Intent intent = new Intent(P + name() + ".PlaylistManager.action." + action);
        intent.setClassName(app, P + name() + "_PlaylistManager");
        // The FILENAME extra key is shared by all managers and has no screen name in it.
        return intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
    }

    @Test
    public void playlistManagerLoadsExpandsSavesAndCancels() throws Exception {
        final List<Intent> replies = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
        // Only this screen's manager replies are caught, since broadcasts builds the actions with
        // name().
        broadcastManager.registerReceiver(receiver, broadcasts("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
        String file = "manager_test.json";
        String extra = P + "PlaylistManager.extra.";
        // Loading a file never saved reports NOT_FOUND both in the status and in the
        // PLAYLIST_NOT_LOADED reply.
        run(managerRequest("LOAD", file));
        settle();
        assertEquals(PlaylistStatus.NOT_FOUND, managerStatus());
        assertEquals("NOT_FOUND", last(replies, "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));

        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.id = "Audio45580/playlist_0";
        // The seed is empty but carries Audio45580's id. EXPAND fills it from the arrays named in
        // the extras, and SAVE_AFTER_EXPANDING writes it to file, so the status ends as SAVED.
        handOver(seed.build());
        run(managerRequest("EXPAND", file)
                .putExtra(extra + "FILES_RES_ID", R.array.Audio45580_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio45580_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio45580_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio45580_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        settle();
        assertEquals("Audio45580/playlist_0", last(replies, "PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(6, handedBack().size());
        assertEquals("sounds", handedBack().folder);
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertNotNull(last(replies, "PLAYLIST_SAVED"));

        // The current index set on the expanded list must survive the save and the next load.
        handedBack().setCurrentIndex(4);
        replies.clear();
        run(managerRequest("SAVE", file));
        settle();
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertEquals(file, last(replies, "PLAYLIST_SAVED").getStringExtra(extra + "FILENAME"));

        // Clearing the manager's playlist first makes sure that what handedBack returns next was
        // read by LOAD.
        handOver(null);
        // A file saved moments ago, read with a 60000 ms limit, gives FRESH; the load restores the
        // episodes and index 4.
        run(managerRequest("LOAD", file).putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
        settle();
        assertEquals(PlaylistStatus.FRESH, managerStatus());
        assertEquals("Audio45580/playlist_0", last(replies, "PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals("ping", handedBack().getItem(3).title);
        assertEquals(4, handedBack().getCurrentIndex());

        Thread.sleep(5);
        // After the 5 ms sleep, the save is older than the 1 ms limit, so the same file loads as
        // STALE.
        run(managerRequest("LOAD", file).putExtra(extra + "MAX_AGE_MILLISECS", 1L));
        settle();
        assertEquals(PlaylistStatus.STALE, managerStatus());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(app);
        cancelled.id = name() + "/playlist_0";
        handOver(cancelled.build());
        Intent expand = managerRequest("EXPAND", file);
        // One manager instance is used for both requests. CANCEL is delivered by startCommand
        // before the EXPAND is handled by a direct onHandleIntent call, and the expansion ends in
        // ERROR with status CANCELLED_EXPANDING.
        ServiceController<? extends Service> manager = Robolectric.buildService(
                Class.forName(expand.getComponent().getClassName()).asSubclass(Service.class), expand).create();
        manager.withIntent(managerRequest("CANCEL", file)).startCommand(0, 1);
        Method handle = manager.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager.get(), expand);
        settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last(replies, "ERROR").getStringExtra(extra + "STATUS"));
        broadcastManager.unregisterReceiver(receiver);
    }

    private IntentFilter broadcasts(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : names) {
            // Each action is prefix, screen name, then .PlaylistManager.broadcast. and the reply
            // name.
            filter.addAction(P + name() + ".PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static Intent last(List<Intent> replies, String broadcast) {
        // Searches from the end, so the latest reply whose action ends in that name wins; gives
        // null if there is none.
        for (int i = replies.size() - 1; i >= 0; --i) {
            if (replies.get(i).getAction().endsWith(".broadcast." + broadcast)) {
                return replies.get(i);
            }
        }
        return null;
    }

    /**
     * A sound the shared cache index calls downloaded has no copy on disk: the sync corrects it.
     * The one before it has its copy, and stays downloaded while the device is offline.
     */
    @Test
    public void itsCacheSyncRunsOnceTheCacheServiceIsBoundAndItIsUnboundOnStop() throws Exception {
        String[] files = app.getResources().getStringArray(array("files"));
        String key = files[1];
        // A fresh map marks files[1] downloaded with no copy on disk, and files[0] with a copy. It
        // is put in the registry as the shared index, so the screen's cache service uses it.
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setDownloaded(key, true);
        keepOfflineCopy(shared, files[0]);
        AudioCacheService.putCache("audio_cache.dat", shared);
        try {
            // The number of connections bound before open, compared with the number after stop.
            int bound = shadowOf(app).getBoundServiceConnections().size();
            open();
            // Polls up to 100 times at 20 ms for the sync to clear files[1]'s downloaded mark,
            // settling each time.
            for (int i = 0; i < 100 && shared.isDownloaded(key); ++i) {
                Thread.sleep(20);
                settle();
            }
            assertFalse(shared.isDownloaded(key));
            assertTrue(shared.isDownloaded(files[0]));
            controller.pause().stop();
            // Stopping the screen must unbind what it bound on open, bringing the count back.
            assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        } finally {
            // Removed in finally so that a failure here does not leave this map for later tests in
            // the process.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    /** Marks a sound downloaded, with its copy on disk, and takes the device offline. */
    protected void keepOfflineCopy(AudioCacheMap shared, String key) throws Exception {
        shared.setDownloaded(key, true);
        // The copy's path comes from the map itself, so the sync looks at the same file.
        File copy = new File(shared.getPath(key));
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        // A null active network makes the device read as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void anExpandedListKeepsItsIdNameAndSeedFields() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(name() + "/playlist_0", "Seed");
        // Every seed field is set, so the test can see each one carried into the expanded list.
        seed.folder = "seed";
        seed.mimeType = "audio/wav";
        seed.extension = "wav";
        seed.className = screen().getName();
        Playlist seedList = seed.build();
        // The playback service plays the seed: the expanded list takes its place there.
        audio.get().setPlaylist(seedList);
        handOver(seedList);
        String extra = P + "PlaylistManager.extra.";
        run(managerRequest("EXPAND", "seed.json")
                .putExtra(extra + "FILES_RES_ID", array("files"))
                .putExtra(extra + "TITLES_RES_ID", array("titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", array("types")));
        settle();
        Playlist expanded = handedBack();
        // assertSame: the playback service now holds the very list the manager built.
        assertSame(expanded, audio.get().getPlaylist());
        assertEquals(PlaylistStatus.EXPANDED, managerStatus());
        // The screen's own arrays are expanded, so the size equals the number of listed titles.
        assertEquals(expectedTitles().size(), expanded.size());
        assertEquals(Arrays.asList(name() + "/playlist_0", "Seed", "seed", "audio/wav", "wav", screen().getName()),
                Arrays.asList(expanded.id, expanded.name, expanded.folder, expanded.mimeType, expanded.extension,
                        expanded.className));
    }
}
