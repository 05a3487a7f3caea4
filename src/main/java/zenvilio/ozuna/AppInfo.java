package zenvilio.ozuna;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo
{
	/**
	 * The version name from the package's manifest, or "" when it can't be read.
	 */
	static String getVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
