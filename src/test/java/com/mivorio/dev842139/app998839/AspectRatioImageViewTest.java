/*
 * Measures an AspectRatioImageView under Robolectric with a 200x100 (2:1) drawable inside AT_MOST
 * specs, checking that each fit mode keeps the drawable's ratio and that a ratio attribute caps
 * the size to a fraction of an ancestor the view finds by id. measure() builds a fresh hierarchy
 * on each call, so the tests share only the activity.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A 200x100 drawable measured in a spec of the given size; returns {width, height}. */
	private int[] measure(String fit, String ratio, int specWidth, int specHeight) {
		// The fit attribute is always set; the ancestor attributes are added only when ratio is
		// given, so a null ratio measures with no cap.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (ratio != null) {
			attrs.addAttribute(R.attr.parentId, "@id/webView1")
					.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
		}
		// The ancestor carries the id that parentId names and a fixed 200x400 layout size; the
		// view sits one level below it, inside a plain parent.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.webView1);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		parent.addView(view);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.measure(View.MeasureSpec.makeMeasureSpec(specWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(specHeight, View.MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void sizesToTheDrawableRatioForEachFit() {
		// Traced at 2:1: width fit at 300 wide gives 300 / 2 = 150 high; height fit at 300 high
		// gives 300 * 2 = 600 wide, within the 1000 allowed; both in 300x300 is limited by width,
		// giving 300x150.
		int[] width = measure("width", null, 300, 1000);
		assertEquals(150, width[1]);
		int[] height = measure("height", null, 1000, 300);
		assertEquals(600, height[0]);
		int[] both = measure("both", null, 300, 300);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
	}

	@Test
	public void ancestorFractionCapsTheSize() {
		// Half of the 200x400 ancestor leaves 100x200: the drawable fits at 100x50.
		int[] both = measure("both", "0.5", 300, 300);
		assertEquals(100, both[0]);
		assertEquals(50, both[1]);
		// Width fitting keeps the capped width as well as the height that follows from it.
		int[] width = measure("width", "0.5", 300, 1000);
		assertEquals(100, width[0]);
		assertEquals(50, width[1]);
	}
}
