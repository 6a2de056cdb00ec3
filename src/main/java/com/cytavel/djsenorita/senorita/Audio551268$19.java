package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class Audio551268$19
        implements Runnable {

    Audio551268$19(Audio551268 audio551268) {
        this$0 = audio551268;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Uses the activity as the Toast context. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio551268 this$0;
}
