/*
 * Shows the track info dialog with only what the item itself holds: the progress dialog and any
 * earlier track info dialog are removed, title and description come from the item, and artist,
 * album, year and shoutcast are left blank.
 */
package com.mivorio.dev842139.app998839;

final class Audio555918_TrackInfoRunnable
        implements Runnable {
    final Audio555918 audio;
    final AudioItem item;

    Audio555918_TrackInfoRunnable(Audio555918 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio555918.DIALOG_GETTING_TRACK_INFO_ID);
        this.audio.resetTrackInfo();
        this.audio.removeTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetDialogControls();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio555918.DIALOG_TRACK_INFO_ID);
    }
}
