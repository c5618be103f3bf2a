/*
 * Shows one refrigerant measurement container as a custom layout: a two-column grid of ten
 * measurement cells and a four-cell calibration grid for temperature offset adjustment on tools of
 * index 1. The constructor seeds the shared calculation maps from the activity's calculations
 * object, then init inflates the layout, builds the cells, applies tools stored for this container
 * and wires the hold, trending, calibration and collapse controls. Incoming readings go through
 * updateValue into the maps and the calibration cells. calculateMeasurements copies inputs from
 * sibling containers before delegating to the calculations object. isContainerHold freezes the
 * cells and stops recalculation, and LLI receiver mode disables the action buttons.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.MeasurementsTrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.MeasurementTypeOption;
import com.dallevan.decom.fp.util.Util;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsRefrigerant extends RelativeLayout implements MeasurementContainerAbstract{
    Context context;
    MeasurementsViewActivity activity;
    /**
     * Used as the prefix of the stored-tools key ("measurements_refrigerant_<n>") and passed to
     * archive unit conversion.
     */
    String name = "measurements_refrigerant";
    /**
     * Starts true, so the first tap on the toggle collapses the expanded view.
     */
    boolean isExpanded = true;
    /**
     * Container index given to every cell, to the trending fragment and to the refrigerant
     * calculation.
     */
    int currentNumbering;
    int totalNumbering;
    Button trendingBtn;
    /**
     * Backs the main grid adapter; holds the ten cells built by populateRefrigerantValues, in
     * display order.
     */
    List<MeasurementValue> measurementValues;
    /**
     * Backs the calibration grid adapter; holds the four cells built by populateCalibrationValues.
     */
    List<MeasurementValue> calibrationValues;
    /**
     * Direct references to cells in the two lists, so methods can reach a cell by role without
     * searching by name.
     */
    MeasurementValue measurementValueSlp;
    MeasurementValue measurementValueLlp;
    MeasurementValue measurementValueSlt;
    MeasurementValue measurementValueLlt;
    MeasurementValue measurementValueRt;
    MeasurementValue measurementValueSltLiveCalibrated;
    MeasurementValue measurementValueLltLiveCalibrated;
    MeasurementValue measurementValueSltLiveDirect;
    MeasurementValue measurementValueLltLiveDirect;
    RecyclerView.Adapter measurementRefrigerantAdapter;
    RecyclerView.Adapter calibrationAdapter;
    /**
     * May be null: then the title gets no suffix and getInnerNumbering reports 1.
     */
    Integer innerNumbering;
    ImageButton liveHoldBtn;
    private  Button calibrationButton;
    private  TextView calibrationRangeMessage;
    /**
     * Flipped by the live/hold button; while true, calculateMeasurements and cleanCalculatedCells
     * return without calculating.
     */
    Boolean isContainerHold = false;
    Boolean isCalibrationExpanded = false;

    TrendingViewFragment trendingViewFragment;
    /**
     * Numeric inputs and results keyed by short cell names; the sibling-container inputs copied in
     * calculateMeasurements are stored here too.
     */
    HashMap<String, Float> calculations_values;
    /**
     * Text-valued inputs such as systemMode, meteringDevice and tshTable, plus the range-checked
     * saturation and superheat/subcooling keys.
     */
    HashMap<String, String> calculations_ValuesRangeChecked;
    /**
     * Unformatted results handed to the refrigerant calculation; asc and ash are pre-set to 0.0 in
     * the constructor.
     */
    HashMap<String, Double> raw_values_noFormat = new HashMap<>();

    public boolean isSMAN4 = false;
    private boolean isSMAN6v1 = false;
    String LOG_TAG = "MeasurementsRefrigerant";

    /**
     * Passed to every main cell; when true, hasConnectedTools reports true and
     * validateActionButtonsState disables the buttons.
     */
    private Boolean isLLIReceiverMode = false;

    public MeasurementsRefrigerant(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, Integer innerNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.activity = activity;
        this.context = context;
        this.innerNumbering = innerNumbering;
        this.isLLIReceiverMode = isLLIReceiverMode;

        calculations_values = new HashMap<>();
        calculations_ValuesRangeChecked = new HashMap<>();
        // The setter returns the map to use, so the field is replaced by its result; the key list
        // names every raw value this container feeds into the calculation.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String [] {"slp","llp", "slt", "llt","ash", "asc", "rt", "tsh", "tsc"});
        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String [] {"llv", "slv", "ash", "asc"});
        this.raw_values_noFormat.put("asc", 0.0);
        this.raw_values_noFormat.put("ash", 0.0);
        // Must run after activity, numbering and mode are assigned, because building the cells
        // reads all of them.
        init();


    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public void updateValue(String name, String value) {
        // Button state is refreshed before each update so tool changes show up as soon as a value
        // arrives.
        validateActionButtonsState();
        // A null value is passed on as an empty string, so the calculations object never receives
        // null here.
        activity.getCalculations().updateValue(this.calculations_values, this.calculations_ValuesRangeChecked, name, (value!=null?value:""));
        // Receives the original value, which may be null; "-1".equals(null) is false, so null is
        // treated like any other value there.
        updateCalibrationValues(name, value);

    }

    @Override
    public Integer getInnerNumbering() {
        // Null maps to 1, which keeps the stored-tools key and the calculation numbering defined
        // for an unnumbered container.
        return innerNumbering == null ? 1 : innerNumbering;
    }

    private void init() {
        View view = inflate(getContext(), R.layout.measurements_refrigerant , this);
        ImageView toggleView = view.findViewById(R.id.iv_toggle_container);
        LinearLayout expandedView = view.findViewById(R.id.refrigerant_expanded_view);
        LinearLayout calibrationView = view.findViewById(R.id.calibration_view);


        trendingBtn = view.findViewById(R.id.trending_btn);
        calibrationButton = view.findViewById(R.id.calibration_btn);
        calibrationRangeMessage = view.findViewById(R.id.calibration_range_message);
        RecyclerView measurementsRecyclerView = view.findViewById(R.id.measurements_refrigerant_recycler_view);
        RecyclerView calibrationRecyclerView = view.findViewById(R.id.calibration_recycler_view);

        // Cells must exist before setStoredToolsForContainer, which walks measurementValues to set
        // previous selections and locks.
        measurementValues = populateRefrigerantValues();
        calibrationValues = populateCalibrationValues();


        setStoredToolsForContainer();

        // Two columns, so consecutive list entries sit side by side: suction cells left, liquid
        // cells right.
        measurementsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        measurementRefrigerantAdapter = new MeasurementAdapter(measurementValues, context);
        // Stable ids let the adapter keep cell views across notifyDataSetChanged calls.
        measurementRefrigerantAdapter.setHasStableIds(true);
        measurementsRecyclerView.setNestedScrollingEnabled(false);
        measurementsRecyclerView.setAdapter(measurementRefrigerantAdapter);

        calibrationRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        calibrationAdapter = new MeasurementAdapter(calibrationValues, context);
        calibrationAdapter.setHasStableIds(true);
        calibrationRecyclerView.setNestedScrollingEnabled(false);
        calibrationRecyclerView.setAdapter(calibrationAdapter);


        liveHoldBtn = view.findViewById(R.id.measurement_refrigerant_live_hold_btn_container);
        TextView title = view.findViewById(R.id.measurements_refrigerant_title);

        if(innerNumbering != null) {
            title.setText(context.getResources().getString(R.string.refrigerant_title) + " " +  innerNumbering);
        }

        // check LLI receiver mode to disable live button
        if (activity.getIsLiveLookInReceiverMode()) {
            // Only the look changes here; the click listener below still checks receiver mode
            // itself and ignores taps.
            liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.disable_btn));
            liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
        }

        // Toggles the user hold; on hold it shows the selected icon and freezes every main cell,
        // and on release it restores the icon according to hasConnectedTools.
        liveHoldBtn.setOnClickListener(v -> {
            if (activity.getIsLiveLookInReceiverMode()) {
                return;
            }
            isContainerHold = !isContainerHold;
            if (isContainerHold) {
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
                holdMeasurementRefrigerantContainer(true);
            } else {

                if (hasConnectedTools() ) {
                    liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                    liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                } else {
                    liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.disable_btn));
                    liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32_disable));
                    // With no connected tool the button is also disabled, so the container cannot
                    // be held again until validateActionButtonsState re-enables it.
                    liveHoldBtn.setEnabled(false);
                }

                // Cells without a connected tool are emptied before unfreezing, so stale held
                // values are not shown as live.
                cleanCellWithoutTool();
                holdMeasurementRefrigerantContainer(false);
            }
        });

        // Wires the collapse arrow over the expanded section; the calibration view has its own
        // button below.
        toggle(toggleView, expandedView);

        trendingBtn.setOnClickListener(v -> {
            if (activity.getIsLiveLookInReceiverMode()) {
                return;
            }

            Resources res = getResources();
            // The fragment is built once and reused on later taps; setTrendingViewFragment can
            // replace it from outside.
            if (trendingViewFragment == null) {
                MeasurementsTrendingViewFragment refrigerantGraphView = new MeasurementsTrendingViewFragment();
                refrigerantGraphView.setTitle(context.getString(R.string.refrigerant_title));
                refrigerantGraphView.setSubtitle(innerNumbering != null ?String.valueOf(innerNumbering):null);
                // Passes the live cell list itself, so the fragment sees later value changes.
                refrigerantGraphView.setMeasurementValues(getMeasurementValues());
                refrigerantGraphView.setMeasurementsTypesList(getMeasurementsTypesToGraph());
                refrigerantGraphView.setContainerIndex(currentNumbering);
                refrigerantGraphView.setType("refrigerant");
                refrigerantGraphView.showOutdoorValue(true);

                refrigerantGraphView.setLabelOne(res.getString(R.string.legend_suction), res.getColor(R.color.live_measurements_blue_cell));
                refrigerantGraphView.setLabelTwo(res.getString(R.string.legend_liquid), res.getColor(R.color.live_measurements_red_cell));

                trendingViewFragment = refrigerantGraphView;
            }
            // Guards against showing the same fragment twice while it is already attached.
            if(!trendingViewFragment.isAdded()) {
                ((MeasurementsTrendingViewFragment) trendingViewFragment).setFragmentShown(true);
                trendingViewFragment.show(((MeasurementsViewActivity)context).getSupportFragmentManager(), "trendingView");
            }
        });

        calibrationButton.setOnClickListener(v -> {

            if (activity.getIsLiveLookInReceiverMode()) {
                return;
            }

            // Flips calibration visibility; validateActionButtonsState only enables this button
            // while the view is collapsed.
            isCalibrationExpanded = !isCalibrationExpanded;

            if (isCalibrationExpanded) {
                calibrationButton.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                calibrationButton.setTextColor(context.getResources().getColor(R.color.blue_2));
                calibrationView.setVisibility(View.VISIBLE);
            } else {
                calibrationButton.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                calibrationButton.setTextColor(context.getResources().getColor(R.color.k_black));
                calibrationView.setVisibility(View.GONE);
            }
        });
    }

        /**
         * For slt or llt with a tool of index 1 (cast to PIPECLAMP), it shows the reading with the
         * tool's calibration offset removed. For example, a cell value of 75.0 with offset 2.0
         * gives a live direct value of "73.0". Non-numeric readings are copied unchanged. The
         * cell's own stored value is used, not the value argument, and cellName must not be null.
         * The calibration grid is refreshed in every case.
         */
        public void updateCalibrationValues(String cellName, String value) {
        if (cellName.equals(measurementValueSlt.name) && !"-1".equals(value)) {
            if (measurementValueSlt.getTool() != null && measurementValueSlt.getTool().getIndex() == 1 ) {
                if (Util.isNumeric(measurementValueSlt.value)) {
                    float currentOffset = ((PIPECLAMP) measurementValueSlt.getTool()).getCalibrationOffset();
                    measurementValueSltLiveDirect.value = String.valueOf(Float.parseFloat(measurementValueSlt.value) - currentOffset);

                } else {
                    measurementValueSltLiveDirect.value = measurementValueSlt.value;
                }

                // The first such reading turns the calibrated cell into an editable prompt; later
                // readings leave any entered text alone.
                if (measurementValueSltLiveCalibrated.getEditable() == false) {
                    measurementValueSltLiveCalibrated.value = getResources().getString(R.string.lbl_enter);
                    measurementValueSltLiveCalibrated.setEditable(true);
                }
            }

        } else if (cellName.equals(measurementValueLlt.name) && !"-1".equals(value)) {
            if (measurementValueLlt.getTool() != null && measurementValueLlt.getTool().getIndex() == 1) {
                if (Util.isNumeric(measurementValueLlt.value)) {
                    float currentOffset = ((PIPECLAMP) measurementValueLlt.getTool()).getCalibrationOffset();
                    measurementValueLltLiveDirect.value = String.valueOf(Float.parseFloat(measurementValueLlt.value) - currentOffset);

                } else {
                    measurementValueLltLiveDirect.value = measurementValueLlt.value;
                }


                if (measurementValueLltLiveCalibrated.getEditable() == false) {
                    measurementValueLltLiveCalibrated.value = getResources().getString(R.string.lbl_enter);
                    measurementValueLltLiveCalibrated.setEditable(true);
                }
            }
        }

        calibrationAdapter.notifyDataSetChanged();
    }

    /**
     * It will enable or disable the live/trending/calibration buttons according to a number of conditions.
     *
     * 1. With no connected tools or in LLI receiver mode, trending and calibration are disabled;
     *    live is disabled as well unless the container is held outside LLI receiver mode.
     * 2. With connected tools outside LLI receiver mode and the container not held, live and trending
     *    are enabled, and calibration is enabled when a temperature cell uses a tool of index 1
     *    and the calibration view is not expanded.
     * 3. With connected tools outside LLI receiver mode and the container held, the buttons are left unchanged.
     */
    @Override
    public void validateActionButtonsState() {

        if ((hasConnectedTools() != true) || isLLIReceiverMode == true) {

            // A held container outside receiver mode keeps its live button enabled so the user can
            // release the hold.
            if (!isContainerHold || isLLIReceiverMode) {
                liveHoldBtn.setEnabled(false);
                liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.disable_btn));
                liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32_disable));

            }

            trendingBtn.setEnabled(false);
            calibrationButton.setEnabled(false);
            trendingBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
            trendingBtn.setTextColor(context.getResources().getColor(R.color.gray_1));
            calibrationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
            calibrationButton.setTextColor(context.getResources().getColor(R.color.gray_1));

        } else if (isContainerHold != true) {

            // This branch only enables calibration, never disables it; while the calibration view
            // is expanded, the button keeps its current state.
            if (((measurementValueLlt.getTool() != null && measurementValueLlt.getTool().getIndex() == 1) || (measurementValueSlt.getTool() != null && measurementValueSlt.getTool().getIndex() == 1)) && ! isCalibrationExpanded) {
                calibrationButton.setEnabled(true);
                calibrationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
                calibrationButton.setTextColor(context.getResources().getColor(R.color.k_black));
            }

            liveHoldBtn.setEnabled(true);
            trendingBtn.setEnabled(true);
            liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32));
            trendingBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            trendingBtn.setTextColor(context.getResources().getColor(R.color.k_black));

        }
    }

    /**
     * The listener reads isExpanded before flipping it, so the arrow and visibility always reflect
     * the state after the tap.
     */
    public void toggle(ImageView toggleView, LinearLayout viewToToggle) {
        toggleView.setOnClickListener(view -> {
            if (!isExpanded) {
                toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                viewToToggle.setVisibility(View.VISIBLE);
            } else {
                toggleView.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                viewToToggle.setVisibility(View.GONE);
            }
            isExpanded = !isExpanded;
        });
    }

    /**
     * Applies the lock type to every main cell except discharge pressure, which keeps its own tool
     * selection.
     */
    public void lockCellToTool(int PROBE_TYPE){

        for (int i=0; i < measurementValues.size(); i++){
            if (measurementValues.get(i).name.equals("dis_pre")){
                continue;
            }
            measurementValues.get(i).setLockToTool(PROBE_TYPE);
        }

    }

    /**
     * Builds all ten cells and keeps role references in the fields. Only the four suction and
     * liquid pressure and temperature cells may link a tool. Saturation and superheat/subcooling
     * cells start with a dash, and the type and discharge cells use named tap handlers with a
     * select placeholder. Unit labels follow the activity's user units, so they reflect the units
     * at construction time.
     */
    public List<MeasurementValue> populateRefrigerantValues() {
        List<MeasurementValue> values = new ArrayList<>();
        measurementValueSlp = new MeasurementValue(context);
        measurementValueSlp.initMeasurementValues("slp", context.getString(R.string.lbl_pressure),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),
                isLLIReceiverMode);
        measurementValueSlp.setContainerIndex(currentNumbering);
        measurementValueSlp.setCanLinkTool(true);


        MeasurementValue measurementValueSlv = new MeasurementValue(context);
        measurementValueSlv.initMeasurementValues("slv", context.getString(R.string.lbl_vapor_saturation),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                isLLIReceiverMode);
        measurementValueSlv.setContainerIndex(currentNumbering);

        measurementValueSlt = new MeasurementValue(context);
        measurementValueSlt.initMeasurementValues("slt", context.getString(R.string.lbl_temperature),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                isLLIReceiverMode);
        measurementValueSlt.setContainerIndex(currentNumbering);
        measurementValueSlt.setCanLinkTool(true);


        MeasurementValue measurementValueAsh = new MeasurementValue(context);
        measurementValueAsh.initMeasurementValues("ash", context.getString(R.string.lbl_actual_superheat),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                isLLIReceiverMode);
        measurementValueAsh.setContainerIndex(currentNumbering);


        measurementValueRt = new MeasurementValue(context);
        measurementValueRt.initMeasurementValues("rt", context.getString(R.string.lbl_refrigerant_type), "", null, true, "onRefrigerantTypeTapped",
                isLLIReceiverMode);
        measurementValueRt.setContainerIndex(currentNumbering);
        measurementValueRt.setInitialEmptyValue(context.getString(R.string.lbl_select));


        measurementValueLlp = new MeasurementValue(context);
        measurementValueLlp.initMeasurementValues("llp", context.getString(R.string.lbl_pressure),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),
                isLLIReceiverMode);
        measurementValueLlp.setContainerIndex(currentNumbering);
        measurementValueLlp.setCanLinkTool(true);

        MeasurementValue measurementValueLlv = new MeasurementValue(context);
        measurementValueLlv.initMeasurementValues("llv", context.getString(R.string.lbl_liquid_saturation),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                isLLIReceiverMode);
        measurementValueLlv.setContainerIndex(currentNumbering);


        measurementValueLlt = new MeasurementValue(context);
        measurementValueLlt.initMeasurementValues("llt", context.getString(R.string.lbl_temperature),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),
                isLLIReceiverMode);
        measurementValueLlt.setContainerIndex(currentNumbering);
        measurementValueLlt.setCanLinkTool(true);


        MeasurementValue measurementValueAsc = new MeasurementValue(context);
        measurementValueAsc.initMeasurementValues("asc", context.getString(R.string.lbl_actual_subcooling),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                isLLIReceiverMode);
        measurementValueAsc.setContainerIndex(currentNumbering);



        MeasurementValue measurementValueDischargePressure = new MeasurementValue(context);
        measurementValueDischargePressure.initMeasurementValues("dis_pre", context.getString(R.string.discharge_pressure),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),
                context.getString(R.string.lbl_select), false, "onDischargePressureTapped", isLLIReceiverMode);
        measurementValueDischargePressure.setContainerIndex(currentNumbering);
        measurementValueDischargePressure.setInitialEmptyValue(context.getString(R.string.lbl_select));

        // Add order is grid order: pressures, temperatures, saturations, superheat/subcooling,
        // then refrigerant type and discharge pressure.
        values.add(measurementValueSlp);
        values.add(measurementValueLlp);

        values.add(measurementValueSlt);
        values.add(measurementValueLlt);

        values.add(measurementValueSlv);
        values.add(measurementValueLlv);

        values.add(measurementValueAsh);
        values.add(measurementValueAsc);

        values.add(measurementValueRt);
        values.add(measurementValueDischargePressure);

        return values;
    }

    /**
     * Builds the calibration cells: calibrated cells have tap handlers for entering a value, and
     * direct cells only display. All four pass false for receiver mode, whatever this container's
     * mode is. The first row holds the calibrated cells and the second the direct cells, with
     * suction on the left.
     */
    public List<MeasurementValue> populateCalibrationValues() {
        List<MeasurementValue> values = new ArrayList<>();

        measurementValueSltLiveCalibrated = new MeasurementValue(context);
        measurementValueSltLiveCalibrated.initMeasurementValues("sltC", context.getString(R.string.calibration_live_calibrated),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                false, "onSLTCalibratedTapped", false);
        measurementValueSltLiveCalibrated.setContainerIndex(currentNumbering);

        measurementValueSltLiveDirect = new MeasurementValue(context);
        measurementValueSltLiveDirect.initMeasurementValues("sltL", context.getString(R.string.calibration_live_direct),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                false);
        measurementValueSltLiveDirect.setContainerIndex(currentNumbering);


        measurementValueLltLiveCalibrated = new MeasurementValue(context);
        measurementValueLltLiveCalibrated.initMeasurementValues("lltC", context.getString(R.string.calibration_live_calibrated),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                false, "onLLTCalibratedTapped", false);
        measurementValueLltLiveCalibrated.setContainerIndex(currentNumbering);

        measurementValueLltLiveDirect = new MeasurementValue(context);
        measurementValueLltLiveDirect.initMeasurementValues("lltL", context.getString(R.string.calibration_live_direct),
                activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), getResources().getString(R.string.dash_sign),
                false);
        measurementValueLltLiveDirect.setContainerIndex(currentNumbering);

        values.add(measurementValueSltLiveCalibrated);
        values.add(measurementValueLltLiveCalibrated);

        values.add(measurementValueSltLiveDirect);
        values.add(measurementValueLltLiveDirect);

        return values;
    }

    /**
     * Only the main cells are frozen; calibration cells keep updating through
     * updateCalibrationValues.
     */
    public void holdMeasurementRefrigerantContainer(Boolean isHold) {
        for (int i=0; i < measurementValues.size(); i++) {
            measurementValues.get(i).setHold(isHold);
        }
        measurementRefrigerantAdapter.notifyDataSetChanged();
    }

    @Override
    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        return calculations_ValuesRangeChecked;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        return measurementValues;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getJSONValue() {
        // Serializes only the main cells under the measurements/refrigerant section; calibration
        // cells are left out.
        return MeasurementAdapter.createJSONWithCellData(measurementValues,
                "measurements","refrigerant", activity.getCalculations()  );

    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return this.trendingViewFragment;
    }

    /**
     * An external hold only acts when the user has not held the container and a tool is connected.
     * isContainerHold is not changed, so calculations keep running and the user's own toggle is
     * unaffected.
     */
    public void holdContainer(Boolean isHold) {
        if (!isContainerHold && hasConnectedTools()) {
            if (isHold) {
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
                holdMeasurementRefrigerantContainer(true);
            } else {
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                holdMeasurementRefrigerantContainer(false);
            }
        }
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> containerData) {
        for(MeasurementValue mValue : measurementValues) {
            String cellName = mValue.getName();

            JSONObject cellData = (JSONObject) containerData.get(cellName);
            if(cellData != null) {
                try {
                    String unit = cellData.getString("unit");

                    // Values that are the text "null" or contain it are skipped, but the unit
                    // label below is still applied.
                    if(!cellData.getString("value").equals("null") && !cellData.getString("value").contains("null")) {
                        String value =  activity.getCalculations().archiveConvertUnitsValue(cellName, cellData.getString("value"), unit, this.name);

                        // A numeric refrigerant type is treated as an index into the activity's
                        // refrigerant list: "3" parses to 3.0, truncates to 3 and becomes that
                        // list entry. A negative number is kept as the numeric text.
                        if((mValue.name.equals("rt")) && Util.isNumeric(value) ) {
                            int index = (int) Float.parseFloat(value);

                            if(index >=  0) {
                                value = activity.getRefrigerantsList().get(index);
                            }
                        }
                        mValue.setValue(value);
                    }
                    mValue.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));

                    JSONObject cellToolData =  (JSONObject) cellData.get("tool");

                    String toolSerialDBEV = cellToolData.getString("serialNumber");
                    // Keeps at most the last four characters: "AB123456" becomes "3456"; Math.max
                    // keeps shorter serials whole.
                    mValue.setSerialNumber(toolSerialDBEV.substring(Math.max(toolSerialDBEV.length() - 4, 0)));

                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

            }
        }
    }

    public void setIsSMAN4(Boolean isSMAN4) {
        this.isSMAN4 = isSMAN4;
    }

    /**
     * Runs the same calculation as calculateMeasurements but without first pulling inputs from
     * sibling containers, so it uses whatever those inputs held last.
     */
    public void cleanCalculatedCells() {

        if (isContainerHold) {
            return;
        }

        activity.getCalculations().calculateMeasurementsRefrigerant(this.calculations_values, this.calculations_ValuesRangeChecked,this.isSMAN4,this.currentNumbering,getInnerNumbering(),this.raw_values_noFormat, this.isSMAN6v1);
    }

    @Override
    public void calculateMeasurements() {

        if (isContainerHold) {
            return;
        }

        // Air values come from the first MeasurementsAir container only, because of the break;
        // missing keys are stored as null.
        List<MeasurementContainerAbstract> containers = this.activity.getMeasurementsSideTab().get_arrContainers();
        int containerSize = containers.size();
        for (int j=0; j < containers.size(); j++) {
            if (containers.get(j) instanceof MeasurementsAir) {
                MeasurementsAir air = (MeasurementsAir) containers.get(j);
                this.calculations_values.put("rwb", air.calculations_values.get("rwb"));
                this.calculations_values.put("sdb", air.calculations_values.get("sdb"));
                this.calculations_values.put("sdp", air.calculations_values.get("sdp"));
                break;
            }
        }

        // No break here, so when several Capacity, OutdoorDryBulb or DiagnosticsRefrigerant
        // containers exist, the last one in the list supplies the value.
        for (int j=0; j < containerSize; j++) {
            if (containers.get(j) instanceof Capacity) {
                Capacity construct = (Capacity) containers.get(j);
                this.calculations_ValuesRangeChecked.put("systemMode", construct.getCalculations_ValuesRangeChecked().get("systemMode"));
            }

            if (containers.get(j) instanceof OutdoorDryBulb) {
                OutdoorDryBulb construct = (OutdoorDryBulb) containers.get(j);
                this.calculations_values.put("oddb", construct.getCalculations_values().get("oddb"));
            }

            if (containers.get(j) instanceof DiagnosticsRefrigerant) {
                DiagnosticsRefrigerant diagnostics = (DiagnosticsRefrigerant) containers.get(j);
                this.calculations_ValuesRangeChecked.put("meteringDevice", diagnostics.calculations_ValuesRangeChecked.get("meteringDevice"));
                this.calculations_ValuesRangeChecked.put("tshTable", diagnostics.calculations_ValuesRangeChecked.get("tshTable"));
            }

        }

        // Skipped entirely while held, so frozen cells are not overwritten with recalculated
        // results.
        activity.getCalculations().calculateMeasurementsRefrigerant(this.calculations_values, this.calculations_ValuesRangeChecked,this.isSMAN4,this.currentNumbering,getInnerNumbering(),this.raw_values_noFormat, this.isSMAN6v1);
    }

    /**
     * In receiver mode it returns true on the first iteration, which means true whenever the list
     * is non-empty. Otherwise it is true when any cell has a hearted tool or a legacy tool.
     */
    public boolean hasConnectedTools() {
        for (int i=0; i<this.getMeasurementValues().size(); i++) {
            MeasurementValue temp = this.getMeasurementValues().get(i);

            if (isLLIReceiverMode == true) {
                return true;
            }

            if ((temp.getTool() != null && temp.getTool().getIsHearted()) || temp.getLegacyTool() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks an entered calibrated value against the matching live direct value. "sltC" selects
     * the suction direct cell, and any other name selects the liquid one. It returns false for
     * empty or placeholder input, non-numeric input or a non-numeric direct value. The range test
     * is strict: with direct 73.0, an entry of 78.9 passes and 79.0 fails.
     */
    public boolean validateMeasurement(String subscription, String range, String emptyMeasurement, String cellName) {
        String direct = "";
        if ( cellName.equals(measurementValueSltLiveCalibrated.name) ) {
            direct = measurementValueSltLiveDirect.value;
        } else {
            direct = measurementValueLltLiveDirect.value;
        }

        // Resets the message color first, so a red warning from an earlier attempt clears on each
        // check.
        calibrationRangeMessage.setTextColor(activity.getResources().getColor(R.color.k_black));

        //validate empty measurement
        if (subscription.equals("") || subscription.equals(emptyMeasurement)) {
            return false;
        }

        //validate if a value is a float
        if (!Util.isNumeric(subscription) || !Util.isNumeric(direct)) {
            return false;
        }

        // the calibrated value must stay within 6 degrees of the live direct value
        if ( (Float.valueOf(subscription) <= (Float.valueOf(direct) - 6))
                || (Float.valueOf(subscription) >= (Float.valueOf(direct) + 6))) {
            // Only the range failure turns the message red; empty or non-numeric input leaves it
            // black.
            calibrationRangeMessage.setTextColor(activity.getResources().getColor(R.color.red));
            return false;
        }

        return true;
    }

    /**
     * Moves the tool offset by the gap between the entered value and the current reading, then
     * persists it. Both branches equal offset + (calibrated - reading) × factor. In °F, a reading
     * of 75 and an entry of 72 with offset 0 give -3. In °C, 24 and 22 give -2 × 1.8 = -3.6.
     * Parsing value assumes it has already passed validateMeasurement.
     */
    public void onDoneAction(String cellName, String value) {
        MeasurementValue cellMeasurements = cellName.equals(this.measurementValueSltLiveCalibrated.name) ? this.measurementValueSlt: this.measurementValueLlt;

        if (!Util.isNumeric(cellMeasurements.value) ) {
            return;
        }

        // The cast assumes the cell's tool is a PIPECLAMP, as it is for tools of index 1 in
        // updateCalibrationValues.
        PIPECLAMP tool = ((PIPECLAMP) cellMeasurements.getTool());
        float calibratedValue = Float.parseFloat(value);
        float subscriptionValue = Float.parseFloat(cellMeasurements.value);
        float offset = tool.getCalibrationOffset();
        // Any temperature unit text without an "f" counts as Celsius.
        boolean isCelsius = !(activity.userUnits.get("temperature").toLowerCase().contains("f"));
        // Scales a Celsius difference by 1.8, the number of Fahrenheit degrees in one Celsius
        // degree, before it is applied to the offset.
        double temperatureUnitsOffset = 1.8;

        if (subscriptionValue > calibratedValue) {
            offset = (float) (offset -( ((subscriptionValue - calibratedValue) * (isCelsius ?  temperatureUnitsOffset : 1)) ));
        } else {
            offset = (float) (offset + ( ( calibratedValue - subscriptionValue ) * (isCelsius ?  temperatureUnitsOffset : 1)));
        }

        tool.setCalibrationOffset(offset);
        onFinishJL3PCCalibration(offset, cellName);
    }

    /**
     * A NaN offset is ignored. Otherwise the offset is saved through the tools manager, keyed by
     * the tool's serial number and device type, and a bridge map with the tool JSON and offset
     * text is built.
     */
    public void onFinishJL3PCCalibration(float offset, String cellName) {
        MeasurementValue cellMeasurements = cellName.equals(this.measurementValueSltLiveCalibrated.name) ? this.measurementValueSlt: this.measurementValueLlt;
        if(!Float.isNaN(offset)) {
            this.activity.getToolsManager().setCalibrationOffset(offset, cellMeasurements.getTool().getSerialNumber(), cellMeasurements.getTool().getDeviceType());

            WritableMap calibrationFinishedMap = Arguments.createMap();
            calibrationFinishedMap.putString("tool",cellMeasurements.getTool().getJSONData() );
            calibrationFinishedMap.putString("offset", String.valueOf(offset));
        }
    }

    /**
     * Lists the five series the trending fragment can plot for this container, in the order handed
     * to it.
     */
    public ArrayList<MeasurementTypeOption> getMeasurementsTypesToGraph() {
        ArrayList<MeasurementTypeOption> types = new ArrayList<>();

        types.add(new MeasurementTypeOption("pressure", context.getString(R.string.lbl_pressure)));
        types.add(new MeasurementTypeOption("temperature", context.getString(R.string.graph_line_temp)));
        types.add(new MeasurementTypeOption("saturation", context.getString(R.string.lbl_saturation)));
        types.add(new MeasurementTypeOption("sh_sc", context.getString(R.string.lbl_superheat)));
        types.add(new MeasurementTypeOption("discharge_pressure", context.getString(R.string.graph_discharge_pressure)));

        return types;
    }

    @Override
    public String convertUnitsValue(String format, String value) {
        // Delegates with this container's value map, so conversions see the current readings.
        return activity.getCalculations().convertUnitsValue(calculations_values, format, value);
    }


    /**
     * Empties each cell that has no connected tool, in both lists. Calibration cells are also made
     * read-only again, undoing the editable prompt set in updateCalibrationValues.
     */
    public void cleanCellWithoutTool() {
        int measurementValueSize = this.getMeasurementValues().size();
        for (int i=0; i<measurementValueSize; i++) {
            MeasurementValue temp = this.getMeasurementValues().get(i);
            if (temp.getConnectedTool() == null) {
                temp.resetMeasurementEmpty();
            }
        }

        int calibrationValuesSize = calibrationValues.size();
        for (int i=0; i<calibrationValuesSize; i++) {
            MeasurementValue calibrationElement = calibrationValues.get(i);
            if (calibrationElement.getConnectedTool()== null) {
                calibrationElement.resetMeasurementEmpty();
                calibrationElement.setEditable(false);
            }
        }
    }

    /**
     * Applies tools remembered for this container, keyed by name and inner number (for example
     * "measurements_refrigerant_1"). Each entry is split on "_": a first part of "1" means suction
     * and anything else means liquid. A first part of "dis" marks discharge pressure, with the
     * tool id in the third part. The product code is the text after the first "-" of the tool id,
     * so each entry needs these parts to avoid an index error. Later entries overwrite earlier
     * ones on the same cell.
     */
    private void setStoredToolsForContainer() {
        List<String>storedToolsForContainer = activity.getMeasurementsSideTab().getStoredTools().get(String.format("%s_%d", this.name, this.getInnerNumbering()));
        if (storedToolsForContainer == null) {
            return;
        }

        for(int i=0; i < storedToolsForContainer.size();i++) {
            String[] storedTools =  storedToolsForContainer.get(i).split("_");
            boolean isSuction =  storedTools[0].equals("1");
            String storedTool =  storedTools[1];
            boolean isDischargePressure =  false;

            if (storedTools[0].equals("dis")) {
                isDischargePressure = true;
                storedTool = storedTools[2];
            }

            for (MeasurementValue value: measurementValues) {
                String product_code =  storedTool.split("-")[1];
                Integer indexTool = activity.getIndexToolByProductCode(product_code);

                // Tools of index 0 preselect on the pressure, temperature and type cells and lock
                // every non-discharge cell: SMAN codes get the legacy lock, other codes get the
                // SIK lock.
                if (indexTool == 0) {
                    //for sman tool we only want to show the tools on slp, llp, slt, llt, and RT
                    if (value.name.equals("slp") || value.name.equals("llp") || value.name.equals("slt") || value.name.equals("llt") || value.name.equals("rt") ) {
                        value.setPrevSelection(storedTool);
                    }


                    if (!value.name.equals("dis_pre") && !isDischargePressure && !product_code.equals("SMAN")) {

                        value.setLockToTool(Constants.LOCK_SIK_SMAN);
                        continue;
                    } if(!value.name.equals("dis_pre") &&  !isDischargePressure) {
                        value.setLockToTool(Constants.LOCK_LEGACY_SMAN);
                        continue;
                    }
                } else if (indexTool == 1) {
                    if (value.name.equals("slt")  && isSuction) {
                        value.setPrevSelection(storedTool);

                    } else if (value.name.equals("llt") &&  !isSuction){
                        value.setPrevSelection(storedTool);
                    }

                    if(!value.name.equals("dis_pre") && !isDischargePressure) {
                        value.setLockToTool(Constants.LOCK_PROBES);
                    }
                } else if (indexTool == 2) {
                    if (value.name.equals("slp")  && isSuction){
                        value.setPrevSelection(storedTool);

                    } else if (value.name.equals("llp") &&  !isSuction && !isDischargePressure){
                        value.setPrevSelection(storedTool);
                    } else if (value.name.equals("dis_pre") &&  isDischargePressure){
                        value.setPrevSelection(storedTool);
                    }

                    if(!value.name.equals("dis_pre") && !isDischargePressure) {
                        value.setLockToTool(Constants.LOCK_PROBES);
                    }
                }
            }
        }
    }

    public MeasurementsViewActivity getActivity() {
        return activity;
    }


    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }

    /**
     * Reports only the user toggle; holdContainer never changes it.
     */
    public Boolean isContainerHold() {
        return isContainerHold;
    }

    public MeasurementValue getMeasurementValueLlp() {
        return measurementValueLlp;
    }

    public MeasurementValue getMeasurementValueLlt() {
        return measurementValueLlt;
    }

    public MeasurementValue getMeasurementValueRt() {
        return measurementValueRt;
    }

    public MeasurementValue getMeasurementValueSlp() {
        return measurementValueSlp;


    }
    public MeasurementValue getMeasurementValueSlt() {
        return measurementValueSlt;
    }


    /**
     * Passed to the refrigerant calculation with isSMAN4 on every run.
     */
    public boolean isSMAN6v1() {
        return isSMAN6v1;
    }

    public void setSMAN6v1(boolean SMAN6v1) {
        isSMAN6v1 = SMAN6v1;
    }



}
