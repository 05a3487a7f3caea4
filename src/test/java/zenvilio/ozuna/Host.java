package zenvilio.ozuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the services the app starts: runs each started IntentService's work
 * on the test thread and delivers what it broadcasts.
 */
final class Host
{
	static AudioService audioService;
	static AudioCacheService cacheService;

	/** Creates the player and the cache service, which the screens bind. */
	static void provideServices()
	{
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent audio = new Intent(AudioService.ACTION_START, null, RuntimeEnvironment.getApplication(), AudioService.class);
		application.setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), audioService.onBind(audio));
		Intent cache = new Intent(AudioCacheService.ACTION_START, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		application.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
	}

	/** Ends the services, as the system does when the screen has gone, so that later tests meet none of their receivers. */
	static void releaseServices()
	{
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Runs the started IntentServices; returns the other started intents. */
	static List<Intent> runStartedServices() throws Exception
	{
		List<Intent> others = new ArrayList<Intent>();
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			Class<?> type = Class.forName(started.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
			{
				IntentService service = (IntentService) Robolectric.buildService((Class<? extends Service>) type, started).create().get();
				// A cancel acts as it arrives, in onStartCommand; other work runs in onHandleIntent.
				if (started.getAction() != null && started.getAction().endsWith(".CANCEL"))
					service.onStartCommand(started, 0, 1);
				else
				{
					Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, started);
				}
			}
			else
				others.add(started);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return others;
	}
}
