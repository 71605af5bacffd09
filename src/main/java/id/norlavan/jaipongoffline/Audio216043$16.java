package id.norlavan.jaipongoffline;

final class Audio216043$16 implements RemoteInfoTask.ResultListener {
	final Audio216043 this$0;
	final AudioItem track;
	
	Audio216043$16 (Audio216043 activity, AudioItem item) {
		this$0 = activity;
		track = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata result) {
		this$0.showTrackInfo(track, result);
	}
	
	@Override
	public final void onResponse(String text, int code) {
		// Only codes -3 and -1 record the text; any other code is ignored.
		if ((code == -3) || (code == -1)) {
			// Kept on the activity so the last failing stream uri remains available after this
			// callback returns.
			this$0.lastBadHtml = text;
		}
	}
}
