package com.teldazo.kisahmotivasihidup;

final class Audio485667$16 implements TrackInfoFetcher.LoadListener {
    final Audio485667 outer;
    final AudioItem item;

    Audio485667$16(Audio485667 arg1, AudioItem arg2) {
        super();
        outer = arg1;
        item = arg2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onPathResult(String pagePath, int resultCode) {
        // Only result codes -3 and -1 record pagePath as lastMetadataUrl. Every other code leaves
        // it unchanged.
        if(resultCode != -3 && resultCode != -1) {
            return;
        }

        outer.lastMetadataUrl = pagePath;
    }
}
