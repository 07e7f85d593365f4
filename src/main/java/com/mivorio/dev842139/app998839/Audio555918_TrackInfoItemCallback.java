/*
 * Callback for a live stream info lookup about one audio item: a loaded item goes with the
 * original item to showTrackInfo, and the uri is stored as lastBadUri when the status code is
 * NO_STATUS_PAGE or NOT_A_STATUS_PAGE.
 */
package com.mivorio.dev842139.app998839;

final class Audio555918_TrackInfoItemCallback
        implements LiveStreamInfoTask.ItemCallback {
    final Audio555918 audio;
    final AudioItem item;

    Audio555918_TrackInfoItemCallback(Audio555918 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(PlaylistItem playlistItem) {
        this.audio.showTrackInfo(this.item, playlistItem);
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Only these two result codes keep the uri. All other codes are ignored.
        if ((code == LiveStreamInfoTask.NO_STATUS_PAGE) || (code == LiveStreamInfoTask.NOT_A_STATUS_PAGE)) {
            this.audio.lastBadUri = uri;
        }
    }
}
