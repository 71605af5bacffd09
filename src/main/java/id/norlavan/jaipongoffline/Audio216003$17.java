package id.norlavan.jaipongoffline;

final class Audio216003$17
	implements id.norlavan.jaipongoffline.TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dismisses dialog 3 before showing the track info dialog 2.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year empty.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never fills the Shoutcast field.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		// showingTrackInfo is set before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}

	final Audio216003 activity;
	final AudioItem item;

	Audio216003$17(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
