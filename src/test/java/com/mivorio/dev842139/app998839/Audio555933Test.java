package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of Audio555933, the audio screen with a list and Track info only (no transport
 * controls, modes, ringtones or share, so it is not one of AudioScreensTest's screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class Audio555933Test {

	/**
	 * Prefix of the playlist broadcast actions; the receiver strips it, so broadcasts holds bare
	 * names such as "PLAYLIST_SAVED".
	 */
	private static final String PM = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.";
	/**
	 * Titles in the order the rows show them; TAGGED and LIVE are indexes into this list.
	 */
	private static final String[] TITLES = { "First chime", "Second chime", "Third chime", "Episode 1", "Mivorio Radio" };
	private static final int TAGGED = 2;
	private static final int LIVE = 4;

	private ScreenHost host;
	private ActivityController<Audio555933> controller;
	private Audio555933 activity;
	private HttpServer server;
	/**
	 * Written on the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile String statusPage;
	private final AtomicInteger statusRequests = new AtomicInteger();
	private final List<String> broadcasts = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(PM.length()));
		}
	};

	@Before
	public void setUp() throws IOException {
		host = new ScreenHost();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
			filter.addAction(PM + name);
		}
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		// Port 0 lets the system pick a free port; the live row's URL reads it back from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				statusRequests.incrementAndGet();
				// Every request counts once and gets a 200 whose declared length is the exact
				// UTF-8 byte length of the current page.
				byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		server.stop(0);
		host.destroy();
	}

	private void open() {
		// Waits until the list shows one row per title before any test touches rows.
		controller = host.launch(Audio555933.class, host.launcherIntent(Audio555933.class));
		activity = controller.get();
		host.untilRows(activity, TITLES.length);
	}

	private View row(int position) {
		return ScreenHost.row(activity, position);
	}

	private AudioItem item(int position) {
		return ScreenHost.item(activity, position);
	}

	/** Long-presses the row and picks Track info, the one item of its context menu. */
	private void trackInfo(int position) throws Exception {
		assertEquals(1, host.contextMenu(activity, position, 6).size());
	}

	private AlertDialog untilTrackInfoDialog() {
		return host.untilTrackInfoDialog();
	}

	private void close(AlertDialog info) {
		host.close(activity, info);
	}

	private static String shown(Dialog dialog, int id) {
		return ScreenHost.shown(dialog, id);
	}

	@Test
	public void opensWithItsListExpandedAndSavedThenLoadedOnTheNextStart() {
		open();
		host.until("PLAYLIST_SAVED", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return broadcasts.contains("PLAYLIST_SAVED");
			}
		});
		assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertTrue(new File(host.app.getFilesDir(), "Audio555933_playlist.json").exists());
		for (int i = 0; i < TITLES.length; i++) {
			assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		// The screen is torn down and pending work stepped through, then broadcasts is cleared so
		// the second start's checks see only its own.
		controller.pause().stop().destroy();
		host.step();
		broadcasts.clear();

		open();
		// The second start finds the saved list: it is loaded, not expanded again.
		assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(TITLES[3], ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		open();
		row(1).performClick();
		// Playback starts asynchronously, so the test polls the service until it plays index 1.
		host.until("track 1 playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AudioService service = host.audioService();
				return service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1;
			}
		});
		assertEquals(TITLES[1], host.audioService().getCurrentItem().title);
	}

	@Test
	public void trackInfoShowsTagsTheTitleAloneOrAFailure() throws Exception {
		open();
		// TrackInfoDialogListener: the tags of a bundled track.
		trackInfo(TAGGED);
		// While the lookup runs, the first dialog shown is a progress dialog.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		AlertDialog info = untilTrackInfoDialog();
		assertEquals(TITLES[TAGGED], shown(info, R.id.title_text));
		assertEquals("Mivorio Sample Artist", shown(info, R.id.artist_text));
		assertEquals("Sample Album", shown(info, R.id.album_text));
		assertEquals("2019", shown(info, R.id.year_text));
		close(info);

		// TrackInfoRunnable: a bundled track that cannot be opened shows its title and
		// description alone, and the lookup is over.
		item(0).uri = "missing.wav";
		trackInfo(0);
		info = untilTrackInfoDialog();
		assertEquals(TITLES[0], shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals(item(0).description, shown(info, R.id.description_text));
		// A null pending item shows the failed lookup is finished and not left waiting.
		assertNull(activity.pendingTrackInfoItem);
		close(info);

		// TrackInfoErrorRunnable: dialog 3 with no track to look up closes with a toast.
		activity.showDialog(3);
		host.step();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void liveTrackInfoShowsTheStreamStatusAndABadStreamIsNotAskedAgain() throws Exception {
		open();
		// Points the live row at the local server so its status page is the one set below.
		item(LIVE).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// TrackInfoItemCallback.onItemLoaded: the status page's figures.
		statusPage = "<html><body>12,1,40,100,9,128,Night Song</body></html>";
		trackInfo(LIVE);
		AlertDialog info = untilTrackInfoDialog();
		String status = shown(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		// The assertions read 12 and 9 of the page's figures as the listener counts and its last
		// field as the title.
		assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(shown(info, R.id.title_text).endsWith("Night Song"));
		close(info);

		// TrackInfoItemCallback.onStatus: no status page there, so the stream is not asked again.
		statusPage = "<html><body><h1>Welcome</h1></body></html>";
		trackInfo(LIVE);
		close(untilTrackInfoDialog());
		// One fetch per lookup so far: two.
		assertEquals(2, statusRequests.get());
		trackInfo(LIVE);
		info = untilTrackInfoDialog();
		// The third lookup fetches nothing, so the count stays at two and no status text is shown,
		// only the row's title.
		assertEquals(2, statusRequests.get());
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals(TITLES[LIVE], shown(info, R.id.title_text));
	}
}
