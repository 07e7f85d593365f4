package com.mivorio.dev842139.app998839;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads artist, album and year from the tags of a bundled asset file: the ID3v2 tag at its start,
 * else the ID3v1 tag at its end. The descriptor is closed afterwards.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {

	private final PlaylistDialogListener listener;

	public AssetTrackInfoTask(PlaylistDialogListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read; any further ones are neither read nor closed.
		AssetFileDescriptor descriptor = descriptors[0];
		PlaylistInfo info = new PlaylistInfo();
		try {
			InputStream in = descriptor.createInputStream();
			try {
				long read = readId3v2(in, info);
				long length = descriptor.getLength();
				// The ID3v1 tag sits in the last 128 bytes, and the skip starts from the bytes
				// readId3v2 consumed. For example, length 5000 and read 10 skip 4862 to reach
				// offset 4872. A file shorter than read + 128 gets no ID3v1 read.
				if (orNull(info) == null && length >= read + 128) {
					skipFully(in, length - read - 128);
					readId3v1(in, info);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A file too short or unreadable: the tags read so far stand.
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				// Closed with the stream already.
			}
		}
		return orNull(info);
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		listener.onInfoLoaded(info);
	}
}
