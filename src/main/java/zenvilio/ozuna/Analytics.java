package zenvilio.ozuna;

import android.content.Context;

/**
 * The app's analytics switch. The tracking service behind it is the stand-in AnalyticsTracker.
 */
final class Analytics
{
	private static volatile boolean enabled;

	static void enable()
	{
		enabled = true;
		AnalyticsTracker.start();
	}

	static void disable(Context context)
	{
		enabled = false;
		AnalyticsTracker.stop(context);
	}

	static boolean isEnabled()
	{
		return enabled;
	}
}
