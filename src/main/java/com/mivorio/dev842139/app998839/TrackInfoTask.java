package com.mivorio.dev842139.app998839;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A track info lookup, run in the background while dialog 3 shows. Results are delivered in
 * onPostExecute only, which AsyncTask skips once the task is cancelled: a cancelled task delivers
 * nothing. Also holds what the lookups share: the HTTP request and the reading of ID3 tags.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	private static final int TIMEOUT_MILLISECS = 15000;
	/** Tag bytes kept; text frames come first, so of a larger tag (cover art) the start will do. */
	private static final int MAX_TAG_BYTES = 1 << 20;

	/** Opens a GET of an http(s) url; range is a Range header value or null. */
	static HttpURLConnection openHttp(URL url, String range) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new MalformedURLException("Not an http(s) URL: " + url);
		}
		connection.setConnectTimeout(TIMEOUT_MILLISECS);
		connection.setReadTimeout(TIMEOUT_MILLISECS);
		// Stream servers answer other clients with the stream instead of the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return (HttpURLConnection) connection;
	}

	/** info, or null when it holds no artist, album or year. */
	static PlaylistInfo orNull(PlaylistInfo info) {
		// For example, "" artist, "" album and year "1999" give length 4, so info is returned.
		return (info.artist.length() + info.album.length() + info.year.length()) > 0 ? info : null;
	}

	/**
	 * Reads artist, album and year of the ID3v2.3 or v2.4 tag at the start of in into info and
	 * returns the bytes read: the 10-byte header alone when the file has no such tag.
	 */
	static long readId3v2(InputStream in, PlaylistInfo info) throws IOException {
		byte[] header = new byte[10];
		readFully(in, header);
		// Bytes are signed, so a major version of 128 or more reads as negative and is rejected.
		int major = header[3];
		// Other versions, such as v2.2 with its 6-byte frame headers, are not read; only the
		// header is consumed.
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || major < 3 || major > 4) {
			return 10;
		}
		// The size excludes the 10-byte header: bytes 00 00 02 01 give 2 * 128 + 1 = 257.
		int size = syncsafe(header, 6);
		// At most 1 MiB is kept; the rest is skipped so the stream ends right after the tag.
		byte[] tag = new byte[Math.min(size, MAX_TAG_BYTES)];
		readFully(in, tag);
		skipFully(in, size - tag.length);
		boolean unsync = (header[5] & 0x80) != 0;
		if (unsync && major == 3) {
			// v2.3 unsynchronises the whole tag, v2.4 each frame.
			tag = unsync(tag, 0, tag.length);
		}
		int pos = 0;
		if ((header[5] & 0x40) != 0) {
			// Extended header: v2.3 gives its size without, v2.4 with its own size field.
			pos = major == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		}
		// pos >= 0 stops on an extended header size past int range; a 0 byte starts the padding,
		// which ends the frames.
		while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			// v2.4 frame sizes are syncsafe; v2.3 sizes are plain 32-bit.
			int length = major == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
			int flags = tag[pos + 9];
			int start = pos + 10;
			// pos moves on before the checks, so continue goes to the next frame.
			pos = start + length;
			// A v2.3 size of 2^31 or more is negative; a frame cut off by the 1 MiB limit also
			// stops here.
			if (length < 0 || pos > tag.length) {
				break;
			}
			boolean unreadable;
			if (major == 3) {
				// Compressed or encrypted; a group id byte precedes the data.
				unreadable = (flags & 0xC0) != 0;
				start += (flags & 0x20) != 0 ? 1 : 0;
			} else {
				// 0x08 marks compression and 0x04 encryption; 0x40 adds a group id byte and 0x01 a
				// 4-byte data length.
				unreadable = (flags & 0x0C) != 0;
				start += ((flags & 0x40) != 0 ? 1 : 0) + ((flags & 0x01) != 0 ? 4 : 0);
			}
			// start passes pos when those extra bytes exceed a short frame.
			if (unreadable || start > pos || !id.startsWith("T")) {
				continue;
			}
			// v2.4 unsynchronises per frame, when either the tag flag or the frame's own 0x02 flag
			// is set.
			byte[] data = major == 4 && (unsync || (flags & 0x02) != 0) ? unsync(tag, start, pos - start)
					: Arrays.copyOfRange(tag, start, pos);
			String text = text(data);
			// The first frame of each kind wins; later duplicates are ignored.
			if ("TPE1".equals(id) && info.artist.length() == 0) {
				info.artist = text;
			} else if ("TALB".equals(id) && info.album.length() == 0) {
				info.album = text;
			} else if (("TYER".equals(id) || "TDRC".equals(id)) && info.year.length() == 0) {
				// TDRC is a time stamp, "yyyy-MM-ddTHH:mm:ss" cut anywhere after the year.
				info.year = text.length() > 4 ? text.substring(0, 4) : text;
			}
		}
		// This is the full tag size, even when only part of it was kept.
		return 10L + size;
	}

	/** Reads artist, album and year of an ID3v1 tag, the last 128 bytes of a file, into info. */
	static void readId3v1(InputStream in, PlaylistInfo info) throws IOException {
		byte[] tag = new byte[128];
		readFully(in, tag);
		// Without the "TAG" marker, info is left as it was.
		if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
			// The fields are artist at 33, album at 63 (30 bytes each) and year at 93 (4 bytes).
			info.artist = latin1(tag, 33, 30);
			info.album = latin1(tag, 63, 30);
			info.year = latin1(tag, 93, 4);
		}
	}

	static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			// skip may return 0 before the end, so one read tells the end apart from a stall.
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	private static void readFully(InputStream in, byte[] buffer) throws IOException {
		// read may return fewer bytes than asked, so this loops until the buffer is full.
		for (int n = 0; n < buffer.length; ) {
			int read = in.read(buffer, n, buffer.length - n);
			if (read < 0) {
				throw new EOFException();
			}
			n += read;
		}
	}

	/** A text frame's first value: an encoding byte, then the text, values ended by NUL. */
	private static String text(byte[] data) {
		// At least the encoding byte and one text byte are needed.
		if (data.length < 2) {
			return "";
		}
		Charset charset;
		switch (data[0]) {
			// UTF_16 honours a BOM; without one, Java reads it as big-endian.
			case 1: charset = StandardCharsets.UTF_16; break;
			case 2: charset = StandardCharsets.UTF_16BE; break;
			case 3: charset = StandardCharsets.UTF_8; break;
			// Encoding 0 and any unknown value are read as Latin-1.
			default: charset = StandardCharsets.ISO_8859_1; break;
		}
		return firstValue(new String(data, 1, data.length - 1, charset));
	}

	private static String latin1(byte[] tag, int offset, int length) {
		return firstValue(new String(tag, offset, length, StandardCharsets.ISO_8859_1));
	}

	/** The text up to its first NUL, trimmed. */
	private static String firstValue(String text) {
		int end = text.indexOf('\0');
		// trim also removes the spaces some ID3v1 writers pad fields with.
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	/** Undoes unsynchronisation: drops each 0x00 that follows an 0xFF. */
	private static byte[] unsync(byte[] data, int offset, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		for (int i = offset; i < offset + length; i++) {
			// The first byte is kept even when it is 0, since an 0xFF before it lies outside the
			// range. For example, FF 00 E0 gives FF E0.
			if (data[i] != 0 || i == offset || data[i - 1] != (byte) 0xFF) {
				out.write(data[i]);
			}
		}
		return out.toByteArray();
	}

	private static int int32(byte[] data, int offset) {
		// For example, 00 00 01 00 gives 256.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	/** ID3's 28-bit size: four bytes of seven bits each. */
	private static int syncsafe(byte[] data, int offset) {
		// The largest value is 2^28 - 1; the top bit of each byte is ignored.
		return ((data[offset] & 0x7F) << 21) | ((data[offset + 1] & 0x7F) << 14)
				| ((data[offset + 2] & 0x7F) << 7) | (data[offset + 3] & 0x7F);
	}
}
