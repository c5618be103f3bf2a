/*
 * Draws live air or refrigerant readings as chart lines and lets the user pick which pair of lines
 * is shown through a grid of option buttons. initialSetUp builds the option grid, picks the
 * default option and registers the data set labels for the type. The size of that label set
 * decides how many Y-limit pairs resetYLimits creates, and setNewYAxisLimits indexes into those
 * pairs. startDrawingReadings then feeds one point per reading each second from a TimerTask, while
 * displayFunctionsBySelection and enableDataSet switch which data sets are visible. clearChart
 * stops the ticks and empties the chart, and backButtonAction decides from isChartCleared whether
 * the container keeps this fragment.
 */
package com.dallevan.decom.fp.Trending.charts.OldTrending;

import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.CustomMarkerView;
import com.dallevan.decom.fp.Trending.charts.ResultYAxisLimit;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.MeasurementTypeOption;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.MeasurementTypeOptionAdapter;
import com.dallevan.decom.fp.util.Util;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that handles the interaction between the measurements trending view and its recycler view adapter.
 *
 */
public class MeasurementsTrendingViewFragment extends TrendingViewFragment {

    /**
     * Shared with the code that fills it; each tick locks this list, so writers that also lock it
     * cannot change it mid-read. Must be set before startDrawingReadings.
     */
    List<MeasurementValue> measurementValues;
    ArrayList<MeasurementTypeOption> measurementsTypesList;
    /**
     * Set to true only by clearChart; backButtonAction reads it to choose between dropping and
     * keeping this fragment.
     */
    private Boolean isChartCleared;
    /**
     * Gates the outdoor label refresh in each tick, so the UI is not touched after
     * backButtonAction has run.
     */
    private boolean isFragmentShown;
    boolean showOutdoorValue;
    /**
     * Index into the side tab's container list; set it through setContainerIndex before
     * backButtonAction runs.
     */
    int containerIndex;
    public TextView chartOutdoorTx;
    /**
     * The task that is currently allowed to draw. clearChart sets it to null, and any tick whose
     * task is not this one returns at once.
     */
    private TimerTask readingsTask;

    @Override
    public void backButtonAction() {
        // A cleared chart unregisters the fragment from its container, so an emptied trend is not
        // kept for later.
        MeasurementContainerAbstract mca = (MeasurementContainerAbstract) activity.getMeasurementsSideTab().get_arrContainers().get(containerIndex);
        if (isChartCleared) {
            mca.setTrendingViewFragment(null);
        } else {
            mca.setTrendingViewFragment(this);
        }
        isFragmentShown = false;
    }

    @Override
    public void initialSetUp() {
        isChartCleared = false;
        isFragmentShown = true;

        chartOutdoorTx = trendingView.findViewById(R.id.chart_outdoor);
        mOddb = activity.getMeasurementsSideTab().findMeasurement(activity.getMeasurementsSideTab().getValues(), "oddb");
        // A missing value or one equal to "ENTER" in any letter case is shown as "--".
        String outdoorValue = mOddb.value == null || mOddb.value.equalsIgnoreCase("ENTER") ? "--" : mOddb.value;
        chartOutdoorTx.setText(resources.getString(R.string.lbl_chart_outdoor) + " " +outdoorValue);
        chartRecycleView.setNestedScrollingEnabled(false);
        chartAdapter = new MeasurementTypeOptionAdapter(measurementsTypesList, this);
        ((MeasurementTypeOptionAdapter) chartAdapter).selectedValue = type.equals("air") ? "dry_bulb" : "pressure";
        selectedMeasurement = type.equals("air") ? "dry_bulb" : "pressure";
        chartAdapter.setHasStableIds(true);
        chartRecycleView.setAdapter(chartAdapter);
        // Six spans let rows hold either two items of 3 spans or three items of 2 spans.
        GridLayoutManager gridManager = new GridLayoutManager(context, 6);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With an odd option count the first two items take half a row each and the rest
                // fill rows of three. For example, 5 options give a row of 2 and then a row of 3.
                // With an even count every row holds three.
                if (position < 2 && Util.isOdd(measurementsTypesList.size())) {
                    return 3;
                }
                return 2;
            }
        });
        chartRecycleView.setLayoutManager(gridManager);
        // A fully transparent drawable 40 pixels high, so the divider only adds vertical space
        // between rows.
        ShapeDrawable divider = new ShapeDrawable();
        divider.setIntrinsicHeight(40);
        divider.setAlpha(0);
        DividerItemDecoration itDecor = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itDecor.setDrawable(divider);
        chartRecycleView.addItemDecoration(itDecor);
        chartOutdoorTx.setVisibility(type.equals("air") ? View.GONE : View.VISIBLE);
        switch (type) {
            case "air":
                // Only the keys of this map matter here; its size sets the number of Y-limit pairs
                // that resetYLimits builds.
                iLineDataSets = new HashMap<>();
                iLineDataSets.put("sdb", null); //supply, Dry Bulb
                iLineDataSets.put("swb", null); //supply, Wet Bulb
                iLineDataSets.put("srh", null); //supply, Relative Humidity
                iLineDataSets.put("sdp", null); //supply, Dew Point
                iLineDataSets.put("sEnthalpy", null); //supply, Enthalpy
                iLineDataSets.put("rdb", null); //Return, Dry Bulb
                iLineDataSets.put("rwb", null); //Return, Wet Bulb
                iLineDataSets.put("rrh", null); //Return, Relative Humidity
                iLineDataSets.put("rdp", null); //Return, Dew Point
                iLineDataSets.put("rEnthalpy", null); //Return, Enthalpy
                iLineDataSets.put("delta", null);
                break;
            case "refrigerant":
                iLineDataSets = new HashMap<>();
                iLineDataSets.put("slp", null); //pressure, suction
                iLineDataSets.put("slv", null); // saturation, suction
                iLineDataSets.put("slt", null); //temperature, suction
                iLineDataSets.put("ash", null); // subcooling, superheat
                iLineDataSets.put("llp", null); // Pressure, liquid line
                iLineDataSets.put("llv", null); // Saturation, liquid line
                iLineDataSets.put("llt", null); // Temperature, liquid line
                iLineDataSets.put("asc", null); // subcooling, superheat
                iLineDataSets.put("dis_pre", null);//discharge pressure
                break;
        }
        // Must run after iLineDataSets is filled, because the count of limit pairs is taken from
        // its size.
        resetYLimits();
    }

    public void resetYLimits() {
        YLimitByDataSet.clear();
        // Always true after clear(), so the pairs are rebuilt on every call.
        if (YLimitByDataSet.size() == 0) {
            // The loop runs while i < size/2. For air, 11 keys give i < 5.5, which makes 6 pairs
            // at indices 0 to 5. For refrigerant, 9 keys give i < 4.5, which makes 5 pairs at
            // indices 0 to 4. These are the indices setNewYAxisLimits uses.
            for (int i = 0; i < Math.ceil((double) iLineDataSets.size())/2; i++) {
                List<Float> tmpList = new ArrayList<>();
                // Each pair starts as 0 and 0, one float for each end of that group's Y axis.
                tmpList.add(0.0f);
                tmpList.add(0.0f);
                YLimitByDataSet.add(tmpList);
            }
        }
    }


    @Override
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);

        // run is synchronized on the task itself, and clearChart locks the same object, so a clear
        // waits for a tick that is already running.
        TimerTask task = new TimerTask() {
            @Override
            public synchronized void run() {
                // A tick from a task that has been cleared does nothing.
                if (readingsTask != this) {
                    return;
                }
                // Once xValue passes GRAPH_LIMIT_IN_SECONDS the timer stops and the trace freezes
                // at its last point.
                if (xValue > GRAPH_LIMIT_IN_SECONDS) {
                    stopTimerReadings();
                    return;
                }
                try {
                    synchronized (measurementValues) {
                        // The list position i ties each reading to its marker unit slot and to the
                        // index passed to createNewEntry, so the order of readings must stay
                        // stable across ticks.
                        for (int i = 0; i < measurementValues.size(); i++) {
                            String value = MeasurementsTrendingViewFragment.this.measurementValues.get(i).getValue();
                            String name = MeasurementsTrendingViewFragment.this.measurementValues.get(i).getName();
                            String unit = MeasurementsTrendingViewFragment.this.measurementValues.get(i).getUnit();
                            ((CustomMarkerView) mv).setUnit(i, unit);
                            createNewEntry(name, value, i, getFunctionColor(name));
                        }
                    }
                    // The outdoor value can change between ticks, so its label is rebuilt on the
                    // UI thread each second, but only for refrigerant and only while the fragment
                    // is shown.
                    if (isFragmentShown && type.equals("refrigerant")) {
                        getActivity().runOnUiThread(() -> {
                            String newOutDoordValue = mOddb.value == null || mOddb.value.equalsIgnoreCase("ENTER") ? "--" : mOddb.value;
                            chartOutdoorTx.setText(resources.getString(R.string.lbl_chart_outdoor) + " " +newOutDoordValue);
                        });
                    }
                    // One tick adds one x step. Because the period is 1000 ms, xValue counts
                    // seconds since the last clear.
                    xValue++;
                } catch (Exception e) {
                    // Any failure during a tick is only logged and skips the increment, so that
                    // tick adds no x step.
                    Log.e("Exception", e.getMessage());
                }
            }
        };

        readingsTask = task;
        timerReadings = new Timer();
        // The first tick runs at once and later ticks run every 1000 ms at a fixed rate.
        timerReadings.scheduleAtFixedRate(task, 0, 1000L);
        // The no-argument Handler uses the calling thread's Looper, so this method must run on a
        // Looper thread. The 1200 ms delay lets the ticks at 0 and 1000 ms run before the
        // selection is applied, because displayFunctionsBySelection returns early while the chart
        // has no data sets.
        new Handler().postDelayed(() -> displayFunctionsBySelection(((MeasurementTypeOptionAdapter)chartAdapter).selectedValue), 1200L);

    }


    @Override
    public void updateView() {
        // A running timer means the view is already live, so nothing is reset.
        if (timerReadings == null) {
            ((MeasurementTypeOptionAdapter) this.chartAdapter).selectedValue = type.equals("air") ? "dry_bulb" : "pressure";
            this.chartAdapter.notifyDataSetChanged();
            startTimerReading();
        }
    }

    @Override
    public int getFunctionColor(String name) {

        // Stays 0 for a type other than air or refrigerant.
        int color = 0;
        // Needs a non-empty name, or substring throws.
        String start = name.substring(0, 1);
        switch (type) {
            case "refrigerant": {
                // Red goes to liquid-line names starting with "l" and to "ash" and "dis_pre". Blue
                // goes to "slp", "slv", "slt" and "asc".
                if (start.equals("l") || name.equals("ash") || name.equals("dis_pre")) {
                    color = resources.getColor(R.color.live_measurements_red_cell);
                } else {
                    color = resources.getColor(R.color.live_measurements_blue_cell);
                }
                break;
            }
            case "air": {
                // "delta" does not start with "r", so it is drawn blue.
                if (start.equals("r")) {//R: RED
                    color = resources.getColor(R.color.live_measurements_red_cell);
                } else {//S: BLUE
                    color = resources.getColor(R.color.live_measurements_blue_cell);
                }
                break;
            }
        }
        return color;
    }


    @Override
    public void clearChart(boolean restartReading) {

        // Runs on the UI thread, so the chart is reset on the thread that draws it.
        getActivity().runOnUiThread(() -> {
            try {
                // Waits for a tick in progress to finish before the chart is reset.
                if (readingsTask != null) {
                    synchronized (readingsTask) {
                        readingsTask = null;
                    }
                }
                stopTimerReadings();
                resetYLimits();
                // Makes the next backButtonAction unregister this fragment from its container.
                isChartCleared = true;
                mChart.setDrawMarkers(false);

                if (mChart != null) {
                    LineData data = (LineData) mChart.getData();
                    // lock the chart data while it is reset
                    synchronized (data) {
                        data.clearValues();
                        setupAxes();
                        setupData();
                        // Resetting xValue makes new points start again at the left edge.
                        xValue = 0f;
                        data.notifyDataChanged();
                        mChart.notifyDataSetChanged();
                        mChart.invalidate();
                    }
                }
            }catch (Exception e){
                Log.e("ErrorOnClearChart", e.getMessage());
            }
        });
    }

    @Override
    public ResultYAxisLimit setNewYAxisLimits(float newYAxisLimit, String label) {
        // A label that matches no case returns this new empty list with shouldUpdate false.
        List<Float> applyTempList = new ArrayList<>();
        boolean shouldUpdate = false;

        // Both lines of a pair share one limit list, so supply and return scale together. The
        // boolean says whether that pair is the one on screen. For example, "rdb" returns the pair
        // at index 0, flagged true only while "dry_bulb" is selected.
        if(type.equals("air")) {
            switch (label) {
                case "sdb" :
                case "rdb" : {
                    applyTempList = YLimitByDataSet.get(0);
                    shouldUpdate = selectedMeasurement.equals("dry_bulb");
                    break;
                }
                case "sdp" :
                case "rdp" : {
                    applyTempList = YLimitByDataSet.get(3);
                    shouldUpdate = selectedMeasurement.equals("dew_point");
                    break;
                }
                case "swb" :
                case "rwb" : {
                    applyTempList = YLimitByDataSet.get(1);
                    shouldUpdate = selectedMeasurement.equals("wet_bulb");
                    break;
                }
                case "srh" :
                case "rrh" : {
                    applyTempList = YLimitByDataSet.get(2);
                    shouldUpdate = selectedMeasurement.equals("relative_humidity");
                    break;
                }

                case "sEnthalpy" :
                case "rEnthalpy" : {
                    applyTempList = YLimitByDataSet.get(4);
                    shouldUpdate = selectedMeasurement.equals("enthalpy");
                    break;
                }
                case "delta": {
                    applyTempList = YLimitByDataSet.get(5);
                    shouldUpdate = selectedMeasurement.equals("delta");
                    break;
                }
            }

        } else {
            // In this branch the pairs run from index 0 to 4, which matches the 5 pairs
            // resetYLimits builds for refrigerant.
            switch (label) {
                case "ash" : case "asc" : {
                    applyTempList = YLimitByDataSet.get(3);
                    shouldUpdate = selectedMeasurement.equals("sh_sc");
                    break;
                }
                case "slp" : case  "llp" : {
                    applyTempList = YLimitByDataSet.get(0);
                    shouldUpdate = selectedMeasurement.equals("pressure");
                    break;
                }
                case "llt" : case "slt": {
                    applyTempList = YLimitByDataSet.get(1);
                    shouldUpdate = selectedMeasurement.equals("temperature");
                    break;
                }
                case "slv" : case "llv" : {
                    applyTempList = YLimitByDataSet.get(2);
                    shouldUpdate = selectedMeasurement.equals("saturation");
                    break;
                }
                case "dis_pre": {
                    applyTempList = YLimitByDataSet.get(4);
                    shouldUpdate = selectedMeasurement.equals("discharge_pressure");
                    break;
                }
            }
        }

        return new ResultYAxisLimit(applyTempList, shouldUpdate);
    }

    public void updateLabel(String optionName) {
        getActivity().runOnUiThread(() -> {
            // Option names other than "default" and "sh_sc" leave the stored labels unchanged.
            switch (optionName) {
                case "default":
                    if (type.equals("air")) {
                        setLabelOne(getActivity().getString(R.string.legend_return), getActivity().getResources().getColor(R.color.live_measurements_red_cell));
                        setLabelTwo(getActivity().getString(R.string.legend_supply), getActivity().getResources().getColor(R.color.live_measurements_blue_cell));
                    } else {
                        // For refrigerant, suction is blue and liquid is red, which matches the
                        // line colors from getFunctionColor.
                        setLabelOne(getActivity().getString(R.string.legend_suction), getActivity().getResources().getColor(R.color.live_measurements_blue_cell));
                        setLabelTwo(getActivity().getString(R.string.legend_liquid), getActivity().getResources().getColor(R.color.live_measurements_red_cell));
                    }
                    break;
                case "sh_sc":
                    setLabelOne(getActivity().getString(R.string.label_subcooling), getActivity().getResources().getColor(R.color.live_measurements_blue_cell));
                    setLabelTwo(getActivity().getResources().getString(R.string.label_superheat), getActivity().getResources().getColor(R.color.live_measurements_red_cell));
                    break;
            }
        });

        // The view text and color come from the label fields, which setLabelOne and setLabelTwo
        // set inside the posted block.
        labelFunctionOne.setText(labelOne);
        labelFunctionOne.setTextColor(labelColorOne);
        labelFunctionTwo.setText(labelTwo);
        labelFunctionTwo.setTextColor(labelColorTwo);
    }

    public void displayFunctionsBySelection(String optionName) {

        this.selectedMeasurement = optionName;
        LineData lineData = (LineData) mChart.getData();
        // Clears any highlight, so the marker does not stay on a line that is about to be hidden.
        mChart.highlightValue(null);

        // With no data sets yet, the selection is stored but nothing is hidden or shown.
        if (lineData == null || lineData.getDataSetCount() == 0) {
            return;
        }
        int labelSize = lineData.getDataSetCount();
        synchronized (lineData) {
            // All data sets are first hidden and made non-highlightable. enableDataSet only turns
            // sets on, so this step is what hides the previous selection.
            for (int i = 0; i < labelSize; i++) {
                ILineDataSet iLineDataSet = lineData.getDataSetByIndex(i);
                iLineDataSet.setVisible(false);
                iLineDataSet.setDrawValues(false);
                iLineDataSet.setHighlightEnabled(false);
            }
        }
        // A new marker view is made on each selection change; each later tick sets its units
        // again.
        mv = new CustomMarkerView(context, R.layout.chart_custom_marker, true);

        // Pairs are shown by label, and single-line options pass only the third name. An unknown
        // option leaves every set hidden.
        switch (optionName) {
            case "sh_sc":
                enableDataSet("ash", "asc", null);
                break;
            case "saturation":
                enableDataSet("slv", "llv", null);
                break;
            case "discharge_pressure":
                enableDataSet(null , null, "dis_pre");
                break;
            case "pressure":
                enableDataSet("slp", "llp", null);
                break;
            case "temperature":
                enableDataSet("slt", "llt", null);
                break;
            case "dry_bulb":
                enableDataSet("sdb", "rdb", null);
                break;
            case "relative_humidity":
                enableDataSet("srh", "rrh", null);
                break;
            case "dew_point":
                enableDataSet("sdp", "rdp", null);
                break;
            case "wet_bulb":
                enableDataSet("swb", "rwb", null);
                break;
            case "enthalpy":
                enableDataSet("sEnthalpy", "rEnthalpy", null);
                break;
            case "delta":
                enableDataSet(null, null, "delta");
        }

    }

    /**
     * Enable dataset in the Chart
     * @param firstSetName dataSet name
     * @param secondSetName dataSet name
     * @param thirdSetName dataSet name
     */
    public void enableDataSet(String firstSetName, String secondSetName, String thirdSetName){
        LineData lineData = (LineData) mChart.getData();
        int labelSize = lineData.getDataSetCount();
        for (int i = 0; i < labelSize; i++) {
            ILineDataSet iLineDataSet = lineData.getDataSetByIndex(i);
            // Labels are compared exactly, and null names are skipped. A data set that matches no
            // name keeps its current state, so callers hide the other sets first.
            if((firstSetName != null && iLineDataSet.getLabel().equals(firstSetName)) ||
                    (secondSetName != null && iLineDataSet.getLabel().equals(secondSetName))) {

                iLineDataSet.setVisible(true);
                iLineDataSet.setHighlightEnabled(true);
            } else if(thirdSetName != null && iLineDataSet.getLabel().equals(thirdSetName)) {
                iLineDataSet.setVisible(true);
                iLineDataSet.setHighlightEnabled(true);
            }
        }
        // Redraws right away so the new visibility takes effect.
        mChart.invalidate();
    }

    public void setContainerIndex(int containerIndex) {
        this.containerIndex = containerIndex;
    }

    public void setFragmentShown(boolean fragmentShown) {
        isFragmentShown = fragmentShown;
    }

    public void setMeasurementValues(List<MeasurementValue> measurementValues) {
        this.measurementValues = measurementValues;
    }

    public void setMeasurementsTypesList(ArrayList<MeasurementTypeOption> measurementsTypesList) {
        this.measurementsTypesList = measurementsTypesList;
    }

    /**
     * Only stores the flag.
     */
    public void showOutdoorValue(boolean showOutdoorValue) {
        this.showOutdoorValue = showOutdoorValue;
    }

}
