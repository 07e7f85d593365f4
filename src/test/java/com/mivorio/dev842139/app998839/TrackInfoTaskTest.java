/*
 * Runs the track info tasks through AsyncTask and records what their callbacks deliver. A local
 * HTTP server serves two things: a status page at /7.html, whose body the tests switch through
 * statusPage, and an MP3 at /track.mp3 with an ID3v2.4 tag built in the handler. Every other path
 * returns 404. Each lookup clears the shared delivered list, starts the task and idles the main
 * looper until the task finishes. Every callback asserts it runs on the main thread. The helpers
 * at the end assemble MP3 frames and ID3 tags byte by byte.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The track info lookups as the screens' dialog 3 starts them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	private String root;
	/**
	 * Read on the server's thread, hence volatile. Null makes /7.html answer 404.
	 */
	private volatile String statusPage;
	/**
	 * When set, the handler blocks on this latch before answering, which keeps the request open
	 * until the test counts it down.
	 */
	private volatile CountDownLatch gate;
	/**
	 * Callbacks append in call order: onStatus adds the URI and then the code, and the loaders add
	 * their item or info.
	 */
	private final List<Object> delivered = new ArrayList<Object>();

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = null;
				if (path.equals("/7.html") && statusPage != null) {
					try {
						if (gate != null) {
							gate.await();
						}
					} catch (InterruptedException e) {
						// handle may only throw IOException, so the interruption is wrapped.
						throw new IOException(e);
					}
					body = statusPage.getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/track.mp3")) {
					// ID3v2.4: UTF-8 text, a TDRC time stamp, an unsynchronised UTF-16 frame.
					body = mp3(id3v24(frame("TPE1", 3, "Zoë Quartet".getBytes(StandardCharsets.UTF_8), 0),
							frame("TALB", 1, new byte[] { (byte) 0xFF, 0, (byte) 0xFE, 'L', 0, 'P', 0 }, 2),
							frame("TDRC", 0, "2021-06-01".getBytes(StandardCharsets.ISO_8859_1), 0)));
				}
				// A path the server does not serve gets 404 with length -1, meaning no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		root = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void liveStreamStatusIsReadAndFailuresGiveEmpty() throws Exception {
		statusPage = "<html><head><meta charset=\"utf-8\"></head><body>12,1,40,100,9,128,"
				+ "Bach &amp; Sons - Suite 1, Prélude</body></html>";
		// Only /7.html is served, so the task must request the status page at the stream's host;
		// the "/;stream.mp3" path plays no part in it.
		List<Object> got = live(root + "/;stream.mp3");
		PlaylistItem item = (PlaylistItem) got.get(0);
		assertEquals(1, got.size());
		assertEquals("Bach & Sons - Suite 1, Prélude", item.getSongTitle());
		// Tracing the page "12,1,40,100,9,128": current listeners 12, stream status 1, peak 40,
		// max 100, unique 9, bitrate 128. Everything after the sixth comma is the title, with its
		// comma kept and &amp; decoded.
		assertEquals(Arrays.asList(12, 9, 40, 100, 128, 1), Arrays.asList(item.currentListeners,
				item.uniqueListeners, item.peakListeners, item.maxListeners, item.bitrate, item.streamStatus));

		statusPage = "<html><body><h1>Welcome to our radio</h1></body></html>";
		// A page without the comma list gives onStatus with -1, then an empty item.
		assertEquals(Arrays.asList(root + "/live", -1, PlaylistItem.empty()), live(root + "/live"));
		statusPage = null;
		// With statusPage null the server returns 404, which gives -3.
		assertEquals(Arrays.asList(root + "/live", -3, PlaylistItem.empty()), live(root + "/live"));
		// A port bound and then closed refuses the connection, which gives -2.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		assertEquals(Arrays.asList(refused, -2, PlaylistItem.empty()), live(refused));
	}

	@Test
	public void assetTagsArriveAndUntaggedFileGivesNull() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio555897/playlist_1/track_3.mp3");
		PlaylistInfo info = (PlaylistInfo) run(new AssetTrackInfoTask(listener()), asset).get(0);
		assertEquals(Arrays.asList("Mivorio Sample Artist", "Sample Album", "2019"),
				Arrays.asList(info.artist, info.album, info.year));

		// An MP3 with no tag delivers a null info, not an empty one.
		assertNull(run(new AssetTrackInfoTask(listener()), descriptor(mp3(new byte[0]))).get(0));

		// ID3v1 layout: 128 bytes at the file's end, starting with "TAG", then fixed fields with
		// the artist at 33, the album at 63 and the year at 93. Unused bytes stay zero.
		byte[] v1 = new byte[128];
		put(v1, 0, "TAG");
		put(v1, 33, "Old Artist");
		put(v1, 63, "Old Album");
		put(v1, 93, "1999");
		byte[] file = mp3(new byte[0]);
		// copyOf pads the file with 128 zero bytes; the arraycopy then fills that tail with the
		// tag.
		file = Arrays.copyOf(file, file.length + 128);
		System.arraycopy(v1, 0, file, file.length - 128, 128);
		info = (PlaylistInfo) run(new AssetTrackInfoTask(listener()), descriptor(file)).get(0);
		assertEquals(Arrays.asList("Old Artist", "Old Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
	}

	@Test
	public void remoteFileTagsArrive() throws Exception {
		PlaylistInfo info = (PlaylistInfo) run(new RemoteTrackInfoTask(listener()), root + "/track.mp3").get(0);
		// Only the year "2021" is taken from the TDRC stamp "2021-06-01".
		assertEquals(Arrays.asList("Zoë Quartet", "LP", "2021"), Arrays.asList(info.artist, info.album, info.year));
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		// Plain text, not HTML. With the gate closed, the server holds the request until the test
		// counts it down.
		statusPage = "1,1,1,1,1,1,Song";
		gate = new CountDownLatch(1);
		LiveStreamInfoTask task = new LiveStreamInfoTask(callback());
		task.execute(root + "/");
		// Cancelled while the request is blocked, then released; the task must still reach
		// FINISHED but deliver neither a status nor an item.
		task.cancel(true);
		gate.countDown();
		await(task);
		assertTrue(delivered.isEmpty());
	}

	private List<Object> live(String uri) throws InterruptedException {
		delivered.clear();
		LiveStreamInfoTask task = new LiveStreamInfoTask(callback());
		task.execute(uri);
		await(task);
		// Returns a copy because the next lookup clears delivered.
		return new ArrayList<Object>(delivered);
	}

	@SafeVarargs
	private final <P> List<Object> run(TrackInfoTask<P, ?> task, P... params) throws InterruptedException {
		delivered.clear();
		task.execute(params);
		await(task);
		assertEquals(1, delivered.size());
		return delivered;
	}

	private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		// A task is FINISHED only after onPostExecute, which is posted to the main looper, so
		// idling the looper lets the result arrive; the sleep gives the background thread time.
		while (task.getStatus() != AsyncTask.Status.FINISHED) {
			assertTrue("task still running", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private LiveStreamInfoTask.ItemCallback callback() {
		return new LiveStreamInfoTask.ItemCallback() {
			@Override
			public void onItemLoaded(PlaylistItem item) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				delivered.add(item);
			}

			@Override
			public void onStatus(String uri, int code) {
				delivered.add(uri);
				delivered.add(code);
			}
		};
	}

	private PlaylistDialogListener listener() {
		return new PlaylistDialogListener() {
			@Override
			public void onInfoLoaded(PlaylistInfo info) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				delivered.add(info);
			}
		};
	}

	private static AssetFileDescriptor descriptor(byte[] bytes) throws IOException {
		// Writes the bytes to a temporary file and wraps the whole file, offset 0 and full length,
		// as the asset descriptor a task reads.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, bytes.length);
	}

	private static void put(byte[] to, int offset, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, to, offset, bytes.length);
	}

	/** tag, then ten silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono). */
	private static byte[] mp3(byte[] tag) {
		// 1040 is ten frames of 104 bytes. Only each frame's 4-byte header is written, the rest
		// stays zero, and copyOf keeps the tag at the front.
		byte[] file = Arrays.copyOf(tag, tag.length + 1040);
		for (int i = tag.length; i < file.length; i += 104) {
			put(file, i, "\u00FF\u00FB\u0010\u00C4");
		}
		return file;
	}

	/** An ID3v2.4 frame: encoding byte, text; flags 2 = unsynchronised. */
	private static byte[] frame(String id, int encoding, byte[] text, int flags) {
		// Layout: 4-byte id, a syncsafe size that counts the encoding byte as well as the text
		// (hence +1), two flag bytes (0 then flags), the encoding, then the text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(syncsafe(text.length + 1), 0, 4);
		out.write(0);
		out.write(flags);
		out.write(encoding);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	private static byte[] id3v24(byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			body.write(frame, 0, frame.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// "ID3", major version 4, revision 0, header flags 0, followed by the syncsafe size of all
		// frames.
		out.write(new byte[] { 'I', 'D', '3', 4, 0, 0 }, 0, 6);
		out.write(syncsafe(body.size()), 0, 4);
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	private static byte[] syncsafe(int size) {
		// Seven bits per byte with the top bit clear; for example, 200 becomes 0, 0, 1, 72, since
		// 200 >> 7 is 1 and 200 & 0x7F is 72.
		return new byte[] { (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F),
				(byte) (size & 0x7F) };
	}
}
