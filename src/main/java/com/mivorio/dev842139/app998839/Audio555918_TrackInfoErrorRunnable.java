package com.mivorio.dev842139.app998839;

import android.widget.Toast;

final class Audio555918_TrackInfoErrorRunnable
        implements Runnable {
    final Audio555918 audio;

    Audio555918_TrackInfoErrorRunnable(Audio555918 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
