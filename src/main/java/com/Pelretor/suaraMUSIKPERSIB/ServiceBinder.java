/*
 * A caller reads the service with serviceRef.get(), which returns null once the service has been
 * garbage-collected, so each use needs a null check.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients. serviceRef gives the
 * service; it is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
