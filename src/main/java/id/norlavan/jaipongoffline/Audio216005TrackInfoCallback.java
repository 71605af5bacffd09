/*
 * Fills the activity's track info fields from a tag lookup for one item, then shows dialog 2; the
 * title and description always come from the item, the tags from the lookup.
 */
package id.norlavan.jaipongoffline;

final class Audio216005TrackInfoCallback implements TrackInfoCallback 
{
	final Audio216005 activity;
	final AudioItem item;
	Audio216005TrackInfoCallback(Audio216005 activity, AudioItem item) 
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag lookups give no shoutcast text.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.endTrackInfoLookup();
		activity.showDialog(2);
	}
}
