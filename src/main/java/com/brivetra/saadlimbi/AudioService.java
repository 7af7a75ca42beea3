package com.brivetra.saadlimbi;

/**
 * The playback side of the playlists, as far as the PlaylistManager reaches it: it records the
 * playlist that playback is to use. No player beyond that.
 */
final class AudioService
{
	// The playlist that playback is to use, null while there is none
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	/**
	 * A playlist has been loaded: playback is to use it.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * The seed playlist has been expanded: playback lets go of it, since the PlaylistManager then
	 * holds the expanded playlist.
	 */
	static void onPlaylistExpanded(Playlist seed)
	{
		if (playlist == seed)
		{
			playlist = null;
		}
	}
}
