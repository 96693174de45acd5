/*
 * Drives the Audio485667 screen under Robolectric and checks playback against the AudioService
 * instance that Host.bindable hands back. Each test first calls open to build the activity, then
 * acts through row, tap, menu clicks or time, each followed by Host.run before the next assertion.
 * time also advances the main looper's clock, which is how progress updates, the pause blink and
 * track ends are reached. The @Before hook makes every ShadowMediaPlayer source report LENGTH
 * milliseconds, so displayed times and end-of-track points are fixed numbers. assertPlaying and
 * assertStopped check the service state and the music bar together.
 */
package com.teldazo.kisahmotivasihidup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Playback through the screen's music bar, rows and menu, the player service bound as Android binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private static final String P = "com.teldazo.kisahmotivasihidup.";
    /**
     * At 65000 ms, half a track is 32500 ms, the point draggingTheSeekBarSeeksThePlayer aims at.
     */
    private static final int LENGTH = 65000; // every track lasts 1:05
    private ActivityController<Audio485667> controller;
    private Audio485667 screen;
    private RecyclerView list;
    /**
     * Kept from Host.bindable in open, so assertions read the same service object the screen talks
     * to.
     */
    private AudioService service;
    /**
     * Null unless a test sets it before open, as launchTrackIsNotPlayedAgainAfterRotation does to
     * pass an extra.
     */
    private Intent launch;

    @Before
    public void player() {
        // The second MediaInfo argument is the preparation delay; 0 lets a track play at once, and
        // the rotation test replaces it with 5000 to keep the player preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private void open(int rows) {
        // AudioService is registered for both the START and PLAY actions, and the returned
        // instance becomes service.
        service = Host.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        Host.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio485667.class, launch).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Waits for exactly rows children, so later row(index) calls find a view: 3 for the
        // bundled stories, 1 for the single-item playlist written to disk.
        Host.await(() -> list.getChildCount() == rows);
    }

    // The screen's receivers live in a LocalBroadcastManager shared across tests.
    @After
    public void close() {
        // Null when a test failed before open reached buildActivity.
        if (controller != null) {
            controller.pause().stop();
        }
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        Host.run();
    }

    private void row(int index) {
        list.getChildAt(index).performClick();
        Host.run();
    }

    private void time(long ms) {
        // Advances the main looper's clock by ms and runs what falls due, so timers scheduled
        // within that span fire as if the time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    private String story(int index) {
        return screen.getResources().getStringArray(R.array.Audio485667_track_titles)[index];
    }

    /**
     * Checks that the service, the playlist cursor, the title text and the play/pause swap all
     * agree on track index.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(story(index), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    private void assertStopped() {
        assertEquals(AudioService.State.Stopped, service.getState());
        // Both the service state and the playlist's own playerState must be Stopped, with the bar
        // reset to 0:00 and progress 0.
        assertEquals(AudioService.State.Stopped, service.getPlaylist().playerState);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
    }

    @Test
    public void tappedRowPlaysWithTitleSeekBarAndTimes() {
        open(3);
        row(1);
        assertPlaying(1);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // The seek bar's max is the track length in milliseconds, so progress reads as a position
        // in ms.
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        time(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Progress is checked only as a lower bound after 2000 ms.
        assertTrue(bar.getProgress() >= 2000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        open(3);
        row(0);
        time(3000);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // Position captured about 3000 ms in; the next 5200 ms of idle time must not move it.
        int at = service.getPosition();
        time(500);
        // 500 ms after pausing the current time is hidden, and 500 ms later it shows again.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        time(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        time(4200);
        assertEquals(at, service.getPosition());
        tap(R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Resuming continues from the paused position, within 100 ms.
        assertEquals(at, service.getPosition(), 100);
    }

    @Test
    public void launchTrackIsNotPlayedAgainAfterRotation() {
        launch = new Intent(RuntimeEnvironment.getApplication(), Audio485667.class).putExtra("AutoPlayTrack", 1);
        // A 5000 ms preparation delay keeps row 0's track preparing across the recreate.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 5000));
        open(3); // the player is idle, so the launch's track does not start
        row(0);
        assertTrue(service.isPreparing());
        // Recreating reuses the launch intent; index 0 staying current shows the AutoPlayTrack
        // extra was not acted on again.
        controller.recreate();
        Host.run();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void stopMenuStopsAndIdlesTheMusicBar() {
        open(3);
        row(2);
        time(1000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertStopped();
        // After stop the service holds no track and reports position -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void previousAndNextMoveTheCursorWhenIdleAndPlayWhilePlaying() {
        open(3);
        Playlist playlist = service.getPlaylist();
        tap(R.id.next);
        tap(R.id.next);
        // Two nexts end at index 1, so the cursor starts one before row 0, and no track starts.
        assertEquals(1, playlist.getCurrentIndex());
        tap(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        row(0);
        tap(R.id.next);
        assertPlaying(1);
        // While playing, prev goes 1 to 0 and then wraps to the last row, 2, and plays it.
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying(2);
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        open(3);
        row(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // x is the middle of the track between the paddings, so a tap there maps to half of max,
        // 32500 ms.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time act as a tap that sets progress.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        Host.run();
        // Within 500 ms of 32500, the time reads 0:32 and track 0 keeps playing.
        assertEquals(LENGTH / 2, service.getPosition(), 500);
        assertEquals("0:32", text(R.id.time_current));
        assertPlaying(0);
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffleOrder() {
        open(3);
        row(0);
        time(LENGTH);
        // The default repeat mode moves from the end of track 0 to track 1.
        assertPlaying(1);
        row(2);
        time(LENGTH);
        // End of the last track without repeat stops, leaving the cursor on 2.
        assertStopped();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        tap(R.id.indicator_repeat); // one track
        row(1);
        time(LENGTH);
        assertPlaying(1);
        // Repeat one restarts track 1, its position back under 1000 ms.
        assertTrue(service.getPosition() < 1000);
        tap(R.id.indicator_repeat); // all tracks
        row(2);
        time(LENGTH);
        // Repeat all wraps from the last track to 0.
        assertPlaying(0);
        tap(R.id.indicator_shuffle);
        // Set after the shuffle tap to make steps known: from 2 the next is 1, two lengths later 0
        // and then, with repeat all, back to 2.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(2, 1, 0));
        row(2);
        time(LENGTH);
        assertPlaying(1);
        time(LENGTH * 2);
        assertPlaying(2); // wrapped round the shuffle order
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorInTheTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        // The same id the manager's expansion gives the screen's playlist in PlaylistManagerTest.
        builder.id = "Audio485667/playlist_917314_715268_485667";
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "hilang.mp3";
        item.title = "Kisah Hilang";
        builder.items = new ArrayList<>(Arrays.asList(item.build()));
        File file = new File(app.getFilesDir(), "Audio485667_playlist.json");
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.Loader(builder.build()).write(out);
        }
        // One row shows that the screen took the saved one-item playlist instead of its three
        // stories.
        open(1);
        row(0);
        // The error string, formatted with the item's title, takes the title slot and the bar is
        // left stopped.
        assertEquals(app.getString(R.string.audio_service_cannot_play, "Kisah Hilang"), text(R.id.track_title));
        assertStopped();
    }
}
