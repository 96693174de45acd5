package com.teldazo.kisahmotivasihidup;

/**
 * Shows the info dialog with only the item's title and description. Every other track field is
 * blanked so no earlier values remain.
 */
final class ShowTrackInfoWithoutTags implements Runnable {
    final Audio485667 activity;
    final AudioItem item;

    ShowTrackInfoWithoutTags(Audio485667 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio485667.TRACK_INFO_PROGRESS_DIALOG);
        activity.pendingTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio485667.TRACK_INFO_DIALOG);
    }
}
