package com.cytavel.djsenorita.senorita;

final class Audio551266$17
        implements TrackInfoCallback
{
    final Audio551266 outer;
    final AudioItem item;

    Audio551266$17(Audio551266 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed first. Dialog 2 is shown only after every field is filled and
        // trackInfoReady is set.
        outer.removeDialog(3);
        Audio551266.access$4500(outer);

        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio551266.access$4300(outer);

        outer.trackInfoReady = true;
        Audio551266.access$4700(outer);
        outer.showDialog(2);
    }
}
