package com.mivorio.dev842139.app998839;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.mivorio.dev842139.app998839.PodcastPreferences",
				Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that no PlayerType constant
		// has.
		return PlayerType.valueOf(name);
	}
}
