package com.mivorio.dev842139.app998839;

/**
 * Status of a playlist manager. Kept by name in the manager's preferences (key STATUS) and sent
 * as its STATUS extra, and read back with valueOf: the names are data.
 */
public enum PlaylistStatus {
	/**
	 * Renaming or removing a constant makes valueOf throw on names already stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
