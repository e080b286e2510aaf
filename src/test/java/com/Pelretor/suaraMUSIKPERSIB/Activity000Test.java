/*
 * Robolectric check that the start screen lists the app's eleven screens, with the first and last
 * rows matching their screens' title strings.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheElevenScreensByTitle() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = launcher.findViewById(android.R.id.list);
        // The count and the two end rows together pin the list, so adding or removing a screen, or
        // moving one at either end, fails this test.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio534574_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio534586_activity_title), list.getAdapter().getItem(10));
    }
}
