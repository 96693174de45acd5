package com.teldazo.kisahmotivasihidup;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads, deletions and the state of its entries.
 */
public interface AudioCacheApi {
    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String fromURI);
    boolean delete(String fromURI);
    boolean hasItem(String key);
    CacheItem getItem(String key);
    void setCached(String key, boolean cached);
    void setStatus(String key, CacheItem.Status status);
    void setProgress(String key, int value);
}
