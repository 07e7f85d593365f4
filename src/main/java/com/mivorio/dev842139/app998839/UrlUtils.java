package com.mivorio.dev842139.app998839;

import android.net.Uri;

/** Tests and conversions of the URLs a page links to. */
public final class UrlUtils {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UrlUtils() {
	}

	/** True for links into this app (scheme mivorio). */
	public static boolean isAppLink(Uri uri) {
		// The comparison is case-sensitive.
		return "mivorio".equals(uri.getScheme());
	}

	/** The URL as a user reads it, with escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A tel: URL whose # was parsed as a fragment gets it back, escaped, in the number. */
	public static Uri normalize(Uri uri) {
		if ("tel".equals(uri.getScheme()) && uri.getFragment() != null) {
			// For example, "tel:123#456" parses with fragment "456" and becomes "tel:123%23456".
			return Uri.parse("tel:" + uri.getSchemeSpecificPart().replace("#", "%23") + "%23"
					+ uri.getFragment().replace("#", "%23"));
		}
		return uri;
	}

	/** True for pages bundled with the app. */
	public static boolean isInternalUrl(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	/** Drops the bundled-page prefix. */
	public static String shorten(String url) {
		return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
	}
}
