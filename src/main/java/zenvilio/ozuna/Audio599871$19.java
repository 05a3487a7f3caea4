package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599871$19 implements Runnable {
  final Audio599871 activity;

  Audio599871$19(Audio599871 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // The track-info fields are left unchanged and no info dialog is shown. Only the toast reports
    // the failure.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
