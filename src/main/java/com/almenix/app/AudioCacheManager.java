package com.almenix.app;

import android.app.PendingIntent;

/**
 * The public item methods of the audio cache, as AudioCacheService offers them to bound clients.
 */
public interface AudioCacheManager {
    void setItemState(String fromUri, CacheItem.State status);
    void setItemDownloadedFlag(String fromUri, boolean downloaded);
    void setItemProgress(String fromUri, int index);
    void setItemProgressState(String fromUri, int index, CacheItem.State state);
    boolean downloadItem(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean requestDownload(String from);
    boolean deleteItem(String from);
    String getCacheDirectory();
    boolean isTracked(String key);
    boolean isCached(String key);
    String getItemPath(String key);
    String getItemKey(String key);
    CacheItem getItem(String key);
}
