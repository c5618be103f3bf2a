/*
 * Draws a single live "microns" line each second and refreshes the list of micron readings beside
 * it. initialSetUp sets up the adapter, the one "microns" data set label and one Y-limit pair.
 * startDrawingReadings starts a Timer whose ticks read micronValues, add a point per reading and
 * advance xValue, all while holding the fragment's lock. clearChart stops the timer under the same
 * lock, resets the chart and axes, and starts reading again when asked. updateView starts the
 * timer if none is running and refreshes the adapter.
 */
package com.dallevan.decom.fp.Trending.charts.OldTrending;

import android.util.Log;

import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.CustomMarkerView;
import com.dallevan.decom.fp.Trending.charts.ResultYAxisLimit;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.MicronAdapter;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.TrendingValue;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that handles the interaction between the micron trending view and its recycler view adapter.
 *
 */

public class MicronTrendingViewFragment extends TrendingViewFragment {

    MicronAdapter trendingValuesAdapter;
    /**
     * Shared with the adapter, which shows the same values. Must be set before initialSetUp and
     * startDrawingReadings.
     */
    List<TrendingValue> micronValues;

    @Override
    public void initialSetUp() {
        onClearStartReadings = true;
        trendingValuesAdapter = new MicronAdapter(micronValues, this);
        trendingValuesAdapter.setHasStableIds(true);
        chartRecycleView.setAdapter(trendingValuesAdapter);
        selectedMeasurement = "microns";
        iLineDataSets = new HashMap<>();
        iLineDataSets.put("microns", null);
        resetYLimits();
    }

    @Override
    public void backButtonAction() {
        // Keeps this fragment on the evacuation mode fragment whether or not the chart was
        // cleared.
        activity.getEvacuationModeFragment().setTrendingViewFragment(this);
    }

    public void resetYLimits() {
        // Always rebuilds exactly one pair of 0 and 0, at index 0.
        YLimitByDataSet.clear();
        List<Float> tmpList = new ArrayList<>();
        tmpList.add(0.0f);
        tmpList.add(0.0f);
        YLimitByDataSet.add(tmpList);
    }


    @Override
    public ResultYAxisLimit setNewYAxisLimits(float newYAxisLimit, String label) {
        List<Float> applyTempList = new ArrayList<>();
        boolean shouldUpdate = false;

        // Only "microns" has a limit pair. Any other label gets an empty list and false.
        if("microns".equals(label)) {
            applyTempList = YLimitByDataSet.get(0);
            shouldUpdate = selectedMeasurement.equals("microns");
        }

        return new ResultYAxisLimit(applyTempList, shouldUpdate);
    }

    @Override
    public void updateView() {
        // Starts the timer only if none is running, but the list is refreshed on every call.
        if (timerReadings == null) {
            startTimerReading();
        }
        trendingValuesAdapter.notifyDataSetChanged();

    }

    @Override
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);

        // The task keeps a reference to its own Timer, so a tick can tell whether it still belongs
        // to the timer in timerReadings.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Ticks and clearChart lock the same fragment, so a stop waits for a tick in
                // progress. A tick whose timer has been replaced returns without drawing.
                synchronized (MicronTrendingViewFragment.this) {
                if (timerReadings != timer) {
                    return;
                }
                // After GRAPH_LIMIT_IN_SECONDS ticks the timer stops and the line no longer grows.
                if (xValue > GRAPH_LIMIT_IN_SECONDS) {
                    stopTimerReadings();
                    return;
                }
                try {
                    for (int i = 0; i < micronValues.size(); i++) {
                        String value = micronValues.get(i).getValue();
                        String name = micronValues.get(i).getName();
                        String unit = micronValues.get(i).getUnit();
                        ((CustomMarkerView)mv).setUnit(i,unit);
                        // Every reading gets the same color from getFunctionColor, and its list
                        // position i indexes its marker unit.
                        createNewEntry(name, value, i, getFunctionColor(name));
                    }
                    // Adapter changes must happen on the UI thread, so the refresh is posted there
                    // from the timer thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            trendingValuesAdapter.notifyDataSetChanged();
                        }
                    });
                    xValue++;
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                }
                }
            }
        };

        // The field is assigned before scheduling, because the first tick runs at once and
        // compares against it.
        timerReadings = timer;
        timerReadings.scheduleAtFixedRate(task, 0, 1000L);
    }

    @Override
    public int getFunctionColor(String name) {
        return resources.getColor(R.color.trending_voltage_color);
    }

    @Override
    public void clearChart(boolean restartReading) {
        activity.runOnUiThread(() -> {
                try {
                    // Holding the fragment lock makes the stop wait for any tick that is running,
                    // so no point is added after the reset.
                    synchronized (MicronTrendingViewFragment.this) {
                        stopTimerReadings();
                    }
                    resetYLimits();
                mChart.setDrawMarkers(false);
                if (mChart != null) {
                    ((LineData)mChart.getData()).clearValues();
                    setupAxes();
                    setupData();
                    xValue = 0f;
                    ((LineData)mChart.getData()).notifyDataChanged();
                    mChart.notifyDataSetChanged();
                    mChart.invalidate();
                }
                // When restartReading is true, a fresh timer starts from x 0 after the reset.
                if (restartReading) {
                    startTimerReading();
                }
        } catch (Exception e) {
            Log.e("ErrorOnClearChart", e.getMessage());
        }
        });
    }

    public void setMeasurementValues(List<TrendingValue> microns) {
        this.micronValues = microns;
    }
}
