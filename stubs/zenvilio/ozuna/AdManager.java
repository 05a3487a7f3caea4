package zenvilio.ozuna;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: an outside service that is not part of this app. It loads and
 * shows no ads; it only lets the screens run.
 */
final class AdManager
{
	static void initialize(Context context)
	{
	}

	/**
	 * Would show an ad in the screen's ad layout; leaves it empty.
	 */
	static void attach(Activity activity, LinearLayout adLayout)
	{
	}

	static void resume()
	{
	}
}
