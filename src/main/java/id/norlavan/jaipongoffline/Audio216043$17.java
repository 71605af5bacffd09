package id.norlavan.jaipongoffline;

final class Audio216043$17 implements TrackInfoCallback {
	final Audio216043 this$0;
	final AudioItem track;
	
	Audio216043$17 (Audio216043 activity, AudioItem item) {
		this$0 = activity;
		track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.trackInfoTitle = track.title;
		// A null info still opens the dialog, with artist, album and year blanked so values from
		// an earlier track do not show.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.updateTrackInfoDisplay();
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog(2);
	}
}
