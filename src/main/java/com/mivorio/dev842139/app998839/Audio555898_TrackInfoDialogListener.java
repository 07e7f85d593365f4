package com.mivorio.dev842139.app998839;

/**
 * Fills the track info fields from a lookup result and replaces the progress with the info dialog.
 */
final class Audio555898_TrackInfoDialogListener implements PlaylistDialogListener {

    final Audio555898 audio;
    final AudioItem item;
    
    Audio555898_TrackInfoDialogListener(Audio555898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        // The progress dialog is removed rather than dismissed, so the next lookup builds it anew.
        audio.removeDialog(Audio555898.DIALOG_GET_TRACK_INFO);
        // Fields are reset first so nothing from an earlier track stays; a null result leaves
        // artist, album and year empty.
        audio.resetTrackInfo();
        // Title and description always come from the item, never from the lookup.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Playlist info carries no stream data, so the shoutcast field is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetDialogControls();
        audio.showingTrackInfo = true;
        // The old info dialog is removed before it is shown again, so its contents are rebuilt
        // from the new fields.
        audio.removeTrackInfoDialog();
        audio.showDialog(Audio555898.DIALOG_TRACK_INFO);
    }
}
