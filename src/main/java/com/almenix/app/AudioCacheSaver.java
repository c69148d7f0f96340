package com.almenix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to the app's private file of that name on a worker
 * thread, and broadcasts SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // started with startForegroundService, so it has to go to the foreground
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
        String filename = intent.getStringExtra("com.almenix.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.almenix.app.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.almenix.app.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
