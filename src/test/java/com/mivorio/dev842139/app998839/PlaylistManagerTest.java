/*
 * Drives the playlist manager service of each of the five audio screens with the EXPAND, LOAD,
 * SAVE and CANCEL intents the screens send, and checks the broadcasts they answer with and the
 * lists they hold or write. setUp registers one local receiver for all twenty-five broadcast
 * actions and collects them in received, and await idles the main looper and takes out the first
 * match. Manager classes are found by reflection from the screen number, and their static methods
 * are reached through call.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The five playlist managers, driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String P = "com.mivorio.dev842139.app998839.";
	/**
	 * Extra keys share one prefix across all managers, while actions and broadcasts carry the
	 * screen's own prefix.
	 */
	static final String EX = P + "PlaylistManager.extra.";
	/**
	 * Position k-1 gets playlist_k in the expand tests, so 555897 pairs with playlist_1.
	 */
	static final String[] SCREENS = { "555897", "555898", "555918", "555922", "555933" };
	static final long DAY = 86400000L;

	Application ctx;
	/**
	 * Filled by the receiver on the main looper and drained by await.
	 */
	final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String screen : SCREENS) {
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(prefix(screen) + "broadcast." + b);
			}
		}
		// A filter matches only when every category of the intent is in it, so this lets
		// broadcasts that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	static String prefix(String screen) {
		// For example, prefix("555897") gives P + "Audio555897.PlaylistManager.", to which action.
		// or broadcast. names are appended.
		return P + "Audio" + screen + ".PlaylistManager.";
	}

	static String file(String screen) {
		return "Audio" + screen + "_playlist.json";
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Service> manager(String screen) throws Exception {
		return (Class<? extends Service>) Class.forName(P + "Audio" + screen + "_PlaylistManager");
	}

	/**
	 * Invokes the first declared method of that name on a null receiver, so only static methods
	 * work and overloads are not told apart; arg is dropped for a method without parameters, and
	 * an unknown name throws NoSuchMethodException.
	 */
	static Object call(String screen, String method, Object arg) throws Exception {
		for (java.lang.reflect.Method m : manager(screen).getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.getParameterCount() == 0 ? m.invoke(null) : m.invoke(null, arg);
			}
		}
		throw new NoSuchMethodException(method);
	}

	int array(String screen, String kind) {
		// getIdentifier returns 0 when the screen has no such array resource.
		return ctx.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", ctx.getPackageName());
	}

	ServiceController<? extends Service> start(String screen, Intent intent) throws Exception {
		// Each call builds a new service instance, created and then started with startId 1.
		ServiceController<? extends Service> service = Robolectric.buildService(manager(screen), intent).create();
		service.startCommand(0, 1);
		return service;
	}

	/** Idles the main looper until a broadcast of this kind from the screen's manager arrives. */
	Intent await(String screen, String broadcast) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Removing inside the loop works only because the method returns at once, so the
			// iterator never advances after the change.
			for (Intent i : received) {
				if (i.getAction().equals(prefix(screen) + "broadcast." + broadcast)) {
					received.remove(i);
					return i;
				}
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no " + broadcast + " from " + screen + "; got " + received);
	}

	/** The screen's EXPAND: a skeleton handed over first, then the four array ids and the file. */
	Intent expandIntent(String screen, int k) throws Exception {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(ctx);
		skeleton.path = "Audio" + screen + "/playlist_" + k;
		skeleton.expandMode = Playlist.ExpandMode.AUTOMATIC;
		skeleton.ownerClassName = P + "Audio" + screen;
		// The skeleton is installed as the manager's current list before the EXPAND is sent; the
		// test later finds its path as the list's folder.
		call(screen, "setCurrentPlaylist", skeleton.build());
		Intent intent = new Intent(prefix(screen) + "action.EXPAND", null, ctx, manager(screen));
		intent.putExtra(EX + "FILES_RES_ID", array(screen, "files"));
		intent.putExtra(EX + "TITLES_RES_ID", array(screen, "titles"));
		intent.putExtra(EX + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
		intent.putExtra(EX + "TRACK_TYPES_RES_ID", array(screen, "types"));
		intent.putExtra(EX + "FILENAME", file(screen));
		// With this flag, a PLAYLIST_SAVED broadcast is expected as well as PLAYLIST_EXPANDED.
		intent.putExtra(EX + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	Intent loadIntent(String screen, long maxAge) throws Exception {
		Intent intent = new Intent(prefix(screen) + "action.LOAD", null, ctx, manager(screen));
		intent.putExtra(EX + "FILENAME", file(screen));
		intent.putExtra(EX + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Three tracks of the asset, file and stream types, shuffled around index 1; the caller's
	 * timestamp lets the load test set the file's age.
	 */
	static Playlist sample(String id, long timestamp) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sample");
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.genre = "Chimes";
		Playlist list = expander.addTracks(new String[] { "a.wav", "https://h.example/b.mp3", "http://h.example/live" },
				new String[] { "A", "B", "Live" }, new String[] { "da", "db", "dl" },
				new String[] { "asset", "file", "stream" }).build();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		list.shuffle();
		list.timestamp = timestamp;
		return list;
	}

	/**
	 * Compares list fields, then each item's uri, title, description and type, and last the play
	 * order, so a save and read must keep the shuffle order too.
	 */
	static void assertSameList(Playlist expected, Playlist actual) {
		assertNotNull(actual);
		assertEquals(expected.id, actual.id);
		assertEquals(expected.name, actual.name);
		assertEquals(expected.folder, actual.folder);
		assertEquals(expected.genre, actual.genre);
		assertEquals(expected.shuffleMode, actual.shuffleMode);
		assertEquals(expected.repeatMode, actual.repeatMode);
		assertEquals(expected.timestamp, actual.timestamp);
		assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.getUri(i), actual.getUri(i));
			assertEquals(expected.getItem(i).title, actual.getItem(i).title);
			assertEquals(expected.getItem(i).description, actual.getItem(i).description);
			assertEquals(expected.getItem(i).type, actual.getItem(i).type);
		}
		assertTrue(expected.hasSameOrder(actual));
	}

	static Playlist readFile(Context ctx, String name) throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(ctx, name);
		return loader.read(ctx);
	}

	@Test
	public void expandBuildsEachScreensListWithTheBundledListInPlaceAndSavesIt() throws Exception {
		for (int k = 1; k <= SCREENS.length; k++) {
			String screen = SCREENS[k - 1];
			assertTrue(Playlist.isExpandable(ctx, array(screen, "types"), array(screen, "files")));
			start(screen, expandIntent(screen, k));
			assertEquals("Audio" + screen + "/playlist_" + k, await(screen, "PLAYLIST_EXPANDED").getStringExtra(EX + "PLAYLIST_ID"));
			assertEquals(file(screen), await(screen, "PLAYLIST_SAVED").getStringExtra(EX + "FILENAME"));
			Playlist list = (Playlist) call(screen, "getCurrentPlaylist", null);
			// Three bundled tracks, then a remote episode with the screen in its path and a live
			// stream, matching the checks on items 2 to 4.
			String[] uris = { "track_1.wav", "track_2.wav", "track_3.mp3",
					"https://audio.example.com/mivorio/audio" + screen + "/episode_1.mp3", "http://stream.example.com:8000/mivorio" };
			assertEquals(uris.length, list.size());
			for (int i = 0; i < uris.length; i++) {
				assertEquals(uris[i], list.getUri(i));
			}
			assertEquals("Second chime", list.getItem(1).title);
			assertTrue(list.getItem(2).isAsset());
			assertTrue(list.getItem(3).isDownloadable());
			assertTrue(list.getItem(4).type.isLiveStream());
			assertEquals("Audio" + screen + "/playlist_" + k, list.folder);
			assertSameList(list, readFile(ctx, file(screen)));
		}
	}

	@Test
	public void loadTakesAFreshFileRejectsAStaleOneReportsAMissingOneAndMaxAgeZeroTakesAnyAge() throws Exception {
		// For each screen: no file gives NOT_FOUND; a list half a day old under a one-day limit
		// loads; one a day and a minute old gives STALE; that same file then loads with a limit of
		// 0.
		for (String screen : SCREENS) {
			Intent loaded;
			start(screen, loadIntent(screen, DAY));
			assertEquals("NOT_FOUND", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EX + "STATUS"));

			Playlist fresh = sample(screen, System.currentTimeMillis() - DAY / 2);
			new Playlist.PlaylistLoader(fresh).save(ctx, file(screen));
			start(screen, loadIntent(screen, DAY));
			loaded = await(screen, "PLAYLIST_LOADED");
			// sample uses the screen number as its id, so the screen number comes back as
			// PLAYLIST_ID.
			assertEquals(screen, loaded.getStringExtra(EX + "PLAYLIST_ID"));
			assertSameList(fresh, (Playlist) call(screen, "getCurrentPlaylist", null));

			Playlist stale = sample(screen, System.currentTimeMillis() - DAY - 60000);
			new Playlist.PlaylistLoader(stale).save(ctx, file(screen));
			start(screen, loadIntent(screen, DAY));
			assertEquals("STALE", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EX + "STATUS"));

			start(screen, loadIntent(screen, 0));
			await(screen, "PLAYLIST_LOADED");
			assertSameList(stale, (Playlist) call(screen, "getCurrentPlaylist", null));
		}
	}

	@Test
	public void saveWritesTheCurrentListAndItReadsBackEqual() throws Exception {
		for (String screen : SCREENS) {
			Playlist list = sample(screen, 1234567L);
			call(screen, "setCurrentPlaylist", list);
			Intent save = new Intent(prefix(screen) + "action.SAVE", null, ctx, manager(screen));
			save.putExtra(EX + "FILENAME", file(screen));
			start(screen, save);
			assertEquals(file(screen), await(screen, "PLAYLIST_SAVED").getStringExtra(EX + "FILENAME"));
			assertSameList(list, readFile(ctx, file(screen)));
		}
	}

	/**
	 * A LOAD blocked on a pipe in place of the file, with an EXPAND queued behind it: while it
	 * waits the status answers the screens' queries; CANCEL ends both with their CANCELLED_*.
	 */
	@Test
	public void cancelEndsARunningLoadAndAQueuedExpansion() throws Exception {
		// Opening a FIFO for reading blocks until a writer opens it, so a pipe at the screen's
		// file path holds the LOAD until the writer thread feeds it real saved bytes.
		for (int k = 1; k <= SCREENS.length; k++) {
			String screen = SCREENS[k - 1];
			// A sample is saved under another name only to get valid file bytes for the pipe.
			new Playlist.PlaylistLoader(sample(screen, 1)).save(ctx, "saved.json");
			final byte[] saved = java.nio.file.Files.readAllBytes(new File(ctx.getFilesDir(), "saved.json").toPath());
			final File pipe = new File(ctx.getFilesDir(), file(screen));
			// Needs the mkfifo command; exit code 0 means the pipe was made.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());

			ServiceController<? extends Service> service = start(screen, loadIntent(screen, 0));
			// Same controller with startId 2, so the EXPAND waits behind the blocked LOAD.
			service.withIntent(expandIntent(screen, k)).startCommand(0, 2);
			ContextWrapper wrapper = new ContextWrapper(ctx);
			long end = System.currentTimeMillis() + 10000;
			while (!(Boolean) call(screen, "isLoadingOrExpanding", wrapper)) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(5);
			}
			// While the load blocks, the expansion is only queued, so neither query reports it.
			assertFalse((Boolean) call(screen, "isExpanding", wrapper));
			assertFalse((Boolean) call(screen, "isSavingOrExpanding", wrapper));

			// CANCEL, startId 3, arrives while the load still waits; the writer starts only
			// afterwards.
			service.withIntent(new Intent(prefix(screen) + "action.CANCEL", null, ctx, manager(screen))).startCommand(0, 3);
			Thread writer = new Thread() {
				@Override
				public void run() {
					try (FileOutputStream out = new FileOutputStream(pipe)) {
						out.write(saved);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			writer.start();
			// The running load is reported first, then the queued expansion.
			assertEquals("CANCELLED_LOADING", await(screen, "ERROR").getStringExtra(EX + "STATUS"));
			assertEquals("CANCELLED_EXPANDING", await(screen, "ERROR").getStringExtra(EX + "STATUS"));
			writer.join(10000);
			// The cancelled expansion ends there, with no second error.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse((Boolean) call(screen, "isLoadingOrExpanding", wrapper));
			for (Intent i : received) {
				assertFalse(i.getAction().endsWith("PLAYLIST_EXPANDED") || i.getAction().endsWith("PLAYLIST_LOADED")
						|| i.getAction().endsWith("ERROR"));
			}
			service.destroy();
			received.clear();
			pipe.delete();
		}
	}
}
