package zenvilio.ozuna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they take the service from serviceRef.
 */
class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
