package id.norlavan.jaipongoffline;

/**
 * Forwards the outcome of one track's stream info lookup to the owning Audio216043.
 */
final class Audio216043StreamInfoListener implements RemoteInfoTask.ResultListener {
	final Audio216043 activity;
	final AudioItem track;
	
	Audio216043StreamInfoListener (Audio216043 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata result) {
		// The result is always paired with the track this listener was created for.
		activity.showTrackInfo(track, result);
	}
	
	@Override
	public final void onResponse(String text, int code) {
		// Only NOT_A_STATUS_PAGE and NO_PAGE record the text; any other code is ignored.
		if ((code == RemoteInfoTask.NOT_A_STATUS_PAGE) || (code == RemoteInfoTask.NO_PAGE)) {
			// Kept on the activity so the last failing stream uri remains available after this
			// callback returns.
			activity.lastBadHtml = text;
		}
	}
}
