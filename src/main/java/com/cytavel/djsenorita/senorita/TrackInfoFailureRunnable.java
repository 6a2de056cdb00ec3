package com.cytavel.djsenorita.senorita;

final class TrackInfoFailureRunnable implements Runnable
{
  final Audio551265 this$0;
  final AudioItem val$item;

  TrackInfoFailureRunnable(Audio551265 paramAudio551265, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio551265;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog with no fetched info: only the item's title and description are
    // filled, every other field is blank.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
