/*
 * Labels pie slices with rounded percentages and hides slices below 3.5: for example, 3.4 gives no
 * label and 3.5 gives "4%".
 */
package com.belmetix.feed;

import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

class PercentValueFormatter extends ValueFormatter {
    @Override
    public String getPieLabel(float value, PieEntry axis) {
        if(value >= 3.5)
            return Math.round(value) + "%";
        else
            return "";
    }
}
