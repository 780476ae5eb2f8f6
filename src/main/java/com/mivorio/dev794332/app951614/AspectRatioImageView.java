package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An Image View that maintins the aspect ratio of the image or its background.
 *
 */
@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;

    private final boolean adjustWidth;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    

    /**
     * Delegates with defStyle 0, so only attributes from the layout XML and the theme are read.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray params =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set. Bit 1 turns on height adjustment and bit 2 turns on
        // width adjustment, so 3 turns on both.
        int aspectRatioFlags = params.getInt(R.styleable.AspectRatioImageView_adjust, 0);

        this.adjustHeight = (aspectRatioFlags & 1) == 1;
        this.adjustWidth = (aspectRatioFlags & 2) == 2;
        
        // -1 means no sizer view was given, and onMeasure then skips the ancestor search.
        this.parentId = params.getResourceId(R.styleable.AspectRatioImageView_sizerView, -1);
        // Both ratios default to 1.0. A sizer view is consulted only when at least one ratio
        // differs from 1.
        this.widthRatio = params.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = params.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycle only after every value has been read. The TypedArray must not be used after
        // this.
        params.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the padding of the view.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Get the space available for the image.
        double aspectRatio;
        // The available space excludes padding. Padding is added back when the exact specs are
        // built.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // Is there a sizer-view?
        if (this.parentId != -1 && (this.widthRatio != 1.f || this.heightRatio != 1.f)) {
        	ViewParent parentView = this.getParent();

        	// Walk up the tree of parental views
        	while (parentView instanceof View) {

        		// If this is the sizer view
        		View parent = (View)parentView;
        		// Only the first ancestor with a matching id is used.
        		if (parent != null && parent.getId() == this.parentId ) {
        			ViewGroup.LayoutParams params = parent.getLayoutParams();

        			// Determine the control's width limitations
        			if (params != null) {
        				double maxWidth, maxHeight;

        				// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
        				// are negative, so the measured width is used instead. Example: width 400,
        				// ratio 0.5, padding 20 gives maxWidth 180.
        				if (params.width > 0) {
        					maxWidth = params.width * this.widthRatio - hPadding;
        				} else {
        					maxWidth = parent.getMeasuredWidth() * this.widthRatio - hPadding;
        				}
        				
        				if (params.height > 0) {
        					maxHeight = params.height * this.heightRatio - vPadding;
        				} else {
        					maxHeight = parent.getMeasuredHeight() * this.heightRatio - vPadding;
        				}

        				// The sizer can only shrink the space, never grow it. A non-positive limit
        				// is ignored.
        				if (maxWidth > 0 && viewWidth > maxWidth) {
        					viewWidth = maxWidth;
        				}
        				if (maxHeight > 0 && viewHeight > maxHeight) {
        					viewHeight = maxHeight;
        				}
        			}

        			// Exit the loop, because the first instance of the sizer view has been
                    // found.
                   break;
        		}

        		// Step up the hierarchy
        		parentView = parentView.getParent();
        	}
        }
        
        // Make sure that there is a drawable.
        Drawable drawable = getDrawable();
        if (drawable != null) {
	        // Scale both dimensions to fit the available space.
	        if (this.adjustHeight && this.adjustWidth) {
	            // The scale is the smaller of the two fit ratios, so the image fits both ways.
	            // Example: intrinsic 200x100 in 300x300 space gives min(1.5, 3) = 1.5, so the
	            // result is 300x150 plus padding.
	            aspectRatio = drawable.getIntrinsicWidth();
	            double aspectRatioHeight = drawable.getIntrinsicHeight();
	
	            // Check their validity.
	            if (aspectRatio > 0 && aspectRatioHeight > 0) {
	                // Determine which orientation might limit growth.
	                aspectRatio = Math.min(Math.abs(viewWidth / aspectRatio),
	                    Math.abs(viewHeight / aspectRatioHeight));
	
	                // EXACTLY specs override what the parent offered. Adding 0.5 before the int
	                // cast rounds to the nearest pixel.
	                super.onMeasure(
	                    MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * aspectRatio + 0.5) +
	                        hPadding, MeasureSpec.EXACTLY),
	                    MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() * aspectRatio + 0.5) +
	                        vPadding, MeasureSpec.EXACTLY));
	                return;
	            }
	        // Try to fix the width, but allow the height to flexible.
	        } else if (this.adjustHeight) {
	            aspectRatio = drawable.getIntrinsicWidth();
	
	            // Drawables with no intrinsic size report -1, which falls through to the default
	            // measure.
	            if (aspectRatio > 0) {
	                // Dial back the height, if necessary.
	                aspectRatio = viewWidth * drawable.getIntrinsicHeight() / aspectRatio;
	                // Width is kept and height follows it. Example: 300 wide with intrinsic
	                // 200x100 gives a height of 150.
	                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
	                    (int)(aspectRatio + 0.5) + vPadding, MeasureSpec.EXACTLY));
	                return;
	            }
	        // Otherwise, try to fix the height, but let the width float.
	        } else if (this.adjustWidth) {
	            aspectRatio = drawable.getIntrinsicHeight();
	
	            if (aspectRatio > 0) {
	                aspectRatio = viewHeight * drawable.getIntrinsicWidth() / aspectRatio;
                    // Height is kept and width follows it. Example: 100 high with intrinsic
                    // 200x100 gives a width of 200.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(aspectRatio + 0.5) +
	                		hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	                return;
	            }
	        }
        }
        
        // If we were unable to correctly set the drawable size, let the superclass
        // do what it needs to do.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
