package zenvilio.ozuna;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's network settings: whether played tracks are kept in the download cache, and whether
 * the tracks of a list are downloaded ahead.
 */
final class NetworkSettings
{
	private static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
	}

	static boolean cacheEnabled()
	{
		return preferences().getBoolean("cache_enabled", true);
	}

	static boolean downloadEnabled()
	{
		return preferences().getBoolean("download_enabled", false);
	}
}
