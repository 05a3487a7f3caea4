package zenvilio.ozuna;

import android.content.Context;

/**
 * Stand-in for the ad service: an outside service that is not part of this app. It loads and
 * shows no ads; it only lets the screens run.
 */
final class AdManager
{
	static void initialize(Context context)
	{
	}
}
