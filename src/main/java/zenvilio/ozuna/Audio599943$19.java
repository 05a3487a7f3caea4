package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599943$19 implements Runnable {
  final Audio599943 this$0;

  Audio599943$19(Audio599943 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    // Removes dialog 3 before the toast so it is not left open after the failure.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
