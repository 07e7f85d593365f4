package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from the app theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute holds, or 0 when it is unset. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		// 0 is also transparent black, so a theme that sets that colour reads as unset.
		int color = a.getColor(0, 0);
		// The TypedArray is pooled and must not be used after recycle.
		a.recycle();
		return color;
	}

	/** The resource id a theme attribute points at, or 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false so the value stays a reference and its id is returned; resolving
		// would yield the final value instead.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	/** A new theme with the given style applied. */
	public static Resources.Theme obtainTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// force is true, so the style's values replace any already in the theme.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's android:textColorPrimary. */
	public static int getTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// The colour is white when the attribute is unset.
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/** The theme's android:textColorSecondary, else the active colour at half alpha. */
	public static int getInactiveColor(Resources.Theme theme, int active) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.hasValue(0) ? a.getColor(0, active)
				: (active & 0x00FFFFFF) | ((Color.alpha(active) / 2) << 24);
		a.recycle();
		return color;
	}
}
