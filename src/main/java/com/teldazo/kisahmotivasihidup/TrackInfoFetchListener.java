/*
 * Forwards TrackInfoFetcher results for one AudioItem to the Audio485667 activity: track info goes
 * to onTrackInfoLoaded, and a page path is stored as lastMetadataUrl only for result codes -3 and
 * -1.
 */
package com.teldazo.kisahmotivasihidup;

final class TrackInfoFetchListener implements TrackInfoFetcher.LoadListener {
    final Audio485667 activity;
    final AudioItem item;

    TrackInfoFetchListener(Audio485667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onPathResult(String pagePath, int resultCode) {
        if(resultCode != -3 && resultCode != -1) {
            return;
        }

        activity.lastMetadataUrl = pagePath;
    }
}
