package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599862$19 implements Runnable
{
	final Audio599862 activity;

	Audio599862$19(final Audio599862 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Reports failure with a toast; no info dialog opens.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
