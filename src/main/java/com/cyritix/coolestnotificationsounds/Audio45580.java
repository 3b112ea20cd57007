/*
 * Shows a soundboard list of tracks drawn from string-array resources in a RecyclerView and drives
 * their playback through a bound playback service. A second bound service manages a download
 * cache. onCreate either builds the playlist directly from the resources or asks the playlist
 * manager service to load or expand it. The finished playlist comes back through a local broadcast
 * handled by PlaylistManagerReceiver, which installs it, redraws the list and hands it to the
 * playback service. Services are bound and receivers registered in onStart, then released in
 * onStop. Long-pressing a track opens a menu whose ringtone actions pass a write-settings step and
 * a storage-permission step before SetRingtoneService is started. The track info action goes
 * through progress dialog 3 and result dialog 2.
 */
package com.cyritix.coolestnotificationsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The same instance is passed three times to the PlaylistAdapter built in refreshList. Row taps
 * therefore arrive in onItemClick, row context menus in onCreateItemContextMenu, and button taps
 * in onClick.
 */
public class Audio45580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static and true, so setRepeatMode shows its toast whenever it is given a non-empty message.
     * setShuffleMode shows its toast without checking this flag.
     */
    private static boolean sDebugEnabled = true;
    /**
     * One checker is shared by every instance of this activity and is consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-cases the type name and adds a suffix, so the result is "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * -1 means the default name id is still to be read. onCreate loads it once.
     */
    int defaultNameId = -1;

    /**
     * The last text put in the track title view. It is kept in the field as well as in the view so
     * that onSaveInstanceState can store it and onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * The ringtone action code waiting on a permission step: 1 ringtone, 2 notification, 3 alarm,
     * or -1 for none. The same number is used as the runtime-permission request code, which lets
     * onRequestPermissionsResult switch on it.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist index of the track waiting on a permission step, or -1. It is cleared together
     * with pendingPermissionType on every path that ends a request.
     */
    private int pendingItemIndex = -1;
    /**
     * The three receivers are non-null exactly while they are registered with broadcastManager.
     * onStart registers each one only when it is null, and onStop unregisters each one and nulls
     * it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and started when the cache service connects, and cancelled in onStop so it stops
     * walking the playlist once the activity is hidden.
     */
    private Audio45580.CacheSyncTask cacheTask;

    /**
     * Text for the rows of track info dialog 2. A null or empty value hides that row, except the
     * title, which falls back to a "no title" string. All six are stored in the instance state and
     * read back in onCreate.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being looked up. It must be set before showDialog(3), because
     * onPrepareDialog starts the lookup from it. It is saved as a Parcelable, so a lookup in
     * progress restarts after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is shown with empty metadata instead of being
     * fetched. It is saved under the key "LastBad7Html". It is volatile so that a write made on
     * another thread is seen by the UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * True from cache-service connection until disconnection or onStop, and guards the unbind in
     * onStop.
     */
    private boolean cacheBound;

    /**
     * True when the track resources need the playlist manager to expand them. It selects
     * load-or-expand in onCreate, the reload in onRestart and the save in onStop, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList, which play track 0 when it is set and then clear
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onUserLeaveHint and onDestroy leave playback running, so a configuration change does not
     * stop the sound.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose action view is expanded while the playlist is expanding. It is null
     * when the menu has not been created yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu then shows the progress once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and stored across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. It is replaced by the one the playlist manager delivers, or
     * by the service's own instance when both hold the same tracks.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The bound cache service. It is used directly when set, and otherwise the context-menu cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so repeated shuffle or repeat changes replace the text on screen
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    private int positionMarker = 0xDFFFFFFF;
    private int durationMarker = 0xDFFFFFFF;

    /**
     * The next four flags decide which context-menu entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Holds the toolbar swatch color; a swatch of -1 leaves the previous color in place.
     */
    private int toolbarColor;
    /**
     * These views are found lazily with findViewById and set back to null in onStop, so they are
     * looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private View trackInfoView;

    /**
     * serviceStarting is set before bindService and serviceBound when the connection arrives.
     * onStart tests both, so it does not bind again while a connection is still pending, and
     * onStop unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it decides whose playlist the service keeps
     * and runs any auto-play request that was waiting for the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The service object is read through the binder's serviceRef. The null check that
            // follows covers the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With no playlist yet (an expandable list still loading), nothing is handed over
            // here. In that case auto-play waits for refreshList, which runs when the playlist
            // arrives.
            if (playlist != null && audioService != null) {
                // hand our playlist to the service unless it already holds a non-empty one
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds
                // the same tracks, the activity adopts the service's instance, so the current
                // index and state shown in the list match what is playing. A service holding a
                // different playlist keeps it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 1 is the value this class uses in every play request it builds,
                    // set here the same way.
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                    }
                }
                // autoPlayTrack is the index from the launching intent, or -1. It is consumed
                // once, and the general auto-play flag is cleared with it, so only one track
                // starts.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files and starts the
     * background pass that reconciles cache records with files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both file calls are made before the sync task is started, so the task queries the
            // service after they have returned.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Audio45580_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            // Otherwise doInBackground would dereference null.
            cacheTask.audio = Audio45580.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible, with blinkVisible
     * deciding the next state. It does nothing before that view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. The dialog work
     * in onPrepareDialog and showTrackInfo is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's playback position into the seek bar and the time label. It reposts
     * itself every 1000 ms through the seek bar only while the service reports that it is playing,
     * so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, but the label shows "0:00"
                    // instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from really leaving the screen.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio45580_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 is ignored and the earlier toolbar color is kept.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Entry point for setting a track as ringtone, notification sound or alarm once write-settings
     * access is in place. The type code and index are stored first, because the permission
     * callbacks get back only the request code. With storage permission already granted, the track
     * is set right away.
     */
    private void requestStoragePermissionAndSet(final int ringtoneType, int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a confirm dialog explains the request first. Its OK button
            // asks again, and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking for it again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The same listener serves both buttons, so which tells them
                                // apart. Anything other than the positive button clears the
                                // pending pair.
                                switch (which) {
                                    // positive button
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio45580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // negative button
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // With no rationale needed, the system dialog is requested directly, again with
                // the type code as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the type code to the RingtoneManager constant: 1 ringtone, 2 notification, 3
            // alarm. Another code sets nothing, but the pending pair is still cleared.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;
    /**
     * First step for devices where canWriteSettings is false. The user confirms, the system
     * settings screen for this package opens, and the flow continues in onActivityResult with the
     * pending pair kept.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            // positive button
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                i.setData(Uri.parse("package:com.cyritix.coolestnotificationsounds"));
                                startActivityForResult(i, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                                break;
                            // negative button
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues the stored request into the
        // storage-permission step. For example, notification sound chosen on track 4 stores 2 and
        // 4. If writing is now allowed, requestStoragePermissionAndSet(2, 4) runs and, with
        // storage granted, calls setAsRingtone(4, TYPE_NOTIFICATION). If writing is still refused,
        // the request is dropped.
        if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a storage-permission request started with code 1, 2 or 3. The track index comes
     * from pendingItemIndex, because the result carries only the code. The pending pair is cleared
     * afterwards on every path, the default one included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Codes this activity did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play request and starts building the
     * playlist. Services are not bound yet (that happens in onStart), so any playback wait is left
     * to onServiceConnected or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio45580_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default name id is looked up once and reused when the share text would otherwise be
        // empty.
        if (defaultNameId == -1) {
            defaultNameId = ListeningTextHelper.getDefaultNameId(this);
        }

        // True when a lookup was in progress at save time. Together with an open info dialog, it
        // makes the playlist reload ask for a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on first creation. A recreated activity gets
            // -1, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no second request is started.
        // The result will still arrive through the receiver registered in onStart.
        if (!Audio45580_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio45580_track_types, R.array.Audio45580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load the existing playlist file before expanding it
                long maxAgeMillisecs = 24l * 60l * 60l * 1000l;
                if (showingTrackInfo || gettingTrackInfo) {
                    // While track info is involved, the load is sent a maximum age of 0 instead of
                    // a day.
                    maxAgeMillisecs = 0;
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                // build the static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id expandPlaylist gives its builder. Playlists built here and by
                // expansion share it.
                builder.id = "Audio45580/playlist_4";
                // Builds the tracks from four parallel arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio45580_track_files,
                        R.array.Audio45580_track_titles, R.array.Audio45580_track_descriptions,
                        R.array.Audio45580_track_types);
                tracksBuilder.type = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                // Repeat comes from preferences through getRepeatModeSetting. Shuffle comes from
                // getShuffleMode, which yields SEQUENTIAL here because neither a playlist nor a
                // service is set yet on a new instance.
                tracksBuilder.repeatMode = getRepeatModeSetting();
                tracksBuilder.className = getClass().getName();
                this.playlist = tracksBuilder.build();

                // Installs the adapter and, once the service is bound, runs a waiting auto-play.
                refreshList();
            }
        } else {
            // On first creation the expandable flag is worked out again. On recreation the
            // restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio45580_track_types, R.array.Audio45580_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh progress is shown, or flagged for when the
            // menu exists.
            if (Audio45580_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The starting rotation, compared again in onPause.
            rotation = display.getRotation();
        }
    }

    /**
     * True while info dialog 2 should be showing its fields. It is cleared by OK or cancel and
     * stored in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, restored after recreation and reset to 0 for a new lookup.
     */
    int trackInfoScrollY;
    /**
     * Builds the dialogs for id 2 (track info) and id 3 (lookup progress). Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                // An indeterminate progress dialog. The lookup is started from onPrepareDialog,
                // not from here.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog. The next
                        // showDialog(3) then creates a fresh dialog through onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set and the dialog view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" string instead of hiding the
                    // row.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Each optional field shows its heading, divider and text together when it has
                // text, and hides all three otherwise. The same pattern repeats for album, year,
                // stream status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Scrolling before the
                            // text is measured would have no room to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // A pending item means a lookup should start now that the progress dialog is
                // showing.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL equals lastFailedUrl gets empty metadata without a
                        // network fetch. A null URL also counts as not different, so it never
                        // starts a fetch.
                        if (!differsFromLastFailedUrl(item.url)) {
                            // Posted instead of run directly, so the result dialog is shown after
                            // onPrepareDialog has returned.
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        } else {
                            pendingTrackItem = item;
                            // Results pass through this listener. On error the task state is
                            // cleared as well, and a failure message is posted.
                            final Audio45580TrackInfoResultListener listener = new Audio45580TrackInfoResultListener(this, item);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamMetadata data) {
                                    listener.onResult(data);
                                }

                                @Override
                                public void onError(String response, int code) {
                                    listener.onError(response, code);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new UnableToGetTrackInfoRunnable(Audio45580.this));
                                }
                            });
                            trackInfoTask = task;
                            // Live streams are queried remotely by their URL.
                            task.execute(new String[] { item.url });
                        }
                    } else {
                        // Tracks that are not live streams are read locally: packaged assets
                        // through a file descriptor, other URLs by path.
                        pendingTrackItem = item;
                        MetadataCallback listener = new Audio45580TrackInfoMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetName = item.url;
                                // A non-empty playlist folder is prefixed to the asset name, for
                                // example folder "sounds" and url "beep.mp3" give
                                // "sounds/beep.mp3".
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    assetName = folderName+"/"+assetName;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the failure path below.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);

                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared, so the failure runnable
                                // sees no pending lookup.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new UnableToGetTrackInfoRunnable(this));
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                } else if (handler != null) {
                    // A progress dialog re-shown with nothing to look up is removed on the next
                    // loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Returns true when a non-null URL is not equal to lastFailedUrl. With lastFailedUrl null,
     * every non-null URL counts as different.
     */
    private boolean differsFromLastFailedUrl(String httpUrl) {
        if (httpUrl == null)
            return false;
        return !httpUrl.equals(lastFailedUrl);
    }

    /**
     * Shows the result of a live-stream lookup. The task state is cleared at once. The dialog work
     * is posted to the main-thread handler, so the caller may run on any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata data) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText;
                    // Missing metadata, or the shared empty instance (compared by reference),
                    // shows just the track title with a blank status row.
                    if (data == null || data == StreamMetadata.empty()) {
                        statusText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String br = System.getProperty("line.separator");
                        // A stream title is appended after two line separators, giving the track
                        // title, a blank line, then the stream title.
                        if (data.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + br + br + data.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five status lines are joined by the platform line separator: online or
                        // offline (status not 0 means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        statusText = getString(data.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, data.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, data.maxListeners) + br
                                + getString(R.string.metadata_bitrate, data.bitrate);
                    }
                    trackInfoShoutcast = statusText;
                    // Artist, album and year are set to empty so that their rows are hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens the result dialog, whose onPrepareDialog fills it from the fields set
                    // just above.
                    showDialog(2);
                    differsFromLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo's runnable that the track info helpers take one by one: blank the
     * fields, scroll back to the top, and end the lookup.
     */
    void resetTrackInfo() {
        // The six fields become empty strings, not null. onPrepareDialog then hides every optional
        // row and shows the "no title" string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void updateTrackInfoView() {
        // A new result opens at the top of the dialog.
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Ends the lookup state without touching any dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Applies a repeat mode to the service (if bound) and to the playlist, and stores it in shared
     * preferences. getRepeatModeSetting therefore reads it back on the next launch. A toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        // store this value in preferences for the activity
        SharedPreferences preferences;
        // This file and key are the ones loadRepeatModePref reads. The mode is stored by enum name
        // and read back with valueOf.
        preferences = getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEdit = preferences.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a read straight afterwards sees the new mode.
                prefsEdit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (sDebugEnabled && toastMessage != null && toastMessage.length() > 0) {
                // display the message
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the service and the playlist only. Unlike repeat, it is not
     * stored, so it resets when the playlist is rebuilt.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null)
            playlist.shuffleMode = mode;
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * A confirm dialog whose OK and Cancel share one click listener, told apart by the which
     * argument. Dismissal without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog ad = builder.create();
        ad.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch that acts sets handled. Only unhandled items, or a repeat choice with no
        // playlist, fall through to the base class.
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the bound service holds this playlist and
                // is active. isPlayingThisPlaylist has already checked that audioService is not
                // null.
                if (isPlayingThisPlaylist() && audioService.isActive())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshList can restore it
                // when the new list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Soundboard", "Refresh", "Audio45580");
                handled = true;
                break;
            case R.id.repeat_mode_off:
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                String toastMessage = null;
                // With no playlist, the repeat choice is left unhandled and goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                toastMessage = null;
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                toastMessage = null;
                if (playlist != null) {
                    setRepeatMode(newRepeatMode, toastMessage);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                handled = true;
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text, or from the playlist's
                // current track when the service is idle.
                String messageBody = "";
                // see if the audio service is playing, and if so name the track
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageBody = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    // A remote track adds its URL after a space, for example "<listening text>
                    // <url>".
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (messageBody.length() > 0)
                            messageBody = messageBody + " ";
                        messageBody = messageBody + nowPlayingItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        messageBody = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // With nothing else to share, the default name is used, so the shared
                // text is never empty.
                if (messageBody.length() == 0) {
                    messageBody = getString(R.string.listening_to, ListeningTextHelper.getDefaultName(this, defaultNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as an intent to the service's own class, so the service handles it as a
            // start command.
            case R.id.stop:
                Intent i;
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are present, in brackets and separated by commas. For example title "Bell", no album,
     * artist "A", year "1999" gives "Bell (A, 1999)", and with all three missing just "Bell". The
     * body is wrapped in the listening_to string even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String messageBody = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                String albumWithTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumIsEmpty = (album != null && album.length() > 0 ? false : true);
                boolean artistIsEmpty = (artist != null && artist.length() > 0 ? false : true);
                boolean yearIsEmpty = (year != null && year.length() > 0 ? false : true);
                if (albumIsEmpty && artistIsEmpty && yearIsEmpty) {
                    // no album, artist, or year, just use the title
                    albumWithTitle = item.title;
                } else {
                    albumWithTitle = item.title + " (";

                    if (!albumIsEmpty) {
                        albumWithTitle += album;
                        if (!artistIsEmpty)
                            albumWithTitle += ", " + artist;
                        if (!yearIsEmpty)
                            albumWithTitle += ", " + year;
                    } else if (!artistIsEmpty) {
                        albumWithTitle += artist;
                        if (!yearIsEmpty)
                            albumWithTitle += ", " + year;
                    } else if (!yearIsEmpty) {
                        albumWithTitle += year;
                    }

                    albumWithTitle += ")";
                }
                // Remote tracks add their URL after a space, so the shared text points to the
                // sound.
                if (item.isRemote()) {
                    // append the link to the track
                    messageBody = albumWithTitle;
                    if (messageBody.length() > 0)
                        messageBody = messageBody + " ";

                    messageBody = messageBody + item.url;
                } else {
                    messageBody = albumWithTitle;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // title is not available, show the url
                messageBody = item.url;
            }
        }
        return getString(R.string.listening_to, messageBody);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed from the menu entirely.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the repeat sub-item that matches the stored setting. OFF is the default for any
        // other value.
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatModeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services once and registers the three local receivers that are missing.
     * streamingMode is read again on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // read the streaming mode
        streamingMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent names the start action and player type 1, and BIND_AUTO_CREATE
            // creates the service if needed.
            Intent i = new Intent("com.cyritix.coolestnotificationsounds.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Registers BroadcastReceiver to track audio service transitions.
            IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Registers BroadcastReceiver to track ringtone service results.
            IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Registers BroadcastReceiver to track playlist manager results.
            IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back from the background re-syncs an expandable playlist with the manager. An
     * expanded status expands again, a saved status reloads the file with a one-day maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio45580_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // try to re-load the existing playlist file
                long maxAgeMillisecs = 24l * 60l * 60l * 1000l;
                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with a maximum age.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent i = new Intent("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.LOAD", null, this, Audio45580_PlaylistManager.class)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45580_playlist.json")
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs)
                ;
        startService(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the activity pauses with the display rotation unchanged since
        // onCreate. For example, starting at rotation 0 and pausing at rotation 1 means a rotation
        // is under way, so the sound keeps playing.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int prevRotation = rotation;
                int newRotation = display.getRotation();
                if (prevRotation == newRotation) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
        }
        saveScrollPosition();
        // Cleared here and set again only if the activity is retained for a configuration change.
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences under "listIndex",
     * for restoreScrollPosition.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1, when no row is fully visible) is stored as 0.
            if (scrollPos == RecyclerView.NO_POSITION)
                scrollPos = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEdit = preferences.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", scrollPos);
                    prefsEdit.commit();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio45580_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even while a connection is only pending, because bindService was already called.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped and looked up again lazily on the next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Writes the keys that onCreate reads back, using the same key names.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending lookup item is stored only when one exists. onCreate treats its absence as
        // no lookup in progress.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is captured only while the dialog is showing, and is
        // otherwise left at its last value.
        if (showingTrackInfo && trackInfoView != null) { // record track info scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change, which spares playback in
        // onDestroy.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app (for example with the Home key) stops playback, unless the instance is
        // being retained.
        if (audioService != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                // stop playback
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
    }

    /**
     * Keeps the text in statusText for saving and shows it in the title view, looking the view up
     * lazily.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent i;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and asks for its current index.
                        // Without a playlist the index is 0.
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = 1;
                        // start a player instance
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        i.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
                        startService(i);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45580");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist, previous goes to the service.
                    // Otherwise only the local index moves and the list redraws to mark it.
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the playlist's mode
                    // (or the service's).
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String message;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(shuffleMode, message);
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step and
                    // toasting its name.
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * True when the bound service holds a playlist with the same tracks. It need not be playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indexes mean no row, and they are ignored.
        if (trackIndex < 0)
            return; // nothing was selected
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45580");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {

        // The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index. onContextItemSelected reads both back, so
        // changing either breaks that switch.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone. setAsRingtone checks the same thing again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, trackIndex, 0, R.string.track_info_dialog_title);
    }

    /**
     * Reads the action from the group id and the track index from the item id, as encoded in
     * onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent i;
        switch (menuItem.getGroupId()) {
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is sorted out first. The storage step follows, either
                    // directly or after the settings screen returns.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    i = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The share text for that track, falling back to the default name when
                            // empty.
                            String messageBody = buildNowPlayingText(item);
                            if (messageBody.length() == 0)
                                messageBody = getString(R.string.listening_to,
                                        ListeningTextHelper.getDefaultName(this, defaultNameId));
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, messageBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6: // show track info
                if (playlist != null) {
                    AudioItem playTrackItem = playlist.getItem(position);
                    if (playTrackItem != null) {
                        // The pending item must be set before showDialog(3), whose onPrepareDialog
                        // starts the lookup.
                        pendingTrackItem = playTrackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // cache and play
                if (playlist != null) {
                    AudioItem playTrackItem = playlist.getItem(position);
                    if (playTrackItem != null && playTrackItem.isCacheable() && !playTrackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a code from RequestCodes.next(). With flags 0, a
                        // request whose code and intent (extras aside) match an existing one would
                        // get that one back with its old extras.
                        final int playTrackCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String trackTitle = playTrackItem.title;
                        // play the track once the download has finished
                        Intent playIntent = new Intent("com.cyritix.coolestnotificationsounds.audio.action.PLAY", null, this, AudioService.class)
                                .putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", position)
                                .putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
                        if (pl != null) {
                            playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio45580_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio45580_PlaylistManager.createLoadIntent(this, "Audio45580_playlist.json");
                        playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent playIntentPending = PendingIntent.getService(this, playTrackCode, playIntent, 0);

                        // When no PendingIntent could be made, a toast reports that audio could
                        // not be started.
                        if (playIntentPending != null) {
                            // let the cache service download the file and then start playback
                            if (cacheService != null) {
                                cacheService.startDownload(playTrackItem.url, false, true, playIntentPending);
                            } else {
                                i = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class)
                                        .putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", playTrackItem.url)
                                        .putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", true)
                                        .putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(i);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45580");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // add to cache
                if (playlist != null) {
                    AudioItem playTrackItem = playlist.getItem(position);
                    // Live streams and items that are not cacheable are skipped, because they
                    // cannot be stored.
                    if (playTrackItem != null && playTrackItem.isCacheable() && !playTrackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(playTrackItem.url);
                        } else {
                            i = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class)
                                    .putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", playTrackItem.url)
                                    .putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling a download needs a bound cache service. Without one the choice is
                // ignored and no service intent is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem playTrackItem = playlist.getItem(position);
                    if (playTrackItem != null) {
                        cacheService.cancelDownload(playTrackItem.url);
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45580");
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 18: // clear
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    // For the current track of the playing playlist, the track is stopped before
                    // its cached progress is reset to 0. For other tracks only the progress is
                    // reset, and only when the cache service is bound. The list redraws only if
                    // something was cleared.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.stopCurrentTrack();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem playTrackItem = playlist.getItem(position);
                    if (playTrackItem != null) {
                        // Deletion goes to the bound service, or otherwise through a DELETE
                        // intent.
                        if (cacheService != null) {
                            cacheService.deleteFile(playTrackItem.url);
                        } else {
                            i = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class)
                                    .putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", playTrackItem.url);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real finish, but not when the instance is retained for a
        // configuration change.
        if (audioService != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                // stop playback
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        // A lookup still running is cancelled, so it does not post to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here. Unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate uses.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then OFF are used only
     * when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle is not read from preferences: the playlist's mode, else the service's.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // On a new instance in onCreate both references are null, so the result is SEQUENTIAL.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getSharedPreferences("com.cyritix.coolestnotificationsounds.SoundBoardActivity", Context.MODE_PRIVATE);
        // A missing key reads as OFF. A stored string that names no RepeatMode makes valueOf throw
        // IllegalArgumentException.
        return (preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Plays one track. The playlist's index moves even when nothing can play. Playback needs both
     * an adapter item at that index and a bound service.
     */
    private void playTrack(int trackIndex) {
        Playlist pl = playlist;
        if (pl != null)
            pl.setCurrentIndex(trackIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null ? ((AudioItem) ((PlaylistAdapter)adapter).getItem(trackIndex)) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            // start a player instance
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // The title view is dropped so it is looked up again before the next status text is
            // set.
            trackTitleView = null;
            // If the service was not bound yet, it is bound with the play intent, and
            // onServiceConnected picks up from there.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int position, final int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // not a ringtone on a device without a phone. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        {
                            // start the service to set it
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Callers pass only the
     * ringtone, notification and alarm constants, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return name;
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts. onReceive reads
     * the action and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // match the service's playlist up with a newly loaded playlist and hand it to the service
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Reconciles a newly delivered playlist with the one the service holds, then hands the new
        // one over. A null service or null playlist leaves everything unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // If the service's list differs from the activity's current one, it is replaced
                // only when it holds the same tracks as the new list. Otherwise the method returns
                // and the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    // only replace a service playlist that holds the same tracks
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // try to find the current track in the new playlist
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by URL, and -1 means not found.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (audioItem != null) {
                            // search for this audio item
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                // try to match by URL
                                String trackPath = audioItem.url;
                                currentIndex = newPlaylist.indexOfUrl(trackPath);
                            }
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // keep the service's play order
                newPlaylist.playOrder = audioService.getPlayOrder();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist is installed and
     * given to the service, a not-loaded result triggers expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // play is decided against the old playlist before it is replaced: true when the
                // service had no list or the same tracks.
                boolean play = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        play = true;
                    }
                }
                // Repeat and shuffle are read before the field is replaced, so the new playlist
                // takes over the previous modes.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local variable hides the field, so the field is reached through
                // Audio45580.this.
                Playlist playlist = Audio45580_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio45580.this.playlist = playlist;
                    Audio45580.this.playlist.repeatMode = repeatMode;
                    Audio45580.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio45580.this.playlist);
                    refreshList();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(Audio45580.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here (the expand request
                // already asks the manager to save) and the refresh progress is hidden.
                boolean play = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        play = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio45580_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio45580.this.playlist = playlist;
                    Audio45580.this.playlist.repeatMode = repeatMode;
                    Audio45580.this.playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(Audio45580.this.playlist);
                    refreshList();
                    if (play) {
                        audioService.setPlaylist(Audio45580.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is parsed by enum name. Only ERROR_EXPANDING hides the
                    // refresh progress, and a name that matches no PlaylistStatus makes valueOf
                    // throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the seek bar, status text and list from playback broadcasts. Everything is ignored
     * while the service holds a different playlist or no service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return; // ignore broadcasts while another playlist is playing
            if ("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.STATE");
                intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so each row's play marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setStatusText(audioService.getNowPlayingText());
            } else if ("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyritix.coolestnotificationsounds.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE");
                // A null error message leaves the status text unchanged.
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state. Read-only media counts as not mounted.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephony = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if(telephony == null)
            // without a telephony manager, assume the device has a phone
            hasTelephony = true;
        else
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Background pass that brings the cache service's records in line with files on disk and with
     * the playback service's state. It returns whether any record changed, and onPostExecute
     * redraws the list only then. It checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        Audio45580 audio;
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {

                // QUEUED downloads are started only while on Wi-Fi.
                boolean downloadEnabled = ConnectivityChecker.isOnWifi();
                if (audio.audioService != null) {
                    boolean playingThisPlaylist = (audio.playlist.isSameAs(audio.audioService.getPlaylist()));
                    // When another playlist is playing, the empty item stands in as the current
                    // track, so no item here is treated as the one being played.
                    AudioItem currentTrack = (playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty());
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            return changed;
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean equal = item.matches(currentTrack);
                        if (audio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = audio.cacheService.getItem(url);
                            // An item flagged as downloaded whose file is missing, or has no file
                            // name, loses the flag.
                            if (cacheItem.downloaded) {
                                boolean isDownloaded = false;
                                if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(audio.cacheService.getPath(cacheItem.fileName));
                                    isDownloaded = f.exists();
                                }
                                if (!isDownloaded) {
                                    audio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = false;
                                if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(audio.cacheService.getPath(cacheItem.fileName));
                                    isDownloaded = f.exists();
                                }
                                if (isDownloaded)
                                    audio.cacheService.setDownloaded(url, true);
                                else
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audio.cacheService.download(item.url);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !equal) {
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // compare this track with the current track in the audio service
                        if (playingThisPlaylist && equal) {
                            // sync playing/paused/stopped with the service state
                            if (audio.audioService.isPlaying()) {
                                // The current track's mark follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED when paused, and unchanged
                                // otherwise.
                                audio.cacheService.setStatus(url, audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            return changed;
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        if (audio.cacheService.containsItem(url)) {
                            CacheItem cacheItem = audio.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean isDownloaded = false;
                                if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(audio.cacheService.getPath(cacheItem.fileName));
                                    isDownloaded = f.exists();
                                }
                                if (!isDownloaded) {
                                    audio.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = false;
                                if (audio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File f = new File(audio.cacheService.getPath(cacheItem.fileName));
                                    isDownloaded = f.exists();
                                }
                                if (isDownloaded)
                                    audio.cacheService.setDownloaded(url, true);
                                else
                                    audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cache = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (changed && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // nothing to do for this
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resources. An empty
     * playlist with the same id and current modes is set as the manager's current one first. The
     * request also asks the manager to save to the playlist file when done, and the refresh
     * progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio45580_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio45580/playlist_4";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatModeSetting();
        builder.className = this.getClass().getName();
        Playlist initialPlaylist = builder.build();
        Audio45580_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        i.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45580_track_files)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45580_track_titles)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45580_track_descriptions)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45580_track_types)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45580_playlist.json")
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name. The playlist is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.cyritix.coolestnotificationsounds.Audio45580.PlaylistManager.action.SAVE", null, this, Audio45580_PlaylistManager.class)
                .putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45580_playlist.json");
        Audio45580_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist. It restores
     * the saved scroll and runs any waiting auto-play once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45580);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean nowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so audio already playing is not interrupted. The request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingPlaylist)) {
                    // start playing the specified track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean nowPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !nowPlayingPlaylist)) {
                    // start playing the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveScrollPosition, or to 0 if none was stored.
     */
    private void restoreScrollPosition() {
        int scrollPos = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            scrollPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPos);
        }
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise progressWhenReady is set
     * so that onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        boolean needWait = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needWait = false;
        }
        progressWhenReady = needWait;
    }

    /**
     * Collapses the refresh progress and drops any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
}
