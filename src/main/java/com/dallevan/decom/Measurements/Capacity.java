/*
 * A screen panel that shows airflow and system mode as inputs in a two-column grid, with one
 * capacity result cell in a list below them. The constructor seeds two value maps through the
 * activity's calculations object and then builds the cells and adapters. updateValue,
 * convertUnitsValue and calculateMeasurements all hand these same maps back to that calculations
 * object. calculateMeasurements computes capacity only when the side tab holds exactly one
 * MeasurementsAir container, and it borrows that container's supply and return readings.
 * setDataForContainer restores each cell's value, unit and tool serial tail from an archive map
 * keyed by cell name.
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

public class Capacity extends RelativeLayout implements MeasurementContainerAbstract {

    String name = "capacity";
    String LOG_TAG = "Capacity";
    Context context;
    MeasurementsViewActivity activity;

    /**
     * Numeric map seeded by setRawValues with the keys "capacity" and "airflow"; the map below
     * holds the string-valued key "systemMode".
     */
    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;

    /**
     * The air grid cells (airflow, system mode); both this list and capacityValues are assigned in
     * init and stay null until it runs.
     */
    List<MeasurementValue> measurementValues;

    /**
     * currentNumbering is this container's zero-based position; it is shown plus one in the
     * header, stamped on every cell and passed to calculateCapacity.
     */
    int currentNumbering, totalNumbering;

    List<MeasurementValue> capacityValues;

    // Capacity
    MeasurementValue measurementValueAirFlow;
    MeasurementValue measurementValueSystemMode;
    MeasurementValue measurementValueCapacity;

    public Capacity(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering) {
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.context = context;
        this.activity = activity;

        calculations_values = new HashMap<String, Float>();
        calculations_ValuesRangeChecked = new HashMap<String, String>();

        String[] data = new String[]{
                "capacity", "airflow",
        };

        // setRawValues returns the map that is kept, so the field is reassigned rather than filled
        // in place.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, data);

        String[] data2 = new String[]{
                "systemMode",
        };

        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, data2);

        // init runs last because it reads context, activity and currentNumbering, which must
        // already be assigned.
        init();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void updateValue(String id, String value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, id, value);
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a fresh list so callers cannot change the adapters' lists; the order is airflow,
        // systemMode, capacity.
        List<MeasurementValue> measurementValues1 = new ArrayList<>();
        measurementValues1.addAll(measurementValues);
        measurementValues1.addAll(capacityValues);
        return measurementValues1;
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
        View v = inflate(getContext(), R.layout.capacity_container, this);

        TextView capacity_container_numbering = v.findViewById(R.id.capacity_container_numbering);
        RecyclerView capacity_air_container_recycler_view = v.findViewById(R.id.capacity_air_container_recycler_view);
        RecyclerView capacity_container_recycler_view = v.findViewById(R.id.capacity_container_recycler_view);

        // For example, currentNumbering 0 with totalNumbering 3 formats the header with 1 and 3.
        capacity_container_numbering.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, currentNumbering + 1, totalNumbering));

        GridLayoutManager gridLayoutManagerCapacityAir = new GridLayoutManager(getContext(), 2);
        capacity_air_container_recycler_view.setLayoutManager(gridLayoutManagerCapacityAir);

        // Both lists must exist before the two adapters below are created from them.
        measurementValues = populateCapacityAirValues();
        capacityValues = populateCapacityValues();

        MeasurementAdapter capacityAirAdapter = new MeasurementAdapter(measurementValues, context);

        // Nested scrolling is turned off so the inner list does not scroll on its own inside the
        // parent scroll view.
        capacity_air_container_recycler_view.setNestedScrollingEnabled(false);
        capacity_air_container_recycler_view.setAdapter(capacityAirAdapter);

        LinearLayoutManager gridLayoutManagerCapacity = new LinearLayoutManager(getContext());
        capacity_container_recycler_view.setLayoutManager(gridLayoutManagerCapacity);

        MeasurementAdapter capacityAdapter = new MeasurementAdapter(capacityValues, context);

        capacity_container_recycler_view.setNestedScrollingEnabled(false);
        capacity_container_recycler_view.setAdapter(capacityAdapter);
    }

    public List<MeasurementValue> populateCapacityAirValues() {
        List<MeasurementValue> measurementValueList = new ArrayList<>();

        measurementValueAirFlow = new MeasurementValue(context);
        // The airflow unit label always comes from the fixed unit "CFM", unlike capacity, which
        // follows the user's chosen unit.
        measurementValueAirFlow.initMeasurementValues("airflow",
                context.getString(R.string.lbl_airflow), activity.getCalculations().getUnitLabel("CFM"),
                context.getString(R.string.enter_CFM), false, "onAirflowTapped");

        measurementValueAirFlow.setContainerIndex(currentNumbering);

        measurementValueSystemMode = new MeasurementValue(context);
        // System mode has an empty unit, and its initial text is the cool system mode string.
        measurementValueSystemMode.initMeasurementValues("systemMode",
                context.getString(R.string.lbl_system_mode), "", context.getString(R.string.system_mode_cool), false, "onSystemModeTapped");

        measurementValueSystemMode.setContainerIndex(currentNumbering);

        measurementValueList.add(measurementValueAirFlow);
        measurementValueList.add(measurementValueSystemMode);


        return measurementValueList;
    }

    public List<MeasurementValue> populateCapacityValues() {
        List<MeasurementValue> measurementValueList = new ArrayList<>();

        measurementValueCapacity = new MeasurementValue(context);
        // Capacity uses the MV initializer with "-" as its starting value and the user's
        // "capacity" unit choice.
        measurementValueCapacity.initMeasurementValuesMV("capacity",
                context.getString(R.string.lbl_capacity), activity.getCalculations().getUnitLabel(activity.userUnits.get("capacity")), "-", context.getString(R.string.enter_CFM), true);

        measurementValueCapacity.setContainerIndex(currentNumbering);
        measurementValueCapacity.setBorderBottom(false);

        measurementValueList.add(measurementValueCapacity);


        return measurementValueList;
    }

    @Override
    public String getJSONValue() {
        // Serializes all three cells from getMeasurementValues under the "capacity" and "air"
        // identifiers.
        String jsonValueFinal = MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "capacity", "air", activity.getCalculations());
        return jsonValueFinal;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> archiveValuesHashmap) {
        for (MeasurementValue measurementValue : getMeasurementValues()) {
            String id = measurementValue.getName();

            // Cells with no entry under their name in the archive are left unchanged.
            JSONObject jsonObj_lastSelectedArchive = (JSONObject) archiveValuesHashmap.get(id);

            if (jsonObj_lastSelectedArchive != null) {
                try {
                    String unitTemp = jsonObj_lastSelectedArchive.getString("unit");

                    // An archived value of "-1" leaves the cell value as it is, but the unit and
                    // serial number below are still applied.
                    if (!jsonObj_lastSelectedArchive.getString("value").equals("-1")) {

                        // The archived value is converted from its stored unit before it is shown.
                        String unitTempValue = activity.getCalculations().archiveConvertUnitsValue(id, jsonObj_lastSelectedArchive.getString("value"), jsonObj_lastSelectedArchive.getString("unit"), name);
                        measurementValue.setValue(unitTempValue);
                    }

                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unitTemp));

                    JSONObject toolCell = (JSONObject) jsonObj_lastSelectedArchive.get("tool");
                    // Keeps the last four characters of the serial number; "AB123456" becomes
                    // "3456", and a shorter serial is kept whole because of the Math.max with 0.
                    String serialNumber = toolCell.getString("serialNumber").substring(Math.max(toolCell.getString("serialNumber").length() - 4, 0));
                    measurementValue.setSerialNumber(serialNumber);

                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());

                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {

        // Counts the MeasurementsAir containers in the side tab and collects them in order.
        List<MeasurementContainerAbstract> containersList = activity.getMeasurementsSideTab().get_arrContainers();
        int numberOfAirContainers = containersList.size();
        int airIndex = 0;
        List<MeasurementsAir> airContainerClasses = new ArrayList<>();
        for (int i = 0; i < numberOfAirContainers; i++) {
            if (containersList.get(i) instanceof MeasurementsAir) {
                airIndex++;
                airContainerClasses.add((MeasurementsAir) containersList.get(i));
            }
        }

        // With zero, two or more air containers, nothing is computed and the capacity values stay
        // as they were.
        if (airIndex == 1) {
            MeasurementsAir measurementsAir = airContainerClasses.get(0);

            // This flag is true only when the rdb and sdb cells of the air container both hold
            // numeric text.
            boolean bothRdbAndSdbAreNumericValues = false;
            if (Util.isValueNumeric(measurementsAir.measurementValueRdb.getValue()) && Util.isValueNumeric(measurementsAir.measurementValueSdb.getValue())) {
                bothRdbAndSdbAreNumericValues = true;
            }

            // Copies five readings from the air container; a key that is absent there is stored as
            // null.
            HashMap<String, Float> calculations_values_Air = new HashMap();

            calculations_values_Air.put("sdb", measurementsAir.getCalculations_values().get("sdb"));
            calculations_values_Air.put("rdb", measurementsAir.getCalculations_values().get("rdb"));
            calculations_values_Air.put("rrh", measurementsAir.getCalculations_values().get("rrh"));
            calculations_values_Air.put("sEnthalpy", measurementsAir.getCalculations_values().get("sEnthalpy"));
            calculations_values_Air.put("rEnthalpy", measurementsAir.getCalculations_values().get("rEnthalpy"));

            // The capacity calculation reads this container's maps together with the copied air
            // readings.
            activity.getCalculations().calculateCapacity(calculations_values, calculations_ValuesRangeChecked, calculations_values_Air, currentNumbering, bothRdbAndSdbAreNumericValues);
        }
    }

    @Override
    public String convertUnitsValue(String type, String value) {
        return activity.getCalculations().convertUnitsValue(calculations_values, type, value);
    }

    /**
     * Returns null for inner numbering; this container has no trending view, and the setter below
     * ignores its argument.
     */
    @Override
    public Integer getInnerNumbering() {
        return null;
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
    }
}
