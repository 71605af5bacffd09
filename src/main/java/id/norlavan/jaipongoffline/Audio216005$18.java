package id.norlavan.jaipongoffline;

/**
 * Fallback that shows only the item's own title and description, with every other track field
 * blank.
 */
final class Audio216005$18 implements Runnable 
{
	final Audio216005 stream;
	final AudioItem item;
	Audio216005$18(Audio216005 stream, AudioItem item) 
	{
		super();
		this.stream = stream;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		stream.removeDialog(3);
		stream.stopBlinking();
		// The view is refreshed here before the fields are set, unlike the order in
		// Audio216005$17.
		stream.refreshTrackInfoView();
		stream.trackInfoTitle = item.title;
		stream.trackInfoArtist = "";
		stream.trackInfoAlbum = "";
		stream.trackInfoYear = "";
		stream.trackInfoShoutcast = "";
		stream.trackInfoDescription = item.description;
		stream.updateTrackInfoDisplay();
		stream.showingTrackInfo = true;
		stream.showDialog(2);
	}	
}
