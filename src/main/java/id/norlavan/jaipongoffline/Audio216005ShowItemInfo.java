/*
 * Runnable that shows dialog 2 for an item from its own title and description alone. It first
 * removes dialog 3 and stops the blinking, and leaves artist, album, year and shoutcast empty.
 */
package id.norlavan.jaipongoffline;

final class Audio216005ShowItemInfo implements Runnable 
{
	final Audio216005 activity;
	final AudioItem item;
	Audio216005ShowItemInfo(Audio216005 activity, AudioItem item) 
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		// The lookup is ended here before the fields are set, unlike the order in
		// Audio216005TrackInfoCallback.
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// Tag fields get blank strings rather than null.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
