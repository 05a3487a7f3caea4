package zenvilio.ozuna;

final class Callback
{
	/**
	 * Answers a stream statistics lookup on the main thread.
	 */
	interface DownloadListener
	{
		void onShoutcastInfo(StreamStats stats);

		/**
		 * The lookup failed: code -1 is a page that holds no statistics, -3 an HTTP error page and -2
		 * no answer at all; the text is the stream's URL.
		 */
		void onError(String url, int code);
	}
}
