package com.teldazo.kisahmotivasihidup;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by URI. Safe to use from several threads; the callbacks run on
 * the thread that made the change.
 */
public class AudioCacheMap {

    /** Told when un-keeping an entry deleted (or failed to delete) its file. */
    public interface CacheEventListener {
        void onFileDeleted(String key, String filename, boolean result);
    }

    /** A shared placeholder, never used as a live map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    volatile CacheEventListener eventListener;
    volatile StatusCallback statusCallback;

    public AudioCacheMap(CacheEventListener listener) {
        eventListener = listener;
    }

    /** The entry under key, created when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** Never null: an absent key gives a new empty entry that is not stored. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Downloaded means the entry keeps a downloaded file. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.keep;
    }

    public synchronized String getPath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            item(key).filePath = path != null ? path : "";
        }
    }

    public synchronized void setProgress(String key, int value) {
        if (key != null) {
            item(key).progress = value;
        }
    }

    /** Sets the status and tells statusCallback when it changed. */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != status;
            item.state = status;
        }
        StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /** Marks the download kept or not. Un-keeping deletes a file still on disk. */
    public void setCached(String key, boolean cached) {
        if (key == null) {
            return;
        }
        String deletePath = null;
        synchronized (this) {
            CacheItem item = item(key);
            if (item.keep && !cached && item.filePath.length() > 0 && new File(item.filePath).exists()) {
                deletePath = item.filePath;
            }
            item.keep = cached;
        }
        if (deletePath != null) {
            boolean result = new File(deletePath).delete();
            CacheEventListener listener = eventListener;
            if (listener != null) {
                listener.onFileDeleted(key, deletePath, result);
            }
        }
    }

    /** Takes the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        String data = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";
        return new File(Environment.getExternalStorageDirectory(), data).getAbsolutePath();
    }

    /** A file in the cache folder named from the URI: a hash of it, then its last segment. */
    public String createPath(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject root = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject json = root.getJSONObject(key);
            CacheItem item = map.item(key);
            item.keep = json.optBoolean("keep");
            item.state = CacheItem.Status.valueOf(json.optString("state", "READY"));
            item.filePath = json.optString("filePath");
            item.progress = json.optInt("progress");
        }
        return map;
    }

    /** Writes the entries as JSON, through a temporary file so a failed write leaves the old one. */
    synchronized void write(File file) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            root.put(entry.getKey(), new JSONObject().put("keep", item.keep).put("state", item.state.name())
                    .put("filePath", item.filePath).put("progress", item.progress));
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
