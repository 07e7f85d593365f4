package com.mivorio.dev842139.app998839;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Builds and starts the intents that links leaving a page need. */
public final class IntentUtils {

	private IntentUtils() {
	}

	/** Opens a URL in the app that views it; throws ActivityNotFoundException when there is none. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A context that is not an Activity, such as the application or a service, has no task to
		// start into, so it needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens an in-app link of the form mivorio://ScreenClassName[/page]: the host names the screen
	 * and the path, if any, is handed on as its navigation page. False when no such screen exists.
	 */
	public static boolean openLink(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0) {
			return false;
		}
		Class<?> screenClass;
		try {
			// Only classes in this app's package can be reached: host "Foo" loads
			// com.mivorio.dev842139.app998839.Foo.
			screenClass = Class.forName(IntentUtils.class.getPackage().getName() + "." + screen);
		} catch (ClassNotFoundException e) {
			return false;
		}
		// Only an Activity can be started; any other class in the package is refused.
		if (!Activity.class.isAssignableFrom(screenClass)) {
			return false;
		}
		Intent intent = new Intent(context, screenClass);
		String page = uri.getPath();
		if (page != null && page.length() > 1) {
			intent.putExtra("com.mivorio.dev842139.app998839.NAVIGATION_PAGE", page);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	/** An intent that sends to the uri's address, e.g. an sms: or smsto: link. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
