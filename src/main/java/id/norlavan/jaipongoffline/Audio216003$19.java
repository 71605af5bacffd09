package id.norlavan.jaipongoffline;

import android.widget.Toast;

final class Audio216003$19
	implements java.lang.Runnable
{

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a long toast (duration 1) instead of opening the track info
		// dialog.
		activity.removeDialog(3);
		android.widget.Toast.makeText(activity, id.norlavan.jaipongoffline.R.string.unable_to_get_track_info, 1).show();
	}

	final Audio216003 activity;

	Audio216003$19(Audio216003 activity) {
		super();
		this.activity = activity;
	}
}
