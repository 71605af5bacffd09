/*
 * Runnable that opens the track info dialog for an audio item using only the item's title and
 * description, with the artist, album, year and shoutcast fields cleared, after it dismisses the
 * progress dialog and stops the blinking.
 */
package id.norlavan.jaipongoffline;

final class Audio216003ShowItemInfo
	implements Runnable
{

	@Override
	public final void run()
	{
		// Same steps as the lookup callback, but endTrackInfoLookup runs before the fields are set.
		activity.removeDialog(Audio216003.DIALOG_GETTING_TRACK_INFO);
		activity.stopBlinking();
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio216003.DIALOG_TRACK_INFO);
	}

	final Audio216003 activity;
	final AudioItem item;

	/**
	 * Only holds the activity and item; nothing is read until run executes.
	 */
	Audio216003ShowItemInfo(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
