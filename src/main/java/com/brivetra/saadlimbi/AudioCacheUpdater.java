package com.brivetra.saadlimbi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, on its worker thread:
 * KEY becomes flagged and DOWNLOADED with PATH's file in the map registered for
 * AUDIO_CACHE_FILENAME, or else in the map read from that file, which is then saved. Broadcasts
 * SAVED, or ERROR when the file cannot be read or written.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.brivetra.saadlimbi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brivetra.saadlimbi.extra.KEY");
        String path = intent.getStringExtra("com.brivetra.saadlimbi.extra.PATH");
        Intent resultIntent = new Intent("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = AudioCacheLoader.read(this, filename);
            map.setFilename(key, new File(path).getName());
            map.setFlagged(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            resultIntent.setAction("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.brivetra.saadlimbi.extra.PATH", path);
            resultIntent.putExtra("com.brivetra.saadlimbi.extra.AUTOPLAY",
                intent.getBooleanExtra("com.brivetra.saadlimbi.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT");
            resultIntent.putExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brivetra.saadlimbi.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
