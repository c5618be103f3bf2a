/*
 * Shows a refrigerant diagnostics card made of a numbered header, a two-column grid of four cells
 * (target superheat, target subcooling, superheat table, metering device) and a message line. The
 * constructor seeds two calculation maps through the activity's calculations object, then init
 * builds the views. calculateMeasurements copies tsc and tsh from the first
 * MeasurementsRefrigerant container and systemMode from the first Capacity container, then passes
 * both maps to the refrigerant diagnostic calculation. loadDiagnosticsRefrigerant shows a message
 * and keeps it, and getJSONValue exports it as an extra "dcu" cell beside the four cells.
 * setDataForContainer restores cell values, units and tool serials from archived JSON.
 */
package com.dallevan.decom.Measurements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsRefrigerant extends RelativeLayout implements MeasurementContainerAbstract {

    List<MeasurementValue> measurementValues;
    String name = "diagnostics_refrigerant";
    RecyclerView.Adapter adapter;
    String LOG_TAG = "DiagnosticsRefrigerant";
    MeasurementsViewActivity activity;
    int currentNumbering;
    int totalNumbering;
    TextView diagnosticTextView;
    Context context;
    /**
     * Numeric inputs keyed by name, seeded with tsc and tsh and later overwritten from the
     * refrigerant container in calculateMeasurements.
     */
    HashMap<String, Float> calculations_values;
    /**
     * String inputs keyed by name: dcu, tshTable and meteringDevice from the start, plus tsc, tsh
     * and systemMode copied in calculateMeasurements.
     */
    HashMap<String, String> calculations_ValuesRangeChecked;

    /**
     * Last text passed to loadDiagnosticsRefrigerant; it stays null until that method runs, and
     * getJSONValue exports it as the dcu cell.
     */
    String diagnosticMessage;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        return measurementValues;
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
    public void updateValue(String name, String value) {
        // Delegates to the shared calculations object, handing it this container's own two maps so
        // that the named entry is updated in them.
        this.activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, value);
    }

    public DiagnosticsRefrigerant(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.activity = activity;
        this.context = context;


        this.calculations_values = new HashMap<>();
        this.calculations_ValuesRangeChecked = new HashMap<>();
        // Each empty map is replaced by the map that the calculations object returns, seeded for
        // the listed keys; later code works on the returned objects.
        this.calculations_values = this.activity.getCalculations().setRawValues(this.calculations_values, new String[] {"tsc", "tsh"});
        this.calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(this.calculations_ValuesRangeChecked, new String[] {"dcu", "tshTable", "meteringDevice"});

        // init runs after activity and context are set, because the cells it builds read the
        // activity's unit settings and the context's strings.
        init();

    }

    /**
     * Receiver whose only job is to unregister itself when the matching local broadcast arrives,
     * after which it gets no further broadcasts.
     */
    private BroadcastReceiver onUnregisterListenerDiagnosticRefrigerant = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerDiagnosticRefrigerant);
        }
    };

    private void init() {

        // Registered once per instance; only a local broadcast with this action string removes it
        // again.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerDiagnosticRefrigerant,
                new IntentFilter("onUnregisterListenerDiagnosticRefrigerant"));

        View view = inflate(getContext(), R.layout.diagnostics_refrigerant, this);
        TextView measurementViewTVNumbering = (TextView) view.findViewById(R.id.diagnostics_refrigerant_numbering);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.diagnostics_refrigerant_recycler_view);

        diagnosticTextView = (TextView) view.findViewById(R.id.diagnostics_refrigerant_value);
        measurementValues = this.populateRefrigerantDiagnosticValues();

        // currentNumbering is zero-based, so container index 0 of 3 is shown as 1 of 3.
        measurementViewTVNumbering.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, (currentNumbering + 1), totalNumbering));

        // use a two-column grid layout manager
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // specify an adapter
        adapter = new MeasurementAdapter(measurementValues, context);
        adapter.setHasStableIds(true);
        // Nested scrolling is turned off so the grid passes scroll gestures to its parent instead
        // of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds the four cells in display order. The two target cells start at "10.0" and use the
     * activity's temperature unit label. The table and metering-device cells have no unit and
     * start at "-" and "TXV/EXV". Each cell gets its own tap name string and this container's
     * index.
     */
    public List<MeasurementValue> populateRefrigerantDiagnosticValues() {

        List<MeasurementValue> measurementValueArrayList = new ArrayList<MeasurementValue>();

        MeasurementValue targetSHValues = new MeasurementValue(context);
        targetSHValues.initMeasurementValues("tsh", context.getString(R.string.lbl_target_superheat), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")), "10.0", true, "onTargetSHTapped");
        targetSHValues.setContainerIndex(currentNumbering);

        MeasurementValue targetSCValues = new MeasurementValue(context);
        targetSCValues.initMeasurementValues("tsc", context.getString(R.string.lbl_target_subcooling), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")), "10.0", true, "onTargetSCTapped");
        targetSCValues.setContainerIndex(currentNumbering);

        MeasurementValue tshTableValues = new MeasurementValue(context);
        tshTableValues.initMeasurementValues("tshTable", context.getString(R.string.lbl_tsh_table), "", "-", false, "onTSHTableTapped");
        tshTableValues.setContainerIndex(currentNumbering);

        MeasurementValue meteringDeviceValues = new MeasurementValue(context);
        meteringDeviceValues.initMeasurementValues("meteringDevice", context.getString(R.string.lbl_metering_device), "", "TXV/EXV", false, "onMeteringDeviceTapped");
        meteringDeviceValues.setContainerIndex(currentNumbering);


        measurementValueArrayList.add(targetSHValues);
        measurementValueArrayList.add(targetSCValues);
        measurementValueArrayList.add(tshTableValues);
        measurementValueArrayList.add(meteringDeviceValues);

        return measurementValueArrayList;
    }

    /**
     * Shows the message in red with an error icon when isError is true, and in black with the
     * error cleared otherwise; the text is also kept for export.
     */
    public void loadDiagnosticsRefrigerant(boolean isError, String diagnosticValue) {

        this.diagnosticTextView.setText(diagnosticValue);
        diagnosticTextView.setTextColor(isError ? context.getResources().getColor(R.color.live_measurements_red_cell) : Color.BLACK);

        this.diagnosticMessage = diagnosticValue;

        if(isError) {
            Drawable errorDrawable = context.getResources().getDrawable(R.drawable.yellow_error);
            // TextView.setError with a drawable needs the drawable's bounds set, so the icon is
            // sized to its intrinsic width and height.
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
            this.diagnosticTextView.setError(context.getResources().getString(R.string.lbl_alert_error), errorDrawable);
        } else {
            this.diagnosticTextView.setError(null);
        }
    }

    @Override
    public String getJSONValue() {

        // the diagnostic message is exported through a temporary "dcu" cell
        List<MeasurementValue> refrigerantMeasurements = measurementValues;
        // refrigerantMeasurements is the same list object as measurementValues, so this extra cell
        // is visible there until the loop below removes it.
        MeasurementValue dcuMeasurementValue = new MeasurementValue(context);
        dcuMeasurementValue.initMeasurementValues("dcu", "", "", diagnosticMessage);
        refrigerantMeasurements.add(dcuMeasurementValue);

        String JSONValue = MeasurementAdapter.createJSONWithCellData(refrigerantMeasurements, "diagnostics", "refrigerant", this.activity.getCalculations());

        // Removes every cell named dcu so that repeated exports do not pile up extra cells; the
        // iterator's remove avoids a ConcurrentModificationException while looping.
        Iterator<MeasurementValue> iterator = refrigerantMeasurements.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().getName().equals("dcu")) {
                iterator.remove();
            }
        }

        return JSONValue;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> dataForContainer) {

        // Cells with no entry in the archive map keep their current state. A value that equals or
        // contains "null" is not applied, but the unit and serial are still set.
        for(MeasurementValue measurementValue : measurementValues) {
            String measurementValueName = measurementValue.getName();
            JSONObject dataForCellData = (JSONObject) dataForContainer.get(measurementValueName);

            if (dataForCellData == null) {
                continue;
            }

            try {
                String unitSystem = dataForCellData.getString("unit");
                String archivedValueData = dataForCellData.getString("value");
                if (!(archivedValueData.equals("null") || archivedValueData.contains("null"))) {
                    measurementValue.setValue(this.activity.getCalculations().archiveConvertUnitsValue(measurementValueName, archivedValueData, unitSystem, this.name));
                }

                measurementValue.setUnit(this.activity.getCalculations().getUnitLabelOnArchive(unitSystem));

                JSONObject serialNumber = (JSONObject) dataForCellData.get("tool");
                String serialNum = serialNumber.getString("serialNumber");
                // Keeps at most the last four characters of the serial: "AB123456" becomes "3456",
                // and "12" stays "12" because the start index is clamped to 0.
                measurementValue.setSerialNumber(serialNum.substring(Math.max(serialNum.length() - 4, 0)));
            } catch (JSONException e) {
                // A missing unit, value or tool key skips only the rest of that cell; the loop
                // continues with the next one.
                Log.e(this.LOG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void calculateMeasurements() {

        List<MeasurementContainerAbstract> arrContainers = activity.getMeasurementsSideTab().get_arrContainers();
        int arrContainersSize = arrContainers.size();

        // tsc and tsh are cleared first, so they stay in the range-checked map only when the
        // conditions below hold again on this run.
        this.calculations_ValuesRangeChecked.remove("tsc");
        this.calculations_ValuesRangeChecked.remove("tsh");

        MeasurementsRefrigerant refrigerantContainer = null;
        for(int i = 0; i < arrContainersSize; i++) {
            if(arrContainers.get(i) instanceof MeasurementsRefrigerant) {
                refrigerantContainer = (MeasurementsRefrigerant) arrContainers.get(i);

                // Values are copied only when meteringDevice and tshTable are both set, the device
                // is not "TXV/EXV" and the table equals the standard mode. If meteringDevice is
                // "TXV/EXV", nothing is copied, and calculations_values keeps its earlier tsc and
                // tsh.
                if(this.calculations_ValuesRangeChecked.get("meteringDevice") != null && this.calculations_ValuesRangeChecked.get("tshTable") != null) {
                    if (!this.calculations_ValuesRangeChecked.get("meteringDevice").equals("TXV/EXV")) {
                        if (this.calculations_ValuesRangeChecked.get("tshTable").equals(this.activity.getCalculations().getStandardMode())) {

                            if (refrigerantContainer.calculations_values.containsKey("tsc")) {
                                this.calculations_values.put("tsc", refrigerantContainer.calculations_values.get("tsc"));
                            }

                            if (refrigerantContainer.calculations_values.containsKey("tsh")) {
                                this.calculations_values.put("tsh", refrigerantContainer.calculations_values.get("tsh"));
                            }

                            if (refrigerantContainer.calculations_ValuesRangeChecked.containsKey("tsc")) {
                                this.calculations_ValuesRangeChecked.put("tsc", refrigerantContainer.calculations_ValuesRangeChecked.get("tsc"));
                            }

                            if (refrigerantContainer.calculations_ValuesRangeChecked.containsKey("tsh")) {
                                this.calculations_ValuesRangeChecked.put("tsh", refrigerantContainer.calculations_ValuesRangeChecked.get("tsh"));
                            }
                        }
                    }
                }

                // Only the first refrigerant container is used, whether or not the copy conditions
                // matched.
                break;
            }
        }

        for(int i = 0; i < arrContainersSize; i++) {
            if(arrContainers.get(i) instanceof Capacity) {
                Capacity capacityContainer = (Capacity) arrContainers.get(i);

                // Copies systemMode from the first Capacity container; if that container has no
                // such entry, null is stored under the key.
                this.calculations_ValuesRangeChecked.put("systemMode", capacityContainer.calculations_ValuesRangeChecked.get("systemMode"));

                break;
            }
        }

        // The refrigerant container found above also supplies its unformatted raw values to the
        // diagnostic calculation.
        activity.getCalculations().calculateMeasurementsDiagnosticRefrigerant(this.calculations_values, this.calculations_ValuesRangeChecked, currentNumbering, refrigerantContainer.raw_values_noFormat);

    }

    @Override
    public String convertUnitsValue(String value, String unit) {
        // Converts the value through the calculations object, using this container's numeric map.
        return this.activity.getCalculations().convertUnitsValue(this.calculations_values, value, unit);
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
        // Reports no inner number, unlike Manometer, which falls back to 1.
        return null;
    }
}
