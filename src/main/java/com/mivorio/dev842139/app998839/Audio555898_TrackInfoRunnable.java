/*
 * Swaps the DIALOG_GET_TRACK_INFO dialog for DIALOG_TRACK_INFO on Audio555898, filled with only
 * the item's title and description, after emptying artist, album, year and shoutcast. The previous
 * track-info dialog is removed before any field is set.
 */
package com.mivorio.dev842139.app998839;

final class Audio555898_TrackInfoRunnable implements Runnable {
    final Audio555898 audio;
    final AudioItem item;
    
    Audio555898_TrackInfoRunnable(Audio555898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio555898.DIALOG_GET_TRACK_INFO);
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
        audio.showDialog(Audio555898.DIALOG_TRACK_INFO);
    }
}
