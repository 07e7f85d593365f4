package com.mivorio.dev842139.app998839;

final class TrackInfoRunnable implements Runnable {
	private final Audio555933 owner;
	private final AudioItem item;

	TrackInfoRunnable(final Audio555933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfo();
		// Unlike the listener, this removes the dialog before filling in the fields;
		// showDialog below builds it again with the new values.
		owner.removeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetDialogControls();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
