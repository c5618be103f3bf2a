// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (the library isn't
// served here): an axis's range (set by hand, else the data's), label spacing, grid and labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private float granularity;
    private boolean drawGridLines = true;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private Float customMinimum;
    private Float customMaximum;
    private float dataMinimum;
    private float dataMaximum = 1f;

    /** The least distance between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisMinimum(float minimum) {
        this.customMinimum = minimum;
    }

    public void setAxisMaximum(float maximum) {
        this.customMaximum = maximum;
    }

    /** The maximum follows the data again. */
    public void resetAxisMaximum() {
        this.customMaximum = null;
    }

    public float getAxisMinimum() {
        return customMinimum != null ? customMinimum : dataMinimum;
    }

    public float getAxisMaximum() {
        return customMaximum != null ? customMaximum : dataMaximum;
    }

    /** The chart hands over its data's range; a range of one value gets one unit above it. */
    public void calculate(float dataMinimum, float dataMaximum) {
        this.dataMinimum = dataMinimum;
        this.dataMaximum = dataMaximum > dataMinimum ? dataMaximum : dataMinimum + 1f;
    }
}
