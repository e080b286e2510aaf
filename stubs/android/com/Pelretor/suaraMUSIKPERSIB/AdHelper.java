package com.Pelretor.suaraMUSIKPERSIB;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens load their ads through it, and it loads none.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Loads no ad; the layout (which may be null) is left empty.
     */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Nothing to resume: no ad is shown.
     */
    public static void resume() {
    }
}
