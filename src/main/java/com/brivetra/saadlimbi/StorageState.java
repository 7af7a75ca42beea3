package com.brivetra.saadlimbi;

import android.os.Environment;

final class StorageState {

    private StorageState() {
    }

    /**
     * @return whether external storage is mounted with write access
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
