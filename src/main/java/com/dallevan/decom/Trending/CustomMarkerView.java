/*
 * Chart marker that shows the highlighted entry's y value with a unit string kept per data set,
 * and flips its bubble left or right so it stays on screen. setUnit fills the unit list by data
 * set index, and refreshContent reads it with the highlight's data set index, so a unit must be
 * stored for each data set before one of its points is highlighted. draw picks a side from the
 * screen width left to the right of the point, switches the matching circle and triangle on and
 * the other pair off, and shifts the canvas only while the marker is drawn.
 */
package com.dallevan.decom.Trending;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.R;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

public class CustomMarkerView extends MarkerView {
    private TextView tvContent;
    private TextView leftTriangle;
    private TextView rightTriangle;
    private ImageView leftCircle;
    private ImageView rightCircle;

    /**
     * Screen width in pixels, read once in the constructor; draw treats it as the right edge.
     */
    private int uiScreenWidth;

    private List<String> unit = new ArrayList<>();
    float xOffsetMultiplier = 0.0f;

    private MPPointF mOffset;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        setChartView((Chart) findViewById(R.id.chart)); // For bounds control
        tvContent = (TextView) findViewById(R.id.tvContent);
        leftCircle = (ImageView) findViewById(R.id.circle_left);
        rightCircle = (ImageView) findViewById(R.id.circle_right);
        leftTriangle = (TextView) findViewById(R.id.left_triangle);
        rightTriangle = (TextView) findViewById(R.id.right_triangle);

        uiScreenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public void setUnit(int functionId, String unit) {
        // An existing entry is replaced, otherwise the unit is added, so functionId must not exceed
        // the current size or this throws.
        if (functionId < this.unit.size()) {
            this.unit.set(functionId, unit);
        } else {
            this.unit.add(functionId, unit);
        }
    }

    /**
     * Gives null instead of throwing when no unit is stored at that index.
     */
    public String getUnit(int functionId) {
        try {
            return this.unit.get(functionId);
        } catch (Exception e) {
            return null;
        }
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Looks up the unit directly, so it throws if setUnit was never called for this data set
        // index.
        String proximity = e.getY() + " " + this.unit.get(highlight.getDataSetIndex());
        tvContent.setText(proximity);
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Worked out on the first call and cached, so later changes to the marker's size do not
        // change the offset.
        if (mOffset == null) {
            // place the marker above the highlighted point
            mOffset = new MPPointF(-(getWidth() / xOffsetMultiplier), -getHeight() * .95f);
        }
        return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posx, float posy) {
        // Width left between the point and the right screen edge, for example 1080 - 800 = 280.
        float selected_width = uiScreenWidth - posx;

        float markerwidth = getWidth();
        int markerheigth = getHeight();
        int offsetXIndex;
        // flip the marker to the left side when it would not fit on the right
        if (selected_width - markerwidth < markerwidth) {
            posx -= markerwidth;
            tvContent.setBackgroundResource(R.drawable.chart_rounded_shape_right);
            rightCircle.setVisibility(View.VISIBLE);
            rightTriangle.setVisibility(View.VISIBLE);
            leftCircle.setVisibility(View.INVISIBLE);
            leftTriangle.setVisibility(View.INVISIBLE);
            offsetXIndex = -15;
        } else {
            tvContent.setBackgroundResource(R.drawable.chart_rounded_shape_left);
            leftCircle.setVisibility(View.VISIBLE);
            leftTriangle.setVisibility(View.VISIBLE);
            rightCircle.setVisibility(View.INVISIBLE);
            rightTriangle.setVisibility(View.INVISIBLE);
            offsetXIndex = 15;
        }

        // translate to the correct position and draw
        canvas.translate(posx - offsetXIndex, posy - markerheigth * .93f);
        draw(canvas);
        // Undoes the translation so later drawing on the same canvas is not shifted.
        canvas.translate(-(posx - offsetXIndex), -(posy - markerheigth * .93f));
    }
}
