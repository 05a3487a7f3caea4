/*
 * Application subclass that installs multidex as soon as the base context attaches. On create it
 * stores the application context statically for getAppContext and setAnalyticsEnabled, then
 * initializes ads.
 */
package zenvilio.ozuna;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

/**
 * Main app class.
 */
public class AndromoApplication extends AirBopApplication
{
	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext()
	{
		return AndromoApplication.appContext;
	}

	/**
	 * Reads appContext, which stays null until onCreate has run.
	 */
	static void setAnalyticsEnabled(boolean enable)
	{
		if (enable)
			Analytics.enable();
		else
			Analytics.disable(appContext);
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Installs multidex support.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		resources = this.getResources();
		appContext = this.getApplicationContext();

		AdManager.initialize(this);
	}
}
