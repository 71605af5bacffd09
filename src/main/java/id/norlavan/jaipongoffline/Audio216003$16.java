package id.norlavan.jaipongoffline;

final class Audio216003$16
	implements id.norlavan.jaipongoffline.RemoteInfoTask.ResultListener
{

	@Override
	public final void onResponse(java.lang.String s, int i)
	{
		// Only result codes -3 and -1 keep the stream uri they name as lastHtml; all other codes are
		// ignored.
		if (i == -3 || i == -1)
		{
			activity.lastHtml = s;
			return;
		} else
		{
			return;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		// Metadata is passed with the item this listener was created for.
		activity.showTrackInfo(item, streammetadata);
	}

	final Audio216003 activity;
	final AudioItem item;

	Audio216003$16(Audio216003 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
}
