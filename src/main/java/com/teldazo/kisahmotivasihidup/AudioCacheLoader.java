package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the JSON cache file FILENAME from the app's files and registers the map under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.teldazo.kisahmotivasihidup.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                    result = "LOADED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        AudioCacheSaver.reply(this, request, BROADCAST + result);
    }
}
