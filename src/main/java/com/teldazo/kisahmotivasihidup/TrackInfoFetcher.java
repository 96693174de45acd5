package com.teldazo.kisahmotivasihidup;

/**
 * Holds the listener a track info fetch reports to.
 */
interface TrackInfoFetcher {
    interface LoadListener {
        void onTrackInfo(TrackInfo info);

        void onPathResult(String pagePath, int resultCode);
    }
}
