package com.cytavel.djsenorita.senorita;

/**
 * Forwards a metadata result for the captured item to Audio551263.
 */
final class Audio551263$16 implements MetadataFetchTask.ResolveListener {
	final com.cytavel.djsenorita.senorita.Audio551263 outer;
	final AudioItem item;
	
	Audio551263$16(final com.cytavel.djsenorita.senorita.Audio551263 this$0, final AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onResolved(MetadataInfo metadata) {
		com.cytavel.djsenorita.senorita.Audio551263.access$2900(outer, item, metadata);
	}
	
	@Override
	public final void onStatus(String user, int id) {
		// Only ids -3 and -1 record the user. Other statuses are ignored.
		if ((id == -3) || (id == -1)) {
			outer.resolvedUser = user;
		}
	}
}
