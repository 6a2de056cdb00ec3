/*
 * Gives a bound client the service through a WeakReference, so the binder alone never keeps the
 * service alive, and get can return null.
 */
package com.cytavel.djsenorita.senorita;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
