/*
 * Once playlist info arrives, fills the track-info fields on the given Audio555922 from the item
 * and the info, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app998839;

final class Audio555922_TrackInfoDialogListener implements PlaylistDialogListener
{
	final Audio555922 audio;
	final AudioItem item;
	
	Audio555922_TrackInfoDialogListener(Audio555922 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(PlaylistInfo info)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// With null info, artist, album and year are set to empty strings.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetDialogControls();
		// The state is reset after the new fields are filled here, but before them in
		// Audio555922_TrackInfoRunnable.
		audio.showingTrackInfo = true;
		audio.removeTrackInfoDialog();
		audio.showDialog(2);
	}
}
