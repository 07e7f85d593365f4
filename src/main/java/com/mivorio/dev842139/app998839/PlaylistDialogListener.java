package com.mivorio.dev842139.app998839;

/** Receives the tags of a track, on the main thread; null when the track has none. */
public interface PlaylistDialogListener {

	/**
	 * Called only for a lookup that was not cancelled; info may be null.
	 */
	void onInfoLoaded(PlaylistInfo info);
}
