package zenvilio.ozuna;

/**
 * A Shoutcast server's statistics for a live stream, as its /7.html page gives them:
 * "current,status,peak,max,unique,bitrate,song title".
 */
class StreamStats
{
	private static final StreamStats NONE = new StreamStats();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String summary = "";

	static StreamStats none()
	{
		return NONE;
	}

	/**
	 * The song playing now.
	 */
	String summary()
	{
		return summary;
	}

	/**
	 * Reads the page; null when it holds no statistics.
	 */
	static StreamStats parse(String page)
	{
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 6)
			return null;
		try
		{
			StreamStats stats = new StreamStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.summary = fields.length > 6 ? fields[6].trim() : "";
			return stats;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
