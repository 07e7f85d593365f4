package com.mivorio.dev842139.app998839;

import java.util.Locale;

/** Formats play times. */
public final class TimeFormat {

	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from one hour; "0:00" for zero or less. */
	public static String format(int ms) {
		if (ms <= 0) {
			return "0:00";
		}
		// This truncates: 59999 ms gives "0:59", and 3723000 ms gives "1:02:03". Locale.US keeps
		// the digits ASCII.
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
