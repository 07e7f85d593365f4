package com.mivorio.dev842139.app998839;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the screens under Robolectric: it starts the app's services when the
 * screens start or bind them (one instance per class, IntentService workers on their own threads),
 * and every track plays for TRACK_MILLISECS in the shadow MediaPlayer.
 */
final class ScreenHost {

	/**
	 * Every data source reports this duration and a preparation delay of 0, so each track ends
	 * after 3000 ms of shadow time.
	 */
	static final int TRACK_MILLISECS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	ScreenHost() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0);
			}
		});
		// Created here before any screen binds, so the binder handed to the screens comes from the
		// same cached instance that audioService() returns to the tests.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService().onBind(null));
	}

	AudioService audioService() {
		return (AudioService) service(AudioService.class);
	}

	Service service(Class<? extends Service> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return service;
	}

	/** The screen's LAUNCHER intent from the manifest. */
	Intent launcherIntent(Class<? extends Activity> screen) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				return new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		throw new AssertionError(screen.getSimpleName() + " is no LAUNCHER entry");
	}

	<T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Hands the services started so far to their instances and runs the main looper once. */
	void step() {
		Intent started;
		// Each intent is taken once. Services started while handling an earlier one are picked up
		// in the same step, before the looper runs.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				// startId counts up across all services, starting at 1, so no two starts share an
				// id. flags is always 0.
				service(cls).onStartCommand(started, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// Runs after the starts, so main-looper work the services posted runs in the same step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps until the condition holds; fails after 20 s. */
	void until(String what, Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				step();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("Timed out waiting for " + what);
				}
				// Gives IntentService workers and other background threads time to progress
				// between polls.
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lays the window out at the screen size, so that the list has rows to touch. */
	static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
	}

	static RecyclerView recycler(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	static View row(Activity activity, int position) {
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so call
		// layout first (untilRows does).
		return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	static AudioItem item(Activity activity, int position) {
		return ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(position);
	}

	/** Steps until the screen's list holds count rows, then lays it out. */
	void untilRows(final Activity activity, final int count) {
		until("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecyclerView.Adapter<?> adapter = recycler(activity).getAdapter();
				// The adapter stays null until the screen sets it. The count must match exactly,
				// not reach at least count.
				return adapter != null && adapter.getItemCount() == count;
			}
		});
		layout(activity);
	}

	/** Long-presses the row and picks its context menu item of the given action group; returns the menu. */
	ContextMenu contextMenu(Activity activity, int position, int group) throws Exception {
		// ContextMenuBuilder is internal, so it is built by reflection. createContextMenu then
		// fills it through the row's listener.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The item id is the row position and the group selects the action, so a menu built
			// for another row never matches.
			if (item.getGroupId() == group && item.getItemId() == position) {
				activity.onContextItemSelected(item);
				step();
				return menu;
			}
		}
		throw new AssertionError("No context menu item of group " + group);
	}

	AlertDialog untilTrackInfoDialog() {
		until("the track info dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// ProgressDialog extends AlertDialog, so a showing progress dialog would otherwise
				// count as the info dialog.
				return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes the track info dialog with OK. Robolectric prepares a managed dialog only when it
	 * creates it, Android at every showDialog; dropping it here lets the next show prepare it.
	 */
	void close(Activity activity, AlertDialog info) {
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		activity.removeDialog(2);
		step();
	}

	/** The text of a dialog's view, null when the view is hidden. */
	static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	void destroy() {
		// Every cached instance is destroyed, and the map is cleared so the next service() call
		// creates fresh ones.
		for (Service service : services.values()) {
			service.onDestroy();
		}
		services.clear();
	}
}
