/*
 * Keeps the app's audio cache: an in-memory AudioCacheMap tied to a cache file on disk, plus the
 * downloads that fill it. Requests arrive as onStartCommand actions or as direct calls through the
 * bound AudioCacheManager interface. Loads, saves, per-file updates and downloads run in separate
 * services (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater, FileDownloader), which report
 * back by local broadcast to the four receivers registered in onCreate. Those receivers update
 * cacheMap, the pending-download set and the counters, then rebroadcast AudioCache.broadcast.*
 * events to the rest of the app. Maps are shared with the other services through the static
 * cacheMaps registry, keyed by filename. The fields loadingFilename, savingFilename and
 * pendingFilename keep a load from running while a save is in flight.
 */
package com.almenix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each public getter and setter below delegates to the current cacheMap. When cacheMap is null,
 * which is the case after onDestroy, they do nothing or return a default value.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static registry of maps keyed by cache filename, so code that is given only a filename can
     * fetch the map through getMap. It stays null until the first registerMap call with a
     * non-empty name. It outlives any single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file that the current map belongs to, empty until setCurrentCache runs. It is the
     * default filename for SAVE_CACHE and LOAD_CACHE, and downloadItem sends it as
     * AUDIO_CACHE_FILENAME. The downloader receiver compares the echoed value against it to decide
     * isCurrent.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight, or empty when none is running. loadCache ignores a second
     * request for the same name. The loader receiver acts on CANCELLED, FILE_NOT_FOUND and
     * non-fallback ERROR results only when they match this name.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty when none is running. While it is non-empty, loadCache
     * defers any load into pendingFilename. startSaver refuses a second save of the same name.
     */
    private String savingFilename;
    /**
     * Single slot for a load deferred by a running save. A later deferred load replaces an earlier
     * one. The saver receiver starts it when that save ends with any result.
     */
    private String pendingFilename = "";
    /**
     * Keys of downloads this service is waiting on. Every removal site sets the field back to null
     * once the set is empty, which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by each status change and by each successful load or fallback merge. isDirty
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the save in flight. Cancelled or failed saves
     * leave the cache dirty.
     */
    private long lastSaveTime;
    /**
     * Assigned in onCreate. Every event in and out of this service passes through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Built lazily and then reused, so that progress updates and foreground starts change one
     * shared notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground raises still waiting for a result. It rises in
     * startForegroundNotification and falls when a pending or current download ends. It is clamped
     * at 0, and reaching 0 saves if dirty and then removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose localized message includes the path.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public final void onItemDeleted(String key, String path, boolean result) {
            if (result)
            {
                broadcastDeleted(key, path);
            }
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created in the field initializer, before onCreate runs. Its statusListener is attached only
     * in onCreate, once broadcastManager exists, because the listener broadcasts through it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    /**
     * Each state change stamps lastChangeTime, which makes isDirty true until the next successful
     * save. It then broadcasts STATUS_CHANGE with the state name and key, and forwards the change
     * to externalStatusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.almenix.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.almenix.app.extra.STATUS", status.name());
            intent.putExtra("com.almenix.app.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional second listener, called after the broadcast. When it is null, only the broadcast is
     * sent.
     */
    private StatusListener externalStatusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance, so in-process clients
        // can call the AudioCacheManager methods directly.
        return new LocalBinder<>(this);
    }

    // called before onStartCommand
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the one in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the shared EMPTY map, so that the service holds a map of its
        // own carrying this deleteListener before the status listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        cacheMap.statusListener = statusChangeListener;
        // Each receiver is registered only if its field is still null, which keeps a second
        // onCreate on the same instance from registering twice. Every filter includes
        // CATEGORY_DEFAULT, matching the category the outgoing broadcasts in this class add.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.almenix.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.almenix.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.almenix.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.almenix.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.almenix.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.almenix.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.almenix.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.almenix.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resets the save marker when the receiver starts listening, so no stale name
                // blocks loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.almenix.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.almenix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.almenix.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.almenix.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Resets the load marker in the same way, so the first loadCache for any name is
                // not skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.almenix.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.almenix.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.almenix.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so no loader, saver or downloader
        // result reaches this instance once its map is detached. Because savingFilename is reset
        // here, the saveIfChanged call below can start a save even if one was already running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map under currentFilename if anything changed since the
        // last save. The saver fetches the map from the static registry, which keeps it after this
        // instance is gone.
        saveIfChanged();
        // The listeners are cleared because the map may stay in cacheMaps after this instance
        // dies. With them set, later changes would call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. An action that matches none of the branches is ignored, and
        // the service still returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.almenix.app.AudioCache.action.START")) {
            // starting the service is all that is needed
        }
        else if (action.equals("com.almenix.app.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty or null name and does nothing.
            String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when isDirty is true. Without it, the
            // save runs every time.
            boolean onlyIfChanged = intent.getBooleanExtra("com.almenix.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        }
        else if (action.equals("com.almenix.app.AudioCache.action.LOAD_CACHE")) {
            // Uses the same currentFilename fallback as SAVE_CACHE. loadCache ignores an empty
            // name and defers the load if a save is in flight.
            String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        }
        else if (action.equals("com.almenix.app.AudioCache.action.SET_ITEM")) {
            // STATUS must be an exact CacheItem.State constant name. Enum valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for a missing
            // extra.
            setItemState(intent.getStringExtra("com.almenix.app.extra.FROM_URI"), CacheItem.State.valueOf(intent.getStringExtra("com.almenix.app.extra.STATUS")));
        }
        else if (action.equals("com.almenix.app.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almenix.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.almenix.app.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT is optional. When it is null, the downloader intent is sent without
            // it.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.almenix.app.extra.AUTOPLAY_INTENT");
            downloadItem(url, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.almenix.app.AudioCache.action.DELETE")) {
            String urlOrKey = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
            deleteItem(urlOrKey);
        }

        // Not sticky: after the system kills the process, the service is not recreated to receive
        // a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
        // default = false;
        return true;
    }

    /**
     * Fixed value passed as the first constructor argument to every AudioCacheMap this class
     * creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The builder is created once, on the "audio_cache" channel, as an ongoing, alert-once
     * notification with the system download icon. Callers then set content text or progress on the
     * shared builder before each build, so each build reflects the latest setting.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification)
    {
        // startForeground is called with the same id every time, so concurrent downloads share a
        // single notification. The counter records how many download results must still arrive
        // before stopForeground is called.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra marks a fallback load, whose
     * loaded file is merged into the current cache and then removed instead of becoming the
     * current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // receive results from AudioCacheLoader (and broadcast them)
            String action = intent.getAction();
            if ("com.almenix.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // For a fallback load, fallBackToLoadedCache adopts the loaded map, merges the
                    // previous current map into it, registers it under currentFilename and deletes
                    // the loaded file. If it returns false, nothing else happens for this
                    // broadcast.
                    boolean fallback = intent.getBooleanExtra("com.almenix.app.extra.MERGE_AND_DELETE", false);
                    if (fallback) {
                        if (fallBackToLoadedCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            // BROADCAST
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        setCurrentCache(filename, true);
                        // Clears the deferred slot if it held this file, so the saver receiver
                        // does not load the same file again afterwards.
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        // BROADCAST
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    // another file's map stays registered for setCurrentCache; its load has ended
                    else if (filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            } else if ("com.almenix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                // Results are matched against the load in flight. A cancel for any other name is
                // stale and is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    // BROADCAST
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.almenix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                boolean fallback = intent.getBooleanExtra("com.almenix.app.extra.MERGE_AND_DELETE", false);
                // A missing file during a fallback only records the notfound_ flag for that name.
                // No broadcast is sent and loadingFilename is untouched.
                if (fallback)
                    markNotFound(AudioCacheService.this, filename);
                else if (filename != null && filename.equals(loadingFilename)) {
                    // BROADCAST
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.almenix.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                boolean fallback = intent.getBooleanExtra("com.almenix.app.extra.MERGE_AND_DELETE", false);
                // Errors on fallback loads are dropped without any broadcast.
                if (!fallback && filename != null && filename.equals(loadingFilename)) {
                    // BROADCAST
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each of the three results ends the save in flight and starts any deferred load. Only SAVED
     * stamps lastSaveTime, so only a successful save clears isDirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // receive results from AudioCacheSaver (and broadcast them)
            String action = intent.getAction();
            if ("com.almenix.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a change at time 1000 followed by SAVED at 1200 makes isDirty
                    // false. A change at 1300 makes it true again.
                    lastSaveTime = System.currentTimeMillis();
                    // BROADCAST
                    broadcastSaved(filename);
                    savingFilename = "";
                    // savingFilename is cleared before loadCache is called. Otherwise loadCache
                    // would see a save still in flight and only park the name in pendingFilename
                    // again.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.almenix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // BROADCAST
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.almenix.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // BROADCAST
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles results from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. Only keys that are pending here affect pendingDownloads, activeDownloads
     * and the foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almenix.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almenix.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.almenix.app.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.almenix.app.extra.AUTOPLAY", false);
                    // Autoplay is triggered here for downloads that were routed through the
                    // updater, using the extras copied in by the downloader receiver.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.almenix.app.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // If the PendingIntent was cancelled, the send throws
                                // CanceledException, which is swallowed. Playback simply does not
                                // start, and the download is still reported.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }

                    // A pending key is removed and ends its share of the foreground notification.
                    // A key that is not pending is only rebroadcast as DOWNLOADED.
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamps the count at 0. When the last download ends, the cache is saved
                        // if dirty before the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            } else if ("com.almenix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater send no broadcast. They only release the
                // pending key and its share of the foreground notification.
                String key = intent.getStringExtra("com.almenix.app.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.almenix.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.almenix.app.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * ArraySet keeps each key once, so downloadItem and a DOWNLOADING broadcast for the same key
     * leave a single entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call with a null set or a null key, and returns false in either case.
     */
    final boolean isPendingDownload(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Turns FileDownloader results into map updates, AudioCache broadcasts and notification
     * changes. An event is applied to cacheMap only when it belongs to the current cache file or
     * names a key the map tracks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // receive results from FileDownloader and convert to AudioCache download flags and notifications
            String action = intent.getAction();
            // FileDownloader echoes the cache filename that downloadItem sent. A download started
            // for a different cache file gives isCurrent false.
            String cacheFilename = intent.getStringExtra("com.almenix.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.almenix.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
                // Marks the key as DOWNLOADING and pending, even if the download was started by
                // another service instance, so that its later result releases the foreground
                // share.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // BROADCAST
                    String path = intent.getStringExtra("com.almenix.app.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            } else if ("com.almenix.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // handle active / current downloads:
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        // BROADCAST
                        String path = intent.getStringExtra("com.almenix.app.extra.TO_PATH");

                        // Sets the downloaded flag first and then the state, so listeners notified
                        // by setState already see the flag.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.almenix.app.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.almenix.app.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }

                        // Captured before the key is removed below, because isPendingDownload
                        // would return false after the removal.
                        boolean wasPendingDownload = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);
                        if (wasPendingDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The downloaded file belongs to another cache file, so its record is handed
                    // to AudioCacheUpdater. This runs only when the cache filename, key and path
                    // are all non-empty. It also runs after the tracked branch above when the key
                    // is tracked.
                    if (!isCurrent) {
                        // let the updater record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.almenix.app.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.almenix.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The three explicit puts then set the file, key
                            // and path.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras()); // copy dl parameters
                            updateIntent.putExtra("com.almenix.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.almenix.app.extra.KEY", fromUri);
                            updateIntent.putExtra("com.almenix.app.extra.PATH", path);
                            // On Android O and later, startForegroundService requires the started
                            // service to call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.almenix.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // Missing extras default to 0. The int casts keep only the low 32 bits, so
                    // byte counts above 2,147,483,647 do not fit.
                    long progress = intent.getLongExtra("com.almenix.app.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.almenix.app.extra.TOTAL_BYTES", 0);

                    // show only the file name of the target path
                    String message = "";
                    String toPath = intent.getStringExtra("com.almenix.app.extra.TO_PATH");
                    if (toPath != null) {
                        message = toPath;
                        // Examples: "/sdcard/a/b.mp3" gives "b.mp3", and "C:\\x\\c.mp3" gives
                        // "c.mp3". A path with no separator is shown whole. The backslash is
                        // searched for only when there is no forward slash.
                        int lastSlash = message.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = message.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            message = message.substring(lastSlash + 1);
                    }

                    Notification notification = getNotificationBuilder().setContentText(message).setProgress((int)total, (int)progress, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.almenix.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // Besides the STATUS_CHANGE broadcast from the listener, a cancel sends no
                    // broadcast of its own.
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);

                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.almenix.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.almenix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    // BROADCAST
                    String message = intent.getStringExtra("com.almenix.app.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the key. Otherwise a generic ERROR with an
                    // empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else
                        broadcastError();
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Names that are null or empty are ignored. A null map removes the entry, and any other map
     * replaces the one stored under that name. The registry is created on first use.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records the notfound_ flag for the filename in the private "AudioCacheService" preferences.
     * apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    String prefName = "notfound_" + filename;
                    prefsEdit.putBoolean(prefName, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, so the saver, which
     * receives only the name, can look it up. A save for a different name while one is in flight
     * starts anyway and overwrites savingFilename, so the earlier save's results are then ignored
     * by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.almenix.app.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, an empty registry, or a name that was never registered.
     */
    public static AudioCacheMap getMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    final void loadCache(String filename)
    {
        // While a save is running, the load is deferred: the saver's receiver starts it once that
        // save ends.
        if (filename != null && filename.length() > 0 && savingFilename != null && savingFilename.length() > 0) {
            pendingFilename = filename;
        }
        else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.almenix.app.extra.FILENAME", filename);
            // load on background thread:
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * If no map is registered for the file, a fresh map is created, registered and loaded, and the
     * merge flag has no effect. If one is registered, it receives both listeners and, when merge
     * is set, the entries of the previous current map. In both cases currentFilename is switched
     * last.
     */
    final void setCurrentCache(String filename, boolean merge)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    // merges a loaded cache into the current one, then deletes the loaded file and forgets its map
    private boolean fallBackToLoadedCache(String filename)
    {
        // Refuses the current file and names with no registered map. Example: with current "a" and
        // loaded "b", b's map takes in a's entries and becomes the current map under "a". File b
        // is then deleted in the background, flagged not found, and dropped from the registry.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = statusChangeListener;
                if (map != cacheMap && cacheMap != null)
                    map.mergeFrom(cacheMap);
                cacheMap = map;
                registerMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File loadedFile = getFileStreamPath(filename);
                String loadedPath = loadedFile.getAbsolutePath();
                if (loadedFile.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            // the result is not used
                        }
                    }).execute(loadedPath);
                }
                markNotFound(this, filename);
                if (cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * The broadcast helpers below each build an implicit AudioCache.broadcast.* intent with
     * CATEGORY_DEFAULT and send it through broadcastManager.
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error has no file, so receivers get an empty FILE extra and no
        // ERROR_MESSAGE.
        intent.putExtra("com.almenix.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.almenix.app.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String to)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.almenix.app.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.almenix.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.almenix.app.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.almenix.app.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.almenix.app.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.almenix.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almenix.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when a change is newer than the last successful save. Both fields start at 0, so a
     * fresh instance is clean.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFilename. While that is empty, startSaver starts nothing.
     */
    private void saveIfChanged()
    {
        if (isDirty()) {
            saveCache(currentFilename);
        }
    }

    /**
     * These setters do nothing once cacheMap is null. Each one that changes state fires the status
     * listener through the map.
     */
    public final void setItemState(String fromUri, CacheItem.State status)
    {
        if (cacheMap != null)
            cacheMap.setState(fromUri, status);
    }

    public final void setItemDownloadedFlag(String fromUri, boolean downloaded)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setItemProgress(String fromUri, int index)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, index);
    }

    public final void setItemProgressState(String fromUri, int index, CacheItem.State state)
    {
        if (cacheMap != null)
            cacheMap.setProgressState(fromUri, index, state);
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file
     * present, or when a download was started. Returns false when there is no map, the URL is null
     * or empty, or the network is unavailable.
     */
    public final boolean downloadItem(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPendingDownload(from)) // already being downloaded
            return true;
        if (cacheMap != null && from != null && from.length() > 0) {
            // CHECK CACHE FIRST TO AVOID UNNECESSARY DOWNLOADS
            if (!overwrite && cacheMap.isCached(from)) {
                String path = cacheMap.getItemPath(from);
                // A cached entry whose file has disappeared falls through and is downloaded again.
                if (new File(path).exists())
                {
                    cacheMap.setState(from, CacheItem.State.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // When the network is unavailable, the item's state is left unchanged and false is
            // returned.
            if (NetworkUtil.isAvailable()) {
                cacheMap.setState(from, CacheItem.State.QUEUED);

                // create dir if not exists:
                File cacheDir = new File(cacheMap.getDirectory());
                // The return value of mkdirs is ignored, and a directory that already exists is
                // fine.
                cacheDir.mkdirs();

                // The path is stored before the intent is built, so getItemPath on the next lines
                // returns this new path.
                String path = cacheMap.createItemPath(from);
                cacheMap.setPath(from, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.almenix.app.extra.FROM_URI", from);
                intent.putExtra("com.almenix.app.extra.TO_PATH", cacheMap.getItemPath(from));
                intent.putExtra("com.almenix.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.almenix.app.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.almenix.app.extra.AUDIO_CACHE_FILENAME", currentFilename); // echoed back by FileDownloader in its broadcasts
                intent.putExtra("com.almenix.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.almenix.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // When overwrite is asked for, it skips the cache check above and the downloader
                // replaces the file.
                intent.putExtra("com.almenix.app.extra.OVERWRITE", overwrite);
                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.almenix.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The notification is raised only once the download is sent, so every raise is
                // lowered again by that download's result.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Added after the service start, so a repeat call for the same URL returns true
                // early without a second download or a second foreground raise.
                addPendingDownload(from);

                return true;
            }
        }
        return false;
    }

    /**
     * Shorthand for a download that does not overwrite and does not autoplay.
     */
    public final boolean requestDownload(String from)
    {
        return downloadItem(from, false, /* autoplay = */false, null);
    }

    private void broadcastAlreadyInCache(String from, String to)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.almenix.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.almenix.app.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.almenix.app.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final boolean deleteItem(String from)
    {
        // Deleting requires the item to be cached. Otherwise this returns false and nothing is
        // touched.
        if (cacheMap != null && from != null && from.length() > 0 && cacheMap.isCached(from)) {
            String path = cacheMap.getItemPath(from);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            if (result) {
                                // The callback runs after the delete finishes and uses cacheMap as
                                // it is at that moment, which may be a different map if the
                                // current cache changed in between, or none after onDestroy.
                                setItemDownloadedFlag(from, false);
                                setItemState(from, CacheItem.State.READY);
                                broadcastDeleted(from, path);
                            } else
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset to not downloaded and READY
                    // immediately, without a DELETED broadcast.
                    cacheMap.setDownloaded(from, false);
                    cacheMap.setState(from, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each getter below returns a neutral default when there is no map: an empty string, false, or
     * CacheItem.empty().
     */
    public final String getCacheDirectory()
    {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null)
            return cacheMap.getItemPath(key);
        return "";
    }

    public final String getItemKey(String key) {
        if (cacheMap != null)
            return cacheMap.getItemKey(key);
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }
}
