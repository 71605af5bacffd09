package id.norlavan.jaipongoffline;

/**
 * Fills in the track info fields for one item and then swaps dialog 3 for dialog 2.
 */
final class Audio216005$17 implements TrackInfoCallback 
{
	final Audio216005 stream;
	final AudioItem item;
	Audio216005$17(Audio216005 stream, AudioItem item) 
	{
		super();
		this.stream = stream;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		stream.removeDialog(3);
		stream.stopBlinking();
		stream.trackInfoTitle = item.title;
		// When trackInfo is null, the text fields are blanked so no values from an earlier track
		// remain on screen.
		if (trackInfo != null) {
			stream.trackInfoArtist = trackInfo.artist;
			stream.trackInfoAlbum = trackInfo.album;
			stream.trackInfoYear = trackInfo.year;
		} else {
			stream.trackInfoArtist = "";
			stream.trackInfoAlbum = "";
			stream.trackInfoYear = "";
		}
		stream.trackInfoShoutcast = "";
		stream.trackInfoDescription = item.description;
		stream.updateTrackInfoDisplay();
		stream.showingTrackInfo = true;
		stream.refreshTrackInfoView();
		stream.showDialog(2);
	}
}
