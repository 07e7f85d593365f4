package com.mivorio.dev842139.app998839;

import android.net.Uri;

/** Prepares the uris that links hand to other apps. */
public final class IntentFactory {

	private IntentFactory() {
	}

	/** The uri to start an intent with; the flags name the kind of link and change nothing. */
	public static Uri prepare(Uri uri, int flags) {
		// The same Uri object comes back; no copy is made.
		return uri;
	}

	/** The uri to open in a browser. */
	public static Uri toExternalUri(Uri uri) {
		// Returned unchanged.
		return uri;
	}
}
