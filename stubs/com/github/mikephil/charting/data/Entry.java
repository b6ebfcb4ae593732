// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// A value on a chart.
package com.github.mikephil.charting.data;

/**
 * Holds only y, whereas the library's Entry also has an x value.
 */
public class Entry {
    private final float y;

    public Entry(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}
