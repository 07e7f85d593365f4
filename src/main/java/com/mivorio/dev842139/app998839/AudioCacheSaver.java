package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.findCache) to the
 * private file of that name. Started as a foreground service; broadcasts SAVED, CANCELLED (no map
 * is registered under that name, so nothing was written) or ERROR, each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String P = "com.mivorio.dev842139.app998839.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they run in the foreground.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so each start promptly puts the
        // service in the foreground; later calls reuse the same notification id.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(P + "extra.FILENAME");
        // CANCELLED means no map is registered under this name, so no file is written at all.
        AudioCacheMap map = AudioCacheService.findCache(name);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // save holds the map's lock for the whole write, so setters on the main thread
                // wait until the file is written.
                map.save(this, name);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // There is no stopForeground call; the notification goes away when IntentService stops
        // itself after its last queued intent.
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
