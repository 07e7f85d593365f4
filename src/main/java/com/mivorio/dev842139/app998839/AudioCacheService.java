/*
 * Keeps a per-name audio download cache as a started and bound Android service. One AudioCacheMap
 * is current at a time, chosen by setCurrentFile, and others are kept by name in a static
 * registry. Persistence runs through separate services: AudioCacheLoader reads a map,
 * AudioCacheSaver writes it, FileDownloader fetches a file into the cache directory, and
 * AudioCacheUpdater records a finished download in a cache that is not current. Each answers with
 * local broadcasts, which four inner receivers registered in onCreate turn into cache updates and
 * this service's own AudioCache broadcasts. A foreground download notification is held while
 * activeDownloadCount is above zero; when the count drops to zero, a modified cache is saved and
 * the notification removed.
 */
package com.mivorio.dev842139.app998839;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev842139.app998839.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListenerSet by forwarding each item setter to currentCache, so callers act
 * on whichever map is current at call time.
 */
public class AudioCacheService extends Service implements AudioCacheListenerSet {

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates;
     * defaultCacheSize() exposes it to the package.
     */
    private static final int defaultCacheSize = 1024;

    static int defaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * Static, so it outlives any one service instance and is shared with static callers of
     * findCache and registerCache. It is created lazily as a ConcurrentHashMap, which rejects null
     * keys and values, hence the guards in registerCache.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the current cache. Empty means no named cache has been selected yet, which
     * setCurrentFile treats as the case for merging the unnamed map.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight: startSaver skips a second save of the same name, and
     * AudioCacheSaverReceiver only reacts to broadcasts for it. Null until onCreate sets it to
     * empty.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight: loadFile skips a second load of it, and the loader receiver's
     * CANCELLED, FILE_NOT_FOUND and ERROR branches only react to it.
     */
    private String loadingFileName;
    /**
     * Name to load once the running save ends. The saver receiver loads and clears it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when that name is loaded directly.
     */
    private String queuedFileName = "";

    /**
     * Given to every map this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast carrying the formatted message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                notifyDeleted(key, path);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an unnamed map with no status listener; onCreate attaches cacheStatusListener.
     * Entries collected here before a name is set move into the first selected cache only if a map
     * is already registered under that name.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize, deleteListener);

    /**
     * When non-null, receives each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener clientListener;

    /**
     * Every status change on an attached map stamps lastChangeTime, which isModified compares with
     * lastSaveTime. It then broadcasts the state name and key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent;
            intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app998839.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev842139.app998839.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Android instantiates services through a public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * All are wall-clock millis. A save counts only when the saver reports SAVED for
     * savingFileName, and then from the time it was started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Number of downloads holding the foreground notification. It is raised by
     * startForegroundNotification, lowered by each completion the receivers release, and clamped
     * at zero. Example: two downloads give 2; the first DOWNLOADED leaves 1 and the notification
     * stays; the second reaches 0, which saves if modified and calls stopForeground(true).
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download under way. An ArraySet made on first add and set back to null when
     * emptied, so readers go through the null check in isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so the notify
     * methods must not run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, instead of onBind, for clients that bind
        // again later.
        return true;
    }

    private void startSaver(String key, AudioCacheMap map) {
        // Ignored for an empty name, a null map, or a name already being saved, so repeated
        // SAVE_CACHE requests during one save start only one saver.
        if (key == null || key.length() == 0 || map == null || key.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is first placed in the static registry
        // under that name.
        registerCache(key, map);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME", key);
        savingFileName = key;
        // Recorded now and copied to lastSaveTime only when SAVED arrives for this name, so
        // changes made while the save runs still count as unsaved.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, which on Android O and later requires the started
        // service to call startForeground promptly.
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Each call counts one more download and posts or replaces the single download notification
     * under the same id.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }
    final void loadFile(String key) {
        // Starts AudioCacheLoader for key unless that name is empty or already loading; the result
        // comes back as a broadcast handled by AudioCacheLoaderReceiver.
        if (key == null || key.length() == 0 || key.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME", key);
        loadingFileName = key;
        startService(intent);
        // Clears the queue when it names this file, so the saver receiver will not start the same
        // load again after the save ends.
        if (key.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    public static void registerCache(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cachesByName == null) cachesByName = new ConcurrentHashMap<>();
        if (cachesByName == null) return;
        // A null map removes the entry, so registerCache(key, null) unregisters a name.
        if (map != null) {
            cachesByName.put(key, map);
        } else {
            cachesByName.remove(key);
        }
    }
    /**
     * Persists a per-name flag under the notfound_ prefix in private preferences; mergeCache skips
     * names so flagged. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }
    /**
     * Reads the flag set by markNotFound; false for an empty name or when nothing was stored.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean result = false;
        if (key == null || key.length() <= 0) return result;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return result;
        }
        result = sharedPreferences.getBoolean("notfound_" + key, false);
        return result;
    }
    public static AudioCacheMap findCache(String key) {
        // Null for an empty name or before anything has been registered.
        if (key == null || key.length() <= 0 || cachesByName == null) return null;
        return cachesByName.get(key);
    }
    /**
     * With no registered map, a fresh empty one is registered under key and filled asynchronously
     * by loadFile. An existing map adopts this service's listeners. When mergeOld is set, the
     * entries of the outgoing map are merged into it before the switch.
     */
    private void selectCache(String key, boolean mergeOld) {
        AudioCacheMap map = findCache(key);
        if (map == null) {
            currentCache = new AudioCacheMap(defaultCacheSize, deleteListener);
            // Attached so that status changes on the new map stamp lastChangeTime and reach the
            // STATUS_CHANGE broadcast; the constructor already receives deleteListener.
            currentCache.statusListener = cacheStatusListener;
            registerCache(key,currentCache);
            // The fresh map stays current while the load runs; the LOADED broadcast for this name
            // later calls selectCache again with merging.
            loadFile(key);
        } else {
            // An adopted map takes over this service's listeners, so its deletions and status
            // changes are reported here.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // Skipped when map is already current, which would otherwise merge a map into itself.
            if (mergeOld && currentCache != null && map!= currentCache) {
                map.mergeFrom(currentCache);
            }
            currentCache = map;
        }
        currentFileName = key;
    }
    private void saveFile(String key) {
        startSaver(key,currentCache);
    }
    /**
     * Saves without checking isModified, and does nothing when no name is current, because
     * startSaver ignores an empty name.
     */
    private void saveCurrent() {
        registerCache(currentFileName,currentCache);
        saveFile(currentFileName);
    }
    private boolean isModified() {
        // Example: lastSaveTime 1000 and lastChangeTime 1500 give true. A save started at 1600 and
        // then confirmed makes lastSaveTime 1600, and the result is false until the next change.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Called when the last download ends and from onDestroy.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFileName,currentCache);
        }
    }
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }
    /**
     * Built once and reused for every download notice on the audio_cache channel. Values set for
     * one notification, such as progress, stay on the builder for later builds unless they are
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void addPendingDownload(String key) {
        // The set is recreated here after a receiver has nulled it on becoming empty; adding a key
        // twice has no effect.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Returns true when the key is already pending, already on disk, or queued. The foreground
     * notification is posted and counted only once the download is queued, so that its completion
     * event releases it.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true before any other check, without a second notification
        // or downloader start.
        if (isPending(key)) return true;

        // Returns false for an empty key or when no map is current; nothing is posted or counted
        // then.
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached entry whose file still exists is reset to READY and reported
        // as ALREADY_IN_CACHE instead of being downloaded. A cached entry whose file is gone falls
        // through to a new download.
        if (!overwrite && currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(key,CacheState.READY);
                notifyAlreadyInCache(key,path);
                return true;
            }
        }
        // With no connectivity, this returns false before the notification is counted, so the
        // count only covers started downloads.
        if (!ConnectivityChecker.isAvailable()) return false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // This count is matched by the decrement done when the DOWNLOADED, CANCELLED or ERROR
        // broadcast for this key is handled.
        startForegroundNotification(notification);
        // Setting QUEUED goes through cacheStatusListener, so it stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        currentCache.setStatus(key,CacheState.QUEUED);
        File dir = new File(currentCache.getDirectory());
        // The directory must exist before the downloader writes into it; mkdirs does nothing when
        // it already exists.
        dir.mkdirs();
        // A new path is created and stored even when overwrite replaces an earlier entry, and the
        // stored value is what TO_PATH carries.
        String path = currentCache.createPath(key);
        currentCache.setPath(key,path);

        Intent intent = new Intent(this,FileDownloader.class);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.TO_PATH",currentCache.getPath(key));
        intent.putExtra("com.mivorio.dev842139.app998839.extra.ACCEPT_HEADER","audio/*"); // Сказать, что берем только музыку
        intent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY",autoplay);
        // The cache name travels with the request so FileDownloaderReceiver can tell whether the
        // result belongs to the cache that is still current when the download finishes.
        intent.putExtra("com.mivorio.dev842139.app998839.extra.AUDIO_CACHE_FILENAME",currentFileName);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.TIMESTAMP",System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev842139.app998839.extra.OVERWRITE",false); // мы уже и так проверяли
        ArrayList<String> mimes = new ArrayList<String>();
        mimes.add("text/html"); // Страницы HTML вместо аудиофайла не принимаем
        intent.putStringArrayListExtra("com.mivorio.dev842139.app998839.extra.UNACCEPTABLE_MIME_TYPES",mimes);

        startService(intent);
        // The key is marked pending after the start request; the later DOWNLOADING broadcast marks
        // it again, which the set ignores.
        addPendingDownload(key);
        return true;
    }
    /**
     * The notify methods send local broadcasts under the AudioCache namespace. DOWNLOADED,
     * ALREADY_IN_CACHE and DELETED carry FROM_URI and TO_PATH, while CANCELLED and LOADED carry
     * FILENAME.
     */
    final void notifyDownloaded(String key, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void notifyAlreadyInCache(String key, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyDeleted(String key, String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no message, used when no message text is
     * available.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILE",key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME",key);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void notifyLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME",key);
        localBroadcastManager.sendBroadcast(intent);
    }
    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key,cached);
        }
    }
    @Override
    public final void setCurrentFile(String key) {
        // Selecting the current name again does nothing. A named current cache is saved before the
        // switch so its changes are kept. With no name yet, mergeOld is passed so that an already
        // registered map receives the entries collected in the unnamed map.
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                    selectCache(key, false);
                } else {
                    selectCache(key, true);
                }
            } else {
                selectCache(key, false);
            }
        }
    }
    public final boolean downloadFile(String key) {
        // Shorthand for a download that keeps an existing cached file and does not autoplay.
        return download(key, false, false, null);
    }
    @Override
    public final void mergeCache(String key) {
        // Names flagged by markNotFound and the current name are skipped. Otherwise the loader
        // reads the named cache, and AudioCacheLoaderReceiver folds the current map into it, makes
        // it current, and deletes its file.
        if (key.length() > 0 && !isNotFound(this,key)) {
            if (key.equals(currentFileName)) return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME", key);
            intent.putExtra("com.mivorio.dev842139.app998839.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    @Override
    public final void setItemSize(String key, int bytes) {
        if (currentCache != null) {
            currentCache.setSize(key,bytes);
        }
    }
    @Override
    public final void setItemSizeAndStatus(String key, int bytes, CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(key,bytes,state);
        }
    }
    @Override
    public final void setItemStatus(String key, CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(key,state);
        }
    }
    @Override
    public final String getCacheDirectory() {
        // Returns an empty string when no map is current.
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }
    @Override
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheState state = currentCache.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a
            // CANCELLED broadcast, whose handler sets the status and releases the notification
            // count.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app998839.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
                intent.putExtra("com.mivorio.dev842139.app998839.extra.TIMESTAMP",System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app998839.extra.AUDIO_CACHE_FILENAME",currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * It returns true once the item is cached with a non-empty path, even if deletion then fails
     * asynchronously. A missing file is simply unmarked.
     */
    @Override
    public final boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the deletion finishes and reads currentCache at
                        // that time, so if the cache was switched in between, it updates the map
                        // that is current then.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentCache.setCached(key, false);
                                    currentCache.setStatus(key, CacheState.READY);
                                    notifyDeleted(key, path);
                                } else {
                                    notifyErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                                }
                            }

                        });
                        task.execute(path);
                    } else {
                        // No DELETED broadcast is sent on this path.
                        currentCache.setCached(key, false);
                        currentCache.setStatus(key, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when no map is current.
        if (currentCache != null) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean hasItem(String key) {
        // This and the following lookups return false or an empty string when no map is current.
        if (currentCache != null) {
            return currentCache.contains(key);
        } else {
            return false;
        }
    }
    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        } else {
            return false;
        }
    }
    public final String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        } else {
            return "";
        }
    }
    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be ready before any receiver is registered below or any
        // notify method runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later. The id audio_cache matches the one
        // getNotificationBuilder uses, and low importance with no lights, vibration or badge keeps
        // the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer normally provides a map, so this only replaces a missing map or
        // the shared EMPTY one; either way the status listener is attached afterwards.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize, deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null check, for the listed actions in
        // the default category; onDestroy unregisters it and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev842139.app998839.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev842139.app998839.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev842139.app998839.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(); // Always
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(); // Always
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the saver receiver's equals checks compare
                // against an empty name rather than null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(); // Always
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver(); // Always
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so this instance stops handling further loader, saver,
        // downloader and updater broadcasts.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName was cleared above, so a save of the current name starts even
        // if one was already in flight. It also runs before currentCache is nulled, which it still
        // needs.
        saveIfModified();

        // Listeners are detached because the map may stay reachable through the static registry
        // after this instance is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM are accepted but do nothing.
        // START_NOT_STICKY means Android will not recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.START")) {
        } else
        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the current one; with neither, startSaver ignores the
            // empty key.
            String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) key = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only if isModified reports changes since the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.ONLY_IF_CHANGED",false);
            if (!onlyIfChanged || isModified()) {
                saveFile(key);
            }
        } else
        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; loadFile then ignores an empty name or one already
            // loading.
            String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            loadFile(key);
        } else
        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.SET_ITEM")) {
        } else
        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY",false);
            // The extras mirror download's parameters; a missing AUTOPLAY_INTENT arrives as null
            // and is simply not forwarded.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT");
            download(key,overwrite,autoplay,autoplayIntent);
        } else
        if (action.equals("com.mivorio.dev842139.app998839.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
            deleteCachedFile(key);
        }
	    return START_NOT_STICKY;
	}

    /**
     * Turns FileDownloader broadcasts into cache state, relayed broadcasts and notification
     * upkeep. Each branch acts only when the result is tagged with the current cache name or the
     * current map already holds the key, so results for other caches leave currentCache alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean processThisFile = false;
            String fileName = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the cache that is current now; download
            // puts currentFileName into AUDIO_CACHE_FILENAME.
            if (fileName != null && fileName.equals(currentFileName)) {
                processThisFile = true;
            }

            if ("com.mivorio.dev842139.app998839.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
                if (key != null && key.length() > 0 && (processThisFile || currentCache.contains(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.TO_PATH");
                    // Marks the item DOWNLOADING and pending, then relays the event as an
                    // AudioCache DOWNLOADING broadcast with the target path.
                    currentCache.setStatus(key,CacheState.DOWNLOADING);
                    addPendingDownload(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI",key);
                    broadcast.putExtra("com.mivorio.dev842139.app998839.extra.TO_PATH",path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev842139.app998839.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
                // An empty key stops here, before either the current map or the updater is
                // touched.
                if (key == null || key.length() <= 0) {
                    return;
                }

                if (processThisFile || currentCache.contains(key)) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.TO_PATH");
                    // The cached flag is set first, so the DOWNLOADED status change arrives after
                    // the flag is already true.
                    currentCache.setCached(key, true);
                    currentCache.setStatus(key, CacheState.DOWNLOADED);
                    // The autoplay intent is sent only when the broadcast asks for it; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }
                    // Decided before the key is removed from pendingDownloads, because isPending
                    // would be false afterwards.
                    boolean manageNotifications = processThisFile || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    notifyDownloaded(key,path);
                    // Releases one notification slot; at zero, the cache is saved if modified and
                    // the foreground notification removed.
                    if (manageNotifications) {
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                if (!processThisFile) {
                    // Мы только что завершили загрузку файла, для которого в настоящее время нет кэша
                    // Добавим файл в кэш, не теряя существующего состояния
                    String path = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.TO_PATH");
                    // Handed to AudioCacheUpdater only when the cache name, key and path are all
                    // present. This also runs when the current map held the key and was updated
                    // above, so the named cache records the download too.
                    if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mivorio.dev842139.app998839.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver looks for on SAVED; the
                        // explicit extras below follow them.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev842139.app998839.extra.KEY", key);
                        updaterIntent.putExtra("com.mivorio.dev842139.app998839.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.mivorio.dev842139.app998839.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
                if (key != null && key.length() > 0 && (processThisFile || currentCache.contains(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev842139.app998839.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.mivorio.dev842139.app998839.extra.TOTAL_BYTES",0);
                    String file = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.TO_PATH");
                    if (file == null) file = "";
                    else {
                        // Strips the directory for display, so a path such as
                        // /files/audio/track.mp3 shows as track.mp3; a backslash is tried when no
                        // slash is found.
                        int pos = file.lastIndexOf('/');
                        if (pos < 0) pos = file.lastIndexOf('\\');
                        if (pos >= 0) file = file.substring(pos + 1);
                    }
                    // The long byte counts are cast to int for setProgress, and the shared
                    // notification id replaces the posted notice in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }

            if ("com.mivorio.dev842139.app998839.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
                if (key != null && key.length() > 0 && (processThisFile || currentCache.contains(key))) {
                    currentCache.setStatus(key,CacheState.CANCELLED);
                    // Same release logic as DOWNLOADED, but here the key leaves pendingDownloads
                    // only when this cache manages it.
                    boolean manageNotifications = processThisFile || isPending(key);
                    if (manageNotifications) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev842139.app998839.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FROM_URI");
                if (key != null && key.length() > 0 && (processThisFile || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the key; without one, a generic ERROR
                    // goes out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        notifyErrorMessage(key, errorMessage);
                    } else {
                        notifyError();
                    }
                    boolean manageNotifications = processThisFile || isPending(key);
                    if (manageNotifications) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache was
     * current. Only SAVED broadcasts DOWNLOADED. A key still pending is released here, because
     * FileDownloaderReceiver left it pending when the current map lacked it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //
                            }
                        }
                    }
                    // A pending key still holds a foreground notification slot, so it is released
                    // here; otherwise only the broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        notifyDownloaded(key,path);

                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key,path);
                    }
                }
            } else if ("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev842139.app998839.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts only to saver broadcasts naming the save in flight. Whatever the outcome, it then
     * clears savingFileName and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Stamps the time the save started, so status changes made since then make
                    // isModified true again.
                    lastSaveTime = saveStartTime;
                    Intent broadcast;
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev842139.app998839.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev842139.app998839.extra.FILENAME",key);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared before the queued load starts, so a later save of the same name is
                    // no longer blocked.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    notifyCancelled(key);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev842139.app998839.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks the answers to mergeCache, which
     * are handled apart from a normal load of the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.MERGE_AND_DELETE",false);
                    if (merge) {
                        // A merge is taken only for a map registered under another name. The
                        // current map's entries are merged into it, and it then becomes current
                        // under the current name.
                        AudioCacheMap map = key != null && key.length() > 0 && !key.equals(currentFileName) ? findCache(key) : null;
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = cacheStatusListener;
                            if (map != currentCache) {
                                if (currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                            }
                            currentCache = map;
                            // Registering under currentFileName makes the merged map the one that
                            // is saved and found for the current name.
                            registerCache(currentFileName, currentCache);

                            // The merged cache file is no longer needed
                            File file = getFileStreamPath(key);
                            final String path = file.getAbsolutePath();
                            // The deletion result is ignored; getFileStreamPath resolves the cache
                            // name inside the app's private files directory.
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                task.execute(path);
                            }

                            // Flagged and unregistered so that mergeCache will not ask for this
                            // name again and findCache no longer returns its map.
                            markNotFound(AudioCacheService.this, key);
                            if (key != null && key.length() > 0) {
                                if (cachesByName != null) cachesByName.remove(key);
                            }
                            // Stamping the change time makes isModified true, so the next
                            // saveIfModified saves the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(key);
                        }
                    } else {
                        // A plain load counts only for the name still current; a load that
                        // finishes after a switch is dropped here.
                        if (key.equals(currentFileName)) {
                            // Runs while loadingFileName still equals key, so if selectCache finds
                            // no map, its nested loadFile call is skipped. Passing true merges
                            // into the loaded map any entries the placeholder map gathered during
                            // the load.
                            selectCache(key, true);
                            if (key.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(key);
                            loadingFileName = "";
                        }
                    }
                }
            } else
            if ("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                if (key != null && key.equals(loadingFileName)) {
                    notifyCancelled(key);
                    loadingFileName = "";
                }
            } else
            if ("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                // For a merge request, a missing file flags the name so mergeCache stops asking.
                // For a normal load, it is an error only when it matches the load in flight.
                if (intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,key);
                } else {
                    if (key != null && key.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.mivorio.dev842139.app998839.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.FILENAME");
                // Merge failures are ignored; a normal load failure for the name in flight sends a
                // generic error and clears loadingFileName.
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app998839.extra.MERGE_AND_DELETE",false)) {
                    if (key != null && key.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

}
