package com.teldazo.kisahmotivasihidup;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so the binder
 * itself does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
