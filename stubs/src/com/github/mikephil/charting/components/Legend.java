// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (the library isn't
// served here): the legend's settings, kept; the app switches the legend off, so it isn't drawn.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { CIRCLE }

    public enum LegendVerticalAlignment { TOP }

    public enum LegendOrientation { HORIZONTAL }

    private LegendForm form;
    private float xEntrySpace;
    private float yOffset;
    private LegendVerticalAlignment verticalAlignment;
    private LegendOrientation orientation;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setXEntrySpace(float space) {
        this.xEntrySpace = space;
    }

    public void setYOffset(float offset) {
        this.yOffset = offset;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        this.verticalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }
}
