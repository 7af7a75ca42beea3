/*
 * Checks the audio cache service's download, delete, bound-client and size-limit behaviour against
 * a local HTTP server that is started before each test and stopped after it. Downloads go through
 * a FileDownloader service that the test runs by hand. Results are read from local broadcasts,
 * from the service's map and from the files in its directory. Most tests also check that the
 * service leaves the foreground once its work is done.
 */
package com.brivetra.saadlimbi;

import static org.junit.Assert.assertArrayEquals;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix that is joined with a suffix such as "DOWNLOAD" to form the actions the service
     * handles; the other test classes reuse it and the broadcast prefix.
     */
    static final String ACTION = "com.brivetra.saadlimbi.AudioCache.action.";
    static final String BROADCAST = "com.brivetra.saadlimbi.AudioCache.broadcast.";
    static final String FROM_URI = "com.brivetra.saadlimbi.extra.FROM_URI";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Includes the downloader's PROGRESS broadcast, so that the reported total size can be
     * checked.
     */
    private final ServiceHost.Broadcasts broadcasts = new ServiceHost.Broadcasts(app,
        BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
        BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE", "com.brivetra.saadlimbi.FileDownloader.broadcast.PROGRESS");
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets a fresh server on a free port, so URLs must be built from the running
        // server with url().
        server = ServiceHost.serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ServiceHost.tearDown();
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersFromIt() throws Exception {
        // The encoded space in the path becomes an underscore in the cached name,
        // "first_song.mp3".
        String uri = ServiceHost.url(server, "/songs/first%20song.mp3");
        AudioCacheService service = ServiceHost.startCache("DOWNLOAD", uri);
        // A download puts the service in the foreground with a notification until the download
        // ends.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        ServiceHost.runStarted(FileDownloader.class);
        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        String path = downloaded.getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH");
        assertEquals(new File(service.getDirectory(), "first_song.mp3").getPath(), path);
        // The cached file holds exactly the bytes the server sent.
        assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isFlagged(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
        Intent progress = broadcasts.find("com.brivetra.saadlimbi.FileDownloader.broadcast.PROGRESS");
        // TOTAL_BYTES equals the 20000 bytes the server declares as its content length.
        assertEquals(ServiceHost.AUDIO.length, progress.getLongExtra("com.brivetra.saadlimbi.extra.TOTAL_BYTES", 0));

        // Asking again for a cached URI answers ALREADY_IN_CACHE with the same path and starts no
        // downloader.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri), 0, 2);
        assertEquals(path, broadcasts.await(BROADCAST + "ALREADY_IN_CACHE")
            .getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadIsAnError() throws Exception {
        AudioCacheService service = ServiceHost.startCache("START", null);
        // An empty URI is refused at once, and the service does not stay in the foreground.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The first path is served as text/html and the second returns 404; each error message
        // must name its cause, and the item ends in ERROR with no file left on disk.
        String[] paths = {"/page.html", "/missing/a.mp3"};
        String[] messages = {"text/html", "404"};
        for (int i = 0; i < paths.length; i++) {
            String uri = ServiceHost.url(server, paths[i]);
            broadcasts.received.clear();
            // Start ids go on from 2, so that they differ from the id 1 used by startCache.
            service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri), 0, i + 2);
            ServiceHost.runStarted(FileDownloader.class);
            Intent error = broadcasts.await(BROADCAST + "ERROR");
            assertTrue(error.getStringExtra("com.brivetra.saadlimbi.extra.ERROR_MESSAGE").contains(messages[i]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isFlagged(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://example.invalid/a.mp3";
        AudioCacheService service = ServiceHost.startCache("START", null);
        File file = cachedFile(service, uri, "a.mp3");
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(FROM_URI, uri), 0, 2);
        assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED")
            .getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isFlagged(uri));
    }

    /**
     * Puts a file into the cache by hand: it maps the URI to the filename, flags it, creates the
     * directory, then writes AUDIO at the path the service derives.
     */
    static File cachedFile(AudioCacheService service, String uri, String filename) throws Exception {
        service.cacheMap.setFilename(uri, filename);
        service.setFlagged(uri, true);
        File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ServiceHost.AUDIO);
        return file;
    }

    @Test
    public void boundClientCallsTheServiceAndHearsStatusChanges() throws Exception {
        Intent bindIntent = new Intent(app, AudioCacheService.class);
        // The service is created but not started, as a bound client would find it; onBind returns
        // a LocalBinder, and the service is used through the AudioCacheApi interface.
        AudioCacheService created = ServiceHost.create(bindIntent);
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) created.onBind(bindIntent)).getService();
        List<String> heard = new ArrayList<>();
        // The QUEUED change is already in the list when download returns, and the same change also
        // goes out as a STATUS_CHANGE broadcast.
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        String uri = ServiceHost.url(server, "/b.mp3");
        assertTrue(api.download(uri));
        assertEquals("[" + uri + " QUEUED]", heard.toString());
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.brivetra.saadlimbi.extra.STATUS"));
        assertTrue(api.contains(uri));
        // The filename is the URI's last path segment, "b.mp3" for "/b.mp3".
        assertEquals("b.mp3", api.getFilename(uri));
        // The download is handed on by starting a service with the URI in FROM_URI.
        assertEquals(uri, shadowOf(app).getNextStartedService().getStringExtra(FROM_URI));
    }

    @Test
    public void mapPastItsSizeDeletesTheOldestFile() throws Exception {
        // With a map of size 1, adding a second item drops the oldest one and deletes its file,
        // which a DELETED broadcast reports.
        AudioCacheService.registerMap("small", new AudioCacheMap(1, null));
        AudioCacheService service = ServiceHost.startCache("START", null);
        service.switchCache("small", false);
        File oldest = cachedFile(service, "http://example.invalid/1.mp3", "1.mp3");
        service.setStatus("http://example.invalid/2.mp3", CacheItem.Status.QUEUED);
        assertEquals(oldest.getPath(), broadcasts.await(BROADCAST + "DELETED")
            .getStringExtra("com.brivetra.saadlimbi.extra.TO_PATH"));
        assertFalse(oldest.exists());
        assertFalse(service.contains("http://example.invalid/1.mp3"));

        // A file that cannot be deleted (a folder that is not empty) is reported as an error
        File folder = new File(service.getDirectory(), "3.mp3");
        // A non-empty folder at the expected file path makes the delete fail; the ERROR message is
        // the unable_to_delete_file string formatted with that path.
        new File(folder, "inside").mkdirs();
        service.cacheMap.setFilename("http://example.invalid/3.mp3", "3.mp3");
        service.setStatus("http://example.invalid/4.mp3", CacheItem.Status.QUEUED);
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
            error.getStringExtra("com.brivetra.saadlimbi.extra.ERROR_MESSAGE"));
    }
}
