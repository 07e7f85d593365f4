package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app998839.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one (action SET_DOWNLOADED):
 * extra.KEY is marked cached at extra.PATH and DOWNLOADED in the map registered under
 * extra.AUDIO_CACHE_FILENAME, or else in that private file, and the map is written back to the
 * file. Started as a foreground service; broadcasts SAVED {KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT}
 * or ERROR {KEY}.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String P = "com.mivorio.dev842139.app998839.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including one with an unhandled action, puts the service in the
        // foreground with the same notification id before the intent is queued.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without sending a broadcast.
        if (!(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String name = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        // The broadcast starts as ERROR and is switched to SAVED only after the save succeeds, so
        // missing extras and failed loads or saves all report ERROR.
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast.ERROR");
        if (name != null && name.length() > 0 && key != null && key.length() > 0 && path != null) {
            // A cache the service has registered is changed in memory, so the service and the file
            // agree. Otherwise a fresh map is read from the private file.
            AudioCacheMap map = AudioCacheService.findCache(name);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, name);
                    } catch (FileNotFoundException e) {
                        // A cache file not written yet starts empty.
                    }
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheState.DOWNLOADED);
                // The file is written only after path, cached flag and status are all set.
                map.save(this, name);
                broadcast.setAction(P + "AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra(P + "extra.PATH", path);
                broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
                PendingIntent autoplayIntent = intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
                }
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is sent with both outcomes, and is null when the extra was missing.
        broadcast.putExtra(P + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
