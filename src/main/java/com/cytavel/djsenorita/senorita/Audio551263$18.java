package com.cytavel.djsenorita.senorita;

/**
 * Shows dialog 2 for item with only its title and location filled in.
 */
final class Audio551263$18 implements Runnable {
	final com.cytavel.djsenorita.senorita.Audio551263 outer;
	final AudioItem item;
	
	Audio551263$18(final com.cytavel.djsenorita.senorita.Audio551263 this$0, final AudioItem item) {
		outer = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		com.cytavel.djsenorita.senorita.Audio551263.access$4500(outer);
		// Unlike Audio551263$17, access$4700 runs here before the info fields are set.
		com.cytavel.djsenorita.senorita.Audio551263.access$4700(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		com.cytavel.djsenorita.senorita.Audio551263.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
