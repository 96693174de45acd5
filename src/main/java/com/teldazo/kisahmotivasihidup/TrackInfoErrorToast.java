package com.teldazo.kisahmotivasihidup;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio485667 activity;

    TrackInfoErrorToast(Audio485667 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes the progress dialog before reporting the failure in a long toast.
        activity.removeDialog(Audio485667.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
