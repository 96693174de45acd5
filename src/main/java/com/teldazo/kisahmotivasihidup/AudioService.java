package com.teldazo.kisahmotivasihidup;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled files from the assets under the playlist's
 * audio folder, the others from their URL. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions, bound for its state, and tells the screen what changed through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.teldazo.kisahmotivasihidup.audio.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.teldazo.kisahmotivasihidup.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.teldazo.kisahmotivasihidup.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    // The running service, for the playlist manager's static calls.
    private static volatile AudioService instance;

    /**
     * The track PLAY starts when its intent names no valid track and the playlist has no valid
     * current track.
     */
    public int startIndex;
    // When set, PLAY of the paused or playing track starts it again from the beginning.
    private boolean fromStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private volatile State state = State.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        currentItem = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
                skipTo(playlist.previous());
            } else if (ACTION_NEXT.equals(action) && playlist != null) {
                skipTo(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the track at index (the current track when index is -1, else startIndex). The paused
     * current track resumes and the playing one goes on, unless fromStart is set.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (!fromStart && AudioItem.sameItem(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                return;
            }
            if (state != State.Stopped) {
                return;
            }
        }
        startTrack(item);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * After previous or next moved the playlist's cursor: a stopped service only reports its
     * state again (so the rows redraw), otherwise the new track plays.
     */
    private void skipTo(int index) {
        AudioItem item = playlist.getItem(index);
        if (state == State.Stopped || item == null) {
            setState(state);
        } else {
            startTrack(item);
        }
    }

    // Opens the item in a new player and prepares it; onPrepared starts it.
    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.audioFolder;
                String path = (folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    // Stops and tells the screen that the item could not be played.
    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_cannot_play, titleOf(item)));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(State.Playing);
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
            broadcast(text);
        }
    }

    // The next track by the playlist's repeat mode and shuffle order; at the end, stop.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int next = (playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1);
        if (next == -1 || playlist.getItem(next) == null) {
            stop();
        } else {
            startTrack(playlist.getItem(next));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private String titleOf(AudioItem item) {
        if (item == null) {
            return getString(R.string.no_track);
        }
        return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
    }

    public State getState() {
        return state;
    }

    // Playback position in ms, -1 without a prepared track.
    public int getPosition() {
        return (state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1);
    }

    // Track length in ms, -1 without a prepared track.
    public int getDuration() {
        return (state == State.Playing || state == State.Paused ? player.getDuration() : -1);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return titleOf(currentItem);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // Moves the playing or paused track to ms and reports the new position.
    public void seekTo(int ms) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(ms);
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The playlist now played; its playerState follows this service's state.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    // A playlist the manager loaded: brought into line with a running service that plays it.
    static void onPlaylistLoaded(Playlist loaded) {
        alignWithService(loaded);
    }

    // The playlist the manager replaces by an expanded one: brought into line the same way.
    static void onPlaylistReplaced(Playlist replaced) {
        alignWithService(replaced);
    }

    /**
     * When a service runs and its playlist matches this one, gives this one the service's player
     * state and current track (found by item, or the service's index while nothing plays).
     */
    private static void alignWithService(Playlist other) {
        AudioService service = instance;
        Playlist own = (service != null ? service.playlist : null);
        if (other == null || own == null || own == other || !own.matches(other)) {
            return;
        }
        int index = own.getCurrentIndex();
        AudioItem playing = service.currentItem;
        if (playing != null) {
            index = -1;
            for (int i = 0; i < other.size() && index == -1; i++) {
                if (AudioItem.sameItem(other.getItem(i), playing)) {
                    index = i;
                }
            }
        }
        if (other.isValidIndex(index)) {
            other.setCurrentIndex(index);
        }
        other.playerState = service.state;
    }
}
