package zenvilio.ozuna;

import android.content.Context;

/**
 * Stand-in for the analytics service behind Analytics: an outside service that is not part of
 * this app. It sends nothing.
 */
final class AnalyticsTracker
{
	static void start()
	{
	}

	static void stop(Context context)
	{
	}
}
