/*
 * Checks the playlist manager's save, load, expand and cancel actions, and the status it stores
 * after each one. handle calls onHandleIntent directly on the test thread, as the manager's worker
 * thread would, and then waits for the named local broadcast. save first sets the static current
 * playlist, which the SAVE action writes to the file "playlist". The stored status is read back
 * with readStatus; the last test also writes it straight into the manager's shared preferences to
 * check the status queries.
 */
package com.brivetra.saadlimbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The broadcast actions and the STATUS extra use different prefixes, so both are spelled out
     * in full.
     */
    static final String BROADCAST = "com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager.broadcast.";
    static final String STATUS = "com.brivetra.saadlimbi.PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost.Broadcasts broadcasts = new ServiceHost.Broadcasts(app, BROADCAST + "PLAYLIST_SAVED",
        BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    /**
     * The manager is only created, never started; each test drives it through onHandleIntent or
     * onStartCommand.
     */
    private final Audioplayer_1610108887_91dbd05453_PlaylistManager manager =
        Robolectric.buildService(Audioplayer_1610108887_91dbd05453_PlaylistManager.class).create().get();

    @After
    public void tearDown() {
        ServiceHost.tearDown();
    }

    /** Delivers the intent as the manager's worker thread does, then waits for its broadcast. */
    private Intent handle(Intent intent, String broadcast) throws Exception {
        // Clearing first keeps an earlier broadcast of the same action from satisfying the wait.
        broadcasts.received.clear();
        manager.onHandleIntent(intent);
        return broadcasts.await(BROADCAST + broadcast);
    }

    private Intent save(Playlist playlist, String broadcast) throws Exception {
        Audioplayer_1610108887_91dbd05453_PlaylistManager.setCurrentPlaylist(playlist);
        return handle(new Intent("com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager.action.SAVE")
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_FILENAME, "playlist"), broadcast);
    }

    private PlaylistStatus status() {
        return Audioplayer_1610108887_91dbd05453_PlaylistManager.readStatus(app);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        // The expander carries the id, title, repeat mode and position into the playlist it
        // builds.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Mine");
        expander.repeatMode = 2;
        expander.currentPosition = 1500;
        // Two files and titles are given but only one description; the second track's description
        // comes back as an empty string.
        save(expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
            new String[] {"first"}, new String[] {"file", "file"}).toPlaylist(), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // Clears the current playlist, so the loaded one must come from the file.
        Audioplayer_1610108887_91dbd05453_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1610108887_91dbd05453_PlaylistManager.createLoadIntent(app, "playlist"), "PLAYLIST_LOADED");
        assertEquals("id-1", loaded.getStringExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.BROADCASTEXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audioplayer_1610108887_91dbd05453_PlaylistManager.getCurrentPlaylist();
        // Loading also hands the playlist to AudioService, which holds the same instance.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Mine", playlist.title);
        assertEquals(2, playlist.repeatMode);
        assertEquals(1500, playlist.currentPosition);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(1).description);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        // A missing file ends in PLAYLIST_NOT_LOADED with status NOT_FOUND, not in an error.
        Intent notLoaded = handle(Audioplayer_1610108887_91dbd05453_PlaylistManager.createLoadIntent(app, "missing"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(STATUS));

        save(new Playlist.PlaylistExpander("id-2", "Old").toPlaylist(), "PLAYLIST_SAVED");
        // Sleeps past the 10 ms maximum age given below, so the saved file counts as STALE.
        Thread.sleep(20);
        notLoaded = handle(new Intent(Audioplayer_1610108887_91dbd05453_PlaylistManager.ACTION_LOAD)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_FILENAME, "playlist")
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(STATUS));

        // An empty file name gives ERROR with ERROR_LOADING; saving a null current playlist gives
        // ERROR with ERROR_SAVING.
        Intent error = handle(Audioplayer_1610108887_91dbd05453_PlaylistManager.createLoadIntent(app, ""), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(STATUS));

        assertEquals("ERROR_SAVING", save(null, "ERROR").getStringExtra(STATUS));
    }

    @Test
    public void seedExpandsWithTheAppsTracksAndIsSaved() throws Exception {
        Playlist seed = new Playlist.PlaylistExpander("seed", "Player").toPlaylist();
        // The play mode and current index set on the seed must survive its expansion into a new
        // playlist object.
        seed.playMode = 1;
        seed.currentIndex = 2;
        Audioplayer_1610108887_91dbd05453_PlaylistManager.setCurrentPlaylist(seed);
        // The seed is also passed to AudioService; after the expansion AudioService.playlist is
        // null.
        AudioService.onPlaylistLoaded(seed);
        // The four extras name array resources that hold the tracks' files, titles, descriptions
        // and types; SAVE_AFTER_EXPANDING writes the result to "expanded" and sends PLAYLIST_SAVED
        // after PLAYLIST_EXPANDED.
        Intent expanded = handle(new Intent(Audioplayer_1610108887_91dbd05453_PlaylistManager.ACTION_EXPAND)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1610108887_91dbd05453_files)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1610108887_91dbd05453_titles)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1610108887_91dbd05453_descriptions)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1610108887_91dbd05453_track_types)
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_FILENAME, "expanded")
            .putExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true), "PLAYLIST_EXPANDED");
        assertEquals("seed", expanded.getStringExtra(Audioplayer_1610108887_91dbd05453_PlaylistManager.BROADCASTEXTRA_PLAYLIST_ID));
        Playlist playlist = Audioplayer_1610108887_91dbd05453_PlaylistManager.getCurrentPlaylist();
        assertNotSame(seed, playlist);
        assertNull(AudioService.playlist);
        assertEquals(1, playlist.playMode);
        assertEquals(2, playlist.currentIndex);
        // The app's arrays yield three tracks, and the third is titled "Track 3".
        assertEquals(3, playlist.tracks.size());
        assertEquals("Track 3", playlist.tracks.get(2).title);
        broadcasts.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void cancelBeforeLoadEndsItCancelled() throws Exception {
        Playlist current = new Playlist.PlaylistExpander("kept", "Kept").toPlaylist();
        save(current, "PLAYLIST_SAVED");
        // ACTION_CANCEL, sent through onStartCommand before the load is handled, makes the load
        // end as CANCELLED_LOADING and leaves the current playlist as it was.
        manager.onStartCommand(new Intent(Audioplayer_1610108887_91dbd05453_PlaylistManager.ACTION_CANCEL), 0, 1);
        Intent error = handle(Audioplayer_1610108887_91dbd05453_PlaylistManager.createLoadIntent(app, "playlist"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(STATUS));
        assertSame(current, Audioplayer_1610108887_91dbd05453_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        // With nothing stored, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        Audioplayer_1610108887_91dbd05453_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND with no current playlist fails with ERROR_EXPANDING, after which isExpanding is
        // false.
        handle(new Intent(Audioplayer_1610108887_91dbd05453_PlaylistManager.ACTION_EXPAND), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(Audioplayer_1610108887_91dbd05453_PlaylistManager.isExpanding(app));

        // Each status is written under "STATUS" in the manager's preferences; each answer lists
        // isExpanding, isLoadingOrExpanding and isSavingOrExpanding in that order, so LOADING
        // gives "false true false".
        String[] stored = {"LOADING", "EXPANDING", "SAVING"};
        String[] answers = {"false true false", "true true true", "false false true"};
        for (int i = 0; i < stored.length; i++) {
            app.getSharedPreferences("com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager", 0)
                .edit().putString("STATUS", stored[i]).commit();
            assertEquals(answers[i], Audioplayer_1610108887_91dbd05453_PlaylistManager.isExpanding(app) + " "
                + Audioplayer_1610108887_91dbd05453_PlaylistManager.isLoadingOrExpanding(app) + " "
                + Audioplayer_1610108887_91dbd05453_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
