/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev842139.app998839;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio555933 owner;

	TrackInfoErrorRunnable(final Audio555933 owner) {
		this.owner = owner;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
