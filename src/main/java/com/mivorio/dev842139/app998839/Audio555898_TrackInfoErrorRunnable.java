package com.mivorio.dev842139.app998839;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio555898_TrackInfoErrorRunnable implements Runnable {
    final Audio555898 audio;
    
    Audio555898_TrackInfoErrorRunnable(Audio555898 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(Audio555898.DIALOG_GET_TRACK_INFO);
        // The long toast is the only sign of the failed lookup once the progress dialog is gone.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
