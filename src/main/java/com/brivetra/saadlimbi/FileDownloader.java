/*
 * Downloads a single file per start intent, with onHandleIntent running the whole transfer on the
 * service's worker thread. It checks the HTTP status and content type first, then streams the body
 * to the file while throttling progress reports. It ends with a final progress report and a
 * result. Every broadcast is built by newBroadcast, so all stages share the start intent's extras
 * and receivers can match them to their request.
 */
package com.brivetra.saadlimbi;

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
 * Downloads FROM_URI over HTTP(S) into TO_PATH, on its worker thread, and tells of it through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR. Each broadcast carries the
 * extras of the start intent.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.brivetra.saadlimbi.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brivetra.saadlimbi.extra.";
    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no start intent there is nothing to download, so nothing is broadcast.
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File toFile = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 succeeds; any other code, such as 404, ends with ERROR carrying text like
            // "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing
            // header gives "", which a list holding "" rejects.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }
            // DOWNLOADING goes out only after status and type pass, before the target file is
            // opened.
            broadcast(intent, "DOWNLOADING");
            // HttpURLConnection reports -1 when the length is unknown.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 means the first chunk always reports progress, since the current time
            // is far past 250 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(intent, bytes, total);
                        lastProgress = now;
                    }
                }
            }
            // A final PROGRESS is always sent; with an unknown length, total is reported as bytes,
            // so 5000 bytes read reads as 5000 of 5000.
            broadcastProgress(intent, bytes, total < 0 ? bytes : total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The partial file is removed so no truncated download stays at TO_PATH.
            toFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early ERROR returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent startIntent, long bytes, long total) {
        Intent intent = newBroadcast(startIntent, "PROGRESS");
        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent startIntent, String message) {
        Intent intent = newBroadcast(startIntent, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent startIntent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(startIntent, name));
    }

    private static Intent newBroadcast(Intent startIntent, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stage-specific extras such as PROGRESS_BYTES or ERROR_MESSAGE are put after this copy,
        // so they take precedence over same-named start extras.
        intent.putExtras(startIntent);
        return intent;
    }
}
