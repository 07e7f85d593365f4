package com.mivorio.dev842139.app998839;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's one-line status page, the SHOUTcast v1 form
 * "/7.html": an html body holding "current,status,peak,max,unique,bitrate,song title".
 * execute(streamUri) asks the server of streamUri for it.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, PlaylistItem> {

	/**
	 * Told on the main thread: exactly one onItemLoaded, on failure with PlaylistItem.empty()
	 * and preceded by onStatus.
	 */
	public interface ItemCallback {

		void onItemLoaded(PlaylistItem item);

		/**
		 * The lookup of the stream at uri failed. code -1: the server answered, but not with a
		 * status page; -3: no status page at this uri (not an http(s) uri, or an HTTP error such as
		 * 404). Asking again is of no use after either. -2: no connection or no answer (refused,
		 * unknown host, timed out, cut off); -4: server error (HTTP 5xx). Both may pass.
		 */
		void onStatus(String uri, int code);
	}

	static final int NOT_A_STATUS_PAGE = -1;
	private static final int NO_CONNECTION = -2;
	static final int NO_STATUS_PAGE = -3;
	private static final int SERVER_ERROR = -4;
	/** A status page is one short line; more is something else, e.g. the stream itself. */
	private static final int MAX_PAGE_BYTES = 8192;
	/**
	 * A lazy match with DOTALL takes the first body's content, even across lines.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Matches charset=utf-8, charset="utf-8" and charset='utf-8'; group 1 is the bare name.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?(\\w[-\\w.:]*)",
			Pattern.CASE_INSENSITIVE);

	private final ItemCallback callback;
	private String uri;
	/**
	 * Stays 0 on success; fail() is the only place that sets it.
	 */
	private int code;

	public LiveStreamInfoTask(ItemCallback callback) {
		this.callback = callback;
	}

	@Override
	protected PlaylistItem doInBackground(String... uris) {
		uri = uris[0];
		try {
			// The page sits at the server's root, whatever the stream's path.
			HttpURLConnection connection = openHttp(new URL(new URL(uri), "/7.html"), null);
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					// Any non-200 status below 500, such as 404, means there is no status page
					// here.
					return fail(status >= 500 ? SERVER_ERROR : NO_STATUS_PAGE);
				}
				PlaylistItem item = parse(readPage(connection));
				return item != null ? item : fail(NOT_A_STATUS_PAGE);
			} finally {
				// Runs on every path, including a page that fails to parse.
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			return fail(NO_STATUS_PAGE);
		} catch (IOException e) {
			// Any other I/O failure: refused, unknown host, timed out or cut off.
			return fail(NO_CONNECTION);
		}
	}

	@Override
	protected void onPostExecute(PlaylistItem item) {
		// onStatus comes only on failure, and always before onItemLoaded.
		if (code != 0) {
			callback.onStatus(uri, code);
		}
		callback.onItemLoaded(item);
	}

	private PlaylistItem fail(int failure) {
		code = failure;
		return PlaylistItem.empty();
	}

	/** The page's text, in the charset its header or meta tag names (else ISO-8859-1). */
	private static String readPage(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Stops once 8192 bytes or more are held, so a never-ending stream is cut after at most
		// 8192 + 1023 bytes.
		for (int n; bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, n);
		}
		// ISO-8859-1 maps every byte to one char, so this first pass never fails and lets a meta
		// charset be found.
		String page = bytes.toString("ISO-8859-1");
		// The header is searched first, so its charset wins over the page's. A null content type
		// just becomes the text "null".
		Matcher charset = CHARSET.matcher(connection.getContentType() + " " + page);
		if (charset.find()) {
			try {
				// An unknown charset name keeps the ISO-8859-1 text.
				page = bytes.toString(charset.group(1));
			} catch (UnsupportedEncodingException e) {
				// Read as ISO-8859-1.
			}
		}
		return page;
	}

	/** The status on page, or null when page is not a status page. */
	private static PlaylistItem parse(String page) {
		Matcher body = BODY.matcher(page);
		// Tags dropped and entities decoded; the song title may hold commas of its own.
		String[] fields = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim().split(",", 7);
		// Six numbers are required; the title may be missing.
		if (fields.length < 6) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Any non-integer field, such as the text of an error page, means this is not a
				// status page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		PlaylistItem item = new PlaylistItem(fields.length > 6 ? fields[6].trim() : "");
		item.currentListeners = numbers[0];
		item.streamStatus = numbers[1];
		item.peakListeners = numbers[2];
		item.maxListeners = numbers[3];
		item.uniqueListeners = numbers[4];
		item.bitrate = numbers[5];
		return item;
	}
}
