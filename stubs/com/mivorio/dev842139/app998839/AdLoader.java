package com.mivorio.dev842139.app998839;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service: it places no ads. */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdSize size) {
	}

	public static void refresh() {
	}
}
