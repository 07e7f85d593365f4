/*
 * Removes dialog 3 from the given Audio555922 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app998839;

import android.widget.Toast;

final class Audio555922_TrackInfoErrorRunnable
	implements Runnable
{

	final Audio555922 audio;

	Audio555922_TrackInfoErrorRunnable(Audio555922 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
