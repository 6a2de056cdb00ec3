package com.cytavel.djsenorita.senorita;

final class Audio551266$18
        implements Runnable
{
    final Audio551266 outer;
    final AudioItem item;

    Audio551266$18(Audio551266 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // In this fallback, only the title and description come from the item. The other fields
        // are emptied before dialog 2 is shown.
        outer.removeDialog(3);
        Audio551266.access$4500(outer);
        Audio551266.access$4700(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio551266.access$4300(outer);

        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
