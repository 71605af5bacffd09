package id.norlavan.jaipongoffline;

import android.widget.Toast;

/**
 * Failure path of a track info lookup for Audio216003.
 */
final class Audio216003ShowTrackInfoError
	implements Runnable
{

	@Override
	public final void run()
	{
		// Dismisses the progress dialog and shows a long toast instead of opening the track info
		// dialog.
		activity.removeDialog(Audio216003.DIALOG_GETTING_TRACK_INFO);
		// Blinking is not stopped here and the lookup is not ended.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio216003 activity;

	Audio216003ShowTrackInfoError(Audio216003 activity) {
		super();
		this.activity = activity;
	}
}
