/*
 * A RelativeLayout that plots live numeric readings from six measurement cells as lines against
 * elapsed seconds, with start/stop, pause and resize buttons around the chart. init() has to run
 * before the methods that touch views: it inflates the layout, reads the stored preset, builds and
 * restores the cells, and configures the chart. Starting launches a one-second Timer whose task
 * hops to the UI thread and reads each cell's value. Each reading is either appended through
 * createNewEntry and addEntry or turned into a line break when the cell has gone stale. The timer,
 * the touch gesture handler and the buttons all share xValue, isAutoScroll, isPauseState and
 * isTrendingStarted. Stopping goes through clearChart, which cancels the timer, wipes the data,
 * rebuilds the axes and clears every named cell's data-set index list.
 */
package com.dallevan.decom.fp.Trending;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.ResultYAxisLimit;
import com.dallevan.decom.fp.util.Util;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingContainer extends RelativeLayout {
    final String LOG_TAG = "TRENDING CONTAINER LOG";
    private final Context context;
    /**
     * Second field of the active preset; value 1 lets the configured minutes set the window
     * without the default cap, and makes the timer stop drawing once xValue equals xRangeMinimum.
     */
    private int twBehaviorState;
    /**
     * While true, addEntry moves the viewport to the newest x. User scrolling, multi-touch and
     * reaching globalMinutes * 60 seconds set it false.
     */
    private boolean isAutoScroll;
    private boolean isExpanded;
    private boolean hasPreviousTools;
    private boolean areAllElementsVisible;
    /**
     * Current x coordinate in elapsed seconds. Each drawing timer tick adds 1, and clearChart
     * resets it to 0.
     */
    public float xValue;
    public boolean isTrendingStarted;
    public boolean isPauseState;
    /**
     * Minutes taken from the first field of the active preset; 0 until a preset is read.
     */
    public int globalMinutes;
    /**
     * Both range values are in seconds. setXRangeMinimum stores minutes * 60 and setXRangeMaximum
     * stores that minus 40, so 4 minutes gives 240 and 200, matching the constructor defaults.
     */
    public int xRangeMaximum;
    public int xRangeMinimum;
    /**
     * Once xValue passes this, each timer tick returns early, so neither points nor xValue advance
     * any further.
     */
    public int graphLimitInSeconds = 1800; // 30 minutes in seconds
    public TextView unitTextYLabel;
    String presetIndex;
    public static int Y_RANGE_MAXIMUM = 100;
    public static int Y_RANGE_MINIMUM = 0;
    /**
     * Cap on the window length in minutes when the preset's behaviour field is not 1.
     */
    private static int TRENDING_DEFAULT_MINUTES_TO_SHOW = 4;
    private static int TRENDING_SLOTS_NUMBER = 6;
    /**
     * Milliseconds. A numeric cell whose last update is older than this gets a line break instead
     * of a point.
     */
    private static int TRENDING_TIMEOUT = 10000;
    MeasurementsViewActivity activity;
    public Timer timerReadings;
    public MarkerView mv;
    View view;
    View linePause;
    public LineChart mChart;
    LinearLayout trendingElementContainer;
    ImageButton pauseBtn;
    /**
     * Holds a single [min, max] pair at index 0. resetYLimits sets it to [0, 0], and
     * setNewYAxisLimits hands it to addEntry.
     */
    List<List<Float>> YLimitByDataSet = new ArrayList<>();
    /**
     * The six chart cells. Each cell's trendIndex lists the LineData data-set indexes drawn for
     * it, in creation order, and the last one receives new entries.
     */
    List<MeasurementValue> linkToolsValues;
    Button startStopBtn;
    Button trendingResizeBtn;
    RecyclerView.Adapter linkToolAdapter;
    final GestureDetector gestureDetector;

    /**
     * Starts with a 240-second window, preset "0", auto-scroll on, the option panel visible and
     * nothing running.
     */
    public TrendingContainer(Context context) {
        super(context);
        this.context = context;
        this.xRangeMinimum = 240;
        this.xRangeMaximum = 200;
        this.globalMinutes = 0;
        this.twBehaviorState = 0;
        this.presetIndex = "0";
        this.isAutoScroll = true;
        this.isExpanded = true;
        this.hasPreviousTools = false;
        this.areAllElementsVisible = true;
        this.xValue = 0f;
        this.isTrendingStarted = false;
        this.isPauseState = false;
        // The hosting context has to be a MeasurementsViewActivity; it is used to post to the UI
        // thread and to send the local broadcast.
        this.activity = (MeasurementsViewActivity) context;
        // Watches drags on the chart to switch between following the newest data and browsing the
        // history.
        this.gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A horizontal drag while running and not paused clears the highlight and swaps
                // the start/stop button for the pause button.
                if (Math.abs(distanceX) > 0) {
                    if (isTrendingStarted && !isPauseState) {
                        mChart.highlightValue(null);
                        startStopBtn.setVisibility(GONE);
                        pauseBtn.setVisibility(VISIBLE);
                        // The pause line only appears once data passes half of the visible right
                        // edge. For example, a highest visible X of 200 needs xValue above 100.
                        if (xValue > Math.ceil(mChart.getHighestVisibleX() / 2f)) {
                            linePause.setVisibility(View.VISIBLE);
                        }
                    }

                    // If the visible right edge is not the axis maximum, the user has scrolled
                    // back, so following stops. Back at the edge and not zoomed vertically,
                    // following resumes, and the start/stop button returns when the newest point
                    // is at or past the edge.
                    if (mChart.getHighestVisibleX() != mChart.getXAxis().getAxisMaximum()) {
                        isAutoScroll = false;
                    } else if (mChart.getViewPortHandler().getScaleY() == 1f) {
                        isAutoScroll = true;
                        if (xValue >= mChart.getHighestVisibleX() && !isPauseState) {
                            mChart.highlightValue(null);
                            startStopBtn.setVisibility(VISIBLE);
                            pauseBtn.setVisibility(GONE);
                            linePause.setVisibility(GONE);
                        }
                    }
                }
                // Vertical panning while zoomed in on Y also stops auto-scroll, so the next entry
                // does not re-centre the view.
                if (mChart.getViewPortHandler().getScaleY() > 1f && Math.abs(distanceY) > 0) {
                    isAutoScroll = false;
                }
                // Returning false leaves the event unconsumed, so the chart's own drag handling
                // still runs.
                return false;
            }
        });
    }

    public void init() {
        view = inflate(context, R.layout.trending_container, this);
        linePause = view.findViewById(R.id.line_pause);
        mChart = (LineChart) view.findViewById(R.id.chart_trending);
        ImageView toggleView = view.findViewById(R.id.iv_trending_toggle_container);
        startStopBtn = view.findViewById(R.id.start_btn);
        pauseBtn = view.findViewById(R.id.pause_btn);
        trendingResizeBtn = view.findViewById(R.id.trending_resize_btn);
        unitTextYLabel = view.findViewById(R.id.yaxis_label_trending);
        trendingElementContainer = view.findViewById(R.id.trending_options_elements);

        LinearLayout measurementsContainer = view.findViewById(R.id.trending_measurements_container);
        RecyclerView recyclerView = view.findViewById(R.id.trending_recycler_view);
        // Must come before the cell restore and the chart setup: it sets presetIndex, which the
        // restore matches on, and xRangeMinimum/xRangeMaximum, which setupAxes applies.
        populateTrendingContainer();
        // The cell objects have to exist before the stored preset can fill them by slot index.
        linkToolsValues = populateLinkToolBtn(TRENDING_SLOTS_NUMBER);
        populateLinkToolBtnsWithToolsStored();

        trendingResizeBtn.setOnClickListener(v -> {
            trendingResizeBehavior();
        });

        startStopBtn.setOnClickListener(v -> startStopBehavior());

        // Toggles pause. Unpausing while running restores the start/stop button, hides the pause
        // line and resumes auto-scroll.
        pauseBtn.setOnClickListener(v -> {
            this.isPauseState = !isPauseState;
            setEnabledStyles();
            setHoldCells(this.isPauseState);
            if (isTrendingStarted && !this.isPauseState) {
                startStopBtn.setVisibility(VISIBLE);
                pauseBtn.setVisibility(GONE);
                linePause.setVisibility(View.GONE);
                isAutoScroll = true;
            }
        });

        // Two columns, so the six cells form three rows.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        linkToolAdapter = new TrendingAdapter(linkToolsValues, context);
        linkToolAdapter.setHasStableIds(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(linkToolAdapter);
        // The buttons stay disabled until at least one cell has a tool or legacy tool linked.
        checkMeasurementToolsConnected();
        // Tells listeners that restored cell settings exist, but only when the preset held a
        // non-empty slot object.
        if(hasPreviousTools) {
            Intent intent  = new Intent("TrendingDataSettingUpdated");
            intent.putExtra("isDataUpdated", true);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        calculateChartHeight();

        CustomMarkerView markerView = new CustomMarkerView(context, R.layout.chart_custom_marker, false);
        this.mv = markerView;
        mChart.setMarker(markerView);
        // Runs on every touch before the chart handles it. Returning false lets the chart keep its
        // own pan and zoom behaviour.
        mChart.setOnTouchListener((v, event) -> {

            //multi-touch gestures stop auto scrolling
            if (event.getPointerCount() > 1){
                isAutoScroll = false;
            }
            // Stops scrolling parents from taking over a drag that began on the chart.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            gestureDetector.onTouchEvent(event);
            return false;
        });

        initChartSettings();
        toggle(toggleView, measurementsContainer);
    }

    private void calculateChartHeight() {
        // Sizes the chart from the screen's shorter side in dp. For example, 1080x2340 px at
        // density 3 gives 360 dp, or 510 dp with the option panel hidden.
        int minAxis = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);
        int convert2dp = Math.round(minAxis / getResources().getDisplayMetrics().density);

        if (!areAllElementsVisible){
            convert2dp += 150;
        }

        mChart.getLayoutParams().height = Util.convertDpToPx(getContext(), convert2dp);
        mChart.requestLayout();
        // The pause line is 25 dp taller than the chart so it spans the whole plot area.
        linePause.getLayoutParams().height = Util.convertDpToPx(getContext(), convert2dp + 25);
    }

    /**
     * The axes read xRangeMinimum and xRangeMaximum, so the preset has to be loaded first.
     * setupData installs an empty LineData for addEntry to fill.
     */
    public void initChartSettings() {
        setupChart();
        setupAxes();
        setLegend();
        setupData();
        resetYLimits();
    }

    /**
     * Flips the option panel between shown and hidden, marks the button as selected while the
     * panel is hidden, and then resizes the chart to use the freed space.
     */
    private void trendingResizeBehavior() {
        this.areAllElementsVisible = !areAllElementsVisible;
        if (this.areAllElementsVisible) {
            this.trendingElementContainer.setVisibility(VISIBLE);
            this.trendingResizeBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            this.trendingResizeBtn.setTextColor(context.getResources().getColor(R.color.k_black));
        } else {
            this.trendingElementContainer.setVisibility(GONE);
            this.trendingResizeBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_selected_btn));
            this.trendingResizeBtn.setTextColor(context.getResources().getColor(R.color.blue_2));
        }
        calculateChartHeight();
    }

    /**
     * Starting only creates a timer when none exists. Stopping goes through clearChart, which
     * cancels the timer and wipes the lines.
     */
    private void startStopBehavior() {
        this.isTrendingStarted = !isTrendingStarted;
        if (this.isTrendingStarted) {
            startTimerReading();
            startStopBtn.setText(getResources().getText(R.string.stop_label));
        } else {
            clearChart();
            startStopBtn.setText(getResources().getText(R.string.start_label));
        }
        // Empty cells are put on hold while running and released when stopped.
        setEnableEmptyMeasurementToolsCells(isTrendingStarted);
    }

    /**
     * External stop. The UI reset is posted only when running, and its flip of isTrendingStarted
     * sets it false, as in a manual stop. The chart is cleared in every case.
     */
    public void stopTrending() {
        if (isTrendingStarted) {
            activity.runOnUiThread(() -> {
                this.isTrendingStarted = !isTrendingStarted;
                this.isPauseState = false;
                startStopBtn.setVisibility(VISIBLE);
                pauseBtn.setVisibility(GONE);
                linePause.setVisibility(GONE);
                this.isAutoScroll = true;
                startStopBtn.setText(getResources().getText(R.string.start_label));
                setEnableEmptyMeasurementToolsCells(isTrendingStarted);
                setHoldCells(isPauseState);
                setEnabledStyles();
            });
        }
        clearChart();
    }

    public void updateTrendingMainUnit(boolean enable, String unit) {
        if (enable) {
            this.unitTextYLabel.setText(unit);
            this.unitTextYLabel.setVisibility(VISIBLE);
        } else {
            this.unitTextYLabel.setVisibility(GONE);
        }
    }

    private void setEnabledStyles() {
        if (isPauseState) {
            this.pauseBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.blue_selected_btn, null));
            this.pauseBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_selected_pause_32, null));
        } else {
            this.pauseBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.measurement_btn, null));
            this.pauseBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32, null));
        }
    }

    /**
     * A cell counts as empty when its label is null or blank; those cells get hold set to enable.
     */
    private void setEnableEmptyMeasurementToolsCells(boolean enable) {
        if (this.linkToolsValues == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if (this.linkToolsValues.get(i).getLabel() == null || this.linkToolsValues.get(i).getLabel().equals(""))
                this.linkToolsValues.get(i).setHold(enable);
        }
    }

    /**
     * Only cells with a tool or legacy tool follow the pause state, and their views are re-enabled
     * either way.
     */
    private void setHoldCells(boolean pause) {
        if (this.linkToolsValues == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if (this.linkToolsValues.get(i).getTool() != null || this.linkToolsValues.get(i).getLegacyTool() != null) {
                this.linkToolsValues.get(i).setHold(pause);
                this.linkToolsValues.get(i).getCellView().setEnabled(true);
            }
        }
    }

    /**
     * Enables the start/stop and resize buttons when any cell has a tool or legacy tool, and
     * disables them otherwise. A null list leaves the buttons unchanged.
     */
    public void checkMeasurementToolsConnected() {
        if (this.linkToolsValues == null)
            return;
        boolean hasMeasurementTool = false;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if (this.linkToolsValues.get(i).getTool() != null || this.linkToolsValues.get(i).getLegacyTool() != null) {
                hasMeasurementTool = true;
            }
        }
        setEnableButtons(hasMeasurementTool);
    }

    /**
     * Selects each cell whose name and serial number both match and deselects all others.
     * selectCellLineStyle later draws selected cells' lines at width 4 instead of 2.
     */
    public void selectCellsByMeasurement(MeasurementValue measurement) {
        if (this.linkToolsValues == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if (measurement.name.equals(this.linkToolsValues.get(i).name) && measurement.getSerialNumber().equals(this.linkToolsValues.get(i).getSerialNumber())) {
                this.linkToolsValues.get(i).setIsCellSelected(true);
            } else {
                linkToolsValues.get(i).setIsCellSelected(false);
            }
            linkToolsValues.get(i).updateCell();
        }
    }

    /**
     * Compares the serial numbers of either the modern or the legacy tool. Cells are flagged as
     * related only when at least two share the tool, so a single match changes nothing.
     */
    public void cellsHasRelationByMeasurement(MeasurementValue measurement) {
        List<Integer> swipeIndexes = new ArrayList<>();
        if (this.linkToolsValues == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if ((measurement.getTool() != null && this.linkToolsValues.get(i).getTool() != null && this.linkToolsValues.get(i).getTool().getSerialNumber().equals(measurement.getTool().getSerialNumber())) || (measurement.getLegacyTool() != null && this.linkToolsValues.get(i).getLegacyTool() != null && this.linkToolsValues.get(i).getLegacyTool().getSerialNumber().equals(measurement.getLegacyTool().getSerialNumber()))) {
                swipeIndexes.add(i);
            }
        }
        //if two or more cells share the same tool, mark them as related
        if (swipeIndexes.size() > 1) {
            for (int index : swipeIndexes) {
                this.linkToolsValues.get(index).setHasAnyRelation(true);
                this.linkToolsValues.get(index).updateCell();
            }
        }
    }

    /**
     * Removes the relation from the only other cell with the given serial number and air side that has no tool linked.
     */
    public void removeRelationBySerialNumberFromCellNameWithRSLS(String serialNumber, String cellName, boolean isAirSideChild) {
        // Matches need a non-null name other than cellName. The relation is cleared only when
        // exactly one cell matches, so zero or two-plus matches leave every cell unchanged.
        List<Integer> swipeIndexes = new ArrayList<>();
        if (this.linkToolsValues == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            MeasurementValue measurementItem = this.linkToolsValues.get(i);
            if (measurementItem.name != null && !measurementItem.name.equals(cellName) && measurementItem.getSerialNumber().equals(serialNumber) && measurementItem.getLegacyTool() == null && measurementItem.getTool() == null && measurementItem.isAirSide == isAirSideChild) {
                swipeIndexes.add(i);
            }
        }
        if (swipeIndexes.size() == 1) {
            for (int index : swipeIndexes) {
                this.linkToolsValues.get(index).setHasAnyRelation(false);
                this.linkToolsValues.get(index).updateCell();
            }
        }
    }

    /**
     * Finds cells whose tool or legacy tool has this serial number. When only one remains, it no
     * longer shares the tool, so its relation flag is cleared; with two or more, the flags stay.
     */
    public void cellsRemoveRelationByTool(Tool tool) {
        List<Integer> swipeIndexes = new ArrayList<>();
        if (this.linkToolsValues == null || tool == null)
            return;
        for (int i = 0; i < this.linkToolsValues.size(); i++) {
            if ((this.linkToolsValues.get(i).getTool() != null && this.linkToolsValues.get(i).getTool().getSerialNumber().equals(tool.getSerialNumber())) || (this.linkToolsValues.get(i).getLegacyTool() != null && this.linkToolsValues.get(i).getLegacyTool().getSerialNumber().equals(tool.getSerialNumber()))) {
                swipeIndexes.add(i);
            }
        }
        if (swipeIndexes.size() == 1) {
            for (int index : swipeIndexes) {
                this.linkToolsValues.get(index).setHasAnyRelation(false);
                this.linkToolsValues.get(index).updateCell();
            }
        }
    }

    /**
     * Enabled buttons use the normal background with black text; disabled ones use a grey
     * background and text.
     */
    public void setEnableButtons(boolean enable) {
        Drawable backgroundDrawable;
        int textColor;
        if (enable) {
            backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.measurement_btn);
            textColor = context.getResources().getColor(R.color.k_black);
        } else {
            backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.disable_btn);
            textColor = context.getResources().getColor(R.color.gray_6);
        }
        startStopBtn.setEnabled(enable);
        startStopBtn.setBackground(backgroundDrawable);
        startStopBtn.setTextColor(textColor);

        trendingResizeBtn.setEnabled(enable);
        trendingResizeBtn.setBackground(backgroundDrawable);
        trendingResizeBtn.setTextColor(textColor);
    }

    /**
     * Creates blank cells with an empty serial number; the serial comparisons elsewhere call
     * equals on that value.
     */
    private List<MeasurementValue> populateLinkToolBtn(int buttonsNumber) {
        List<MeasurementValue> measurementValues = new ArrayList<>();
        for (int i = 0; i < buttonsNumber; i++) {
            MeasurementValue measurementValue = new MeasurementValue(context);
            measurementValue.setSerialNumber("");
            measurementValues.add(measurementValue);
        }
        return measurementValues;
    }

    /**
     * The stored JSON maps preset index keys to objects that map slot-index strings to 7-item
     * arrays: name, label, relation flag, serial, line colour, line style and air-side flag. Only
     * the key equal to presetIndex is used. An empty preset object clears all cells, and an array
     * of any other length clears just that slot.
     */
    public void populateLinkToolBtnsWithToolsStored() {
        try {
            String trendingToolsStored = MeasurementsViewActivity.getmInstanceActivity().getTrendingToolsStored();
            if (trendingToolsStored == null) return;
            JSONObject json = null;
            json = new JSONObject(trendingToolsStored);

            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals(this.presetIndex)) {
                    JSONObject presetObject = json.getJSONObject(key);
                    if (presetObject.length() == 0) { // if empty
                        for (int index = 0; index < this.linkToolsValues.size(); index++) {
                            this.cleanCellValueAtIndex(index);
                        }
                        return;
                    }

                    // Set as soon as the preset object has any slot key, even if every array turns
                    // out malformed; init uses it to decide whether to broadcast.
                    this.hasPreviousTools = true;
                    for (Iterator<String> it2 = presetObject.keys(); it2.hasNext(); ) {
                        String indexKey = it2.next();
                        JSONArray infoArray = presetObject.getJSONArray(indexKey);
                        int currentIndex = Integer.parseInt(indexKey);
                        if (infoArray.length() == 7) {
                            this.linkToolsValues.get(currentIndex).setDecimalFormat("0.0");
                            this.linkToolsValues.get(currentIndex).resetMeasurementEmpty();
                            this.linkToolsValues.get(currentIndex).setName(infoArray.optString(0));
                            this.linkToolsValues.get(currentIndex).setLabel(infoArray.optString(1));
                            this.linkToolsValues.get(currentIndex).setHasAnyRelation(Boolean.parseBoolean(infoArray.optString(2)));
                            this.linkToolsValues.get(currentIndex).setSerialNumber(infoArray.optString(3));
                            this.linkToolsValues.get(currentIndex).lineColor = infoArray.optString(4);
                            this.linkToolsValues.get(currentIndex).lineStyle = infoArray.optString(5);
                            this.linkToolsValues.get(currentIndex).isAirSide = Boolean.parseBoolean(infoArray.optString(6));
                            this.linkToolsValues.get(currentIndex).setShowLineType(true);
                            // A restored cell shows the break-line marker and an empty unit until
                            // live readings replace it. Because that marker is not numeric, the
                            // timer plots nothing for the cell in the meantime.
                            this.linkToolsValues.get(currentIndex).setValue(getResources().getString(R.string.trending_break_line));
                            this.linkToolsValues.get(currentIndex).unit = "";
                            this.linkToolsValues.get(currentIndex).updateCell();
                        } else { // if fields does not match to standard (empty)
                            this.cleanCellValueAtIndex(currentIndex);
                        }
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Resets what the cell displays. Serial number, line colour, line style and trendIndex are
     * left as they were.
     */
    public void cleanCellValueAtIndex(int index) {
        this.linkToolsValues.get(index).setDecimalFormat("0.0");
        this.linkToolsValues.get(index).setIsCellSelected(false);
        this.linkToolsValues.get(index).setHasAnyRelation(false);
        this.linkToolsValues.get(index).setLabel(null);
        this.linkToolsValues.get(index).setName(null);
        this.linkToolsValues.get(index).setShowLineType(false);
        this.linkToolsValues.get(index).setUnit("");
        this.linkToolsValues.get(index).resetMeasurementEmpty();
    }

    /**
     * The settings JSON holds "preset_index" and "preset_N" entries, where each preset is a 2-item
     * array of minutes and behaviour flag. A preset key is compared with the index read so far, so
     * it is used only if "preset_index" comes earlier in key iteration.
     */
    public void populateTrendingContainer() {
        try {
            if (MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings() == null)
                return;

            JSONObject json = null;
            json = new JSONObject(MeasurementsViewActivity.getmInstanceActivity().getTrendingSettings());
            String presetNumberIndex = "";
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                if (key.equals("preset_index")) {
                    presetNumberIndex = json.getString(key);
                    this.presetIndex = presetNumberIndex;
                } else if (key.equals("preset_" + presetNumberIndex)){
                    JSONArray infoArray = json.getJSONArray(key);
                    //ignores indexes without proper length
                    if (infoArray.length() == 2){
                        this.globalMinutes = Integer.parseInt(infoArray.optString(0));
                        if (infoArray.optString(1).equals("1") && this.globalMinutes > 0){
                            setXRangeMinimum(this.globalMinutes);
                        } else if (this.globalMinutes >= TRENDING_DEFAULT_MINUTES_TO_SHOW) {
                            setXRangeMinimum(TRENDING_DEFAULT_MINUTES_TO_SHOW);
                        } else {
                            setXRangeMinimum(this.globalMinutes);
                        }
                        this.twBehaviorState = Integer.parseInt(infoArray.optString(1));
                        setXRangeMaximum();
                    }
                }
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    private void setupChart() {
        // disable description
        mChart.getDescription().setEnabled(false);
        mChart.setTouchEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        // setScaleEnabled(false) turns off scaling on both axes in MPAndroidChart, so Y scaling
        // has to be re-enabled after it, leaving only vertical zoom.
        mChart.setScaleEnabled(false);

        // enable vertical scaling
        mChart.setScaleYEnabled(true);
        mChart.setVisibleYRangeMaximum(Y_RANGE_MAXIMUM, YAxis.AxisDependency.LEFT);

        mChart.setDrawGridBackground(false);
        mChart.setBackgroundColor(Color.TRANSPARENT);
        mChart.setExtraOffsets(0f, 30f, 10f, 0f);
    }


    /**
     * The X axis maximum starts at xRangeMinimum, so an empty chart already shows the whole
     * window. Because x is in seconds, the 59.9 granularity keeps ticks about one minute apart.
     * Called again by clearChart to restore this layout.
     */
    public void setupAxes() {

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);
        xAxis.setGranularity(59.9f);
        xAxis.setAxisMaximum(this.xRangeMinimum);
        xAxis.setAxisMinimum(0);
        xAxis.setValueFormatter(new CustomAxisValueFormatter());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setAxisMaximum(Y_RANGE_MAXIMUM);
        leftAxis.setAxisMinimum(Y_RANGE_MINIMUM);
        leftAxis.setDrawGridLines(true);
        leftAxis.setEnabled(true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setGranularity(1f);
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
        mChart.setVisibleXRangeMaximum(this.xRangeMaximum);
        mChart.setVisibleXRangeMinimum(this.xRangeMinimum);
    }

    /**
     * The legend is styled but then disabled, so it is not drawn.
     */
    private void setLegend() {
        // get the legend
        Legend l = mChart.getLegend();

        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.BLACK);
        l.setXEntrySpace(10f);
        l.setYOffset(15f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setEnabled(false);
    }

    /**
     * Replaces the chart data with an empty LineData; addEntry adds one data set per unbroken line
     * as readings come in.
     */
    public void setupData() {
        LineData data = new LineData();
        data.setValueTextColor(ContextCompat.getColor(context, R.color.blue_2));
        mChart.setData(data);
    }

    /**
     * Guards against a second timer. stopTimerReadings nulls the field, so a later start can
     * create a new one.
     */
    public void startTimerReading(){
        if (timerReadings == null){
            startDrawingReadings();
        }
    }

    /**
     * Every second, from no initial delay, a Timer thread posts one sampling pass to the UI
     * thread, so all chart and cell changes happen there.
     */
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);
        TimerTask updateTask = new TimerTask() {
            public synchronized void run() {
                try {
                    activity.runOnUiThread(() -> {
                        if (xValue > graphLimitInSeconds) { // if 30 minutes limit is reached
                            return;
                        }
                        // Once the configured minutes have elapsed, auto-scroll turns off. For
                        // example, 4 minutes means from xValue 240; with 0 minutes it is off from
                        // the first tick.
                        if (xValue >= globalMinutes * 60) {
                            isAutoScroll = false;
                        }
                        // Shows the pause line once the pause button is visible and data has
                        // passed the middle of the visible range.
                        if (linePause.getVisibility() == GONE && pauseBtn.getVisibility() == VISIBLE) {
                            if (xValue > Math.ceil(mChart.getHighestVisibleX() / 2f)) {
                                activity.runOnUiThread(() -> {
                                    linePause.setVisibility(View.VISIBLE);
                                });
                            }
                        }

                        //new values are drawn unless paused or, with fixed window behaviour, the window is full;
                        // otherwise only the update time of the cells is kept fresh
                        if (!isPauseState &&
                                (twBehaviorState != 1 ||
                                        xValue != xRangeMinimum)
                                ) {

                            // Refreshes each named cell's line width every tick so selection
                            // changes appear. Only cells holding a numeric value are plotted.
                            for(int i = 0; i < linkToolsValues.size(); i++) {
                                if (linkToolsValues.get(i).name != null) {
                                    selectCellLineStyle(i);
                                }

                                String value = linkToolsValues.get(i).getValue();
                                if (Util.isValueNumeric(value)) {
                                    //checks if last update is older than the timeout to break the line
                                    String toolName = linkToolsValues.get(i).getName();
                                    String measurementUpdateTimeLimitWindow = TRENDING_TIMEOUT + "";

                                    long currentTime = System.currentTimeMillis();

                                    // Stale check. For example, a last update 12000 ms ago exceeds
                                    // 10000, so the cell is marked disconnected and shows the
                                    // break marker. The marker is non-numeric, so later ticks skip
                                    // the cell until a real value arrives, and the disconnected
                                    // flag makes addEntry start a fresh data set, leaving a gap.
                                    if (currentTime - linkToolsValues.get(i).getTimeLastUpdate() > Integer.parseInt(measurementUpdateTimeLimitWindow)) {
                                        linkToolsValues.get(i).setToolHasDisconnected(true);
                                        linkToolsValues.get(i).setValue(getResources().getString(R.string.trending_break_line));
                                        linkToolsValues.get(i).updateCell();
                                    } else {
                                        // Colour and style come from the cell's stored strings:
                                        // the colour is parsed as an int colour, and the line is
                                        // dashed when the style equals the dash label.
                                        int lineColor = Integer.parseInt(linkToolsValues.get(i).lineColor);
                                        boolean isDashed = linkToolsValues.get(i).lineStyle != null && linkToolsValues.get(i).lineStyle.equals(getResources().getString(R.string.trending_dash_label));
                                        createNewEntry(toolName, value, i, lineColor, isDashed);
                                    }
                                }
                            }
                            // Advances one second per drawing tick, whether or not any cell
                            // produced a point.
                            xValue += 1;
                        } else {
                            // While paused or with the fixed window full, only the cells'
                            // last-update time is refreshed, so resuming does not trip the
                            // 10-second stale check.
                            for(int i = 0; i < linkToolsValues.size(); i++) {
                                if (linkToolsValues.get(i).name != null) {
                                    selectCellLineStyle(i);
                                    if (Util.isValueNumeric(linkToolsValues.get(i).getValue())){
                                        linkToolsValues.get(i).setTimeLastUpdate(System.currentTimeMillis());
                                    }
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            }
        };
        this.timerReadings = new Timer();
        // Fixed-rate scheduling keeps ticks at one-second intervals, which xValue counts as
        // seconds.
        timerReadings.scheduleAtFixedRate(updateTask, 0L, 1 * 1000);
    }

    public void createNewEntry(String toolName, String value, int index, int colorLine, boolean isDashed) {
        if (Util.isValueNumeric(value)) {
            // Accepts a decimal comma, so "21,5" becomes 21.5.
            float numberValue = Float.valueOf(value.replace(",", "."));
            addEntry(toolName, numberValue, xValue, colorLine, index, isDashed);
        }
    }

    /**
     * The data-set label is the name passed in, a tool name from addEntry. Dashed lines use 4-unit
     * dashes with 6-unit gaps; value text, circles and highlight lines are hidden.
     */
    private LineDataSet createSet(int color, String serialNumber, boolean dashed) {
        LineDataSet set = new LineDataSet(null, serialNumber);
        XAxis xAxis = mChart.getXAxis();

        xAxis.setEnabled(true);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        List<Integer> colors = new ArrayList<>();
        colors.add(color);
        if (dashed) {
            set.enableDashedLine(4f, 6f, 0f);
        }
        set.setColors(colors);
        set.setLineWidth(2f);
        set.setValueTextSize(10f);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawVerticalHighlightIndicator(false);
        return set;
    }

    /**
     * Draws every data set of the cell at width 4 when selected and 2 otherwise, then redraws the
     * chart.
     */
    private void selectCellLineStyle(int index) {
        LineData data = mChart.getData();
        if (data != null) {
            for (int setIndexData : this.linkToolsValues.get(index).trendIndex) {
                ILineDataSet set = (ILineDataSet) data.getDataSetByIndex(setIndexData);
                if (set != null && this.linkToolsValues.get(index).getIsCellSelected()) {
                    ((LineDataSet) set).setLineWidth(4f);
                } else if (set != null) {
                    ((LineDataSet) set).setLineWidth(2f);
                }
            }
            mChart.notifyDataSetChanged();
            mChart.invalidate();

        }
    }

    private void addEntry(String toolName, float yValue, float xValue, int colorLine, int index, boolean isDashed) {
        LineData data = mChart.getData();

        if (data != null) {
            int indexToAdd = -1;
            // Picks the cell's newest data set; with none, the index stays -1, which
            // getDataSetByIndex treats as out of range and returns null.
            if (this.linkToolsValues.get(index).trendIndex.size() != 0) {
                indexToAdd = this.linkToolsValues.get(index).trendIndex.get((this.linkToolsValues.get(index).trendIndex.size() - 1));
            }
            // A new data set is started for a first reading or after a disconnect. For example,
            // cell 0 gets set 0 and cell 1 gets set 1; if cell 0 drops and returns, its trendIndex
            // becomes [0, 2].
            if (data.getDataSetByIndex(indexToAdd) == null || this.linkToolsValues.get(index).getToolHasDisconnected()) {
                data.addDataSet(createSet(colorLine, toolName, isDashed));
                this.linkToolsValues.get(index).trendIndex.add(data.getDataSetCount() - 1);
                this.linkToolsValues.get(index).setToolHasDisconnected(false);
                indexToAdd = this.linkToolsValues.get(index).trendIndex.get((this.linkToolsValues.get(index).trendIndex.size() - 1));
                String measurementUnit = this.linkToolsValues.get(index).unit;
                ((CustomMarkerView) mv).setUnit(indexToAdd, measurementUnit);
            }

            if (xValue < 0) {
                xValue = Math.abs(xValue);
            }

            // Solid lines get a point every second, dashed lines only when x is a multiple of 4.
            // For example, x = 6 is skipped and x = 8 is added.
            if (shouldAddNewData(isDashed, xValue)) {
                data.addEntry(new Entry(xValue, yValue), indexToAdd);
            }

            int lineEntries = data.getEntryCount();
            data.notifyDataChanged();

            mChart.notifyDataSetChanged();
            ResultYAxisLimit resultY = setNewYAxisLimits();

            float newYMax = 0;
            float newYMin = 0;

            // Widens the tracked Y range toward the new value. For example, from [0, 0], y = 25
            // gives [0, 25], and a later y = -3 gives [-3, 25].
            if (yValue >= 0) {
                newYMin = resultY.getYMin();
                newYMax = yValue <= resultY.getYMax() ? resultY.getYMax() : yValue;
            } else {
                newYMax = resultY.getYMax();
                newYMin = yValue > resultY.getYMin() ? resultY.getYMin() : yValue;
            }

            resultY.YLimits.set(0, newYMin);
            resultY.YLimits.set(1, newYMax);

            // setNewYAxisLimits always builds the result with the update flag set, so this block
            // runs for every entry.
            if (resultY.updateYLimits) {
                YAxis leftAxis = mChart.getAxisLeft();
                // Pads the axis 5 units on each side, so [-3, 25] would give -8 to 30.
                leftAxis.setAxisMinimum(resultY.getYMin() - 5);
                leftAxis.setAxisMaximum(resultY.getYMax() + 5);

                data.notifyDataChanged();
                mChart.notifyDataSetChanged();

                // Re-applied after the data change so the visible window stays at the configured
                // width.
                mChart.setVisibleXRangeMaximum(this.xRangeMaximum);
                mChart.setVisibleXRangeMinimum(this.xRangeMinimum);

                if (isAutoScroll) {
                    if (mChart.getViewPortHandler().getScaleY() > 1) {
                        ViewPortHandler vph = mChart.getViewPortHandler();
                        float chartTopYPos = Math.round(mChart.getValuesByTouchPoint(vph.contentLeft(), vph.contentTop(), YAxis.AxisDependency.LEFT).y);
                        float chartBottomYPos = Math.round(mChart.getValuesByTouchPoint(vph.contentRight(), vph.contentBottom(), YAxis.AxisDependency.LEFT).y);
                        // When zoomed in on Y, the view stays centred on its current vertical
                        // middle. For example, visible top 60 and bottom 20 give height 40 and
                        // centre 40. Without zoom it moves to the new Y maximum.
                        float chartHeight = chartTopYPos - chartBottomYPos;

                        float centerGraphYpos = (chartHeight / 2f) + chartBottomYPos;

                        mChart.moveViewTo(xValue, centerGraphYpos, YAxis.AxisDependency.LEFT);
                    } else {
                        mChart.moveViewTo(xValue, newYMax, YAxis.AxisDependency.LEFT);
                    }
                }

                XAxis xAxis = mChart.getXAxis();
                // Releases the fixed axis maximum once data reaches the window end, so the axis
                // then follows the data. For example, with a 240-second window this happens from x
                // = 239.
                if (xValue >= this.xRangeMinimum - 1) {
                    xAxis.resetAxisMaximum();
                }
            }
            mChart.invalidate();
        }
    }

    /**
     * Always leaves exactly one [0, 0] pair, because the size check follows the clear.
     */
    public void resetYLimits() {
        this.YLimitByDataSet.clear();

        if (this.YLimitByDataSet.size() == 0) {
            List<Float> initial = new ArrayList<>();
            initial.add(0f);
            initial.add(0f);
            this.YLimitByDataSet.add(initial);
        }
    }

    /**
     * Wraps the first stored pair with the update flag set to true.
     */
    public ResultYAxisLimit setNewYAxisLimits() {
        List<Float> limits = new ArrayList<>();
        limits = YLimitByDataSet.get(0);
        ResultYAxisLimit result = new ResultYAxisLimit(limits, true);
        return result;
    }

    public void stopTimerReadings() {
        if (this.timerReadings != null) {
            this.timerReadings.cancel();
        }
        // Nulled even when no timer exists, so startTimerReading can always create a fresh one.
        this.timerReadings = null;
    }

    public void cleanCellIndexList() {
        // Only named cells are reset; their old data-set indexes would point into cleared chart
        // data.
        for (MeasurementValue measurement : linkToolsValues) {
            if (measurement.name != null) {
                measurement.trendIndex = new ArrayList<>();
            }
        }
    }

    public void clearChart() {
        // Runs on the UI thread because the timer and external callers can reach it. Cancelling
        // the timer first keeps a tick from adding points mid-clear, and setupData then installs a
        // fresh LineData. Emptying the cell index lists last means the next readings start new
        // data sets from index 0.
        this.activity.runOnUiThread(() -> {
            try {
                stopTimerReadings();
                resetYLimits();
                if (mChart != null) {
                    mChart.highlightValue(null);
                    mChart.setDrawMarkers(false);
                    ((LineData) mChart.getData()).clearValues();
                    ((LineData) mChart.getData()).notifyDataChanged();
                    mChart.resetZoom();
                    mChart.fitScreen();
                    setupAxes();
                    setupData();
                    this.xValue = 0;
                    mChart.notifyDataSetChanged();
                    mChart.invalidate();
                    cleanCellIndexList();
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        });
    }

    /**
     * isExpanded starts true, so the first tap collapses the panel and shows the down arrow; each
     * later tap switches it back.
     */
    public void toggle(ImageView imageView, LinearLayout finishButtonsView) {
        imageView.setOnClickListener(v -> {
            //expand
            if (!isExpanded) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null));
                finishButtonsView.setVisibility(View.VISIBLE);
            } else {
                //collapse
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_down, null));
                finishButtonsView.setVisibility(View.GONE);
            }
            isExpanded = !isExpanded;
        });
    }

    public List<MeasurementValue> getLinkToolsValues() {
        return this.linkToolsValues;
    }

    public void setXRangeMaximum() {
        // With xRangeMinimum 240 this gives 200. It has to be called after setXRangeMinimum.
        this.xRangeMaximum = this.xRangeMinimum - 40; // 40 seconds back
    }

    public void setXRangeMinimum(int minimumMinute) {
        // Converts minutes to seconds, so 4 becomes 240.
        this.xRangeMinimum = minimumMinute * 60; // time in seconds
    }

    public boolean shouldAddNewData(boolean isDashed, float xValue){
        boolean result = false;
        // Only the dashed case can return false: it keeps every fourth second, so the gaps in the
        // data match the dash pattern. Solid lines return true in both branches.
        if (isDashed && xValue % 4 == 0){
            result = true;
        } else if (isDashed && xValue % 4 != 0){
            result = false;
        }

        if (!isDashed && xValue % 4 == 0) {
            result = true;
        } else if (!isDashed && xValue % 4 != 0){
            result = true;
        }
        return result;
    }
}
