package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599962$19 implements Runnable
{
    final Audio599962 outer;

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio599962$19(Audio599962 activity)
    {
        this.outer = activity;
    }
}
