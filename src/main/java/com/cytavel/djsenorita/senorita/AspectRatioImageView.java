/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * two adjust flags, an optional ancestor id and two ratios from styled attributes. onMeasure first
 * narrows the available size to a fraction of that ancestor's size. It then scales the drawable to
 * fit and passes exact specs to ImageView.onMeasure.
 */
package com.cytavel.djsenorita.senorita;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bit 0x0001 of the flags attribute. When only this flag is on, onMeasure keeps the
	 * incoming width spec and derives an exact height from the drawable's proportions.
	 */
	private final boolean widthAdjusts;
	private final boolean heightAdjusts;
	/**
	 * A value of -1 means no ancestor lookup takes place.
	 */
	private final int parentId;
	/**
	 * These are the fractions of the ancestor's size that may be used, defaulting to 1.0. When
	 * both ratios are 1.0 the ancestor walk is skipped, even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
		
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The flags attribute is read as bits, so a value of 3 sets both flags and the drawable is
		// scaled uniformly to fit both limits.
		this.widthAdjusts = ((typedArray.getInt(0, 0) & 0x0001) == 0x0001);
		this.heightAdjusts = ((typedArray.getInt(0, 0) & 0x0002) == 0x0002);
		this.parentId = typedArray.getResourceId(2, -1);
		this.widthRatio = typedArray.getFloat(3, 1.0f);
		this.heightRatio = typedArray.getFloat(1, 1.0f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int xPadding = getPaddingLeft() + getPaddingRight();
		final int yPadding = getPaddingTop() + getPaddingBottom();
		
		// The available content size is taken from the spec whatever its mode. The ancestor step
		// below can only shrink these limits.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
		
		if ((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			// Walk up parent tree looking for parent with matching id
			View parent = (getParent() instanceof View) ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() != this.parentId) {
					parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
				} else {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						double parentMaxWidth;
						// A positive fixed layout size is preferred; otherwise the ancestor's last
						// measured size is used. Example: measured width 400, widthRatio 0.5 and
						// xPadding 20 give 180.
						if (layoutParams.width > 0) {
							parentMaxWidth = (layoutParams.width * this.widthRatio) - xPadding;
						} else {
							parentMaxWidth = (parent.getMeasuredWidth() * this.widthRatio) - xPadding;
						}
						double parentMaxHeight;
						if (layoutParams.height > 0) {
							parentMaxHeight = (layoutParams.height * this.heightRatio) - yPadding;
						} else {
							parentMaxHeight = (parent.getMeasuredHeight() * this.heightRatio) - yPadding;
						}
						// Limits that are not positive, such as those from a zero measured size,
						// are ignored, so the spec size stays in force.
						if (parentMaxWidth > 0.0) {
							if (maxWidth > parentMaxWidth) {
								maxWidth = parentMaxWidth;
							}
						}
						if (parentMaxHeight > 0.0) {
							if (maxHeight > parentMaxHeight) {
								maxHeight = parentMaxHeight;
							}
						}
					}
					// The walk stops at the first ancestor with the id. If no ancestor matches, it
					// ends at the root and the limits are unchanged.
					break;
				}
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthAdjusts && heightAdjusts) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
					// Example: limits of 300x200 and a 100x50 drawable give scale min(3, 4) = 3,
					// so the result is 300x150 plus padding. Math.abs keeps the scale positive
					// when padding has pushed a limit below zero.
					final double scale = Math.min( Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight) );
					// Adding 0.5 makes the int cast round to the nearest pixel instead of
					// truncating.
					final int width = (int)((drawableWidth * scale) + 0.5) + xPadding;
					final int height = (int)((drawableHeight * scale) + 0.5) + yPadding;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAdjusts) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					final double drawableHeight = drawable.getIntrinsicHeight();
					// Example: maxWidth 300 and a 100x50 drawable give a height of 150 plus
					// yPadding, while the width spec passes through unchanged.
					final int height = (int)((maxWidth * drawableHeight / drawableWidth) + 0.5) + yPadding;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightAdjusts) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					final double drawableWidth = drawable.getIntrinsicWidth();
					// This is the mirror of the width case. Example: maxHeight 200 and a 100x50
					// drawable give a width of 400 plus xPadding.
					final int width = (int)((maxHeight * drawableWidth / drawableHeight) + 0.5) + xPadding;
	
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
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
