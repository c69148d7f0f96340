package com.almenix.app;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, in least-recently-used order. Past its size the least recently
 * used item's file is deleted and reported to deleteListener. Each state change is told to
 * statusListener.
 */
public class AudioCacheMap {
    public interface ItemDeleteListener {
        void onItemDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile ItemDeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= AudioCacheMap.this.size)
                return false;
            deleteFile(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int size, ItemDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean result) {
                    ItemDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onItemDeleted(item.key, item.path, result);
                }
            }).execute(item.path);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemKey(String key) {
        return getItem(key).key;
    }

    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    // the folder for downloads: the app's own folder on external storage, which needs no permission
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.almenix.app/cache/audio").getPath();
    }

    // a new path under getDirectory() for a key, named after the key's last segment
    public String createItemPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    // copies the other map's items into this one; where both hold a key, the other's item wins
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.key);
                copy.path = item.path;
                copy.downloaded = item.downloaded;
                copy.state = item.state;
                copy.progress = item.progress;
                items.put(item.key, copy);
            }
        }
    }

    // reads the cache file of that name from the app's private files
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                item.state = CacheItem.State.valueOf(json.getString("state"));
                item.progress = json.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(filename + " is not a cache file", e);
        }
    }

    // writes the items, least recently used first, to the app's private file of that name
    synchronized void save(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
