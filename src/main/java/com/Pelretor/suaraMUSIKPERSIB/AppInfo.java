package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;

/**
 * The app's theme colour and display name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Returns the app theme's primary colour, or -1 when the theme sets none.
     */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context.getApplicationContext(), R.attr.colorPrimary);
    }

    /**
     * Returns the app's display name, the same under every theme colour.
     */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
