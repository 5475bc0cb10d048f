package com.fensanex.mohamed_ramadan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the service finds null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so a client still bound does not keep a destroyed service alive. get() may
     * return null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
