// Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.ViewPortHandler (the library
// isn't served here): the chart's content area in pixels and its vertical zoom, set by the chart.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF content = new RectF();
    private float scaleY = 1f;

    public void setContentRect(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float contentLeft() {
        return content.left;
    }

    public float contentTop() {
        return content.top;
    }

    public float contentRight() {
        return content.right;
    }

    public float contentBottom() {
        return content.bottom;
    }

    public float contentWidth() {
        return content.width();
    }

    public float contentHeight() {
        return content.height();
    }

    /** 1 when the whole y axis is in view; 2 when half of it is. */
    public float getScaleY() {
        return scaleY;
    }
}
