package com.teldazo.kisahmotivasihidup;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is blanked so
 * no earlier values remain.
 */
final class Audio485667$18 implements Runnable {
    final Audio485667 outer;
    final AudioItem item;

    Audio485667$18(Audio485667 arg1, AudioItem arg2) {
        super();
        outer = arg1;
        item = arg2;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
