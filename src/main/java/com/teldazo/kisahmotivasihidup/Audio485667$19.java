package com.teldazo.kisahmotivasihidup;

import android.widget.Toast;

final class Audio485667$19 implements Runnable {
    final Audio485667 outer;

    Audio485667$19(Audio485667 arg1) {
        super();
        outer = arg1;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting the failure in a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
