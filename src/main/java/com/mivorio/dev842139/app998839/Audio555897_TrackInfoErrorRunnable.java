/*
 * Closes dialog 3 on Audio555897 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app998839;

import android.widget.Toast;

final class Audio555897_TrackInfoErrorRunnable implements Runnable {
    final Audio555897 audio;
    
    Audio555897_TrackInfoErrorRunnable(Audio555897 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
