/*
 * Looks up the active network through the application context; isAvailable is true only when a
 * network exists and is connected.
 */
package zenvilio.ozuna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	static boolean isAvailable()
	{
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	static NetworkInfo activeNetwork()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
