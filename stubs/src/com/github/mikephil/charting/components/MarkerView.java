// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.MarkerView (the library
// isn't served here): a view from a layout that the chart draws at the highlighted point.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private final MPPointF offset = new MPPointF(0f, 0f);
    private Chart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) {
        this.chartView = chart;
    }

    /** Called before each draw with the highlighted entry: lays the view out at its own size. */
    public void refreshContent(Entry e, Highlight highlight) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /** Where the view's top left corner sits relative to the point. */
    public MPPointF getOffset() {
        return offset;
    }

    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF shift = getOffset();
        int saved = canvas.save();
        canvas.translate(posX + shift.x, posY + shift.y);
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
