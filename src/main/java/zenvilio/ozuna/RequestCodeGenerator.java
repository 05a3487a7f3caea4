package zenvilio.ozuna;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodeGenerator
{
	/** Above the screens' fixed permission request codes. */
	private static final AtomicInteger last = new AtomicInteger(1000);

	/**
	 * A request code not handed out before in this process, for PendingIntents that must not match
	 * earlier ones.
	 */
	static int next()
	{
		return last.incrementAndGet();
	}
}
