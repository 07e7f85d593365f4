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
		// The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
