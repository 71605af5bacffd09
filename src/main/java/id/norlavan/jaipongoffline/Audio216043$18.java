package id.norlavan.jaipongoffline;

final class Audio216043$18 implements Runnable {
	final Audio216043 this$0;
	final AudioItem track;
	
	Audio216043$18 (Audio216043 activity, AudioItem item) {
		this$0 = activity;
		track = item;
	}
	
	@Override
	public final void run() {
		// Used when the info lookup does not produce a result; the dialog opens with only the
		// title and description of the track.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.updateTrackInfoDisplay();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
