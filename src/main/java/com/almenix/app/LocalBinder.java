package com.almenix.app;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands out the service it was made with.
 */
public class LocalBinder<S> extends Binder {
    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
