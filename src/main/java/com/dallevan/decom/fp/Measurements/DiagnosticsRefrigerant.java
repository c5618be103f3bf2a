/*
 * Builds a collapsible refrigerant diagnostics panel with two editable target cells (target
 * superheat and target subcooling), two selector cells (TSH table and metering device) and a
 * diagnostic message box. The constructor takes the calculation helper from the host activity and
 * seeds two shared maps, one of numbers and one of range-checked strings, and then init inflates
 * the layout and binds both cell lists to grids. calculateMeasurements fills those maps from
 * sibling containers and passes them to the helper. loadDiagnosticsRefrigerant shows a message and
 * keeps it, and getJSONValue writes that kept message out as an extra "dcu" cell.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.FPD.MeasurementCalculations;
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

public class DiagnosticsRefrigerant extends RelativeLayout implements MeasurementContainerAbstract {

    /**
     * Last text given to loadDiagnosticsRefrigerant, written out by getJSONValue as the "dcu"
     * value; it is null until that method is first called.
     */
    private String diagnosticMessage;
    private final String LOG_TAG = DiagnosticsRefrigerant.class.getSimpleName();
    private final String name = "diagnostics_refrigerant";
    private MeasurementCalculations measurementCalculations;
    private MeasurementsViewActivity activity;
    private TextView errorMessage;
    private TextView diagnosticTextView;
    private TextView alertIcon;
    private LinearLayout diagnosticsView;
    /**
     * Passed into every cell created by the two populate methods.
     */
    private Boolean isLLIReceiverMode = false;
    private RecyclerView.Adapter adapter, adapterDiagnostics;
    private Context context;
    /**
     * measurementValues holds the tsh and tsc target cells, and diagnosticsValues holds the
     * tshTable and meteringDevice selector cells.
     */
    private List<MeasurementValue> measurementValues, diagnosticsValues;
    /**
     * Kept as fields so setMeasurementValueTshEnable and setMeasurementValueTscEnable can reach
     * the cells after they are built.
     */
    private MeasurementValue measurementValueTsh, measurementValueTsc;
    /**
     * Numeric inputs keyed by name, seeded with "tsc" and "tsh" by the constructor;
     * calculateMeasurements may overwrite them with a refrigerant container's values.
     */
    HashMap<String, Float> calculations_values;
    /**
     * String inputs seeded with "dcu", "tshTable" and "meteringDevice"; calculateMeasurements also
     * writes "tsc", "tsh" and "systemMode" here before it calculates.
     */
    HashMap<String, String>calculations_ValuesRangeChecked;
    private boolean isExpanded;
    /**
     * Container index stamped on every cell and passed to the diagnostic calculation.
     */
    private int currentNumbering;

    /**
     * Builds no views and sets no fields, so the other methods rely on the three-argument
     * constructor having run.
     */
    public DiagnosticsRefrigerant(Context context) {
        super(context);
    }

    /**
     * The context is cast to MeasurementsViewActivity, so any other context throws
     * ClassCastException. measurementCalculations must be set before init, because the populate
     * methods ask it for unit labels.
     */
    public DiagnosticsRefrigerant(Context context, int currentNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.activity = (MeasurementsViewActivity) context;
        this.context = context;
        this.isExpanded = true;
        this.isLLIReceiverMode = isLLIReceiverMode;
        this.measurementCalculations = activity.getCalculations();
        this.calculations_values = new HashMap<>();
        this.calculations_ValuesRangeChecked = new HashMap<>();
        // The helper's return value replaces the empty map, so the field holds whatever map
        // setRawValues hands back.
        this.calculations_values = measurementCalculations.setRawValues(calculations_values, new String[]{"tsc", "tsh"});
        this.calculations_ValuesRangeChecked = measurementCalculations.setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"dcu", "tshTable", "meteringDevice"});
        this.init();
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a new list with the two targets first and then the two selectors, so adding to or
        // removing from the result leaves the fields' lists unchanged.
        List<MeasurementValue> measurementValueList = new ArrayList<>();
        measurementValueList.addAll(measurementValues);
        measurementValueList.addAll(diagnosticsValues);
        return measurementValueList;
    }

    @Override
    public String getName() {
        return name;
    }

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

    /**
     * Passes both maps to the helper, which decides which map the key is written into.
     */
    @Override
    public void updateValue(String key, String value) {
        measurementCalculations.updateValue(calculations_values, calculations_ValuesRangeChecked, key, value);
    }

    @Override
    public void validateActionButtonsState() {

    }

    private void init() {
        // Registers first, under the same action string the receiver below listens for, so a later
        // broadcast with that action can remove the registration.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerDiagnosticRefrigerant, new IntentFilter("onUnregisterListenerDiagnosticRefrigerant"));
        // Inflating with this as the root attaches the layout to the panel, so the views found
        // below are children of it.
        View view = inflate(getContext(), R.layout.diagnostics_refrigerant, this);
        RecyclerView recyclerView = view.findViewById(R.id.diagnostics_refrigerant_recycler_view);
        RecyclerView recyclerViewDiagnostic = view.findViewById(R.id.diagnostic_refrigerant_recycler_view);
        diagnosticTextView = view.findViewById(R.id.diagnostics_refrigerant_value);
        diagnosticsView = view.findViewById(R.id.ll_diagnostics_message);
        alertIcon = view.findViewById(R.id.alert_icon);
        ImageView toggle = view.findViewById(R.id.iv_toggle_container);
        errorMessage = view.findViewById(R.id.txt_error_msg);

        measurementValues = populateRefrigerantDiagnosticValues();
        diagnosticsValues = populateDiagnosticValues();
        // Two columns put each list's two cells side by side in one row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new MeasurementAdapter(measurementValues, context);
        adapter.setHasStableIds(true);
        // Nested scrolling is off so the grids scroll with the surrounding screen instead of on
        // their own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        recyclerViewDiagnostic.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapterDiagnostics = new MeasurementAdapter(diagnosticsValues, context);
        adapterDiagnostics.setHasStableIds(true);
        recyclerViewDiagnostic.setNestedScrollingEnabled(false);
        recyclerViewDiagnostic.setAdapter(adapterDiagnostics);
        this.toggle(toggle, recyclerView, recyclerViewDiagnostic);
    }

    /**
     * Each click flips the panel: while expanded it shows the down arrow and hides the message box
     * and both grids, otherwise it shows the up arrow and shows all three. The flag changes only
     * after the views are updated, so the next click reverses the last one.
     */
    public void toggle(ImageView iv_toggle, RecyclerView recyclerView, RecyclerView recyclerViewDiagnostic) {
        iv_toggle.setOnClickListener(v -> {
            if (isExpanded) {
                iv_toggle.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_down, null));
                diagnosticsView.setVisibility(GONE);
                recyclerView.setVisibility(GONE);
                recyclerViewDiagnostic.setVisibility(GONE);
            } else {
                iv_toggle.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null));
                diagnosticsView.setVisibility(VISIBLE);
                recyclerView.setVisibility(VISIBLE);
                recyclerViewDiagnostic.setVisibility(VISIBLE);

            }
            isExpanded = !isExpanded;
        });
    }

    /**
     * Both targets start at "10.0", which is also their initial empty value. They are editable and
     * are labelled in the user's chosen temperature unit.
     */
    public List<MeasurementValue> populateRefrigerantDiagnosticValues() {
        List<MeasurementValue> measurementValuesList = new ArrayList<>();
        measurementValueTsh = new MeasurementValue(context);
        measurementValueTsh.initMeasurementValues("tsh", context.getString(R.string.lbl_target_superheat), measurementCalculations.getUnitLabel(activity.userUnits.get("temperature")), "10.0", true, "onTargetSHTapped", isLLIReceiverMode);
        measurementValueTsh.setInitialEmptyValue("10.0");
        measurementValueTsh.setEditable(true);
        measurementValueTsh.setContainerIndex(currentNumbering);

        measurementValueTsc = new MeasurementValue(context);
        measurementValueTsc.initMeasurementValues("tsc", context.getString(R.string.lbl_target_subcooling), measurementCalculations.getUnitLabel(activity.userUnits.get("temperature")), "10.0", true, "onTargetSCTapped", isLLIReceiverMode);
        measurementValueTsc.setInitialEmptyValue("10.0");
        measurementValueTsc.setEditable(true);
        measurementValueTsc.setContainerIndex(currentNumbering);
        measurementValuesList.add(measurementValueTsh);
        measurementValuesList.add(measurementValueTsc);
        return measurementValuesList;
    }

    /**
     * The selectors have no unit, start with "-" and "TXV/EXV" as their display values, and get no
     * initial empty value or editable setting, unlike the targets.
     */
    public List<MeasurementValue> populateDiagnosticValues() {
        List<MeasurementValue> diagnosticValuesList = new ArrayList<>();
        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.initMeasurementValues("tshTable", context.getString(R.string.lbl_tsh_table), "", "-", false, "onTSHTableTapped", isLLIReceiverMode);
        measurementValue.setContainerIndex(currentNumbering);
        MeasurementValue measurementValueMeteringDevice = new MeasurementValue(context);
        measurementValueMeteringDevice.initMeasurementValues("meteringDevice", context.getString(R.string.lbl_metering_device), "", "TXV/EXV", false, "onMeteringDeviceTapped", isLLIReceiverMode);
        measurementValueMeteringDevice.setContainerIndex(currentNumbering);
        diagnosticValuesList.add(measurementValue);
        diagnosticValuesList.add(measurementValueMeteringDevice);
        return diagnosticValuesList;
    }

    /**
     * Method that updates the diagnostics in the Refrigerant section
     */
    public void loadDiagnosticsRefrigerant(boolean isEmpty, String diagnostic) {
        // The text and the kept message are always updated. isEmpty only chooses the style: bold
        // italic white text, the alert border, the visible icon and 50-pixel vertical padding, or
        // else regular black text, the plain bordered cell, no icon, 10-pixel padding and a
        // cleared error.
        diagnosticTextView.setText(diagnostic);
        this.diagnosticMessage = diagnostic;
        if (isEmpty) {
            Typeface typeface = ResourcesCompat.getFont(context, R.font.open_sans_bold_italic);
            diagnosticTextView.setTypeface(typeface);
            diagnosticTextView.setTextColor(context.getResources().getColor(R.color.live_measurements_text_white));
            diagnosticsView.setBackground(context.getResources().getDrawable(R.drawable.diagnostics_alert_borders));
            alertIcon.setVisibility(VISIBLE);
            diagnosticTextView.setPadding(10, 50, 10, 50);
        } else {
            diagnosticTextView.setTypeface(ResourcesCompat.getFont(context, R.font.open_sans));
            diagnosticTextView.setTextColor(context.getResources().getColor(R.color.k_black));
            diagnosticsView.setBackground(context.getResources().getDrawable(R.drawable.bordered_corners_cell));
            alertIcon.setVisibility(GONE);
            diagnosticTextView.setPadding(10,10,10,10);
            diagnosticTextView.setError(null);

        }
    }

    @Override
    public String getJSONValue() {
        // This is the field itself, not a copy, so the "dcu" cell added below goes into
        // measurementValues until the loop removes it.
        List<MeasurementValue> measurementValuesJSON = this.measurementValues;
        MeasurementValue measurementValueDCU = new MeasurementValue(context);
        // Carries the kept diagnostic message so it is serialized next to the tsh and tsc cells.
        measurementValueDCU.initMeasurementValues("dcu", "", "", diagnosticMessage, false);
        measurementValuesJSON.add(measurementValueDCU);
        String value = MeasurementAdapter.createJSONWithCellData(measurementValuesJSON, "diagnostics", "refrigerant", measurementCalculations);

        // Walks backwards so removing an entry does not shift the indices still to be checked;
        // every "dcu" entry is removed, which leaves the list at its two target cells again.
        for (int i = measurementValuesJSON.size() - 1; i >= 0; i--) {
            if (measurementValuesJSON.get(i).getName().equals("dcu")) {
                measurementValuesJSON.remove(i);
            }
        }
        return value;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> airContainersArchive) {

        // Only the two target cells are restored from the archive; the selector cells are left as
        // they are, and a target with no archived entry is skipped.
        for (MeasurementValue measurementValue : measurementValues) {
            String measurementsDesignation = measurementValue.getName();
            JSONObject measurement = (JSONObject) airContainersArchive.get(measurementsDesignation);
            if (measurement != null) {
                try {
                    String unit = measurement.getString("unit");
                    // Any value containing "null" is skipped, so the cell keeps its current value,
                    // but its unit label and serial number are still updated below.
                    if (!measurement.getString("value").equals("null") && !measurement.getString("value").contains("null")) {
                        String initialValue = measurement.getString("value");
                        // Converts the archived value from the unit it was stored in to the unit
                        // the screen uses.
                        String convertValue = measurementCalculations.archiveConvertUnitsValue(measurementsDesignation, initialValue, unit, "diagnostics_refrigerant");
                        measurementValue.setValue(convertValue);
                    }
                    measurementValue.setUnit(measurementCalculations.getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject) measurement.get("tool")).getString("serialNumber");
                    // Only the last four characters of the tool serial number are shown
                    measurementValue.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));

                } catch (JSONException e) {
                    // A missing key ends the work on this cell only; any setter that already ran
                    // keeps its effect, and the loop goes on to the next cell.
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

    }

    @Override
    public void calculateMeasurements() {
        List<MeasurementContainerAbstract> measurementContainers = activity.getMeasurementsSideTab().get_arrContainers();
        int numberContainers = measurementContainers.size();
        MeasurementsRefrigerant measurementsRefrigerant = null;

        // Only the range-checked copies are cleared on each run; the numeric tsc and tsh in
        // calculations_values keep their last values when no copy happens.
        calculations_ValuesRangeChecked.remove("tsc");
        calculations_ValuesRangeChecked.remove("tsh");

        for (int i = 0; i < numberContainers; i++) {
            if (measurementContainers.get(i) instanceof MeasurementsRefrigerant) {
                measurementsRefrigerant = (MeasurementsRefrigerant) measurementContainers.get(i);


                if (calculations_ValuesRangeChecked.get("meteringDevice") != null && calculations_ValuesRangeChecked.get("tshTable") != null) {

                    // For example, with meteringDevice "TXV/EXV" nothing is copied, and the user's
                    // own tsc and tsh values are used.
                    if (!calculations_ValuesRangeChecked.get("meteringDevice").equals("TXV/EXV")) {
                        if (calculations_ValuesRangeChecked.get("tshTable").equals(measurementCalculations.getStandardMode())) {
                            if ( measurementsRefrigerant.calculations_values.containsKey("tsc") ) {
                                calculations_values.put("tsc", measurementsRefrigerant.calculations_values.get("tsc") );
                            }
                            if ( measurementsRefrigerant.calculations_values.containsKey("tsh") ) {
                                calculations_values.put("tsh", measurementsRefrigerant.calculations_values.get("tsh") );
                            }
                            if(measurementsRefrigerant.calculations_ValuesRangeChecked.containsKey("tsc")) {
                                calculations_ValuesRangeChecked.put("tsc", measurementsRefrigerant.calculations_ValuesRangeChecked.get("tsc") );
                            }
                            if ( measurementsRefrigerant.calculations_ValuesRangeChecked.containsKey("tsh") ) {
                                calculations_ValuesRangeChecked.put("tsh", measurementsRefrigerant.calculations_ValuesRangeChecked.get("tsh") );
                            }
                        }
                    }

                }
                // Stops at the first refrigerant container whether or not anything was copied.
                break;
            }
        }

        for (int i = 0; i < numberContainers; i++) {
            if (measurementContainers.get(i) instanceof Capacity) {
                Capacity capacityContainer = (Capacity) measurementContainers.get(i);
                // With no Capacity container, the systemMode from an earlier run stays in the map;
                // if the Capacity map has no systemMode, null is stored.
                calculations_ValuesRangeChecked.put("systemMode", capacityContainer.getCalculations_ValuesRangeChecked().get("systemMode"));
                break;
            }
        }

        if (measurementsRefrigerant != null) {
            // Also passes the refrigerant container's unformatted raw values, which it reads
            // directly from that container.
            measurementCalculations.calculateMeasurementsDiagnosticRefrigerant( calculations_values, calculations_ValuesRangeChecked, currentNumbering,
                                                                                measurementsRefrigerant.raw_values_noFormat);
        }
    }

    @Override
    public String convertUnitsValue(String value, String unit) {
        return measurementCalculations.convertUnitsValue( calculations_values, value, unit);
    }

    /**
     * The allowed range is 0.0 to 50.9. When the user's temperature unit is "C", both bounds and a
     * numeric previous value are converted by the helper, and the message is rebuilt with the
     * converted bounds. A value is flagged only when it is non-empty, numeric, different from the
     * previous value and outside the range. For example, "60" after "10.0" is flagged, while an
     * unchanged value never is.
     */
    public boolean validateMeasurement(String value, String typeAction, String previousValue) {
        boolean isInvalidValue = false;

        String temperatureUnit = activity.userUnits.get("temperature");
        String errorMessageString = context.getResources().getString(R.string.refrigerant_diagnostics_error_msg);

        float BMin = 0.0F;
        float BMax = 50.9F;

        String message = String.format(errorMessageString, Float.toString(BMin), Float.toString(BMax));

        if ( temperatureUnit.equals("C") ) {
            if ( Util.isNumeric(previousValue) ) {
                previousValue = measurementCalculations.convertTemperatureUnits( previousValue );
            }

            BMin = Float.parseFloat( measurementCalculations.convertTemperatureUnits( Float.toString(BMin) ) );
            BMax = Float.parseFloat( measurementCalculations.convertTemperatureUnits( Float.toString(BMax) ) );
            message = String.format(context.getResources().getString(R.string.refrigerant_diagnostics_error_msg), Float.toString(BMin), Float.toString(BMax));
        }

        if (!value.equals("") && !value.equals(previousValue) && Util.isNumeric(value)) {
            if (Float.parseFloat(value) < BMin || Float.parseFloat(value) > BMax) {
                isInvalidValue = true;
            }
        }

        // "DIDCHANGE" shows the range message in black, or in red when the value was flagged;
        // every other action hides the message. The result is returned either way.
        if (typeAction.equals("DIDCHANGE")) {

            errorMessage.setText(message);
            errorMessage.setVisibility(VISIBLE);
            errorMessage.setTextColor(activity.getResources().getColor(R.color.k_black));

            if (isInvalidValue) {
                errorMessage.setTextColor(activity.getResources().getColor(R.color.red));
            }
        } else {
            errorMessage.setVisibility(GONE);
        }

        return isInvalidValue;
    }

    /**
     * updateCell redraws the cell so the new editable state shows at once.
     */
    public void setMeasurementValueTshEnable(Boolean enable) {
        measurementValueTsh.setEditable(enable);
        measurementValueTsh.updateCell();
    }

    public void setMeasurementValueTscEnable(Boolean enable) {
        measurementValueTsc.setEditable(enable);
        measurementValueTsc.updateCell();
    }

    /**
     * Does nothing except unregister itself from LocalBroadcastManager, so it handles at most one
     * broadcast after init registers it.
     */
    private final BroadcastReceiver onUnregisterListenerDiagnosticRefrigerant = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(DiagnosticsRefrigerant.this.onUnregisterListenerDiagnosticRefrigerant);
        }
    };

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }
}
