/*
 * Callback for a LiveStreamInfoTask: a loaded item is passed, together with the original
 * AudioItem, to showTrackInfo, and status reports are used only to record a URI.
 */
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
	public final void onItemLoaded(PlaylistItem info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String uri, int errorCode)
	{
		// Only these two error codes record the URI. Other codes are ignored.
		if (errorCode == LiveStreamInfoTask.NO_STATUS_PAGE || errorCode == LiveStreamInfoTask.NOT_A_STATUS_PAGE)
			audio.lastBadUri = uri;
	}
}
