package com.mivorio.dev842139.app998839;

/**
 * Forwards live stream info results to the screen and keeps the uri of failed lookups.
 */
final class Audio555898_TrackInfoItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio555898 audio;
    final AudioItem item;
    
    /**
     * item is the one whose info was asked for, held until the lookup reports back.
     */
    Audio555898_TrackInfoItemCallback(Audio555898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onItemLoaded(PlaylistItem result) {
        // The result is passed on unchecked, together with the requesting item.
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onStatus(String uri, int status) {
        // Only these two statuses store the uri; other statuses leave lastBadUri unchanged.
        if (status == LiveStreamInfoTask.NO_STATUS_PAGE || status == LiveStreamInfoTask.NOT_A_STATUS_PAGE) {
        	// This overwrites any earlier value, so only the latest failing uri is kept.
        	audio.lastBadUri = uri;
        }
    }
}
