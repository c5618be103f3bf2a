/*
 * Builds the water-temperature section: two editable cells (entering and exiting temperature) in a
 * two-column grid and a read-only delta cell below, each list shown through its own
 * MeasurementAdapter. Raw inputs and range-checked results are kept in two maps that the
 * activity's calculations object seeds, updates and computes from, and this container only hands
 * those maps over. A toggle button collapses or expands the cells. The container also serializes
 * its cells to JSON and restores them from archived JSON, and only the five-argument constructor
 * sets up the state those methods use.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureWater extends RelativeLayout implements MeasurementContainerAbstract {
    Context context;
    List<MeasurementValue> measurementValues;
    /**
     * Holds the single delta result cell, kept apart so it gets its own list layout.
     */
    List<MeasurementValue> deltaValue;
    MeasurementValue enteringTemperature, exitingTemperature;
    /**
     * Starts true in init, so the first toggle tap collapses the section.
     */
    boolean isExpanded;
    /**
     * currentNumbering is set as the container index on every cell and passed to the temperature
     * calculation.
     */
    int currentNumbering, totalNumbering;
    String name = "temperature_water";
    String LOG_TAG = "TemperatureWater";
    String decimalFormat = "0.0";
    private Boolean isLLIReceiverMode = false;

    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;
    MeasurementsViewActivity activity;



    public TemperatureWater(Context context) {
        super(context);
    }

    public TemperatureWater(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.context = context;
        this.activity = activity;
        this.isLLIReceiverMode = isLLIReceiverMode;

        this.calculations_values = new HashMap<>();
        this.calculations_ValuesRangeChecked = new HashMap<>();

        String[] rawKeys = new String[]{"enteringTemperature", "exitingTemperature" };
        // The seeded map is returned and reassigned; raw keys are the two temperature cell names,
        // and "delta" is the range-checked result key.
        this.calculations_values = activity.getCalculations().setRawValues(this.calculations_values, rawKeys);
        String[] rawCheckKeys = new String[]{"delta"};
        this.calculations_ValuesRangeChecked = activity.getCalculations().setRawValuesRangeChecked(this.calculations_ValuesRangeChecked, rawCheckKeys);

        // init runs last because building the cells reads activity, context and the receiver-mode
        // flag.
        this.init();
    }

    @Override
    public void updateValue(String key, String value) {
        // Only forwards to the calculations object with this container's two maps, which it
        // updates for the given key.
        this.activity.getCalculations().updateValue(this.calculations_values,
                this.calculations_ValuesRangeChecked,
                key, value);
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public Integer getInnerNumbering() {
        return null;
    }
    @Override
    public String getName() {
        return this.name;
    }
    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Returns a new list each call, inputs first and then delta; this order decides the JSON
        // data order and the restore loop.
        List<MeasurementValue> measurementValues = new ArrayList<>();
        measurementValues.addAll(this.measurementValues);
        measurementValues.addAll(this.deltaValue);
        return measurementValues;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return this.calculations_values;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return this.calculations_ValuesRangeChecked;
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }
    @Override
    public void setTrendingViewFragment(TrendingViewFragment viewFragment) { }

    private void init() {
        View itemView = inflate(getContext(), R.layout.temperature_differential_container, this);
        ImageView button = (ImageView) itemView.findViewById(R.id.iv_toggle_container);
        LinearLayout expandedView = (LinearLayout) itemView.findViewById(R.id.temperature_water_expanded_view);

        RecyclerView mRecyclerView = (RecyclerView) itemView.findViewById(R.id.temperature_container_cells);
        // Two grid columns place the entering and exiting cells side by side. Nested scrolling is
        // off in both lists so that the outer scroll view handles scrolling.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setNestedScrollingEnabled(false);

        RecyclerView mRecyclerView1 = (RecyclerView) itemView.findViewById(R.id.temperature_container_results);
        mRecyclerView1.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView1.setNestedScrollingEnabled(false);

        measurementValues = populateInputCells();
        deltaValue = populateDeltaCell();

        isExpanded = true;

        mRecyclerView.setAdapter(new MeasurementAdapter(measurementValues, context));
        mRecyclerView1.setAdapter(new MeasurementAdapter(deltaValue, context));
        // Only installs the click listener; it does not change the current visibility.
        toggle(button, expandedView);

    }

    @Override
    public void validateActionButtonsState() { }

    public void toggle(ImageView button, LinearLayout expandedView) {
        // The icon and visibility are set from the state before the flip, then the flag is
        // inverted.
        button.setOnClickListener(view -> {
            if (isExpanded) {
                button.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_down, null));
                expandedView.setVisibility(View.GONE);
            } else {
                button.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null));
                expandedView.setVisibility(View.VISIBLE);
            }
            isExpanded = !isExpanded;
        });
    }

    public List<MeasurementValue> populateInputCells(){
        List<MeasurementValue> measurementValues = new ArrayList<>();

        enteringTemperature = new MeasurementValue(context);
        // The callback "onTemperatureWaterItemTapped" makes the adapter apply its temperature
        // decimal filter. The unit label comes from the user's temperature unit, looked up through
        // the activity.
        enteringTemperature.initMeasurementValues("enteringTemperature",
                context.getString(R.string.lbl_tempIn),
                this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")),
                context.getString(R.string.lbl_enter),
                false,
                "onTemperatureWaterItemTapped", this.isLLIReceiverMode);

        // The placeholder also serves as the initial empty value, so opening the editor on an
        // untouched cell starts blank.
        enteringTemperature.setInitialEmptyValue(context.getString(R.string.lbl_enter));
        enteringTemperature.setEditable(true);
        enteringTemperature.setContainerIndex(this.currentNumbering);

        exitingTemperature = new MeasurementValue(context);
        exitingTemperature.initMeasurementValues("exitingTemperature",
                context.getString(R.string.lbl_tempOut),
                this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")),
                context.getString(R.string.lbl_enter),
                false,
                "onTemperatureWaterItemTapped", this.isLLIReceiverMode);
        exitingTemperature.setInitialEmptyValue(context.getString(R.string.lbl_enter));
        exitingTemperature.setEditable(true);
        exitingTemperature.setContainerIndex(this.currentNumbering);

        measurementValues.add(enteringTemperature);
        measurementValues.add(exitingTemperature);
        return measurementValues;
    }

    public List<MeasurementValue> populateDeltaCell(){
        List<MeasurementValue> deltaValue = new ArrayList<>();
        MeasurementValue delta_t = new MeasurementValue(context);
        // The delta cell starts showing "-" and is not set editable, so the adapter adds no edit
        // listeners to it.
        delta_t.initMeasurementValuesMV("delta",
                context.getString(R.string.lbl_delta_t),
                this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")),
                "-",
                "",
                true, this.isLLIReceiverMode);
        delta_t.setContainerIndex(this.currentNumbering);
        // The bottom border is turned off on the delta cell.
        delta_t.setBorderBottom(false);
        deltaValue.add(delta_t);

        return deltaValue;
    }

    @Override
    public String getJSONValue(){
        // Cells are written inputs first, then delta, under the name "temperature_water" and type
        // "refrigerant".
        return MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "temperature_water", "refrigerant", this.activity.getCalculations());
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> calculationValues){
        List<MeasurementValue> measurementValues = getMeasurementValues();
        for(MeasurementValue measurementValue : measurementValues){
            String measurementKey = measurementValue.getName();
            JSONObject values = (JSONObject) calculationValues.get(measurementKey);
            if(values != null){
                try{
                    String unit = values.getString("unit");
                    measurementValue.setValue(this.activity.getCalculations().archiveConvertUnitsValue(measurementKey, values.getString("value"), unit, this.name));
                    measurementValue.setUnit(this.activity.getCalculations().getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject) values.get("tool")).getString("serialNumber");
                    measurementValue.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));

                }catch (JSONException jsonException){
                    Log.e(LOG_TAG, jsonException.getMessage());
                }
            }
        }
    }

    /**
     * Measurements Calculations
     */
    @Override
    public void calculateMeasurements(){
        // The calculation is told whether both inputs parse as numbers; both raw inputs are read
        // from calculations_values.
        boolean isInputsNumeric = Util.isValueNumeric(enteringTemperature.value) && Util.isValueNumeric(exitingTemperature.value);
        this.activity.getCalculations().calculateMeasurementsTemperatureWater(this.calculations_values,
                this.calculations_ValuesRangeChecked,
                this.currentNumbering,
                isInputsNumeric);
    }

    @Override
    public String convertUnitsValue(String value, String toUnit) {
        // Forwards to the calculations object with this container's raw-value map.
        return this.activity.getCalculations().convertUnitsValue(this.calculations_values, value, toUnit);
    }
}
