/*
 * Checks that AudioService, sent a play request for a list it does not hold along with a
 * PendingIntent for the playlist manager's LOAD, ends up playing the loaded list at the requested
 * index. First the Audio555897 screen runs until its playlist file exists and is closed, and the
 * service is given a different one-track list.
 */
package com.mivorio.dev842139.app998839;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev842139.app998839.";

	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		host.destroy();
	}

	/** A play request for a list the service does not hold, as a download's autoplay sends it. */
	@Test
	public void deferredPlayHasItsListLoadedByItsManagerThenPlays() {
		ActivityController<Audio555897> screen = host.launch(Audio555897.class, host.launcherIntent(Audio555897.class));
		// The LOAD wrapped below reads this file, so it has to be on disk before the play request
		// goes out.
		host.until("the saved list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return new File(host.app.getFilesDir(), "Audio555897_playlist.json").exists();
			}
		});
		screen.pause().stop().destroy();
		final AudioService service = host.audioService();
		Playlist other = new Playlist.PlaylistExpander(host.app).addTracks(new String[] { "a.wav" },
				new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
		// An id unlike the PLAYLIST_ID extra, so the service holds some other list, which is the
		// case under test.
		other.id = "other";
		service.setPlaylist(other);

		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 2);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio555897/playlist_1");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
				Audio555897_PlaylistManager.buildLoadIntent(host.app, "Audio555897_playlist.json"), 0));
		// Delivered directly with startId 1; host.until then steps the host, which forwards the
		// manager's started service and idles the main looper.
		service.onStartCommand(play, 0, 1);
		host.until("the loaded list playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.isPlaying() && "Audio555897/playlist_1".equals(service.getPlaylist().id)
						&& service.getPlaylist().getCurrentIndex() == 2;
			}
		});
	}
}
