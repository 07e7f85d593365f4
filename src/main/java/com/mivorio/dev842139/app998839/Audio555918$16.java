package com.mivorio.dev842139.app998839;

final class Audio555918$16
        implements ItemLoader.ItemCallback {
    final Audio555918 audio;
    final AudioItem item;

    Audio555918$16(Audio555918 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
    }

    @Override
    public final void onItemLoaded(PlaylistItem paramPlaylistItem) {
        // The loaded item is handed back to the activity together with the AudioItem that
        // requested it.
        Audio555918.access$3300(this.audio, this.item, paramPlaylistItem);
    }

    @Override
    public final void onResult(String paramString, int paramInt) {
        // Only result codes -3 and -1 keep the returned string. All other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.audio.lastBadHtml = paramString;
        }
    }
}
