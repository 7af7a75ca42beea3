package com.brivetra.saadlimbi;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by source URI, least recently used first. Past maxSize
 * items the least recently used one is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of the deletion of a dropped item's file.
     */
    public interface DeleteListener {
        void onDelete(String from, String file, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize)
                return false;
            String path = pathOf(eldest.getValue());
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDelete(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * @return the cache folder on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * @return a file name taken from the URI's last segment that no file in the cache folder and
     * no item of this map has yet
     */
    public synchronized String makeFilename(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String filename = name;
        for (int n = 1; new File(getDirectory(), filename).exists() || isUsed(filename); n++)
            filename = base + "-" + n + extension;
        return filename;
    }

    private boolean isUsed(String filename) {
        for (CacheItem item : items.values())
            if (filename.equals(item.filename))
                return true;
        return false;
    }

    private String pathOf(CacheItem item) {
        if (item == null || item.filename.length() == 0)
            return "";
        return new File(getDirectory(), item.filename).getPath();
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * @return the item of the URI, or an empty item when the map has none
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isFlagged(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.flagged;
    }

    public synchronized void setFlagged(String fromUri, boolean flagged) {
        obtain(fromUri).flagged = flagged;
    }

    public synchronized String getFilename(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filename : "";
    }

    public synchronized void setFilename(String fromUri, String filename) {
        obtain(fromUri).filename = filename;
    }

    /**
     * @return the path of the URI's file in the cache folder, empty when it has none
     */
    public synchronized String getPath(String fromUri) {
        return pathOf(items.get(fromUri));
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setProgress(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Sets the status of the URI's item, creating the item when absent, and tells the status
     * listener.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    /**
     * Copies in the other map's items; where both hold a URI, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem copy = CacheItem.empty();
                copy.filename = entry.getValue().filename;
                copy.flagged = entry.getValue().flagged;
                copy.progress = entry.getValue().progress;
                copy.status = entry.getValue().status;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the items, least recently used first, one a line: flag, file name and URI,
     * separated by tabs.
     */
    synchronized void writeTo(Writer writer) throws IOException {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write((item.flagged ? "1" : "0") + '\t' + item.filename + '\t' + entry.getKey() + '\n');
        }
    }

    /**
     * Reads in the items that writeTo wrote.
     */
    synchronized void readFrom(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", 3);
            if (fields.length < 3)
                throw new IOException("Malformed audio cache line: " + line);
            CacheItem item = obtain(fields[2]);
            item.flagged = "1".equals(fields[0]);
            item.filename = fields[1];
        }
    }
}
