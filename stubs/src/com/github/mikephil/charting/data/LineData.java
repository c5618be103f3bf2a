// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.LineData (the library isn't
// served here): the chart's lines and the range of their entries.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();
    private int valueTextColor = Color.BLACK;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineData() {
        notifyDataChanged();
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
        notifyDataChanged();
    }

    /** Null for an index with no data set. */
    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** An index with no data set adds nothing. */
    public void addEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            set.addEntry(e);
            include(e);
        }
    }

    /** The entries of all data sets. */
    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** Takes the range again from the entries, after they were changed through their data sets. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                include(set.getEntryForIndex(i));
            }
        }
    }

    /** Drops all data sets and their entries. */
    public void clearValues() {
        dataSets.clear();
        notifyDataChanged();
    }

    /** The range getters give 0 while there is no entry. */
    public float getXMin() {
        return xMin <= xMax ? xMin : 0f;
    }

    public float getXMax() {
        return xMin <= xMax ? xMax : 0f;
    }

    public float getYMin() {
        return yMin <= yMax ? yMin : 0f;
    }

    public float getYMax() {
        return yMin <= yMax ? yMax : 0f;
    }

    private void include(Entry e) {
        xMin = Math.min(xMin, e.getX());
        xMax = Math.max(xMax, e.getX());
        yMin = Math.min(yMin, e.getY());
        yMax = Math.max(yMax, e.getY());
    }
}
