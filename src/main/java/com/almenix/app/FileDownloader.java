package com.almenix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on a worker thread. It broadcasts DOWNLOADING, PROGRESS
 * as bytes arrive, then DOWNLOADED, or ERROR with ERROR_MESSAGE; each broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.almenix.app.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.almenix.app.extra.TO_PATH"));
        // without OVERWRITE, a file that is already there is kept and reported as downloaded
        if (file.exists() && !intent.getBooleanExtra("com.almenix.app.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.almenix.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.almenix.app.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.almenix.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                error = "Unacceptable content type " + contentType;
            } else {
                long total = connection.getContentLengthLong();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra("com.almenix.app.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.almenix.app.extra.TOTAL_BYTES", total));
                    }
                }
            }
        } catch (IOException e) {
            file.delete();
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (error != null)
            broadcastManager.sendBroadcast(broadcast(intent, "ERROR").putExtra("com.almenix.app.extra.ERROR_MESSAGE", error));
        else
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
    }
}
