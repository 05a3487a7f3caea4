/*
 * Runs ScreenJobsTest's tests under Robolectric against the Audio599937 screen and the number
 * "599937".
 */
package zenvilio.ozuna;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio599937Test extends ScreenJobsTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio599937.class;
	}

	@Override
	String number()
	{
		return "599937";
	}
}
