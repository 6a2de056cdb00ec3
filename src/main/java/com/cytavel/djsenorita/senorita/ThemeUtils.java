/*
 * Resolves theme attributes to resource ids and colours, and derives contrast and half-blended
 * colours from ARGB ints. All methods are static.
 */
package com.cytavel.djsenorita.senorita;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours taken from themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme or style that a theme attribute names, or 0 for none. */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is read only when the attribute resolves; the true flag follows references
        // through to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a theme overlay, such as the toolbar's. */
    public static int resolveColor(Context context, int themeResId) {
        // Wrapping the context in the overlay theme makes colorBackground resolve against that
        // theme rather than the context's own.
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int contrastColor(int color) {
        // Weighted luminance runs from 0 to 1. Pure red (255,0,0) gives 0.299, so the result is
        // white; yellow (255,255,0) gives 0.886, so the result is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway toward the base colour: a muted colour on that base. */
    public static int tint(int base, int color) {
        // Each channel is averaged with integer division, which rounds down, and the result is
        // fully opaque: base 255 with colour 0 gives 127.
        return Color.rgb((Color.red(base) + Color.red(color)) / 2, (Color.green(base) + Color.green(color)) / 2,
                (Color.blue(base) + Color.blue(color)) / 2);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // data holds the packed colour when the attribute resolves to a colour value.
        return value.data;
    }
}
