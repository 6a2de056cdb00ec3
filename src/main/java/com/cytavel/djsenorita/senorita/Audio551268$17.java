package com.cytavel.djsenorita.senorita;

final class Audio551268$17
        implements com.cytavel.djsenorita.senorita.TrackInfoCallback {

    Audio551268$17(Audio551268 audio551268, com.cytavel.djsenorita.senorita.AudioItem item1) {
        this$0 = audio551268;
        item = item1;
    }

    @Override
    public final void onTrackInfo(com.cytavel.djsenorita.senorita.TrackInfo trackInfo) {
        this$0.removeDialog(3);
        // Cleared before filling so that no value from a previous track remains.
        Audio551268.clearTrackInfo(this$0);
        this$0.trackTitle = item.title;
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always empty for a track opened from an item.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio551268.refreshTrackInfoViews(this$0);
        // Set before the dialog is shown.
        this$0.showingTrackInfo = true;
        Audio551268.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    final Audio551268 this$0;
    final com.cytavel.djsenorita.senorita.AudioItem item;
}
