/*
 * Shows a live trend chart of two clamp-meter channels, keyed "a" and "b", by sampling a shared
 * list of readings once a second on a Timer thread. initialSetUp binds that list to a recycler
 * adapter, registers both channel keys and zeroes the Y limits. startDrawingReadings schedules the
 * ticks, and updateView starts the timer when none is running. Each tick plots every reading. A
 * unit change on either channel calls clearChart, which stops the timer on the UI thread, rebuilds
 * the chart and restarts sampling. Ticks and clearing synchronize on the fragment instance, so
 * they never overlap.
 */
package com.dallevan.decom.fp.Trending.charts.OldTrending;

import android.graphics.drawable.ShapeDrawable;
import android.util.Log;

import androidx.recyclerview.widget.DividerItemDecoration;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.CustomMarkerView;
import com.dallevan.decom.fp.Trending.charts.ResultYAxisLimit;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.ElectricalAdapter;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.TrendingValue;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ElectricalTrendingViewFragment extends TrendingViewFragment {

    /**
     * Last unit seen for the reading at index 1; empty means not yet captured, so the next tick
     * records it without clearing the chart.
     */
    String clampMeterAUnit = "";
    /**
     * Same as clampMeterAUnit, but for the reading at index 0.
     */
    String clampMeterBUnit = "";
    /**
     * Held by reference, so changes the caller makes to this list show up on the next tick.
     */
    List<TrendingValue> clampMeterValues;
    ElectricalAdapter trendingValuesAdapter;

    @Override
    public void backButtonAction() {

        // Hands this fragment back to the clamp meter fragment's measurements view.
        activity.getClampMeterFragment().measurementsView.setTrendingViewFragment(this);
    }

    @Override
    public void initialSetUp() {
        onClearStartReadings = true;

        // The adapter gets whatever list clampMeterValues holds at this moment, so
        // setMeasurementValues must be called first.
        trendingValuesAdapter = new ElectricalAdapter(clampMeterValues, this);
        trendingValuesAdapter.setHasStableIds(true);
        this.chartRecycleView.setAdapter(trendingValuesAdapter);

        // A fully transparent drawable 30 pixels high, used only as spacing between rows.
        ShapeDrawable divider = new ShapeDrawable();
        divider.setIntrinsicHeight(30);
        divider.setAlpha(0);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(divider);
        this.chartRecycleView.addItemDecoration(itemDecoration);

        this.selectedMeasurement = "electrical";
        // Keys "a" and "b" register the two channels; their count sets how many limit pairs
        // resetYLimits builds.
        this.iLineDataSets = new HashMap<>();
        this.iLineDataSets.put("b", null);
        this.iLineDataSets.put("a", null);
        this.resetYLimits();
    }

    /**
     * Builds one zeroed [min, max] pair per two data sets, rounded up: with two keys the bound is
     * 2.0 / 2 = 1.0, so a single pair at index 0 serves both channels; three keys would give 1.5
     * and two pairs.
     */
    public void resetYLimits() {
        this.YLimitByDataSet.clear();
        if (this.YLimitByDataSet.size() == 0) {
            for (int i = 0; i < Math.ceil((double) this.iLineDataSets.size()) / 2; i++) {
                List<Float> defaultYLimit = new ArrayList<>();
                defaultYLimit.add(0F);
                defaultYLimit.add(0F);
                this.YLimitByDataSet.add(defaultYLimit);
            }
        }
    }

    /**
     * Both channels share the first limit pair, and the result holds that same list object, so
     * edits through it change the stored limits. Any other type yields an empty list with no
     * update, and the result's getters would then throw.
     */
    @Override
    public ResultYAxisLimit setNewYAxisLimits(float value, String dataSetType) {
        List<Float> yLimits = new ArrayList<>();
        boolean updateLimits = false;
        switch (dataSetType) {
            case "b":
            case "a":
                yLimits = this.YLimitByDataSet.get(0);
                updateLimits = this.selectedMeasurement.equals("electrical");
                break;
        }
        return new ResultYAxisLimit(yLimits, updateLimits);
    }

    @Override
    public void updateView() {
        if (this.timerReadings == null)
            this.startTimerReading();
        this.trendingValuesAdapter.notifyDataSetChanged();

    }

    @Override
    public void startDrawingReadings() {

        this.mChart.setDrawMarkers(true);
        final Timer timer = new Timer();
        TimerTask getReading = new TimerTask() {
            @Override
            public void run() {
                synchronized (ElectricalTrendingViewFragment.this) {
                // Once timerReadings refers to anything other than this timer, for example after a
                // restart, leftover ticks return without drawing.
                if (ElectricalTrendingViewFragment.this.timerReadings != timer) {
                    return;
                }
                // xValue counts ticks, so with a limit of 60 the ticks at xValue 0 to 60 draw and
                // the tick at 61 stops sampling.
                if (ElectricalTrendingViewFragment.this.xValue > GRAPH_LIMIT_IN_SECONDS) {
                    ElectricalTrendingViewFragment.this.stopTimerReadings();
                    return;
                }
                try {
                    // A unit change on either channel restarts the chart
                    for (int i = 0; i < ElectricalTrendingViewFragment.this.clampMeterValues.size(); i++) {
                        String nameFunction = ElectricalTrendingViewFragment.this.clampMeterValues.get(i).getValue();
                        String nameLine = ElectricalTrendingViewFragment.this.clampMeterValues.get(i).getName();
                        String unitFunction = ElectricalTrendingViewFragment.this.clampMeterValues.get(i).getUnit();
                        // Index 1 is channel A and index 0 is channel B. A restart needs both a
                        // known unit and a non-empty, different new one; for example, A changing
                        // from "V" to "A" stores the new unit, relabels and clears.
                        if (!ElectricalTrendingViewFragment.this.clampMeterAUnit.equals("")
                                && !unitFunction.equals("") && i == 1 && !unitFunction.equals(ElectricalTrendingViewFragment.this.clampMeterAUnit)) {
                            ElectricalTrendingViewFragment.this.clampMeterAUnit = unitFunction;
                            ElectricalTrendingViewFragment.this.updateLabel(nameLine, ElectricalTrendingViewFragment.this.clampMeterAUnit);
                            ElectricalTrendingViewFragment.this.clearChart(true);
                            // The break only leaves the loop, so the adapter refresh and xValue
                            // increment below still run; clearChart's UI task waits for this lock
                            // and then resets xValue to 0.
                            break;
                        } else if (!ElectricalTrendingViewFragment.this.clampMeterBUnit.equals("")
                                && !unitFunction.equals("") && i == 0 && !unitFunction.equals(ElectricalTrendingViewFragment.this.clampMeterBUnit)) {
                            ElectricalTrendingViewFragment.this.clampMeterBUnit = unitFunction;
                            ElectricalTrendingViewFragment.this.updateLabel(nameLine, ElectricalTrendingViewFragment.this.clampMeterBUnit);
                            ElectricalTrendingViewFragment.this.clearChart(true);
                            break;
                        }
                        else{
                            // First tick after a start or a clear: the unit and label are captured
                            // without restarting the chart.
                            if (ElectricalTrendingViewFragment.this.clampMeterAUnit.equals("") && i == 1){
                                ElectricalTrendingViewFragment.this.clampMeterAUnit = unitFunction;
                                ElectricalTrendingViewFragment.this.updateLabel(nameLine, ElectricalTrendingViewFragment.this.clampMeterAUnit);
                            }
                            if (ElectricalTrendingViewFragment.this.clampMeterBUnit.equals("") && i == 0){
                                ElectricalTrendingViewFragment.this.clampMeterBUnit = unitFunction;
                                ElectricalTrendingViewFragment.this.updateLabel(nameLine, ElectricalTrendingViewFragment.this.clampMeterBUnit);
                            }

                            ((CustomMarkerView) ElectricalTrendingViewFragment.this.mv).setUnit(i, unitFunction);


                            // Plots this reading as series i, coloured by getFunctionColor from
                            // its name.
                            ElectricalTrendingViewFragment.this.createNewEntry(nameLine, nameFunction, i,
                                    ElectricalTrendingViewFragment.this.getFunctionColor(nameLine));
                        }
                    }
                    // This code runs on the Timer thread, so the adapter refresh is posted to the
                    // UI thread.
                    ElectricalTrendingViewFragment.this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ElectricalTrendingViewFragment.this.trendingValuesAdapter.notifyDataSetChanged();
                        }
                    });
                    ElectricalTrendingViewFragment.this.xValue += 1;
                } catch (Exception e) {
                    // Any exception, such as an empty name reaching getFunctionColor, ends this
                    // tick early and skips the xValue increment.
                    Log.e("Exception", e.getMessage());
                }
                }
            }
        };

        this.timerReadings = timer;
        // The first tick runs at once, then one every 1000 ms; fixed-rate scheduling runs late
        // ticks back to back to catch up.
        this.timerReadings.scheduleAtFixedRate(getReading, 0, 1000);
    }

    @Override
    public int getFunctionColor(String function) {
        // Only the first character decides: names starting with "a" get the voltage colour and all
        // others get white; an empty name makes substring throw.
        if (function.substring(0, 1).equals("a"))
            return this.resources.getColor(R.color.trending_voltage_color);
        return this.resources.getColor(R.color.white);
    }

    @Override
    public void clearChart(final boolean startReadings) {
        // Waits for a tick in progress to finish; clearing also works when no timer is running.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ElectricalTrendingViewFragment.this) {
                        ElectricalTrendingViewFragment.this.stopTimerReadings();
                    }
                    // Zeroes the shared limit pair before the axes are rebuilt.
                    ElectricalTrendingViewFragment.this.resetYLimits();
                    ElectricalTrendingViewFragment.this.mChart.setDrawMarkers(false);
                    if (ElectricalTrendingViewFragment.this.mChart != null) {
                        ((LineData) ElectricalTrendingViewFragment.this.mChart.getData()).clearValues();
                        ElectricalTrendingViewFragment.this.setupAxes();
                        ElectricalTrendingViewFragment.this.setupData();
                        // Restarting the x count at 0 also restarts the GRAPH_LIMIT_IN_SECONDS
                        // countdown.
                        ElectricalTrendingViewFragment.this.xValue = 0;
                        ((LineData) ElectricalTrendingViewFragment.this.mChart.getData()).notifyDataChanged();
                        ElectricalTrendingViewFragment.this.mChart.notifyDataSetChanged();
                        ElectricalTrendingViewFragment.this.mChart.invalidate();
                    }
                    // Blanking both units makes the first tick after the restart record them and
                    // refresh both labels, instead of comparing against the old units.
                    if (startReadings){
                        ElectricalTrendingViewFragment.this.clampMeterAUnit  = "";
                        ElectricalTrendingViewFragment.this.clampMeterBUnit  = "";
                        ElectricalTrendingViewFragment.this.startTimerReading();
                    }

                } catch (Exception e) {
                    Log.e("ErrorOnClearChart", e.getMessage());
                }
            }
        });
    }

    /**
     * Posts to the UI thread: key "b" sets label one and "a" sets label two, using the given unit;
     * any other key does nothing.
     */
    public void updateLabel(final String action, final String value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case "b":
                        ElectricalTrendingViewFragment.this.setLabelOne(value, ElectricalTrendingViewFragment.this.labelColorOne);
                        ElectricalTrendingViewFragment.this.labelFunctionOne.setText(ElectricalTrendingViewFragment.this.labelOne);
                        ElectricalTrendingViewFragment.this.labelFunctionOne.setTextColor(ElectricalTrendingViewFragment.this.labelColorOne);
                        return;
                    case "a":
                        ElectricalTrendingViewFragment.this.setLabelTwo(value, ElectricalTrendingViewFragment.this.labelColorTwo);
                        ElectricalTrendingViewFragment.this.labelFunctionTwo.setText(ElectricalTrendingViewFragment.this.labelTwo);
                        ElectricalTrendingViewFragment.this.labelFunctionTwo.setTextColor(ElectricalTrendingViewFragment.this.labelColorTwo);
                        return;
                    default:
                }
            }
        });
    }

    /**
     * Stores the reference itself; the timer reads it on every tick, while the adapter was given
     * the list held when initialSetUp ran.
     */
    public void setMeasurementValues(List<TrendingValue> values) {
        this.clampMeterValues = values;
    }
}
