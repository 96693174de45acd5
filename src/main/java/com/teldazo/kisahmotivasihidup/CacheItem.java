package com.teldazo.kisahmotivasihidup;

/**
 * One audio cache entry: whether its download is kept, its status and where the file lies.
 */
public class CacheItem {

    /** Download states set by the cache service, and play states the screen records. */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean keep;            // the download is on disk and kept
    public Status state = Status.READY;
    public String filePath = "";
    public int progress;            // play position, set to 0 to play from the start

    /** A new entry with no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
