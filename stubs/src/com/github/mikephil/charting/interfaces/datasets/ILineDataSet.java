// Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.ILineDataSet (the
// library isn't served here): what the chart and its data read and set on a line.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    String getLabel();

    void setVisible(boolean visible);

    boolean isVisible();

    void setHighlightEnabled(boolean enabled);

    boolean isHighlightEnabled();

    void setDrawValues(boolean enabled);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    void addEntry(Entry e);

    /** The colour of the line from entry index to the next one. */
    int getColor(int index);

    /** In dp. */
    float getLineWidth();

    /** Null for a solid line. */
    DashPathEffect getDashPathEffect();
}
