package com.brivetra.saadlimbi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the audio player: its tracks, play and repeat modes, and where playback stands.
 */
class Playlist
{
	final String id;
	final String title;
	int playMode;
	int repeatMode;
	int currentIndex;
	long currentPosition;
	final List<Track> tracks = new ArrayList<>();

	static final class Track
	{
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	private Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * The playlist that the loader has read. The context and the byte are not used here.
	 */
	Playlist(PlaylistLoader loader, Context context, byte unused)
	{
		this(loader.playlist.id, loader.playlist.title);
		playMode = loader.playlist.playMode;
		repeatMode = loader.playlist.repeatMode;
		currentIndex = loader.playlist.currentIndex;
		currentPosition = loader.playlist.currentPosition;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Reads and writes a playlist as an app's private file: the time it was saved, the
	 * playlist's fields, then its tracks.
	 */
	static class PlaylistLoader
	{
		enum LoadState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

		volatile LoadState state = LoadState.STARTED;
		// When the file was saved, in System.currentTimeMillis() time
		long timestamp;
		// The playlist read by load, or given to save
		Playlist playlist;

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the app's private file of the given name; stops when state turns CANCELLED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read; state is then FAILED
		 */
		void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = LoadState.RUNNING;
			try (DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(filename))))
			{
				timestamp = in.readLong();
				final Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.playMode = in.readInt();
				loaded.repeatMode = in.readInt();
				loaded.currentIndex = in.readInt();
				loaded.currentPosition = in.readLong();
				for (int count = in.readInt(); count > 0; count--)
				{
					if (isCancelled())
					{
						return;
					}
					loaded.tracks.add(
						new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
				state = LoadState.FINISHED;
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist to the app's private file of the given name.
		 */
		void save(Context context, String filename) throws IOException
		{
			timestamp = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				out.writeInt(playlist.playMode);
				out.writeInt(playlist.repeatMode);
				out.writeInt(playlist.currentIndex);
				out.writeLong(playlist.currentPosition);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks)
				{
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
			}
		}

		private static void writeString(DataOutputStream out, String s) throws IOException
		{
			out.writeUTF(s == null ? "" : s);
		}
	}

	/**
	 * Builds a playlist from the string arrays of the player's tracks.
	 */
	static class PlaylistExpander
	{
		enum ExpandState { STARTED, RUNNING, FINISHED, CANCELLED }

		volatile ExpandState state = ExpandState.STARTED;
		int playMode;
		int repeatMode;
		int currentIndex;
		long currentPosition;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds one track per file, with the title, description and track type of the same index
		 * (empty where an array is shorter); stops when cancelled.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			if (isCancelled())
			{
				return this;
			}
			state = ExpandState.RUNNING;
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled())
				{
					return this;
				}
				tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
			}
			state = ExpandState.FINISHED;
			return this;
		}

		private static String at(String[] strings, int i)
		{
			return i < strings.length ? strings[i] : "";
		}

		Playlist toPlaylist()
		{
			final Playlist playlist = new Playlist(id, title);
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			playlist.tracks.addAll(tracks);
			return playlist;
		}
	}
}
