/*
 * Plots a single "microns" series from a list of trending values and keeps a list of those values
 * refreshed beside the chart. initialSetUp builds that list, registers the one dataset key and
 * creates its Y-limit slot. updateView starts the one-second sampling timer when none is running.
 * clearChart stops the timer, empties the chart and can restart sampling. Timer ticks and
 * clearChart coordinate through timerReadings under a lock on the fragment instance.
 */
package com.dallevan.decom.Trending.charts;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.R;
import com.dallevan.decom.Trending.CustomMarkerView;
import com.dallevan.decom.Trending.charts.TrendingAdapter.MicronAdapter;
import com.dallevan.decom.Trending.charts.TrendingAdapter.TrendingValue;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MicronTrendingViewFragment extends TrendingViewFragment {

    List<TrendingValue> micronValues;
    MicronAdapter trendingValuesAdapter;

    public void setMeasurementValues(List<TrendingValue> micronValues) {
        this.micronValues = micronValues;
    }

    @Override
    public void initialSetUp() {
        onClearStartReadings = true;
        // recycler view
        RecyclerView.LayoutManager mLayoutManagerONE = new LinearLayoutManager(this.context);
        chartRecycleView.setLayoutManager(mLayoutManagerONE);
        this.trendingValuesAdapter = new MicronAdapter(this.micronValues, this);
        trendingValuesAdapter.setHasStableIds(true);
        chartRecycleView.setAdapter(trendingValuesAdapter);
        // The selection is fixed to "microns", so setNewYAxisLimits always reports an update for
        // that key.
        this.selectedMeasurement = "microns";

        //Setting up the datasets to be show inside the chart
        iLineDataSets = new HashMap<>();
        iLineDataSets.put("microns", null);

        resetYLimits();
    }

    /**
     * On back, this fragment is handed to the evacuation mode fragment to keep receiving updates.
     */
    @Override
    public void backButtonAction() {
        activity.getEvacuationModeFragment().setTrendingViewFragment(this);
    }

    /**
     * Exactly one [min, max] slot, at index 0 with both values 0, for the single series.
     */
    public void resetYLimits() {
        YLimitByDataSet.clear();
        List<Float> newLimit = new ArrayList<>();
        newLimit.add(0f);
        newLimit.add(0f);
        YLimitByDataSet.add(newLimit);
    }

    @Override
    public ResultYAxisLimit setNewYAxisLimits(float newNuemericVallue, String key) {
        List<Float> newYLimit = new ArrayList<>();
        boolean updateYLimits = false;
        switch (key) {
            case "microns":
                newYLimit = YLimitByDataSet.get( 0 );
                updateYLimits = this.selectedMeasurement.equals("microns");
                break;
        }
        return new ResultYAxisLimit( newYLimit, updateYLimits );
    }

    @Override
    public void updateView() {
        // The timer is started only if none exists, but the list is refreshed on every call.
        if( this.timerReadings == null )
            startTimerReading();
        trendingValuesAdapter.notifyDataSetChanged();
    }

    /**
     * Samples every 1000 ms from xValue onward. A stale timer's task exits, the time limit stops
     * the timer, and each value's index is its series index. The list is refreshed on the UI
     * thread after every tick.
     */
    @Override
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);
        final Timer timer = new Timer();
        TimerTask timersTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (MicronTrendingViewFragment.this) {
                if (timerReadings != timer) {
                    return;
                }
                if( xValue > GRAPH_LIMIT_IN_SECONDS ){
                    stopTimerReadings();
                    return;
                }
                try {
                    for( int a = 0; a < micronValues.size(); a++ ) {
                        String value = micronValues.get(a).getValue();
                        String title = micronValues.get(a).getName();
                        String unit = micronValues.get(a).getUnit();
                        ((CustomMarkerView) mv).setUnit(a, unit);

                        createNewEntry(title, value, a, getFunctionColor(title));
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            trendingValuesAdapter.notifyDataSetChanged();
                        }
                    });
                    xValue++;
                } catch (Exception exc) {
                    Log.e("Exception", exc.getMessage());
                }
                }
            }
        };
        timerReadings = timer;
        timerReadings.scheduleAtFixedRate(timersTask, 0, 1000);
    }

    @Override
    public int getFunctionColor(String code) {
        // Every series gets the same colour, whatever its code.
        return resources.getColor(R.color.trending_voltage_color);
    }
    /**
     * Resets on the UI thread like the measurement chart. When startTimer is true, sampling
     * restarts right after the reset, from xValue 0.
     */
    @Override
    public void clearChart(boolean startTimer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MicronTrendingViewFragment.this) {
                        if (timerReadings != null) {
                            timerReadings.cancel();
                        }
                        timerReadings = null;
                    }
                    resetYLimits();
                    mChart.setDrawMarkers(false);
                    if (mChart != null) {
                        ((LineData) mChart.getData()).clearValues();
                        // reset all
                        setupAxes();
                        setupData();
                        xValue = 0f;
                        ((LineData) mChart.getData()).notifyDataChanged();
                        mChart.notifyDataSetChanged();
                        mChart.invalidate();
                    }
                    if(startTimer){
                        startTimerReading();
                    }
                } catch (Exception exc) {
                    Log.e("ErrorOnClearChart", exc.getMessage());
                }
            }
        });
    }
}
