package id.norlavan.jaipongoffline;

final class Audio216043$16 implements RemoteInfoTask.ResultListener {
	final Audio216043 this$0;
	final AudioItem track;
	
	Audio216043$16 (Audio216043 activity, AudioItem item) {
		this$0 = activity;
		track = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		Audio216043.access$3300(this$0, track, result);
	}
	
	@Override
	public final void onPathChanged(String text, int code) {
		// Only codes -3 and -1 record the text; any other code is ignored.
		if ((code == -3) || (code == -1)) {
			// Kept on the activity so the last failing page text remains available after this
			// callback returns.
			this$0.lastBadHtml = text;
		}
	}
}
