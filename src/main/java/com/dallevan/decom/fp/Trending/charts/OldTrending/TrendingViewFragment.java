/*
 * Shows live readings as line charts inside a full-screen, non-cancelable dialog, and serves as
 * the base class for the specific trending views. onCreateDialog builds the layout and chart only
 * once and keeps the view in trendingView; on later shows it calls updateView and re-attaches the
 * same view. Subclasses supply the hooks: initialSetUp, startDrawingReadings, setNewYAxisLimits,
 * clearChart, backButtonAction and updateView. Incoming values go through createNewEntry, which
 * records a color per point in colorsByDataSet and then calls addEntry to append the point and
 * rescale the left axis. The title, subtitle and label setters only take effect if they are called
 * before the first onCreateDialog.
 */
package com.dallevan.decom.fp.Trending.charts.OldTrending;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.CustomAxisValueFormatter;
import com.dallevan.decom.fp.Trending.CustomMarkerView;
import com.dallevan.decom.fp.Trending.charts.ResultYAxisLimit;
import com.dallevan.decom.fp.ViewConfirmDialog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class TrendingViewFragment extends DialogFragment {
    //This class is a superclass that is inherited by the other trending views.
    //The views share many common components as the chart, the functions, labels and the range
    //handling, so those shared functions are contained in this superclass.
    //This superclass is wrapped in a DialogFragment to handle the transition effect
    //from right to left.

    //Chart Components
    public View trendingView;
    /**
     * Set from getActivity() only on the first dialog creation, so it stays null until then.
     */
    public Context context;
    public RecyclerView.Adapter chartAdapter;
    /**
     * Holds one LineDataSet per colorRef, and each colorRef is also that set's index in the
     * chart's LineData.
     */
    public LineChart mChart;//the chart component
    TextView labelFunctionOne, labelFunctionTwo;
    int labelColorOne, labelColorTwo;
    String title, subtitle, labelOne, labelTwo;
    public RecyclerView chartRecycleView;

    //Data Set
    public Map<String, ILineDataSet> iLineDataSets;



    public Timer timerReadings;
    /**
     * These limits are static and public, so a change made by any instance affects every trending
     * view. The x-axis maximum and the minimum visible x range both use X_RANGE_MINIMUM (240),
     * while X_RANGE_MAXIMUM (200) is used as the maximum visible range.
     */
    public static int X_RANGE_MAXIMUM = 200,X_RANGE_MINIMUM = 240;
    public static int Y_RANGE_MINIMUM = 0, Y_RANGE_MAXIMUM = 10;
    public static int GRAPH_LIMIT_IN_SECONDS = 1800;
    /**
     * The x position given to every new entry; this class never advances it, so that is left to
     * the code that feeds readings.
     */
    public float xValue = 0;

    public Resources resources;
    //CustomMarkerView
    public MarkerView mv;

    public MeasurementValue mOddb;

    public String selectedMeasurement;



    /**
     * Passed to clearChart when the user confirms the clear alert.
     */
    public boolean onClearStartReadings = false;
    public String type;
    TextView clearBtn;
    ImageButton expandCollapseBtn;
    /**
     * Maps a dataset index (colorRef) to a per-point color list: each numeric reading appends one
     * color, and a non-numeric reading turns the last color into 0. A list is created with one
     * element, so it is never empty when its last element is read.
     */
    Map<Integer, List<Integer>> colorsByDataSet = new HashMap<>();
    public MeasurementsViewActivity activity;
    List<List<Float>> YLimitByDataSet = new ArrayList<>();

    /**
     * Sets the field to null even when it was already null, so startTimerReading can start drawing
     * again later.
     */
    public void stopTimerReadings(){
        //Accessed when stopping taking readings
        if(timerReadings != null)
            timerReadings.cancel();
        timerReadings = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.trendingViewTheme);
        builder.setCancelable(false);

        // Runs backButtonAction only on key release, so each back press fires once; it returns
        // false, so the event is not consumed.
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButtonAction();
            }
            return false;
        });

        // The view and chart are built only on the first call. On later calls the same instance
        // keeps its chart data and just calls updateView.
        if(trendingView == null)
        {
            //Layout components set up
            trendingView = getActivity().getLayoutInflater().inflate(R.layout.activity_trending_view, null,false);

            context = getActivity();
            // The cast assumes the host activity is a MeasurementsViewActivity; any other host
            // throws ClassCastException here.
            activity = (MeasurementsViewActivity) getActivity();
            resources = getResources();
            Toolbar toolbar = (Toolbar) trendingView.findViewById(R.id.chart_toolbar);
            TextView headerView = (TextView) trendingView.findViewById(R.id.chart_title);
            TextView subtitleView = (TextView) trendingView.findViewById(R.id.chart_subtitle);
            clearBtn = (TextView) trendingView.findViewById(R.id.clear_btn);
            expandCollapseBtn = (ImageButton) trendingView.findViewById(R.id.collapse_expand_btn);
            labelFunctionOne = (TextView) trendingView.findViewById(R.id.label_function_one);
            labelFunctionTwo = (TextView) trendingView.findViewById(R.id.label_function_two);
            mChart = (LineChart) trendingView.findViewById(R.id.chart);
            chartRecycleView = (RecyclerView) trendingView.findViewById(R.id.chart_selection_rv);

            LinearLayoutManager chartRecycleViewLayout = new LinearLayoutManager(context);
            chartRecycleViewLayout.setOrientation(LinearLayoutManager.VERTICAL);
            chartRecycleView.setLayoutManager(chartRecycleViewLayout);

            headerView.setText(title);
            subtitleView.setText(subtitle);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toolbar's back arrow plays the close animation and then runs the same
                    // hook as the hardware back key.
                    Util.closeAnimationAction(trendingView,context,getDialog());
                    backButtonAction();
                }
            });

            clearBtn.setOnClickListener(view -> displayConfirmationAlert());

            expandCollapseBtn.setOnClickListener(view -> onExpandCollapseTapped());

            // Sizes the chart as a square side taken from the screen's shorter edge. For example,
            // a 1080 px wide portrait screen at density 2.625 gives 1080/2.625 ≈ 411 dp, which
            // Util.convertDpToPx then turns into the height.
            int minResolutionDispleySize = getResources().getDisplayMetrics().heightPixels < getResources().getDisplayMetrics().widthPixels ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().widthPixels;
            int chartSize = Math.round(minResolutionDispleySize/getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams params = mChart.getLayoutParams();
            params.height = Util.convertDpToPx(getContext(),chartSize);
            mChart.requestLayout();

            // Order matters here: the subclass hook runs first, and setupData must create the
            // LineData before startDrawingReadings, because addEntry does nothing while the chart
            // has no data.
            initialSetUp();
            mv = new CustomMarkerView(context, R.layout.chart_custom_marker, true);
            mChart.setMarker(mv);
            setupChart();
            setupAxes();
            setLegend();
            setupData();
            startDrawingReadings();
        }else {
            updateView();
        }

        //We have to check the parent of the layout to avoid the duplication error because remember that the dialog
        //react with a show and hide function that creates this duplication inside the container
        if(trendingView.getParent() != null) {
            ((ViewGroup)trendingView.getParent()).removeView(trendingView);
        }

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.trans_left_in);
        trendingView.setAnimation(animation);
        builder.setView(trendingView);

        return builder.create();
    }

    /**
     * When the list is visible, a tap hides the list and the clear button and shows the up arrow;
     * otherwise it shows both again with the down arrow.
     */
    private void onExpandCollapseTapped(){
        boolean expandAction = chartRecycleView.getVisibility() == View.VISIBLE;
        expandCollapseBtn.setImageDrawable(expandAction ? ContextCompat.getDrawable(context, R.drawable.circle_arrow_up) : ContextCompat.getDrawable(context, R.drawable.circle_arrow_down));
        chartRecycleView.setVisibility(expandAction ? View.GONE : View.VISIBLE);
        clearBtn.setVisibility(expandAction ? View.GONE : View.VISIBLE);
    }

    private void setupChart() {
        // hide the description label
        mChart.getDescription().setEnabled(false);
        // enable touch gestures
        mChart.setTouchEnabled(true);
        // disable pinch zoom
        mChart.setPinchZoom(false);
        //disable double tap to zoom
        mChart.setDoubleTapToZoomEnabled(false);
        //disable scaling
        mChart.setScaleEnabled(false);
        //enable Y axis scaling
        mChart.setScaleYEnabled(true);


        //set maximum visible Y range
        mChart.setVisibleYRangeMaximum(Y_RANGE_MAXIMUM, YAxis.AxisDependency.LEFT);

        //avoid the grid background
        mChart.setDrawGridBackground(false);

        mChart.setBackgroundColor(Color.TRANSPARENT);

        mChart.setExtraOffsets(0,50f,10,0);
    }

    public void setupAxes(){

        // X Axis
        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);
        // A granularity just under 60 keeps x labels at least 59.9 units apart.
        xAxis.setGranularity(59.9f);
        // The axis starts fixed at 0 to X_RANGE_MINIMUM; addEntry removes this fixed maximum once
        // the data reaches the end of it.
        xAxis.setAxisMaximum(X_RANGE_MINIMUM);
        xAxis.setAxisMinimum(0.0f);
        xAxis.setValueFormatter(new CustomAxisValueFormatter());
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);


        //Y Axis Left
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisMaximum(Y_RANGE_MAXIMUM);
        leftAxis.setAxisMinimum(Y_RANGE_MINIMUM);
        leftAxis.setDrawGridLines(true);
        leftAxis.setEnabled(true);
        leftAxis.setGranularity(1.0f);

        //Y Axis Right
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        mChart.setVisibleXRangeMaximum(X_RANGE_MAXIMUM);
        mChart.setVisibleXRangeMinimum(X_RANGE_MINIMUM);

    }

    /**
     * The value color set here only matters if a dataset draws values, and createSet turns that
     * off.
     */
    public void setupData(){

        LineData data = new LineData();
        data.setValueTextColor(ContextCompat.getColor(context, R.color.blue_2));
        mChart.setData(data);
    }

    private void setLegend(){
        labelFunctionOne.setText(labelOne);
        labelFunctionOne.setTextColor(labelColorOne);

        labelFunctionTwo.setText(labelTwo);
        labelFunctionTwo.setTextColor(labelColorTwo);

        Legend legend = mChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);
        legend.setTextColor(Color.WHITE);
        legend.setXEntrySpace(10f);
        legend.setYOffset(15f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        // The chart's own legend is turned off, because the two TextView labels above it show the
        // functions and their colors.
        legend.setEnabled(false);

    }

    /**
     * Builds a left-axis line with no circles, value text or highlight lines. The single color
     * given here is replaced by the per-point list in addEntry.
     */
    private LineDataSet createSet(int color, String label) {

        LineDataSet set = new LineDataSet(null, label);

        XAxis xAxis = mChart.getXAxis();

        xAxis.setEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(color);

        set.setLineWidth(2f);
        set.setValueTextSize(10f);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setDrawHorizontalHighlightIndicator(false);
        set.setDrawVerticalHighlightIndicator(false);

        return set;
    }

    /**
     * addEntry reads the result without a null check, so every subclass that feeds entries must
     * override this and return a limit object.
     */
    public ResultYAxisLimit setNewYAxisLimits(float yValue, String functionType) {
        //set to override
        return null;
    }
    /**
     * The dataset is looked up by colorRef, and a missing set is appended at the end of the list.
     * Each colorRef must therefore equal the current number of sets the first time it is used, or
     * the entry is added to a different index than the one just created.
     */
    private void addEntry(String functionType, float lineValue, float xValue, ILineDataSet dataSet, int refValue, int colorRef) {

        LineData data = mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(colorRef);

            if (set == null) {

                set = createSet(refValue, functionType);
                ((LineDataSet) set).setColors(colorsByDataSet.get(colorRef));
                data.addDataSet(set);
            }

            // Entries are never placed at a negative x; for example, -3 is plotted at 3.
            if (xValue < 0)
                xValue = Math.abs(xValue);
            data.addEntry(new Entry(xValue, lineValue), colorRef);

            int data_count = data.getEntryCount();

            ResultYAxisLimit yAxisLimit = setNewYAxisLimits(lineValue, functionType);

            // Widens the limits to include the new value. With limits [0, 10], a value of 12 gives
            // YMin 0 and YMax 12, while -3 gives YMin -3 and YMax 10.
            Float YMin = lineValue >= 0 ? yAxisLimit.getYMin() : (lineValue > yAxisLimit.getYMin() ? yAxisLimit.getYMin() : lineValue);
            Float YMax = lineValue >= 0 ? (lineValue > yAxisLimit.getYMax() ? lineValue : yAxisLimit.getYMax()) : yAxisLimit.getYMax();

            yAxisLimit.YLimits.set(0, YMin);
            yAxisLimit.YLimits.set(1, YMax);

            // The chart is refreshed and rescaled only when the subclass flags the limits as
            // changed; otherwise the entry is stored but not redrawn here.
            if (yAxisLimit.updateYLimits) {
                YAxis leftAxis = mChart.getAxisLeft();
                // Leaves a 5-unit margin: for example, limits [-3, 12] give an axis running from
                // -8 to 17.
                leftAxis.setAxisMinimum(yAxisLimit.getYMin() - 5);
                leftAxis.setAxisMaximum(yAxisLimit.getYMax() + 5);

                data.notifyDataChanged();
                mChart.notifyDataSetChanged();

                // The visible x range is applied again after notifyDataSetChanged, and then the
                // view scrolls to the newest point.
                mChart.setVisibleXRangeMaximum(X_RANGE_MAXIMUM);
                mChart.setVisibleXRangeMinimum(X_RANGE_MINIMUM);

                mChart.moveViewTo(xValue, YMax, YAxis.AxisDependency.LEFT);

                XAxis xAxis = mChart.getXAxis();
                // From x = 239 on, the fixed axis maximum is dropped so the axis can grow with the
                // data instead of stopping at 240.
                if (xValue >= X_RANGE_MINIMUM - 1)
                    xAxis.resetAxisMaximum();
            }

        }
    }

    /**
     * Base version does nothing; it is called with onClearStartReadings when the user confirms the
     * clear alert.
     */
    public void clearChart(boolean startReadings){

    }

    public void backButtonAction(){
        // set to override
    }

    public void initialSetUp(){
        //set to override
    }

    public void updateView(){
        //set to override
    }

    public void startDrawingReadings(){
        //set to override
    }

    //Tapped on clear button alert
    public void displayConfirmationAlert() {
        ViewConfirmDialog confirmDialog = new ViewConfirmDialog();
        confirmDialog.setGravity(Gravity.CENTER_VERTICAL);
        confirmDialog.showConfirmDialog(getActivity(), getString(R.string.lbl_clear_chart_title),
                "", getString(R.string.lbl_clear_chart_message), "", "");
        confirmDialog.hideSubtitle();
        confirmDialog.getConfirmDialog().getWindow().setGravity(Gravity.BOTTOM);

        confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears first and then dismisses; the No button only dismisses.
                clearChart(onClearStartReadings);
                confirmDialog.dismiss();
            }
        });
        confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * Starts drawing only when no timer is held, so calling this twice does not start a second
     * reading loop while timerReadings is set.
     */
    public void startTimerReading(){

        if(timerReadings == null)
        {
            startDrawingReadings();
        }
    }


    public void setLabelOne(String function, int color){
        labelOne = function;
        labelColorOne = color;
    }
    public void setLabelTwo(String function, int color){

        labelTwo = function;
        labelColorTwo = color;
    }
    public int getFunctionColor(String function){
            return 1;
    }
    /**
     * Values that fail Util.isValueNumeric are not plotted. They only change the color history, so
     * a gap can be shown with color 0, which as an ARGB int is fully transparent.
     */
    public void createNewEntry(String functionType, String rawValue, int colorRef, int entryColor){

        // only numeric values are plotted
        if(Util.isValueNumeric(rawValue)) {

            // Accepts a decimal comma, so "3,5" is parsed as 3.5.
            float entryValue = Float.valueOf(rawValue.replace(",","."));
            if(colorsByDataSet.containsKey(colorRef)){

                List<Integer> previous_list = colorsByDataSet.get(colorRef);
                previous_list.add(entryColor);
                colorsByDataSet.put(colorRef,previous_list);


            }
            else {

                List<Integer> new_list = new ArrayList<>();

                new_list.add(entryColor);
                colorsByDataSet.put(colorRef, new_list);
            }

           // The iLineDataSets entry passed here is not used by addEntry, which looks the set up
           // by colorRef.
           addEntry(functionType,entryValue, xValue,iLineDataSets.get(functionType),entryColor,colorRef);
        }
        else {

            //mark the last color of the data set as 0
            if(colorsByDataSet.containsKey(colorRef)){

                List<Integer> previous_list = colorsByDataSet.get(colorRef);

                // Sets the last color to 0 only once, so consecutive non-numeric readings leave
                // the list length unchanged and add no points.
                if(previous_list.get(previous_list.size()-1) != 0){

                    previous_list.set(previous_list.size()-1, 0);
                    colorsByDataSet.put(colorRef, previous_list);

                }
            }
            else {

                List<Integer> new_list = new ArrayList<>();

                new_list.add(0);
                colorsByDataSet.put(colorRef, new_list);
                // The first reading for a colorRef that is not numeric still creates the dataset,
                // with a transparent point at 0, so later numeric readings find the set at this
                // index.
                addEntry(functionType,0, xValue,iLineDataSets.get(functionType),0,colorRef);

            }
        }
    }

    public void setType(String type) {
        this.type = type;
    }
}
