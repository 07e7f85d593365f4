/*
 * Runs SetRingtoneService end to end. Each test builds the same start intent, waits on the main
 * looper for the single local broadcast the service answers with, then checks the default ringtone
 * setting and the rows the service inserted into the in-memory Media provider. Track bytes come
 * either from the app's assets or from a local HTTP server. That server returns one fixed byte
 * array for any path ending in /episode_1.mp3 and 404 for everything else. setUp creates a new
 * provider and server for each test, so row counts start at zero every time.
 */
package com.mivorio.dev842139.app998839;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts SetRingtoneService with the intent the audio screens' context menu sends. The MediaStore
 * is a small provider registered for the "media" authority that keeps the inserted rows and opens
 * their files; remote tracks come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's actions and extra keys. Adding a suffix such as
     * "RINGTONE_SET" or "AUDIO_ITEM" gives the full name used by both the start intent and the
     * receiver filter.
     */
    private static final String P = "com.mivorio.dev842139.app998839.SetRingtoneService.";
    /**
     * Body the local server sends for the remote track. The first test compares the ringtone file
     * against it byte for byte, so the service must store the download unchanged.
     */
    private static final byte[] REMOTE = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 4, 1, 2, 3, 4};

    /** Stand-in MediaStore: row i (from 1) is rows.get(i - 1). */
    public static class Media extends ContentProvider {
        /**
         * Rows in insert order; a row's id is its index plus one. Nothing is ever removed, so the
         * list size counts every insert made during the test.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Finds the row for a URI from its trailing id. Id 0 or an id above the row count throws
         * IndexOutOfBoundsException instead of returning null.
         */
        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id returned equals the new list size, so the first insert gets id 1, which row()
            // maps back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type the service stored in the row, not one derived from the
            // file.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opening a media URI reads the file named in the row's DATA column, so the service
            // must have written the track to that path. The test's openInputStream calls reach
            // this method.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Delete, update and query change nothing here; the tests inspect rows only through the
         * list.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private Media media;
    private HttpServer server;
    private String base;
    /**
     * Actions of every local broadcast received, in arrival order; setRingtone reads the first
     * entry added after it starts the service.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Registers a new Media under the MediaStore authority, so the service's content resolver
        // calls on media URIs land in this object.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Port 0 lets the system pick a free port; base reads the chosen port back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().endsWith("/episode_1.mp3");
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A miss gets 404 with length -1, meaning no body; the second test uses this for a
                // track the server does not have.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? REMOTE.length : -1);
                if (found) exchange.getResponseBody().write(REMOTE);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The screens' SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An IntentFilter matches only if every category on the intent is in the filter, so adding
        // the default category lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The 0 is the number of seconds stop waits for open exchanges before closing.
        server.stop(0);
    }

    /** Starts the service as Audio555897.setRingtone does and returns the broadcast it sends. */
    private String setRingtone(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        int before = broadcasts.size();
        // create() followed by startCommand with flags 0 and start id 1, the calls the system
        // makes for startService. The service's work may finish later, hence the wait below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20000;
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so the
        // receiver only runs when the main looper is idled. The short sleep lets background work
        // progress, and after 20 s the test fails.
        while (broadcasts.size() == before) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast per start; a second one would mean the service reported twice.
        assertEquals(before + 1, broadcasts.size());
        return broadcasts.get(before);
    }

    /**
     * Copies 4 KB at a time until read returns -1, then closes the stream, so callers pass a
     * freshly opened stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachTypeGetsTheCopiedTrackAsDefault() throws Exception {
        AudioItem asset = new AudioItem("track_1.wav", "First chime", "", AudioItem.TrackType.ASSET);
        AudioItem other = new AudioItem("track_2.wav", "Second chime", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem(base + "/mivorio/episode_1.mp3", "Episode 1", "", AudioItem.TrackType.FILE);
        // Each case lists the item, its asset folder, the ringtone type and the MediaStore flag
        // column that type must set. Every case uses a different type, so no call overwrites
        // another's default.
        Object[][] cases = {
                {asset, "Audio555897/playlist_1", RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {other, "Audio555898/playlist_2", RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {remote, "Audio555897/playlist_1", RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM},
        };
        for (Object[] c : cases) {
            AudioItem item = (AudioItem) c[0];
            int type = (Integer) c[2];
            assertEquals(P + "RINGTONE_SET", setRingtone(item, (String) c[1], type));

            // The default URI the service stored for this type; its id leads to the inserted row.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(uri);
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertTrue(row.getAsBoolean((String) c[3]));
            assertEquals(item.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            // Expected bytes: REMOTE for a web URI, otherwise the asset at folder/uri, for example
            // "Audio555897/playlist_1/track_1.wav".
            byte[] track = item.hasWebUri() ? REMOTE : read(app.getAssets().open(c[1] + "/" + item.uri));
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(uri)));
        }
        // One row per successful call, so three in all.
        assertEquals(3, media.rows.size());
    }

    @Test
    public void unreadableTrackGivesErrorAndKeepsTheDefault() throws Exception {
        AudioItem asset = new AudioItem("track_1.wav", "First chime", "", AudioItem.TrackType.ASSET);
        // A first successful set gives a known default to compare against after each failure.
        assertEquals(P + "RINGTONE_SET", setRingtone(asset, "Audio555897/playlist_1", RingtoneManager.TYPE_RINGTONE));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

        int closed;
        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so
        // requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Three kinds of failure: an asset that does not exist, a path the server answers with
        // 404, and a refused connection.
        AudioItem[] unreadable = {
                new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                new AudioItem(base + "/gone.mp3", "Gone", "", AudioItem.TrackType.FILE),
                new AudioItem("http://127.0.0.1:" + closed + "/episode_1.mp3", "Refused", "", AudioItem.TrackType.FILE),
        };
        for (AudioItem item : unreadable) {
            // The title serves as the assertion message, so a failure names the item.
            assertEquals(item.title, P + "ERROR", setRingtone(item, "Audio555897/playlist_1", RingtoneManager.TYPE_RINGTONE));
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        }
        // Only the row from the first set exists, so failed attempts insert nothing.
        assertEquals(1, media.rows.size());
    }
}
