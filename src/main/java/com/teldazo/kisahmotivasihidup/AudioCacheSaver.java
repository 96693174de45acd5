package com.teldazo.kisahmotivasihidup;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.putCacheMap) as JSON
 * into the app's files, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.teldazo.kisahmotivasihidup.extra.FILENAME";
    private static final String BROADCAST = "com.teldazo.kisahmotivasihidup.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache file service in the foreground with a small notification on the "audio_cache"
     * channel (created by AudioCacheService). The text's resource id serves as notification id.
     */
    static void goForeground(Service service, int textId) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(textId))
                .setOngoing(true)
                .build();
        service.startForeground(textId, notification);
    }

    /** Broadcasts action locally with every extra of the request. */
    static void reply(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this, R.string.audio_cache_saving);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        reply(this, request, BROADCAST + result);
    }
}
