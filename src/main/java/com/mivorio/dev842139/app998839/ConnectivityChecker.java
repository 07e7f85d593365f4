package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage conditions for the audio cache, read through the application context.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    private static ConnectivityManager getManager() {
        Context context = MivorioApplication.getContext();
        // Without an application context there is no manager, and every check then returns false.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when there is an active, connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = getManager();
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // There is no active network info when no default network exists.
        return info != null && info.isConnected();
    }

    /**
     * True when the storage that holds the audio cache (AudioCacheMap.getDirectory) is mounted
     * and readable.
     */
    public static boolean isStorageReadable() {
        Context context = MivorioApplication.getContext();
        if (context == null) return false;
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null while external storage is unavailable, so the internal
        // cache directory is checked instead.
        if (dir == null) dir = context.getCacheDir();
        return dir != null && dir.canRead();
    }

    /**
     * True when a download may start on its own: the network is up and not metered.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = getManager();
        // The network must be connected first, so the metered check only applies to a live
        // network.
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }
}
