/*
 * Plays a playlist through one MediaPlayer at a time. Start commands carry PLAY, PAUSE, STOP,
 * PREVIOUS or NEXT. PLAY for a playlist that is not held here is parked in pendingPlaylistId until
 * a matching playlist arrives through onPlaylistLoaded. play() releases the old player, picks an
 * asset descriptor, the cached copy or the URL, and prepares asynchronously; onPrepared starts
 * playback and onCompletion applies repeat and advance rules. Every state change goes through
 * setState, which broadcasts it and, on PLAYING, starts the once-a-second position updates. All of
 * this runs on the main thread, including the work handed over from other threads.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the sounds of a playlist with the platform's MediaPlayer: assets through their file
 * descriptor under the playlist's folder, remote files and live streams by URL, or the copy of a
 * remote file that the download cache (AudioCacheService, bound here) holds. Clients bind it
 * (ServiceBinder) and send it the actions that its get*Action() methods name; it reports its
 * state, position, now-playing text, track changes and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String PREFIX = "com.cyritix.coolestnotificationsounds.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /** Running instances, which onPlaylistLoaded and onPlaylistExpanded reach. */
    private static final Set<AudioService> running = new HashSet<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Player type that the client last set (1 = soundboard). */
    public int playerType;

    private Playlist playlist;
    /**
     * These two modes take effect only while no playlist is held; otherwise the playlist's own
     * modes are read.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private boolean autoAdvance = true;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    /**
     * This is true only when the current sound was given to the player as a network URL rather
     * than an asset or cached file.
     */
    private boolean streaming;
    /**
     * This stays null until the bind started in onCreate connects, so early plays go to the
     * network.
     */
    private PlaylistLoader cache;
    private String pendingPlaylistId;
    /**
     * This is the index to play once the pending playlist arrives. A value of -1 means the current
     * or first sound.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The runnable reposts itself every second only while the state is PLAYING. Any other state
     * ends the chain on its next run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This unwraps the service object that ServiceBinder carries so that its isDownloaded
            // and getPath can be called directly.
            cache = (PlaylistLoader) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Prefix of the actions this service handles. */
    protected String getActionPrefix() {
        // Every action string is built from this prefix, so a subclass that overrides it gets its
        // own set of actions.
        return PREFIX + "audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    /** Hands a reloaded playlist to the running services that play a playlist with its id. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The work is posted, so the running set and each service's fields are changed only on the
        // main thread, whatever thread the caller is on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    service.adopt(loaded);
                }
            }
        });
    }

    /** Hands an expanded playlist to the running services, as onPlaylistLoaded does. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Takes a playlist with the id of the one being played, keeping the current sound, or the one
     * that a PLAY request waits for. Empty playlists are left alone.
     */
    private void adopt(Playlist loaded) {
        if (loaded == null || loaded.size() == 0) {
            return;
        }
        // A playlist awaited by a PLAY request wins and starts playback at the remembered index.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            // For a fresh copy of the held playlist, the current sound is found again by URL. For
            // example, if it is now at index 3, the copy's current index becomes 3. If the sound
            // is no longer in the copy, the copy keeps its own current index.
            int index = currentItem != null ? loaded.indexOfUrl(currentItem.url) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running.add(this);
        // BIND_AUTO_CREATE starts the cache service if needed. The connection is undone in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The service leaves the running set first, so a posted adopt no longer reaches it while
        // it shuts down.
        running.remove(this);
        unbindService(cacheConnection);
        stopCurrentTrack();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that points at this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When the extra is absent, the last player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Without a playlist id, the request applies to the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: have its manager load it, and play when it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent, the request stays pending until some other load delivers
                // a playlist with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load cannot be sent, the pending request is dropped and nothing
                        // plays.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored while preparing, paused or stopped.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stopCurrentTrack();
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When next() reports that there is no next sound, the current one keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the sound at index; a paused sound at that index resumes. An index of -1 plays the
     * current sound, or the first one.
     */
    private void play(int index) {
        // With no playlist or an empty one, nothing is played.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // For example, a valid current index of 5 plays index 5, while an invalid one falls
            // back to 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // This is the resume path. If sound 2 is paused and PLAY asks for 2 again, the same player
        // continues from its position instead of restarting. equals() also guards against the
        // playlist having been replaced by one with a different entry at that index.
        if (state == State.PAUSED && playlist.isCurrentIndex(index) && playlist.getItem(index).equals(currentItem)) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The previous player is released before a new one is built, so at most one player exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // For example, folder "sounds" and URL "ding.mp3" open the asset
                // "sounds/ding.mp3". A null or empty folder opens the URL as the asset path.
                String path = playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // The offset and length select this asset's bytes inside the descriptor that
                // openFd returns. The descriptor is closed once the player has it.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cache != null && cache.isDownloaded(item.url) && new File(cache.getPath(item.url)).exists()) {
                player.setDataSource(cache.getPath(item.url));
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
        } catch (IOException e) {
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_audio_file_not_found));
            return;
        }
        // The track and text broadcasts go out before preparing starts. Playback itself begins
        // later, in onPrepared.
        setState(State.PREPARING);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that is no longer the current one is ignored.
        if (mp == player) {
            player.start();
            setState(State.PLAYING);
        }
    }

    /**
     * A finished sound plays again under ONE_TRACK; the playlist goes on to the next one under
     * ALL_TRACKS or with auto-advance; otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same prepared player without going back through play().
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if ((autoAdvance || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
                && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopCurrentTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.error_audio_file_not_found));
        return true;
    }

    /** Stops and releases the player; the current sound stays current. */
    public void stopCurrentTrack() {
        releasePlayer();
        setState(State.STOPPED);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == State.PLAYING) {
            // Removing the pending callbacks first keeps a single update chain. Without it, a
            // pause and resume would leave two chains and send two position broadcasts per second.
            mainHandler.removeCallbacks(positionUpdater);
            mainHandler.post(positionUpdater);
        }
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String action) {
        // Every broadcast carries CATEGORY_DEFAULT for receivers whose filters name that category.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a finished sound is followed by the next one. */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is also kept locally for when no playlist is held. A playlist set later keeps
        // its own mode.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setShuffleMode(Playlist.ShuffleMode mode) {
        shuffleMode = mode;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    /** @return the shuffled order of the playlist being played, null when there is none. */
    public int[] getPlayOrder() {
        return playlist != null ? playlist.playOrder : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the title of the sound being played or paused, or the no-track text. */
    public String getNowPlayingText() {
        // currentItem is set in play() before any non-STOPPED state, so it is non-null whenever
        // isActive() is true.
        return isActive() && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /** @return true while a sound is being prepared, played or paused. */
    public boolean isActive() {
        return state != State.STOPPED;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /** @return true while a sound is played from the network. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /** @return the play position in ms, -1 when no sound is prepared. */
    public int getCurrentPosition() {
        // PREPARING also gives -1, because the player cannot report a position before it is
        // prepared.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }
}
