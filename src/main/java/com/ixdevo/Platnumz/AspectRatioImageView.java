/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * the layout attributes once into final fields; onMeasure then takes the space offered by the
 * parent, optionally lowers that limit using an ancestor found by id, and derives the missing
 * dimension from the drawable's proportions. When no drawable is set, no dimension flag is set, or
 * the needed intrinsic size is not positive, measuring falls back to the plain ImageView
 * behaviour.
 */
package com.ixdevo.Platnumz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fixed at construction from the flags attribute; with both set the image fits inside both
	 * limits, with one set the other dimension is computed from it.
	 */
	private final boolean widthBased, heightBased;
	private final int parentId;
	/**
	 * Fractions of the ancestor's size used as the cap; both default to 1, which turns the
	 * ancestor lookup off entirely.
	 */
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The flags attribute: bit 1 = width based, bit 2 = height based
		widthBased = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1);
		heightBased = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2);
		// NO_ID means no ancestor cap, so the parent walk below is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Limits exclude padding so the drawable's content box is scaled, and padding is added
		// back after scaling.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// With both ratios at 1 the ancestor is never searched, even when parentId is set.
		if (parentId != NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			ViewParent viewParent = this.getParent();
			
			// The walk ends at the view root, whose parent is not a View.
			while (viewParent instanceof View) {
				View parent = (View)viewParent;
				if (parent.getId() == this.parentId) {
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					
					if (parentLayoutParams != null) {
						// A fixed layout size wins; for match_parent or wrap_content the
						// ancestor's last measured size is used, which may be 0 before it has been
						// measured.
						double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth();
						double parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : parent.getMeasuredHeight();
						
						// Example: ancestor width 400, widthRatio 0.5, padding 20 gives a cap of
						// 180. A non-positive cap is ignored, and the cap only ever shrinks the
						// limit.
						double targetMaxWidth = (parentWidth * widthRatio) - horizontalPadding;
						double targetMaxHeight = (parentHeight * heightRatio) - verticalPadding;
						
						if (targetMaxWidth > 0 && maxWidth > targetMaxWidth) {
							maxWidth = targetMaxWidth;
						}
						if (targetMaxHeight > 0 && maxHeight > targetMaxHeight) {
							maxHeight = targetMaxHeight;
						}
					}
					
					break;
				}
				
				viewParent = parent.getParent();
			}
		}
				
		Drawable d = this.getDrawable();
		
		if (d != null) {
			if (widthBased && heightBased) {
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				
				if (originalWidth > 0 && originalHeight > 0) {
					// Taking the smaller scale keeps both sides inside the limits. Example:
					// drawable 200x100, limits 300x300 give scales 1.5 and 3, so 1.5 is used and
					// the content becomes 300x150.
					double scale = Math.min(Math.abs(maxWidth / originalWidth), Math.abs(maxHeight / originalHeight));
					
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					width = ((int)((originalWidth * scale) + 0.5)) + horizontalPadding;
					height = ((int)((originalHeight * scale) + 0.5)) + verticalPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					
					return;
				}
			} else if (widthBased && !heightBased) {
				double originalWidth = d.getIntrinsicWidth();
				
				if (originalWidth > 0) {
					double originalHeight = d.getIntrinsicHeight();
					
					// Height follows width: limit 300 with a 200x100 drawable gives 0.5 + 150, so
					// 150 plus vertical padding, forced with EXACTLY while the width spec is
					// passed through unchanged.
					height = ((int)(0.5 + (maxWidth * originalHeight) / originalWidth));
					height += verticalPadding;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				return;
			} else if (!widthBased && heightBased) {
				double originalHeight = d.getIntrinsicHeight();
				
				if (originalHeight > 0) {
					double originalWidth = d.getIntrinsicWidth();
					
					// Mirror of the width-based case: width is derived from the height limit and
					// the intrinsic proportions.
					width = ((int)(0.5 + (maxHeight * originalWidth) / originalHeight));
					width += horizontalPadding;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
				return;
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
