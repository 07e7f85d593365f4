package com.mivorio.dev842139.app998839;

final class Audio555918_TrackInfoItemCallback
        implements LiveStreamInfoTask.ItemCallback {
    final Audio555918 audio;
    final AudioItem item;

    Audio555918_TrackInfoItemCallback(Audio555918 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onItemLoaded(PlaylistItem paramPlaylistItem) {
        // The loaded item is handed back to the activity together with the AudioItem that
        // requested it.
        this.audio.showTrackInfo(this.item, paramPlaylistItem);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only result codes -3 and -1 keep the returned string. All other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.audio.lastBadHtml = paramString;
        }
    }
}
