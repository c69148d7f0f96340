package com.almenix.app;

/**
 * One entry of an audio cache: the key it is downloaded from, the path of its file, whether that
 * file is complete, its state and its progress.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public State state = State.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    // the placeholder for an item that is not there
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
