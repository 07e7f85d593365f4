/*
 * Subclasses supply analytics names, parent class names and visibility flags. onCreate logs the
 * analytics pair and may paint the window background with the theme's colorPrimary. It then shows
 * or hides the action bar and its Up arrow from isToolbarEnabled and isParentReachable. An Up
 * press goes through ActivityHelper.findParent, which takes the first loadable parent class other
 * than the screen itself.
 */
package com.mivorio.dev842139.app998839;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook and sets up the
 * action bar; the screen answers the hooks below.
 */
public abstract class MivorioActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Limits the post to one per instance; a recreated activity starts at false and posts again.
	 */
	private boolean delayedAdLoadPosted = false;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/** Called once, after the first onResume, so that ads load after the screen shows. */
	public void onDelayedAdLoad() {
	}

	/** Called once from onPostCreate with the theme's colorPrimary (or -1) and -1 for the text colour. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Being final, this makes screens retain objects only through
		// onRetainCustomNonConfigurationInstance, whose default retains nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MivorioActivity", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
		setContentView();
		if (getHandleCustomWindowColor()) {
			int color = getThemePrimaryColor();
			// -1 is the fallback getThemePrimaryColor gives when the theme has no colorPrimary,
			// and then the decor keeps its own background.
			if (color != -1) {
				getWindow().getDecorView().setBackgroundColor(color);
			}
		}
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(getThemePrimaryColor(), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!delayedAdLoadPosted) {
			delayedAdLoadPosted = true;
			// The post runs after onResume returns, and the isFinishing check skips it when the
			// screen is already closing.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						onDelayedAdLoad();
					}
				}
			});
		}
	}

	private int getThemePrimaryColor() {
		TypedArray a = getTheme().obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			// Without an action bar, the window title is set instead.
			setTitle(resId);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task instead of stacking a
			// new one. This screen finishes even when no parent class is found.
			Class<?> parent = ActivityHelper.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent screen to go Up to. */
	public static class ActivityHelper {
		private Boolean reachable;

		public ActivityHelper() {
		}

		public boolean isReachable(MivorioActivity activity, String navStyle) {
			if (reachable == null) {
				// The answer is cached on the first call, so later calls ignore their navStyle and
				// activity.
				reachable = navStyle != null && navStyle.length() > 0 && findParent(activity) != null;
			}
			return reachable;
		}

		static Class<?> findParent(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				// Null names and the screen's own class are skipped, so Up never leads back to the
				// same screen.
				if (name == null || name.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// Not in this build: try the next one.
				}
			}
			return null;
		}
	}
}
