package zenvilio.ozuna;

final class Audio599862$16 implements Callback.DownloadListener
{
	final Audio599862 activity;
	final AudioItem audioItem;

	Audio599862$16(final Audio599862 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onShoutcastInfo(StreamStats info)
	{
		activity.showTrackInfo(audioItem, info);
	}

	/**
	 * Other error types are ignored, leaving any earlier errorMessage in place.
	 */
	@Override
	public final void onError(String message, int errorType)
	{
		// Only these error types keep the message.
		switch (errorType)
		{
			case -3:
				activity.lastBadHtml = message;
				break;

			case -1:
				activity.lastBadHtml = message;
				break;
		}
	}
}
