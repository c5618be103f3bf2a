/*
 * Builds a collapsible capacity panel with two groups of measurement cells, and ties them to the
 * activity's shared calculation helper. Airflow and system mode sit in a two-column grid, and a
 * single capacity cell sits below them. Cell edits arrive through updateValue and land in this
 * container's two value maps. calculateMeasurements later hands those maps to the capacity
 * calculation, together with readings copied from the single MeasurementsAir container.
 * getMeasurementValues joins both cell lists, and that joined order feeds JSON export and archive
 * restore, while validateMeasurement checks an airflow entry against a unit-adjusted range and
 * shows or hides the error banner.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class Capacity extends RelativeLayout implements MeasurementContainerAbstract {
    private String LOG_TAG = Capacity.class.getSimpleName();

    // Private vars
    private String name = "capacity";
    private MeasurementsViewActivity activity;
    /**
     * Position of this container: it is stamped on every cell as its container index and passed to
     * calculateCapacity.
     */
    private int currentNumbering;
    private int totalNumbering;
    private Context context;
    /**
     * Starts true so the panel opens expanded; the click listener flips it after each tap.
     */
    private boolean isExpanded;
    /**
     * Cells for the two-column grid, in the order airflow then system mode; capacityValues holds
     * only the capacity cell.
     */
    private List<MeasurementValue> measurementValues;
    private List<MeasurementValue> capacityValues;
    // Airflow range limits.
    private float MIN_AIRFLOW = 1.0F;
    /**
     * Bounds in the default airflow unit; validateMeasurement converts both through
     * convertUnitsValue when the user unit is m3h or l/s.
     */
    private float MAX_AIRFLOW = 99999.0F;

    // Measurement Values.
    private MeasurementValue measurementValueSystemMode;
    /**
     * Kept as fields so calculateMeasurements can read the airflow cell's entered text directly.
     */
    private MeasurementValue measurementValueAirFlow;
    private MeasurementValue measurementValueCapacity;

    /**
     * Error banner driven by validateMeasurement, which rewrites its text on every call.
     */
    private LinearLayout llErrorMessage;
    private TextView txtErrorMessage;
    private Boolean isLLIReceiverMode = false;

    /**
     * Numeric inputs keyed by measurement name, seeded with "capacity" and "airflow"; updateValue
     * writes here and calculateCapacity receives this map.
     */
    private HashMap<String, Float> calculations_values;
    /**
     * Text inputs, seeded with "systemMode".
     */
    private HashMap<String, String> calculations_ValuesRangeChecked;

    /**
     * This container has no inner numbering and no trending chart: both getters return null and
     * the setter ignores its argument.
     */
    public Integer getInnerNumbering() {
        return null;
    }

    public Capacity(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;

        this.context = context;
        this.activity = activity;
        isExpanded = true;

        this.isLLIReceiverMode = isLLIReceiverMode;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The shared helper seeds both maps with this container's keys before any view is built,
        // so later updateValue and calculateCapacity calls find those keys present.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"capacity", "airflow"});
        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"systemMode"});
        init();
    }

    @Override
    public void updateValue(String name, String value) {
        // Both maps are passed so the helper can store the value under name in whichever one it
        // uses.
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
     * Builds a new list on every call, air cells first and then the capacity cell, e.g. [airflow,
     * systemMode, capacity]; changing the result does not change either field list.
     */
    public List<MeasurementValue> getMeasurementValues() {
        List<MeasurementValue> mv = new ArrayList<>();
        for (int i=0; i < measurementValues.size(); i++) {
            mv.add(measurementValues.get(i));
        }
        for (int i=0; i < capacityValues.size(); i++) {
            mv.add(capacityValues.get(i));
        }
        return mv;
    }

    public String getName() {
        return name;
    }

    private void init() {
        // Inflating with this view as parent attaches the layout as its child; the cell lists are
        // built before the adapters that receive them.
        View contentView = inflate(getContext(), R.layout.capacity_container, this);
        final ImageView ivToggle = (ImageView) contentView.findViewById(R.id.iv_toggle_container);
        final LinearLayout expandedView = (LinearLayout) contentView.findViewById(R.id.capacity_expanded_view);
        TextView title = (TextView) contentView.findViewById(R.id.measurement_container_title_txt);
        RecyclerView recyclerViewAir = (RecyclerView) contentView.findViewById(R.id.capacity_air_container_recycler_view);
        RecyclerView recyclerViewCapacity = (RecyclerView) contentView.findViewById(R.id.capacity_container_recycler_view);
        this.llErrorMessage = (LinearLayout) contentView.findViewById(R.id.container_error_msg);
        this.txtErrorMessage = (TextView) contentView.findViewById(R.id.txt_error_msg);
        title.setText(getResources().getString(R.string.title_capacity));

        measurementValues = populateCapacityAirValues();
        capacityValues = populateCapacityValues();

        // Add recyclerView data.
        recyclerViewAir.setLayoutManager(new GridLayoutManager(getContext(), 2));
        final MeasurementAdapter mConnectionAdapterAir = new MeasurementAdapter(measurementValues, context);
        recyclerViewAir.setNestedScrollingEnabled(false);
        recyclerViewAir.setAdapter(mConnectionAdapterAir);

        recyclerViewCapacity.setLayoutManager(new LinearLayoutManager(getContext()));
        final MeasurementAdapter mConnectionAdapter = new MeasurementAdapter(capacityValues, context);
        recyclerViewCapacity.setNestedScrollingEnabled(false);
        recyclerViewCapacity.setAdapter(mConnectionAdapter);

        // Only installs the click listener; the panel stays open until the first tap.
        toggle(ivToggle, expandedView);
    }

    public void toggle(final ImageView ivToggle, final LinearLayout expandedView) {
        ivToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding shows the up arrow, and collapsing shows the down arrow and sets GONE,
                // so the expanded view takes no layout space.
                if (!isExpanded) {
                    ivToggle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.circle_arrow_up));
                    expandedView.setVisibility(VISIBLE);
                } else {
                    ivToggle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.circle_arrow_down));
                    expandedView.setVisibility(GONE);
                }
                isExpanded = !isExpanded;
            }
        });
    }

    // Builds the airflow and system mode cells.
    public List<MeasurementValue> populateCapacityAirValues() {
        List<MeasurementValue> measurementValues= new ArrayList<>();

        // Airflow is the only editable cell here: taps go to "onAirflowTapped", its empty text is
        // the enter label, and its unit label follows the user's airflow unit.
        measurementValueAirFlow = new MeasurementValue(context);
        measurementValueAirFlow.initMeasurementValues("airflow",
                context.getString(R.string.lbl_airflow),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("airflow")),
                null,
                false,
                "onAirflowTapped",
                isLLIReceiverMode
        );
        measurementValueAirFlow.setInitialEmptyValue(context.getString(R.string.lbl_enter));
        measurementValueAirFlow.setEditable(true);
        measurementValueAirFlow.setContainerIndex(currentNumbering);

        measurementValueSystemMode = new MeasurementValue(context);
        measurementValueSystemMode.initMeasurementValues("systemMode",
                context.getString(R.string.lbl_system_mode),
                "",
                context.getString(R.string.system_mode_cool),
                false,
                "onSystemModeTapped",
                isLLIReceiverMode
        );
        // System mode starts as cool: raw_value carries the cool label while the shown and empty
        // text use the system-mode cool string.
        measurementValueSystemMode.raw_value = context.getString(R.string.lbl_cool);

        measurementValueSystemMode.setInitialEmptyValue(context.getString(R.string.system_mode_cool));
        measurementValueSystemMode.setContainerIndex(currentNumbering);

        // Insertion order fixes grid position, with airflow in the left column and system mode in
        // the right.
        measurementValues.add(measurementValueAirFlow);
        measurementValues.add(measurementValueSystemMode);

        return measurementValues;
    }

    public List<MeasurementValue> populateCapacityValues() {
        List<MeasurementValue> capacityValues = new ArrayList<>();

        // Shows "-" by default with the enter-CFM hint; as the only row in its list it is drawn
        // without a bottom border.
        measurementValueCapacity = new MeasurementValue(context);
        measurementValueCapacity.initMeasurementValuesMV("capacity",
                context.getString(R.string.lbl_capacity),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("capacity")),
                "-",
                context.getString(R.string.enter_CFM),
                true,
                isLLIReceiverMode
        );
        measurementValueCapacity.setContainerIndex(currentNumbering);
        measurementValueCapacity.setBorderBottom(false);
        capacityValues.add(measurementValueCapacity);

        return capacityValues;
    }

    public String getJSONValue() {
        // Exports the joined list under "capacity" and "air", so cell order in the JSON follows
        // getMeasurementValues.
        String jsonString = MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "capacity", "air", activity.getCalculations());
        return jsonString;
    }

    public void setDataForContainer(HashMap<String, Object> measurementsContainer) {
        // Each cell looks up its own name in the archive map; a cell with no entry is left
        // untouched.
        List<MeasurementValue> measurementValues = getMeasurementValues();
        for (MeasurementValue mv : measurementValues) {
            String name = mv.getName();
            JSONObject containerData = (JSONObject) measurementsContainer.get(name);
            if (containerData != null) {
                try {
                    String unit = containerData.getString("unit");
                    // A stored "-1" means no value: the cell keeps its current value, but unit and
                    // serial are still applied.
                    if (!containerData.getString("value").equals("-1")) {
                        String value = activity.getCalculations().archiveConvertUnitsValue(name, containerData.getString("value"), containerData.getString("unit"), this.name);
                        mv.setValue(value);
                    }
                    mv.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));
                    String serialNumber = ((JSONObject) containerData.get("tool")).getString("serialNumber");
                    // Keeps the last four characters, e.g. "AB123456" becomes "3456"; a shorter
                    // serial is kept whole because the start index is clamped at 0.
                    mv.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public void calculateMeasurements() {
        // Uses the MeasurementsAir container's values; only runs when exactly one such container exists.
        List<MeasurementContainerAbstract> allContainers = activity.getMeasurementsSideTab().get_arrContainers();
        int size = allContainers.size();
        MeasurementsAir measurementsAir = null;
        int counter = 0;
        // Counts every MeasurementsAir and keeps the last one seen, which is the only one when
        // counter ends at 1.
        for (int j = 0; j < size; j++) {
            if(allContainers.get(j) instanceof MeasurementsAir) {
                measurementsAir = (MeasurementsAir) allContainers.get(j);
                counter++;
            }
        }

        boolean isAirFlowValid = false;
        // With no air container or with several, calculateCapacity is not called.
        if(counter == 1) {
            // Airflow counts as valid only when this container's airflow text and the air
            // container's measurementValueRdb and measurementValueSdb texts are all numeric.
            if((Util.isValueNumeric(measurementValueAirFlow.value) && Util.isValueNumeric(measurementsAir.measurementValueRdb.value) && Util.isValueNumeric(measurementsAir.measurementValueSdb.value)))
                isAirFlowValid = true;
            // This local map shadows the field: it carries only the five readings copied from the
            // air container, while the field maps with this container's own values go in as the
            // first two arguments.
            HashMap<String, Float> calculations_values = new HashMap<>();
            calculations_values.put("sdb",  measurementsAir.calculations_values.get("sdb"));
            calculations_values.put("rdb",  measurementsAir.calculations_values.get("rdb"));
            calculations_values.put("rrh",  measurementsAir.calculations_values.get("rrh"));
            calculations_values.put("sEnthalpy",  measurementsAir.calculations_values.get("sEnthalpy"));
            calculations_values.put("rEnthalpy",  measurementsAir.calculations_values.get("rEnthalpy"));
            activity.getCalculations().calculateCapacity(this.calculations_values, this.calculations_ValuesRangeChecked, calculations_values, this.currentNumbering, isAirFlowValid);
        }
    }


    public String convertUnitsValue(String key, String value) {
        // Converts against this container's numeric map.
        return activity.getCalculations().convertUnitsValue(calculations_values, key, value);
    }

    public boolean validateMeasurement(String value, String from)
    {
        // In receiver mode every entry is treated as valid and the banner is left as it is.
        if(isLLIReceiverMode){
            return false;
        }
        Float
          min_airflow = MIN_AIRFLOW,
          max_airflow = MAX_AIRFLOW;

        // Example in the default unit: "0.5" is below 1 and "100000" is above 99999, so both are
        // invalid, while "" is never invalid; any other value must parse as a float.
        boolean isInvalidMeasurement = false;

        String errorMessage = context.getResources().getString(R.string.capacity_error_msg),
                userAirflowUnit = activity.userUnits.get("airflow");

        // Only m3h and l/s, in any letter case, get converted bounds; any other unit, or none,
        // uses 1 and 99999 directly.
        if(userAirflowUnit != null) {
            if(userAirflowUnit.equalsIgnoreCase("m3h") || userAirflowUnit.equalsIgnoreCase("l/s")) {
                min_airflow = Float.parseFloat(convertUnitsValue("airflow", String.valueOf(MIN_AIRFLOW)));
                max_airflow = Float.parseFloat(convertUnitsValue("airflow", String.valueOf(MAX_AIRFLOW)));
            }
        }

        // Bounds are cut to whole numbers for the message, e.g. a converted bound of 1.7 shows as
        // 1.
        errorMessage = String.format(errorMessage, min_airflow.intValue(), max_airflow.intValue());
        txtErrorMessage.setText(errorMessage);

        // True when a non-empty value lies outside the allowed range.
        if (!value.equals("") && (Float.parseFloat(value) < min_airflow || Float.parseFloat(value) > max_airflow))
            isInvalidMeasurement = true;

        // Only a "DIDCHANGE" call shows the banner, in black for a valid entry and red for an
        // invalid one; any other caller hides it, but the result is still returned.
        if(from.equals("DIDCHANGE")) {
            llErrorMessage.setVisibility(View.VISIBLE);
            txtErrorMessage.setTextColor(activity.getResources().getColor(R.color.k_black));
            if(isInvalidMeasurement)
                txtErrorMessage.setTextColor(activity.getResources().getColor(R.color.red));
        }
        else
            llErrorMessage.setVisibility(View.GONE);

        return isInvalidMeasurement;
    }

    public void validateActionButtonsState(){}
}
