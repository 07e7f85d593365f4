/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, under fit flags and ratios
 * that the constructor reads once from XML attributes into final fields. onMeasure first takes the
 * space offered minus padding. When an ancestor id and a ratio other than 1 are set, it shrinks
 * that space to a fraction of that ancestor. It then derives the exact size from the drawable's
 * intrinsic size.
 */
package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth, fitHeight; 
    private final int parentId;
    private final double widthRatio, heightRatio;
    
public AspectRatioImageView(Context context, AttributeSet attrs) {
  this(context, attrs, 0);
}

public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);

  // The styled attributes must be recycled once all values are read, which happens at the end of
  // the constructor.
  TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
  // fit is a bit set: bit 1 turns on width fitting, bit 2 height fitting, so a value of 3
  // fits both.
  fitWidth  = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
  fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
  // View.NO_ID switches off the ancestor cap.
  parentId     = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

  widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
  heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
  
  a.recycle();
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	int paddingWidth = getPaddingLeft()+getPaddingRight();
	int paddingHeight = getPaddingTop()+getPaddingBottom();
	
	// Content-area sizes, taken from the spec sizes whatever the mode; only these two values are
	// changed by the ancestor cap.
	double resultWidth = MeasureSpec.getSize(widthMeasureSpec)-paddingWidth;
	double resultHeight = MeasureSpec.getSize(heightMeasureSpec)-paddingHeight;
	
	// Limit the available size to a fraction of the size of the ancestor with the given id
	boolean capByAncestor = parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0);
	// With both ratios at 1 the ancestor is never looked up, even when parentId is set.
	if (capByAncestor) {
	  View v = (View)getParent();
	  // Walks up from the direct parent and stops at the first ancestor whose id matches, whether
	  // or not it has layout params.
	  for (; v != null; v = (View)v.getParent()) {
		if (v.getId() == parentId) {
		  ViewGroup.LayoutParams lp = v.getLayoutParams();
		  if (lp != null) {
			// A fixed positive layout size is used as is; otherwise the measured size is used.
			// Example: measured width 1000, widthRatio 0.5, padding 20 gives maxW 480, so a
			// resultWidth of 700 becomes 480.
			double maxW = lp.width > 0 ? lp.width : v.getMeasuredWidth();
			maxW = maxW * widthRatio - paddingWidth;
			double maxH = lp.height > 0 ? lp.height * heightRatio - paddingHeight : (v.getMeasuredHeight() * heightRatio - paddingHeight);
			
			// The cap only ever shrinks the space, and a non-positive cap is ignored.
			if (maxW > 0 && resultWidth > maxW) resultWidth = maxW;
			if (maxH > 0 && resultHeight > maxH) resultHeight = maxH;
		  }
		  break;
		}
	  }
	}
	
	Drawable d = getDrawable();
	if (d != null) {
		if (fitWidth && fitHeight) {
			double startWidth = d.getIntrinsicWidth();
			double startHeight = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, so the view falls back to plain
			// ImageView measuring.
			if (startWidth <= 0 || startHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
	
			double scaleW = Math.abs(resultWidth/startWidth);
			double scaleH = Math.abs(resultHeight/startHeight);
			// Taking the smaller scale keeps the whole image inside the box. Example: a 200x100
			// drawable in a 480x400 area gives scales 2.4 and 4, so the view measures 480x240 plus
			// padding.
			double scale = Math.min(scaleW, scaleH);
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			int width = (int)(startWidth * scale +  0.5) + paddingWidth;
			int height = (int)(startHeight * scale +  0.5) + paddingHeight;
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else if (fitWidth) {
			double iw = d.getIntrinsicWidth(); 
			if (iw > 0) {
				double ih = d.getIntrinsicHeight(); 
				// The height follows from the width. Example: a width of 300 with a 200x100
				// drawable gives a height of 150 plus padding. The width keeps its original spec
				// mode.
				int realHeight = (int)(resultWidth*ih/iw + 0.5) + paddingHeight;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(resultWidth + 0.5) + paddingWidth, widthMode),
						MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.EXACTLY));
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (fitHeight) {
			double ih = d.getIntrinsicHeight(); 
			if (ih > 0) {
				double iw = d.getIntrinsicWidth(); 
				// The mirror case: the width follows from the height, and the height keeps its
				// original spec mode.
				int realWidth = (int)(resultHeight*iw/ih + 0.5) + paddingWidth;
				super.onMeasure(MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(resultHeight + 0.5) + paddingHeight, heightMode));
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
