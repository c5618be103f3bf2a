/*
 * Shows a pressure differential container: two pressure input cells, "slp" and "llp", in a
 * two-column grid, and one "delta" result cell in a separate list below. The constructor seeds the
 * numeric map with the two input keys and the range-checked map with "delta". It then calls init,
 * which builds both cell lists, attaches one adapter to each and applies stored tools.
 * calculateMeasurements reads the two inputs' raw values and hands them, together with the
 * range-checked map and this container's index, to the shared calculations object.
 * getMeasurementValues joins inputs and result into one list, and both JSON export and archive
 * restore walk that list.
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

public class PressureDifferential extends RelativeLayout implements MeasurementContainerAbstract {
    String decimalFormat = Constants.DECIMAL_FORMAT;
    String name = "pressure_differential";
    String LOG_TAG = "PressureDifferential";

    int currentNumbering;
    int totalNumbering;

    Context context;
    MeasurementsViewActivity activity;

    List<MeasurementValue> measurements;
    /**
     * Kept as fields so calculateMeasurements can read the two inputs' raw values directly; they
     * are the same objects as the entries in measurements.
     */
    MeasurementValue measurementValueSlpDifferential,measurementValueLlpDifferential;
    /**
     * Holds only the delta result cell, kept apart from measurements so it can have its own list
     * and adapter.
     */
    List<MeasurementValue> deltaValue;

    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;

    public PressureDifferential(Context context, MeasurementsViewActivity activity,
                                 int currentNumbering, int totalNumbering) {
        super(context);

        this.context = context;
        this.activity = activity;
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // Input keys go into the numeric map and the result key into the range-checked map; both
        // returned maps replace the empty ones passed in.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values,
                new String[]{"slp", "llp"});
        calculations_ValuesRangeChecked =
                this.activity.getCalculations().setRawValuesRangeChecked(
                        calculations_ValuesRangeChecked, new String[]{"delta"});

        init();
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
    public void updateValue(String cellName, String raw_value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, cellName,
                raw_value);
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    public void setDecimalFormat(String format) {
        decimalFormat = format;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a new list on each call, inputs first and delta last, so changing the returned
        // list does not touch the container's own lists; both lists are null until init has run.
        List<MeasurementValue> values = new ArrayList<>();
        values.addAll(measurements);
        values.addAll(deltaValue);
        return values;
    }

    private void init() {
        View view = inflate(getContext(), R.layout.pressure_differential_container, this);

        TextView numbering_policy = view.findViewById(R.id.pressure_differential_numbering);
        numbering_policy.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT,
                currentNumbering + 1, totalNumbering));

        RecyclerView recyclerView = view.findViewById(R.id.pressure_differential_measurements);
        // Two columns, so slp and llp sit side by side.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.setNestedScrollingEnabled(false);

        RecyclerView recyclerViewResult = view.findViewById(R.id.pressure_differential_results);
        recyclerViewResult.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewResult.setNestedScrollingEnabled(false);

        measurements = populatePressureRefrigerantDifferential();
        deltaValue = populateDeltaValue();

        RecyclerView.Adapter adapter = new MeasurementAdapter(
                measurements, context);
        recyclerView.setAdapter(adapter);

        recyclerViewResult.setAdapter(new MeasurementAdapter(
                deltaValue, context));

        // Runs after populatePressureRefrigerantDifferential because it changes the cells in
        // measurements.
        setStoredToolsForContainer();
    }

    public List<MeasurementValue> populatePressureRefrigerantDifferential() {
        List<MeasurementValue> data = new ArrayList<>();

        measurementValueSlpDifferential = new MeasurementValue(context);
        measurementValueSlpDifferential.initMeasurementValues(
                "slp",
                context.getString(R.string.lbl_pressure),
                activity.userUnits.get("pressure"));
        measurementValueSlpDifferential.setContainerIndex(currentNumbering);

        measurementValueLlpDifferential = new MeasurementValue(context);
        measurementValueLlpDifferential.initMeasurementValues(
                "llp",
                context.getString(R.string.lbl_pressure),
                activity.userUnits.get("pressure"));
        measurementValueLlpDifferential.setContainerIndex(currentNumbering);

        data.add(measurementValueSlpDifferential);
        data.add(measurementValueLlpDifferential);
        return data;
    }

    public List<MeasurementValue> populateDeltaValue() {
        List<MeasurementValue> data = new ArrayList<>();
        MeasurementValue model = new MeasurementValue(context);
        // Uses the same pressure unit key as the inputs, so the difference carries the unit the
        // user picked.
        model.initMeasurementValuesMV("delta",
                context.getString(R.string.PD_differential_lbl),
                activity.userUnits.get("pressure"),
                "-","", false);
        model.setContainerIndex(currentNumbering);
        model.setBorderBottom(false);

        data.add(model);

        return data;
    }

    @Override
    public String getJSONValue() {
        // Exports inputs and result together by going through getMeasurementValues.
        return MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), name,
                "refrigerant", activity.getCalculations());
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> cellJSONValues) {
        // Walks both inputs and the result, so an archive can restore the delta cell too.
        for (MeasurementValue measurementValue : getMeasurementValues()) {
            String cellName = measurementValue.getName();
            JSONObject jsonObject = (JSONObject) cellJSONValues.get(cellName);

            if (jsonObject != null) {
                try {
                    String unit = jsonObject.getString("unit");

                    String value = jsonObject.getString("value");
                    // When the stored value reads as the text "null", conversion and setValue are
                    // skipped, but the unit and serial number below are still applied.
                    if (!value.equals("null")) {
                        value = activity.getCalculations().archiveConvertUnitsValue(cellName, value,
                                unit, name);
                        measurementValue.setValue(value);
                    }

                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));

                    JSONObject tool = (JSONObject) jsonObject.get("tool");
                    String serial_number = tool.getString("serialNumber");

                    // Last four characters only: "PX998877" gives "8877"; shorter serials stay
                    // whole.
                    serial_number = serial_number.substring(Math.max(serial_number.length() - 4, 0));

                    measurementValue.setSerialNumber(serial_number);
                } catch (JSONException ex) {
                    // A failed read leaves this cell's earlier fields set, and the loop moves on
                    // to the next cell.
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {
        // Both inputs must be numeric for any value to pass through; if either is not, both map
        // entries become -1 and the flag passed on is false. For example, slp "50" with a
        // non-numeric llp gives -1 for both.
        boolean containsValidInput =
                Util.isValueNumeric(measurementValueSlpDifferential.raw_value) &&
                        Util.isValueNumeric(measurementValueLlpDifferential.raw_value);


        // A fresh map built on each call, separate from calculations_values, carries the two
        // inputs to the calculation.
        HashMap<String, Float> values = new HashMap<>();

        values.put("slp"
                , containsValidInput ? Float.valueOf(measurementValueSlpDifferential.raw_value) : -1);
        values.put("llp"
                , containsValidInput ? Float.valueOf(measurementValueLlpDifferential.raw_value) : -1);

        // Passes the range-checked map that holds the "delta" key, the container index and the
        // validity flag along with the two values.
        activity.getCalculations()
                .calculateMeasurementsPressureDifferential(values,calculations_ValuesRangeChecked,
                        currentNumbering,containsValidInput);
    }

    @Override
    public String convertUnitsValue(String cellName, String valueToConvert) {
        return activity.getCalculations().convertUnitsValue(
                calculations_values, cellName, valueToConvert);
    }

    private void setStoredToolsForContainer() {

        List<String> containerStoredUnitsAndTools =
                (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(name);

        if (containerStoredUnitsAndTools == null)
            return;

        for (int i = 0; i < containerStoredUnitsAndTools.size(); i++) {
            String tool = containerStoredUnitsAndTools.get(i);

            String[] toolComponent = tool.split("_");

            // True only when the first part is exactly "1"; Boolean.valueOf and the ternary leave
            // the comparison result unchanged.
            boolean isIndoor = Boolean.valueOf(toolComponent[0].equals("1"))
                    ? true : false;

            String toolName = toolComponent[1];

            // Only the input cells are touched; the delta cell gets no tool.
            for (MeasurementValue measurementValue : measurements) {
                // Cells are split by their first letter: "slp" starts with "s" and takes entries
                // with isIndoor true, while "llp" takes the others. So "1_T1" goes to slp and
                // "0_T2" to llp, and a later entry for the same side replaces an earlier one.
                String prefix_cell_name = measurementValue.name.substring(0, 1);
                if (prefix_cell_name.equals("s") && isIndoor) {
                    measurementValue.setPrevSelection(toolName);
                    measurementValue.updateCell();
                }

                if (!prefix_cell_name.equals("s") && !isIndoor) {
                    measurementValue.setPrevSelection(toolName);
                    measurementValue.updateCell();
                }
            }
        }
    }

    @Override
    public Integer getInnerNumbering() {
        return null;
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {

    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }
}
