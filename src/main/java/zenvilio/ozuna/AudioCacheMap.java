/*
 * Keeps per-URL cache records (saved flag, file path, download state, progress) in insertion order
 * and turns them into and out of a private JSON file. Every method that reads or changes the
 * records holds the map's monitor, so loader, saver and updater threads can share one instance.
 * The unsynchronized item helper creates records on demand; only locked methods and read, on a map
 * no other thread holds yet, call it. Status changes are also reported to an optional
 * StatusListener.
 */
package zenvilio.ozuna;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URL key; downloaded files live in the cache folder. A map file in the app's
 * files holds it as JSON. Its methods are synchronized: savers read it on their own threads.
 */
class AudioCacheMap
{
	interface FileDeleteListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * A shared map with no records and no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusListener statusListener;
	FileDeleteListener fileDeleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(FileDeleteListener fileDeleteListener)
	{
		this.fileDeleteListener = fileDeleteListener;
	}

	/**
	 * Returns the record for a key, inserting a blank CacheItem on first use, so every setter
	 * creates its key. Callers must already hold the lock.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
			items.put(key, item = new CacheItem());
		return item;
	}

	/**
	 * Locks both maps so neither changes during the copy. Keys present in both take the other
	 * map's record, and the same CacheItem objects then belong to both maps.
	 */
	synchronized void merge(AudioCacheMap other)
	{
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * An unknown key gets CacheItem.empty() and is not added, unlike the setters.
	 */
	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized boolean isCached(String key)
	{
		// False for an unknown key as well as for a record whose saved flag is off.
		return items.containsKey(key) && items.get(key).saved;
	}

	synchronized void setCached(String key, boolean cached)
	{
		item(key).saved = cached;
	}

	synchronized CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	void setStatus(String key, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			item(key).state = status;
		}
		// The listener runs after the lock is released, so its code never runs while holding this
		// map's monitor.
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	synchronized void setFilePath(String key, String path)
	{
		item(key).filePath = path;
	}

	/**
	 * The file of a key; a stored file path (not a key) resolves to itself, or into the cache folder
	 * when it is relative.
	 */
	synchronized String getFilePath(String key)
	{
		if (items.containsKey(key))
			return items.get(key).filePath;
		// Stored keys return their recorded path. Otherwise "/data/x.mp3" comes back unchanged and
		// "x.mp3" becomes the cache folder path plus "/x.mp3".
		return key.startsWith("/") ? key : getFolderPath() + "/" + key;
	}

	String getFolderPath()
	{
		return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A new file in the cache folder for the URL: its hash, then its file name.
	 */
	String createFilePath(String key)
	{
		// Takes the text after the last '/' and turns each character outside letters, digits, '.',
		// '_' and '-' into '_'. For example, ".../my song.mp3" becomes "my_song.mp3". The key's
		// hashCode in hex is put in front, so a hash of 255 gives "ff_my_song.mp3".
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getFolderPath() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
	}

	synchronized void write(Context context, String filename) throws IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// Each key maps to an object with saved, filePath, the state's enum name and
				// progress, which read parses back.
				json.put(entry.getKey(), new JSONObject().put("saved", item.saved).put("filePath", item.filePath)
					.put("state", item.state.name()).put("progress", item.progress));
			}
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Reads a map file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			// Copies the whole file in 8 KB chunks before parsing, since JSONObject needs the full
			// text.
			for (int n; (n = in.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		try
		{
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.saved = entry.optBoolean("saved");
				item.filePath = entry.optString("filePath");
				// A missing state defaults to NONE. An unknown name makes valueOf throw
				// IllegalArgumentException, which is reported below as an IOException like
				// malformed JSON.
				item.state = CacheItem.CacheState.valueOf(entry.optString("state", CacheItem.CacheState.NONE.name()));
				item.progress = entry.optInt("progress");
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Not a cache map file", e);
		}
	}
}
