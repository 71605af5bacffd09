package id.norlavan.jaipongoffline;

final class Audio216043$17 implements TrackInfoCallback {
	final Audio216043 this$0;
	final AudioItem track;
	
	Audio216043$17 (Audio216043 activity, AudioItem item) {
		this$0 = activity;
		track = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio216043.access$5300(this$0);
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
		Audio216043.access$5100(this$0);
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		Audio216043.access$5500(this$0);
		this$0.showDialog(2);
	}
}
