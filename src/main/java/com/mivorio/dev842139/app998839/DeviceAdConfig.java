package com.mivorio.dev842139.app998839;

import android.content.Context;

/** The app's branding values that screens ask for. */
public final class DeviceAdConfig {

	private DeviceAdConfig() {
	}

	/** The theme's colorPrimary. */
	public static int getAccentColor(Context context) {
		// Resolved against the given context's theme, so an activity context gives that activity's
		// colour.
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/** The application's label; the colour is not used. */
	public static String getAppName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Stand-in: there is no ad service, so the status is always 0. */
	public static int getStatus(Context context) {
		return 0;
	}
}
