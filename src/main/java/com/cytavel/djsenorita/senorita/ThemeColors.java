/*
 * Reads the accent colour from the theme and writes a colour as a six-digit hex string.
 */
package com.cytavel.djsenorita.senorita;

import android.content.Context;

/** The app's theme colours. */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }

    /** A colour written as its web name, such as "#FFA000". */
    public static String getColorName(Context context, int color) {
        // Masking drops alpha and %06X pads with zeros: 0xFFFFA000 gives "#FFA000", and 0xFF0000FF
        // gives "#0000FF".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
