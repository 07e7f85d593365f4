/*
 * Copies a loaded PlaylistInfo and the AudioItem given at construction into the owner's track-info
 * fields, then closes dialog 3 and opens dialog 2 to show them.
 */
package com.mivorio.dev842139.app998839;

final class TrackInfoDialogListener implements PlaylistDialogListener {

	private final Audio555933 owner;
	private final AudioItem item;

	TrackInfoDialogListener(final Audio555933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final PlaylistInfo trackInfo) {
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetDialogControls();

		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}

}
