/*
 * Shows one collapsible outdoor dry bulb temperature cell, named "oddb", and feeds its reading
 * into the activity's shared calculations object. The constructor seeds a raw value map for "oddb"
 * and reads the side tab's live flag, which decides in populateOutdoorDryBulb whether the cell
 * links to a tool or is typed in by hand. For a typed value, onDoneAction relies on the message
 * visibility that updateErrorMessage last set: it keeps the value only when the message is hidden.
 * It then rounds the value to one decimal, stores a Fahrenheit raw value and passes it through
 * updateValue into the calculations maps. Archived readings come back in through
 * setDataForContainer.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.UnitsConversions;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorDryBulb extends RelativeLayout implements MeasurementContainerAbstract {

    private Context context;
    private MeasurementsViewActivity activity;
    private String name = "outdoor_dry_bulb";
    private boolean isExpanded;
    /**
     * Boxed flag read once from the side tab at construction; populateOutdoorDryBulb unboxes it,
     * so it must not be null there, and a later change in the side tab does not rebuild this cell.
     */
    private Boolean isLiveHold;

    private List<MeasurementValue> measurementValues;
    /**
     * The only cell in the container; updateErrorMessage and onDoneAction read and write its value
     * and raw_value fields directly.
     */
    MeasurementValue measurementValueOddb;
    private int currentNumbering;
    private int totalNumbering;
    private String LOG_TAG = "OutdoorDryBulb";
    private MeasurementCalculations calculations;

    private TextView txtErrorMessage;
    /**
     * These limits are in the raw scale that onDoneAction stores, which is Fahrenheit.
     * updateErrorMessage converts them only when the user unit is "C". The base minimum applies in
     * every mode; MIN_ODDB applies only in cool mode.
     */
    private float MIN_BASE_ODDB = 0f;
    private float MIN_ODDB = 50f;
    private float MAX_ODDB = 120f;
    private Boolean isLLIReceiverMode = false;
    /**
     * Raw readings keyed by name; the same instance is handed to the calculations object by
     * updateValue and convertUnitsValue.
     */
    private HashMap<String, Float> calculations_values;
    private HashMap<String, String> calculations_ValuesRangeChecked;

    public OutdoorDryBulb(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.context = context;
        this.activity = activity;
        this.isLLIReceiverMode = isLLIReceiverMode;
        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The map created above is replaced by whatever setRawValues returns, seeded with the
        // "oddb" key.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"oddb"});
        isLiveHold = activity.getMeasurementsSideTab().getOddbLive();
        init();
    }

    @Override
    public void updateValue(String name, String rawValue) {
        // A null reading is skipped, so the calculations maps keep their previous value;
        // onDoneAction always passes either a formatted number or "-1".
        if (rawValue != null){
            activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, rawValue);
        }
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        return measurementValues;
    }

    @Override
    public String getJSONValue() {
        return MeasurementAdapter.createJSONWithCellData(measurementValues, "outdoor_dry_bulb", "refrigerant", activity.getCalculations());
    }

    private void init() {
        View rootView = inflate(getContext(), R.layout.outdoordrybulb, this);
        ImageView toggleView = rootView.findViewById(R.id.iv_toggle_container);
        LinearLayout expandedView = rootView.findViewById(R.id.odb_expanded_view);
        RecyclerView odbrecyclerview = rootView.findViewById(R.id.outdoor_dry_bulb_recycler_view);
        TextView title = rootView.findViewById(R.id.measurement_container_title_txt);
        txtErrorMessage = rootView.findViewById(R.id.txt_error_msg);
        title.setText(getResources().getString(R.string.outdoor_dry_bulb_main_title));
        // The list must exist before the adapter is built and before setStoredToolsForContainer
        // iterates it.
        measurementValues = populateOutdoorDryBulb();
        odbrecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        MeasurementAdapter adapter = new MeasurementAdapter(measurementValues, context);
        adapter.setHasStableIds(true);
        odbrecyclerview.setNestedScrollingEnabled(false);
        odbrecyclerview.setAdapter(adapter);
        setStoredToolsForContainer();
        toggle(toggleView, expandedView);
    }

    public void toggle(ImageView toggleView, LinearLayout expandedView) {
        toggleView.setOnClickListener(v -> {
            // isExpanded starts false, so the first tap shows the expanded view with the up arrow.
            if (!isExpanded) {
                toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                expandedView.setVisibility(VISIBLE);
            } else {
                toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                expandedView.setVisibility(GONE);
            }
            isExpanded = !isExpanded;
        });
    }

    public List<MeasurementValue> populateOutdoorDryBulb() {
        List<MeasurementValue> values = new ArrayList<>();
        measurementValueOddb = new MeasurementValue(context);
        // Live mode makes the cell linkable to a tool; otherwise the cell is editable, fires
        // "onODDBTapped" and shows the lbl_enter placeholder, which updateErrorMessage and
        // onDoneAction treat as "no value".
        if (isLiveHold) {
            measurementValueOddb.initMeasurementValues("oddb",
                    context.getString(R.string.lbl_temperature),
                    activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
            measurementValueOddb.setCanLinkTool(true);
        } else {
            measurementValueOddb.initMeasurementValues("oddb", context.getString(R.string.lbl_temperature),
                    activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), null, true,
                    "onODDBTapped", isLLIReceiverMode);
            measurementValueOddb.setEditable(true);
            measurementValueOddb.setInitialEmptyValue(context.getString(R.string.lbl_enter));
        }
        measurementValueOddb.setContainerIndex(currentNumbering);
        values.add(measurementValueOddb);
        return values;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> datas) {
        for (MeasurementValue measurementValue : measurementValues) {
            String name = measurementValue.getName();
            // Each cell looks up its own name in the archive map; a cell with no entry is left
            // unchanged.
            JSONObject data = (JSONObject) datas.get(name);
            if (data != null) {
                try {
                    String unit = data.getString("unit");
                    measurementValue.setValue(activity.getCalculations().archiveConvertUnitsValue(name, data.getString("value"), unit, getName()));
                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject)data.get("tool")).getString("serialNumber");
                    // Keeps only the last four characters, so "AB123456" shows as "3456"; Math.max
                    // keeps a serial shorter than four characters whole. A missing "tool" object
                    // throws JSONException after value and unit were already set.
                    measurementValue.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));
                } catch (JSONException err) {
                    Log.e(LOG_TAG, err.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {

    }

    @Override
    public String convertUnitsValue(String valueToFind, String unit) {
        return activity.getCalculations().convertUnitsValue(calculations_values, valueToFind, unit);
    }

    @Override
    public String getName() {
        return name;
    }

    private void setStoredToolsForContainer() {
        List<String> tools = (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(name);
        if (tools == null) {
            return;
        }

        for (int i = 0 ; i < tools.size() ; i++) {
            // Entries are underscore-separated, and the second part is the input type. Each entry
            // is applied to every cell in turn, so the last entry wins.
            String[] toolsElements = tools.get(i).split("_");
            String inputType = toolsElements[1];
            for (MeasurementValue mt: measurementValues) {
                mt.setPrevSelection(inputType);
            }
        }
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {

    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public Integer getInnerNumbering() {
        return null;
    }

    @Override
    public void validateActionButtonsState() {

    }

    public void updateErrorMessage(String systemMode) {

        // Limits start as Fahrenheit text, for example MIN_ODDB becomes "50.0".
        String minODB = String.valueOf(MIN_ODDB);
        String maxODB = String.valueOf(MAX_ODDB);
        String minBaseODDB = String.valueOf(MIN_BASE_ODDB);

        String errorMessage = context.getResources().getString(R.string.odb_error_msg);
        String tempUnit = activity.userUnits.get("temperature");
        String unit = activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature"));

        // Only a "C" preference converts the limits; parsing and reformatting normalises the
        // converted text to a plain float string.
        if (tempUnit != null && tempUnit.equalsIgnoreCase("C")) {
            minODB = String.valueOf(Float.parseFloat(convertUnitsValue(
                    "oddb",
                    String.valueOf(MIN_ODDB)
            )));
            maxODB = String.valueOf(Float.parseFloat(convertUnitsValue(
                    "oddb",
                    String.valueOf(MAX_ODDB)
            )));
            minBaseODDB = String.valueOf(Float.parseFloat(convertUnitsValue(
                    "oddb",
                    String.valueOf(MIN_BASE_ODDB)
            )));
        }

        // The format takes minimum, unit, maximum, unit; the message outside cool mode uses the
        // base minimum.
        errorMessage = String.format(errorMessage, minBaseODDB, unit, maxODB, unit);
        // Despite the variable name, this holds the localized cool label, and systemMode is
        // compared against that text.
        String heat_system = context.getResources().getString(R.string.lbl_cool);
        // In cool mode the message also carries the minimum temperature caution
        if (heat_system.equals(systemMode)) {
            String warningHeatODDB = context.getString(R.string.lbl_heat_system_mode_temperature_caution);
            String errorHeatMessage = context.getResources().getString(R.string.odb_error_msg);
            String formatErrorMessage = String.format(errorHeatMessage, minODB, unit, maxODB, unit);
            // Produces "<range message>. <caution> <cool minimum> <unit>".
            formatErrorMessage = String.format(Locale.US,"%s. %s %s %s", formatErrorMessage, warningHeatODDB, minODB, unit);
            errorMessage = formatErrorMessage;
        }

        // The message is first reset to black and hidden; the checks below decide whether it is
        // shown and in which colour.
        txtErrorMessage.setText(errorMessage);
        txtErrorMessage.setTextColor(activity.getResources().getColor(R.color.k_black));
        txtErrorMessage.setVisibility(View.GONE);

        // An empty value or the placeholder shows the range message in black as a hint rather than
        // an error.
        if (!measurementValueOddb.value.equals("") && !measurementValueOddb.value.equals(measurementValueOddb.getInitialEmptyValue())) {
            // A non-numeric value is always shown as an error
            if (Util.isValueNumeric(measurementValueOddb.value)) {
                float oddbValue = Float.parseFloat(measurementValueOddb.value);
                // Out of range values (or below the cool mode minimum) are shown as an error
                if (heat_system.equals(systemMode) && oddbValue < Float.parseFloat(minODB)
                        || oddbValue < Float.parseFloat(minBaseODDB)
                        || oddbValue > Float.parseFloat(maxODB)) {
                    txtErrorMessage.setTextColor(context.getResources().getColor(R.color.live_measurements_red_cell));
                    txtErrorMessage.setVisibility(View.VISIBLE);
                }

            } else {
                txtErrorMessage.setTextColor(context.getResources().getColor(R.color.live_measurements_red_cell));
                txtErrorMessage.setVisibility(View.VISIBLE);
            }
        } else {
            txtErrorMessage.setVisibility(View.VISIBLE);
        }

    }

    public void onDoneAction() {
        // isShown reflects the visibility updateErrorMessage left. For example, "72.46" becomes
        // "72.5" before the raw value is derived.
        if (!txtErrorMessage.isShown() && Util.isValueNumeric(measurementValueOddb.value)){
            String tempUnits = activity.userUnits.get("temperature");
            measurementValueOddb.value = String.format(Locale.US,"%.1f", Float.valueOf(measurementValueOddb.value));
            // A Celsius entry is converted so raw_value is always on the Fahrenheit scale used by
            // the limits.
            if (tempUnits.equals("C")) {
                measurementValueOddb.raw_value = String.format(Locale.US,"%.1f", UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(measurementValueOddb.value), "F"));
            } else {
                measurementValueOddb.raw_value = String.format(Locale.US,"%.1f", Float.valueOf(measurementValueOddb.value));
            }
        } else {
            // A rejected or empty entry resets the cell to the placeholder, marks the raw value
            // "-1" for no reading, and hides the message.
            measurementValueOddb.value = measurementValueOddb.getInitialEmptyValue();
            measurementValueOddb.raw_value = "-1";
            txtErrorMessage.setVisibility(GONE);
        }
        measurementValueOddb.updateCell();
        // Pushes the new raw value into the calculations maps, after the cell has been redrawn.
        updateValue(measurementValueOddb.name, measurementValueOddb.raw_value);
    }
}
