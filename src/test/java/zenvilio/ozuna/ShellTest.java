/*
 * Checks the app shell around the audio screens: the application object and its analytics flag,
 * the about screen, one screen's about and preferences menu entries, the preferences host and
 * AspectRatioImageView's measuring. Each test builds its own activity; only the menu test provides
 * Host's services, and it releases them and destroys its screen itself.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest
{
	@Test
	public void applicationStartsWithItsStandIns()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		assertNotNull(AndromoApplication.getAppContext());
		// Switching the application's flag switches Analytics.isEnabled with it, in both
		// directions.
		AndromoApplication.setAnalyticsEnabled(true);
		assertTrue(Analytics.isEnabled());
		AndromoApplication.setAnalyticsEnabled(false);
		assertEquals(false, Analytics.isEnabled());
	}

	@Test
	public void aboutShowsVersionAndFollowsTheAnalyticsFlag()
	{
		AndromoApplication.setAnalyticsEnabled(true);
		// Built after the flag is set, so the analytics notice shows.
		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("About Ozuna", about.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

		AndromoApplication.setAnalyticsEnabled(false);
		// A fresh about screen is built after the flag is turned off, and its notice is gone.
		about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void screensOptionsMenuOpensAboutAndPreferences()
	{
		Host.provideServices();
		// Host's services must be in place before the audio screen starts, and are released after
		// it is destroyed.
		org.robolectric.android.controller.ActivityController<Audio599862> controller = Robolectric.buildActivity(Audio599862.class).setup();
		Audio599862 screen = controller.get();
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(R.id.menu_preferences));
		assertEquals(AndromoPreferencesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		Host.releaseServices();
	}

	@Test
	public void preferencesHostShowsTheFragment()
	{
		AndromoPreferencesActivity host = Robolectric.buildActivity(AndromoPreferencesActivity.class).setup().get();
		// The preferences fragment fills the activity's content view.
		assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsRatio()
	{
		AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		// Matching width: an exact width of 300 and a 200 by 100 image, a ratio of 2 to 1, give a
		// height of 150.
		AspectRatioImageView width = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionToMatch, "width").build());
		width.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		width.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView both = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionToMatch, "width|height").build());
		both.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		// Matching both within at most 300 by 200: a 100 by 50 image fills the 300 width, and its
		// 150 height stays under 200.
		both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}
}
