package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio599954Test
{
	@After
	public void tearDown()
	{
		Host.releaseServices();
	}

	@Test
	public void startsAndShowsItsTracks() throws Exception
	{
		Host.provideServices();
		Audio599954 screen = Robolectric.buildActivity(Audio599954.class).setup().get();
		Host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
	}
}
