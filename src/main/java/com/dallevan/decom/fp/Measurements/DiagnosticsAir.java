/*
 * Shows a collapsible air diagnostics panel: a message box that loadDiagnosticsAir styles as an
 * alert or as normal, above a two-column grid with dry bulb and target dry bulb cells. Inputs flow
 * through updateValue into two maps seeded by the activity's shared calculation helper.
 * calculateMeasurements copies the "sdb2" and "teet" readings from a MeasurementsAir container and
 * asks the helper for the diagnosis. getJSONValue exports the cells plus the latest message,
 * setDataForContainer restores the cells from archived JSON, and a local broadcast receiver
 * registered at construction removes itself when its broadcast arrives.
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

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticsAir extends RelativeLayout implements MeasurementContainerAbstract {
    private String LOG_TAG = DiagnosticsAir.class.getSimpleName();

    // Private vars.
    private String name = "diagnostics_air";
    private MeasurementsViewActivity activity;
    private int currentNumbering;
    private int totalNumbering;
    private Context context;
    private List<MeasurementValue> measurementValues;
    /**
     * Held as the RecyclerView.Adapter supertype; stable ids are turned on before it is attached.
     */
    private RecyclerView.Adapter diagnosticsAirAdapter;
    private TextView diagnosticValue, alertIcon;
    private boolean isExpanded;
    private LinearLayout diagnosticsView;
    /**
     * Last text given to loadDiagnosticsAir, null until that is called; getJSONValue exports it as
     * the "dah" value.
     */
    private String diagnosticMessage;
    private Boolean isLLIReceiverMode = false;
    /**
     * As an anonymous inner instance it holds a reference to this container for as long as
     * LocalBroadcastManager keeps it registered.
     */
    private BroadcastReceiver onUnregisterListenerDiagnosticAir = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerDiagnosticAir);
        }
    };


    /**
     * Numeric inputs, seeded with "sdb2" and used by convertUnitsValue.
     */
    private HashMap<String, Float> calculations_values;
    /**
     * Text inputs, seeded with "dah" and "teet"; calculateMeasurements also writes "sdb2" here
     * before handing the map to the diagnosis.
     */
    private HashMap<String, String> calculations_ValuesRangeChecked;

    /**
     * This container has no inner numbering and no trending chart: both getters return null and
     * the setter ignores its argument.
     */
    public Integer getInnerNumbering() {
        return null;
    }

    public DiagnosticsAir(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, boolean isLLIReceiver) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.context = context;
        this.activity = activity;
        this.isLLIReceiverMode = isLLIReceiver;
        isExpanded = true;
        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The shared helper seeds both maps with this container's keys before any view is built,
        // so updateValue and the diagnosis find them present.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"sdb2"});
        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"dah", "teet"});
        init();
    }

    @Override
    public void updateValue(String name, String value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, value);
    }

    public TrendingViewFragment getTrendingViewFragment() {
        return null;
    }

    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
    }

    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    /**
     * Returns the field itself, the same list handed to the adapter, so a caller that changes it
     * changes the grid's data.
     */
    public List<MeasurementValue> getMeasurementValues() {
        return measurementValues;
    }

    public String getName() {
        return name;
    }

    private void init() {
        // The receiver unregisters itself when this broadcast arrives.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerDiagnosticAir, new IntentFilter("onUnregisterListenerDiagnosticAir"));

        // Inflating with this view as parent attaches the layout as its child; the views found
        // below come from it.
        View contentView = inflate(getContext(), R.layout.diagnostics_air, this);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.diagnostics_air_recycler_view);
        diagnosticValue = (TextView) contentView.findViewById(R.id.diagnostics_air_value);
        diagnosticsView = (LinearLayout) contentView.findViewById(R.id.ll_diagnostics_message);
        alertIcon = (TextView) contentView.findViewById(R.id.alert_icon);
        final ImageView ivToggle = (ImageView) contentView.findViewById(R.id.iv_toggle_container);
        measurementValues = populateDiagnosticsAirValues();

        // Add recyclerView data.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2)); // first: ctx, 2: Amount Of Columns.
        diagnosticsAirAdapter = new MeasurementAdapter(measurementValues, context);
        // Stable ids are set before setAdapter, since RecyclerView rejects that change once the
        // adapter has observers.
        diagnosticsAirAdapter.setHasStableIds(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(diagnosticsAirAdapter);
        // Only installs the click listener; the panel stays open until the first tap.
        toggle(ivToggle, recyclerView);
    }

    public void toggle(final ImageView ivToggle, final RecyclerView recyclerView) {
        ivToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing hides both the message box and the grid, while the arrow itself stays
                // visible for the next tap.
                if (!isExpanded) {
                    ivToggle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.circle_arrow_up));
                    diagnosticsView.setVisibility(VISIBLE);
                    recyclerView.setVisibility(VISIBLE);
                } else {
                    ivToggle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.circle_arrow_down));
                    diagnosticsView.setVisibility(GONE);
                    recyclerView.setVisibility(GONE);
                }
                isExpanded = !isExpanded;
            }
        });
    }

    // Builds the dry bulb and target dry bulb cells.
    public List<MeasurementValue> populateDiagnosticsAirValues() {
        List<MeasurementValue> diagnosticsAirValues = new ArrayList<>();

        // Both cells show "-" by default and take the unit label of the user's temperature unit.
        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.initMeasurementValues(
                "sdb2",
                context.getString(R.string.lbl_dry_bulb),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                "-",
                isLLIReceiverMode
        );
        measurementValue.setContainerIndex(currentNumbering);


        MeasurementValue measurementValuePlaceholder = new MeasurementValue(context);
        measurementValuePlaceholder.initMeasurementValues(
                "teet",
                context.getString(R.string.lbl_target_dry_bulb),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                "-",
                isLLIReceiverMode
        );
        measurementValuePlaceholder.setContainerIndex(currentNumbering);

        // Insertion order fixes grid position, with dry bulb in the left column and target dry
        // bulb in the right.
        diagnosticsAirValues.add(measurementValue);
        diagnosticsAirValues.add(measurementValuePlaceholder);

        return diagnosticsAirValues;
    }

    public void loadDiagnosticsAir(boolean isAlert, String message) {
        // The text is stored for export whichever style is applied.
        diagnosticValue.setText(message);
        diagnosticMessage = message;
        // Alert style uses bold italic white text on the alert border, shows the alert icon and
        // pads 50 px top and bottom instead of 10; the normal style also clears any error shown on
        // the text view.
        if (isAlert) {
            Typeface openSansBoldItalic = ResourcesCompat.getFont(context, R.font.open_sans_bold_italic);
            diagnosticValue.setTypeface(openSansBoldItalic);
            diagnosticValue.setTextColor(context.getResources().getColor(R.color.live_measurements_text_white));
            diagnosticsView.setBackground(context.getResources().getDrawable(R.drawable.diagnostics_alert_borders));
            alertIcon.setVisibility(VISIBLE);
            diagnosticValue.setPadding(10, 50, 10, 50);
        } else {
            Typeface openSans = ResourcesCompat.getFont(context, R.font.open_sans);
            diagnosticValue.setTypeface(openSans);
            diagnosticValue.setTextColor(context.getResources().getColor(R.color.k_black));
            diagnosticsView.setBackground(context.getResources().getDrawable(R.drawable.bordered_corners_cell));
            alertIcon.setVisibility(GONE);
            diagnosticValue.setPadding(10, 10, 10, 10);
            diagnosticValue.setError(null);
        }
    }

    public String getJSONValue() {
        // Alias, not a copy: the "dah" cell is appended to the grid's own list and removed again
        // below, e.g. [sdb2, teet] becomes [sdb2, teet, dah] for export and then [sdb2, teet]
        // again.
        List<MeasurementValue> _arrMeasurementValues = measurementValues;

        //add the message value to display in archive data
        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.initMeasurementValues("dah", "", "", diagnosticMessage, false);
        _arrMeasurementValues.add(measurementValue);

        // Return Measured values from our Cell or Cell Adapter.
        String jsonString = MeasurementAdapter.createJSONWithCellData(_arrMeasurementValues, "diagnostics", "air", activity.getCalculations());

        // removing message from measurementValues so i do not display in the UI again
        for (int i = _arrMeasurementValues.size() - 1; i >= 0; i--) {
            if (_arrMeasurementValues.get(i).getName().equals("dah"))
                _arrMeasurementValues.remove(i);
        }

        return jsonString;
    }

    public void setDataForContainer(HashMap<String, Object> measurementsContainer) {
        // Only the displayed cells are looked up, so an archived "dah" message is not read back
        // here.
        for (MeasurementValue mv : measurementValues) {
            String name =  mv.getName();
            JSONObject containerData = (JSONObject) measurementsContainer.get(name);
            if (containerData != null) {
                try {
                    String unit = containerData.getString("unit");
                    // Skips values that are or contain "null", such as "null" or "[null]"; unit
                    // and serial are still set for that cell.
                    if (!containerData.getString("value").equals("null") && !containerData.getString("value").contains("null")) {
                        String value = activity.getCalculations().archiveConvertUnitsValue(name, containerData.getString("value"), unit, this.name);
                        mv.setValue(value);
                    }
                    mv.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject) containerData.get("tool")).getString("serialNumber");
                    // Keeps the last four characters; a shorter serial is kept whole because the
                    // start index is clamped at 0.
                    mv.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public void calculateMeasurements() {
        // Copy sdb2 and teet from the first MeasurementsAir container.
        List<MeasurementContainerAbstract> allContainers = activity.getMeasurementsSideTab().get_arrContainers();
        int size = allContainers.size();
        // Stops at the first MeasurementsAir; if none exists, the map keeps its earlier entries
        // and the diagnosis still runs.
        for (int j = 0; j < size; j++) {
            if(allContainers.get(j) instanceof MeasurementsAir) {
                MeasurementsAir measurementsAir = (MeasurementsAir)allContainers.get(j);
                // HashMap.get gives null for a key the air container lacks, and that null is
                // stored here as it is.
                this.calculations_ValuesRangeChecked.put("sdb2", measurementsAir.calculations_ValuesRangeChecked.get("sdb2"));
                this.calculations_ValuesRangeChecked.put("teet", measurementsAir.calculations_ValuesRangeChecked.get("teet"));
                break;
            }
        }


        // Called whether or not an air container was found.
        activity.getCalculations().calculateMeasurementsDiagnosticAir(this.calculations_ValuesRangeChecked, this.currentNumbering);
    }

    public String convertUnitsValue(String key, String value) {
        // Converts against this container's numeric map, which holds "sdb2".
        return activity.getCalculations().convertUnitsValue(calculations_values, key, value);
    }

    public void validateActionButtonsState(){}
}
