package com.cytavel.djsenorita.senorita;

final class Audio551264$18
  implements Runnable
{
  final Audio551264 this$0;
  final AudioItem val$item;

  Audio551264$18(Audio551264 paramAudio551264, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio551264;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
