/*
 * Shows dialog 2 on Audio555897 with only the item's title and description, after emptying artist,
 * album, year and shoutcast. Here the track-info dialog is removed before the fields are set.
 */
package com.mivorio.dev842139.app998839;

final class Audio555897_TrackInfoRunnable implements Runnable {
    final Audio555897 audio;
    final AudioItem item;
    
    Audio555897_TrackInfoRunnable(Audio555897 audio, AudioItem item) {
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
