/*
 * Lets a bound client reach its local service object directly; get() on the reference returns null
 * once the service has been collected.
 */
package com.mivorio.dev794332.app951614;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself, held weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
