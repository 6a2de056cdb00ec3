package com.cytavel.djsenorita.senorita;

final class Audio551268$16
        implements com.cytavel.djsenorita.senorita.MetadataFetchTask.TrackLoadListener {

    Audio551268$16(Audio551268 audio551268, com.cytavel.djsenorita.senorita.AudioItem item1) {
        this$0 = audio551268;
        item = item1;
    }

    @Override
    public final void onMetadataLoaded(com.cytavel.djsenorita.senorita.TrackMetadata trackMetadata) {
        // Passes the item captured when the listener was created, so the metadata is tied to the
        // item that requested it.
        Audio551268.onTrackInfoLoaded(this$0, item, trackMetadata);
    }

    @Override
    public final void onLoadError(String errMsg, int errType) {
        // Only the messages of error types -3 and -1 are kept
        if (errType == -3 || errType == -1) this$0.lastError = errMsg;
    }

    final Audio551268 this$0;
    final com.cytavel.djsenorita.senorita.AudioItem item;

}
