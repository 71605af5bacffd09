/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads from XML
 * attributes which axes to derive, an optional ancestor id, and width and height ratios. onMeasure
 * first caps the available space by that ancestor's size times the ratios. It then rescales the
 * drawable's intrinsic size into exact measure specs for the superclass.
 */
package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustAxis holds the axis flags: 1 = width, 2 = height
		adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjustAxis, 0) & 1) == 1;
		// An adjustAxis value of 3 sets both flags, so the drawable is fitted inside both
		// dimensions.
		adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjustAxis, 0) & 2) == 2;
		// NO_ID means no reference view; ratios default to 1.
		referenceViewId= array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// The available content size is the spec size minus padding, whatever the spec mode, so
		// under UNSPECIFIED it can be zero or negative.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// The ancestor search runs only when a reference id is set and at least one ratio differs
		// from 1; with both ratios at 1 the reference view has no effect.
		if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent viewParent = getParent();
			// Walks up the parent chain until it reaches a parent that is not a View; if no
			// ancestor has the id, the size stays unchanged.
			while (viewParent instanceof View) {
				View parent = (View)viewParent;
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured size is used instead. Example:
						// ancestor width 400, widthRatio 0.5 and padding 20 give refWidth 180.
						double refWidth = (((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio) - paddingWidth;
						double refHeight = (((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio) - paddingHeight;
						// The reference can only shrink the space, never enlarge it, and a
						// non-positive reference size is ignored.
						if (refWidth > 0 && width > refWidth) width = refWidth;
						if (refHeight > 0 && height > refHeight) height = refHeight;
					}
					break;
				}
				viewParent = parent.getParent();
			}
		}

		Drawable drawable = this.getDrawable();

		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, which falls back to plain
				// ImageView measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fit to both dimensions
					double hScaleFactor = Math.abs(width / intrinsicWidth);
					double vScaleFactor = Math.abs(height / intrinsicHeight);
                    // The smaller scale keeps the whole drawable inside both bounds. Example: a
                    // 200x100 drawable in 300x300 gives scales 1.5 and 3, so 1.5 yields 300x150
                    // plus padding; adding 0.5 before the int cast rounds to the nearest pixel.
                    double bestScaleFactor = Math.min(hScaleFactor, vScaleFactor);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (bestScaleFactor * intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (bestScaleFactor * intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0) {
					// Fit width
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0) {
					// Fit height
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
}
