package com.cytavel.djsenorita.senorita;

final class Audio551263$17 implements TrackInfoCallback {
	final com.cytavel.djsenorita.senorita.Audio551263 outer;
	final AudioItem item;
	
	Audio551263$17(final com.cytavel.djsenorita.senorita.Audio551263 this$0, final AudioItem item) {
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		com.cytavel.djsenorita.senorita.Audio551263.access$4500(outer);
		outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty, never null. The comment is always
		// empty.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		com.cytavel.djsenorita.senorita.Audio551263.access$4300(outer);
		outer.showingTrackInfo = true;
		com.cytavel.djsenorita.senorita.Audio551263.access$4700(outer);
		outer.showDialog(2);		
	}
}
