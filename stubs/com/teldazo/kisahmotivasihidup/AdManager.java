package com.teldazo.kisahmotivasihidup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is fetched or shown. The screen's
 * ad container stays empty, so it is hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the container; with no network the empty container is hidden. */
    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Would reload the ads on screen; there are none to reload. */
    public static void refresh() {
    }
}
