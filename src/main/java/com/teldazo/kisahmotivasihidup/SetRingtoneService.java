/*
 * Runs one request at a time: onHandleIntent reads the item, asset folder and sound type from the
 * intent, calls setSound and turns the result or any IOException or RuntimeException into one
 * local broadcast. setSound chooses the folder from the type with publicDirectory, fills the file
 * through copyTrack, replaces the file's MediaStore row and then points the system default at the
 * new row. The steps run in that order because each one needs the previous one's output: the file
 * path, then the row URI.
 */
package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for its kind of sound, registers the copy in MediaStore
 * and makes it the system's default sound of that type. Requests run one at a time on the
 * IntentService worker thread; the outcome goes out as a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every action and extra key below starts with this prefix. EXTRA_RINGTONE_TYPE is read from
     * the request and also written into both kinds of result broadcast.
     */
    private static final String PREFIX = "com.teldazo.kisahmotivasihidup.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which matches none of the three RingtoneManager types, so
        // publicDirectory throws IllegalArgumentException and the request ends as an ERROR
        // broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // The title is used only in the error message, and is empty when the intent carries no
        // item.
        String title = (item != null ? item.title : "");
        Intent result;
        try {
            // setSound never returns null, because it throws when the MediaStore insert yields no
            // URI.
            Uri uri = setSound(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException when settings may not be written
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_error, title, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies, registers and sets the track; returns the MediaStore URI of the copy.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // A live item has no file to copy, so it is rejected before any folder is made.
        if (item == null || item.type == null || item.type.isLive()) {
            throw new IOException(getString(R.string.set_ringtone_not_a_file));
        }
        File dir = Environment.getExternalStoragePublicDirectory(publicDirectory(type));
        // mkdirs is tried only when the folder does not exist yet; a null dir is reported as
        // "null".
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException(getString(R.string.set_ringtone_no_folder, String.valueOf(dir)));
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = item.title + ".mp3";
        }
        // A file with the same name in that folder is overwritten by the copy.
        File copy = new File(dir, name);
        copyTrack(item, folder, copy);

        // one MediaStore row per file: drop an older row for the same path first
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = copy.getAbsolutePath();
        // The path is passed as a selection argument, not pasted into the query text.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        values.put(MediaStore.MediaColumns.SIZE, copy.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For a valid type exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException(getString(R.string.set_ringtone_not_registered));
        }
        // This must follow the insert, because the default points at the new row, not at the file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    // the public folder for each RingtoneManager type
    private static String publicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        // For example, "Story.MP3" looks up "mp3". A name with no dot, or an extension MimeTypeMap
        // does not know, falls back to audio/mpeg.
        String mime = (dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null);
        return (mime != null ? mime : "audio/mpeg");
    }

    /**
     * Writes the bundled file (assets, under the folder) or the remote file (its URL) to the copy.
     * A partial copy is deleted.
     */
    private void copyTrack(AudioItem item, String folder, File copy) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Asset paths join the folder and the URI, so folder "audio" and uri "a.mp3" open
            // "audio/a.mp3"; a null or empty folder uses the URI alone.
            if (item.isLocalAsset()) {
                in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // The limits are 15 seconds to connect and 30 seconds for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // A non-200 reply fails before the file is created, so no partial file exists yet.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                in = connection.getInputStream();
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Only a failure while writing removes the file, and the same exception is
                // rethrown.
                copy.delete();
                throw e;
            }
        } finally {
            // The input is closed and the connection dropped whether the copy succeeded or failed;
            // the output stream is closed by its own try block.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
