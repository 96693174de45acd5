package com.teldazo.kisahmotivasihidup;

final class Audio485667$17 implements LoadCallback {
    final Audio485667 outer;
    final AudioItem item;

    Audio485667$17(Audio485667 arg1, AudioItem arg2) {
        super();
        outer = arg1;
        item = arg2;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched info.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if(info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            // With no info, artist, album and year are blanked so values from a previous track are
            // not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
