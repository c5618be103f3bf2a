/*
 * Shows two linkable pressure cells, "slp" and "llp", in a two-column grid with a read-only
 * "delta" result row beneath, all tied to the activity's shared calculations object. The
 * constructor seeds raw maps for both inputs and a range-checked map for "delta", then init builds
 * both lists, wires the live/hold button and the collapse toggle, and restores stored tool
 * choices. updateValue refreshes the button state before passing each reading on.
 * calculateMeasurements sends both raw pressures to calculateMeasurementsPressureDifferential
 * together with the range-checked map, or -1 for both when either is not numeric. One hold flag,
 * isContainerHold, freezes all three cells and blocks button revalidation while set.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class PressureDifferential extends RelativeLayout implements MeasurementContainerAbstract {
    String decimalFormat = "0.0";
    Context context;
    MeasurementsViewActivity activity;
    ImageView ivLiveHold;
    boolean isExpanded;
    List<MeasurementValue> measurements;
    List<MeasurementValue> deltaValue;
    int currentNumbering;
    int totalNumbering;
    String name = "pressure_differential";
    String LOG_TAG = "PressureDifferential";
    MeasurementValue measurementValueSlpDifferential;
    MeasurementValue measurementValueLlpDifferential;
    /**
     * Flipped by the live/hold button; while true, validateActionButtonsState leaves the button's
     * pressed look untouched.
     */
    Boolean isContainerHold = false;
    private Boolean isLLIReceiverMode = false;

    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;


    public PressureDifferential(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.isLLIReceiverMode = isLLIReceiverMode;
        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // Both maps are replaced by what the calculations object returns: raw values keyed "slp"
        // and "llp", range-checked results keyed "delta".
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"slp", "llp"});
        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"delta"});
        init();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void updateValue(String name, String rawValue) {
        // The button is revalidated on every incoming reading, so it becomes enabled or disabled
        // as tools connect or disconnect.
        validateActionButtonsState();
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, rawValue);
    }


    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a fresh list on each call, inputs first and then delta; this order is what
        // getJSONValue, setDataForContainer and the tool checks walk, and changing the returned
        // list does not change the container.
        List<MeasurementValue> values = new ArrayList<MeasurementValue>();
        values.addAll(measurements);
        values.addAll(deltaValue);
        return values;
    }

    @Override
    public String getJSONValue() {
        return MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "pressure_differential", "refrigerant", activity.getCalculations());
    }

    private void init() {
        View rootView = inflate(getContext(), R.layout.pressure_differential_container, this);
        ivLiveHold = rootView.findViewById(R.id.delta_press_btn_live_hold);
        ImageView toggleView = rootView.findViewById(R.id.iv_toggle_container);
        LinearLayout expandedView = rootView.findViewById(R.id.pressure_differential_expanded_view);

        RecyclerView recyclerMeasurements = rootView.findViewById(R.id.pressure_differential_measurements);
        recyclerMeasurements.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerMeasurements.setNestedScrollingEnabled(false);

        RecyclerView recyclerResults = rootView.findViewById(R.id.pressure_differential_results);
        recyclerResults.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerResults.setNestedScrollingEnabled(false);

        measurements = populatePressureRefrigerantDifferential();
        deltaValue = populateDeltaValue();
        // The container starts expanded, so the first toggle tap collapses it.
        isExpanded = true;

        recyclerMeasurements.setAdapter(new MeasurementAdapter(measurements, context));
        recyclerResults.setAdapter(new MeasurementAdapter(deltaValue, context));
        // Holding shows the pressed look and freezes every cell. Releasing restores the normal
        // look when a tool is connected, otherwise disables the button, then empties tool-less
        // cells before lifting the hold.
        ivLiveHold.setOnClickListener(v -> {
            isContainerHold = !isContainerHold;
            if (isContainerHold) {
                ivLiveHold.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                ivLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
                holdPressureDifferentialContainer(true);
            } else {
                if (hasConnectedTools()) {
                    ivLiveHold.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                    ivLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                } else {
                    ivLiveHold.setEnabled(false);
                    ivLiveHold.setBackground(getResources().getDrawable(R.drawable.disable_btn));
                    ivLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
                }
                // Clearing runs before the hold is lifted, so held values from cells without a
                // connected tool do not stay on screen.
                cleanCellWithoutTool();
                holdPressureDifferentialContainer(false);
            }
        });
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isExpanded) {
                    toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                    expandedView.setVisibility(VISIBLE);
                } else {
                    toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                    expandedView.setVisibility(GONE);
                }
                isExpanded = !isExpanded;
            }
        });
        setStoredToolsForContainer();
    }

    @Override
    public void validateActionButtonsState() {
        if (isContainerHold){
            return;
        }
        // In LLI receiver mode the button is disabled here even though hasConnectedTools reports
        // true in that mode.
        if (hasConnectedTools() && !isLLIReceiverMode){
            ivLiveHold.setEnabled(true);
            ivLiveHold.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
            ivLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
        } else {
            ivLiveHold.setEnabled(false);
            ivLiveHold.setBackground(getResources().getDrawable(R.drawable.disable_btn));
            ivLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
        }
    }


    public List<MeasurementValue> populatePressureRefrigerantDifferential() {
        List<MeasurementValue> values = new ArrayList<>();
        measurementValueSlpDifferential = new MeasurementValue(context);
        measurementValueSlpDifferential.initMeasurementValues("slp", context.getString(R.string.lbl_pressure), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")), isLLIReceiverMode);
        measurementValueSlpDifferential.setContainerIndex(currentNumbering);
        measurementValueSlpDifferential.setCanLinkTool(true);
        measurementValueLlpDifferential = new MeasurementValue(context);
        measurementValueLlpDifferential.initMeasurementValues("llp", context.getString(R.string.lbl_pressure), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")), isLLIReceiverMode);
        measurementValueLlpDifferential.setContainerIndex(currentNumbering);
        measurementValueLlpDifferential.setCanLinkTool(true);
        values.add(measurementValueSlpDifferential);
        values.add(measurementValueLlpDifferential);
        return values;
    }

    public List<MeasurementValue> populateDeltaValue() {
        List<MeasurementValue> values = new ArrayList<>();
        MeasurementValue delta = new MeasurementValue(context);
        // The result row uses the pressure unit label and is not a linkable input; its bottom
        // border is dropped.
        delta.initMeasurementValuesMV("delta", context.getString(R.string.PD_differential_lbl), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")), "-", "", false, isLLIReceiverMode);
        delta.setContainerIndex(currentNumbering);
        delta.setBorderBottom(false);
        values.add(delta);
        return values;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> datas) {
        List<MeasurementValue> mts = getMeasurementValues();
        for (MeasurementValue measurementValue : mts) {
            String name = measurementValue.getName();
            JSONObject data = (JSONObject) datas.get(name);
            if (data != null) {
                try {
                    String unit = data.getString("unit");
                    // A JSON null read through getString comes back as the text "null"; such a
                    // value leaves the cell's current value, while unit and serial are still
                    // applied.
                    if (!data.getString("value").equals("null")) {
                        measurementValue.setValue(activity.getCalculations().archiveConvertUnitsValue(name, data.getString("value"), unit, getName()));
                    }
                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject)data.get("tool")).getString("serialNumber");
                    measurementValue.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));
                } catch (JSONException err) {
                    Log.e(LOG_TAG, err.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {
        Boolean isNumeric = false;
        // Both inputs must be numeric. With slp "68.2" and llp empty, both are sent as -1 with
        // isNumeric false.
        if (Util.isValueNumeric(measurementValueSlpDifferential.raw_value) && Util.isValueNumeric(measurementValueLlpDifferential.raw_value)) {
            isNumeric = true;
        }

        HashMap<String, Float> raw_measures = new HashMap<>();
        // Uses each cell's raw_value, not its displayed value, so the calculation works on the raw
        // scale.
        raw_measures.put("slp", isNumeric ? Float.valueOf(measurementValueSlpDifferential.raw_value) : -1f);
        raw_measures.put("llp", isNumeric ? Float.valueOf(measurementValueLlpDifferential.raw_value) : -1f);
        activity.getCalculations().calculateMeasurementsPressureDifferential(raw_measures, calculations_ValuesRangeChecked, currentNumbering, isNumeric);
    }

    @Override
    public String convertUnitsValue(String name, String valueToFind) {
        return activity.getCalculations().convertUnitsValue(calculations_values, name, valueToFind);
    }

    public void holdPressureDifferentialContainer(Boolean isHold) {
        // Applies the same hold flag to each input cell and to the delta cell.
        for (int i = 0; i < measurements.size(); i++) {
            MeasurementValue value = measurements.get(i);
            value.setHold(isHold);
        }
        for (int i = 0; i < deltaValue.size(); i++) {
            MeasurementValue value = deltaValue.get(i);
            value.setHold(isHold);
        }
    }

    private void setStoredToolsForContainer() {
        List<String> tools = (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(name);
        if (tools == null) {
            return;
        }
        for (int i = 0; i < tools.size(); i++) {
            String[] toolsElements = tools.get(i).split("_");
            // A first part of "1" marks a suction entry, which goes only to cells whose name
            // starts with "s" (slp); any other first part goes to the rest (llp). So "1_A" gives
            // slp "A" and "0_B" gives llp "B".
            boolean isSuctionPress = toolsElements[0].equals("1");
            String inputType = toolsElements[1];
            for (MeasurementValue mt : measurements) {
                // Takes the first character, so a cell name must not be empty; here the names are
                // "slp" and "llp".
                String nameStartWith = mt.name.substring(0, 1);
                if (nameStartWith.equals("s") && isSuctionPress) {
                    mt.setPrevSelection(inputType);
                    mt.updateCell();
                }
                if (!nameStartWith.equals("s") && !isSuctionPress) {
                    mt.setPrevSelection(inputType);
                    mt.updateCell();
                }
            }
        }
    }

    public boolean hasConnectedTools() {
        // The scan covers delta too. In LLI receiver mode the first cell already returns true;
        // otherwise any cell with a hearted tool or a legacy tool counts.
        List<MeasurementValue> measurements = getMeasurementValues();
        for (int i = 0; i < measurements.size(); i++) {
            MeasurementValue measurement = measurements.get(i);
            if (isLLIReceiverMode){
                return true;
            }
            if ((measurement.getTool() != null && measurement.getTool().getIsHearted())
                    || measurement.getLegacyTool() != null) {
                return true;
            }
        }
        return false;
    }

    public void cleanCellWithoutTool() {
        List<MeasurementValue> measurements = getMeasurementValues();
        for (int i = 0; i < measurements.size(); i++) {
            MeasurementValue measurement = measurements.get(i);
            // Uses the connected tool, not getTool, so any cell without one, delta included, is
            // reset to empty.
            if (measurement.getConnectedTool() == null) {
                measurement.resetMeasurementEmpty();
            }
        }
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {

    }

    public void setDecimalFormat(String df) {
        decimalFormat = df;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    /**
     * No inner numbering for this container; callers receive null.
     */
    @Override
    public Integer getInnerNumbering() {
        return null;
    }
}
