/*
 * Trending chart for two clamp meter functions, "a" and "b", that plots one reading per second.
 * initialSetUp binds the value list to the adapter, registers both data set keys and resets the
 * shared Y limits. startDrawingReadings runs a Timer whose ticks read every value, learn each
 * function's unit, pass units to the marker and append chart entries, then advance xValue by one
 * until the graph limit is reached. A change of unit relabels the function and restarts the chart
 * through clearChart. The timer ticks and clearChart share timerReadings under the fragment's
 * lock, and a tick exits at once when its timer is no longer the current one.
 */
package com.dallevan.decom.Trending.charts;

import android.content.res.Resources;
import android.util.Log;

import com.dallevan.decom.R;
import com.dallevan.decom.Trending.CustomMarkerView;
import com.dallevan.decom.Trending.charts.TrendingAdapter.ElectricalAdapter;
import com.dallevan.decom.Trending.charts.TrendingAdapter.TrendingValue;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ElectricalTrendingViewFragment extends TrendingViewFragment {

    ElectricalAdapter trendingValuesAdapter;

    /**
     * Index 0 is checked against clampMeterBUnit and index 1 against clampMeterAUnit; an empty
     * unit string means that unit is not known yet.
     */
    List<TrendingValue> clampMeterValues;
    String clampMeterAUnit = "";
    String clampMeterBUnit = "";

    /**
     * initialSetUp hands this list to the adapter and every tick reads it, so it must be set
     * before initialSetUp runs.
     */
    public void setMeasurementValues(List<TrendingValue> clampMeterValues) {
        this.clampMeterValues = clampMeterValues;
    }

    @Override
    public void backButtonAction() {
        activity.getClampMeterFragment().measurementsView.setTrendingViewFragment(this);
    }

    @Override
    public void initialSetUp() {
        onClearStartReadings = true;

        trendingValuesAdapter = new ElectricalAdapter(clampMeterValues, this);
        trendingValuesAdapter.setHasStableIds(true);
        chartRecycleView.setAdapter(trendingValuesAdapter);

        selectedMeasurement = "electrical";

        // Two keys; resetYLimits works out how many limit pairs to create from the map's size.
        iLineDataSets = new HashMap<>();
        iLineDataSets.put("b", null);
        iLineDataSets.put("a", null);

        resetYLimits();
    }

    public void resetYLimits() {
        YLimitByDataSet.clear();
        if (YLimitByDataSet.size() == 0) {
            // With 2 keys, Math.ceil(2) / 2 = 1.0, so a single [0, 0] limit entry is created.
            double pairsOfDataSets = Math.ceil(iLineDataSets.size()) / 2;
            for (int i = 0; i < pairsOfDataSets; i++) {
                List<Float> YLimit = new ArrayList<>();
                YLimit.add(0f);
                YLimit.add(0f);
                YLimitByDataSet.add(YLimit);
            }
        }
    }

    @Override
    public ResultYAxisLimit setNewYAxisLimits(float newValue, String DatasetLabel) {
        List<Float> limit = new ArrayList<>();
        boolean isNewSet = false;
        switch (DatasetLabel) {
            case "b":
                limit = YLimitByDataSet.get(0);
                isNewSet = selectedMeasurement.equals("electrical");
                break;
            case "a":
                limit = YLimitByDataSet.get(0);
                isNewSet = selectedMeasurement.equals("electrical");
                break;
        }
        return new ResultYAxisLimit(limit, isNewSet);
    }

    @Override
    public void updateView() {
        // Starts readings only when no timer is running, then refreshes the list.
        if (timerReadings == null) {
            startTimerReading();
        }

        trendingValuesAdapter.notifyDataSetChanged();
    }

    @Override
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);
        // Each call makes a new Timer, and the identity check in run makes ticks from any older
        // timer do nothing.
        final Timer timer = new Timer();
        final TimerTask readTimerTask = new TimerTask() {

            @Override
            public void run() {
                synchronized (ElectricalTrendingViewFragment.this) {
                if (timerReadings != timer) {
                    return;
                }
                // xValue goes up by one per one-second tick, so this stops the readings after
                // GRAPH_LIMIT_IN_SECONDS ticks.
                if (xValue > GRAPH_LIMIT_IN_SECONDS) {
                    stopTimerReadings();
                    return;
                }

                try {
                    int i = 0;
                    while (i < clampMeterValues.size())
                    {
                        final String value = clampMeterValues.get(i).getValue();
                        final String functionName = clampMeterValues.get(i).getName();
                        final String unit = clampMeterValues.get(i).getUnit();

                        // a unit change restarts the chart
                        if (!clampMeterAUnit.equals("") && !unit.equals("") && i == 1
                                && !unit.equals(clampMeterAUnit)) {
                            clampMeterAUnit = unit;
                            updateLabel(functionName, clampMeterAUnit);
                            clearChart(true);
                            break;
                        }
                        else if (!clampMeterBUnit.equals("") && !unit.equals("") && i == 0
                                && !unit.equals(clampMeterBUnit)) {
                            clampMeterBUnit = unit;
                            updateLabel(functionName, clampMeterBUnit);
                            clearChart(true);
                            break;
                        }
                        else {
                            // The first tick after a reset records each unit and sets its label;
                            // clearChart empties both units, so they are learned again after every
                            // restart.
                            if (clampMeterAUnit.equals("") && i == 1) {
                                clampMeterAUnit = unit;
                                updateLabel(functionName, clampMeterAUnit);
                            }
                            if (clampMeterBUnit.equals("") && i == 0) {
                                clampMeterBUnit = unit;
                                updateLabel(functionName, clampMeterBUnit);
                            }
                        }

                        ((CustomMarkerView) mv).setUnit(i, unit);
                        // The data set index i matches the marker unit index, which refreshContent
                        // reads through the highlight.
                        createNewEntry(functionName, value, i, getFunctionColor(functionName));

                        i++;
                    }

                    // Ticks run on the Timer thread, so the adapter is notified on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            trendingValuesAdapter.notifyDataSetChanged();
                        }
                    });

                    xValue += 1f;
                } catch (Exception e) {
                    // A failing tick is only logged; xValue is not advanced for it.
                    Log.e("Exception", e.getMessage());
                }
                }
            }
        };
        timerReadings = timer;
        // The first tick runs at once, then one every 1000 ms at a fixed rate.
        timerReadings.scheduleAtFixedRate(readTimerTask, 0, 1000);
    }

    @Override
    public int getFunctionColor(String functionName) {
        // Names starting with "a" get the voltage colour and all others white; an empty name makes
        // substring throw.
        return functionName.substring(0, 1).equals("a") ?
                resources.getColor(R.color.trending_voltage_color) :
                resources.getColor(R.color.white);
    }

    @Override
    public void clearChart(final boolean startReadings) {
        // Runs on the UI thread because it changes chart views, and it is also called from timer
        // ticks.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Cancelled first, after any tick in progress, so no further tick writes into
                    // the data being cleared.
                    synchronized (ElectricalTrendingViewFragment.this) {
                        if (timerReadings != null) {
                            timerReadings.cancel();
                        }
                        timerReadings = null;
                    }

                    // Puts the shared Y range back to [0, 0].
                    resetYLimits();

                    // Markers stay off until startDrawingReadings turns them on again.
                    mChart.setDrawMarkers(false);
                    if (mChart != null) {
                        ((LineData)mChart.getData()).clearValues();
                        setupAxes();
                        setupData();
                        // The new readings start again at x = 0.
                        xValue = 0f;

                        ((LineData)mChart.getData()).notifyDataChanged();
                        mChart.notifyDataSetChanged();
                        mChart.invalidate();
                    }
                    if (startReadings) {
                        // Units are cleared before the restart so the first new tick learns them
                        // again.
                        clampMeterAUnit = "";
                        clampMeterBUnit = "";
                        startTimerReading();
                    }
                } catch(Exception e) {
                    Log.e("ErrorOnClearChart", e.getMessage());
                }
            }});
    }

    /**
     * "b" updates label one and "a" updates label two; any other name leaves both labels
     * unchanged.
     */
    public void updateLabel(final String functionName, final String functionUnit) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (functionName) {
                    case "b":
                        setLabelOne(functionUnit, labelColorOne);
                        labelFunctionOne.setText(labelOne);
                        labelFunctionOne.setTextColor(labelColorOne);
                        break;
                    case "a":
                        setLabelTwo(functionUnit, labelColorTwo);
                        labelFunctionTwo.setText(labelTwo);
                        labelFunctionTwo.setTextColor(labelColorTwo);
                        break;
                }
            }
        });
    }
}
