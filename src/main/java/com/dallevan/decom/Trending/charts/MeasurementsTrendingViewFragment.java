/*
 * Plots live air or refrigerant readings on the chart as paired supply/return or suction/liquid
 * line series, and a selection list picks which pair is visible. initialSetUp must run first. It
 * builds the selection adapter, sets the default selection and registers the dataset keys for the
 * type, which resetYLimits then counts to make one Y-limit slot per pair. startDrawingReadings
 * runs a one-second timer that pushes every entry of measurementValues into the chart, and
 * clearChart stops that timer and empties the chart. Timer ticks and clearChart share the
 * timerReadings field under a lock on the fragment instance.
 */
package com.dallevan.decom.Trending.charts;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.CustomMarkerView;
import com.dallevan.decom.Trending.charts.TrendingAdapter.MeasurementTypeOption;
import com.dallevan.decom.Trending.charts.TrendingAdapter.MeasurementTypeOptionAdapter;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MeasurementsTrendingViewFragment extends TrendingViewFragment {

    /**
     * Outdoor reading label; it is hidden for air and refreshed on every timer tick for
     * refrigerant.
     */
    public TextView chartOutdoorTx;
    /**
     * Position of the owning container in the side tab's container list, read by backButtonAction.
     */
    int containerIndex;

    /**
     * Readings sampled on each tick; a value's list index is also its series index and its marker
     * unit slot.
     */
    List<MeasurementValue> measurementValues;
    ArrayList<MeasurementTypeOption> measurementsTypesList;
    boolean showOutdoorValue = false;

    public void setContainerIndex(int containerIndex) {
        this.containerIndex = containerIndex;
    }

    public void setMeasurementValues(List<MeasurementValue> measurementValues) {
        this.measurementValues = measurementValues;
    }

    public void showOutdoorValue(boolean showOutdoorValue) {
        this.showOutdoorValue = showOutdoorValue;
    }

    public void setMeasurementsTypesList(ArrayList<MeasurementTypeOption> measurementsTypesList) {
        this.measurementsTypesList = measurementsTypesList;
    }

    /**
     * Registers this fragment with its container, unless the selection is "clear" (set by
     * clearChart), in which case the container's reference is set to null.
     */
    @Override
    public void backButtonAction() {
        MeasurementContainerAbstract mca = (MeasurementContainerAbstract)
                activity.getMeasurementsSideTab().get_arrContainers().get(containerIndex);

        if ( ((MeasurementTypeOptionAdapter)chartAdapter).selectedValue.equals("clear") ) {
            mca.setTrendingViewFragment(null);
        } else {
            mca.setTrendingViewFragment(this);
        }
    }

    @Override
    public void initialSetUp() {
        chartOutdoorTx = (TextView) trendingView.findViewById(R.id.chart_outdoor);
        // The "oddb" value from the side tab's values is the number shown before the outdoor label
        // text.
        mOddb =  activity.getMeasurementsSideTab().findMeasurement(activity.getMeasurementsSideTab().values,"oddb");
        chartOutdoorTx.setText(mOddb.value + " "+resources.getString(R.string.lbl_chart_outdoor) );
        // recycler view
        chartRecycleView.setNestedScrollingEnabled(false);
        chartAdapter = new MeasurementTypeOptionAdapter(this.measurementsTypesList, this);
        ((MeasurementTypeOptionAdapter) chartAdapter).selectedValue = this.type.equals("air")?"dry_bulb":"pressure";
        this.selectedMeasurement = this.type.equals("air")?"dry_bulb":"pressure";
        chartAdapter.setHasStableIds(true);
        chartRecycleView.setAdapter(chartAdapter);
        chartOutdoorTx.setVisibility(this.type.equals("air")? View.GONE : View.VISIBLE);
        switch (this.type) {
            case "air":
                // Keys are the dataset labels matched by setNewYAxisLimits,
                // displayFunctionsBySelection and enableDataSet; the values start null and
                // resetYLimits only counts the keys.
                iLineDataSets = new HashMap<>();
                // supply lines
                iLineDataSets.put("sdb", null);
                iLineDataSets.put("swb", null);
                iLineDataSets.put("srh", null);
                iLineDataSets.put("sdp", null);
                iLineDataSets.put("sEnthalpy", null);
                // return lines
                iLineDataSets.put("rdb", null);
                iLineDataSets.put("rwb", null);
                iLineDataSets.put("rrh", null);
                iLineDataSets.put("rdp", null);
                iLineDataSets.put("rEnthalpy", null);
                iLineDataSets.put("delta", null);
                break;
            case "refrigerant":
                iLineDataSets = new HashMap<>();
                // suction lines
                iLineDataSets.put("slp", null);
                iLineDataSets.put("slv", null);
                iLineDataSets.put("slt", null);
                iLineDataSets.put("ash", null);
                // liquid lines
                iLineDataSets.put("llp", null);
                iLineDataSets.put("llv", null);
                iLineDataSets.put("llt", null);
                iLineDataSets.put("asc", null);
                iLineDataSets.put("dis_pre", null);
                break;
        }

        // resetYLimits sizes its slots from iLineDataSets, so it must run after the keys are
        // registered.
        resetYLimits();
    }
    /**
     * Makes one [min, max] slot per pair of keys, both starting at 0. Example: air registers 11
     * keys, 11.0 / 2 = 5.5, so a runs 0..5 and makes 6 slots; refrigerant registers 9 keys, giving
     * 4.5 and 5 slots, matching the indexes setNewYAxisLimits reads.
     */
    public void resetYLimits() {
        YLimitByDataSet.clear();
        if( YLimitByDataSet.size() == 0 ){
            for( int a = 0; a < Math.ceil(iLineDataSets.size())/2; a++){
                List<Float> newLimit = new ArrayList<>();
                newLimit.add(0f);
                newLimit.add(0f);
                YLimitByDataSet.add(newLimit);
            }
        }
    }

    /**
     * Schedules a task every 1000 ms, starting at once; each tick adds one point per reading at
     * the current xValue and then adds one to xValue, so xValue counts seconds of plotted data.
     */
    @Override
    public void startDrawingReadings() {
        mChart.setDrawMarkers(true);
        final Timer timer = new Timer();
        TimerTask timersTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (MeasurementsTrendingViewFragment.this) {
                // A task whose timer is no longer the current one, because clearChart cancelled it
                // or a later start replaced it, exits without drawing.
                if (timerReadings != timer) {
                    return;
                }
                // Once xValue passes GRAPH_LIMIT_IN_SECONDS the timer is stopped and nothing more
                // is plotted.
                if( xValue > GRAPH_LIMIT_IN_SECONDS ){
                    stopTimerReadings();
                    return;
                }
                try {
                    for( int a = 0; a < measurementValues.size(); a++ ) {
                        String value = measurementValues.get(a).getValue();
                        String title = measurementValues.get(a).getName();
                        String unit = measurementValues.get(a).getUnit();
                        ((CustomMarkerView) mv).setUnit(a, unit);
                        createNewEntry(title, value, a, getFunctionColor(title));
                    }
                    // Views may only be changed on the main thread, so the outdoor label update is
                    // posted there; air readings skip it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if( type.equals("refrigerant") )
                                chartOutdoorTx.setText(mOddb.value + " "+resources.getString(R.string.lbl_chart_outdoor) );

                        }
                    });
                    xValue++;
                } catch (Exception exc) {
                    // A failed tick is logged and xValue is not advanced, so the next tick plots
                    // at the same x.
                    Log.e("Exception", exc.getMessage());
                }
                }
            }
        };
        timerReadings = timer;
        timerReadings.scheduleAtFixedRate(timersTask, 0, 1000);

        // Handler() binds to the calling thread's looper; after 1200 ms, when the first tick has
        // created the series, the adapter's selection is applied so only the chosen pair shows.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        displayFunctionsBySelection(((MeasurementTypeOptionAdapter)chartAdapter).selectedValue);
                    }
                },
                1200);
    }

    /**
     * Only when no timer is running does this reset the selection to the type's default, refresh
     * the list and restart readings.
     */
    @Override
    public void updateView() {
        if( this.timerReadings == null ){
            ((MeasurementTypeOptionAdapter)chartAdapter).selectedValue = this.type.equals("air")?"dry_bulb":"pressure";
            chartAdapter.notifyDataSetChanged();
            startTimerReading();
        }
    }

    /**
     * Colours by the code's first letter and type. Example: air "rdb" gives red, while "sdb" and
     * "delta" give blue; refrigerant "llp", "ash" and "dis_pre" give red, while "slp" and "asc"
     * give blue. A type other than air or refrigerant returns 0.
     */
    @Override
    public int getFunctionColor(String code) {
        String colorAux = code.substring(0, 1);
        int newColor = 0;
        switch (this.type) {
            case "air":
                if (colorAux.equals("r")) {
                    newColor = resources.getColor(R.color.live_measurements_red_cell);
                } else {
                    newColor = resources.getColor(R.color.live_measurements_blue_cell);
                }
                break;
            case "refrigerant":
                if (colorAux.equals("l") || code.equals("ash") || code.equals("dis_pre"))
                    newColor = resources.getColor(R.color.live_measurements_red_cell);
                else
                    newColor = resources.getColor(R.color.live_measurements_blue_cell);
                break;
        }
        return newColor;
    }
    /**
     * Runs entirely on the UI thread. It stops the timer under the same lock the tick uses, resets
     * the Y limits and marks the selection "clear" so backButtonAction drops the fragment. It then
     * empties and rebuilds the chart with xValue back at 0.
     */
    @Override
    public void clearChart(boolean startTimer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (MeasurementsTrendingViewFragment.this) {
                        if (timerReadings != null) {
                            timerReadings.cancel();
                        }
                        // A null timerReadings is what lets updateView start readings again later.
                        timerReadings = null;
                    }
                    resetYLimits();
                    ((MeasurementTypeOptionAdapter)chartAdapter).selectedValue = "clear";
                    chartAdapter.notifyDataSetChanged();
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
                } catch (Exception exc) {
                    Log.e("ErrorOnClearChart", exc.getMessage());
                }
            }
        });
    }

    /**
     * Maps a series key to the limit slot it shares with its pair, and reports whether that pair
     * is the current selection. Example: air with "wet_bulb" selected gives slot 1 and true for
     * "rwb", but slot 0 and false for "sdb". Any type other than air uses the refrigerant mapping.
     * An unknown key yields a new empty list and false. The returned list is the stored slot
     * itself.
     */
    @Override
    public ResultYAxisLimit setNewYAxisLimits(float mAxisRange, String key) {
        List<Float> newYLimit = new ArrayList<>();
        boolean updateYLimits = false;
        if (this.type.equals("air")) {
                switch (key) {
                    case "sdb":
                    case "rdb":
                        newYLimit = YLimitByDataSet.get( 0 );
                        updateYLimits = this.selectedMeasurement.equals("dry_bulb");
                        break;
                    case "swb":
                    case "rwb":
                        newYLimit = YLimitByDataSet.get( 1 );
                        updateYLimits = this.selectedMeasurement.equals("wet_bulb");
                        break;
                    case "srh":
                    case "rrh":
                        newYLimit = YLimitByDataSet.get( 2 );
                        updateYLimits = this.selectedMeasurement.equals("relative_humidity");
                        break;
                    case "sdp":
                    case "rdp":
                        newYLimit = YLimitByDataSet.get( 3 );
                        updateYLimits = this.selectedMeasurement.equals("dew_point");
                        break;
                    case "sEnthalpy":
                    case "rEnthalpy":
                        newYLimit = YLimitByDataSet.get( 4 );
                        updateYLimits = this.selectedMeasurement.equals("enthalpy");
                        break;
                    case "delta":
                        newYLimit = YLimitByDataSet.get( 5 );
                        updateYLimits = this.selectedMeasurement.equals("delta");
                        break;
                }
        } else {
                switch (key) {
                    case "slp":
                    case "llp":
                        newYLimit = YLimitByDataSet.get( 0 );
                        updateYLimits = this.selectedMeasurement.equals("pressure");
                        break;
                    case "slt":
                    case "llt":
                        newYLimit = YLimitByDataSet.get( 1 );
                        updateYLimits = this.selectedMeasurement.equals("temperature");
                        break;
                    case "slv":
                    case "llv":
                        newYLimit = YLimitByDataSet.get( 2 );
                        updateYLimits = this.selectedMeasurement.equals("saturation");
                        break;
                    case "ash":
                    case "asc":
                        newYLimit = YLimitByDataSet.get( 3 );
                        updateYLimits = this.selectedMeasurement.equals("sh_sc");
                        break;
                    case "dis_pre":
                        newYLimit = YLimitByDataSet.get( 4 );
                        updateYLimits = this.selectedMeasurement.equals("discharge_pressure");
                        break;
                }
        }
        return new ResultYAxisLimit( newYLimit, updateYLimits );
    }

    /**
     * "sh_sc" sets subcooling in blue and superheat in red; "default" sets return/supply or
     * suction/liquid in the series colours; any other key skips both setters. The current
     * labelOne/labelTwo values are then copied into the two text views.
     */
    public void updateLabel(String labelKey) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(labelKey) {
                    case "sh_sc":
                        setLabelOne(getActivity().getString(R.string.label_subcooling), getActivity().getResources().getColor(R.color.live_measurements_blue_cell) );
                        setLabelTwo(getActivity().getResources().getString(R.string.label_superheat), getActivity().getResources().getColor(R.color.live_measurements_red_cell) );
                        break;
                    case "default":
                        if( type.equals("air") ){
                            setLabelOne(getActivity().getString(R.string.legend_return), getActivity().getResources().getColor(R.color.live_measurements_red_cell ));
                            setLabelTwo(getActivity().getString(R.string.legend_supply), getActivity().getResources().getColor(R.color.live_measurements_blue_cell ));
                        }else{
                            setLabelOne(getActivity().getString(R.string.legend_suction), getActivity().getResources().getColor(R.color.live_measurements_blue_cell ));
                            setLabelTwo(getActivity().getString(R.string.legend_liquid), getActivity().getResources().getColor(R.color.live_measurements_red_cell ));
                        }
                        break;
                }
            }
        });
        labelFunctionOne.setText(labelOne);
        labelFunctionOne.setTextColor(labelColorOne);
        labelFunctionTwo.setText( labelTwo );
        labelFunctionTwo.setTextColor(labelColorTwo);
    }

    /**
     * Stores the selection, clears any highlight, hides every series and turns off their values
     * and highlighting, then re-enables only the chosen pair. It returns early while the chart has
     * no data sets, and an unknown value leaves every series hidden.
     */
    public void displayFunctionsBySelection(String value){
        selectedMeasurement = value;
        LineData data = mChart.getData();

        mChart.highlightValue(null);

        if (data == null || data.getDataSetCount() == 0)
            return;

        int count = (int) data.getDataSetCount();
        // hide every data set first
        for( int a = 0; a < count; a++ ) {
            ILineDataSet line = data.getDataSetByIndex( a );
            line.setVisible(false);
            line.setDrawValues(false);
            line.setHighlightEnabled(false);
        }
        // A new marker view is made on each selection change; later ticks set units on whichever
        // view mv then holds.
        mv = new CustomMarkerView(this.context, R.layout.chart_custom_marker);
        // display the selected ones
            switch (value) {
                case "dry_bulb":
                    enableDataSet("sdb", "rdb", null);
                    break;
                case "wet_bulb":
                    enableDataSet("swb", "rwb", null);
                    break;
                case "relative_humidity":
                    enableDataSet("srh", "rrh", null);
                    break;
                case "dew_point":
                    enableDataSet("sdp", "rdp", null);
                    break;
                case "enthalpy":
                    enableDataSet("sEnthalpy", "rEnthalpy", null);
                    break;
                case "delta":
                    enableDataSet(null, null, "delta");
                    break;
                case "pressure":
                    enableDataSet("slp", "llp", null);
                    break;
                case "temperature":
                    enableDataSet("slt", "llt", null);
                    break;
                case "saturation":
                    enableDataSet("slv", "llv", null);
                    break;
                case "sh_sc":
                    enableDataSet("ash", "asc", null);
                    break;
                case "discharge_pressure":
                    enableDataSet(null, null, "dis_pre");
                    break;
        }
    }

    /**
     * Makes visible and highlightable every series whose label equals any non-null key. "delta"
     * and "dis_pre" have no partner, so they are passed as the third key with nulls for the other
     * two. The chart is redrawn afterwards.
     */
    public void enableDataSet(String key, String key1, String key2) {
        LineData data = mChart.getData();
        int count = (int) data.getDataSetCount();

        for( int a = 0; a < count; a++ ) {
            ILineDataSet line = data.getDataSetByIndex( a );
            if( ( ( key != null && line.getLabel().equals(key) ) || ( key1 != null && line.getLabel().equals(key1) ) )){
                line.setVisible(true);
                line.setHighlightEnabled(true);
            }  else if(  key2 != null && line.getLabel().equals(key2) ) {
                line.setVisible(true);
                line.setHighlightEnabled(true);
            }
        }
        mChart.invalidate();
    }
}
