// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// The slices of a pie with their colours and how their values are written.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    final List<PieEntry> entries;
    final String label;
    int[] colors = {Color.GRAY};
    int valueTextColor = Color.BLACK;
    float valueTextSize = 13f;
    Typeface valueTypeface = Typeface.DEFAULT;
    ValueFormatter valueFormatter = new ValueFormatter();

    public PieDataSet(List<PieEntry> entries, String label) {
        // Copies the list, so later changes to the caller's list never reach the chart here,
        // whereas the library keeps the list it is given.
        this.entries = new ArrayList<>(entries);
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors.length == 0 ? new int[]{Color.GRAY} : colors;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
