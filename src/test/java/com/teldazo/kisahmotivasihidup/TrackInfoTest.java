/*
 * Serves track files and a stream status page from a local HTTP server, writes a playlist that
 * points at it, then opens a row's context menu, picks Track info and reads the dialog that
 * follows. The written playlist has the bundled asset at row 0 and the live stream at row 1, with
 * any remote paths passed to startScreen following from row 2 in order. Tests may add bodies to
 * files before calling startScreen. statusHits and statusGate count and hold requests for the
 * status page, which lets tests check that a result is reused and cancel a load that is still in
 * flight.
 */
package com.teldazo.kisahmotivasihidup;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from a row's context menu: a bundled story, remote files and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Kept in one place because the expected dialog texts compare against it.
     */
    private static final String LIVE_DESCRIPTION = "Kisah sepanjang hari.";
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Maps a request path to its body; any path missing here is answered with 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Counts requests for /7.html; the tests expect one per status fetch.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Read on the server's thread, hence volatile; a count of zero lets requests through at once,
     * and a test replaces it with a closed latch to hold them.
     */
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private ActivityController<Audio485667> controller;
    private Audio485667 screen;

    @Before
    public void serve() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, and base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                statusHits.incrementAndGet();
                try {
                    // Waits at most 10 seconds, so a gate that is never opened only delays the
                    // answer; an interrupt restores the thread's flag.
                    statusGate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = files.get(path);
            // A length of -1 sends the 404 with no body; otherwise the exact body length is sent.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A real tagged audio file from the app's assets, served as a remote file.
        try (InputStream in = app.getAssets().open("audio/kisah_2.mp3")) {
            files.put("/story.mp3", readAll(in));
        }
        // The expected dialog text maps these numbers to 12 listeners, 9 unique, 40 peak, 100 max
        // and 128 kbps, followed by the stream title with &amp; decoded to &.
        files.put("/7.html", "<html><body>12,1,40,100,9,128,Ayah, Anak &amp; Keledai</body></html>".getBytes(UTF_8));
    }

    @After
    public void stop() {
        // Null when a test failed before startScreen built the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }

    /** Writes the playlist file the screen loads through the manager, and starts the screen. */
    private void startScreen(String... remotePaths) throws IOException {
        ArrayList<AudioItem> items = new ArrayList<>();
        items.add(item("kisah_1.mp3", "Kisah Semut dan Belalang", "Tentang kerja keras dan bersiap untuk hari esok.",
                AudioItem.Type.LOCAL_ASSET));
        // The live stream's address lies on this server.
        items.add(item(base + "/;stream.mp3", "Radio Kisah", LIVE_DESCRIPTION, AudioItem.Type.LIVE_STREAM));
        for (String path : remotePaths) {
            items.add(item(base + path, "Cerita " + path, "Dari " + path, AudioItem.Type.REMOTE_FILE));
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        // The screen loads its playlist from this id and file, so the file must be written before
        // the activity is built.
        builder.id = "Audio485667/playlist_917314_715268_485667";
        builder.items = items;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio485667_playlist.json", 0))) {
            new Playlist.Loader(builder.build()).write(out);
        }
        // Only the START actions are registered here, unlike in ScreenTest.
        Host.bindable(AudioService.class, "com.teldazo.kisahmotivasihidup.audio.action.START");
        Host.bindable(AudioCacheService.class, "com.teldazo.kisahmotivasihidup.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio485667.class).setup();
        screen = controller.get();
        Host.run();
        // The adapter must hold every item written, which shows that this file is what was loaded.
        assertEquals(items.size(), ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).playlist.size());
    }

    private static AudioItem item(String uri, String title, String description, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = description;
        builder.type = type;
        return builder.build();
    }

    /** Opens the row's context menu and picks Track info; gives the progress dialog shown. */
    private Dialog askTrackInfo(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // measure(0, 0) passes unspecified specs; laying out 1000x3000 leaves room for every row,
        // so in the unscrolled list the child index equals the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertTrue(list.getChildAt(row).showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Track info must be the first entry, since it is clicked by position 0 below.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog must be showing while the info loads.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the info dialog; gives its title, artist, album, year, status and description. */
    private String infoShown() {
        // Waits until the latest dialog has a title field, which the progress dialog lacks.
        Host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = info.findViewById(id);
            // Hidden fields read "-", so "T|-|-|-|-|D" means only the title and description were
            // shown.
            text.append(text.length() > 0 ? "|" : "").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        // Cancelled so that the next askTrackInfo starts with no info dialog open.
        info.cancel();
        return text.toString();
    }

    @Test
    public void bundledStoryShowsItsTagAndDescription() throws IOException {
        startScreen();
        // Row 0 is the bundled asset, whose year and album come from its tag and whose description
        // comes from the playlist.
        askTrackInfo(0);
        assertEquals("Kisah Semut dan Belalang|Pencerita|Kisah Motivasi Hidup|2020|-|"
                + "Tentang kerja keras dan bersiap untuk hari esok.", infoShown());
    }

    @Test
    public void remoteFilesShowTheirTags() throws IOException {
        // The v2.3 file gives the year in TYER, and the v2.4 file gives a full date in TDRC, of
        // which only 2021 is shown.
        files.put("/v23.mp3", id3(3, "TYER", "2021"));
        files.put("/v24.mp3", id3(4, "TDRC", "2021-03-04"));
        // no ID3v2 tag: ID3v1 in the last 128 bytes
        byte[] v1 = new byte[700];
        // ID3v1 layout: "TAG", then title, artist and album each padded to 30 bytes, then a
        // four-byte year, 97 bytes in all, copied to offset 700 - 128 = 572.
        byte[] tag = String.format("TAG%-30s%-30s%-30s%s", "Judul", "Pendongeng", "Cerita Lama", "1999")
                .getBytes(ISO_8859_1);
        System.arraycopy(tag, 0, v1, v1.length - 128, tag.length);
        files.put("/v1.mp3", v1);
        // All zero bytes, so there is no tag of either kind.
        files.put("/none.mp3", new byte[700]);
        // These land on rows 2 to 6 in this order.
        startScreen("/story.mp3", "/v23.mp3", "/v24.mp3", "/v1.mp3", "/none.mp3");

        askTrackInfo(2);
        assertEquals("Cerita /story.mp3|Pencerita|Kisah Motivasi Hidup|2020|-|Dari /story.mp3", infoShown());
        for (String path : new String[] {"/v23.mp3", "/v24.mp3"}) {
            askTrackInfo(path.equals("/v23.mp3") ? 3 : 4);
            assertEquals("Cerita " + path + "|Pencerita Ümi|Kisah Ñusantara|2021|-|Dari " + path, infoShown());
        }
        askTrackInfo(5);
        assertEquals("Cerita /v1.mp3|Pendongeng|Cerita Lama|1999|-|Dari /v1.mp3", infoShown());
        askTrackInfo(6);
        assertEquals("Cerita /none.mp3|-|-|-|-|Dari /none.mp3", infoShown());
    }

    /**
     * An ID3v2 tag (v2.4 with an extended header) with a frame longer than 127 bytes, a UTF-16
     * artist, a UTF-8 (v2.4) or Latin-1 album and the date frame, then padding and audio bytes.
     */
    private static byte[] id3(int version, String dateFrame, String date) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The v2.4 extended header, announced by flag 0x40 in the tag header below; the v2.3 tag
        // has none.
        if (version == 4) {
            frames.write(new byte[] {0, 0, 0, 6, 1, 0});
        }
        // A 200-byte frame body gives a size of 201, which is above 127, where v2.4 syncsafe sizes
        // and v2.3 plain sizes differ.
        frame(frames, version, "TXXX", 0, new byte[200], 0);
        // Encoding 1 with Java's UTF-16 bytes, which start with a byte order mark, and a two-byte
        // terminator.
        frame(frames, version, "TPE1", 1, "Pencerita Ümi".getBytes(UTF_16), 2);
        // Encoding 3 (UTF-8) in v2.4 and encoding 0 (Latin-1) in v2.3, with the text bytes
        // matching the encoding.
        frame(frames, version, "TALB", version == 4 ? 3 : 0,
                "Kisah Ñusantara".getBytes(version == 4 ? UTF_8 : ISO_8859_1), 0);
        frame(frames, version, dateFrame, 0, date.getBytes(ISO_8859_1), 0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // "ID3", the major version, revision 0, then the flags, with the extended-header bit set
        // only for v2.4.
        file.write(new byte[] {'I', 'D', '3', (byte) version, 0, (byte) (version == 4 ? 0x40 : 0)});
        // The tag size counts the frames plus 100 padding bytes taken from the 600 zero bytes
        // written next; the remaining 500 stand for audio.
        file.write(syncsafe(frames.size() + 100));
        frames.writeTo(file);
        file.write(new byte[600]);
        return file.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int version, String id, int encoding, byte[] text, int end)
            throws IOException {
        // The size counts the encoding byte, the text and its terminator, but not the 10-byte
        // frame header.
        int size = 1 + text.length + end;
        out.write(id.getBytes(ISO_8859_1));
        // v2.4 writes the size syncsafe and v2.3 as a plain number: 201 becomes {0,0,1,73} against
        // {0,0,0,(byte) 201}.
        out.write(version == 4 ? syncsafe(size) : new byte[] {0, 0, (byte) (size >> 8), (byte) size});
        // Two zero flag bytes, then the encoding byte that opens the frame body.
        out.write(new byte[] {0, 0, (byte) encoding});
        out.write(text);
        out.write(new byte[end]);
    }

    /**
     * Seven bits per byte with the high bit clear: 300 = 2 * 128 + 44 gives {0,0,2,44}.
     */
    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    @Test
    public void liveStreamShowsItsStatusOnceFetched() throws IOException {
        startScreen();
        // Row 1 is the live stream, so its info needs the status page.
        askTrackInfo(1);
        // Once the status is fetched, the stream title follows the title after a blank line, and
        // the status field lists the page's numbers.
        assertEquals("Radio Kisah\n\nAyah, Anak & Keledai|-|-|-|Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps|" + LIVE_DESCRIPTION, infoShown());
        assertEquals(1, statusHits.get());

        // the same stream again: the dialog without a fetch
        askTrackInfo(1);
        assertEquals("Radio Kisah|-|-|-|-|" + LIVE_DESCRIPTION, infoShown());
        assertEquals(1, statusHits.get());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLateResult() throws IOException {
        startScreen();
        // A closed gate holds the status request until countDown below.
        statusGate = new CountDownLatch(1);
        Dialog progress = askTrackInfo(1);
        // The request has reached the server, so the load is in flight.
        Host.await(() -> statusHits.get() == 1);
        // The task is taken before the cancel so that its finish can be awaited.
        AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) screen.pendingTask;
        progress.cancel();
        assertFalse(progress.isShowing());
        // Releasing the gate lets the load finish after it was cancelled.
        statusGate.countDown();
        Host.await(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        // No info dialog followed, since the latest dialog is still the cancelled progress dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);

        // nothing was recorded for the stream, so asking again fetches again
        askTrackInfo(1);
        assertTrue(infoShown().contains("Stream is online"));
        assertEquals(2, statusHits.get());
    }

    @Test
    public void withoutAnAnswerTheDialogShowsTitleAndDescriptionOnly() throws IOException {
        startScreen("/story.mp3");
        // Stopped before asking, so both the status fetch and the remote file read get no answer.
        server.stop(0);
        askTrackInfo(1);
        assertEquals("Radio Kisah|-|-|-|-|" + LIVE_DESCRIPTION, infoShown());
        askTrackInfo(2);
        assertEquals("Cerita /story.mp3|-|-|-|-|Dari /story.mp3", infoShown());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1, writing only as many bytes as each read returned.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
