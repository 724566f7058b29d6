package com.mivorio.dev739462.app897220;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the clients that bind it: it only holds a weak
 * reference to the service, so a client left bound does not keep a destroyed service alive.
 *
 * @param <T> the type the service is reached through
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The service that made this binder.
     */
    public final WeakReference<T> serviceReference;

    /**
     * Makes a binder for the given service.
     *
     * @param service the bound service
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
