// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (the library isn't
// served here): keeps its data and axis settings and draws each visible line plainly in its colours.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * The view shows a window of the axes: in x the axis range held within the visible x range limits,
 * from where moveViewTo or a drag put its left edge; in y at most the visible y range, around
 * where it was put (at first at the top). Both y axes take the left axis's scale. A tap
 * highlights the nearest point.
 */
public class LineChart extends Chart {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final float density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] extraOffsets = new float[4];
    private LineData data;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleXRangeMinimum;
    private float visibleYRangeMaximum = Float.MAX_VALUE;
    private float viewLeftX = Float.NEGATIVE_INFINITY;
    private float viewCenterY = Float.NaN;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawGridBackground;
    private float touchX;
    private float touchY;
    private boolean dragging;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        textPaint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        highlightValue(null);
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    /** Takes the axes' ranges from the data, where they aren't set by hand. */
    public void notifyDataSetChanged() {
        if (data != null) {
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        updateViewPort();
    }

    /** In dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
        updateViewPort();
    }

    public void setVisibleXRangeMaximum(float range) {
        this.visibleXRangeMaximum = range;
        updateViewPort();
    }

    public void setVisibleXRangeMinimum(float range) {
        this.visibleXRangeMinimum = range;
        updateViewPort();
    }

    /**
     * The axis argument is ignored in this stub, so the limit holds for both y axes, whereas
     * MPAndroidChart uses it to turn the range into a scale by that axis's span.
     */
    public void setVisibleYRangeMaximum(float range, YAxis.AxisDependency axis) {
        this.visibleYRangeMaximum = range;
        updateViewPort();
    }

    /** Puts the left edge of the view at x and its middle at y, as far as the axes reach. */
    public void moveViewTo(float x, float y, YAxis.AxisDependency axis) {
        this.viewLeftX = x;
        this.viewCenterY = y;
        invalidate();
    }

    /** Zoom here comes only from the visible range limits: the view goes back to the axes' start. */
    public void fitScreen() {
        this.viewLeftX = Float.NEGATIVE_INFINITY;
        this.viewCenterY = Float.NaN;
        invalidate();
    }

    public void resetZoom() {
        fitScreen();
    }

    public float getHighestVisibleX() {
        float range = visibleXRange();
        return Math.min(Math.max(viewLeftX + range, xAxis.getAxisMinimum() + range), xAxis.getAxisMaximum());
    }

    /** The values at a point of the view. */
    public MPPointF getValuesByTouchPoint(float x, float y, YAxis.AxisDependency axis) {
        ViewPortHandler port = getViewPortHandler();
        return new MPPointF(lowestVisibleX() + (x - port.contentLeft()) / port.contentWidth() * visibleXRange(),
                lowestVisibleY() + (port.contentBottom() - y) / port.contentHeight() * visibleYRange());
    }

    /**
     * This setting and the three after it are only stored in this stub, which has no zoom
     * gestures, unlike MPAndroidChart, which zooms on pinch and double tap by default.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    /**
     * Only stored in this stub, which never draws a grid background, unlike MPAndroidChart, which
     * fills the content area when this is on.
     */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateViewPort();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        updateViewPort();
        ViewPortHandler port = getViewPortHandler();
        // No axis lines are drawn in this stub, only labels and grid lines, whereas MPAndroidChart
        // draws each enabled axis's line by default.
        if (xAxis.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                    ? port.contentBottom() + textPaint.getFontSpacing() - textPaint.descent()
                    : port.contentTop() - textPaint.descent();
            drawLabels(canvas, xAxis, true, y);
        }
        if (axisLeft.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            drawLabels(canvas, axisLeft, false, port.contentLeft() - 2f * density);
        }
        if (axisRight.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            drawLabels(canvas, axisRight, false, port.contentRight() + 2f * density);
        }
        int saved = canvas.save();
        canvas.clipRect(port.contentLeft(), port.contentTop(), port.contentRight(), port.contentBottom());
        // Only straight segments between neighbouring entries are drawn in this stub, whereas
        // MPAndroidChart by default also draws a circle and the value at each entry.
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isVisible()) {
                continue;
            }
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            linePaint.setPathEffect(set.getDashPathEffect());
            for (int j = 1; j < set.getEntryCount(); j++) {
                Entry from = set.getEntryForIndex(j - 1);
                Entry to = set.getEntryForIndex(j);
                linePaint.setColor(set.getColor(j - 1));
                canvas.drawLine(pixelX(from.getX()), pixelY(from.getY()), pixelX(to.getX()), pixelY(to.getY()), linePaint);
            }
        }
        canvas.restoreToCount(saved);
        drawMarker(canvas);
    }

    /** A drag moves the view, a tap highlights the nearest point (or takes the highlight away). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || data == null) {
            return false;
        }
        ViewPortHandler port = getViewPortHandler();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - touchX;
                float dy = event.getY() - touchY;
                if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                dragging = true;
                // A drag stops dead when the finger lifts in this stub, unlike MPAndroidChart,
                // which by default lets the view glide on with deceleration.
                viewLeftX = lowestVisibleX() - dx / port.contentWidth() * visibleXRange();
                viewCenterY = lowestVisibleY() + visibleYRange() / 2f + dy / port.contentHeight() * visibleYRange();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Tapping the highlighted point again keeps it highlighted in this stub,
                    // whereas MPAndroidChart takes the highlight away; a tap far from every point
                    // still picks the nearest one, with no distance limit.
                    highlightValue(highlightAt(event.getX(), event.getY()));
                }
                break;
            default:
                break;
        }
        touchX = event.getX();
        touchY = event.getY();
        return true;
    }

    private void updateViewPort() {
        float left = extraOffsets[0] * density;
        float top = extraOffsets[1] * density;
        float right = getWidth() - extraOffsets[2] * density;
        float bottom = getHeight() - extraOffsets[3] * density;
        if (axisLeft.isEnabled()) {
            left += labelWidth(axisLeft);
        }
        if (axisRight.isEnabled()) {
            right -= labelWidth(axisRight);
        }
        if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= textPaint.getFontSpacing();
        } else if (xAxis.isEnabled()) {
            top += textPaint.getFontSpacing();
        }
        getViewPortHandler().setContentRect(left, top, Math.max(right, left + 1f), Math.max(bottom, top + 1f));
        getViewPortHandler().setScaleY(span(axisLeft) / visibleYRange());
    }

    private float labelWidth(YAxis axis) {
        float minimum = textPaint.measureText(axis.getValueFormatter().getFormattedValue(axis.getAxisMinimum()));
        float maximum = textPaint.measureText(axis.getValueFormatter().getFormattedValue(axis.getAxisMaximum()));
        return Math.max(minimum, maximum) + 4f * density;
    }

    /** The axis range, or 1 where the axis has none. */
    private static float span(AxisBase axis) {
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return range > 0 ? range : 1f;
    }

    private float visibleXRange() {
        float range = span(xAxis);
        float width = Math.max(Math.min(range, visibleXRangeMaximum), visibleXRangeMinimum);
        return width > 0 ? Math.min(width, range) : range;
    }

    private float lowestVisibleX() {
        return getHighestVisibleX() - visibleXRange();
    }

    private float visibleYRange() {
        return Math.min(span(axisLeft), visibleYRangeMaximum);
    }

    private float lowestVisibleY() {
        float range = visibleYRange();
        // until moved, a view narrower than the axis shows its top, as a zoom anchored there
        float center = Float.isNaN(viewCenterY) ? axisLeft.getAxisMaximum() - range / 2f : viewCenterY;
        return Math.max(axisLeft.getAxisMinimum(), Math.min(center - range / 2f, axisLeft.getAxisMaximum() - range));
    }

    private float pixelX(float x) {
        ViewPortHandler port = getViewPortHandler();
        return port.contentLeft() + (x - lowestVisibleX()) / visibleXRange() * port.contentWidth();
    }

    private float pixelY(float y) {
        ViewPortHandler port = getViewPortHandler();
        return port.contentBottom() - (y - lowestVisibleY()) / visibleYRange() * port.contentHeight();
    }

    /** Labels at about five round steps over the view, no closer than the axis's granularity. */
    private void drawLabels(Canvas canvas, AxisBase axis, boolean horizontal, float position) {
        ViewPortHandler port = getViewPortHandler();
        float lowest = horizontal ? lowestVisibleX() : lowestVisibleY();
        float range = horizontal ? visibleXRange() : visibleYRange();
        double magnitude = Math.pow(10, Math.floor(Math.log10(range / 5.0)));
        double fraction = range / 5.0 / magnitude;
        float step = (float) ((fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude);
        step = Math.max(step, axis.getGranularity());
        textPaint.setColor(axis.getTextColor());
        for (long i = (long) Math.ceil(lowest / step); i * step <= lowest + range; i++) {
            float value = i * step;
            String label = axis.getValueFormatter().getFormattedValue(value);
            if (horizontal) {
                float x = pixelX(value);
                if (axis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(x, port.contentTop(), x, port.contentBottom(), gridPaint);
                }
                canvas.drawText(label, x, position, textPaint);
            } else {
                float y = pixelY(value);
                if (axis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(port.contentLeft(), y, port.contentRight(), y, gridPaint);
                }
                canvas.drawText(label, position, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }

    private Highlight highlightAt(float x, float y) {
        Highlight nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isVisible() || !set.isHighlightEnabled()) {
                continue;
            }
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                double distance = Math.hypot(pixelX(e.getX()) - x, pixelY(e.getY()) - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return nearest;
    }

    private void drawMarker(Canvas canvas) {
        Highlight highlight = getHighlighted();
        MarkerView marker = getMarker();
        if (highlight == null || marker == null || !isDrawMarkersEnabled()
                || highlight.getX() < lowestVisibleX() || highlight.getX() > getHighestVisibleX()) {
            return;
        }
        ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() == highlight.getX() && e.getY() == highlight.getY()) {
                marker.refreshContent(e, highlight);
                int saved = canvas.save();
                marker.draw(canvas, pixelX(e.getX()), pixelY(e.getY()));
                canvas.restoreToCount(saved);
                return;
            }
        }
    }
}
