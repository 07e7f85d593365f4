package com.mivorio.dev842139.app998839;

/**
 * Forwards live stream info results to the screen and keeps the page text of failed lookups.
 */
final class Audio555898_TrackInfoItemCallback implements LiveStreamInfoTask.ItemCallback {
    final Audio555898 audio;
    final AudioItem item;
    
    Audio555898_TrackInfoItemCallback(Audio555898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onItemLoaded(PlaylistItem result) {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onStatus(String html, int status) {
        // Only statuses -3 and -1 store the page text; other statuses leave lastBadHtml unchanged.
        if (status == -3 || status == -1) {
        	audio.lastBadHtml = html;
        }
    }
}
