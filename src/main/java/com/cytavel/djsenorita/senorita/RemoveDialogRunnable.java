/*
 * Closes the activity's progress dialog and tells the user, in a long toast, that the track's
 * details could not be got. It is a Runnable the activity can run later.
 */
package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class RemoveDialogRunnable implements Runnable
{
  final Audio551265 activity;

  RemoveDialogRunnable(Audio551265 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3, then shows the unable_to_get_track_info text as a long toast.
    this.activity.removeDialog(Audio551265.PROGRESS_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
