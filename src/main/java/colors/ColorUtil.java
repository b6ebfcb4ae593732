/*
 * Parses colour text with Color.parseColor and returns grey for any text it rejects with a runtime
 * exception, so callers never see one.
 */
package colors;

import android.graphics.Color;

/** Colours from their text: "#RRGGBB" (or "#AARRGGBB"); plain grey for text that is no colour. */
public final class ColorUtil {
    private static final int FALLBACK = Color.GRAY;

    private ColorUtil() {
    }

    public static int parseColor(String text) {
        try {
            return Color.parseColor(text);
        } catch (RuntimeException e) {
            return FALLBACK;
        }
    }
}
