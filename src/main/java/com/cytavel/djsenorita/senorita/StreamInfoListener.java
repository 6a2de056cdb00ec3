package com.cytavel.djsenorita.senorita;

final class StreamInfoListener implements TrackInfoCallback
{
  final Audio551265 this$0;
  final AudioItem val$item;

  StreamInfoListener(Audio551265 paramAudio551265, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio551265;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is filled, so both are never shown together.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with empty artist, album and year instead of earlier
    // values.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
