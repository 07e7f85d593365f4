/*
 * Cancel requests and downloads meet through shared state. onStartCommand, on the main thread,
 * raises the per-uri cancel time and cuts the live connection. onHandleIntent, on the service's
 * worker thread, checks that time before connecting, after publishing its connection, before each
 * read and before the rename. A request passes validation, the existing-file shortcut, the status
 * and content-type checks and the copy into the .part file, and ends with one of DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time. The file is written to
 * TO_PATH + ".part" and renamed when complete, so a cancelled or failed download keeps no file.
 * A response whose content type is in UNACCEPTABLE_MIME_TYPES is refused with ERROR.
 * The action CANCEL (FROM_URI, TIMESTAMP) cancels every download of that uri requested at or
 * before TIMESTAMP, running or queued. Every broadcast carries FROM_URI and echoes
 * AUDIO_CACHE_FILENAME: DOWNLOADING {TO_PATH}, PROGRESS {PROGRESS_BYTES, TOTAL_BYTES, TO_PATH},
 * DOWNLOADED {TO_PATH, AUTOPLAY, AUTOPLAY_INTENT}, CANCELLED, ERROR {ERROR_MESSAGE}.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every action, broadcast and extra name, e.g. P +
     * "FileDownloader.broadcast.PROGRESS".
     */
    private static final String P = "com.mivorio.dev842139.app998839.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";

    /** Latest cancel time per uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * These are set by the worker only around a live request and read by onStartCommand to decide
     * which connection to cut.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile String activeUri;
    private volatile long activeTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel requests are taken here, on the main thread, so that they reach a download in
     * progress; they are then queued like any request, which keeps the service's start count.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(P + "extra.FROM_URI");
            // A cancel without TIMESTAMP uses the current time, so it covers every request made up
            // to now.
            long timestamp = intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                Long previous = cancelTimes.get(uri);
                // Max keeps the latest cancel time, so an older cancel arriving late cannot narrow
                // it; e.g. stored 2000 and incoming 1500 stays 2000.
                cancelTimes.put(uri, Math.max(timestamp, previous == null ? Long.MIN_VALUE : previous));
                HttpURLConnection connection = activeConnection;
                // Disconnecting ends the worker's blocking I/O with an IOException. Because the
                // cancel time is already stored, the worker counts that failure as a cancel, not
                // an error.
                if (connection != null && uri.equals(activeUri) && activeTimestamp <= timestamp) {
                    connection.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A cancel made in the same millisecond as the request counts: request 1000 with cancel
        // 1000 is cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(P + "extra.FROM_URI", request.getStringExtra(P + "extra.FROM_URI"));
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents did their work in onStartCommand and only pass through the queue here.
        if (ACTION_CANCEL.equals(request.getAction())) return;
        String uri = request.getStringExtra(P + "extra.FROM_URI");
        String toPath = request.getStringExtra(P + "extra.TO_PATH");
        // A request without TIMESTAMP is 0, so any stored cancel time for its uri cancels it.
        long timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(broadcast("ERROR", request));
            return;
        }
        if (isCancelled(uri, timestamp)) {
            send(broadcast("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        boolean overwrite = request.getBooleanExtra(P + "extra.OVERWRITE", false);
        // Without OVERWRITE, an existing file is reported as DOWNLOADED without contacting the
        // server.
        if (!overwrite && target.exists()) {
            sendDownloaded(request, toPath);
            return;
        }
        Intent downloading = broadcast("DOWNLOADING", request);
        downloading.putExtra(P + "extra.TO_PATH", toPath);
        send(downloading);

        // Writing to a side file keeps a partial body from ever sitting at toPath.
        File part = new File(toPath + ".part");
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // The uri and timestamp are written before the connection. A main thread that sees the
            // new connection therefore also sees the matching uri, not the previous request's.
            activeUri = uri;
            activeTimestamp = timestamp;
            activeConnection = connection;
            // A cancel that arrived before activeConnection was set had nothing to disconnect;
            // this check catches it before the request is sent.
            if (isCancelled(uri, timestamp)) throw new IOException("cancelled");
            int code = connection.getResponseCode();
            if (code >= 400) {
                error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
            } else {
                String type = connection.getContentType();
                // Parameters are dropped and case folded, so "Audio/MPEG; charset=x" compares as
                // "audio/mpeg". A missing type becomes the empty string.
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    error = getString(R.string.download_unacceptable_type, type);
                } else {
                    copy(connection, part, request, toPath, uri, timestamp);
                }
            }
        } catch (IOException e) {
            // An I/O failure after a cancel comes from the cancel's own disconnect, so error stays
            // null and the request ends as CANCELLED.
            if (!isCancelled(uri, timestamp)) {
                error = getString(R.string.download_failed, String.valueOf(e.getMessage()));
            }
        } finally {
            // Cleared first, so later cancels find no connection to cut.
            activeConnection = null;
            if (connection != null) connection.disconnect();
        }

        // A null error here means either success or a cancel; the cancel check decides which.
        if (error == null && !isCancelled(uri, timestamp)) {
            // The old file is removed first so the finished .part can take its name.
            if (overwrite) target.delete();
            if (part.renameTo(target)) {
                sendDownloaded(request, toPath);
                return;
            }
            error = getString(R.string.download_failed, toPath);
        }
        // Reached on a cancel, an error or a failed rename; the partial file is removed in each
        // case.
        part.delete();
        if (error == null) {
            send(broadcast("CANCELLED", request));
        } else {
            Intent intent = broadcast("ERROR", request);
            intent.putExtra(P + "extra.ERROR_MESSAGE", error);
            send(intent);
        }
    }

    /**
     * Copies the response body to part, sending PROGRESS at most every 250 ms; stops early when
     * the download is cancelled.
     */
    private void copy(HttpURLConnection connection, File part, Intent request, String toPath, String uri,
                      long timestamp) throws IOException {
        File dir = part.getParentFile();
        if (dir != null) dir.mkdirs();
        // An unknown length (-1) is sent as 0 in TOTAL_BYTES.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastProgress = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[16384];
            int count;
            // Checking before each read stops the copy within one 16 KB buffer of a cancel, even
            // when no disconnect happened.
            while (!isCancelled(uri, timestamp) && (count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS. After that,
                // chunks at t and t+100 send only one.
                if (now - lastProgress >= 250) {
                    lastProgress = now;
                    Intent progress = broadcast("PROGRESS", request);
                    progress.putExtra(P + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(P + "extra.TOTAL_BYTES", total);
                    progress.putExtra(P + "extra.TO_PATH", toPath);
                    send(progress);
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void sendDownloaded(Intent request, String toPath) {
        Intent intent = broadcast("DOWNLOADED", request);
        intent.putExtra(P + "extra.TO_PATH", toPath);
        intent.putExtra(P + "extra.AUTOPLAY", request.getBooleanExtra(P + "extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        send(intent);
    }
}
