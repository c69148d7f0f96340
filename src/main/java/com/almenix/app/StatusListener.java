package com.almenix.app;

public interface StatusListener {
    /**
     * Receives an item's key and the state that item now has.
     */
    void onStatusChanged(String key, CacheItem.State state);
}
