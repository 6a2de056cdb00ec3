package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class Audio551264$19
  implements Runnable
{
  final Audio551264 this$0;

  Audio551264$19(Audio551264 paramAudio551264)
  {
    this.this$0 = paramAudio551264;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
