/*
 * Robolectric tests of a view's measured size when it shows a 200x100 bitmap and is placed in a
 * 400x400 FrameLayout ancestor. The helper builds the view's aspect attributes, gives the ancestor
 * the id that the parent-id attribute names, attaches the view, and measures it at an exact width
 * of 300 with the height spec each test passes. Each test then checks the measured width and
 * height against the image's 2:1 ratio and any cap the ancestor sets.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static final int EXACTLY_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

    /** A 200x100 image in a view made from the given attributes, inside a 400x400 ancestor. */
    private AspectRatioImageView measure(String adjust, String widthRatio, String heightRatio, int heightSpec) {
        // The parent-id attribute names android:id/widget_frame, which is the id given to the
        // ancestor just below, so the view can find that ancestor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_adjust, adjust)
                .addAttribute(R.attr.aspect_parent_id, "@android:id/widget_frame")
                .addAttribute(R.attr.aspect_width_ratio, widthRatio)
                .addAttribute(R.attr.aspect_height_ratio, heightRatio)
                .build();
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.widget_frame);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The view is attached before it is measured, so the ancestor is already in its parent
        // chain when measure runs.
        ancestor.addView(view);
        view.measure(EXACTLY_300, heightSpec);
        return view;
    }

    @Test
    public void measuresToTheImageRatio() {
        // Adjusting width only at ratio 1: an exact width of 300 and the image's 200:100 ratio
        // give a height of 300 / 2 = 150.
        AspectRatioImageView view = measure("width", "1", "1", EXACTLY_300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void isCappedByTheNamedAncestor() {
        // Ratios of 0.5 on a 400x400 ancestor cap the view at 200 wide, and the 2:1 image then
        // gives a height of 100, even though the width spec asked for 300.
        AspectRatioImageView view = measure("width|height", "0.5", "0.5", EXACTLY_300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /** In a scrolling list, which leaves the height unspecified, the width alone sets the size. */
    @Test
    public void fitsTheWidthWhenTheHeightIsUnspecified() {
        AspectRatioImageView view = measure("width|height", "1", "1", MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /** An ancestor id that no view in the window carries leaves the size uncapped. */
    @Test
    public void anAncestorIdMissingFromTheWindowCapsNothing() {
        // The ancestor is renamed to android:id/empty and set as the content view, so no view in
        // the window still carries widget_frame; measured again at 300x300, the size falls back to
        // the uncapped 300x150.
        AspectRatioImageView view = measure("width|height", "0.5", "0.5", EXACTLY_300);
        FrameLayout ancestor = (FrameLayout) view.getParent();
        ancestor.setId(android.R.id.empty);
        activity.setContentView(ancestor);
        view.measure(EXACTLY_300, EXACTLY_300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
