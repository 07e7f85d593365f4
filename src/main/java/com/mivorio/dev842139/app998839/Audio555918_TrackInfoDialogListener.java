/*
 * Handles loaded playlist info for one audio item: it closes the getting-info progress dialog,
 * fills the activity's track info fields from the item and the info, and shows the track info
 * dialog. Artist, album and year come from the info, or are blank when it is null, while title and
 * description always come from the item.
 */
package com.mivorio.dev842139.app998839;

final class Audio555918_TrackInfoDialogListener
        implements PlaylistDialogListener {
    final Audio555918 audio;
    final AudioItem item;

    Audio555918_TrackInfoDialogListener(Audio555918 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        // The progress dialog is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio555918.DIALOG_GETTING_TRACK_INFO_ID);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetDialogControls();
        this.audio.showingTrackInfo = true;
        this.audio.removeTrackInfoDialog();
        this.audio.showDialog(Audio555918.DIALOG_TRACK_INFO_ID);
    }
}
