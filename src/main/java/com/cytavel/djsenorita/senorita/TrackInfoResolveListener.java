package com.cytavel.djsenorita.senorita;

final class TrackInfoResolveListener
  implements MetadataFetchTask.ResolveListener
{
  final Audio551265 this$0;
  final AudioItem val$item;

  TrackInfoResolveListener(Audio551265 paramAudio551265, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio551265;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml; any other code is ignored and
    // leaves the previous value in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onResolved(TrackMetadata paramTrackMetadata)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackMetadata);
  }
}
