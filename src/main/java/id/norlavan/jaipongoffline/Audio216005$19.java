package id.norlavan.jaipongoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio216005$19 implements Runnable 
{
	final Audio216005 stream;
	Audio216005$19(Audio216005 stream) 
	{
		super();
		this.stream = stream;
	}

	@Override
	public final void run() {
		stream.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(stream, R.string.unable_to_get_track_info, 1).
			show();
	}
}
