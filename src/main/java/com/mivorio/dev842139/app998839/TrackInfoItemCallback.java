package com.mivorio.dev842139.app998839;

final class TrackInfoItemCallback implements LiveStreamInfoTask.ItemCallback {

	private final Audio555933 owner;
	private final AudioItem item;
	
	TrackInfoItemCallback(final Audio555933 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}	

	@Override
	public final void onItemLoaded(final PlaylistItem playlistInfo) {
		owner.showTrackInfo(item, playlistInfo);
	}

	@Override
	public final void onStatus(final String uri, int errorCode) {
		// Only these two error codes keep the uri on the owner; other errors are
		// dropped.
		if ((errorCode == LiveStreamInfoTask.NO_STATUS_PAGE) || (errorCode == LiveStreamInfoTask.NOT_A_STATUS_PAGE)) {
			owner.lastBadUri = uri;
		}
	}
}
