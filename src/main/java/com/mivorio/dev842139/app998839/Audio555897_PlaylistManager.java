/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so the static helpers can query progress from other
 * components. The loaded or expanded playlist is kept in a static field shared within the process,
 * and expanding needs a playlist that is already there. Cancel requests are handled in
 * onStartCommand on the main thread, so they can reach a loader or expander while a job is still
 * running.
 */
package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555897_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getPrefix does not
	 * build them.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile  Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio555897_PlaylistManager() {
		super("Audio555897_PlaylistManager");
	}

	/**
	 * The worker replaces this on a successful load or expand, always before the matching
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Matches the prefix of the action and broadcast names only.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio555897_PlaylistManager.ACTION_LOAD, null, ctx, Audio555897_PlaylistManager.class);
		intent.putExtra(Audio555897_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 lets loadPlaylist accept a stored playlist of any age.
		intent.putExtra(Audio555897_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

@Override
public void onCreate() {
	super.onCreate();

	// Every broadcast goes through this manager.
	broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() { 
	// A loader running a save is left alone; only a pending or running load is marked cancelled.
	if (status != PlaylistStatus.SAVING  && loader != null && (loader.isPending() || loader.isRunning())) 
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	if (expander != null && (expander.isPending() || expander.isRunning())) 
		expander.cancel();

	super.onDestroy(); 
}

private void setStatus(PlaylistStatus value) {
	status = value;
	// commit writes synchronously, so readStatus in another component sees the new value once this
	// returns.
	writeStatus("STATUS", status);
}

private void writeStatus(String key, PlaylistStatus value) {
	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager", MODE_PRIVATE);
	if (prefs != null) {
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString(key, value.name());
			edit.commit();
		}
	}
}

@Override
protected void onHandleIntent(Intent intent) {
	if (intent != null) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is one day; buildLoadIntent always sets it to 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
			// Any cancellation discards the result, even when the load succeeded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast, so receivers calling
					// getCurrentPlaylist see it.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
				// or still LOADING when the loader reported failure.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding uses the current playlist as its template, so a load or expand must have
			// completed first.
			final Playlist template = currentPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = template.id;
			// Each of the four ids must name a string array resource, because getStringArray is
			// called on all of them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveWhenExpanded = false;
			// A null filename also passes this check; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(filename)) {
				saveWhenExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist pls = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else if (template != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field so that onStartCommand and onDestroy can
					// cancel it during addTracks or build.
					expander = new Playlist.PlaylistExpander(template.id, template.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						expander.description = template.description;
						expander.author = template.author;
						expander.imageUrl = template.imageUrl;
						expander.genre = template.genre;
						pls = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (pls != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the template playlist, not the expanded one.
				AudioService.onPlaylistExpanded(template);
				if (pls != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pls;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pls.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveWhenExpanded) {
					// The save happens after the expanded broadcast, so the status moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(pls, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs before the intent is queued, so it cancels work that is already under way. The
	// cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) expander.cancel();
		stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
}

private void savePlaylist(Playlist playlist, String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	setStatus(PlaylistStatus.SAVING);

	// Replacing the loader field while the status is SAVING keeps onDestroy from marking this save
	// cancelled.
	loader = new Playlist.PlaylistLoader(playlist);
	if (loader == null) {
		return;
	}
	try {
		loader.save(this, filename);
		setStatus(PlaylistStatus.SAVED);
		broadcastSaved(filename);
	} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist result = null;

	loader = new Playlist.PlaylistLoader();
	if (loader == null) {
		return null;
	}
	try {
		long currentTime = System.currentTimeMillis();
		loader.open(this, filename);
		if (loader.isCancelled() || loader.isFailed()) return null;
		// Example: with a one-day max age of 86,400,000 and a playlist stored two hours ago, diff
		// is 7,200,000, so it is read and marked FRESH. A timestamp in the future gives a negative
		// diff and marks it STALE.
		long diff = currentTime - loader.timestamp;
		// A non-positive max age accepts a stored playlist of any age
		if (maxAgeMillisecs <= 0 || diff >= 0 && diff <= maxAgeMillisecs) {
			result = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} else {
			setStatus(PlaylistStatus.STALE);
		}
	} catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	} catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}

	return result;
}

private void broadcastSaved(String filename) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(broadcastIntent);
}

private void broadcastError(String filename, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction(BROADCAST_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// The current status is sent, so callers must call setStatus before this. The filename and id
	// are added only when they are non-null.
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(broadcastIntent);
}

}
