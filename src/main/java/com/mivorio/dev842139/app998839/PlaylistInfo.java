package com.mivorio.dev842139.app998839;

/** Artist, album and year read from a track's tags; a tag that is absent is "". */
public class PlaylistInfo {

	/**
	 * These fields are never null: readers call length() on them without a check.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
}
