package zenvilio.ozuna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
class Blinker
{
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	Blinker(final Runnable runnable)
	{
		blink = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(blink, INTERVAL_MS);
		}
	}

	void stop()
	{
		running = false;
		handler.removeCallbacks(blink);
	}
}
