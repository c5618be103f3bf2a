/*
 * Shows readings as a live line chart inside a dialog that cannot be cancelled, and builds the
 * dialog's content view only once so that later dialog creations reuse it. The first
 * onCreateDialog inflates the layout, sizes the chart and then runs initialSetUp, the marker,
 * chart, axis, legend and empty-data setup, and finally startDrawingReadings. Several of those
 * steps are empty methods here. Each reading enters through createNewEntry, which records one
 * color per reading in colorsByDataSet and hands the value to addEntry, which appends the point at
 * xValue and widens the left axis. The clear button asks for confirmation before calling
 * clearChart, and timerReadings is shared between stopTimerReadings and startTimerReading.
 */
package com.dallevan.decom.Trending.charts;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.CustomAxisValueFormatter;
import com.dallevan.decom.Trending.CustomMarkerView;
import com.dallevan.decom.ViewConfirmDialog;
import com.dallevan.decom.util.Util;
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

    //limit of half hour in seconds (30 min x 60 seconds)
    public static  int GRAPH_LIMIT_IN_SECONDS = 30 * 60;
    /**
     * setupAxes and addEntry use these two values both as the visible x range limits, and
     * setupAxes also uses X_RANGE_MINIMUM as the initial fixed x-axis maximum.
     */
    public static int X_RANGE_MAXIMUM = 200;
    public static int X_RANGE_MINIMUM = 240;
    /**
     * Y_RANGE_MAXIMUM and Y_RANGE_MINIMUM set the starting left-axis bounds and the largest
     * visible y span, before addEntry widens the axis.
     */
    public static int Y_RANGE_MAXIMUM = 10;
    public static int Y_RANGE_MINIMUM = 0;

    public LineChart mChart;
    public MarkerView mv;
    public Context context;
    public Resources resources;
    public MeasurementsViewActivity activity;
    public View trendingView;
    /**
     * The x coordinate given to every entry made by createNewEntry, which never advances it
     * itself.
     */
    public float xValue = 0f;

    public RecyclerView chartRecycleView;
    public RecyclerView.Adapter chartAdapter;
    public String selectedMeasurement;

    public Timer timerReadings;
    public boolean onClearStartReadings = false;

    /**
     * Datasets keyed by reading label; createNewEntry looks them up by label.
     */
    public Map<String, ILineDataSet> iLineDataSets;

    /**
     * For each dataset index, one ARGB color per reading received, in arrival order; a new dataset
     * takes this list as its colors, and 0 is a fully transparent color.
     */
    Map<Integer, List<Integer>> colorsByDataSet = new HashMap<>();
    List<List<Float>> YLimitByDataSet = new ArrayList<>();

    String title;
    String subtitle;
    String labelOne;
    String labelTwo;
    public String type;
    TextView labelFunctionOne;
    TextView labelFunctionTwo;
    int labelColorOne;
    int labelColorTwo;

    public MeasurementValue mOddb;

    public void setTitle(String title) {
        this.title = title;
    }
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setLabelOne(String labelOne, int labelColor) {
        this.labelOne = labelOne;
        this.labelColorOne = labelColor;
    }
    public void setLabelTwo(String labelTwo, int labelColor) {
        this.labelTwo = labelTwo;
        this.labelColorTwo = labelColor;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The builder is created on every call, but the content view is built only on the first
        // call.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.trendingViewTheme);

        // On a later call trendingView already exists, so the setup below is skipped and only
        // updateView runs.
        if(this.trendingView == null) {

            this.trendingView = getActivity().getLayoutInflater().inflate(R.layout.activity_trending_view, null, false);


            builder.setCancelable(false);
            this.context = getActivity();
            this.activity = (MeasurementsViewActivity) getActivity();
            this.resources = getResources();


            TextView titleTrendingView, subtitleTrendingView;
            titleTrendingView = trendingView.findViewById(R.id.chart_title);
            subtitleTrendingView = trendingView.findViewById(R.id.chart_subtitle);

            ImageView backButton = trendingView.findViewById(R.id.chart_back_button);
            TextView clearBtn = trendingView.findViewById(R.id.clear_btn);
            labelFunctionOne = trendingView.findViewById(R.id.label_function_one);
            labelFunctionTwo = trendingView.findViewById(R.id.label_function_two);
            mChart = trendingView.findViewById(R.id.chart);
            chartRecycleView = trendingView.findViewById(R.id.chart_selection_rv);


            titleTrendingView.setText(title);
            subtitleTrendingView.setText(subtitle);

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the hook runs, so backButtonAction sees it
                    // already closing.
                    getDialog().dismiss();
                    backButtonAction();
                }
            });

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayConfirmationAlert();
                }
            });


            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts the screen height from pixels to dp and then gives the chart 48% of it; a
            // screen 800 dp tall gives a chart 384 dp tall, converted back to pixels.
            int dpHeight = Math.round(displayMetrics.heightPixels / displayMetrics.density);
            mChart.getLayoutParams().height = Util.convertDpToPx(getContext(), (int) (dpHeight * 0.48f));
            mChart.requestLayout();

            // The selection list shows two items per row.
            RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this.context, 2);
            chartRecycleView.setLayoutManager(gridLayoutManager);

            // initialSetUp runs before the chart setup, so anything it sets on the chart can be
            // overridden by the calls that follow.
            this.initialSetUp();

            // implement the custom chart marker
            mv = new CustomMarkerView(this.context, R.layout.chart_custom_marker);
            mChart.setMarker(mv);

            this.setupChart();
            this.setupAxes();
            this.setLegend();
            this.setupData();

            // Drawing starts only after setupData has attached an empty LineData, which addEntry
            // needs to be non-null.
            this.startDrawingReadings();

        }else{
            this.updateView();
        }

        //Detach the reused view from its previous parent
        if(trendingView.getParent() != null) {
            ((ViewGroup)trendingView.getParent()).removeView(this.trendingView);
        }

        // An Android view may have only one parent, which is why the reused view is detached from
        // the old dialog just above before it is attached here.
        builder.setView(trendingView);

        return builder.create();
    }

    /**
     * Empty here, like updateView, backButtonAction, clearChart and startDrawingReadings, so
     * calling them from onCreateDialog or the click handlers has no effect in this class.
     */
    public void initialSetUp(){}

    public void updateView(){}

    public void backButtonAction(){}

    /**
     * Expects a running timer; nulling the field afterwards is what lets startTimerReading start
     * drawing again.
     */
    public void stopTimerReadings(){
        timerReadings.cancel();
        timerReadings = null;
    }

    private void setupChart() {
        // disable description text
        this.mChart.getDescription().setEnabled(false);
        // enable touch gestures
        this.mChart.setTouchEnabled(true);

        // scaling only on the y-axis
        this.mChart.setPinchZoom(false);
        this.mChart.setDoubleTapToZoomEnabled(false);
        // setScaleEnabled(false) turns off scaling on both axes, so Y scaling has to be re-enabled
        // after it; reversing these two lines would leave the chart with no scaling.
        this.mChart.setScaleEnabled(false);
        this.mChart.setScaleYEnabled(true);

        // A y span wider than Y_RANGE_MAXIMUM cannot be shown at once, so the user scrolls
        // vertically to see the rest.
        this.mChart.setVisibleYRangeMaximum(Y_RANGE_MAXIMUM,YAxis.AxisDependency.LEFT);

        // set an alternative background color
        this.mChart.setDrawGridBackground(false);
        this.mChart.setBackgroundColor(Color.TRANSPARENT);


        // Extra space of 50 on top and 10 on the right keeps room above the plot and at the right
        // edge.
        this.mChart.setExtraOffsets(0f, 50f, 10f, 0f);


    }
    public void setupAxes() {

        XAxis xAxis = this.mChart.getXAxis();
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setEnabled(true);
        // X labels are kept at least 59.9 x units apart, so at most one label falls in each
        // 60-unit step.
        xAxis.setGranularity(59.9f);
        // The x axis starts fixed at 0 to X_RANGE_MINIMUM (240) so the first readings fill a
        // full-width frame; addEntry releases this maximum once x reaches 239.
        xAxis.setAxisMaximum(X_RANGE_MINIMUM);
        xAxis.setAxisMinimum(0f);

        xAxis.setValueFormatter(new CustomAxisValueFormatter());

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis yAxis = this.mChart.getAxisLeft();
        yAxis.setTextColor(Color.WHITE);
        yAxis.setAxisMaximum(Y_RANGE_MAXIMUM);
        yAxis.setAxisMinimum(Y_RANGE_MINIMUM);
        yAxis.setDrawGridLines(true);
        yAxis.setEnabled(true);
        yAxis.setGranularity(1f);

        this.mChart.getAxisRight().setEnabled(false);

        this.mChart.setVisibleXRangeMaximum(X_RANGE_MAXIMUM);
        this.mChart.setVisibleXRangeMinimum(X_RANGE_MINIMUM);
    }
    public void setupData() {

        // Starts with no datasets; addEntry adds one the first time each index receives a reading.
        LineData data = new LineData();
        data.setValueTextColor(Color.BLUE);

        // add empty data
        this.mChart.setData(data);
    }
    private void setLegend() {
        // The function labels are shown in the layout's own text views, which is why the chart's
        // built-in legend is styled and then turned off.
        this.labelFunctionOne.setText(this.labelOne);
        this.labelFunctionOne.setTextColor(this.labelColorOne);
        this.labelFunctionTwo.setText(this.labelTwo);
        this.labelFunctionTwo.setTextColor(this.labelColorTwo);

        // get the legend
        Legend l = this.mChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTextColor(Color.WHITE);
        l.setXEntrySpace(10f);
        l.setYOffset(15f);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setEnabled(false);
    }
    private LineDataSet createSet(int color, String label) {
        // The set starts empty (null values) and is plotted against the left axis, the only y axis
        // enabled in setupAxes.
        LineDataSet set = new LineDataSet(null, label);

        XAxis xAxis = this.mChart.getXAxis();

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
     * Uses dataSetIndex to find the target set; when that index has no set yet, a new one is
     * appended, so indexes must first appear in the order 0, 1, 2 for a set to end up at its own
     * index.
     */
    private void addEntry(String label, float y, float x, ILineDataSet lineDataSet, int fuctionColor, int dataSetIndex) {
        LineData data = this.mChart.getData();

        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(dataSetIndex);
            if (set == null) {
                // creation of lineDataSet
                set = createSet(fuctionColor,label);
                ((LineDataSet) set).setColors(colorsByDataSet.get(dataSetIndex));
                data.addDataSet(set);
            }
            if(x < 0){
                x = Math.abs(x); //Negative x values are mirrored to positive
            }
            data.addEntry(new Entry(x, y), dataSetIndex);
            data.getEntryCount();
            // Whatever setNewYAxisLimits returns is read for its current limits, its YLimits list
            // and its updateYLimits flag.
            ResultYAxisLimit result = setNewYAxisLimits(y, label);

            Float yMinLimit, yMaxLimit;

            //Positive Y Values
            if(y >= 0){
                yMinLimit = result.getYMin();
                //New Limit UP
                if(!(y > result.getYMax())){
                    yMaxLimit = result.getYMax();
                }else{
                    yMaxLimit = y;
                }
            }
            else { //Negative Y values
                yMaxLimit = result.getYMax();
                if(y > result.getYMin()){
                    yMinLimit = result.getYMin();
                }else{
                    yMinLimit = y;
                }
            }

            // The new limits are written back into the result's YLimits list, as minimum at index
            // 0 and maximum at index 1.
            result.YLimits.set(0, yMinLimit);
            result.YLimits.set(1, yMaxLimit);

            if (result.updateYLimits) {
                YAxis leftAxis = this.mChart.getAxisLeft();

                // Pads the axis by 5 on each side; if getYMin and getYMax return 0 and 14, the
                // axis runs from -5 to 19.
                leftAxis.setAxisMinimum(result.getYMin() - 5f);
                leftAxis.setAxisMaximum(result.getYMax() + 5f);

                // let the chart know it's data has changed
                data.notifyDataChanged();
                this.mChart.notifyDataSetChanged();

                // limit the number of visible entries
                this.mChart.setVisibleXRangeMaximum(X_RANGE_MAXIMUM);
                this.mChart.setVisibleXRangeMinimum(X_RANGE_MINIMUM);

                // move to the latest entry
                this.mChart.moveViewTo(data.getXMax(), yMaxLimit, YAxis.AxisDependency.LEFT);



                XAxis xAxis = this.mChart.getXAxis();
                // Once x reaches 239 (one less than 240), the fixed axis maximum is dropped so the
                // axis can follow data beyond the first frame.
                if(x >= X_RANGE_MINIMUM - 1){
                    xAxis.resetAxisMaximum();
                }
            }
        }
    }

    public void clearChart(boolean resetReadings){}
    public void startDrawingReadings(){}

    public int getFunctionColor(String selectedFunction) {
        // The base version returns 1 whatever function name it receives.
        return 1;
    }

    public void displayConfirmationAlert(){

        ViewConfirmDialog alert = new ViewConfirmDialog();

        alert.setGravity(Gravity.CENTER_VERTICAL);
        // Shows the confirmation with the clear-chart title and message and blank strings in the
        // other text slots, then hides its subtitle.
        alert.showConfirmDialog(getActivity(), this.getString(R.string.lbl_clear_chart_title), "", this.getString(R.string.lbl_clear_chart_message), "", "");
        alert.hideSubtitle();

        // The dialog window is placed at the bottom of the screen.
        alert.getConfirmDialog().getWindow().setGravity(Gravity.BOTTOM);

        // Process press of yes button
        alert.getYesButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passes onClearStartReadings to clearChart; it defaults to false.
                clearChart(onClearStartReadings);
                alert.dismiss();
            }
        });

        // Process press of no button
        alert.getNoButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alert.dismiss();
            }
        });
    }
    public void startTimerReading(){
        // Starts drawing only when no timer is held; stopTimerReadings sets the field to null.
        if(timerReadings == null){
            this.startDrawingReadings();
        }
    }


    public ResultYAxisLimit setNewYAxisLimits(float yValueToAdd, String label){
        // The base version returns null; addEntry reads its limits directly from the returned
        // value.
        return null;
    }

    public void createNewEntry(String label, String value, int chartIndex, int colorFunction){

        // A numeric reading appends its color and is plotted. A non-numeric one adds no color
        // entry, so the color list grows only with plotted readings and the first placeholder.
        if(Util.isValueNumeric(value)){
            float y = Float.valueOf(value);
            if(colorsByDataSet.containsKey(chartIndex)) {
                List<Integer> chartColors = colorsByDataSet.get(chartIndex);
                chartColors.add(colorFunction);
                // Putting the same list back leaves the map unchanged; the list was already
                // changed in place.
                colorsByDataSet.put(chartIndex , chartColors);
            }else{
                List<Integer> chartColors = new ArrayList<>();
                chartColors.add(colorFunction);
                colorsByDataSet.put(chartIndex , chartColors);
            }


            this.addEntry(label, y, this.xValue, this.iLineDataSets.get(label), colorFunction, chartIndex);
        }else{
            if(colorsByDataSet.containsKey(chartIndex)) {
                List<Integer> chartColors = colorsByDataSet.get(chartIndex);

                // A list in this map is only ever created with one element, so lastIndex is never
                // negative.
                int lastIndex = chartColors.size() - 1;
                int lastValue = chartColors.get(lastIndex);

                // Turns the most recent color transparent (0) and plots nothing, so a non-numeric
                // reading blanks the last recorded segment color instead of adding a point.
                if(lastValue != 0){
                    chartColors.set(lastIndex, 0);
                    colorsByDataSet.put(chartIndex , chartColors);
                }
            }else{
                List<Integer> chartColors = new ArrayList<>();
                chartColors.add(0);
                colorsByDataSet.put(chartIndex , chartColors);

                // The first reading for an index is non-numeric, so a y = 0 point with transparent
                // color 0 is plotted, which creates the dataset without a visible line.
                this.addEntry(label, 0, this.xValue, this.iLineDataSets.get(label), 0, chartIndex);
            }
        }
    }

}
