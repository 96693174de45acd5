/*
 * Sets a story as ringtone, notification or alarm sound by long-pressing a row and picking an
 * entry of its menu, then checks SetRingtoneService's broadcasts and the rows it inserted. kind 0,
 * 1 and 2 stand for ringtone, notification and alarm, index ENTRIES, FOLDERS and FLAGS alike, and
 * give the RingtoneManager type as 1 << kind. The Media provider registered under MediaStore's
 * authority records each insert, and results collects RINGTONE_SET and ERROR broadcasts, so
 * assertDefault can follow the default uri to its row, the copied file and its flag. Robolectric
 * shadows answer permission requests, the write-settings app op, storage state, phone type and
 * toasts, and a local HttpServer serves remote files.
 */
package com.teldazo.kisahmotivasihidup;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

/** A row's story as ringtone, notification or alarm sound, its permission steps and refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions and of its ERROR_MESSAGE extra.
     */
    private static final String SERVICE = "com.teldazo.kisahmotivasihidup.SetRingtoneService.";
    // by kind: ringtone, notification, alarm (RingtoneManager.TYPE_ 1 << kind)
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};

    // the system's MediaStore: keeps each inserted row, its id its place
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Ids are 1-based positions: the first insert gets id 1, so assertDefault reads rows at id
         * - 1.
         */
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    private Application app;
    private Media media;
    private HttpServer server;
    private final List<Intent> results = new ArrayList<>();
    private ActivityController<Audio485667> controller;
    private Audio485667 screen;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with storage mounted and write permission granted; tests revoke them to
        // reach refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Host.bindable(AudioService.class, "com.teldazo.kisahmotivasihidup.audio.action.START");
        Host.bindable(AudioCacheService.class, "com.teldazo.kisahmotivasihidup.AudioCache.action.START");
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { results.add(i); }
        }, filter);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // server is set only by the download test.
        Optional.ofNullable(server).ifPresent(s -> s.stop(0));
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio485667.class).setup();
        screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Host.await(() -> list.getChildCount() > 0);
    }

    private AlertDialog menu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // assertTrue checks that the long click was handled before the latest dialog is taken as
        // the menu.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // picks the entry of that kind and lets the services run
    private void pick(AlertDialog menu, int kind) {
        int i = 0;
        // Searches by text, since entries can be missing; running past the end throws
        // IndexOutOfBoundsException, which refusedWithoutStorageOrPhoneRadio expects when ringtone
        // is gone.
        while (!screen.getString(ENTRIES[kind]).equals(menu.getListView().getAdapter().getItem(i).toString())) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        Host.run();
    }

    private void pick(int row, int kind) {
        pick(menu(row), kind);
    }

    // answers the confirmation dialog, which must ask msgId
    private void answer(int msgId, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks the message first, so a different dialog is never answered.
        assertEquals(screen.getString(msgId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        Host.run();
    }

    // answers the storage permission request as the system does
    private void answerPermission(int result) {
        // The request must be for write storage alone.
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            // A grant is also applied to the app's permission state before the result is
            // delivered.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // Delivers the answer as the result of the request's intent, with the names and results
        // extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    // the switch of the system's write-settings screen
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // Ringtone on row 0, yes to the dialog: the settings screen it opens
    private Intent settingsScreen() {
        pick(0, 0);
        answer(R.string.write_settings_permission_request, AlertDialog.BUTTON_POSITIVE);
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    // the default of that kind is the MediaStore row of a copy of content in its folder
    private void assertDefault(int kind, byte[] content) throws IOException {
        assertEquals(SERVICE + "RINGTONE_SET", result().getAction());
        // 1 << kind gives TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4; the uri's id leads
        // to the inserted row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, 1 << kind);
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy sits in the public folder of that kind and holds exactly the expected bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(FOLDERS[kind]), copy.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertTrue(row.getAsBoolean(FLAGS[kind]));
    }

    private byte[] story(int n) throws IOException {
        // Files start at kisah_1 while rows start at 0, so row n plays story(n + 1).
        try (InputStream in = app.getAssets().open("audio/kisah_" + n + ".mp3")) {
            return in.readAllBytes();
        }
    }

    private void nothingSet() {
        Host.run();
        // No service start was queued and no result was broadcast.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(results.isEmpty());
    }

    // the screen refused with that message and started nothing
    private void refused(int id, Object... args) {
        assertEquals(screen.getString(id, args), ShadowToast.getTextOfLatestToast());
        nothingSet();
    }

    private Intent result() {
        // Waits for a broadcast, then takes the oldest one.
        Host.await(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void eachSoundBecomesTheSystemDefault() throws IOException {
        open();
        for (int kind = 0; kind < 3; kind++) {
            // Row kind with entry kind: row 0 as ringtone, row 1 as notification, row 2 as alarm.
            pick(kind, kind);
            assertDefault(kind, story(kind + 1));
        }
    }

    @Test
    public void writeSettingsScreenComesFirst() throws IOException {
        // MODE_ERRORED means writing settings is not allowed, so a ringtone first needs the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // the settings screen left without allowing: nothing more
        Intent settings = settingsScreen();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The package data opens the app's own switch.
        assertEquals("package:com.teldazo.kisahmotivasihidup", settings.getDataString());
        // Result 0 with the op still errored starts nothing.
        shadowOf(screen).receiveResult(settings, 0, null);
        nothingSet();

        // allowed there: the action goes on
        settings = settingsScreen();
        // Allowed before the result arrives, so row 0's story becomes the ringtone.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertDefault(0, story(1));
    }

    @Test
    public void storagePermissionRefusedExplainedGranted() throws IOException {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        open();
        pick(1, 1);
        // A plain denial starts nothing.
        answerPermission(PERMISSION_DENIED);
        nothingSet();

        // refused once: the rationale first; declining it asks nothing
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        pick(2, 2);
        answer(R.string.file_save_permission_request, AlertDialog.BUTTON_NEGATIVE);
        // Declining the rationale starts no permission request.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        pick(2, 2);
        answer(R.string.file_save_permission_request, AlertDialog.BUTTON_POSITIVE);
        answerPermission(PERMISSION_GRANTED);
        assertDefault(2, story(3));
    }

    @Test
    public void refusedWithoutStorageOrPhoneRadio() throws IOException {
        open();
        // Storage unmounted: the alarm entry is refused with a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 2);
        refused(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // no phone radio: no ringtone entry, and one from an older menu is refused; the others work
        AlertDialog menu = menu(0);
        // The menu was opened before the phone type changed, so it still lists ringtone.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, 0);
        refused(R.string.unable_to_set_ringtone_on_wifi);
        assertThrows(IndexOutOfBoundsException.class, () -> pick(0, 0));
        pick(0, 1);
        assertDefault(1, story(1));
    }

    @Test
    public void liveStreamRefusedRemoteFileCopiedFromItsUrl() throws IOException {
        byte[] body = story(2);
        // Port 0 takes a free port, read back for the item uris.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kisah.mp3", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        Playlist.Builder playlist = new Playlist.Builder(app);
        playlist.items = new ArrayList<>();
        // Item 0 is a live stream, 1 the served file, 2 a path without a context, which the server
        // answers with 404.
        for (String path : new String[] {"/;stream", "/kisah.mp3", "/hilang.mp3"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            item.title = "Cerita " + playlist.items.size();
            item.type = playlist.items.isEmpty() ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE;
            playlist.items.add(item.build());
        }
        // Written as the screen's saved playlist, so its rows show these three items.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio485667_playlist.json", 0))) {
            new Playlist.Loader(playlist.build()).write(out);
        }
        open();

        pick(0, 0);
        refused(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone));
        pick(1, 0);
        assertDefault(0, body);

        // a failed download: ERROR with the reason, nothing registered
        pick(2, 0);
        Intent error = result();
        assertEquals(SERVICE + "ERROR", error.getAction());
        assertEquals(screen.getString(R.string.set_ringtone_error, "Cerita 2", "HTTP 404"),
                error.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // Only the row for kisah.mp3 was inserted.
        assertEquals(1, media.rows.size());
    }
}
