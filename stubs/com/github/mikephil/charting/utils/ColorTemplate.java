// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// rgb parses the colour text it is given ("#RRGGBB" or "RRGGBB"), and gives plain grey for text
// it cannot parse.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    private static final int FALLBACK = Color.rgb(0x9E, 0x9E, 0x9E);

    public static int rgb(String hex) {
        String text = hex == null ? "" : hex.trim().replace("#", "");
        // Text that is not six hex digits gives grey here, whereas the library parses with
        // Long.parseLong and throws on bad text.
        if (!text.matches("[0-9a-fA-F]{6}")) {
            return FALLBACK;
        }
        int color = Integer.parseInt(text, 16);
        return Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }
}
