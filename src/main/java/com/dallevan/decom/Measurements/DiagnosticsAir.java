/*
 * A screen panel that shows supply dry bulb ("sdb2") and target dry bulb ("teet") in a two-column
 * grid, with a text view for a diagnostic message below them. The constructor seeds the value
 * maps, registers a local broadcast receiver and builds the grid. calculateMeasurements copies the
 * range-checked sdb2 and teet strings from the first MeasurementsAir container, then runs the
 * calculations object's diagnostic routine on this container's map. loadDiagnosticsAir shows the
 * message and stores it, and getJSONValue later writes the stored message out as an extra "dah"
 * cell. setDataForContainer restores cell values, units and serial number tails from an archive
 * map.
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

public class DiagnosticsAir extends RelativeLayout implements MeasurementContainerAbstract {
    String name = "diagnostics_air";
    String LOG_TAG = "DiagnosticsAir";
    Context context;
    MeasurementsViewActivity activity;

    /**
     * The numeric map holds "sdb2"; the range-checked string map starts with "dah" and "teet".
     */
    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;

    List<MeasurementValue> measurementValues;

    TextView diagnosticValue;
    /**
     * The last message passed to loadDiagnosticsAir; it is null until that method runs, and
     * getJSONValue writes it as the "dah" value.
     */
    String diagnosticMessage;

    RecyclerView.Adapter diagnosticsAirAdapter;

    int currentNumbering, totalNumbering;

    public DiagnosticsAir(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering) {
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.context = context;
        this.activity = activity;

        calculations_values = new HashMap<String, Float>();
        calculations_ValuesRangeChecked = new HashMap<String, String>();

        String[] data = new String[]{
                "sdb2",
        };

        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, data);


        String[] data2 = new String[]{
                "dah",
                "teet",
        };

        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, data2);

        // init runs last because it reads context, activity and currentNumbering.
        init();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Returns the list the adapter shows, not a copy, so getJSONValue adds its temporary cell
        // to this same list.
        return measurementValues;
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    @Override
    public void updateValue(String id, String value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, id, value);
    }

    private void init() {
        // The receiver unregisters itself when an "onUnregisterListenerDiagnosticAir" broadcast
        // arrives; nothing else in this class unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerDiagnosticAir,
                new IntentFilter("onUnregisterListenerDiagnosticAir"));

        View v = inflate(getContext(), R.layout.diagnostics_air, this);

        TextView diagnostics_air_numbering = v.findViewById(R.id.diagnostics_air_numbering);
        RecyclerView diagnostics_air_recycler_view = v.findViewById(R.id.diagnostics_air_recycler_view);
        // loadDiagnosticsAir writes to this view, so it must be called only after init.
        diagnosticValue = v.findViewById(R.id.diagnostics_air_value);

        measurementValues = populateDiagnosticsAirValues();

        diagnostics_air_numbering.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, currentNumbering + 1, totalNumbering));

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        diagnostics_air_recycler_view.setLayoutManager(gridLayoutManager);

        diagnosticsAirAdapter = new MeasurementAdapter(measurementValues, context);
        // Stable ids must be set before setAdapter; RecyclerView rejects the change once the
        // adapter has observers.
        diagnosticsAirAdapter.setHasStableIds(true);

        diagnostics_air_recycler_view.setNestedScrollingEnabled(false);
        diagnostics_air_recycler_view.setAdapter(diagnosticsAirAdapter);
    }

    public List<MeasurementValue> populateDiagnosticsAirValues() {
        List<MeasurementValue> measurementValueList = new ArrayList<>();

        MeasurementValue measurementValueSupplyAirTemperature = new MeasurementValue(context);
        // Both cells use the user's temperature unit, and only the target cell starts with the
        // value "-".
        measurementValueSupplyAirTemperature.initMeasurementValues("sdb2", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));
        measurementValueSupplyAirTemperature.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueTargetAirTemperature = new MeasurementValue(context);
        measurementValueTargetAirTemperature.initMeasurementValues("teet", context.getString(R.string.lbl_target_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), "-");
        measurementValueTargetAirTemperature.setContainerIndex(currentNumbering);

        measurementValueList.add(measurementValueSupplyAirTemperature);
        measurementValueList.add(measurementValueTargetAirTemperature);
        return measurementValueList;
    }

    // Shows the diagnostic message; alerts are drawn red with an error indicator
    public void loadDiagnosticsAir(boolean isMessageToBeShown, String message) {
        diagnosticValue.setText(message);
        diagnosticMessage = message;
        // An alert shows in the red cell colour; otherwise the text is black.
        int valueToset = isMessageToBeShown ? context.getResources().getColor(R.color.live_measurements_red_cell) : Color.BLACK;
        diagnosticValue.setTextColor(valueToset);

        if (isMessageToBeShown) {
            Drawable dr = context.getResources().getDrawable(R.drawable.yellow_error);
            // setError with a drawable needs the drawable's bounds set first, so the icon is sized
            // to its intrinsic width and height.
            dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            diagnosticValue.setError(context.getResources().getString(R.string.lbl_alert_error), dr);
        } else {
            // Clears any error icon left by an earlier alert.
            diagnosticValue.setError(null);
        }
    }

    private BroadcastReceiver onUnregisterListenerDiagnosticAir = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the first broadcast this receiver is removed, so later broadcasts are not
            // received.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerDiagnosticAir);
        }
    };

    @Override
    public String getJSONValue() {

        // This is the adapter's own list, so the cell added below must be removed again before
        // returning.
        List<MeasurementValue> listMVs = getMeasurementValues();

        // Add DAH
        MeasurementValue measurementValueDah = new MeasurementValue(context);
        // The "dah" cell has an empty label and unit, and its value is the stored diagnostic
        // message.
        measurementValueDah.initMeasurementValues("dah", "", "", diagnosticMessage);

        listMVs.add(measurementValueDah);

        String jsonValueFinal = MeasurementAdapter.createJSONWithCellData(listMVs, "diagnostics", "air", activity.getCalculations());

        // Removes every cell named "dah" after serializing, which leaves the list with its two
        // original cells.
        Iterator<MeasurementValue> iterator = listMVs.iterator();
        while (iterator.hasNext()) {
            MeasurementValue mvItem = iterator.next();
            if (mvItem.getName().equals(measurementValueDah.getName())) {
                iterator.remove();
            }
        }

        return jsonValueFinal;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> archiveValuesHashmap) {

        // Restores only the two grid cells; "dah" is never read back from the archive.
        for (MeasurementValue measurementValue : measurementValues) {
            String id = measurementValue.getName();

            JSONObject jsonObj_lastSelectedArchive = (JSONObject) archiveValuesHashmap.get(id);

            if (jsonObj_lastSelectedArchive != null) {
                try {
                    String unitTemp = jsonObj_lastSelectedArchive.getString("unit");

                    // Values that equal or contain "null" are skipped, while the unit and serial
                    // number below are still applied.
                    if (!jsonObj_lastSelectedArchive.getString("value").equals("null") && !jsonObj_lastSelectedArchive.getString("value").contains("null")) {

                        String unitTempValue = activity.getCalculations().archiveConvertUnitsValue(id, jsonObj_lastSelectedArchive.getString("value"), unitTemp, name);
                        measurementValue.setValue(unitTempValue);
                    }

                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unitTemp));

                    JSONObject toolCell = (JSONObject) jsonObj_lastSelectedArchive.get("tool");
                    // Keeps the last four characters of the serial number, or the whole serial if
                    // it is shorter than four.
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

        // Only the first MeasurementsAir container in the list is used, because of the break
        // below.
        List<MeasurementContainerAbstract> arrContainers = activity.getMeasurementsSideTab().get_arrContainers();

        int numbreOfContainers = arrContainers.size();

        for (int i = 0; i < numbreOfContainers; i++) {
            if (arrContainers.get(i) instanceof MeasurementsAir) {
                MeasurementsAir measurementAirContainer = (MeasurementsAir) arrContainers.get(i);

                String type = "sdb2";
                // If the air container has no entry for a key, null is stored here; if there is no
                // air container at all, the earlier values stay.
                calculations_ValuesRangeChecked.put(type, measurementAirContainer.calculations_ValuesRangeChecked.get("sdb2"));

                String type1 = "teet";
                calculations_ValuesRangeChecked.put(type1, measurementAirContainer.calculations_ValuesRangeChecked.get("teet"));

                break;
            }
        }

        // DAH
        activity.getCalculations().calculateMeasurementsDiagnosticAir(calculations_ValuesRangeChecked, currentNumbering);
    }

    @Override
    public String convertUnitsValue(String type, String value) {
        // Unit conversion works on the numeric map, which holds only "sdb2".
        return activity.getCalculations().convertUnitsValue(calculations_values, type, value);
    }

    @Override
    public Integer getInnerNumbering() {
        // Returns null for inner numbering; this container has no trending view, and the setter
        // below ignores its argument.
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
