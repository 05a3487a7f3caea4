package zenvilio.ozuna;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle and a repeat mode. Its id is
 * "Folder/name": the folder is where its asset tracks live under assets/. A track whose type is
 * "playlist" names an M3U file (an asset or an http URL) that PlaylistExpander turns into tracks.
 */
class Playlist
{
	enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum AdvanceReason { MANUAL, TRACK_ENDED }

	enum LoadMode { AUTOMATIC }

	static final String TYPE_PLAYLIST = "playlist";

	/** The metadata fields that a playlist, its expander and its file carry alike. */
	private static final String[] METADATA = { "name", "title", "description", "artwork", "author", "imageUrl",
		"website", "language", "category", "genre", "creator", "info", "annotation", "image", "version" };

	String id;
	String folder;
	String source = "";
	String name, title, description, artwork, author, imageUrl, website, language, category, genre, creator, info,
		annotation, image, version;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items)
	{
		this.id = id != null ? id : "";
		this.folder = this.id.indexOf('/') > 0 ? this.id.substring(0, this.id.indexOf('/')) : "";
		this.items = new ArrayList<AudioItem>(items);
	}

	int size()
	{
		return items.size();
	}

	boolean isValid(int index)
	{
		return index >= 0 && index < items.size();
	}

	AudioItem itemAt(int index)
	{
		return isValid(index) ? items.get(index) : null;
	}

	String urlAt(int index)
	{
		return isValid(index) ? items.get(index).url : null;
	}

	int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).url.equals(url))
				return i;
		return -1;
	}

	int currentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = isValid(index) ? index : -1;
	}

	boolean isCurrentIndex(int index)
	{
		return currentIndex != -1 && currentIndex == index;
	}

	AudioItem currentItem()
	{
		return itemAt(currentIndex);
	}

	/**
	 * The same object.
	 */
	boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * The same list: the same id and the same tracks, in any order.
	 */
	boolean isSameAs(Playlist other)
	{
		return other != null && id.equals(other.id) && sharesTracksWith(other);
	}

	boolean sharesTracksWith(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (AudioItem item : items)
			if (other.indexOfUrl(item.url) == -1)
				return false;
		return true;
	}

	/**
	 * Puts the tracks in a random order; the current track, if any, stays current and comes first.
	 */
	void shuffle()
	{
		AudioItem current = currentItem();
		Collections.shuffle(items);
		if (current != null)
		{
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK repeats it; past the last track ALL_TRACKS
	 * and a manual step start again at the first, otherwise the index becomes -1 (the end).
	 */
	void advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;
		else if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL)
			currentIndex = 0;
		else
			currentIndex = -1;
	}

	/**
	 * Moves to the previous track; before the first, ALL_TRACKS goes to the last and otherwise the
	 * first stays.
	 */
	void previous()
	{
		if (items.isEmpty())
			currentIndex = -1;
		else if (currentIndex > 0)
			currentIndex--;
		else
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
	}

	/**
	 * Whether the resource arrays hold a track of type "playlist", which only the expander turns into
	 * tracks.
	 */
	static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
				return true;
		return false;
	}

	private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types)
	{
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++)
			tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
		return tracks;
	}

	private static String at(String[] array, int index)
	{
		return array != null && index < array.length ? array[index] : "";
	}

	private static void copyMetadata(Object from, Object to)
	{
		try
		{
			for (String name : METADATA)
				to.getClass().getDeclaredField(name).set(to, from.getClass().getDeclaredField(name).get(from));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a playlist straight from the resource arrays, one track an entry.
	 */
	static class PlaylistBuilder
	{
		String key;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String source = "";
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistBuilder(Context context)
		{
		}

		PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			tracks.addAll(tracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
			return this;
		}

		Playlist build()
		{
			Playlist playlist = new Playlist(key, tracks);
			playlist.loadMode = loadMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			playlist.source = source;
			return playlist;
		}
	}

	/**
	 * A playlist saved in the app's files as JSON, with the time it was saved.
	 */
	static class PlaylistFile
	{
		enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile FileState state = FileState.IDLE;
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistFile()
		{
		}

		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		boolean hasFailed()
		{
			return state == FileState.FAILED;
		}

		boolean isReading()
		{
			return state == FileState.READING;
		}

		boolean isWriting()
		{
			return state == FileState.WRITING;
		}

		private void finish(FileState end)
		{
			if (state != FileState.CANCELLED)
				state = end;
		}

		/**
		 * Reads the file; throws FileNotFoundException when there is none. A file that is not a
		 * playlist leaves the state FAILED.
		 */
		void read(Context context, String filename) throws IOException
		{
			state = FileState.READING;
			StringBuilder text = new StringBuilder();
			InputStream in = context.openFileInput(filename);
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for (String line; (line = reader.readLine()) != null && !isCancelled(); )
					text.append(line).append('\n');
			}
			finally
			{
				in.close();
			}
			try
			{
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				finish(FileState.DONE);
			}
			catch (JSONException e)
			{
				finish(FileState.FAILED);
			}
		}

		Playlist toPlaylist(Context context) throws IOException
		{
			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
						track.optString("description"), track.optString("type"));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					items.add(item);
				}
				Playlist playlist = new Playlist(json.getString("id"), items);
				playlist.source = json.optString("source");
				playlist.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
				playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				for (String name : METADATA)
					if (json.has(name))
						Playlist.class.getDeclaredField(name).set(playlist, json.getString(name));
				return playlist;
			}
			catch (JSONException | ReflectiveOperationException | IllegalArgumentException e)
			{
				throw new IOException("Not a playlist file", e);
			}
		}

		void write(Context context, String filename) throws IOException
		{
			state = FileState.WRITING;
			try
			{
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("source", playlist.source);
				json.put("playlistMode", playlist.playlistMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				for (String name : METADATA)
					json.put(name, Playlist.class.getDeclaredField(name).get(playlist));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
						.put("type", item.type).put("artist", item.artist).put("album", item.album).put("year", item.year));
				json.put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				finish(FileState.DONE);
			}
			catch (JSONException | ReflectiveOperationException e)
			{
				finish(FileState.FAILED);
				throw new IOException(e);
			}
		}
	}

	/**
	 * Turns the resource arrays into tracks, reading each "playlist" entry's M3U file into the tracks
	 * it lists. build() runs on the caller's thread; cancel() from another thread stops it.
	 */
	static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, CANCELLED }

		String name, title, description, artwork, author, imageUrl, website, language, category, genre, creator, info,
			annotation, image, version;
		private final String id;
		private volatile State state = State.PENDING;
		private List<AudioItem> entries = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			entries = tracks(files, titles, descriptions, types);
			return this;
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		boolean isPending()
		{
			return state == State.PENDING;
		}

		boolean isRunning()
		{
			return state == State.RUNNING;
		}

		/**
		 * The expanded playlist, or null when it was cancelled or an M3U file could not be read.
		 */
		Playlist build()
		{
			if (isCancelled())
				return null;
			state = State.RUNNING;
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>());
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try
			{
				for (AudioItem entry : entries)
				{
					if (isCancelled())
						return null;
					if (TYPE_PLAYLIST.equals(entry.type))
						tracks.addAll(readM3u(entry, playlist.folder));
					else
						tracks.add(entry);
				}
			}
			catch (IOException e)
			{
				if (!isCancelled())
					state = State.DONE;
				return null;
			}
			Playlist expanded = new Playlist(id, tracks);
			copyMetadata(this, expanded);
			if (!isCancelled())
				state = State.DONE;
			return isCancelled() ? null : expanded;
		}

		private List<AudioItem> readM3u(AudioItem entry, String folder) throws IOException
		{
			InputStream in = entry.isRemote() ? new URL(entry.url).openStream()
				: AndromoApplication.getAppContext().getAssets().open(folder.length() > 0 ? folder + "/" + entry.url : entry.url);
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String trackTitle = "";
				for (String line; (line = reader.readLine()) != null && !isCancelled(); )
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
						trackTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : "";
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						tracks.add(new AudioItem(line, trackTitle, entry.description, ""));
						trackTitle = "";
					}
				}
			}
			finally
			{
				in.close();
			}
			return tracks;
		}
	}
}
