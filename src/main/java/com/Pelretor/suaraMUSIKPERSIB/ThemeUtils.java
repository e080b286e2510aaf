/*
 * Static helpers that read attribute values out of themes. getTheme builds a standalone theme from
 * one style resource, and the colour getters read text colours from such a theme or from a
 * context's own theme. Every lookup obtains a one-entry TypedArray and recycles it before
 * returning.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours from themes: the toolbar theme named by a theme attribute tints the music
 * controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns the resource id the current theme gives the attribute, or 0 when it gives none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // getResourceId gives 0 when the theme does not define the attribute or defines it as a
        // plain value rather than a reference.
        int resId = values.getResourceId(0, 0);
        // The TypedArray is recycled right after the read because the framework pools these
        // arrays.
        values.recycle();
        return resId;
    }

    /**
     * Returns a theme built from the theme resource alone.
     */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        // newTheme starts empty, so the result holds only what themeResId and its parents set, not
        // the context's current theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * Returns the theme's primary text colour, or white when the theme sets none.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        // -1 is 0xFFFFFFFF, which is opaque white in ARGB.
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * Returns the theme's secondary text colour, or the active colour when the theme sets none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * Returns the colour the current theme gives the attribute, or -1 when it gives none.
     */
    public static int getAttrColor(Context context, int attr) {
        // A theme that sets the colour to opaque white also returns -1, so the result cannot tell
        // "unset" from white.
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        // A colour state list is resolved to its default colour.
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
