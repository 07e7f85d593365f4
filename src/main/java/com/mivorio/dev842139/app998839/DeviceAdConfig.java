package com.mivorio.dev842139.app998839;

import android.content.Context;

/** The app's branding values that screens ask for. */
public final class DeviceAdConfig {

	private DeviceAdConfig() {
	}

	/** Stand-in: there is no ad service, so the status is always 0. */
	public static int getStatus(Context context) {
		return 0;
	}
}
