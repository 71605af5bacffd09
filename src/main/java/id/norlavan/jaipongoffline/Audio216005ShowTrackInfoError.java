/*
 * Runnable for a failed track info lookup: it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package id.norlavan.jaipongoffline;

import android.widget.Toast;

final class Audio216005ShowTrackInfoError implements Runnable 
{
	final Audio216005 activity;
	Audio216005ShowTrackInfoError(Audio216005 activity) 
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
			show();
	}
}
