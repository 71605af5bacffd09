/*
 * Handles a tag lookup for one item: it removes dialog 3, stops the blinking, fills the track info
 * fields and then shows dialog 2.
 */
package id.norlavan.jaipongoffline;

final class Audio216043TrackInfoCallback implements TrackInfoCallback {
	final Audio216043 activity;
	final AudioItem track;
	
	Audio216043TrackInfoCallback (Audio216043 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = track.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.endTrackInfoLookup();
		activity.showDialog(2);
	}
}
