/*
 * Builds a collapsible Android panel with two pressure cells, p1 and p2, side by side in a
 * two-column grid, and one delta cell below, each list shown by its own MeasurementAdapter. The
 * constructor registers the raw-value and range-checked maps with the activity's calculations
 * object, then init inflates the layout, creates the cells in the user's manometer unit and
 * restores stored tool links. Readings arrive through updateValue into those maps, which
 * calculateMeasurements and convertUnitsValue hand back to the calculations object. A live/hold
 * button toggles hold on all three cells, and its look follows whether any cell has a tool.
 * setDataForContainer loads archived values and recomputes delta from them.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Manometer extends RelativeLayout implements MeasurementContainerAbstract {

    /**
     * Own enabled flag, cleared by setEnabled(false); while false, validateActionButtonsState
     * leaves the hold button alone.
     */
    private boolean isEnabled = true;
    /**
     * True while the hold button is pressed; validateActionButtonsState then skips restyling so
     * the blue selected look is kept.
     */
    private boolean isContainerHold = false;
    /**
     * Serves as the getName result, the unit-conversion context for archived values, and the
     * prefix of the stored-tools key, for example "manometer_1".
     */
    String name = "manometer";

    boolean isExpanded = true;

    String LOG_TAG = "Manometer";
    MeasurementsViewActivity activity;

    List<MeasurementValue> measurementValues;
    List<MeasurementValue> deltaPressureValues;

    TextView tvManometerTitle;

    ImageView ivLiveHold;

    /**
     * Replaced in init by the format for the user's manometer unit before any cell is created,
     * because each cell copies it at creation.
     */
    String decimalFormat = "%.2f";

    /**
     * Range-checked strings, registered for the key "delta" in the constructor and filled through
     * the activity's calculations object.
     */
    HashMap<String, String> calculations_ValuesRangeChecked;
    /**
     * Float readings registered for the keys p1 and p2; setDataForContainer reads both back to
     * compute delta.
     */
    HashMap<String, Float> calculations_values;

    /**
     * Container index stamped on every cell and passed to calculateMeasurementsManometer.
     */
    int currentNumbering;
    int totalNumbering;

    Context context;

    /**
     * Nullable: null leaves the layout's default title and makes getInnerNumbering report 1.
     */
    Integer innerNumbering;

    private Boolean isLLIReceiverMode = false;

    /**
     * Runs no init, so the activity, the maps, the cell lists and ivLiveHold stay null; members
     * that use them need the five-argument constructor.
     */
    public Manometer(Context context) {
        super(context);
    }
    public Manometer(Context context, int currentNumbering, int totalNumbering, Integer innerNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.innerNumbering = innerNumbering;
        this.context = context;
        // The context must be a MeasurementsViewActivity, otherwise this cast throws
        // ClassCastException.
        this.activity = (MeasurementsViewActivity) context;
        this.isLLIReceiverMode = isLLIReceiverMode;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The maps returned by the calculations object replace the empty ones and are the
        // instances every later call uses.
        calculations_values = activity.getCalculations().setRawValues(calculations_values, new String[]{"p1", "p2"});
        calculations_ValuesRangeChecked = activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"delta"});


        // Must come after activity and the maps are set, since init reads the user units and
        // builds cells from them.
        init();

    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // A fresh list each call, ordered p1, p2, delta; the cell objects themselves are shared,
        // so changes to them reach the panel.
        List<MeasurementValue> values = new ArrayList<>();
        values.addAll(measurementValues);
        values.addAll(deltaPressureValues);
        return values;
    }

    @Override
    public void updateValue(String cellName, String value) {
        // Every incoming reading first re-checks whether the hold button should be enabled, then
        // stores the value in the calculation maps.
        this.validateActionButtonsState();
        activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, cellName, value);
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        // No trending view for this container; the setter below ignores its argument.
        return null;
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
    }

    @Override
    public void validateActionButtonsState() {
        // Only restyles when enabled and not on hold; with no tool in any cell the button is
        // disabled and greyed out.
        if(this.isEnabled && !this.isContainerHold) {
            if(!this.hasConnectedTools()) {
                this.ivLiveHold.setEnabled(false);
                this.setDisabledStyles();
            } else {
                this.ivLiveHold.setEnabled(true);
                this.setEnabledStyles();
            }
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // Stored in this class's field without calling the superclass; re-enabling shows the
        // enabled style even if no tool is linked, until validateActionButtonsState runs.
        this.isEnabled = isEnabled;
        if(!isEnabled) {
            this.setDisabledStyles();
        } else {
            this.setEnabledStyles();
        }
        this.ivLiveHold.setEnabled(isEnabled);
    }

    @Override
    public boolean isEnabled() {
        return this.isEnabled;
    }

    private void setDisabledStyles() {
        this.ivLiveHold.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.disable_btn, null) );
        this.ivLiveHold.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32_disable, null) );
    }

    private void setEnabledStyles() {
        this.ivLiveHold.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.measurement_btn, null) );
        this.ivLiveHold.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32, null) );
    }

    private void setHoldSelectedStyles() {
        this.ivLiveHold.setBackground( ResourcesCompat.getDrawable(getResources(), R.drawable.blue_selected_btn, null) );
        this.ivLiveHold.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_selected_pause_32, null) );
    }

    @Override
    public Integer getInnerNumbering() {
        return this.innerNumbering == null ? 1 : this.innerNumbering;
    }

    private void init() {
        // Attaches the manometer layout to this view, so the lookups below search this panel's
        // children.
        View v = inflate(getContext(), R.layout.manometer_container, this);

        RecyclerView rvManometerRefrigerant = v.findViewById(R.id.manometer_refrigerant_container_recycler_view);
        RecyclerView rvManometerAdapter = v.findViewById(R.id.manometer_container_recycler_view);

        ImageView ivToggle = v.findViewById(R.id.iv_toggle_container);
        LinearLayout expandedContainer = v.findViewById(R.id.manometer_expanded_view);

        this.ivLiveHold = v.findViewById(R.id.manometer_btn_live_hold);
        this.tvManometerTitle = v.findViewById(R.id.manometer_container_title);


        // A number is appended only when one was given, for example the title string plus " 2".
        if(this.innerNumbering != null)
        {
            String title = this.context.getResources().getString(R.string.manometer_container_title) + " " + this.innerNumbering;
            this.tvManometerTitle.setText(title);
        }


        // Two columns put p1 and p2 side by side; delta gets a single-column list below.
        rvManometerRefrigerant.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Must precede the populate calls, since they copy decimalFormat into each cell.
        this.setDecimalFormatValue(activity.getUserUnits().get("manometer"));
        this.measurementValues = populateManometerRefrigerantValues();
        this.deltaPressureValues = populateDeltaPressureValues();

        MeasurementAdapter recyclerViewDataAdapter = new MeasurementAdapter(this.measurementValues, context);
        rvManometerRefrigerant.setNestedScrollingEnabled(false);
        rvManometerRefrigerant.setAdapter(recyclerViewDataAdapter);

        rvManometerAdapter.setLayoutManager(new LinearLayoutManager(getContext()));
        MeasurementAdapter lpAdapter = new MeasurementAdapter(this.deltaPressureValues, context);
        rvManometerAdapter.setNestedScrollingEnabled(false);
        rvManometerAdapter.setAdapter(lpAdapter);

        // First press sets hold and the blue style; second press clears it, restyles by tool
        // presence and empties cells with no connected tool; either way, every cell then gets the
        // new hold flag. On release with no tool, the button is disabled and stays so until
        // setEnabled or validateActionButtonsState re-enables it.
        ivLiveHold.setOnClickListener(view -> {
            isContainerHold = !isContainerHold;
            if(isContainerHold) {
                setHoldSelectedStyles();
            } else {
                if(hasConnectedTools()) {
                    setEnabledStyles();
                } else {
                    ivLiveHold.setEnabled(false);
                    setDisabledStyles();
                }
                cleanCellWithoutTool();
            }

            holdManometerContainer(isContainerHold);
        });

        toggle(ivToggle, expandedContainer);
        this.setStoredToolsForContainer();
    }

    public void toggle(ImageView ivToggle, LinearLayout expandedContainer)
    {
        // isExpanded starts true, so the first tap hides the expanded part and shows the down
        // arrow; the flag flips after each tap.
        ivToggle.setOnClickListener(view -> {
            if(!isExpanded)
            {
                ivToggle.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null) );
                expandedContainer.setVisibility(VISIBLE);
            }
            else
            {
                ivToggle.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_down, null) );
                expandedContainer.setVisibility(GONE);
            }
            isExpanded = !isExpanded;
        });

    }

    public void holdManometerContainer(Boolean hold)
    {
        // Applies the same flag to the pressure cells and the delta cell.
        for(int i=0; i<measurementValues.size(); i++) {
            measurementValues.get(i).setHold(hold);
        }

        for(int i=0; i<deltaPressureValues.size(); i++)
        {
            deltaPressureValues.get(i).setHold(hold);
        }
    }

    public void setDecimalFormatValue(String unit) {
        // Only cells that later receive decimalFormat pick up the change; existing cells keep
        // their own format.
        this.decimalFormat = this.activity.getCalculations().getDecimalFormatByManometerUnit(unit);
    }

    public List<MeasurementValue> populateManometerRefrigerantValues() {
        List<MeasurementValue> manometerPressureValues = new ArrayList<>();

        MeasurementValue p1 = new MeasurementValue(context);
        // p1 and p2 share the unit label of the user's manometer unit and are both marked as able
        // to link a tool.
        p1.initMeasurementValues("p1",
                context.getString(R.string.lbl_p1),
                activity.getCalculations().getUnitLabel(this.activity.userUnits.get("manometer")),
                isLLIReceiverMode
        );
        p1.setDecimalFormat(this.decimalFormat);
        p1.setContainerIndex(this.currentNumbering);
        p1.setCanLinkTool(true);

        MeasurementValue p2 = new MeasurementValue(context);
        p2.initMeasurementValues("p2",
                context.getString(R.string.lbl_p2),
                activity.getCalculations().getUnitLabel(this.activity.userUnits.get("manometer")),
                isLLIReceiverMode
        );
        p2.setDecimalFormat(this.decimalFormat);
        p2.setContainerIndex(this.currentNumbering);
        p2.setCanLinkTool(true);

        manometerPressureValues.add(p1);
        manometerPressureValues.add(p2);

        return manometerPressureValues;
    }



    public List<MeasurementValue> populateDeltaPressureValues() {
        List<MeasurementValue> deltaPressureValues = new ArrayList<>();

        MeasurementValue deltaPressure = new MeasurementValue(context);
        // Delta uses the longer initializer, a custom background and no tool-link flag, unlike p1
        // and p2.
        deltaPressure.initMeasurementValues("delta",
                context.getString(R.string.lbl_delta_p),
                activity.getCalculations().getUnitLabel(this.activity.userUnits.get("manometer")),
                "-",
                true,
                isLLIReceiverMode
        );
        deltaPressure.setDecimalFormat(this.decimalFormat);
        deltaPressure.setCustomBackgroundCell();
        deltaPressure.setContainerIndex(this.currentNumbering);
        deltaPressureValues.add(deltaPressure);

        return deltaPressureValues;
    }

    @Override
    public String getJSONValue() {
        // Serializes all three cells under the "manometer" and "refrigerant" labels.
        return MeasurementAdapter.createJSONWithCellData(this.getMeasurementValues(), "manometer", "refrigerant", activity.getCalculations());
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> containerData) {
        boolean isAllValues = true;
        // containerData maps each cell name to a JSONObject holding "unit", "value" and
        // "tool"."serialNumber"; cells with no entry are left unchanged.
        for (MeasurementValue measurementValue : this.getMeasurementValues()) {
            String elementName = measurementValue.getName();
            JSONObject jsonObject = (JSONObject) containerData.get(elementName);

            if (jsonObject != null) {
                try {
                    String unit = jsonObject.getString("unit");
                    // A value of "null", or one containing it, is skipped, but the unit and serial
                    // below are still applied.
                    if(!jsonObject.getString("value").equals("null") && !jsonObject.getString("value").contains("null") )
                    {
                        // The archived unit sets the format first; updateValue feeds the raw value
                        // into the maps used for delta, while the cell shows the converted value.
                        this.setDecimalFormatValue(unit);
                        this.updateValue(elementName, jsonObject.getString("value"));
                        String auxValue = activity.getCalculations().archiveConvertUnitsValue(elementName, jsonObject.getString("value"), jsonObject.getString("unit"), this.name);
                        measurementValue.setValue(auxValue);

                        // One non-numeric converted value prevents the delta recalculation below;
                        // cells with no value loaded do not.
                        if (!Util.isValueNumeric(auxValue)) {
                            isAllValues = false;
                        }
                    }

                    measurementValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));
                    measurementValue.setDecimalFormat(this.decimalFormat);

                    // Keeps the last four characters, so "AB123456" becomes "3456", and a shorter
                    // serial is kept whole; a missing key throws JSONException, which is logged
                    // while the loop continues with the next cell.
                    String serialNumber = ((JSONObject) jsonObject.get("tool")).getString("serialNumber");
                    measurementValue.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        if (isAllValues) {
            Float p1 = this.calculations_values.get("p1");
            Float p2 = this.calculations_values.get("p2");

            // Delta comes from the stored p1 and p2 converted to the user's current manometer
            // unit; Locale.US keeps a dot as the decimal separator on any device.
            String deltaValue = String.format(Locale.US, this.decimalFormat, this.activity.getCalculations().deltaFormulaConvertedUnits(p1, p2, false, this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("manometer"))));
            this.deltaPressureValues.get(0).setValue(deltaValue);
        }
    }


    /**
     * In LLI receiver mode this returns true on the first cell; otherwise any cell with a hearted
     * tool or a legacy tool counts.
     */
    public boolean hasConnectedTools() {
        int aux_size = this.getMeasurementValues().size();

        for(int i=0; i<aux_size; i++)
        {
            MeasurementValue measurementValue = this.getMeasurementValues().get(i);

            if( this.isLLIReceiverMode)
                return true;

            if( (measurementValue.getTool() != null && measurementValue.getTool().getIsHearted()) || measurementValue.getLegacyTool() != null )
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Uses getConnectedTool, a different check from hasConnectedTools, and resets each cell whose
     * result is null, delta included.
     */
    public void cleanCellWithoutTool()
    {
        int aux_size = this.getMeasurementValues().size();

        for(int i=0; i<aux_size; i++)
        {
            MeasurementValue measurementValue = this.getMeasurementValues().get(i);

            if( measurementValue.getConnectedTool() == null)
            {
                measurementValue.resetMeasurementEmpty();
            }
        }
    }


    @Override
    public void calculateMeasurements() {
        // Passes the delta cell's own decimal format and the user's current manometer unit.
        this.activity.getCalculations().calculateMeasurementsManometer(this.calculations_values, this.calculations_ValuesRangeChecked, this.currentNumbering, this.deltaPressureValues.get(0).getDecimalFormat(), activity.getUserUnits().get("manometer"));
    }

    @Override
    public String convertUnitsValue(String elementName, String value) {
        return activity.getCalculations().convertUnitsValue(this.calculations_values, elementName, value);
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return this.calculations_values;
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return this.calculations_ValuesRangeChecked;
    }

    /**
     * Restores the previously stored tools of this container to its p1 and p2 cells
     */
    private void setStoredToolsForContainer() {
        // For example inner number 2 gives "manometer_2"; a null inner number gives "manometer_1".
        String idKey = String.format(Locale.US,"%s_%d", this.name, this.getInnerNumbering());
        List<String> availableTools = activity.getMeasurementsSideTab().getStoredTools().get(idKey);
        if (availableTools == null) {
            return;
        }

        // Stored entries look like [side of the tool]_[last four digits of serial number]
        for (int i = 0; i < availableTools.size(); i++) {
            String serialNumber = availableTools.get(i);
            // Each entry needs an underscore, otherwise idParts[1] throws; for example "1_4821"
            // preselects tool 4821 on p1 and "2_0917" preselects tool 0917 on p2.
            String[] idParts = serialNumber.split("_");
            boolean isLowSide = idParts[0].equals("1"); // side "1" goes to p1, any other to p2
            String lastFourSerialNumber = idParts[1];

            for (MeasurementValue measurementValue : this.measurementValues) {
                if( measurementValue.name.equals("p1") && isLowSide) {
                    measurementValue.setPrevSelection(lastFourSerialNumber);
                    measurementValue.updateCell();
                }
                if( measurementValue.name.equals("p2") && !isLowSide) {
                    measurementValue.setPrevSelection(lastFourSerialNumber);
                    measurementValue.updateCell();
                }
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }
}
