package zenvilio.ozuna;

import java.util.Locale;

final class TimeFormat
{
	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on; negative times show as 0:00.
	 */
	static String format(int milliseconds)
	{
		int seconds = Math.max(milliseconds, 0) / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
