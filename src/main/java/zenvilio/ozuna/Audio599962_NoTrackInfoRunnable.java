/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, leaving the track fields
 * unchanged.
 */
package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599962_NoTrackInfoRunnable implements Runnable
{
    final Audio599962 outer;

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio599962_NoTrackInfoRunnable(Audio599962 activity)
    {
        this.outer = activity;
    }
}
