package com.mivorio.dev842139.app998839;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads artist, album and year from the tags of a remote file: the ID3v2 tag at its start, read
 * from the head of the download, else the ID3v1 tag, asked for as the file's last 128 bytes.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, PlaylistInfo> {

	private final PlaylistDialogListener listener;

	public RemoteTrackInfoTask(PlaylistDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistInfo doInBackground(String... uris) {
		PlaylistInfo info = new PlaylistInfo();
		try {
			URL url = new URL(uris[0]);
			HttpURLConnection connection = openHttp(url, null);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// A failed request returns null at once, without trying the ID3v1 range.
					return null;
				}
				readId3v2(connection.getInputStream(), info);
			} finally {
				// Drops the rest of the file unread.
				connection.disconnect();
			}
			// The second request is made only when the ID3v2 tag gave none of artist, album or
			// year.
			if (orNull(info) == null) {
				// "bytes=-128" is a suffix range: the last 128 bytes, whatever the file's length.
				connection = openHttp(url, "bytes=-128");
				try {
					// A server that ignores the range would send the whole file: not read.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
						readId3v1(connection.getInputStream(), info);
					}
				} finally {
					connection.disconnect();
				}
			}
		} catch (IOException e) {
			// Unreachable or cut off: the tags read so far stand.
		}
		return orNull(info);
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		// This runs on the main thread, and never for a cancelled task.
		listener.onInfoLoaded(info);
	}
}
