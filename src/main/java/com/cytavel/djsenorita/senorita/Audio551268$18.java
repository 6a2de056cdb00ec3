package com.cytavel.djsenorita.senorita;

final class Audio551268$18
        implements Runnable {

    Audio551268$18(Audio551268 audio551268, com.cytavel.djsenorita.senorita.AudioItem item1) {
        this$0 = audio551268;
        item = item1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Same display as a track-info result, but only title and description come from the item.
        Audio551268.clearTrackInfo(this$0);
        Audio551268.prepareTrackInfoDialog(this$0);
        this$0.trackTitle = item.title;
        // No track info is available here, so these fields stay empty.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio551268.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio551268 this$0;
    final com.cytavel.djsenorita.senorita.AudioItem item;
}
