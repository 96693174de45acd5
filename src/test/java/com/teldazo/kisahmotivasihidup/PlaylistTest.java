/*
 * Checks Playlist navigation and AudioItem identity with no screen, on playlists of size
 * local-asset items named t0.mp3 onward built through Playlist.Builder. next(AUTOMATIC) stands for
 * the end of a track and follows repeatMode, returning -1 where play would stop, while
 * next(MANUAL) and previous act like the buttons and wrap. Shuffle tests read and set shuffleOrder
 * directly, and the last test covers URL normalisation and a Parcel round trip.
 */
package com.teldazo.kisahmotivasihidup;

import static com.teldazo.kisahmotivasihidup.Playlist.AdvanceMode.AUTOMATIC;
import static com.teldazo.kisahmotivasihidup.Playlist.AdvanceMode.MANUAL;
import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Rules of the playlist model: play order by repeat and shuffle mode, item identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static AudioItem item(String uri, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.type = type;
        return builder.build();
    }

    private static Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            builder.items.add(item("t" + i + ".mp3", AudioItem.Type.LOCAL_ASSET));
        }
        return builder.build();
    }

    @Test
    public void endOfTrackFollowsTheRepeatModeAndManualStepsWrap() {
        Playlist playlist = playlist(3);
        // A new playlist's cursor is before the first item, so the end of a track moves to 0.
        assertEquals(0, playlist.next(AUTOMATIC));
        playlist.setCurrentIndex(2);
        // At the last item without repeat, the end of the track returns -1 and leaves the cursor
        // at 2.
        assertEquals(-1, playlist.next(AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // Manual next wraps 2 to 0, and previous wraps 0 to 2.
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats 2 at the end of a track, but manual next still moves to 0.
        assertEquals(2, playlist.next(AUTOMATIC));
        assertEquals(0, playlist.next(MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS steps 0 to 1 to 2 and wraps to 0.
        assertEquals(1, playlist.next(AUTOMATIC));
        assertEquals(2, playlist.next(AUTOMATIC));
        assertEquals(0, playlist.next(AUTOMATIC));
    }

    @Test
    public void shuffleFollowsOneOrderOfAllTracksBothWays() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // The order is a permutation of 0 to 4.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(order));

        playlist.setCurrentIndex(order.get(0));
        // From order[0], each end of track walks order[1] to order[4], then returns -1 at the end
        // of the order.
        for (int step = 1; step < 5; step++) {
            assertEquals((int) order.get(step), playlist.next(AUTOMATIC));
        }
        assertEquals(-1, playlist.next(AUTOMATIC));
        // The cursor stayed on order[4], so previous gives order[3].
        assertEquals((int) order.get(3), playlist.previous());
        playlist.setCurrentIndex(order.get(0));
        // previous wraps from the first of the order to its last.
        assertEquals((int) order.get(4), playlist.previous());

        // shuffle switched on without an order (an expanded playlist): one is made over all tracks
        playlist.shuffleOrder = null;
        playlist.items.add(item("t5.mp3", AudioItem.Type.LOCAL_ASSET));
        playlist.setCurrentIndex(-1);
        // From cursor -1, the first manual next builds an order over all six items and moves to
        // its first entry.
        int next = playlist.next(MANUAL);
        assertEquals(6, playlist.shuffleOrder.size());
        assertEquals(next, (int) playlist.shuffleOrder.get(0));
    }

    @Test
    public void itemsAreTheSameAcrossUrlSpellingsAndAParcel() {
        // Scheme and host are lowercased, the default port 80, the "./" segment and the fragment
        // dropped.
        assertEquals("http://example.com/a/b?q=1",
                AudioItem.normalizeUrl("HTTP://Example.COM:80/a/./b?q=1#top"));
        // https with its default port 443 and a bare "/" path equals the host alone.
        assertEquals(AudioItem.normalizeUrl("https://host"), AudioItem.normalizeUrl("https://HOST:443/"));
        AudioItem remote = item("http://h/x.mp3", AudioItem.Type.REMOTE_FILE);
        assertTrue(AudioItem.sameItem(remote, item("HTTP://H:80/x.mp3", AudioItem.Type.REMOTE_FILE)));
        assertFalse(AudioItem.sameItem(remote, item("http://h/y.mp3", AudioItem.Type.REMOTE_FILE)));
        assertFalse(AudioItem.sameItem(remote, null));
        // Two nulls count as the same item, one null does not.
        assertTrue(AudioItem.sameItem(null, null));

        // the screen keeps a pending item in its saved state
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "http://h:8000/live";
        builder.artist = "Artist";
        builder.type = AudioItem.Type.LIVE_STREAM;
        AudioItem live = builder.build();
        Parcel parcel = Parcel.obtain();
        live.writeToParcel(parcel, 0);
        // Rewinds to the start, since reading begins at the current data position.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(live, back);
        // LIVE_STREAM is live and a stream, and is not downloadable.
        assertTrue(back.type.isLive() && back.isStream() && !back.isDownloadable());
    }
}
