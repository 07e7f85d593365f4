package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file extra.FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache) before it broadcasts LOADED. Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String P = "com.mivorio.dev842139.app998839.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(P + "extra.FILENAME");
        boolean merge = intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false);
        String result;
        if (name == null || name.length() == 0) {
            result = "ERROR";
        } else {
            // The map has no delete listener, so files of entries pushed out past the default
            // capacity while loading are deleted without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.load(this, name);
                // The map is registered only after the whole file has been read, so a failed load
                // leaves nothing under the name.
                AudioCacheService.registerCache(name, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result ends the action, so receivers filter on it; on ERROR the FILENAME extra may
        // be null.
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", name);
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
