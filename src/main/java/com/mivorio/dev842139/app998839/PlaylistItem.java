package com.mivorio.dev842139.app998839;

/** A live stream's status as its server reports it. */
public class PlaylistItem {

	/** Stands for "no status"; screens compare with it by reference. */
	private static final PlaylistItem EMPTY = new PlaylistItem("");

	/**
	 * The counts stay 0 until they are set.
	 */
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/** 0 when the stream is offline. */
	public int streamStatus;

	private final String songTitle;

	PlaylistItem(String songTitle) {
		// A null title becomes "", so getSongTitle never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/** The title now playing, "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * This always returns the same instance, so == tells "no status" apart from a status whose
	 * title is "".
	 */
	public static PlaylistItem empty() {
		return EMPTY;
	}
}
