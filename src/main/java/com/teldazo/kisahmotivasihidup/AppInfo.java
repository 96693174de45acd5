package com.teldazo.kisahmotivasihidup;

import android.content.Context;

/**
 * The app's name, as its manifest label gives it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: its label string, else the label the package manager reports. */
    public static String getName(Context context, int labelResId) {
        if (labelResId > 0)
            return context.getString(labelResId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
