/*
 * Runs when a track's tag load finishes: it swaps the progress dialog for the info dialog, filling
 * the activity's track info fields from the item and the fetched info, and clears the pending task
 * and item.
 */
package com.teldazo.kisahmotivasihidup;

final class ShowTrackInfoCallback implements LoadCallback {
    final Audio485667 activity;
    final AudioItem item;

    ShowTrackInfoCallback(Audio485667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        // The progress dialog is removed before the info dialog is shown with the fetched info.
        activity.removeDialog(Audio485667.TRACK_INFO_PROGRESS_DIALOG);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, but with artist, album and year blanked, so no
        // values from an earlier track remain.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(Audio485667.TRACK_INFO_DIALOG);
    }
}
