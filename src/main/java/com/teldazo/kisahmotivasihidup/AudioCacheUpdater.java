package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file, then broadcasts SAVED,
 * CANCELLED (the downloaded file is gone, nothing recorded) or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.teldazo.kisahmotivasihidup.extra.";
    private static final String BROADCAST = "com.teldazo.kisahmotivasihidup.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this, R.string.audio_cache_updating);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if ("com.teldazo.kisahmotivasihidup.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())
                && filename != null && filename.length() > 0 && key != null && path != null) {
            if (!new File(path).exists()) {
                result = "CANCELLED";
            } else {
                try {
                    // The map in memory when one is registered, else the file's, else a new one.
                    File file = getFileStreamPath(filename);
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                    }
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.write(file);
                    result = "SAVED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        AudioCacheSaver.reply(this, request, BROADCAST + result);
    }
}
