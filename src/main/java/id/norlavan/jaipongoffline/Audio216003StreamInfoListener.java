package id.norlavan.jaipongoffline;

/**
 * Forwards the outcome of one item's stream info lookup to the owning Audio216003.
 */
final class Audio216003StreamInfoListener
	implements RemoteInfoTask.ResultListener
{

	@Override
	public final void onResponse(String uri, int code)
	{
		// Only NOT_A_STATUS_PAGE and NO_PAGE keep the stream uri they name as lastBadHtml; all other
		// codes are ignored.
		if (code == RemoteInfoTask.NOT_A_STATUS_PAGE || code == RemoteInfoTask.NO_PAGE)
		{
			// A later bad response replaces the uri kept from an earlier one.
			activity.lastBadHtml = uri;
			return;
		} else
		{
			return;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// Metadata is passed with the item this listener was created for.
		activity.showTrackInfo(item, metadata);
	}

	final Audio216003 activity;
	final AudioItem item;

	Audio216003StreamInfoListener(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
