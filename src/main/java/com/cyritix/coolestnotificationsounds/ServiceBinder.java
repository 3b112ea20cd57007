/*
 * Wraps a local service in a Binder that clients receive on binding; they read the service through
 * serviceRef.get() and get null once it has been collected.
 */
package com.cyritix.coolestnotificationsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
