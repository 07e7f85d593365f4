/*
 * Shows dialog 2 for an item using only its title and description. It first closes dialog 3 and
 * the existing track-info dialog, then blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev842139.app998839;

final class Audio555922_TrackInfoRunnable
	implements Runnable {

	final Audio555922 audio;
	final AudioItem item;

	Audio555922_TrackInfoRunnable(Audio555922 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.removeTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetDialogControls();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
