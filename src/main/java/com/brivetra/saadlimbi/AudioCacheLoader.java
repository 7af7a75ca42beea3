package com.brivetra.saadlimbi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's private file FILENAME into a new audio cache map, on its worker thread,
 * registers it with AudioCacheService and broadcasts LOADED; FILE_NOT_FOUND when the file is
 * missing or marked as not found, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
        String result;
        // AudioCacheService marks a file that is never to be loaded again
        if (getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(filename, read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.brivetra.saadlimbi.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
        resultIntent.putExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads the app's private file of the given name, which AudioCacheSaver wrote, into a new map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            map.readFrom(reader);
        }
        return map;
    }
}
