package com.mivorio.dev842139.app998839;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist. The playlist managers reach it through the static hooks below,
 * from their worker threads and without binding.
 */
public class AudioService extends Service {

	/** Names are sent as the STATE extra and read back with valueOf. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	/** The running service, for the static hooks; null when none runs. */
	private static volatile AudioService instance;

	/** The list the service plays from. */
	private Playlist playlist;

	/** Id of the list a deferred play waits for (it asked a manager to load it); null when none waits. */
	private String awaitedPlaylistId;

	/** True once the list held has been expanded again by its manager since it was handed over. */
	private boolean playlistStale;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Called by a playlist manager when it has loaded a list (null when it loaded nothing). Runs on
	 * the main thread: a deferred play that waits for this list's id adopts it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null
						&& loaded.id.equals(service.awaitedPlaylistId)) {
					service.awaitedPlaylistId = null;
					service.playlist = loaded;
					service.playlistStale = false;
				}
			}
		});
	}

	/**
	 * Called by a playlist manager when it has expanded a list, with the list as it was before
	 * expanding. Runs on the main thread: if the service holds that list, it is marked stale.
	 */
	public static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.playlist != null && service.playlist.isSameList(source)) {
					service.playlistStale = true;
				}
			}
		});
	}
}
