package com.teldazo.kisahmotivasihidup;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource an attribute of the context's theme points to, 0 when unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** A colour attribute of the context's theme, -1 when unset. */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, -1);
    }

    /** The context's theme with the given style laid over it, as a view's android:theme does. */
    public static Resources.Theme getThemeOf(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour: what stands out on the theme's background. */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The colour at the alpha of the theme's secondary text, for elements shown less strongly. */
    public static int deriveColor(Resources.Theme theme, int color) {
        int secondary = color(theme, android.R.attr.textColorSecondary, color);
        return (Color.alpha(secondary) << 24) | (color & 0x00FFFFFF);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
