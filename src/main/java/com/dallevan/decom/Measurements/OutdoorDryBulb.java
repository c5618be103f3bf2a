/*
 * Shows a single outdoor dry bulb temperature cell, keyed "oddb", as one container on the
 * measurements screen, and links it to the activity's shared calculations object. The constructor
 * seeds the container's numeric map with the "oddb" key. It then calls init, which inflates the
 * layout, builds the one-cell list, writes the container's position text, attaches the adapter and
 * applies any tool stored under this container's name. Afterwards, updateValue and
 * convertUnitsValue pass this container's own maps to the shared calculations object, getJSONValue
 * saves the cell, and setDataForContainer restores it from an archive keyed by cell name. The
 * activity field has to be set before init runs, because building the cell reads the activity's
 * units and calculations.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutdoorDryBulb extends RelativeLayout implements MeasurementContainerAbstract {
    /**
     * Key used to look up stored tools, and the container name written into the JSON and passed to
     * archive unit conversion.
     */
    String name = "outdoor_dry_bulb";
    String LOG_TAG = "OutdoorDryBulb";
    List<MeasurementValue> measurementValues;

    int currentNumbering;
    int totalNumbering;

    Context context;
    MeasurementsViewActivity activity;

    MeasurementCalculations calculations;

    /**
     * Numeric values per cell key for this container only; updateValue and convertUnitsValue hand
     * this map to the shared calculations object.
     */
    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;

    public OutdoorDryBulb(Context context, MeasurementsViewActivity activity,
                          int currentNumbering, int totalNumbering) {
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;

        this.context = context;
        this.activity = activity;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The map returned by setRawValues is the one kept, not the empty one passed in; init
        // comes after this because it needs activity.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"oddb"});

        init();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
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
    public void updateValue(String key, String raw_value) {
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, key,
                raw_value);
    }

    private void init() {
        View view = inflate(getContext(), R.layout.outdoordrybulb, this);

        TextView numbering_policy = (TextView) view.findViewById(R.id.outdoor_dry_bulb_numbering);
        RecyclerView recyclerView = view.findViewById(R.id.outdoor_dry_bulb_recycler_view);

        measurementValues = populateOutdoorDryBulb();

        // The position shown is one-based: with currentNumbering 0 and totalNumbering 3, the
        // format receives 1 and 3.
        numbering_policy.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT,
                currentNumbering + 1, totalNumbering));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        RecyclerView.Adapter adapter = new MeasurementAdapter(measurementValues, context);

        adapter.setHasStableIds(true);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        // Runs last because it changes the cells in measurementValues, which is only filled above.
        setStoredToolsForContainer();
    }

    public List<MeasurementValue> populateOutdoorDryBulb() {
        List<MeasurementValue> data = new ArrayList<>();

        MeasurementValue model = new MeasurementValue(context);
        model.initMeasurementValues(
                "oddb",
                context.getString(R.string.lbl_outdoor_dry_bulb),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                context.getString(R.string.lbl_enter),
                true,
                "onODDBTapped");
        // Tags the cell with this container's zero-based index, the same number that appears on
        // screen as currentNumbering + 1.
        model.setContainerIndex(currentNumbering);

        data.add(model);

        return data;
    }

    @Override
    public String getJSONValue() {
        return MeasurementAdapter.createJSONWithCellData(measurementValues, name,
                "refrigerant", activity.getCalculations());
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> containerJSONCellValues) {
        for (MeasurementValue measurementValue : measurementValues) {
            String cellName = measurementValue.getName();
            // Archive entries are looked up by cell name, here "oddb"; with no entry, the cell is
            // left unchanged.
            JSONObject jsonObject = (JSONObject) containerJSONCellValues.get(cellName);
            if (jsonObject != null) {
                try {
                    String unit = jsonObject.getString("unit");
                    String value = activity.getCalculations().archiveConvertUnitsValue(cellName,
                            jsonObject.getString("value"), unit, name);

                    measurementValue.setValue(value);
                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));

                    JSONObject tool = (JSONObject) jsonObject.get("tool");
                    String serial_number = tool.getString("serialNumber");

                    // Keeps only the last four characters: "SN0012345" becomes "2345", while a
                    // shorter serial such as "12" stays whole because the start index is clamped
                    // to 0.
                    serial_number = serial_number.substring(Math.max(serial_number.length() - 4, 0));

                    measurementValue.setSerialNumber(serial_number);
                } catch (JSONException ex) {
                    // A missing or mistyped key stops this cell partway, so any value or unit set
                    // before the failing read stays set, and the error is only logged.
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {
        // no derived values for this container
    }

    @Override
    public String convertUnitsValue(String cellName, String valueToConvert) {
        return activity.getCalculations().convertUnitsValue(
                calculations_values, cellName, valueToConvert);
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

    private void setStoredToolsForContainer() {
        List<String> containerStoredUnitsAndTools =
                (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(name);

        if (containerStoredUnitsAndTools == null)
            return;

        for (int i = 0; i < containerStoredUnitsAndTools.size(); i++) {
            String tool = containerStoredUnitsAndTools.get(i);
            // Each entry is split on underscores and its second part is taken as the tool name, so
            // "1_ABC" gives "ABC"; every entry sets all cells, so with several entries the last
            // one wins.
            String[] toolComponent = tool.split("_");

            String toolName = toolComponent[1];

            for (MeasurementValue measurementValue : measurementValues) {
                measurementValue.setPrevSelection(toolName);
            }
        }
    }
}
