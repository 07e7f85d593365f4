/*
 * Checks Website755572, a screen that shows a bundled HTML page in a WebView. Each test builds the
 * activity through its full start-up, then calls the WebViewClient, chrome client, download
 * listener, menu and key handlers it installed. Results are read from Robolectric's shadows:
 * started intents, toasts, dialogs and the last URL loaded. Links split three ways: external
 * schemes go to other apps, the app's own scheme opens another Website755572 on a bundled page,
 * and web links stay in the WebView.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Website755572Test {

	private static final String PAGE = "file:///android_asset/Website755572/index.html";

	private Website755572 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void start() {
		// setup() runs the lifecycle through resume and builds the options menu, so the WebView,
		// its client and the refresh item all exist.
		activity = Robolectric.buildActivity(Website755572.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void startLoadsTheConfiguredPageUnderItsTitle() {
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		assertEquals("Website", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void externalSchemesStartTheirIntents() {
		String[][] links = {
				{ "tel:5550100", Intent.ACTION_DIAL },
				{ "mailto:info@example.com", Intent.ACTION_VIEW },
				{ "geo:0,0?q=Main+Street", Intent.ACTION_VIEW },
				{ "market://details?id=x", Intent.ACTION_VIEW },
				{ "vnd.youtube:abc", Intent.ACTION_VIEW },
				{ "sms:5550100", Intent.ACTION_SENDTO },
				{ "smsto:5550100", Intent.ACTION_SENDTO } };
		for (String[] link : links) {
			// Each external link is consumed (true) and starts an intent whose data is the link
			// itself; getNextStartedActivity removes it from the queue, so the loop sees them in
			// order.
			assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], started.getData().toString());
		}
	}

	@Test
	public void linkWithoutAnAppShowsItsFallbackToast() {
		// With activity checking on, startActivity throws when nothing resolves the intent, which
		// brings up each scheme's own fallback toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:5550100"));
		assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLinkOpensTheNamedScreenOnItsPage() {
		// The host names the screen and the path names the page, which the new activity loads from
		// its own asset folder.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website755572/about.html"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Website755572.class.getName(), started.getComponent().getClassName());

		Website755572 opened = Robolectric.buildActivity(Website755572.class, started).setup().get();
		assertEquals("file:///android_asset/Website755572/about.html",
				shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// An unknown screen starts nothing and shows a toast that quotes the URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinkStaysInTheWebView() {
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/page"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mainPageErrorOffersRetryThatReloadsIt() {
		client.onPageStarted(webView, "https://example.com/a", null);
		// An error on a subresource is ignored; only an error on the URL passed to onPageStarted
		// counts.
		client.onReceivedError(webView, -2, "error", "https://example.com/sub.css");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		client.onReceivedError(webView, -2, "error", "https://example.com/a");
		// The failed page is replaced with about:blank before the retry dialog appears.
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the click posted, so the retry load is finished before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsTheMainPageWithTheSpinnerWhileLoading() {
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		client.onPageStarted(webView, "https://example.com/a", null);
		// The spinner is the refresh item's action view and is present while a load runs.
		assertNotNull(refresh.getActionView());
		client.onPageStarted(webView, "about:blank", null);
		client.onPageFinished(webView, "about:blank");
		assertNull(refresh.getActionView());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backWalksTheHistoryBeforeLeaving() {
		shadowOf(webView).setCanGoBack(true);
		// With history available, Back calls goBack once and is consumed, so the activity stays.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView).setCanGoBack(false);
		// With no history, a full down-and-up Back press finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());

		// After a renderer crash the WebView is gone, and Back no longer reaches it.
		shadowOf(webView).setCanGoBack(true);
		// After the renderer is gone, Back no longer reaches the WebView, so the goBack count
		// stays at 1.
		assertTrue(client.onRenderProcessGone(webView, null));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void downloadGoesToAnAppForItsTypeElseOpensAsALink() {
		String url = "https://example.com/track.mp3";
		// Without activity checking, the typed intent starts and carries both the MIME type and
		// the URL.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
		Intent typed = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg", typed.getType());
		assertEquals(url, typed.getDataString());

		// Only a browser for https VIEW is registered, so the typed intent fails and the URL is
		// opened as a plain link without a type.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Browser");
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, links);
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertNull(link.getType());
		assertEquals(url, link.getDataString());
	}

	@Test
	public void geolocationIsRefusedWhenOffAndAKeptPromptIsAnsweredOnce() {
		final List<Boolean> answers = new ArrayList<>();
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answers.add(allow);
			}
		};
		// Geolocation is off by default, so the prompt is answered at once with false.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		assertEquals(1, answers.size());
		assertFalse(answers.get(0));

		ReflectionHelpers.setField(activity, "geolocationEnabled", true);
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
		// With geolocation on, the prompt is held and the permission request uses code 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
		activity.onRequestPermissionsResult(1, new String[2], granted);
		activity.onRequestPermissionsResult(1, new String[2], granted);
		// Two identical results answer the held prompt only once, with true.
		assertEquals(2, answers.size());
		assertTrue(answers.get(1));
	}
}
