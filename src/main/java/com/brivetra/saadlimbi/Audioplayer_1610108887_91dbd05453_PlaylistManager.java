package com.brivetra.saadlimbi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service performing the loading, expanding and saving of Playlists.
 *
 */
public class Audioplayer_1610108887_91dbd05453_PlaylistManager extends IntentService
{

	// Incoming Intents
	private final static String ACTION_PREFIX = "com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String EXTRA_PREFIX = "com.brivetra.saadlimbi.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Outgoing Broadcasts
	private final static String BROADCAST_PREFIX =
		"com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager.broadcast.";
	private final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private final static String BROADCASTEXTRA_PREFIX =
		"com.brivetra.saadlimbi.PlaylistManager.extra.";
	private final static String BROADCASTEXTRA_STATUS = BROADCASTEXTRA_PREFIX + "STATUS";
	private final static String BROADCASTEXTRA_FILENAME = BROADCASTEXTRA_PREFIX + "FILENAME";
	public final static String BROADCASTEXTRA_PLAYLIST_ID = BROADCASTEXTRA_PREFIX + "PLAYLIST_ID";

	private static final String  PREFS_FILE = "com.brivetra.saadlimbi.Audioplayer_1610108887_91dbd05453.PlaylistManager";
	private final static String  PREFS_STATUS = "STATUS";

	/**
	 * Static so the loaded or expanded playlist outlives each IntentService instance, which stops
	 * itself once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The status, loader, expander and cancelled fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the IntentService worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for this service instance, so every later load or expand it
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audioplayer_1610108887_91dbd05453_PlaylistManager()
	{
		super(Audioplayer_1610108887_91dbd05453_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left running while status is SAVING, because savePlaylist reuses the loader
	 * field to write the file.
	 */
	@Override
	public void onDestroy()
	{
		// Unless we are currently saving, cancel any ongoing load
		if (status!=PlaylistStatus.SAVING && loader!=null &&
			(loader.state == Playlist.PlaylistLoader.LoadState.STARTED
			|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Don't continue expanding a playlist in the background.
		if (expander!=null &&
			(expander.state == Playlist.PlaylistExpander.ExpandState.STARTED
			|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand that
	 * onHandleIntent is still running. The cancel intent is still queued afterwards and does
	 * nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel any ongoing load or expand operation
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader!=null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander!=null)
			{
				expander.cancel();
			}

			// Stopping the service also runs onDestroy, which repeats the cancellation for any
			// loader or expander still running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles incoming Intents to this {@link Audioplayer_1610108887_91dbd05453_PlaylistManager}.
	 *
	 * Possible incoming actions:
	 * [1]<b>ACTION_LOAD</b> -
	 * to load a Playlist from local Storage. <br />The incoming Intent should also include extra
	 * String
	 * {@link Audioplayer_1610108887_91dbd05453_PlaylistManager#EXTRA_FILENAME} that is used to
	 * designate the name of the playlist file<br /><b>[2]
	 * ACTION_EXPAND</b> - to
	 * expand an internal Playlist. For this a playlist must be already loaded. The
	 * incoming Intent should then include several extra int values
	 * {@link Audioplayer_1610108887_91dbd05453_PlaylistManager}:<ul><li>EXTRA_FILES_RES_ID int
	 * providing the resource id for the list of file names to be expanded<li>
	 * EXTRA_TITLES_RES_ID int
	 * providing the resource id for the list of file titles<li> <li>EXTRA_DESCRIPTIONS_RES_ID
	 * int providing the resource id for the list of file descriptions<li> and
	 * <li>EXTRA_TRACK_TYPES_RES_ID int providing the resource id for the list of file track
	 * types.</ul><br /> If an additional
	 * EXTRA_FILENAME File name is provided and EXTRA_SAVE_AFTER_EXPANDING is set, the expanded
	 * Playlist is also saved to file.
	 *
	 * <b>[3] ACTION_SAVE</b> -
	 * to save a Playlist to file. The incoming Intent should also include extra String
	 * {@link Audioplayer_1610108887_91dbd05453_PlaylistManager#EXTRA_FILENAME} to designate the
	 * name of the playlist file.<b>[4]
	 * ACTION_CANCEL</b> - to
	 * cancel any pending Loading or Expanding operation.
	 *
	 * @param intent Incoming Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// [1]: Loads a Playlist from file. Must be called before expanding the Playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max age given, the default is one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms. createLoadIntent always passes 0, which disables the age check.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING. With a null filename
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns. A cancelled load is
					// reported as CANCELLED_LOADING and currentPlaylist keeps its previous value.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Signal that the playlist has been loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when a load succeeds and was not
						// cancelled.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(BROADCASTEXTRA_FILENAME, filename);
						broadcastIntent.putExtra(BROADCASTEXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Playlist could not be loaded: signal listeners
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist (NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING after a failed load) so listeners can tell why
						// nothing was loaded.
						broadcastIntent.putExtra(BROADCASTEXTRA_STATUS, status.name());
						broadcastIntent.putExtra(BROADCASTEXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// [2]: Expands the 'seed' Playlist that has already been loaded into
				// currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// Copied into a local so the whole expansion works on one seed even if
				// setCurrentPlaylist is called meanwhile.
				Playlist seedPlaylist = currentPlaylist;

				if (seedPlaylist != null)
				{
					final String seedPlaylistId = seedPlaylist.id;
					final Resources resources = getResources();

					// A missing resource id extra defaults to 0, which is never a valid resource
					// id; getStringArray then throws Resources.NotFoundException.
					final int fileResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist later rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
					}
					else if (resources != null)
					{
						expander =
							new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
						final String[] fileStrings = resources.getStringArray(fileResId);
						final String[] titleStrings =
							resources.getStringArray(titleResId);
						final String[] descriptionStrings =
							resources.getStringArray(descriptionResId);
						final String[] trackTypeStrings =
							resources.getStringArray(trackTypeResId);

						// The expanded playlist keeps the seed's play mode, repeat mode,
						// current index and position.
						expander.playMode = seedPlaylist.playMode;
						expander.repeatMode = seedPlaylist.repeatMode;
						expander.currentIndex = seedPlaylist.currentIndex;
						expander.currentPosition = seedPlaylist.currentPosition;

						playlist = expander.addTracks(
							fileStrings, titleStrings, descriptionStrings, trackTypeStrings)
							.toPlaylist();
					}

					// The expander may have been cancelled from the main thread while addTracks
					// was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the seed playlist, before currentPlaylist is replaced by
							// the expanded one.
							AudioService.onPlaylistExpanded(seedPlaylist);

							// Signal that the playlist has been expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent
								.putExtra(BROADCASTEXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

							// Saving happens after EXPANDED has been broadcast, so the status then
							// moves on to SAVED or ERROR_SAVING.
							if (save)
							{
								savePlaylist(playlist, filename);
							}
						}
						// A request cancelled before expanding has been reported above.
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, seedPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// [3]: Called externally to save a playlist to file
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// [4]: Does nothing: see onStartCommand
			}
		}
	}

	/**
	 * Method loads a Playlist from file.
	 *
	 * @param filename     Name of the playlist file to load
	 * @param maxAgeMillis Maximum staleness age
	 * @return Playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try
		{
			// The time is taken before reading the file, so the file's age does not include
			// the time spent loading it.
			final long timeNow = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or FAILED load leaves the status at LOADING and returns null.
			if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
			{
				final long age = timeNow - loader.timestamp;
				// A max age of 0 or less disables the check. A timestamp in the future gives a
				// negative age and counts as stale. Example: a max age of 86,400,000 and a
				// file written 90,000,000 ms ago gives STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					playlist = new Playlist(loader, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Method saves a Playlist to file.
	 *
	 * @param playlist The Playlist to save
	 * @param filename Name under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// onDestroy sees this save-side loader, and the SAVING status keeps onDestroy from
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Reached only when save threw.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Method signals to external listeners that a Playlist has been saved to file.
	 *
	 * @param filename The name under which the Playlist has been saved
	 */
	private void broadcastSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCASTEXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Method signals to external listeners that an error has occurred during any of the
	 * PlaylistManager's operations.
	 *
	 * @param filename File the error applies to (if any)
	 * @param playlistId Id of the Playlist the error applies to (if any)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so listeners receive the reason for the
		// error.
		broadcastIntent.putExtra(BROADCASTEXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(BROADCASTEXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(BROADCASTEXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Method sets the internal status and persists it to shared preferences.
	 *
	 * @param status PlaylistStatus to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The status is persisted so other components can query it through readStatus without a
		// reference to this service.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}


	/**
	 * Method saves a Playlist status to shared preferences.
	 *
	 * @param key         The key of the shared preferences entry
	 * @param playlistStatus Status to be saved
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously on the worker thread, so the new status is stored
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Method to read the Playlist status from shared preferences.
	 *
	 * @param c Context to use for the Shared Preferences query
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			playlistStatus =
				PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* ### Convenience Methods ### */
	/**
	 * Method creates a PlaylistManager Intent to load a Playlist from file
	 *
	 * @param c        Non-null Context
	 * @param filename Name of the playlist file to be loaded
	 * @return Intent
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		final Intent loadIntent =
			new Intent(ACTION_LOAD, null, c, Audioplayer_1610108887_91dbd05453_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any saved playlist loads regardless of
		// age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
