/*
 * Shows a water temperature container with entering and exiting temperature cells in a two-column
 * grid and a ΔT result cell in a list below. The constructor seeds the numeric map with the two
 * input keys and the range-checked map with "delta". It then calls init, which inflates the
 * layout, writes the one-based position and attaches one adapter per list. updateValue passes
 * entries and this container's maps to the shared calculations object, and calculateMeasurements
 * hands those same maps to it with the container index. init applies no stored tools.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureWater extends RelativeLayout implements MeasurementContainerAbstract {
    String name = "temperature_water";
    String LOG_TAG = "TemperatureWater";

    String decimalFormat = Constants.DECIMAL_FORMAT;

    int currentNumbering;
    int totalNumbering;

    Context context;
    MeasurementsViewActivity activity;

    List<MeasurementValue> measurementValues;
    List<MeasurementValue> deltaValue;

    /**
     * Kept as fields so calculateMeasurements can test both inputs' values directly; they are the
     * entries of measurementValues.
     */
    MeasurementValue enteringTemperature;
    MeasurementValue exitingTemperature;

    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;

    public TemperatureWater(Context context, MeasurementsViewActivity activity,
                            int currentNumbering, int totalNumbering) {
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;

        this.context = context;
        this.activity = activity;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();

        // Both returned maps replace the empty ones; init must come after this because the cells
        // read the activity's units and calculations.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values,
                new String[]{"enteringTemperature", "exitingTemperature"});
        calculations_ValuesRangeChecked =
                this.activity.getCalculations().setRawValuesRangeChecked(
                        calculations_ValuesRangeChecked, new String[]{"delta"});

        init();
    }

    @Override
    public void updateValue(String cellName, String raw_value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, cellName,
                raw_value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a new list on each call, inputs then delta; JSON export and archive restore both
        // use it, so the result cell is saved and restored along with the inputs. It is only valid
        // after init.
        List<MeasurementValue> values = new ArrayList<>();
        values.addAll(measurementValues);
        values.addAll(deltaValue);
        return values;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    private void init() {
        View view = inflate(getContext(), R.layout.temperature_differential_container, this);

        TextView numbering_policy = (TextView) view.findViewById(R.id.temperature_container_numbering);
        // One-based display: the container at index 2 of 4 shows 3 and 4.
        numbering_policy.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT,
                currentNumbering + 1, totalNumbering));

        RecyclerView recyclerView = view.findViewById(R.id.temperature_container_cells);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView resultsRecyclerView = view.findViewById(R.id.temperature_container_results);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsRecyclerView.setNestedScrollingEnabled(false);

        measurementValues = populateInputCells();
        deltaValue = populateDeltaCell();

        RecyclerView.Adapter adapter = new MeasurementAdapter(
                measurementValues, context);
        recyclerView.setAdapter(adapter);

        // The delta cell gets its own adapter and list, separate from the input grid.
        resultsRecyclerView.setAdapter(new MeasurementAdapter(
                deltaValue, context));
    }

    public List<MeasurementValue> populateInputCells() {
        List<MeasurementValue> data = new ArrayList<>();

        enteringTemperature = new MeasurementValue(context);
        // Both inputs share one tap handler name and take their unit label from the user's
        // temperature setting.
        enteringTemperature.initMeasurementValues(
                "enteringTemperature",
                context.getString(R.string.lbl_tempIn),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                context.getString(R.string.enter),
                false,
                "onTemperatureWaterItemTapped");
        enteringTemperature.setContainerIndex(currentNumbering);

        exitingTemperature = new MeasurementValue(context);
        exitingTemperature.initMeasurementValues(
                "exitingTemperature",
                context.getString(R.string.lbl_tempOut),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                context.getString(R.string.enter),
                false,
                "onTemperatureWaterItemTapped");
        exitingTemperature.setContainerIndex(currentNumbering);

        data.add(enteringTemperature);
        data.add(exitingTemperature);

        return data;
    }

    public List<MeasurementValue> populateDeltaCell() {
        List<MeasurementValue> data = new ArrayList<>();
        MeasurementValue model = new MeasurementValue(context);
        // The result label is the Greek capital delta followed by T, and its unit follows the same
        // temperature setting as the inputs.
        model.initMeasurementValuesMV(
                "delta",
                "\u0394T",
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                "-","",true);
        // Same zero-based index as the inputs, which ties the result to this container.
        model.setContainerIndex(currentNumbering);
        model.setBorderBottom(false);

        data.add(model);

        return data;
    }

    @Override
    public String getJSONValue() {
        return MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), name,
                "refrigerant", activity.getCalculations());
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> cellJSONValues) {
        // Walks both inputs and the result, so an archived delta is restored too; each cell is
        // looked up by its name.
        for (MeasurementValue measurementValue : getMeasurementValues()) {
            String cellName = measurementValue.getName();
            JSONObject jsonObject = (JSONObject) cellJSONValues.get(cellName);

            if (jsonObject != null) {
                try {
                    String unit = jsonObject.getString("unit");
                    // The stored value is converted using the cell name, its saved unit and this
                    // container's name.
                    String value = activity.getCalculations().archiveConvertUnitsValue(cellName,
                            jsonObject.getString("value"), unit, name);

                    measurementValue.setValue(value);
                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));

                    JSONObject tool = (JSONObject) jsonObject.get("tool");
                    String serial_number = tool.getString("serialNumber");

                    // Keeps the last four characters: "TW12345" gives "2345"; serials of four or
                    // fewer characters stay whole.
                    serial_number = serial_number.substring(Math.max(serial_number.length() - 4, 0));

                    measurementValue.setSerialNumber(serial_number);
                } catch (JSONException ex) {
                    // A missing key ends this cell early, keeping fields already set, and the loop
                    // moves on.
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {
        // Checks the cells' value fields, not raw_value; both must be numeric for the flag to be
        // true.
        boolean isNumeric =
                Util.isValueNumeric(enteringTemperature.value) &&
                        Util.isValueNumeric(exitingTemperature.value);

        // Passes the container's own numeric map, the same one updateValue hands to the
        // calculations object, instead of building a new one; the range-checked map holds the
        // "delta" key.
        activity.getCalculations().calculateMeasurementsTemperatureWater(calculations_values,
                calculations_ValuesRangeChecked, currentNumbering, isNumeric);
    }

    @Override
    public String convertUnitsValue(String cellName, String valueToConvert) {
        return activity.getCalculations().convertUnitsValue(
                calculations_values, cellName, valueToConvert);
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {

    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }

    @Override
    public Integer getInnerNumbering() {
        return null;
    }

}
