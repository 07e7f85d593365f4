/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra, a restored
 * back/forward history, or a default URL from resources, with a toolbar and an ad banner below it.
 * onCreate configures the WebView and installs two inner clients. WebViewRetryClient tracks the
 * page being loaded in currentUrl and pageLoading, which also drive the refresh menu spinner. It
 * routes special link schemes to other apps through handleUrlOverride and replaces failed
 * main-page loads with about:blank plus a Retry dialog. WebChromeLocationClient parks a
 * geolocation callback in fields until onRequestPermissionsResult completes it under request code
 * 1.
 */
package com.mivorio.dev842139.app998839;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website755572 extends MivorioActivity {
	/**
	 * Last non-blank URL whose load started. Refresh and Retry reload it, and showErrorDialog
	 * ignores errors for any other URL.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; showErrorDialog checks it so the Retry dialog only opens
	 * while the activity is in the foreground.
	 */
	private boolean resumed;

	/**
	 * -1 means not yet fetched; onCreate fills it from DeviceAdConfig only in that case.
	 */
	int adStatus = -1;
	private int pendingValue = -1;

	/**
	 * When true, handleUrlOverride opens non-special links outside the WebView; when false, those
	 * links load in place and the sms/smsto branch is active.
	 */
	private boolean externalLinksEnabled = false;

	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation request, held while a rationale dialog or runtime permission request is
	 * open; onRequestPermissionsResult answers and clears it.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	WebView webView;

	MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection; each reflection
	 * exception is swallowed, so a missing method is a no-op. onPause and onResume pass "onPause"
	 * and "onResume".
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignored: the method may not be available.
			} catch (IllegalAccessException e) {
				// Ignored: the method may not be accessible.
			} catch (InvocationTargetException e) {
				// Ignored.
			}			
		}		
	}

	/**
	 * Swaps the refresh item for the progress layout; onPageFinished restores it by clearing the
	 * action view. Does nothing before the options menu exists.
	 */
	protected final void refreshMenuIcon()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website755572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adStatus == -1) {
			adStatus = DeviceAdConfig.getStatus(this);
		}

		setToolbarTitle(R.string.Website755572_activity_title);

		// Creates the CookieSyncManager singleton that onPageFinished, onPause and onResume later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeLocationClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewRetryClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Per-app database folder built from the package name, for WebView database storage.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Allow third-party cookies.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all zoom and viewport settings, while on-screen zoom buttons stay
		// hidden even when zoom is enabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type; if none
		// exists, the URL goes to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent
					.getStringExtra("com.mivorio.dev842139.app998839.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String navigationUri = "file:///android_asset/Website755572"
					+ navigationPage;
			webView.loadUrl(navigationUri);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website755572_webview_content));
		}
		
		// Loaded once here and again in onDelayedAdLoad.
		LinearLayout ad_content_main = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ad_content_main, AdConfig.AdSize.STANDARD);
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can toggle the spinner after the menu is built.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			refreshMenuIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad_content_main = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, ad_content_main, AdConfig.AdSize.STANDARD);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls through to the default handling only when
		// there is no page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	final class WebChromeLocationClient extends WebChromeClient {
		
		@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB
	        // quota.
	        long sizeToAllocate = estimatedSize * 2;
	        quotaUpdater.updateQuota(sizeToAllocate);
	    }
	
		@Override
	      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// If both location permissions are held, the origin is granted at once, without being
			// remembered (third argument false). Otherwise the callback is parked, and either a
			// rationale dialog or a direct permission request follows.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website755572.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website755572.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					callback.invoke(origin, true, false);
				} else {
					locationCallback = callback;
					locationOrigin = origin;
	
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website755572.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website755572.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the permission request, whose result arrives in
								// onRequestPermissionsResult. Cancel denies the parked request
								// immediately.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website755572.this, locationPermissions, 1);
										break;
	
									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}                        }                    };
						// Dismissing the dialog without a button, for example with Back, also
						// denies the request so the page is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}                    };
	
						android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(Website755572.this);
						alertDialogBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Website755572.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation disabled, every prompt is answered with a denial.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Shared by every callback of this client: the URL last handed on by handleUrlOverride or its
	 * helpers. It is reopened when the WebView is sent to about:blank.
	 */
	final class WebViewRetryClient extends WebViewClient {
		String lastRequestedUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and spinner and flushes cookies to storage.
			pageLoading = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();

			// The about:blank page loaded by showErrorDialog is removed from history, so Back does
			// not land on it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that, after an error, currentUrl still names the failed
			// page for Retry and Refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;

			refreshMenuIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Both error overloads funnel into showErrorDialog with the failing URL.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showErrorDialog(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroy the crashed WebView.
			if (webView != null) {
				// Destroys the WebView and nulls the field; the null checks in onKeyDown,
				// onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod rely on this.
				// Returning true reports that the app handled the lost renderer.
				webView.destroy();
				webView = null;
			}

        return true;
		}
		

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri;

			// A null or empty URL is swallowed: returning true means the WebView loads nothing.
			if (url == null || url.equals("")) {
				lastRequestedUrl = url;
				return true;
			} else {
				uri = Uri.parse(url);
			}

			return handleUrlOverride(view, uri);
		}

		/**
		 * Checks schemes in a fixed order. It returns true when it handled the link itself, so the
		 * WebView must not load it, and false to let the WebView load it. For example, "tel:123"
		 * opens the dialer and returns true, while an ordinary http link with external links
		 * disabled returns false.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UrlUtils.isAppLink(uri)) {
				if (!IntentUtils.openLink(Website755572.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastRequestedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone URIs are normalized before being prepared for ACTION_DIAL.
				startIntentWithFallback(Intent.ACTION_DIAL,IntentFactory.prepare(UrlUtils.normalize(uri), 5432),R.string.dialer_not_available);
				return true;
			} else if (!externalLinksEnabled
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only when external links are disabled; with them enabled, sms links fall
				// through to the external-browser branch.
				startExternalIntent(IntentFactory.prepare(uri, 5432),scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,IntentFactory.prepare(uri, 5418),R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepare(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory
						.prepare(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory
						.prepare(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;				
			} else {
				// Internal URLs still load in place. Other URLs are converted and opened
				// externally. Any exception falls to the toasts below, which show the original or
				// converted URI depending on how far the conversion got.
				if (externalLinksEnabled) {
					Uri browserUri = null;
					String browserUriString = null;

					try {
						if (UrlUtils.isInternalUrl(uri)) {
							lastRequestedUrl = uriString;
							return false;
						}

						browserUri = IntentFactory.toExternalUri(uri);

						browserUriString = browserUri.toString();

						try {
							IntentUtils.openUrl(view.getContext(),
									browserUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastRequestedUrl = browserUriString;
						return true;
					} catch (Exception e) {
					}
					
					if (UrlUtils.isInternalUrl(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlUtils.shorten(UrlUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
						lastRequestedUrl = uriString;
						return true;
					} else if (browserUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlUtils.toDisplayString(browserUri)),
								Toast.LENGTH_SHORT).show();
						lastRequestedUrl = browserUriString;
						return true;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
								.show();
						lastRequestedUrl = uriString;
						return true;
					}
				} else {
					// External links disabled: this asset URL loads normally, about:blank reopens
					// the last request, and anything else is recorded and loaded in place.
					if ("file:///android_asset/webkit/".equals(uriString)) {
						// Let the WebView load this page itself.
					} else if ("about:blank".equalsIgnoreCase(uriString)) {
						// Reopen the last requested URL. Links with a scheme
						//  handled above are passed through this handler again.
						Uri lastUri = Uri.parse(lastRequestedUrl);
						String lastScheme = null;
						boolean isHandledScheme = false;

						if (lastUri != null) {
							lastScheme = lastUri.getScheme();

							// When the last request had one of these schemes, it is dispatched
							// again through this method instead of being loaded as a page. For
							// example, a blank page after "geo:…" reopens the map app. The
							// recursion runs on that non-blank URI.
							if ("mivorio".equals(lastScheme)
									|| "tel".equals(lastScheme)
									|| "mailto".equals(lastScheme)
									|| "geo".equals(lastScheme)
									|| "market".equals(lastScheme)
									|| "vnd.youtube".equals(lastScheme)
									|| "sms".equals(lastScheme)
									|| "smsto".equals(lastScheme)) {
								isHandledScheme = true;
							}
						}

						if (isHandledScheme) {
							handleUrlOverride(view, lastUri);
						} else {
							view.loadUrl(lastRequestedUrl);
						}

						return true;
					} else {
						lastRequestedUrl = uriString;
						return false;
					}
				}
			}

			return false;
		}

		/**
		 * Records the URI, then starts an activity for it. Any failure shows fallbackTextId as a
		 * toast, unless it is 0, and returns false. The callers in handleUrlOverride return true
		 * whatever the result.
		 */
		private boolean startIntentWithFallback(String action, Uri uri,
				int fallbackTextId) {
			lastRequestedUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (fallbackTextId != 0) {
					Toast.makeText(getApplicationContext(), fallbackTextId,
							Toast.LENGTH_SHORT).show();	
				}
				return false;	
			} 
                               return true;
		}

		/**
		 * Same pattern as startIntentWithFallback, but the intent comes from
		 * IntentUtils.createIntent, and failure shows a fixed message.
		 */
		private boolean startExternalIntent(Uri uri, String scheme ) {
			lastRequestedUrl = uri.toString();

			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch(Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		private void showErrorDialog(final WebView view, String failingUrl) {
			// Only show a Retry if this failure came from the currentUrl. 
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				// For example, a failed image inside the page has a URL different from currentUrl,
				// so it shows no dialog.
				return;
			}

			// On connection failures, open a retry-cancel dialog.
			view.loadUrl("about:blank");

			// Only show the dialog while the activity is resumed and not finishing.
			if (!resumed || isFinishing()) {
				return;
			}

			// Retry reloads currentUrl, which onPageStarted kept unchanged while about:blank
			// loaded, so the failed page is requested again.
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					Website755572.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");

			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (currentUrl != null) {
						view.loadUrl(currentUrl);
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Accepted only if at least one result came back and every result is granted. An empty
		// result array, as from an interrupted request, counts as a denial. The fields are cleared
		// afterwards so the callback is answered once.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			boolean accepted = grantResults.length > 0;

			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					accepted = false;
					break;
				}
			}

			locationCallback.invoke(locationOrigin, accepted, false);
			locationCallback = null;
			locationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Loading currentUrl rather than calling reload() returns to the real page after an error
		// has left about:blank on screen.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing, and clears resumed, so error dialogs are
		// suppressed while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Saves the WebView history into the bundle that onCreate passes to restoreState.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
