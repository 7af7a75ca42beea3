/*
 * Keeps the current map of downloaded audio files, keyed by source uri, and hands the slow work to
 * other services: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * Requests come in through onStartCommand actions or bound calls and start those services. Their
 * results come back as local broadcasts to four inner receivers, which update the current map and
 * re-broadcast under this service's own AudioCache actions. A static registry links map filenames
 * to maps, so saves, loads and merges refer to maps by filename. A pending-download set and a
 * foreground counter keep the service in the foreground while downloads run, and savingFile,
 * loadingFile and queuedLoadFile keep one save and one load per file at a time.
 */
package com.brivetra.saadlimbi;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared across instances and used by the static methods; registerMap creates it on first use
     * as a ConcurrentHashMap, so it stays null until the first registration and getMap checks for
     * that.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A single client listener set by setStatusListener; mapStatusListener calls it after the
     * status broadcast, and when it is null only the broadcast goes out.
     */
    private AudioCacheApi.StatusListener clientListener;
    /**
     * Filename of the map file that cacheMap belongs to; it stays empty until switchCache sets it.
     * Save and load commands without a filename fall back to it, and each download is tagged with
     * it so FileDownloaderReceiver can tell results for the current map from results for another
     * map file.
     */
    String currentFileName = "";

    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    /**
     * Compared with lastSavedTime by hasPendingChanges; every status change and every load that
     * changes the current map sets it to the wall-clock time.
     */
    private long lastChangedTime;  // last time data changed
    private long lastSavedTime; // last time data saved
    /**
     * Set in startSaver just before the saver starts, and copied into lastSavedTime only when that
     * save reports success.
     */
    private long savingStartTime; // start time of the save in progress
    /**
     * Each startDownload call adds one. startDownload takes it back when it starts no download;
     * the receivers subtract one per finished, cancelled or failed pending download. The
     * foreground state ends once the count reaches zero.
     */
    private int foregroundCount;  // number of foregrounds requested
    /**
     * Filename of the load in progress, or empty. startLoader ignores a second request for the
     * same name. The loader receiver acts on CANCELLED and non-merge error broadcasts only when
     * their filename matches this field.
     */
    private String loadingFile;
    /**
     * Filename of the save in progress, or empty. startSaver will not start a second save of the
     * same file while it is set, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    /**
     * A load that waits for the running save to end; each saver outcome starts it with startLoader
     * and then clears it, and a LOADED for the same file also clears it.
     */
    private String queuedLoadFile = "";
    /**
     * Receives the map's deletion results. A success is re-broadcast as DELETED with the uri and
     * file. A failure becomes an ERROR broadcast with a localized message that names the file.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String from, String file, boolean deleted) {
            if (deleted)
                broadcastDeleted(from, file);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, file));
        }
    };
    /**
     * Installed on whichever map is current. It stamps lastChangedTime so the next saveIfChanged
     * writes the map, broadcasts STATUS_CHANGE with the enum name, and then tells the client
     * listener.
     */
    private StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatusChange(key, status.name());
            if (clientListener != null)
                clientListener.onStatusChanged(key, status);
        }
    };
    /**
     * Built once by getNotificationBuilder and reused, so start and progress updates change the
     * same notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is created and registered in onCreate only when its field is null, and is
     * unregistered and set to null in onDestroy, so a repeated onCreate does not register a
     * receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The map is created here, before onCreate runs. onCreate replaces it only if it is null or
     * the shared EMPTY_MAP, and then attaches the status listener.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapDeleteListener);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Life cycle methods

    AudioCacheMap cacheMap;

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     * Performs service-level initialization and registers the broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // All traffic with the worker services goes through the process-local
        // LocalBroadcastManager, so these receivers only see broadcasts sent inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O, and the id audio_cache must match
            // the one used in getNotificationBuilder. Low importance, with no lights, vibration,
            // badge or lockscreen content, keeps the download notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        ///////////////////////////////////////////////////////
        // initialize cache map

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapDeleteListener);
        // Runs even when the constructor's map is kept, so status changes on that map reach
        // mapStatusListener from the start.
        cacheMap.statusListener = mapStatusListener;

        ///////////////////////////////////////////////////////
        // setup downloader receiver

        if (downloaderReceiver == null) {
            // The downloader reports start, progress, completion, cancel and error. The DEFAULT
            // category is added so broadcasts that carry it still match, because an intent with a
            // category the filter lacks is not delivered.
            IntentFilter filter = new IntentFilter("com.brivetra.saadlimbi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivetra.saadlimbi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivetra.saadlimbi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivetra.saadlimbi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivetra.saadlimbi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        ///////////////////////////////////////////////////////
        // setup saver receiver

        if (saverReceiver == null) {
            // Covers the three saver outcomes. savingFile is reset here so a freshly created
            // service can start a save at once.
            IntentFilter filter = new IntentFilter("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        ///////////////////////////////////////////////////////
        // setup loader receiver

        if (loaderReceiver == null) {
            // Covers the four loader outcomes, including FILE_NOT_FOUND. loadingFile starts empty,
            // so the first startLoader call is never blocked.
            IntentFilter filter = new IntentFilter("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        ///////////////////////////////////////////////////////
        // setup updater receiver

        if (updaterReceiver == null) {
            // The updater is started by FileDownloaderReceiver for downloads tagged with a map
            // file other than the current one, and it reports back under its own action names.
            IntentFilter filter = new IntentFilter("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Handles the actions sent to the service with startService() (or startForegroundService()).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM only make sure the service is running, and any unknown action is
        // ignored. START_NOT_STICKY means the system does not recreate the service after killing
        // it.
        String action = intent.getAction();

        if (action.equals("com.brivetra.saadlimbi.AudioCache.action.START")) {
        } else if (action.equals("com.brivetra.saadlimbi.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty filename falls back to currentFileName. If both are empty,
            // nothing is saved, because startSaver rejects an empty name. With ONLY_IF_CHANGED
            // set, the save is skipped unless lastChangedTime is newer than lastSavedTime.
            String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(filename);
        } else if (action.equals("com.brivetra.saadlimbi.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFileName. startLoader drops an empty name, and also
            // a name that is already loading.
            String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoader(filename);
        } else if (action.equals("com.brivetra.saadlimbi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brivetra.saadlimbi.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent travels with the download and is sent by a receiver once
            // the file has been stored.
            String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.brivetra.saadlimbi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
            // The boolean result of deleteCache is dropped here, so the caller only learns the
            // outcome through the DELETED and ERROR broadcasts.
            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every call counts, even when the download turns out to be pending already elsewhere. The
     * matching decrements happen in the receivers, or in endDownloadForeground when no download
     * starts.
     */
    private void startDownloadForeground(Notification notification) {
        foregroundCount++;
        // Every request reuses the same notification id, so concurrent downloads share one
        // notification, and later progress updates replace its content.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one startDownloadForeground. With two downloads the count goes 1, 2, then 1 when the
     * first ends and 0 when the second ends, and only at 0 does the service leave the foreground.
     * The clamp stops an extra decrement from leaving the count negative, and stopForeground(true)
     * also removes the notification.
     */
    private void endDownloadForeground() {
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Called when all clients have disconnected from this service.
     *
     * @return true so that onRebind is called when new clients bind to it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This is called if the service is currently running and the user has
     * removed a task that comes from the service's application.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called by the system to notify a Service that it is no longer used
     * and is being removed.
     * <p>
     * Unregisters the receivers and saves the cache if it changed.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so broadcasts from workers still running are no
        // longer delivered to this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared: startSaver registers the current map under
        // currentFileName and starts the saver, and with a null map it would do nothing.
        saveIfChanged();  // save the cache if changed
        // The map may live on in the static registry, so the listeners that point back into this
        // instance are removed from it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns a binder that gives bound clients access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance, through which bound clients reach
        // the public methods below.
        return new LocalBinder<AudioCacheService>(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Replaces any previous listener; passing null stops the callbacks.
        clientListener = listener;
    }

    private void saveIfChanged() {
        // Writes to currentFileName, so nothing is saved while no map file has been chosen.
        if (hasPendingChanges())
            saveCache(currentFileName);
    }

    final void saveCache(String filename) {
        // Passes the current map. startSaver skips the save when the map is null, as it is after
        // onDestroy.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Skips empty names, a null map and a file that is already being saved. The map is
        // registered under the filename before the saver is started with only that name, so the
        // map is reached through the registry. ContextCompat starts the saver as a foreground
        // service on Android O and later.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
            savingFile = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts a AudioCacheLoader to load the audio cache with the given filename.
     *
     * @param filename to load
     */
    final void startLoader(String filename) {
        // A request for the name that is already loading is dropped. Starting a load clears
        // queuedLoadFile when it names the same file, so the deferred load of that file does not
        // run a second time.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedLoadFile))
                queuedLoadFile = "";
        }
    }

    /**
     * Registers the given audio cache map for passed filename.
     * A null map removes the registration.
     *
     * @param filename to register
     * @param map      to register
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A later registration of the same name replaces the
        // earlier map.
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (map != null)
                caches.put(filename, map);
            else
                caches.remove(filename);
        }
    }

    /**
     * Returns the audio cache map for the given filename.
     *
     * @param filename to find
     * @return null if not found
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && caches != null)
            map = caches.get(filename);
        return map;
    }

    /**
     * Switches the current cache to cache linked to the given filename.
     * If no cache is registered for that filename, an empty cache is registered and loaded.
     *
     * @param filename to find
     * @param merge    the current cache with the cache linked to the filename
     */
    final void switchCache(String filename, boolean merge) {
        // With no map registered, a new empty map becomes current at once and is registered, and
        // the loader fills the registry later. The LOADED broadcast for this file then calls
        // switchCache again, and it merges only if a different map is registered by then.
        AudioCacheMap map = getMap(filename);
        // The map being left may stay in the static registry, so it keeps no listener of this
        // instance.
        if (cacheMap != null && cacheMap != map) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultMaxSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // Only with merge set are the entries of the map being left merged into the map found
            // for the filename; otherwise the found map replaces the current one as it is.
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * @return true if data changed since the last time it saved the cache.
     */
    private boolean hasPendingChanges() {
        // Both values are wall-clock milliseconds. Example: a save starts at 1000, a status change
        // arrives at 1200, and SAVED sets lastSavedTime to 1000; since 1200 > 1000, that change is
        // still pending.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Downloads the given uri into the cache, without overwrite or autoplay.
     *
     * @param fromUri to download
     * @return true if the download is pending, started or already in the cache
     */
    public final boolean download(String fromUri) {
        // A plain download with no overwrite, no autoplay and no PendingIntent; it returns what
        // startDownload returns.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Starts a FileDownloader for the given uri unless it is already pending or in the cache.
     *
     * @param fromUri        to download
     * @param overwrite      download even if the file is in the cache
     * @param autoplay       send the autoplay intent when downloaded
     * @param autoplayIntent to send when downloaded
     * @return true if the download is pending, started or already in the cache
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending uri returns true before the foreground count is touched, so a
        // repeated request adds nothing to the count.
        if (isPending(fromUri))
            return true;
        // The service enters the foreground before the checks. Every exit below that starts no
        // download balances this with endDownloadForeground, while a started download leaves its
        // count for a receiver to release.
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item that is flagged and still has its file on disk counts as already cached: its
            // status becomes READY and ALREADY_IN_CACHE is broadcast. A flagged item whose file is
            // gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isFlagged(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    endDownloadForeground();
                    return true;
                }
            }
            // Needs StorageState to report writable storage. Otherwise, as with a null map or an
            // empty uri, the call ends and returns false.
            if (StorageState.isWritable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored, because an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new filename is stored in the map first, and TO_PATH is then read back from
                // the map.
                String filename = cacheMap.makeFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
                intent.putExtra("com.brivetra.saadlimbi.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.brivetra.saadlimbi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.brivetra.saadlimbi.extra.AUTOPLAY", autoplay);
                // Tags the download with the current map file. FileDownloaderReceiver compares
                // this tag with currentFileName to decide whether the result belongs to the
                // current map or must go to the updater.
                intent.putExtra("com.brivetra.saadlimbi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.brivetra.saadlimbi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false, whatever the caller passed; the
                // caller's overwrite flag only decides whether the in-cache check above is
                // skipped.
                intent.putExtra("com.brivetra.saadlimbi.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.brivetra.saadlimbi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marking the uri pending makes isPending return true, so later requests stop at
                // the first check until a receiver removes it.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when the map is null, the uri is null or empty, or the storage is not writable.
        endDownloadForeground();
        return false;
    }

    /**
     * Deletes the cached file of the given uri.
     *
     * @param fromUri to delete
     * @return true if the item was in the cache and its deletion started
     */
    public final boolean deleteCache(final String fromUri) {
        // Only flagged items on writable storage are handled. The method still returns true when
        // the stored path is empty and nothing changes.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isWritable() && cacheMap.isFlagged(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted by FileDeleteTask. On success the callback unflags the
                    // item, sets it READY and broadcasts DELETED; on failure it sends an ERROR
                    // broadcast with a message.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                cacheMap.setFlagged(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // When the file is already missing, the item is only reset, and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlagged(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This getter and the accessors below fall back to empty values or do nothing when cacheMap is
     * null, which is the case after onDestroy.
     */
    public final String getDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        return false;
    }

    public final boolean isFlagged(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isFlagged(fromUri);
        return false;
    }

    public final void setFlagged(String fromUri, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setFlagged(fromUri, flagged);
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress, status);
    }

    public final String getPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        return "";
    }

    public final String getFilename(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilename(fromUri);
        return "";
    }

    /**
     * Broadcast that a file is downloaded and stored to toPath.
     *
     * @param fromUri to broadcast
     * @param toPath  to broadcast
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivetra.saadlimbi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the given fromUri is already in the cache as the given toPath.
     *
     * @param fromUri to broadcast
     * @param toPath  to broadcast
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivetra.saadlimbi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the given filename cache has been loaded.
     *
     * @param filename to broadcast
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the given filename cache has been cancelled.
     *
     * @param filename to broadcast
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a change of status.
     */
    private void broadcastStatusChange(String fromUri, String status) {
        // The status goes out as the enum name, and the uri goes under the FILE extra rather than
        // FROM_URI.
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.STATUS", status);
        intent.putExtra("com.brivetra.saadlimbi.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that the given file has been deleted.
     *
     * @param fromUri to broadcast
     * @param toPath  to broadcast
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivetra.saadlimbi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error broadcast.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string here, so a receiver reading it gets a string rather than null.
        intent.putExtra("com.brivetra.saadlimbi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast with the given fromUri and error message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivetra.saadlimbi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brivetra.saadlimbi.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////
    // Private methods

    private static void markNotFound(Context context, String filename) {
        // Stores a per-file flag in the private preferences named AudioCacheService, under the key
        // notfound_ followed by the filename; apply writes it asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merges the current cache into the cache loaded for the given filename and makes it current.
     * Then removes the file so as never to be loaded again.
     *
     * @param filename to merge
     * @return true if merged and set for deletion
     */
    private boolean mergeAndDelete(String filename) {
        boolean ok = false;
        // The file must differ from currentFileName. Example: with current.dat current and old.dat
        // just loaded, old.dat's map takes in the current entries, becomes cacheMap and is
        // registered as current.dat. old.dat is then deleted from app storage, marked not found
        // and dropped from the registry.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                map.deleteListener = mapDeleteListener;
                map.statusListener = mapStatusListener;
                if (map != cacheMap && cacheMap != null)
                    map.mergeFrom(cacheMap);
                cacheMap = map;
                registerMap(currentFileName, cacheMap);

                // delete the old file and mark it as not found so as never to load it again
                File file = getFileStreamPath(filename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete callback ignores its result.
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean ok) {
                        }
                    });
                    task.execute(absolutePath);
                }
                // The file is marked not found even when it was already missing from disk.
                markNotFound(this, filename);
                // caches is non-null here, because getMap just found a map in it.
                caches.remove(filename);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * A null set means that no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPending(String fromUri) {
        // The set is created on first use, and the receivers set it back to null when its last
        // entry is removed.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    static int getDefaultMaxSize() {
        // Used as the maximum size for every AudioCacheMap this service creates.
        return 1024;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must equal the one created in onCreate. Ongoing plus onlyAlertOnce
            // means progress updates do not sound again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private static String baseName(String pathname) {
        String name = "";
        if (pathname == null)
            name = "";
        else {
            // Takes what follows the last slash, or the last backslash when there is no slash. For
            // example, a/b/c.mp3 gives c.mp3, x\y.mp3 gives y.mp3, a name with no separator is
            // returned whole, and null gives an empty string.
            int p = pathname.lastIndexOf('/');
            if (p < 0)
                p = pathname.lastIndexOf('\\');
            if (p >= 0)
                name = pathname.substring(p + 1);
            else
                name = pathname;
        }
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles updater results for downloads into other map files. SAVED sends any autoplay
         * intent and re-broadcasts DOWNLOADED. If the key is still pending, SAVED, CANCELLED and
         * ERROR also drop it and release one foreground count, saving and leaving the foreground
         * once the count reaches zero.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.brivetra.saadlimbi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // If the PendingIntent was cancelled, it is skipped, and the
                                // download still counts as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // unable to send intent
                            }
                        }
                    }
                    // Only a key that is still pending releases a foreground count, so a key
                    // already cleared by FileDownloaderReceiver is not counted twice.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into status changes on the current map, AudioCache
     * re-broadcasts, progress notifications and foreground bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // make sure this is for the current cache
            String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the current map file. A download tagged with
            // another file is still applied to the current map when that map already holds the
            // uri.
            boolean forThisFilename = filename != null && filename.equals(currentFileName);

            if ("com.brivetra.saadlimbi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {  // started download
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
                // Each reported start marks the uri pending again, so a second request for it
                // stops at the isPending check in startDownload.
                if (fromUri != null && fromUri.length() > 0 && (forThisFilename || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.brivetra.saadlimbi.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.brivetra.saadlimbi.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.brivetra.saadlimbi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {  // finished download
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forThisFilename || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");

                        // mark the item as flagged, and status as downloaded
                        cacheMap.setFlagged(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.brivetra.saadlimbi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // unable to send intent
                                }
                            }
                        }
                        // Taken before the uri is removed from the pending set; otherwise
                        // isPending would already be false and the foreground count would never be
                        // released.
                        boolean wasAdded = forThisFilename || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasAdded) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // bypass cache and simply update the file
                    if (!forThisFilename) {  // not main cache, so update file
                        // Runs for every download tagged with another map file, even when the
                        // current map was updated above. All downloader extras are copied, and
                        // then the map file, key and path are set explicitly for the updater.
                        String path = intent.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.brivetra.saadlimbi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.brivetra.saadlimbi.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.brivetra.saadlimbi.extra.KEY", fromUri);
                            i.putExtra("com.brivetra.saadlimbi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFilename || cacheMap.contains(fromUri))) {
                    // Updates the shared notification with the file's base name and byte counts; a
                    // total of 0 with determinate mode removes the progress bar.
                    long bytes = intent.getLongExtra("com.brivetra.saadlimbi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.brivetra.saadlimbi.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");
                    String name = path != null ? baseName(path) : "";
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) total, (int) bytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.brivetra.saadlimbi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFilename || cacheMap.contains(fromUri))) {
                    // The status is set even when the download was not pending; only pending or
                    // current-map downloads release a foreground count.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean wasAdded = forThisFilename || isPending(fromUri);
                    if (wasAdded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brivetra.saadlimbi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFilename || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on with the uri; without a message,
                    // a generic ERROR with an empty FILE goes out.
                    String errorMessage = intent.getStringExtra("com.brivetra.saadlimbi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastErrorMessage(fromUri, errorMessage);
                    else
                        broadcastError();
                    boolean wasAdded = forThisFilename || isPending(fromUri);
                    if (wasAdded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save in progress. Only broadcasts for savingFile count, and each outcome clears
     * savingFile and then starts any queued load, so that load begins only after the save has
     * ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                // A late broadcast for a save that was replaced, or for another file, is ignored,
                // and lastSavedTime stays as it was.
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save updates lastSavedTime, to the time it started, so
                    // changes made while it ran stay pending; after a cancel or an error all the
                    // changes stay pending for the next saveIfChanged.
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.brivetra.saadlimbi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.brivetra.saadlimbi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";

                    // if a load is queued, then start it now
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    // if a load is queued, then start it now
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // if a load is queued, then start it now
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED for the current file switches to the registered map
     * and merges the current entries into it. A LOADED for the file in loadingFile only
     * broadcasts. Loads flagged MERGE_AND_DELETE fold an old file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads neither check nor clear loadingFile.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // Marked as changed, so the next saveIfChanged writes the merged map
                            // under the current filename.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // Merge is true, so the entries collected in the current map while the
                        // load ran are merged into the loaded map rather than lost.
                        switchCache(filename, true);
                        if (filename.equals(queuedLoadFile))
                            queuedLoadFile = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // Another file stays registered by the loader, ready for a later switch.
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets the same file be loaded again later.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // mark the file as not found so as to not keep requesting it
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                // For merge loads, a missing file is only recorded as not found, with no error
                // broadcast. For other loads, an error goes out only for the file in loadingFile.
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brivetra.saadlimbi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not broadcast and leave loadingFile unchanged.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Uris whose download was started here or reported as running, and not yet reported finished,
     * cancelled or failed; null when empty. isPending and addPending read and create it.
     */
    private Set<String> pendingDownloads;
}
