// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// A pie chart view: draws its data set's slices in their colours with their value labels, a hole
// with the centre text, and the legend; a tap on a slice (or highlightValue) picks it and tells the
// listener. No animation is played.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private OnChartValueSelectedListener listener;
    private boolean drawEntryLabels = true;
    private float holeRadiusPercent = 50f;
    private int holeColor = Color.WHITE;
    private float centerTextSizeSp = 12f;
    private CharSequence centerText = "";
    private int highlighted = -1;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null data set draws nothing in this stub, whereas the library writes its no-data text in
     * the view.
     */
    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /**
     * Ignored in this stub, so the pie never turns, whereas the library lets the user rotate the
     * pie by dragging when this is enabled, as it is by default.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setCenterTextSize(float sizeSp) {
        centerTextSizeSp = sizeSp;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * No animation runs here, only a redraw, whereas the library animates the chart over the given
     * durations.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    /** Picks the slice at index x of the data set and tells the listener. */
    public void highlightValue(float x, float y, int dataSetIndex) {
        List<PieEntry> entries = entries();
        highlighted = (int) x;
        if (highlighted >= 0 && highlighted < entries.size()) {
            if (listener != null) listener.onValueSelected(entries.get(highlighted), new Highlight(x, dataSetIndex));
        } else {
            highlighted = -1;
            if (listener != null) listener.onNothingSelected();
        }
        invalidate();
    }

    private List<PieEntry> entries() {
        return data == null ? java.util.Collections.emptyList() : data.getDataSet().getEntries();
    }

    private float total() {
        float sum = 0;
        for (PieEntry entry : entries()) sum += Math.abs(entry.getValue());
        return sum;
    }

    private RectF pieBounds() {
        float size = Math.min(getWidth() * 0.6f, getHeight()) - 8;
        return new RectF(4, (getHeight() - size) / 2, 4 + size, (getHeight() + size) / 2);
    }

    /**
     * Any tap at any distance from the centre picks the slice at that angle, and a second tap on a
     * slice keeps it picked, whereas the library clears the pick for taps outside the pie or on
     * the slice already picked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || total() == 0) {
            return true;
        }
        RectF bounds = pieBounds();
        double angle = Math.toDegrees(Math.atan2(event.getY() - bounds.centerY(), event.getX() - bounds.centerX()));
        float at = (float) ((angle + 360 + 90) % 360);
        float start = 0;
        List<PieEntry> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.abs(entries.get(i).getValue()) / total();
            if (at >= start && at < start + sweep) {
                highlightValue(i, entries.get(i).getValue(), 0);
                return true;
            }
            start += sweep;
        }
        return true;
    }

    /**
     * The description is never drawn here, whereas the library draws its text when it is enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = total();
        if (total == 0) return;
        PieDataSet set = data.getDataSet();
        RectF bounds = pieBounds();
        float radius = bounds.width() / 2;
        float density = getResources().getDisplayMetrics().scaledDensity;
        List<PieEntry> entries = entries();
        float start = -90;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = 360f * Math.abs(entry.getValue()) / total;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            RectF slice = new RectF(bounds);
            if (i == highlighted) slice.inset(-6, -6);
            canvas.drawArc(slice, start, sweep, true, paint);
            String label = set.getValueFormatter().getPieLabel(entry.getValue(), entry);
            if (drawEntryLabels) label = label + " " + entry.getLabel();
            double middle = Math.toRadians(start + sweep / 2);
            float labelRadius = radius * (1 + holeRadiusPercent / 100f) / 2;
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTypeface(set.getValueTypeface());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, bounds.centerX() + (float) Math.cos(middle) * labelRadius,
                    bounds.centerY() + (float) Math.sin(middle) * labelRadius, paint);
            start += sweep;
        }
        paint.setColor(holeColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius * holeRadiusPercent / 100f, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(centerTextSizeSp * density);
        String[] lines = centerText.toString().split("\n");
        float lineHeight = paint.getTextSize() * 1.2f;
        float y = bounds.centerY() - lineHeight * (lines.length - 1) / 2;
        for (String line : lines) {
            canvas.drawText(line, bounds.centerX(), y, paint);
            y += lineHeight;
        }
        drawLegend(canvas, set, bounds);
    }

    private void drawLegend(Canvas canvas, PieDataSet set, RectF bounds) {
        float density = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(legend.getTextSize() * density * 0.6f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(null);
        float line = paint.getTextSize() * 1.3f + legend.getYEntrySpace();
        float x = bounds.right + 12;
        float y = bounds.top + line;
        List<PieEntry> entries = entries();
        for (int i = 0; i < entries.size(); i++) {
            paint.setColor(set.getColor(i));
            canvas.drawRect(x, y - paint.getTextSize() * 0.8f, x + paint.getTextSize() * 0.8f, y, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(String.valueOf(entries.get(i).getLabel()), x + paint.getTextSize(), y, paint);
            y += line;
        }
    }
}
