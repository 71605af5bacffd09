/*
 * Runnable run when a track info lookup fails: dialog 3 goes away and the unable_to_get_track_info
 * text appears as a long toast.
 */
package id.norlavan.jaipongoffline;

import android.widget.Toast;

final class Audio216043ShowTrackInfoError implements Runnable {
	final Audio216043 activity;
	
	Audio216043ShowTrackInfoError (Audio216043 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
