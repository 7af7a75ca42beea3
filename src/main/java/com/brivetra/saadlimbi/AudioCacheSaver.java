package com.brivetra.saadlimbi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Saves the audio cache map registered for FILENAME to the app's private file of that name, on
 * its worker thread, and broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /**
     * Puts a service of the audio cache into the foreground, with a notification in the channel
     * that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.brivetra.saadlimbi.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes the map to the app's private file of the given name.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            map.writeTo(writer);
        }
    }
}
