/*
 * Receives the result of a track info lookup for an audio item. It copies the item's title and
 * description, plus any artist, album and year found, into the activity's track info fields. It
 * then ends the lookup and shows the track info dialog.
 */
package id.norlavan.jaipongoffline;

final class Audio216003TrackInfoCallback
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismisses the progress dialog before showing the track info dialog.
		activity.removeDialog(Audio216003.DIALOG_GETTING_TRACK_INFO);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null result means nothing was found, and the three fields become empty strings rather
		// than keeping the values of a previous item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		// showingTrackInfo is set before the dialog is shown.
		activity.showingTrackInfo = true;
		activity.endTrackInfoLookup();
		activity.showDialog(Audio216003.DIALOG_TRACK_INFO);
	}

	final Audio216003 activity;
	final AudioItem item;

	Audio216003TrackInfoCallback(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
