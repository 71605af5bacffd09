/*
 * Takes a stream info lookup's results for one item: metadata goes with that item to the
 * activity's showTrackInfo, while a status code can only set lastBadHtml.
 */
package id.norlavan.jaipongoffline;

final class Audio216005StreamInfoListener implements RemoteInfoTask.ResultListener 
{

	final Audio216005 activity;
	final AudioItem item;

	Audio216005StreamInfoListener(Audio216005 activity, AudioItem item) 
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) 
	{
		// The item is the one captured at construction.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onResponse(String uri, int responseCode) {
		// Only NOT_A_STATUS_PAGE and NO_PAGE keep the stream uri in lastBadHtml.
		if ((responseCode == RemoteInfoTask.NOT_A_STATUS_PAGE) || (responseCode == RemoteInfoTask.NO_PAGE)) {
			activity.lastBadHtml = uri;
		}
	}
}
