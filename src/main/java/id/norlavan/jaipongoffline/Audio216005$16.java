package id.norlavan.jaipongoffline;

/**
 * Listener for a metadata fetch for one item, forwarding results to the owning Audio216005.
 */
final class Audio216005$16 implements RemoteInfoTask.ResultListener 
{

	final Audio216005 stream;
	final AudioItem item;

	Audio216005$16(Audio216005 stream, AudioItem item) 
	{
		super();
		this.stream = stream;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) 
	{
		stream.showTrackInfo(item, metadata);
	}

	@Override
	public final void onResponse(String currentMetadata, int responseCode) {
		// Only response codes -3 and -1 keep the stream uri in lastBadHtml.
		if ((responseCode == -3) || (responseCode == -1)) {
			stream.lastBadHtml = currentMetadata;
		}
	}
}
