package zenvilio.ozuna;

import android.widget.Toast;

final class Audio600040$19 implements Runnable {

	final Audio600040 outer;

	Audio600040$19(Audio600040 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
