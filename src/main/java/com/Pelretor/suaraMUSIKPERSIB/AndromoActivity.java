package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets their content and toolbar, hands them the toolbar's colours
 * and the delayed ad load, and leads Up to their parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Whether the screen shows the toolbar (the action bar), with its title, Up and colours.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen is a detail screen; the audio screens are top-level.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether Up can lead to the parent named by getParentClassNamesArray().
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names of the parent screen; Up leads to the first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * The screen's title, as analytics would name it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's kind, as analytics would name it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created with the toolbar's background and text colours, each -1
     * when unknown.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Called after creation (posted from onPostCreate) to load the screen's ads.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The screen's own onCreate has finished here (its controls exist), so the swatch and the ad
     * load may reach them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }

        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * The tail of the screens' onCreateOptionsMenu(Menu), after they have inflated their menu;
     * the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the parent screen, brought back to the top of the task, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be opened.
     */
    public static class ParentChecker {
        /**
         * True when the screen names a parent class that is a declared activity of this app; the
         * style does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            return names != null && names.length > 0
                    && new Intent().setClassName(activity, names[0])
                            .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
