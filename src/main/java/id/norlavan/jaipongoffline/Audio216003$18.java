package id.norlavan.jaipongoffline;

/**
 * Shows track info with only the item's own title and description when no lookup result is used.
 */
final class Audio216003$18
	implements java.lang.Runnable
{

	@Override
	public final void run()
	{
		// Same steps as the lookup callback, but refreshTrackInfoView runs before the fields are set.
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio216003 activity;
	final AudioItem item;

	Audio216003$18(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
