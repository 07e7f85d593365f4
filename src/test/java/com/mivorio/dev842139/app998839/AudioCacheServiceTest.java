/*
 * Exercises AudioCacheService in one process: each test sends it the intents the audio screens
 * send or calls the bound instance directly, then loops step() until the expected local broadcast
 * or status change has been captured. A local HttpServer answers by path prefix: /page with HTML,
 * /slow with a trickled megabyte, and any other path with the AUDIO bytes. Services the cache
 * service starts are built once per helper class and handed each start; any other start is kept in
 * others. The broadcasts list, the shared startId counter and a 20-second deadline set in setUp
 * are the state all tests lean on.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app998839.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts AudioCacheService with the intents the audio screens send, against an HTTP server on
 * 127.0.0.1. Services the cache service starts are recorded by Robolectric; step() hands them to
 * real service instances (IntentService workers run on their own threads) and idles the main
 * looper, where the local broadcasts are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev842139.app998839.";
    /**
     * The body of every non-page response; the download tests compare the cached file with it byte
     * for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * The service classes step() builds and starts itself; a start for any other component lands
     * in others.
     */
    private static final Class<?>[] HELPERS = {FileDownloader.class, AudioCacheSaver.class,
            AudioCacheLoader.class, AudioCacheUpdater.class};

    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private ServiceController<AudioCacheService> acs;
    /**
     * One controller per helper class, created on its first start and reused, so later starts
     * reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final List<Intent> others = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shared by the cache service and every helper, so each onStartCommand gets an id never used
     * before in the test.
     */
    private int startId;
    private long deadline;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"audio_cache.dat", "Audio555897_cache.dat", "other_cache.dat"}) {
            // Each test begins with these three names registered with null, the same call
            // restartService makes for a new process.
            AudioCacheService.registerCache(name, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // A slow response declares 1 MB and writes 1024 zero-filled 1 KB blocks 20 ms
                // apart, over 20 seconds in all, so a download is still running when a test
                // cancels it.
                boolean slow = path.startsWith("/slow");
                byte[] body = path.startsWith("/page") ? "<html><body>Not here</body></html>".getBytes() : AUDIO;
                // The HTML answer carries a text/html type, which the error test expects to find
                // named in the error message.
                exchange.getResponseHeaders().set("Content-Type", body == AUDIO ? "audio/mpeg" : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, slow ? 1 << 20 : body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (!slow) out.write(body);
                    for (int i = 0; slow && i < 1024; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                    out.close();
                } catch (IOException | InterruptedException e) {
                    exchange.close();
                }
            }
        });
        // A cached pool lets a slow response run while other requests are served.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "CANCELLED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created; starts are delivered by calling onStartCommand through start().
        acs = Robolectric.buildService(AudioCacheService.class).create();
        // One deadline covers every wait in a test, checked in each step().
        deadline = System.currentTimeMillis() + 20000;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (acs != null) acs.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) helper.destroy();
        server.stop(0);
        executor.shutdownNow();
    }

    /** The cache service as a screen holds it after binding. */
    private AudioCacheService bound() {
        // The binder holds a reference to the service, which is how a screen reaches its methods
        // after binding.
        ServiceBinder<?> binder = (ServiceBinder<?>) acs.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void start(Intent intent) {
        acs.get().onStartCommand(intent, 0, ++startId);
    }

    private static Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // With a null uri the FROM_URI extra is left out.
        if (uri != null) intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Hands the recorded service starts to their services, delivers pending broadcasts, and fails
     * past the deadline.
     */
    @SuppressWarnings("unchecked")
    private void step() throws InterruptedException {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // A start with no component gets an empty name, matches no helper and goes to others.
            String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
            ServiceController<? extends Service> helper = null;
            for (Class<?> cls : HELPERS) {
                if (!cls.getName().equals(name)) continue;
                helper = helpers.get(cls);
                if (helper == null) {
                    // The helper is built with the first intent that reaches it; later starts only
                    // call onStartCommand.
                    helper = Robolectric.buildService((Class<? extends Service>) cls, next).create();
                    helpers.put(cls, helper);
                }
            }
            if (helper != null) {
                helper.get().onStartCommand(next, 0, ++startId);
            } else {
                others.add(next);
            }
        }
        // Local broadcasts queued by worker threads are delivered when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // The await loops have no bound of their own; this check ends them once the deadline
        // passes.
        assertTrue("timed out", System.currentTimeMillis() < deadline);
        // Gives worker and server threads time to advance between passes.
        Thread.sleep(5);
    }

    /** A captured broadcast with the action whose extra holds value (any value if null). */
    private Intent find(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())
                    && (value == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action, String extra, String value) throws InterruptedException {
        // At least one step runs before the first look, so starts recorded since the last step are
        // dispatched.
        step();
        while (find(action, extra, value) == null) step();
        return find(action, extra, value);
    }

    private Intent awaitStatus(String uri, CacheState state) throws InterruptedException {
        step();
        while (true) {
            for (Intent intent : broadcasts) {
                // Status broadcasts carry the uri in FILE and the CacheState name in STATUS; every
                // captured broadcast is scanned, so the order of states is not checked.
                if (intent.getAction().endsWith(".STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))
                        && state.name().equals(intent.getStringExtra(P + "extra.STATUS"))) {
                    return intent;
                }
            }
            step();
        }
    }

    private File cachedFile(String uri) {
        // Needs the uri to have a cache item; the file lies in the service's cache directory under
        // the item's fileName.
        return new File(acs.get().getCacheDirectory(), acs.get().getCacheItem(uri).fileName);
    }

    @Test
    public void downloadCachesTheFileAndRepeatsReportAlreadyInCache() throws Exception {
        String uri = base + "/song.mp3";
        start(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", false));
        // While the download is pending the service is in the foreground; it leaves it once the
        // download ends.
        assertFalse(shadowOf(acs.get()).isForegroundStopped());
        Intent downloaded = await("DOWNLOADED", "FROM_URI", uri);

        CacheItem item = acs.get().getCacheItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.diskCached);
        assertEquals(cachedFile(uri).getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cachedFile(uri).getName().endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(cachedFile(uri).toPath()));
        awaitStatus(uri, CacheState.DOWNLOADING);
        awaitStatus(uri, CacheState.DOWNLOADED);
        assertTrue(shadowOf(acs.get()).isForegroundStopped());

        start(cacheIntent("DOWNLOAD", uri));
        // A second DOWNLOAD of a cached uri answers ALREADY_IN_CACHE with the same path instead of
        // fetching again.
        Intent again = await("ALREADY_IN_CACHE", "FROM_URI", uri);
        assertEquals(cachedFile(uri).getPath(), again.getStringExtra(P + "extra.TO_PATH"));
        // Nothing is downloaded, so the service does not go back to the foreground.
        assertTrue(shadowOf(acs.get()).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsRefusedWithError() throws Exception {
        String uri = base + "/page.mp3";
        start(cacheIntent("DOWNLOAD", uri));
        // The ERROR broadcast names the uri in FILE, not in FROM_URI.
        Intent error = await("ERROR", "FILE", uri);

        assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheState.ERROR, acs.get().getCacheItem(uri).state);
        assertFalse(acs.get().isCached(uri));
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(acs.get().getFilePath(uri)).exists());
        assertFalse(new File(acs.get().getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(acs.get()).isForegroundStopped());
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsIn() throws Exception {
        String uri = base + "/song.mp3";
        // A PLAY intent for AudioService with track index 3, handed over as a PendingIntent;
        // AudioService is not in HELPERS, so its start is kept in others.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService")
                .putExtra(P + "extra.TRACK_INDEX", 3);
        PendingIntent pendingIntent = PendingIntent.getService(app, 1, play, 0);
        start(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", pendingIntent));
        await("DOWNLOADED", "FROM_URI", uri);
        // One more step collects the start the PendingIntent makes after DOWNLOADED.
        step();

        assertEquals(1, others.size());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        assertEquals(3, others.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(cachedFile(uri).isFile());
    }

    @Test
    public void cancelStopsADownloadInFlightAndKeepsNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        start(cacheIntent("DOWNLOAD", uri));
        // Waiting for DOWNLOADING makes the cancel hit a transfer in flight; the path is taken
        // first, while the item still names its file.
        await("DOWNLOADING", "FROM_URI", uri);
        String path = acs.get().getFilePath(uri);

        // Cancels through the bound instance, as a screen would.
        bound().cancelDownload(uri);
        awaitStatus(uri, CacheState.CANCELLED);
        assertEquals(CacheState.CANCELLED, acs.get().getCacheItem(uri).state);
        assertFalse(acs.get().isCached(uri));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(acs.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndUnmarksTheItem() throws Exception {
        String uri = base + "/song.mp3";
        start(cacheIntent("DOWNLOAD", uri));
        await("DOWNLOADED", "FROM_URI", uri);
        File file = cachedFile(uri);
        assertTrue(file.exists());

        start(cacheIntent("DELETE", uri));
        Intent deleted = await("DELETED", "FROM_URI", uri);
        // DELETE reports the removed path, and the item goes back to READY with diskCached
        // cleared.
        assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.get().getCacheItem(uri).diskCached);
        assertEquals(CacheState.READY, acs.get().getCacheItem(uri).state);
    }

    /** The service process ends: its cache service goes, and so does the static registry. */
    private void restartService() {
        acs.destroy();
        for (String name : new String[]{"audio_cache.dat", "Audio555897_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        acs = Robolectric.buildService(AudioCacheService.class).create();
        // Clearing the captured broadcasts keeps later awaits from matching those of the old
        // instance.
        broadcasts.clear();
    }

    @Test
    public void savedCacheIsLoadedAndAScreenCacheMergedAndDeleted() throws Exception {
        String uri = base + "/song.mp3";
        bound().setCurrentFile("Audio555897_cache.dat");
        // The item is set while the screen's own file is current, and SAVE_CACHE names that file,
        // so it is written under Audio555897_cache.dat.
        bound().setItemSizeAndStatus(uri, 42, CacheState.QUEUED);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "Audio555897_cache.dat"));
        await("SAVED", "FILENAME", "Audio555897_cache.dat");
        File screenFile = app.getFileStreamPath("Audio555897_cache.dat");
        assertTrue(screenFile.exists());

        // A screen binds: the shared file becomes current and its own file is merged into it.
        restartService();
        bound().setCurrentFile("audio_cache.dat");
        // Merging loads the screen's file into the current map; the file is then removed on a
        // worker, so steps run until it is gone.
        bound().mergeCache("Audio555897_cache.dat");
        await("LOADED", "FILENAME", "Audio555897_cache.dat");
        assertEquals(CacheState.QUEUED, acs.get().getCacheItem(uri).state);
        while (screenFile.exists()) step();
        // With no FILENAME extra the save goes to the current file, which the SAVED broadcast
        // names.
        start(new Intent(P + "AudioCache.action.SAVE_CACHE"));
        await("SAVED", "FILENAME", "audio_cache.dat");

        restartService();
        // The load is started before the current file is set; either way the item comes back as
        // QUEUED.
        start(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        bound().setCurrentFile("audio_cache.dat");
        await("LOADED", "FILENAME", "audio_cache.dat");
        assertEquals(CacheState.QUEUED, acs.get().getCacheItem(uri).state);
        assertTrue(acs.get().hasItem(uri));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String uri = base + "/song.mp3";
        bound().setCurrentFile("audio_cache.dat");
        start(cacheIntent("DOWNLOAD", uri));
        // The screen switches files before the downloader has run.
        bound().setCurrentFile("other_cache.dat");
        Intent downloaded = await("DOWNLOADED", "FROM_URI", uri);
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // An AudioCacheUpdater start shows the result went to the stored file, while the current
        // map never gets the item.
        assertTrue(helpers.containsKey(AudioCacheUpdater.class));
        assertFalse(acs.get().hasItem(uri));
        assertTrue(shadowOf(acs.get()).isForegroundStopped());

        // A fresh map loaded from audio_cache.dat shows what was written: the item cached,
        // DOWNLOADED, with the broadcast's path.
        AudioCacheMap stored = new AudioCacheMap(16, null);
        stored.load(app, "audio_cache.dat");
        assertTrue(stored.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, stored.getStatus(uri));
        assertEquals(path, stored.getPath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }
}
