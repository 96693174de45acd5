/*
 * Tests the player service through Host, driving play, pause, next, previous and stop with its own
 * intents. The receiver records each broadcast as the action's last segment, plus the first string
 * extra found among state, now-playing text and error message, plus any seek position.
 * ShadowMediaPlayer reports every source as 65000 ms long with no preparation delay, and each
 * player shadow is kept in players for checks on its source and count. time() advances the main
 * looper clock to let playback time pass. The last test checks TimeFormatter's minute, second and
 * hour format.
 */
package com.teldazo.kisahmotivasihidup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service driven by its own intents and binding, and the time format of the music bar. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.teldazo.kisahmotivasihidup.";
    /**
     * Never fetched; the shadow player only records it as the data source.
     */
    private static final String REMOTE = "http://127.0.0.1/kisah_jauh.mp3";
    /**
     * 65000 ms, which formats as 1:05.
     */
    private static final int LENGTH = 65000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra = null;
            for (String name : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                // Keeps the first non-null extra, so a state change with state Playing records
                // "STATE_CHANGED:Playing".
                extra = (extra != null ? extra : intent.getStringExtra(P + "extra." + name));
            }
            // -1 marks no seek; a seek to 30000 records "POSITION_CHANGED:30000".
            int seek = intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? ":" + extra : "")
                    + (seek != -1 ? ":" + seek : ""));
        }
    };

    @Before
    public void listen() {
        Host.run(); // ends the services of an earlier test before listening
        // MediaInfo takes the duration and then the preparation delay, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // The create listener is static and catches every player any service creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void unlisten() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static AudioItem item(String uri, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    // Two bundled stories around a remote file.
    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        // Index 1 is the only remote item, so playing it streams.
        builder.items = new ArrayList<>(Arrays.asList(item("kisah_1.mp3", "Satu", AudioItem.Type.LOCAL_ASSET),
                item(REMOTE, "Jauh", AudioItem.Type.REMOTE_FILE), item("kisah_3.mp3", "Tiga", AudioItem.Type.LOCAL_ASSET)));
        return builder.build();
    }

    private AudioService started(Playlist playlist) {
        AudioService service = Host.bindable(AudioService.class, P + "audio.action.START");
        service.setPlaylist(playlist);
        return service;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // A negative index leaves out the extra, so the service chooses the track itself.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        Host.run();
    }

    private void time(long ms) {
        // ShadowMediaPlayer derives its playback position from this clock, so idling for 3000 ms
        // plays 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    @Test
    public void bindingAndTheActionsPlayPauseNextPreviousStop() {
        AudioService service = started(playlist("p"));
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.run();
        // The binder keeps a reference to the service that produced it.
        assertSame(service, ((ServiceBinder<?>) bound[0]).serviceRef.get());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getDuration());

        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "NOW_PLAYING_TEXT_CHANGED:Jauh"), heard);
        assertEquals(DataSource.toDataSource(REMOTE), players.get(0).getDataSource());
        assertTrue(service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        // The position is about 3000 after 3 s of play and 3 s of pause, so paused time is not
        // counted; 100 ms of slack is allowed.
        time(3000);
        send("PAUSE", -1);
        assertEquals(AudioService.State.Paused, service.getPlaylist().playerState);
        time(3000);
        heard.clear();
        send("PLAY", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), heard);
        assertEquals(3000, service.getPosition(), 100);
        service.seekTo(30000);
        Host.run();
        // Index 1 because index 0 holds the STATE_CHANGED:Playing recorded after the clear.
        assertEquals("POSITION_CHANGED:30000", heard.get(1));
        assertEquals(30000, service.getPosition(), 100);

        // Next goes from index 1 to 2 ("Tiga"); previous twice goes 2 to 1 to 0 ("Satu").
        send("NEXT", -1);
        assertEquals("Tiga", service.getTrackTitle());
        send("PREVIOUS", -1);
        send("PREVIOUS", -1);
        assertEquals("Satu", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        // Still running after STOP because Host never stops a class it holds as bound.
        assertSame(service, Host.service(AudioService.class)); // kept while bound
    }

    @Test
    public void startIndexAndFromStartDecideWherePlayStarts() {
        AudioService service = started(playlist("p"));
        // Used when PLAY carries no index.
        service.startIndex = 2;
        send("PLAY", -1);
        assertEquals("Tiga", service.getTrackTitle());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        time(5000);
        // PLAY for the track already playing keeps its position of about 5000.
        send("PLAY", 2);
        assertEquals(5000, service.getPosition(), 100);
        service.setFromStart(true);
        // With from-start set, the same PLAY restarts at 0.
        send("PLAY", 2);
        assertEquals(0, service.getPosition(), 100);
        // Two players are created across the three PLAY commands.
        assertEquals(2, players.size());
    }

    @Test
    public void aTrackThatFailsStopsAndReportsIt() {
        // Setting this source throws the IOException, so preparing the remote track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        AudioService service = started(playlist("p"));
        send("PLAY", 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped",
                "ERROR:" + app.getString(R.string.audio_service_cannot_play, "Jauh")), heard);
        assertFalse(service.hasTrack());
        // an error while playing ends the same way
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // An error with what 1 and extra -1004 fires 1000 ms into playback; time(1500) passes it.
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        send("PLAY", 2);
        time(1500);
        assertEquals("ERROR:" + app.getString(R.string.audio_service_cannot_play, "Tiga"), heard.get(heard.size() - 1));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void aLoadedPlaylistTakesTheRunningServicesTrackAndState() throws Exception {
        String file = "Audio485667_playlist.json";
        app.getFilesDir().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath(file)))) {
            // The playlist is saved with no current index.
            new Playlist.Loader(playlist("p")).write(out);
        }
        // no service runs: the loaded playlist stays as saved
        app.startService(Audio485667_PlaylistManager.createLoadIntent(app, file));
        Host.run();
        // -1 means no track is selected, as saved.
        assertEquals(-1, Audio485667_PlaylistManager.getLoadedPlaylist().getCurrentIndex());

        AudioService service = started(playlist("p"));
        send("PLAY", 2);
        // With the service playing index 2 of a playlist with the same id, the load takes that
        // index.
        app.startService(Audio485667_PlaylistManager.createLoadIntent(app, file));
        Host.run();
        Playlist loaded = Audio485667_PlaylistManager.getLoadedPlaylist();
        // The loaded playlist is a separate object that gets only the index and state.
        assertNotSame(service.getPlaylist(), loaded);
        assertEquals(2, loaded.getCurrentIndex());
        // an expanded playlist likewise; another playlist is left alone
        Playlist replaced = playlist("p"), other = playlist("other");
        // Matched by id: "p" takes the running track and state, "other" keeps its defaults.
        AudioService.onPlaylistReplaced(replaced);
        AudioService.onPlaylistReplaced(other);
        assertEquals(2, replaced.getCurrentIndex());
        assertEquals(AudioService.State.Playing, replaced.playerState);
        assertEquals(-1, other.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, other.playerState);
    }

    @Test
    public void timesShowAsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Seconds are truncated, so 59999 ms shows 0:59.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // From one hour the format adds an hour field; 36061000 ms is 10 h 1 min 1 s.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:01", TimeFormatter.format(36061000));
        // A negative time shows as 0:00.
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
