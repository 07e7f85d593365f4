package com.mivorio.dev842139.app998839;

/**
 * Fills the track info fields from a lookup result and swaps dialog 3 for dialog 2.
 */
final class Audio555898_TrackInfoDialogListener implements PlaylistDialogListener {

    final Audio555898 audio;
    final AudioItem item;
    
    Audio555898_TrackInfoDialogListener(Audio555898 audio555898, AudioItem audioitem) {
        audio = audio555898;
        item = audioitem;
    }
    
    @Override
    public final void onInfoLoaded(PlaylistInfo trackinfo) {
        audio.removeDialog(3);
        // Fields are reset first so nothing from an earlier track stays; a null result leaves
        // artist, album and year empty.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetDialogControls();
        audio.showingTrackInfo = true;
        // The old info dialog is removed before dialog 2 is shown, so its contents are rebuilt
        // from the new fields.
        audio.removeTrackInfoDialog();
        audio.showDialog(2);
    }
}
