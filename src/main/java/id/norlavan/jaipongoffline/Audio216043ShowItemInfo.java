/*
 * Runnable that shows dialog 2 for an item without its tags: after dialog 3 is removed, only the
 * title and description are taken from the item, and every other track info field is emptied.
 */
package id.norlavan.jaipongoffline;

final class Audio216043ShowItemInfo implements Runnable {
	final Audio216043 activity;
	final AudioItem track;
	
	Audio216043ShowItemInfo (Audio216043 activity, AudioItem item) {
		this.activity = activity;
		track = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.endTrackInfoLookup();
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
