package zenvilio.ozuna;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * The user's network settings: whether played tracks are kept in the download cache, and whether
 * the tracks of a list are downloaded ahead; and whether the device is on Wi-Fi.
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

	/**
	 * Whether the device is on Wi-Fi now.
	 */
	static boolean isWifi()
	{
		NetworkInfo network = NetworkUtils.activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
