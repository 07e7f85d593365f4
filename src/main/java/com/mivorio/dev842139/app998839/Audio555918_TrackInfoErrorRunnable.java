/*
 * Closes the getting-info progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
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
        this.audio.removeDialog(Audio555918.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
