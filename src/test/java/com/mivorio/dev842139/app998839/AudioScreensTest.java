/*
 * Runs each of the four audio screen activities through the same Robolectric scenarios. The
 * screen's class is resolved from its parameter name when the test is constructed. Each test
 * starts the screen through ScreenHost, waits until the list shows the five expected rows, and
 * then drives it with clicks, menu items and context-menu items. It checks playlist and ringtone
 * broadcasts, the audio service's state, views, stored preferences and dialogs. A local receiver
 * records the short name of each broadcast it gets, and a loopback HTTP server answers every
 * request with statusPage, counting requests and optionally holding its reply on a latch.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio screens' jobs, run as a user runs them: the LAUNCHER activity, clicks on its views,
 * its menu and its context menu. ScreenHost starts the services the screen starts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class AudioScreensTest {

	/**
	 * Joined directly to screen names, giving the class to load and the prefix of the broadcast
	 * actions, so it must end with a dot.
	 */
	private static final String P = "com.mivorio.dev842139.app998839.";
	/**
	 * Row titles in list order; its length, 5, is also the row count that open waits for.
	 */
	private static final String[] TITLES = { "First chime", "Second chime", "Third chime", "Episode 1", "Mivorio Radio" };
	/**
	 * Row whose track the tests expect to carry artist, album and year tags.
	 */
	private static final int TAGGED = 2;
	/**
	 * Last row, which the tests treat as a live stream: its uri is pointed at the local server,
	 * and playback stops after it.
	 */
	private static final int LIVE = 4;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio555897" }, { "Audio555898" }, { "Audio555918" }, { "Audio555922" } });
	}

	private final String screen;
	/**
	 * Loaded from P plus the parameter, so a parameter with no matching class fails in the
	 * constructor, before any test of that screen runs.
	 */
	private final Class<? extends Activity> screenClass;
	private ScreenHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it; it must
	 * be set before a lookup reaches the server.
	 */
	private volatile String statusPage;
	/**
	 * Incremented before any wait on the gate, so a test can see that a request arrived while its
	 * reply is still held.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Null means the handler replies at once; a latch holds each reply until it is counted down or
	 * 20 seconds pass.
	 */
	private volatile CountDownLatch statusGate;
	/**
	 * Short action names in arrival order; tests clear it before a step whose broadcasts they
	 * check, otherwise earlier arrivals still match.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps only the text after the last dot, so
			// "…PlaylistManager.broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED"; the
			// playlist and ringtone ERROR actions both become "ERROR".
			broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};

	@SuppressWarnings("unchecked")
	public AudioScreensTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		this.screenClass = (Class<? extends Activity>) Class.forName(P + screen);
	}

	@Before
	public void setUp() throws IOException {
		host = new ScreenHost();
		IntentFilter filter = new IntentFilter();
		// Playlist actions include the screen's own name, so only the tested screen's playlist
		// broadcasts are recorded, while both ringtone actions are shared by all screens.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		// A filter only matches an intent if it lists every category the intent carries, so
		// broadcasts sent with the default category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);

		// Port 0 takes any free port, which tests read back from getAddress to build the stream
		// uri; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				statusRequests.incrementAndGet();
				try {
					if (statusGate != null) {
						// Times out after 20 seconds, and the handler then replies anyway instead
						// of failing the request.
						statusGate.await(20, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag and still sends the page.
					Thread.currentThread().interrupt();
				}
				byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
				// The length passed here is the byte count of the UTF-8 body, so the reply has a
				// fixed Content-Length.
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
		// LocalBroadcastManager outlives the test: a screen left running would take the next
		// test's broadcasts (and start loads of its own) unless it stops and unregisters.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		// Releases a request still held on the gate, so its handler thread ends now instead of
		// waiting out its 20 seconds.
		if (statusGate != null) {
			statusGate.countDown();
		}
		// Zero delay closes the server without waiting for exchanges in progress.
		server.stop(0);
		host.destroy();
	}

	private void open(Intent intent) {
		controller = host.launch(screenClass, intent);
		activity = controller.get();
		// Every test relies on all rows being bound before it touches row(i) or item(i).
		host.untilRows(activity, TITLES.length);
	}

	private void open() {
		open(host.launcherIntent(screenClass));
	}

	private void until(String what, Callable<Boolean> condition) {
		host.until(what, condition);
	}

	private void untilBroadcast(final String name) {
		until(name, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Matches a short name, so a broadcast from before the last clear still satisfies
				// it.
				return broadcasts.contains(name);
			}
		});
	}

	/**
	 * Waits for the service both to be playing and to be on that index; a paused or stopped
	 * service at the same index does not count.
	 */
	private void untilPlaying(final int index) {
		until("track " + index + " playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AudioService service = host.audioService();
				return service.isPlaying() && service.getPlaylist().getCurrentIndex() == index;
			}
		});
		// Lays out again so the title, times and buttons reflect the new track before the caller
		// asserts.
		layout();
	}

	private void layout() {
		ScreenHost.layout(activity);
	}

	private RecyclerView recycler() {
		return ScreenHost.recycler(activity);
	}

	private View row(int position) {
		return ScreenHost.row(activity, position);
	}

	private AudioItem item(int position) {
		return ScreenHost.item(activity, position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Runs the main-thread work the click queued before the caller checks its effects.
		host.step();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.step();
	}

	private void contextMenu(int position, int group) throws Exception {
		host.contextMenu(activity, position, group);
	}

	private Playlist screenPlaylist() {
		// The screen's private list, read by reflection; it is null until the list has loaded
		// again after a restart.
		return ReflectionHelpers.getField(activity, "playlist");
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

	private SharedPreferences modes() {
		// Every screen is expected to keep its modes in the one preferences file named after
		// AudioActivity, not in a file of its own.
		return host.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensWithItsListExpandedAndSavedThenLoadedOnTheNextStart() {
		open();
		untilBroadcast("PLAYLIST_SAVED");
		assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
		// The first start expands the list and saves it as the screen's name plus "_playlist.json"
		// in the app's files directory.
		assertTrue(new File(host.app.getFilesDir(), screen + "_playlist.json").exists());
		for (int i = 0; i < TITLES.length; i++) {
			assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		controller.pause().stop().destroy();
		// Lets work posted while the first instance shuts down run before the list is cleared, so
		// its late broadcasts are not counted for the second start.
		host.step();
		broadcasts.clear();

		open();
		// The second start reads the saved file, so it broadcasts a load and no expansion.
		assertTrue(broadcasts.contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(TITLES[3], ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		open();
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		row(1).performClick();
		untilPlaying(1);
		assertEquals(TITLES[1], host.audioService().getCurrentItem().title);
		assertEquals(TITLES[1], text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(ScreenHost.TRACK_MILLISECS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void transportControlsDriveTheService() {
		open();
		final AudioService service = host.audioService();
		row(0).performClick();
		untilPlaying(0);
		click(R.id.pause);
		until("paused", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.isPaused();
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Leaving the screen stops the paused time's blinking; coming back starts it again.
		View time = activity.findViewById(R.id.time_current);
		controller.pause().stop();
		assertEquals(View.VISIBLE, time.getVisibility());
		assertFalse(blinks(time));
		controller.start().resume();
		host.step();
		assertTrue(blinks(time));
		click(R.id.play);
		untilPlaying(0);
		click(R.id.next);
		untilPlaying(1);
		click(R.id.prev);
		untilPlaying(0);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would; 1500 ms then shows as "0:01", whole seconds
		// with the rest dropped.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.step();
		assertTrue(service.getCurrentPosition() >= 1500);
		assertEquals("0:01", text(R.id.time_current));

		// Stop is only offered in the options menu, not as a button.
		menu(R.id.stop);
		assertTrue(service.isStopped());

		// With the service on another list, Prev and Next only move this screen's selection.
		Playlist other = new Playlist.PlaylistExpander(activity).addTracks(new String[] { "a.wav" },
				new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
		// A different id makes the service's list count as another list than the screen's.
		other.id = "other";
		service.setPlaylist(other);
		screenPlaylist().setCurrentIndex(0);
		click(R.id.next);
		assertEquals(1, screenPlaylist().getCurrentIndex());
		// No service start means Next did not reach the service.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertTrue(service.isStopped());
	}

	/** Whether the view is hidden at one of the next two blink ticks. */
	private static boolean blinks(View view) {
		// Steps the main looper twice by half a second; a view hidden at either tick counts as
		// blinking.
		boolean hidden = false;
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			hidden |= view.getVisibility() != View.VISIBLE;
		}
		return hidden;
	}

	@Test
	public void shuffleAndRepeatChangeTheModeTheIconAndThePreference() {
		open();
		ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		// The off-state tint, compared later against both buttons, so shuffle and repeat are
		// expected to share it.
		Object offTint = shuffle.getColorFilter();

		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertNotEquals(offTint, shuffle.getColorFilter());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		assertEquals(offTint, shuffle.getColorFilter());

		// Repeat cycles by click: OFF to ONE_TRACK, then from ALL_TRACKS, set here by the menu,
		// back to OFF.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertNotEquals(offTint, repeat.getColorFilter());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		assertEquals(offTint, repeat.getColorFilter());
	}

	@Test
	public void playbackFollowsTheRepeatModeAtTheEndOfATrack() {
		open();
		AudioService service = host.audioService();
		menu(R.id.repeat_mode_single);
		row(3).performClick();
		untilPlaying(3);
		// Running the clock past the track's length ends it; with single-track repeat the same
		// index plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MILLISECS + 100));
		untilPlaying(3);

		menu(R.id.repeat_mode_off);
		// With repeat off, track 3 ends and play moves on to the last row, whose end then stops
		// the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MILLISECS + 100));
		untilPlaying(LIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MILLISECS + 100));
		host.step();
		assertTrue(service.isStopped());
		assertEquals(activity.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void shareSendsTheTrackAndRefreshSpinsUntilTheListIsExpanded() {
		open();
		untilBroadcast("PLAYLIST_SAVED");
		row(0).performClick();
		untilPlaying(0);
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, TITLES[0]), share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		broadcasts.clear();
		// Refresh replaces the item with a spinning action view, which is cleared when the
		// expansion broadcast arrives.
		final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertNotNull(refresh.getActionView());
		untilBroadcast("PLAYLIST_EXPANDED");
		assertNull(refresh.getActionView());
	}

	@Test
	public void trackInfoShowsTagsTheTitleAloneOrAFailure() throws Exception {
		open();
		// Context group 6 opens track info: a ProgressDialog shows while the lookup runs, then the
		// info AlertDialog replaces it.
		contextMenu(TAGGED, 6);
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		AlertDialog info = untilTrackInfoDialog();
		assertEquals(TITLES[TAGGED], shown(info, R.id.title_text));
		assertEquals("Mivorio Sample Artist", shown(info, R.id.artist_text));
		assertEquals("Sample Album", shown(info, R.id.album_text));
		assertEquals("2019", shown(info, R.id.year_text));
		close(info);

		// A bundled track that cannot be opened shows its title and description alone.
		item(0).uri = "missing.wav";
		contextMenu(0, 6);
		info = untilTrackInfoDialog();
		assertEquals(TITLES[0], shown(info, R.id.title_text));
		assertNull(shown(info, R.id.artist_text));
		assertEquals(item(0).description, shown(info, R.id.description_text));
		close(info);

		// Dialog 3 with no track to look up closes with a toast.
		activity.showDialog(3);
		host.step();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void liveTrackInfoShowsTheStreamStatusAndABadStreamIsNotAskedAgain() throws Exception {
		open();
		// The handler is bound to "/", so this path and any other reach it.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		item(LIVE).uri = stream;
		// The test expects the listener text to be formatted from the first and fifth values, 12
		// and 9, and the title to end with the last field.
		statusPage = "<html><body>12,1,40,100,9,128,Night Song</body></html>";
		contextMenu(LIVE, 6);
		AlertDialog info = untilTrackInfoDialog();
		String status = shown(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(shown(info, R.id.title_text).endsWith("Night Song"));
		close(info);

		// A page without the comma list; this second lookup is request 2, and the screen then
		// stops asking that stream, so the third lookup sends nothing.
		statusPage = "<html><body><h1>Welcome</h1></body></html>";
		contextMenu(LIVE, 6);
		close(untilTrackInfoDialog());
		assertEquals(2, statusRequests.get());
		contextMenu(LIVE, 6);
		info = untilTrackInfoDialog();
		assertEquals(2, statusRequests.get());
		assertNull(shown(info, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheWaitCancelsTheLookupAndAnOpenDialogSurvivesRotation() throws Exception {
		open();
		item(LIVE).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		statusPage = "1,1,1,1,1,1,Song";
		// Holds the reply so the wait dialog can be cancelled while the lookup is still in
		// progress.
		statusGate = new CountDownLatch(1);
		contextMenu(LIVE, 6);
		until("the lookup", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return statusRequests.get() == 1;
			}
		});
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		wait.cancel();
		statusGate.countDown();
		// Cleared so later requests in this test reply at once.
		statusGate = null;
		// Gives the released lookup about half a second and fifty main-looper steps to finish and
		// be dropped.
		for (int i = 0; i < 50; i++) {
			host.step();
			Thread.sleep(10);
		}
		// ProgressDialog extends AlertDialog, so only a plain AlertDialog, meaning an info dialog
		// that opened after the cancel, fails this.
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		contextMenu(TAGGED, 6);
		untilTrackInfoDialog();
		AudioItem tagged = item(TAGGED);
		controller.recreate();
		activity = controller.get();
		host.step();
		// Android shows a managed dialog again after the restart; Robolectric keeps its dialogs out
		// of the saved state, so the test does what the restore does, from the restored fields.
		assertTrue(ReflectionHelpers.<Boolean>getField(activity, "showingTrackInfo"));
		// Id 2 is the info dialog, rebuilt here from the fields the restart restored.
		activity.showDialog(2);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(TITLES[TAGGED], shown(info, R.id.title_text));
		assertEquals("Mivorio Sample Artist", shown(info, R.id.artist_text));

		// A lookup still waiting at the restart: its dialog is restored before the list is back,
		// and the info dialog then opens with the track's title.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// A saved state as though a lookup of the tagged track was still waiting when the screen
		// was destroyed.
		state.putParcelable("GettingTrackInfo", tagged);
		controller.pause().stop().destroy();
		// Built straight from Robolectric with the saved state rather than through host.launch, so
		// nothing waits for rows.
		controller = Robolectric.buildActivity(screenClass, host.launcherIntent(screenClass)).setup(state);
		activity = controller.get();
		// The list has not loaded yet, so the wait dialog must come back from the saved track
		// alone.
		assertNull(screenPlaylist());
		activity.showDialog(3);
		info = untilTrackInfoDialog();
		assertEquals(TITLES[TAGGED], shown(info, R.id.title_text));
	}

	/** What the system settings screen for this app's WRITE_SETTINGS access is set to. */
	private void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void contextMenuSetsTheDefaultSoundsAfterAskingForPermission() throws Exception {
		// Registers the test's media provider, so the sound the service installs is written there.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.Media.class, "media");
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// Group 1 sets the ringtone, 2 the notification sound and 3 the alarm, read as types[group
		// - 1].
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++) {
			broadcasts.clear();
			// Write access is refused first, so the screen asks and the positive button opens the
			// system's write-settings screen for a result.
			writeSettings(AppOpsManager.MODE_ERRORED);
			contextMenu(0, group);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(ask.isShowing());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.step();
			Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
			// Access is granted before the result is delivered, so the screen finds it allowed and
			// starts the service.
			writeSettings(AppOpsManager.MODE_ALLOWED);
			final int toasts = ShadowToast.shownToastCount();
			shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
			untilBroadcast("RINGTONE_SET");
			// The service's toast is posted after its broadcast; it must not land on the next toast.
			until("the service's toast", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
		}

		// A live stream cannot be a sound, so group 2 only toasts with the notification sound's
		// name.
		contextMenu(LIVE, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w720dp-h320dp")
	public void autoPlayTrackPlaysItAndRotationKeepsTheModesAndTheListPosition() {
		open(host.launcherIntent(screenClass).putExtra("AutoPlayTrack", 1));
		untilPlaying(1);
		click(R.id.indicator_shuffle);
		Object onTint = ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
		LinearLayoutManager rows = (LinearLayoutManager) recycler().getLayoutManager();
		// Row 3 is not fully visible at the start, so the scroll below is a real change.
		assertTrue(rows.findLastCompletelyVisibleItemPosition() < 3);
		rows.scrollToPositionWithOffset(3, 0);
		layout();
		assertEquals(3, rows.findFirstCompletelyVisibleItemPosition());

		controller.recreate();
		activity = controller.get();
		until("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screenPlaylist() != null;
			}
		});
		assertEquals(onTint, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screenPlaylist().shuffleMode);
		// The service keeps playing the auto-played track through the restart.
		assertEquals(1, host.audioService().getPlaylist().getCurrentIndex());
		layout();
		rows = (LinearLayoutManager) recycler().getLayoutManager();
		// After the restart row 3 is expected to be fully on screen again.
		assertTrue(rows.findFirstCompletelyVisibleItemPosition() <= 3 && rows.findLastCompletelyVisibleItemPosition() >= 3);
	}
}
