package com.cytavel.djsenorita.senorita;

import android.widget.Toast;

final class Audio551263$19 implements Runnable {
	final com.cytavel.djsenorita.senorita.Audio551263 outer;
	
	Audio551263$19(final com.cytavel.djsenorita.senorita.Audio551263 this$0) {
		outer = this$0;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
