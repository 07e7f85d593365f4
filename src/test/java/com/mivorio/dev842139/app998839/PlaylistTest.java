/*
 * Serves an M3U list, a PLS list, an RSS feed and a slow M3U from a local HTTP server, and checks
 * that PlaylistExpander puts remote entries in place of their list entry, leaves out ones that
 * fail and gives null when cancelled mid-fetch. The two latches pair the slow request with the
 * test thread: the handler counts down slowAsked, then waits on slowRelease. The other tests cover
 * Playlist navigation, shuffle order, item lookup and list identity on local asset lists.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Remote expansion through PlaylistExpander's own arrays, and the Playlist rules the screens use. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	HttpServer server;
	String base;
	final CountDownLatch slowAsked = new CountDownLatch(1);
	final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				String body = null;
				if (path.equals("/radio/list.m3u")) {
					// The relative songs/a.mp3 is expected as base + radio/songs/a.mp3, resolved
					// against the list's own URL.
					body = "#EXTM3U\n#EXTINF:-1,Radio One\n" + base + "live\n\n#EXTINF:120,Song\nsongs/a.mp3\n";
				} else if (path.equals("/list.pls")) {
					// The entries are written out of order, and the test expects a.mp3 before base
					// + b.mp3, so order follows the entry numbers.
					body = "[playlist]\nFile2=b.mp3\nTitle2=Bee\nFile1=" + base + "a.mp3\nNumberOfEntries=2\n";
				} else if (path.equals("/feed.xml")) {
					// The News item has no enclosure and is not among the expected URIs.
					body = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
							+ "<item><title>Ep 1</title><description>First</description><enclosure url=\"" + base + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
							+ "<item><title>News</title></item>"
							+ "<item><title>Ep 2</title><enclosure url=\"" + base + "ep2.mp3\" type=\"audio/mpeg\"/></item>"
							+ "</channel></rss>";
				} else if (path.equals("/slow.m3u")) {
					slowAsked.countDown();
					try {
						// Holds the response for up to 10 s, until the test or stopServer releases
						// it.
						slowRelease.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					body = "x.mp3\n";
				}
				byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
				// Unknown paths get 404 with length -1, which sends no body; known ones get 200
				// with the exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Frees a handler still parked on the slow path before the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	Playlist.PlaylistExpander expander(String[] files, String[] types) {
		// Titles and descriptions are arrays of nulls, the same length as files.
		return new Playlist.PlaylistExpander("Remote/playlist", "Remote").addTracks(files, new String[files.length],
				new String[files.length], types);
	}

	static Playlist list(int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		// File names double as titles and descriptions; every list built here has the id L.
		return new Playlist.PlaylistExpander("L", "L").addTracks(files, files, files, types).build();
	}

	@Test
	public void remoteListsAndFeedsExpandInPlaceAndAFailedEntryIsLeftOut() {
		// Five entries become seven: the M3U gives two, the 404 list none, the plain file one, the
		// feed two of its three items and the PLS two.
		Playlist list = expander(new String[] { base + "radio/list.m3u", base + "gone.m3u", "https://x.example/k.mp3", base + "feed.xml", base + "list.pls" },
				new String[] { "playlist", "playlist", "file", "feed", "playlist" }).build();
		String[] uris = { base + "live", base + "radio/songs/a.mp3", "https://x.example/k.mp3", base + "ep1.mp3", base + "ep2.mp3", base + "a.mp3", base + "b.mp3" };
		assertEquals(uris.length, list.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], list.getUri(i));
		}
		assertEquals("Radio One", list.getItem(0).title);
		assertTrue(list.getItem(0).type.isLiveStream());
		assertEquals("Song", list.getItem(1).title);
		assertTrue(list.getItem(1).isDownloadable());
		assertEquals("Ep 1", list.getItem(3).title);
		assertEquals("First", list.getItem(3).description);
		assertEquals("Bee", list.getItem(6).title);
		assertEquals("Remote/playlist", list.id);

		// A list whose only entry fails builds to null, not to an empty list.
		assertNull(expander(new String[] { base + "gone.m3u" }, new String[] { "playlist" }).build());
	}

	@Test
	public void aCancelDuringARemoteExpansionGivesNoList() throws Exception {
		final Playlist.PlaylistExpander expander = expander(new String[] { base + "slow.m3u", base + "list.pls" },
				new String[] { "playlist", "playlist" });
		// Preset to a non-null list, so the null asserted below must come from build.
		final Playlist[] result = { list(1) };
		Thread worker = new Thread() {
			@Override
			public void run() {
				result[0] = expander.build();
			}
		};
		worker.start();
		// Cancels only while the slow request is in flight, then releases the server so that build
		// can return.
		assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
		assertTrue(expander.isRunning());
		expander.cancel();
		slowRelease.countDown();
		worker.join(10000);
		assertNull(result[0]);
		assertTrue(expander.isCancelled());
		assertFalse(expander.isRunning() || expander.isPending());
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist list = list(3);
		// A fresh list's first MANUAL advance lands on 0; in the default mode previous stays at 0,
		// and advancing past the last track fails and keeps index 2.
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats index 2 when a track ends, yet a MANUAL advance still moves from 1 to
		// 2.
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(1);
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 2 to 0, then back from 0 to 2.
		assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.previous();
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.isCurrentIndex(1));
		assertEquals("t1.wav", list.getCurrentItem().uri);

		assertFalse(list(0).next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleKeepsTheCurrentTrackFirstAndPlaysEachOnceInItsOwnOrder() {
		Playlist list = list(20);
		Playlist copy = list(20);
		assertTrue(list.hasSameOrder(copy));
		list.setCurrentIndex(7);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling keeps index 7 current and changes the play order; hasSameOrder is false
		// between lists of 20 and 19 tracks.
		list.shuffle();
		assertEquals(7, list.getCurrentIndex());
		assertFalse(list.hasSameOrder(copy));
		assertTrue(list.hasSameOrder(list));
		assertFalse(list.hasSameOrder(list(19)));
		Set<Integer> played = new HashSet<Integer>();
		int steps = 0;
		// Advancing until it fails visits each of the other 19 tracks once and never returns to 7.
		while (list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			played.add(list.getCurrentIndex());
			steps++;
		}
		assertEquals(19, steps);
		assertEquals(19, played.size());
		assertFalse(played.contains(7));
	}

	@Test
	public void itemsAreFoundByInstanceOrByUriAndListsAreTheSameByTheirId() {
		Playlist list = list(3);
		AudioItem item = list.getItem(1);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The parcel copy is a separate instance with the same uri: indexOf matches by instance,
		// indexOfUri by uri.
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(1, list.indexOf(item));
		assertEquals(-1, list.indexOf(copy));
		assertEquals(1, list.indexOfUri(copy.uri));
		assertEquals(-1, list.indexOfUri("nope.wav"));
		assertTrue(copy.isSameAs(item) && copy.isAsset() && AudioItem.areSame(item, copy));
		assertTrue(AudioItem.areSame(null, null));
		// Two nulls count as the same, but two empty items do not.
		assertFalse(AudioItem.areSame(item, null) || AudioItem.empty().isSameAs(AudioItem.empty()));

		assertTrue(list.isValidIndex(2));
		assertFalse(list.isValidIndex(3) || list.isValidIndex(-1));
		assertNull(list.getItem(3));
		assertNull(list.getUri(-1));
		assertFalse(list.isCurrentIndex(-1));

		Playlist other = list(1);
		// isSameList compares ids only, so lists of 3 and 1 tracks, both with the id L, match
		// while isEqualTo tells them apart; two null ids do not match.
		assertTrue(list.isSameList(other));
		assertFalse(list.isEqualTo(other));
		assertTrue(list.isEqualTo(list));
		other.id = "M";
		assertFalse(list.isSameList(other) || list.isSameList(null));
		other.id = null;
		list.id = null;
		assertFalse(list.isSameList(other));
	}
}
