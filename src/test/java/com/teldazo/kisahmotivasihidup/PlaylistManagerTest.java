/*
 * Exercises Audio485667_PlaylistManager both directly, by starting it with LOAD, SAVE, EXPAND and
 * CANCEL intents, and through the Audio485667 screen that uses it. A receiver registered in
 * @Before records each broadcast as the last dotted part of its action, plus ":status" when
 * EXTRA_STATUS is set, so each test compares the whole ordered list in heard. Every intent names
 * the same file, FILE in the app's files folder, and load passes a maximum age, DAY in these
 * tests. Expansion builds the stories from four string-array resources and, with the save flag,
 * writes them out.
 */
package com.teldazo.kisahmotivasihidup;

import static com.teldazo.kisahmotivasihidup.Audio485667_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager driven by its intents, and the screen's load, expand, save and refresh. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio485667_playlist.json";
    private static final String ID = "Audio485667/playlist_917314_715268_485667";
    private static final long DAY = 86400000L;
    private Application app;
    private File file;
    /**
     * Entries look like PLAYLIST_SAVED or PLAYLIST_NOT_LOADED:STALE, in the order the broadcasts
     * arrived.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio485667> screen;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        file = new File(app.getFilesDir(), FILE);
        // Starts each test with no loaded playlist.
        setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A filter matches only when it holds every category of the intent, so this covers
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                String action = intent.getAction();
                // An action ending in .PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
                // PLAYLIST_NOT_LOADED:NOT_FOUND.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private void send(Intent intent) {
        // Host.run follows each start, so the assertions after send see its broadcasts.
        app.startService(intent);
        Host.run();
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, Audio485667_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    private Intent load(long maxAge) {
        return intent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECONDS, maxAge);
    }

    private Intent expand() {
        // The manager expands the playlist already loaded, so a bare one holding only ID is set
        // first; the cancel test sees it still there with size 0.
        Playlist.Builder bare = new Playlist.Builder(app);
        bare.id = ID;
        setLoadedPlaylist(bare.build());
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio485667_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio485667_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio485667_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio485667_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private List<String> stories() {
        return Arrays.asList(app.getResources().getStringArray(R.array.Audio485667_track_titles));
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void expandBuildsTheStoriesSavesThemAndLoadsThemBack() {
        send(expand());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        Playlist saved = getLoadedPlaylist();
        assertEquals(ID, saved.id);
        assertEquals(stories().get(2), saved.getItem(2).title);
        // Item uris are the entries of track_files, kisah_1.mp3 first, kept as local assets in the
        // audio folder.
        assertEquals("kisah_1.mp3", saved.getItemUri(0));
        assertTrue(saved.getItem(0).isLocalAsset() && "audio".equals(saved.audioFolder));

        // Changes cursor, shuffle and repeat, then saves, adding the second PLAYLIST_SAVED.
        changeAndSave(saved);
        setLoadedPlaylist(null);
        // A file just written is well within DAY, so it loads.
        send(load(DAY));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = getLoadedPlaylist();
        // A new object read back from the file, equal in items and in every setting changed before
        // the save.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
    }

    private void changeAndSave(Playlist playlist) {
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle builds the order that is saved with the playlist and compared after loading.
        playlist.shuffle();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(intent(ACTION_SAVE));
    }

    @Test
    public void loadAndSaveReportTheirFailures() throws Exception {
        // A timestamp a day and a minute old exceeds DAY: STALE.
        write("{\"id\": \"" + ID + "\", \"timestamp\": " + (System.currentTimeMillis() - DAY - 60000) + "}");
        send(load(DAY));
        // Unparsable content reports the LOADING status.
        write("not a playlist");
        send(load(DAY));
        file.delete();
        send(load(DAY));
        // After three failed loads, saving reports ERROR_SAVING.
        send(intent(ACTION_SAVE));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:LOADING",
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_SAVING"), heard);
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpansionQueuedAfterIt() throws Exception {
        // The worker blocks reading a pipe until the cancel has been delivered.
        file.getParentFile().mkdirs();
        // mkfifo makes the file a named pipe, so the load's read blocks until the thread below
        // writes; the test needs a system with mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        new Thread(() -> {
            try {
                Thread.sleep(500);
                write("{\"id\": \"x\", \"timestamp\": " + System.currentTimeMillis() + "}");
            } catch (Exception e) {
                // the reader stopped early
            }
        }).start();
        // All three intents are started before Host.run, so the cancel arrives while the load is
        // blocked and before the expansion is handled.
        app.startService(load(DAY));
        app.startService(intent(ACTION_CANCEL));
        app.startService(expand());
        Host.run();
        // the cancelled expansion goes on to report that it built nothing
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
        // The bare playlist from expand() stays loaded and empty.
        assertEquals(0, getLoadedPlaylist().size());
    }

    // A stopped screen no longer hears the manager (its receivers are shared across tests).
    @After
    public void stopScreen() {
        if (screen != null) {
            screen.pause().stop();
        }
    }

    private Audio485667 startScreen() {
        // Only START is registered for AudioService here, while PlaybackScreenTest also lists
        // PLAY.
        Host.bindable(AudioService.class, "com.teldazo.kisahmotivasihidup.audio.action.START");
        Host.bindable(AudioCacheService.class, "com.teldazo.kisahmotivasihidup.AudioCache.action.START");
        screen = Robolectric.buildActivity(Audio485667.class).setup();
        Host.run();
        return screen.get();
    }

    // The screen's rows show the stories; returns the playlist behind them.
    private Playlist shown(Audio485667 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures and lays out the list in a 1000 by 2000 box so each story row becomes a child
        // to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(stories(), rows);
        // The adapter's playlist field is the one the rows were built from.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    @Test
    public void firstStartExpandsShowsAndSavesTheStories() {
        Audio485667 screen = startScreen();
        // Without a saved file the load reports NOT_FOUND, and the screen then expands and saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        shown(screen);
        assertTrue(file.length() > 0);
    }

    @Test
    public void laterStartShowsTheSavedPlaylistAndRefreshExpandsAgain() {
        // The stored modes are SHUFFLE and ONE_TRACK; the shown playlist reports ONE_TRACK
        // although the saved file holds ALL_TRACKS.
        app.getSharedPreferences("com.teldazo.kisahmotivasihidup.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        send(expand());
        Playlist saved = getLoadedPlaylist();
        changeAndSave(saved);
        heard.clear();

        Audio485667 screen = startScreen();
        // Loading the saved file is followed by one more save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        Playlist shown = shown(screen);
        assertEquals(1, shown.getCurrentIndex());
        assertEquals(saved.shuffleOrder, shown.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        heard.clear();
        // Refresh shows a ProgressBar as its expanded action view while it runs, and collapses it
        // once expansion and save have broadcast.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        shown = shown(screen);
        // The re-expanded playlist keeps the stored modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
    }
}
