/*
 * Measures an ImageView so its drawable keeps its own aspect ratio while fitting inside the space
 * it is given. The constructor reads the XML attributes once into final fields: the adjust bits,
 * an optional ancestor view id and two ratios. onMeasure first turns the measure specs into
 * content limits without padding. It may then lower those limits to a fraction of the named
 * ancestor's size. One of three scaling branches then builds EXACTLY specs for ImageView, and when
 * no branch applies, plain ImageView measuring is used.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Holds -1 when aspect_parent_id is absent, which turns off the ancestor cap in onMeasure.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height that the content may use; when both are 1.0 the
     * ancestor cap is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor with no default style.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bits 1 and 2 of aspect_adjust choose which sides follow the drawable's aspect ratio
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 1) == 1;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0) & 2) == 2;
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspect_parent_id, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspect_width_ratio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspect_height_ratio, 1.0f);
        // The TypedArray is released once all five values are copied into fields, so it is not
        // read again.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingLR = getPaddingLeft() + getPaddingRight();
        final int paddingTB = getPaddingTop() + getPaddingBottom();
        // These hold the content area without padding; padding is added back when the EXACTLY
        // specs are built. An UNSPECIFIED side sets no limit, unless the ancestor cap gives one.
        double forcedWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingLR;
        double forcedHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingTB;
        
        // The cap needs both an ancestor id and at least one ratio other than 1; with an id but
        // ratios of 1 and 1, no ancestor is searched.
        if(parentViewId != -1 && !(widthRatio == 1.0f && heightRatio == 1.0f)) {
        	ViewParent vp = getParent();
        	// Walks up the parent chain until a parent is not a View (the root) or until the id
        	// matches.
        	while(vp instanceof View) {
        		View v = (View)vp;
        		if(v.getId() == parentViewId) {
            		final ViewGroup.LayoutParams lp = v.getLayoutParams();
            		if(lp != null) {
	            		// A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
	            		// negative constants, and zero is not positive, so for these the
	            		// ancestor's last measured size is used.
	            		final double w = lp.width > 0 ? lp.width : v.getMeasuredWidth();
	            		final double h = lp.height > 0 ? lp.height : v.getMeasuredHeight();
	            		// Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
	            		// horizontal padding gives wmax 480.
	            		final double wmax = w * widthRatio - paddingLR;
	            		final double hmax = h * heightRatio - paddingTB;
	            		
	            		// A cap only ever lowers the limit, and a cap that is not positive is
	            		// ignored, leaving the earlier limit.
	            		if(wmax > 0)
	            			forcedWidth = forcedWidth > wmax ? wmax : forcedWidth;
	            		
	            		if(hmax > 0)
	            			forcedHeight = forcedHeight > hmax ? hmax : forcedHeight;
            		}
            		// The search stops at the first ancestor with a matching id, even when it has
            		// no layout params.
            		break;
        		}
        		vp = v.getParent();
        	}
        }
        
        final Drawable d = getDrawable();
        
        if(d != null) {
        	if(adjustWidth && adjustHeight) {
        		final double intrinsicWidth = (double)d.getIntrinsicWidth();
        		final double intrinsicHeight = (double)d.getIntrinsicHeight();
        		
        		// Drawables with no intrinsic size report a non-positive value, and with neither
        		// side limited there is nothing to fit, so normal ImageView measuring is used instead.
        		if(intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0 || Double.isInfinite(forcedWidth) && Double.isInfinite(forcedHeight)) {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			return;
        		}
        		
        		// Takes the smaller scale so both sides fit; a side with no limit gives an
        		// infinite scale and is never chosen. Example: a 200x100 drawable with limits
        		// 400x150 gives 2 and 1.5, so 1.5 and a 300x150 content area plus padding.
        		final double ratio = Math.min(Math.abs(forcedWidth / intrinsicWidth), Math.abs(forcedHeight / intrinsicHeight));
        		super.onMeasure(
        				MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + 0.5) + paddingLR, MeasureSpec.EXACTLY),
        				MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratio + 0.5) + paddingTB, MeasureSpec.EXACTLY));
        	}
        	else if(adjustWidth) {
        		final double intrinsicWidth = d.getIntrinsicWidth();
        		if(intrinsicWidth <= 0.0 || Double.isInfinite(forcedWidth)) {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			return;
        		}
        		
        		// The width spec passes through unchanged and the height follows the limited
        		// width, rounded by adding 0.5 before truncating; a 200x100 drawable with a forced
        		// width of 300 gives 150 plus vertical padding.
        		final int h = (int)(forcedWidth * d.getIntrinsicHeight() / intrinsicWidth + .5) + paddingTB;
        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        	}
        	else if(adjustHeight) {
        		final double intrinsicHeight = d.getIntrinsicHeight();
        		if(intrinsicHeight <= 0.0 || Double.isInfinite(forcedHeight)) {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			return;
        		}
                
        		// The mirror of the width case: a forced height of 150 and a 200x100 drawable give
        		// a width of 300 plus horizontal padding.
        		final int w = (int)(forcedHeight * d.getIntrinsicWidth() / intrinsicHeight + .5) + paddingLR;
        		super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
        	}
        	else {
        		// With neither adjust bit set, the drawable's ratio plays no part.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        }
        else {
        	// With no drawable there is no ratio to keep.
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
