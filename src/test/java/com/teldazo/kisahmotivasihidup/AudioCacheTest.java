/*
 * Tests the audio cache service by sending it intents through Host and checking the broadcasts it
 * sends, the files it writes and its in-memory map. A local HTTP server answers every path with
 * the same 60000-byte body. Paths starting with /page get that body labelled as HTML and every
 * other path gets it as audio. For /slow only the first 20000 bytes go out until the test opens
 * the gate latch. A local-broadcast receiver records each cache broadcast, and heard() searches
 * that list by action and by URI, key or file name. Each test starts work with command or
 * startService, then lets Host run, deliver or await the service and its workers.
 */
package com.teldazo.kisahmotivasihidup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Jobs 14 and 15: the cache service driven by its intents, and the screen's link to it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name; for example an action is P + "AudioCache.action." +
     * "DOWNLOAD".
     */
    private static final String P = "com.teldazo.kisahmotivasihidup.";
    /**
     * Filled in setUp with the low byte of each index, so index 300 holds 44; the server handler
     * reads it for every answer.
     */
    private static final byte[] BODY = new byte[60000];
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds back the rest of each /slow answer; tearDown opens it so a handler thread never waits
     * out its full 10 s timeout.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts every answer outside /slow, /page included, so a cache hit shows up as an unchanged
     * count.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs when the main looper is idled, so broadcasts appear in the list only after Host
            // runs or delivers.
            heard.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.startsWith("/page");
            // The content type alone separates the HTML answer from the audio one;
            // htmlAnswerIsAnError relies on it.
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced even on /slow, so the downloader can set its progress
            // maximum to 60000 before all the bytes have arrived.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow")) {
                // the first part, then the rest once the test opens the gate
                out.write(BODY, 0, 20000);
                out.flush();
                try {
                    // Waits at most 10 s; if the gate never opens, the rest of the body is still
                    // written after the timeout.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the handler returns without writing the rest or closing,
                    // leaving the answer short.
                    return;
                }
                out.write(BODY, 20000, BODY.length - 20000);
            } else {
                songHits.incrementAndGet();
                out.write(BODY);
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Registers the six cache broadcast actions this test listens for.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Lets broadcasts that carry the default category match too; an intent with no category
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on a /slow answer before the server stops.
        gate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** Whether a cache broadcast of that action named value (as URI, key or file name). */
    private boolean heard(String action, String value) {
        for (Intent i : heard) {
            // A null value matches any broadcast of that action; otherwise the value is compared
            // with the URI, file and file-name extras in turn.
            if (i.getAction().equals(P + "AudioCache.broadcast." + action) && (value == null
                    || value.equals(i.getStringExtra(P + "extra.FROM_URI"))
                    || value.equals(i.getStringExtra(P + "extra.FILE"))
                    || value.equals(i.getStringExtra(P + "extra.FILENAME")))) {
                return true;
            }
        }
        return false;
    }

    private AudioCacheService command(String action, String uri) {
        // startService only queues the intent; Host.run delivers it and waits for workers, and
        // Host.service then gives the running instance, or null once it has stopped itself.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        Host.run();
        return Host.service(AudioCacheService.class);
    }

    /** Delivers intents without waiting for busy workers, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; deliver is used so a worker blocked on the gate
        // does not stall the loop.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Host.deliver();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = command("DOWNLOAD", url);
        Host.await(() -> heard("DOWNLOADED", url));
        // The downloaded file must sit in the map's directory and hold all 60000 bytes.
        File file = new File(service.getPath(url));
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertEquals(BODY.length, file.length());
        assertTrue(heard("STATUS_CHANGE", url));
        assertTrue(service.isDownloaded(url));

        // The second DOWNLOAD is answered from the cache, so the server count stays at 1.
        command("DOWNLOAD", url);
        assertTrue(heard("ALREADY_IN_CACHE", url));
        assertEquals(1, songHits.get());

        // The map is kept here because the service is destroyed before the deletion ends.
        AudioCacheMap map = service.cacheMap;
        service.delete(url);
        app.stopService(new Intent(app, AudioCacheService.class)); // gone before the deletion ends
        Host.await(() -> heard("DELETED", url));
        assertFalse(file.exists());
        assertFalse(map.isDownloaded(url));
    }

    @Test
    public void htmlAnswerIsAnError() {
        String url = base + "/page.mp3";
        AudioCacheService service = command("DOWNLOAD", url);
        // Waits on the item's state; the ERROR broadcast is then matched with a null value, so any
        // ERROR broadcast counts.
        Host.await(() -> service.getItem(url).state == CacheItem.Status.ERROR);
        assertTrue(heard("ERROR", null));
        assertFalse(heard("DOWNLOADED", url));
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void noNetworkStartsNoDownload() {
        // A null active network means no connection, so no item, request or foreground
        // notification may appear.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = base + "/song.mp3";
        AudioCacheService service = command("DOWNLOAD", url);
        assertFalse(service.hasItem(url));
        assertEquals(0, songHits.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDuringSlowDownload() throws Exception {
        String url = base + "/slow.mp3";
        // Started without Host.run, which would wait on the worker that is blocked on the gate.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero means the first 20000 bytes arrived and the download is still held
        // at the gate.
        until(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(BODY.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        AudioCacheService service = Host.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).state);

        // The cancel goes to FileDownloader, carrying the URI and a timestamp.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        Host.deliver();
        // The gate opens only after the cancel was delivered, so the remaining bytes arrive too
        // late to finish the file.
        gate.countDown();
        Host.await(() -> service.getItem(url).state == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(url)).exists());
        // Neither the final file nor its .part file may be left behind.
        assertFalse(new File(service.getPath(url) + ".part").exists());
        assertFalse(heard("DOWNLOADED", url));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "/slow.mp3";
        // START with no URI only gets a running instance to work with.
        AudioCacheService service = command("START", null);
        service.setCurrentFile("a.dat", false);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
        Host.deliver();
        // the service moves on to another file while the download runs
        service.setCurrentFile("b.dat", false);
        gate.countDown();
        Host.await(() -> heard("DOWNLOADED", url));

        // Reads a.dat from disk: the download is recorded in the map that was current when it
        // began, not in b.dat's.
        AudioCacheMap recorded = AudioCacheMap.read(app.getFileStreamPath("a.dat"));
        assertTrue(recorded.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(url).state);
        assertEquals(BODY.length, new File(recorded.getPath(url)).length());
        assertFalse(service.hasItem(url));
    }

    @Test
    public void saveThenLoadInNewInstance() throws Exception {
        String key = base + "/x.mp3";
        // Built directly rather than through Host, so the test drives the lifecycle and start ids
        // itself.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService a = first.get();
        a.setCurrentFile("s.dat", false);
        Host.run();
        a.cacheMap.setPath(key, "/somewhere/x.mp3");
        a.setCached(key, true);
        a.setStatus(key, CacheItem.Status.STOPPED);
        a.setProgress(key, 42);
        // Start id 1 for the save; SAVED carries the file name, which heard() matches.
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "s.dat"))
                .startCommand(0, 1);
        Host.await(() -> heard("SAVED", "s.dat"));
        first.destroy();

        AudioCacheService.putCacheMap("s.dat", null); // a new process holds no maps
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        second.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "s.dat"))
                .startCommand(0, 1);
        Host.run();
        // Start id 2 redelivers the load; because the first load is over, a new service start is
        // queued.
        second.startCommand(0, 2); // that load is over, so the file loads again
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.run();
        AudioCacheService b = second.get();
        b.setCurrentFile("s.dat", false);
        assertNull(shadowOf(app).getNextStartedService()); // the loaded map is taken as it is
        CacheItem item = b.getItem(key);
        assertTrue(item.keep);
        assertEquals(CacheItem.Status.STOPPED, item.state);
        assertEquals("/somewhere/x.mp3", item.filePath);
        assertEquals(42, item.progress);
        second.destroy();
    }

    @Test
    public void screenBindsSwitchesMergesAndSyncsKeepMarks() throws Exception {
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both maps are cleared from memory so each is read from its file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio485667_cache.dat", null);
        String[] uris = app.getResources().getStringArray(R.array.Audio485667_track_files);
        File kept = new File(app.getFilesDir(), "kept.mp3");
        new FileOutputStream(kept).close();
        AudioCacheMap shared = new AudioCacheMap(null);
        // uris[0] points to a file that never exists, so the metadata pass later clears its keep
        // mark.
        shared.setPath(uris[0], new File(app.getFilesDir(), "gone.mp3").getPath());
        shared.setCached(uris[0], true);
        // uris[1] points to an empty file that does exist, so its keep mark stays.
        shared.setPath(uris[1], kept.getPath());
        shared.setCached(uris[1], true);
        shared.write(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(uris[2], CacheItem.Status.STOPPED);
        own.setPath(uris[1], kept.getPath());
        own.setCached(uris[1], true);
        own.setProgress(uris[1], 7); // on both sides: the merged file's entry wins
        File ownFile = app.getFileStreamPath("Audio485667_cache.dat");
        own.write(ownFile);

        // The screen binds both services; each is created now and hands its onBind binder to the
        // bind.
        Host.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        AudioCacheService service = Host.bindable(AudioCacheService.class, P + "AudioCache.action.START");
        ActivityController<Audio485667> screen = Robolectric.buildActivity(Audio485667.class).setup();
        // Waits until the shared map holds entries from both files and the screen's own file has
        // been deleted after the merge.
        Host.await(() -> service.hasItem(uris[0]) && service.hasItem(uris[2]) && !ownFile.exists());
        assertEquals("audio_cache.dat", service.currentFile);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        // The merged file is now recorded as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio485667_cache.dat"));
        // Progress 7 comes only from the own map, so it shows that map's entry won the merge.
        assertEquals(7, service.getItem(uris[1]).progress);

        // coming back to the screen runs the metadata pass over the loaded entries
        screen.pause().stop().restart().resume();
        // uris[0] loses its mark because gone.mp3 is missing; uris[1] keeps its mark and its file.
        Host.await(() -> !service.getItem(uris[0]).keep);
        assertTrue(service.getItem(uris[1]).keep);
        assertTrue(kept.exists());
    }
}
