/*
 * Checks that the audio cache service saves its cache map to a private file, loads such files
 * back, merges and deletes them, and writes a download's result into the map that asked for it.
 * Each test drives the service through onStartCommand or direct calls, runs by hand the helper
 * service it started with ServiceHost.runStarted, and then waits for the matching local broadcast.
 * Before each test, external storage is set as mounted. After each test, tearDown destroys the
 * created services and unregisters the receiver.
 */
package com.brivetra.saadlimbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    /**
     * Reuses the audio cache broadcast prefix, so both test classes listen for the same action
     * names.
     */
    static final String BROADCAST = AudioCacheServiceTest.BROADCAST;
    static final String FILENAME = "com.brivetra.saadlimbi.extra.FILENAME";
    static final String OLD = "http://example.invalid/old.mp3";
    static final String NEW = "http://example.invalid/new.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver is registered at construction, so it hears broadcasts for the whole test; the
     * file-not-found action has the loader's own prefix, unlike the other four.
     */
    private final ServiceHost.Broadcasts broadcasts = new ServiceHost.Broadcasts(app,
        BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED",
        "com.brivetra.saadlimbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

    @Before
    public void setUp() {
        // Every test here runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        ServiceHost.tearDown();
    }

    /**
     * Builds an AudioCache action intent that names the cache file in the FILENAME extra.
     */
    private static Intent action(String name, String filename) {
        return new Intent(AudioCacheServiceTest.ACTION + name).putExtra(FILENAME, filename);
    }

    @Test
    public void savedCacheLoadsBackIntoFreshServiceMergingItsItems() throws Exception {
        // Starts the service with no FROM_URI, then fills its map by direct calls.
        AudioCacheService service = ServiceHost.startCache("START", null);
        service.cacheMap.setFilename(OLD, "old.mp3");
        service.setFlagged(OLD, true);
        // Start id 2 follows the id 1 used by startCache; SAVE_CACHE hands the work to
        // AudioCacheSaver, which must be run explicitly and then reports SAVED with the file name.
        service.onStartCommand(action("SAVE_CACHE", "saved"), 0, 2);
        ServiceHost.runStarted(AudioCacheSaver.class);
        assertEquals("saved", broadcasts.await(BROADCAST + "SAVED").getStringExtra(FILENAME));
        assertTrue(app.getFileStreamPath("saved").exists());

        // With ONLY_IF_CHANGED set and nothing changed since the save, no saver is started.
        service.onStartCommand(action("SAVE_CACHE", "saved").putExtra(
            "com.brivetra.saadlimbi.extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // A file that is not the current one loads, and loads again when asked again
        for (int i = 0; i < 2; i++) {
            // Cleared on each round, so that await finds this round's LOADED broadcast and not the
            // previous one.
            broadcasts.received.clear();
            service.onStartCommand(action("LOAD_CACHE", "saved"), 0, 4 + i);
            ServiceHost.runStarted(AudioCacheLoader.class);
            assertEquals("saved", broadcasts.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        }
        // Loading a file that the service has not switched to leaves the current file name empty.
        assertEquals("", service.currentFileName);
        broadcasts.received.clear();

        // A fresh process: nothing registered, the file alone
        AudioCacheService.registerMap("saved", null);
        AudioCacheService fresh = ServiceHost.startCache("START", null);
        // With true, switchCache starts a loader; the item queued before the loader runs survives
        // the merge, while OLD's flag and filename come from the file.
        fresh.switchCache("saved", true);
        fresh.setStatus(NEW, CacheItem.Status.QUEUED);
        ServiceHost.runStarted(AudioCacheLoader.class);
        assertEquals("saved", broadcasts.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(fresh.isFlagged(OLD));
        assertEquals("old.mp3", fresh.getFilename(OLD));
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem(NEW).status);
        assertFalse(fresh.isFlagged(NEW));
    }

    @Test
    public void missingFileIsAnErrorAndMergedFileIsNeverLoadedAgain() throws Exception {
        AudioCacheService service = ServiceHost.startCache("START", null);
        // No file named "current" exists yet, so the loader reports ERROR.
        service.onStartCommand(action("LOAD_CACHE", "current"), 0, 2);
        ServiceHost.runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        // Registers an empty in-memory map and switches to it without loading (false), so the
        // merge below goes into this map.
        AudioCacheService.registerMap("current", new AudioCacheMap(10, null));
        service.switchCache("current", false);
        service.setStatus(NEW, CacheItem.Status.QUEUED);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlagged(OLD, true);
        AudioCacheSaver.save(app, "old", old);
        // MERGE_AND_DELETE merges the file into the current map; afterwards neither the file nor a
        // registered map for "old" remains.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "old")
            .putExtra("com.brivetra.saadlimbi.extra.MERGE_AND_DELETE", true));
        ServiceHost.runStarted(AudioCacheLoader.class);
        assertEquals("old", broadcasts.await(BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isFlagged(OLD));
        assertTrue(service.contains(NEW));
        assertTrue(AudioCacheService.getMap("current").isFlagged(OLD));
        assertNull(AudioCacheService.getMap("old"));
        File file = app.getFileStreamPath("old");
        // The file may still exist when LOADED arrives, so the test polls until it is gone.
        ServiceHost.await(() -> !file.exists());

        // The same name is written again, yet the loader answers FILE_NOT_FOUND: a file that was
        // merged and deleted stays refused.
        AudioCacheSaver.save(app, "old", old);
        broadcasts.received.clear();
        service.onStartCommand(action("LOAD_CACHE", "old"), 0, 3);
        ServiceHost.runStarted(AudioCacheLoader.class);
        assertEquals("old", broadcasts.await("com.brivetra.saadlimbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
            .getStringExtra(FILENAME));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        // A local HTTP server that serves AUDIO; it is stopped in finally because tearDown does
        // not stop it.
        HttpServer server = ServiceHost.serve();
        try {
            AudioCacheService.registerMap("first", new AudioCacheMap(10, null));
            AudioCacheService.registerMap("second", new AudioCacheMap(10, null));
            AudioCacheService service = ServiceHost.startCache("START", null);
            service.switchCache("first", false);
            String uri = ServiceHost.url(server, "/c.mp3");
            service.download(uri);
            // The download starts while "first" is current, and the switch to "second" comes
            // before the updater runs, so the result must still go to "first".
            ServiceHost.runStarted(FileDownloader.class);
            service.switchCache("second", false);

            ServiceHost.runStarted(AudioCacheUpdater.class);
            Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
            String path = downloaded.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");
            assertTrue(new File(path).exists());
            // Reads "first" back from its file, which shows that the updater wrote the URI's flag
            // and path there.
            AudioCacheMap first = AudioCacheLoader.read(app, "first");
            assertTrue(first.isFlagged(uri));
            assertEquals(path, first.getPath(uri));
            // The now current "second" map does not hold the URI, and the service has left the
            // foreground.
            assertFalse(service.contains(uri));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }
}
