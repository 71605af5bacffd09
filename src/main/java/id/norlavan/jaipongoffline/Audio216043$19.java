package id.norlavan.jaipongoffline;

import android.widget.Toast;

final class Audio216043$19 implements Runnable {
	final Audio216043 this$0;
	
	Audio216043$19 (Audio216043 activity) {
		this$0 = activity;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The value 1 is passed as the Toast duration, which matches Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
