package com.cytavel.djsenorita.senorita;

final class Audio551266$16 implements MetadataFetchTask.ResolveListener {
    final Audio551266 outer;
    final AudioItem item;

    Audio551266$16(Audio551266 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataResolved(TrackMetadata metadata) {
        Audio551266.access$2900(outer, item, metadata);
    }

    @Override
    public final void onResolveError(String error, int status) {
        // The error text is kept in lastHtml only for status -3 or -1. Other failures leave it
        // unchanged.
        if (status == -3 || status == -1) outer.lastHtml = error;
    }
}
