package com.mivorio.dev842139.app998839;

/** How audio is played; sent by ordinal in PLAYER_TYPE extras. */
public enum PlayerType {
	/**
	 * Sent by ordinal, so a constant added ahead of STREAM would change what sent values mean.
	 */
	STREAM
}
