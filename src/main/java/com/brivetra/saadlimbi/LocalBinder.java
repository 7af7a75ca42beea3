package com.brivetra.saadlimbi;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands a bound client the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
