/*
 * Runs ScreenJobsTest's tests under Robolectric against the Audio599954 screen and the number
 * "599954".
 */
package zenvilio.ozuna;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio599954Test extends ScreenJobsTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio599954.class;
	}

	@Override
	String number()
	{
		return "599954";
	}
}
