package zenvilio.ozuna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
