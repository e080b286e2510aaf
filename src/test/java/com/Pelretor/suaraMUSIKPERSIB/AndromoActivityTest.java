/*
 * Exercises AndromoActivity's shared screen behaviour through a minimal subclass under
 * Robolectric. Screen records what the base class passes to its callbacks, and the tests assert on
 * those records after a full create-start-resume setup. One test checks the toolbar colours and
 * the delayed ad load; the other checks that Up starts the start screen and finishes this one.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /** A screen with only the base's hooks, like the audio screens set them. */
    public static class Screen extends AndromoActivity {
        /**
         * The fields record what the base class passed to the hooks, so the tests can assert on
         * them after setup.
         */
        int swatchBackground;
        int swatchText;
        boolean adLoaded;

        @Override
        protected void setContentView() {
            setContentView(new FrameLayout(this));
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Up is allowed only when the ParentChecker finds a reachable parent among the class
            // names below.
            return new AndromoActivity.ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The parent candidates are the start screen's own class list, which makes Activity000
            // the screen Up opens.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            swatchBackground = backgroundColor;
            swatchText = textColor;
        }

        @Override
        public void onDelayedAdLoad() {
            adLoaded = true;
        }
    }

    @Test
    public void createdScreenGetsToolbarColoursAndAdLoad() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The toolbar background must equal the theme's colorPrimary.
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.swatchBackground);
        // -1 is 0xFFFFFFFF, opaque white, as the toolbar text colour.
        assertEquals(-1, screen.swatchText);
        // setup runs the base class's delayed ad load, which must reach the hook.
        assertTrue(screen.adLoaded);
    }

    @Test
    public void upOpensTheStartScreen() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // clickMenuItem returns true only when the screen handled the home item.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Activity000.class.getName(), next.getComponent().getClassName());
        // Up both starts the start screen and finishes this screen.
        assertTrue(screen.isFinishing());
    }
}
