package com.mivorio.dev842139.app998839;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly, so get() may return null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The binder can outlive the service; holding it weakly does not keep the service alive.
        serviceReference = new WeakReference<T>(service);
    }
}
