package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class Audio551266$19
        implements Runnable
{
    final Audio551266 outer;

    Audio551266$19(Audio551266 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
