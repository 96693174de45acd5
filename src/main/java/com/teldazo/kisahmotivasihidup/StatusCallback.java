package com.teldazo.kisahmotivasihidup;

/**
 * Told of every status change of an audio cache entry.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
