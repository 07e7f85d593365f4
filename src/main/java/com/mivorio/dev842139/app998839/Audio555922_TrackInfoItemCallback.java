package com.mivorio.dev842139.app998839;

final class Audio555922_TrackInfoItemCallback implements LiveStreamInfoTask.ItemCallback
{
	final Audio555922 audio;
	final AudioItem item;
	
	Audio555922_TrackInfoItemCallback(Audio555922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(PlaylistItem playlistitem)
	{
		audio.showTrackInfo(item, playlistitem);
	}

	@Override
	public final void onStatus(String status, int errorcode)
	{
		// Only error codes -3 and -1 record the status text. Other codes are ignored.
		if (errorcode == -3 || errorcode == -1)
			audio.lastBadHtml = status;
	}
}
