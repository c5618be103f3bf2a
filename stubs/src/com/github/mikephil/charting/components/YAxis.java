// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (the library isn't
// served here): a y axis, left or right of the lines.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }
}
