package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class RemoveDialogRunnable implements Runnable
{
  final Audio551265 this$0;

  RemoveDialogRunnable(Audio551265 paramAudio551265)
  {
    this.this$0 = paramAudio551265;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3, then shows the unable_to_get_track_info text as a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
