package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Attribute arrays of the app's custom views, in the index order their constructors read.
 */
final class ViewAttrs {
    static final class Styleable {
        /** 0 = adjust flags, 1 = height ratio, 2 = ancestor id, 3 = width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
