/*
 * Reads the chosen PlayerType from the default shared preferences, where it is stored by enum
 * name; STREAM is used when it is unset.
 */
package com.cytavel.djsenorita.senorita;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's choices for remote audio. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
