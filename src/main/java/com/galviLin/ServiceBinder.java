package com.galviLin;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to the clients of a local service: it gives them the service itself.
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
