package com.dallevan.decom.fp.Trending;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.decom.fp.R;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom implementation of the MarkerView.
 */
public class CustomMarkerView extends MarkerView {

    private TextView tvContent;
    private MPPointF mOffset;
    /**
     * Holds one unit per data set index. refreshContent reads the entry for the highlighted data
     * set, so each data set that can be highlighted needs a unit first.
     */
    private List<String> unit = new ArrayList<>();
    float xOffsetMultiplier = 0.0f;
    private boolean isOldTrending = false;

    private int uiScreenWidth;
    private TextView rightTriangle;
    private TextView leftTriangle;
    private ImageView rightCircle;
    private ImageView leftCircle;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context the context to use
     * @param layoutResource the layout resource to use for the MarkerView
     * @param isOldTrending whether the old trending style is used
     */
    public CustomMarkerView(Context context, int layoutResource,boolean isOldTrending) {
        super(context, layoutResource);
        this.setChartView((Chart)findViewById(R.id.chart_trending));

        tvContent = findViewById(R.id.tvContent);
        this.leftCircle = findViewById(R.id.circle_left);
        this.rightCircle = findViewById(R.id.circle_right);
        this.leftTriangle = findViewById(R.id.left_triangle);
        this.rightTriangle = findViewById(R.id.right_triangle);
        uiScreenWidth = getResources().getDisplayMetrics().widthPixels;
        this.isOldTrending = isOldTrending;
    }

    /**
     * Replaces the unit at index, or adds it when index is the current size. The index must not
     * exceed the current size.
     */
    public void setUnit(int index, String name) {if (index < this.unit.size()) this.unit.set(index,name); else this.unit.add(index,name);}

    /**
     * An index with no unit gives null instead of an exception.
     */
    public String getUnit(int index) {
        try {
            return this.unit.get(index);
        }catch (Exception e){
            return null;
        }
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // Shows the value followed by the unit of the highlighted data set.
        tvContent.setText(String.valueOf(e.getY()) + " " + this.unit.get(highlight.getDataSetIndex()));

        // this will perform necessary layouting
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Computed once and cached, so later size changes do not move the marker.
        if (mOffset == null) {
            mOffset = new MPPointF(-(getWidth() / xOffsetMultiplier), -(getHeight() * 0.95f));
        }

        return mOffset;
    }

    @Override
    public void draw(Canvas canvas, float posx, float posy) {
        int offset;
        int width = getWidth();
        float screenPixelsToTheRight = uiScreenWidth - posx;

        // Not enough room to the right: show the marker on the left of the point
        if ((screenPixelsToTheRight - width) < width) {
            posx = posx - width;
            tvContent.setBackgroundResource(R.drawable.chart_rounded_shape_right);
            // The old style replaces the background set just above. Both sides use the same
            // triangle drawable.
            if (this.isOldTrending){
                tvContent.setBackgroundResource(R.drawable.old_chart_rounded_shape_right);
                tvContent.setTextColor(getResources().getColor(R.color.k_black));
                this.rightCircle.setImageResource(R.drawable.chart_white_circle);
                this.leftCircle.setImageResource(R.drawable.chart_white_circle);
                this.rightTriangle.setBackgroundResource(R.drawable.old_chart_left_triangle);
                this.leftTriangle.setBackgroundResource(R.drawable.old_chart_left_triangle);
            }
            this.rightCircle.setVisibility(VISIBLE);
            this.rightTriangle.setVisibility(VISIBLE);
            this.leftCircle.setVisibility(INVISIBLE);
            this.leftTriangle.setVisibility(INVISIBLE);

            // The offset is subtracted in translate below, shifting the marker 15 px to the chosen
            // side.
            offset = -15;
        } else {
            tvContent.setBackgroundResource(R.drawable.chart_rounded_shape_left);
            if (this.isOldTrending){
                tvContent.setBackgroundResource(R.drawable.old_chart_rounded_shape_left);
                tvContent.setTextColor(getResources().getColor(R.color.k_black));
                this.rightCircle.setImageResource(R.drawable.chart_white_circle);
                this.leftCircle.setImageResource(R.drawable.chart_white_circle);
                this.rightTriangle.setBackgroundResource(R.drawable.old_chart_left_triangle);
                this.leftTriangle.setBackgroundResource(R.drawable.old_chart_left_triangle);
            }
            this.rightCircle.setVisibility(INVISIBLE);
            this.rightTriangle.setVisibility(INVISIBLE);
            this.leftCircle.setVisibility(VISIBLE);
            this.leftTriangle.setVisibility(VISIBLE);

            offset = 15;
        }

        // translate to the correct position and draw
        int saveId = canvas.save();
        canvas.translate(posx - offset, posy - getHeight() * 0.93f);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
