// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Writes a slice's value as its label; by default the value with one decimal.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.PieEntry;

import java.util.Locale;

public class ValueFormatter {
    public String getPieLabel(float value, PieEntry pieEntry) {
        // Always one decimal here, whereas the library's base ValueFormatter writes
        // String.valueOf(value).
        return String.format(Locale.US, "%.1f", value);
    }
}
