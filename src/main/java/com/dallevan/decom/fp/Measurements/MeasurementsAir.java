/*
 * Builds and drives one air measurement card on the measurements screen: it inflates a layout with
 * three lists of cells, namely five return cells, five supply cells and one delta cell, and wires
 * buttons for live hold, trending, resize and collapse. Readings come in through updateValue and
 * go to the activity's calculations object, which works on two maps this card owns, while
 * calculateMeasurements feeds those maps back into the air calculation unless the card is held.
 * The constructor must set the context, activity, numbering and receiver flag before init runs,
 * because the populate methods read all of them. Archive data is written by getJSONValue and
 * restored by setDataForContainer, and tool serials saved earlier are re-applied from the side tab
 * under a key built from name and getInnerNumbering.
 */
package com.dallevan.decom.fp.Measurements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.Trending.charts.OldTrending.MeasurementsTrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.MeasurementTypeOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsAir extends LinearLayout implements  MeasurementContainerAbstract {
    /**
     * Key prefix for this card's saved tools and the name passed to archive unit conversion;
     * changing it through setName changes both.
     */
    String name = "measurements_air";
    /**
     * Both flags start true, so the first tap on the collapse toggle collapses the card and the
     * first tap on resize shrinks it.
     */
    boolean isExpanded = true;
    boolean areAllMeasurementsVisible = true;
    String LOG_TAG = MeasurementsAir.class.getSimpleName();

    /**
     * Hold state set only by this card's own live hold button; holdContainer never changes it.
     */
    Boolean isContainerHold = false;
    int currentNumbering, totalNumbering;
    Integer innerNumbering;
    Context context;
    MeasurementsViewActivity activity;

    TrendingViewFragment trendingViewFragment = null;

    /**
     * Every cell built by the populate methods is registered here under its name, for 11 entries
     * in total.
     */
    HashMap<String, MeasurementValue> innerValues = new HashMap<>();

    List<MeasurementValue> returnAirValues, supplyAirValues,deltaValues;
    MeasurementValue measurementValueRdb, measurementValueSdb;
    RecyclerView.Adapter returnAirAdapter, supplyAirAdapter,deltaAdapter;

    /**
     * Maps kept by the activity's calculations object: calculations_values holds the numeric
     * inputs under the keys seeded in the constructor, and the range-checked map holds strings
     * such as delta and the systemMode copied from a Capacity card.
     */
    HashMap<String, String> calculations_ValuesRangeChecked;
    HashMap<String, Float> calculations_values;

    private Boolean isLLIReceiverMode = false;


    ImageView liveHoldBtn;
    Button trendingBtn;

    public MeasurementsAir(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, Integer innerNumbering, boolean isLLIReceiverMode) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.innerNumbering = innerNumbering;

        this.context = context;
        this.activity = activity;

        this.isLLIReceiverMode = isLLIReceiverMode;

        calculations_values = new HashMap<String, Float>();

        calculations_ValuesRangeChecked = new HashMap<String, String>();

        // The map returned by setRawValues replaces the empty map created above, and the same
        // happens for the range-checked map on the next call, so the calculations object decides
        // the starting contents.
        calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[]{"rdb","sdb","rwb","swb","rrh","srh","rdp","sdp","rEnthalpy","sEnthalpy"});

        calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[]{"delta"});

        init();
    }

    /**
     * Refreshes the button states before each reading is handed on, so the enabled look follows
     * tool connections as soon as data starts to flow.
     */
    public void updateValue(String name, String value) {
        validateActionButtonsState();
        this.activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, value);
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        List<MeasurementValue> condenserValues = new ArrayList<>();

        condenserValues.addAll(returnAirValues);
        condenserValues.addAll(supplyAirValues);
        condenserValues.addAll(deltaValues);

        return condenserValues;
    }

    public Integer getInnerNumbering() {
        // A card created without inner numbering counts as number 1, so its storage key becomes
        // measurements_air_1.
        return innerNumbering == null ? 1 : innerNumbering;
    }

    private void init(){
        // Attaches the inflated layout to this view, so all the lookups below find children of
        // this card.
        View container = inflate(getContext(), R.layout.measurements_air, MeasurementsAir.this);
        ImageView toggle =  container.findViewById(R.id.iv_toggle_container);
        LinearLayout measuremnentAirExpandedView = (LinearLayout) container.findViewById(R.id.masurements_air_expanded_view);

        RecyclerView recyclerViewReturnAir = (RecyclerView) container.findViewById(R.id.return_air_recycler_view);
        RecyclerView recyclerViewSupplyAir = (RecyclerView) container.findViewById(R.id.supply_air_recycler_view);
        RecyclerView recyclerViewDeltaAir = (RecyclerView) container.findViewById(R.id.delta_recycler_view);

        LinearLayout returnAirFull = (LinearLayout) container.findViewById(R.id.connect_tool_return_air_full_container);
        TextView returnAirSmall = (TextView) container.findViewById(R.id.connect_tool_return_air_small_container);
        LinearLayout supplyAirFull = (LinearLayout) container.findViewById(R.id.connect_tool_supply_air_full_container);
        TextView supplyAirSmall = (TextView) container.findViewById(R.id.connect_tool_supply_air_small_container);
        LinearLayout recycleViewContainer = (LinearLayout) container.findViewById(R.id.recycle_views_container);

        liveHoldBtn = container.findViewById(R.id.measurement_air_live_hold_btn_container);
        trendingBtn = container.findViewById(R.id.trending_btn);
        Button resizeBtn = container.findViewById(R.id.resize_btn);

        // init value cells
        returnAirValues = populateReturnAirValues();
        supplyAirValues = populateSupplyAirValues();
        deltaValues = populateDeltaValue();


        TextView title = container.findViewById(R.id.measurements_air_title);
        // Without inner numbering the title keeps the text from the layout.
        if(innerNumbering != null){
            title.setText(context.getResources().getString(R.string.measurement_title) + " " + innerNumbering);
        }

        recyclerViewReturnAir.setLayoutManager(new LinearLayoutManager(getContext()));
        returnAirAdapter = new MeasurementAdapter (returnAirValues, context);
        returnAirAdapter.setHasStableIds(true);

        // Nested scrolling is turned off on each list, so the lists scroll with the page around
        // them and not on their own.
        recyclerViewReturnAir.setNestedScrollingEnabled(false);
        recyclerViewReturnAir.setAdapter(returnAirAdapter);


        recyclerViewSupplyAir.setLayoutManager(new LinearLayoutManager(getContext()));
        supplyAirAdapter = new MeasurementAdapter (supplyAirValues, context);
        supplyAirAdapter.setHasStableIds(true);
        recyclerViewSupplyAir.setNestedScrollingEnabled(false);
        recyclerViewSupplyAir.setAdapter(supplyAirAdapter);

        recyclerViewDeltaAir.setLayoutManager(new LinearLayoutManager(getContext()));
        deltaAdapter = new MeasurementAdapter (deltaValues, context);
        recyclerViewDeltaAir.setNestedScrollingEnabled(false);
        recyclerViewDeltaAir.setAdapter(deltaAdapter);

        // In receiver mode the live hold button only looks disabled; its listener still runs but
        // returns at once.
        if(activity.getIsLiveLookInReceiverMode()){
            liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.disable_btn));
            liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
        }


        liveHoldBtn.setOnClickListener((View view) -> {
            if(this.activity.getIsLiveLookInReceiverMode()) {
                return;
            }

            // Each tap flips the hold. Holding freezes every cell, and releasing restores the
            // normal look only while a tool is connected; otherwise the button is disabled, so it
            // cannot be pressed again until validateActionButtonsState enables it.
            isContainerHold = !isContainerHold;

            if(isContainerHold){
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
                holdMeasurementAirContainer(true);
            }else{
                if(hasConnectedTools()){
                    liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                    liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                } else {
                    liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.disable_btn));
                    liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32_disable));
                    liveHoldBtn.setEnabled(false);
                }

                // Cells without a connected tool are emptied before the hold is lifted, so a stale
                // frozen value does not stay on screen.
                cleanCellWithoutTool();
                holdMeasurementAirContainer(false);
            }
        });

        trendingBtn.setOnClickListener((View view) -> {
            if(this.activity.getIsLiveLookInReceiverMode()) {
                return;
            }

            Resources res = getResources();
            // The fragment is built once and cached, so later taps reopen the same fragment with
            // the cell list and graph options captured on the first tap.
            if (trendingViewFragment == null) {
                MeasurementsTrendingViewFragment fragment = new MeasurementsTrendingViewFragment();
                fragment.setTitle(context.getString(R.string.measurement_title));
                fragment.setSubtitle(innerNumbering != null ? String.valueOf(innerNumbering) : null);
                fragment.setMeasurementValues(getMeasurementValues());
                fragment.setMeasurementsTypesList(getMeasurementsTypesToGraph());
                fragment.setContainerIndex(currentNumbering);
                fragment.setType("air");

                fragment.setLabelOne(res.getString(R.string.legend_return), res.getColor(R.color.live_measurements_red_cell));
                fragment.setLabelTwo(res.getString(R.string.legend_supply), res.getColor(R.color.live_measurements_blue_cell));
                trendingViewFragment = fragment;
            }

            // The isAdded check stops the same dialog being shown twice; the cast needs the
            // context passed to the constructor to be a MeasurementsViewActivity.
            if (!trendingViewFragment.isAdded())
                trendingViewFragment.show(((MeasurementsViewActivity) context).getSupportFragmentManager(), "trendingView");

        });

        toggle(toggle, measuremnentAirExpandedView);
        resizeButton(resizeBtn, returnAirFull, returnAirSmall, supplyAirFull, supplyAirSmall, recycleViewContainer);

        // Receiver mode also disables resizing, but only after the click listener has been set, so
        // the listener stays attached to a disabled button.
        if(isLLIReceiverMode){
            resizeBtn.setEnabled(false);
            resizeBtn.setBackground(ContextCompat.getDrawable(context,R.drawable.disable_btn));
            resizeBtn.setTextColor(context.getResources().getColor(R.color.gray_1));
        }

        // Runs last, after the cells and adapters exist, because it changes cells through
        // updateCell.
        setStoredToolsForContainer();
    }

    /**
     * With a connected tool outside receiver mode, both buttons are enabled unless the card is
     * held, and a held card keeps its hold look. Otherwise trending is always disabled, and live
     * hold is disabled unless the card is held outside receiver mode, so a held card without tools
     * can still be released.
     */
    public void validateActionButtonsState() {
        if(this.hasConnectedTools() && !isLLIReceiverMode) {
            if (!isContainerHold) {
                liveHoldBtn.setEnabled(true);
                trendingBtn.setEnabled(true);
                liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
                liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32));
                trendingBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
                trendingBtn.setTextColor(context.getResources().getColor(R.color.k_black));
            }
        } else {
            if(!isContainerHold || isLLIReceiverMode) {
                liveHoldBtn.setEnabled(false);
                liveHoldBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.disable_btn));
                liveHoldBtn.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_32_disable));
            }
            trendingBtn.setEnabled(false);
            trendingBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
            trendingBtn.setTextColor(context.getResources().getColor(R.color.gray_1));
        }
    }


    /**
     * In receiver mode the loop returns true at the first cell, and the list always has 11.
     * Otherwise it is true when any cell has a hearted tool or a legacy tool. getMeasurementValues
     * builds a new list on each pass.
     */
    public boolean hasConnectedTools() {
        for (int i = 0; i < getMeasurementValues().size(); i++) {
            MeasurementValue measurementValue = getMeasurementValues().get(i);
            if(isLLIReceiverMode){
                return true;
            } else {
                if((measurementValue.getTool() != null && measurementValue.getTool().getIsHearted()) || measurementValue.getLegacyTool() != null){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the toggle's listener only; each tap switches between the up arrow with the body
     * visible and the down arrow with the body gone.
     */
    public void toggle(ImageView toggle, LinearLayout measuremnentAirExpandedView){
        toggle.setOnClickListener((View view) -> {
            if (!isExpanded) {
                // expand
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                measuremnentAirExpandedView.setVisibility(VISIBLE);
            } else {
                // collapsed
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                measuremnentAirExpandedView.setVisibility(GONE);
            }

            isExpanded =! isExpanded;
        });
    }

    public void resizeButton (Button resizeBtn, LinearLayout returnAirFull, TextView returnAirSmall,
                              LinearLayout supplyAirFull, TextView supplyAirSmall, LinearLayout recycleViewContainer){
        // Switches between small summary views at a 69 dp container height and the full views at
        // 350 dp. The dp value becomes pixels through the display density: at density 2.0 that
        // gives 138 and 700 pixels, and the cast drops any fraction.
        resizeBtn.setOnClickListener((View view) -> {
            int px = 0;
            if (areAllMeasurementsVisible) {
                resizeBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.blue_selected_btn));
                resizeBtn.setTextColor(context.getResources().getColor(R.color.blue_2));

                returnAirFull.setVisibility(GONE);
                returnAirSmall.setVisibility(VISIBLE);
                supplyAirFull.setVisibility(GONE);
                supplyAirSmall.setVisibility(VISIBLE);
                px = 69;
            } else {
                resizeBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.measurement_btn));
                resizeBtn.setTextColor(context.getResources().getColor(R.color.k_black));

                returnAirFull.setVisibility(VISIBLE);
                returnAirSmall.setVisibility(GONE);
                supplyAirFull.setVisibility(VISIBLE);
                supplyAirSmall.setVisibility(GONE);
                px = 350;
            }

            areAllMeasurementsVisible = !areAllMeasurementsVisible;


            int dp = px;// Height is in dp.
            int pixel = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    getResources().getDisplayMetrics()
            );
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    pixel
                    );
            recycleViewContainer.setLayoutParams(layoutParams);
        });
    }

    /**
     * Builds the five cells shown under the first list in a fixed order: rdb, rwb, rrh, rdp and
     * rEnthalpy. Only rdb may link a tool. The temperature unit comes from the activity's user
     * units; the order of this list is the order in the archive and in getMeasurementValues.
     */
    public List<MeasurementValue> populateReturnAirValues(){
        List<MeasurementValue> measurements = new ArrayList<>();

        measurementValueRdb = new MeasurementValue(context);
        measurementValueRdb.initMeasurementValues("rdb", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
        measurementValueRdb.setContainerIndex(currentNumbering);
        measurementValueRdb.setCanLinkTool(true);
        innerValues.put(measurementValueRdb.getName(), measurementValueRdb);

        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.initMeasurementValues("rwb", context.getString(R.string.lbl_wet_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
        measurementValue.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue.getName(), measurementValue);

        MeasurementValue measurementValue2 = new MeasurementValue(context);
        measurementValue2.initMeasurementValues("rrh",context.getString(R.string.lbl_relative_humidity),"%",null,false, isLLIReceiverMode);
        measurementValue2.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue2.getName(), measurementValue2);

        MeasurementValue measurementValue3 = new MeasurementValue(context);
        measurementValue3.initMeasurementValues("rdp", context.getString(R.string.lbl_dew_point), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),false, isLLIReceiverMode);
        measurementValue3.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue3.getName(), measurementValue3);

        MeasurementValue measurementValue4 = new MeasurementValue(context);

        // Enthalpy uses the BTU_lbm label only when the capacity unit is BTU and falls back to
        // kj_kg when no units are set; a non-empty unit map must contain a capacity entry, or
        // equals is called on null.
        if (!activity.userUnits.isEmpty() && activity.userUnits.get("capacity").equals("BTU")){
            measurementValue4.initMeasurementValues("rEnthalpy",context.getString(R.string.lbl_enthalpy),activity.getCalculations().getUnitLabel("BTU_lbm"),null,false, isLLIReceiverMode);
        } else {
            measurementValue4.initMeasurementValues("rEnthalpy",context.getString(R.string.lbl_enthalpy),activity.getCalculations().getUnitLabel("kj_kg"),null,false, isLLIReceiverMode);
        }

        measurementValue4.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue4.getName(), measurementValue4);

        measurements.add(measurementValueRdb);
        measurements.add(measurementValue);
        measurements.add(measurementValue2);
        measurements.add(measurementValue3);
        measurements.add(measurementValue4);

        return  measurements;
    }
    /**
     * Mirrors populateReturnAirValues for the second list, with the cell names sdb, swb, srh, sdp
     * and sEnthalpy, and with sdb as the only cell that may link a tool.
     */
    public List<MeasurementValue> populateSupplyAirValues(){
        List<MeasurementValue> measurements = new ArrayList<>();

        measurementValueSdb = new MeasurementValue(context);
        measurementValueSdb.initMeasurementValues("sdb", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
        measurementValueSdb.setContainerIndex(currentNumbering);
        measurementValueSdb.setCanLinkTool(true);
        innerValues.put(measurementValueSdb.getName(), measurementValueSdb);

        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.initMeasurementValues("swb", context.getString(R.string.lbl_wet_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
        measurementValue.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue.getName(), measurementValue);

        MeasurementValue measurementValue2 = new MeasurementValue(context);
        measurementValue2.initMeasurementValues("srh",context.getString(R.string.lbl_relative_humidity),"%",null,false, isLLIReceiverMode);
        measurementValue2.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue2.getName(), measurementValue2);

        MeasurementValue measurementValue3 = new MeasurementValue(context);
        measurementValue3.initMeasurementValues("sdp",context.getString(R.string.lbl_dew_point),activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),false, isLLIReceiverMode);
        measurementValue3.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue3.getName(), measurementValue3);

        MeasurementValue measurementValue4 = new MeasurementValue(context);

        // The same unit rule as for rEnthalpy: BTU_lbm only when the capacity unit is BTU.
        if (!activity.userUnits.isEmpty() && activity.userUnits.get("capacity").equals("BTU")){
            measurementValue4.initMeasurementValues("sEnthalpy",context.getString(R.string.lbl_enthalpy),activity.getCalculations().getUnitLabel("BTU_lbm"),null,false, isLLIReceiverMode);
        } else {
            measurementValue4.initMeasurementValues("sEnthalpy",context.getString(R.string.lbl_enthalpy),activity.getCalculations().getUnitLabel("kj_kg"),null,false, isLLIReceiverMode);
        }

        measurementValue4.setContainerIndex(currentNumbering);
        innerValues.put(measurementValue4.getName(), measurementValue4);

        measurements.add(measurementValueSdb);
        measurements.add(measurementValue);
        measurements.add(measurementValue2);
        measurements.add(measurementValue3);
        measurements.add(measurementValue4);

        return  measurements;
    }

    /**
     * Builds the single delta cell, whose value comes from the calculations object and not from a
     * tool, since no tool linking is set on it.
     */
    public List<MeasurementValue> populateDeltaValue(){
        List<MeasurementValue> measurements = new ArrayList<>();


        MeasurementValue measurementValueDelta = new MeasurementValue(context);
        measurementValueDelta.initMeasurementValues("delta", context.getString(R.string.lbl_delta_t), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), isLLIReceiverMode);
        measurementValueDelta.setContainerIndex(currentNumbering);
        innerValues.put(measurementValueDelta.getName(), measurementValueDelta);

        measurements.add(measurementValueDelta);


        return measurements;
    }

    /**
     * Checks all 11 cells, the delta cell included, and empties each one with no connected tool;
     * cells with a tool keep their value.
     */
    public void cleanCellWithoutTool() {
        for (int i = 0; i < this.getMeasurementValues().size(); i++) {
            MeasurementValue measurementValue = getMeasurementValues().get(i);
            if(measurementValue.getConnectedTool() == null) {
                measurementValue.resetMeasurementEmpty();
            }
        }
    }

    /**
     * Sets the same hold flag on every cell in all three lists, then tells each adapter to rebind
     * so the lists redraw with the new state.
     */
    public void holdMeasurementAirContainer(Boolean isHold){
        for(int i = 0; i < returnAirValues.size(); i++){
            MeasurementValue mValue = returnAirValues.get(i);
            mValue.setHold(isHold);
        }

        for(int i = 0; i < supplyAirValues.size(); i++){
            MeasurementValue mValue = supplyAirValues.get(i);
            mValue.setHold(isHold);

        }

        for(int i = 0; i < deltaValues.size(); i++){
            MeasurementValue mValue = deltaValues.get(i);
            mValue.setHold(isHold);

        }

        returnAirAdapter.notifyDataSetChanged();
        supplyAirAdapter.notifyDataSetChanged();
        deltaAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only when this card is not held by its own button and has a tool. It changes the button
     * look and the cells but leaves isContainerHold unchanged, so a card the user held stays held
     * when the hold is released here.
     */
    public void holdContainer(Boolean isHold) {
        if(!isContainerHold && this.hasConnectedTools()) {
            if (isHold) {
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
                holdMeasurementAirContainer(true);
            } else {
                liveHoldBtn.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                liveHoldBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                holdMeasurementAirContainer(false);
            }
        }
    }

    /**
     * Sets preview mode on the return and supply cells only; the delta cell and its adapter are
     * left unchanged.
     */
    public void hideSerialNumberOnCollapsedContainer(Boolean isPreview) {
        for(int i = 0; i < returnAirValues.size(); i++){
            MeasurementValue _m = returnAirValues.get(i);
            _m.setIsPreview(isPreview);

        }
        returnAirAdapter.notifyDataSetChanged();

        for(int i = 0; i < supplyAirValues.size(); i++){
            MeasurementValue _m = supplyAirValues.get(i);
            _m.setIsPreview(isPreview);
        }

        supplyAirAdapter.notifyDataSetChanged();
    }

    /*
         Archives save
     */
    @Override
    public String getJSONValue() {
         // Serialises all 11 cells in getMeasurementValues order, tagged measurements and air,
         // using the calculations object for the values.
         String JSON =  MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "measurements", "air", activity.getCalculations());
         return JSON;
     }

    @Override
    public void setDataForContainer(HashMap<String, Object> valuesJson) {
        // Each cell looks up its own entry by name, and cells with no entry keep their current
        // state; an entry that is not a JSONObject would fail the cast.
        for(MeasurementValue _m : getMeasurementValues()){
            String name = _m.getName();
            JSONObject valueJson = (JSONObject) valuesJson.get(name);
            if (valueJson != null) {

                try {
                    String unit = valueJson.getString("unit");
                    // A value containing null anywhere is not converted and leaves the shown value
                    // as it was, but the stored string is still saved as the raw value below.
                    if((!valueJson.getString("value").equals("null")) && (!valueJson.getString("value").contains("null"))){
                        String convertValue = activity.getCalculations().archiveConvertUnitsValue(name, valueJson.getString("value"), unit, this.name);
                        _m.setValue(convertValue);
                    }// check if null
                    _m.setRaw_value(valueJson.getString("value"));
                    _m.setUnit(activity.getCalculations().getUnitLabelOnArchive(unit));

                    // A missing tool object throws a JSONException, which is logged, while the
                    // value, raw value and unit set above are kept.
                    JSONObject objTool = (JSONObject) valueJson.get("tool");
                    String serialNumber = objTool.getString("serialNumber");
                    // Keeps the last four characters, so ABC123456 becomes 3456, while a serial
                    // shorter than four characters is kept whole because the start index is
                    // clamped at 0.
                    _m.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));

                } catch (JSONException err) {
                    Log.e(LOG_TAG, err.getMessage());
                }
            }
        }
    }

    @Override
    public void calculateMeasurements() {
        // A held card skips the calculation, so its computed values stay frozen along with its
        // cells.
        if(isContainerHold){
            return;
        }
        // Copies systemMode from the first Capacity card in the side tab. If there is none,
        // whatever systemMode was there before stays in the map.
        List<MeasurementContainerAbstract> measurementValues = activity.getMeasurementsSideTab().get_arrContainers();

        for(int i =0; i < measurementValues.size(); i++){
            if(measurementValues.get(i) instanceof Capacity){
                Capacity measurementCondenser = (Capacity) measurementValues.get(i);

                calculations_ValuesRangeChecked.put("systemMode", measurementCondenser.getCalculations_ValuesRangeChecked().get("systemMode"));
                break;
            }
        }

        activity.getCalculations().calculateMeasurementsMeasurementAir(calculations_values, calculations_ValuesRangeChecked, currentNumbering);
    }


    /**
     * Six graph options for the trending fragment, each pairing a key with a display label, in the
     * order they are listed.
     */
    public ArrayList<MeasurementTypeOption> getMeasurementsTypesToGraph() {
        ArrayList<MeasurementTypeOption> measurementsTypesToGraph = new ArrayList<MeasurementTypeOption>();
        measurementsTypesToGraph.add(new MeasurementTypeOption("dry_bulb", context.getString(R.string.lbl_dry_bulb)));
        measurementsTypesToGraph.add(new MeasurementTypeOption("relative_humidity", context.getString(R.string.lbl_short_relative_humidity)));
        measurementsTypesToGraph.add(new MeasurementTypeOption("enthalpy", context.getString(R.string.lbl_enthalpy)));
        measurementsTypesToGraph.add(new MeasurementTypeOption("wet_bulb", context.getString(R.string.lbl_wet_bulb)));
        measurementsTypesToGraph.add(new MeasurementTypeOption("dew_point", context.getString(R.string.lbl_dew_point)));
        measurementsTypesToGraph.add(new MeasurementTypeOption("delta", context.getString(R.string.graph_delta_temperature)));

        return measurementsTypesToGraph;
    }

    @Override
    public String convertUnitsValue(String name, String value) {
        // Converts through calculations_values, so the result can depend on the readings this card
        // already holds.
        return activity.getCalculations().convertUnitsValue(calculations_values, name, value);
    }

    /**
     * Re-applies tool serials saved for this card. The lookup key is name plus inner numbering,
     * such as measurements_air_2, and only the return and supply cells are considered.
     */
    public void setStoredToolsForContainer() {
        List<MeasurementValue> mValues = new ArrayList<>();
        mValues.addAll(returnAirValues);
        mValues.addAll(supplyAirValues);

        List<String> storedTools = (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(String.format("%s_%d", name, getInnerNumbering()));

        if(storedTools == null) {
            return;
        }

        for (int i = 0; i < storedTools.size(); i++) {
            // Each entry is a flag and a serial joined by an underscore, for example 1_ABC, which
            // is wireless with serial ABC. An entry without an underscore would make data[1] fail,
            // and a serial that contains an underscore is cut at its first one.
            String[] data = storedTools.get(i).split("_");

            boolean isWireless = data[0].equals("1");
            String serialNumber = data[1];

            for(int j = 0; j < mValues.size(); j++) {
                MeasurementValue mValue = mValues.get(j);
                // Wireless serials go to every cell whose name starts with s and the other serials
                // to all the rest. Each matching cell gets each serial of its kind, so the last
                // entry of that kind in the list wins.
                String name = mValue.getName().substring(0, 1);

                if(name.equals("s") && isWireless) {
                    mValue.setPrevSelection(serialNumber);
                    mValue.updateCell();
                } else if(!name.equals("s") && !isWireless) {
                    mValue.setPrevSelection(serialNumber);
                    mValue.updateCell();
                }
            }
        }

    }
    // getters and setters


    public HashMap<String, String> getCalculations_ValuesRangeChecked() {
        // Returns the map itself, not a copy; changes made by a caller reach the calculations of
        // this card.
        return calculations_ValuesRangeChecked;
    }

    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    public List<MeasurementValue> getDeltaValues() {
        return deltaValues;
    }

    public String getName() {
        return name;
    }

    public List<MeasurementValue> getReturnAirValues() {
        return returnAirValues;
    }

    public List<MeasurementValue> getSupplyAirValues() {
        return supplyAirValues;
    }

    public TrendingViewFragment getTrendingViewFragment() {
        return trendingViewFragment;
    }

    /**
     * Reports only the hold set by this card's own button, not a hold applied through
     * holdContainer.
     */
    public Boolean isContainerHold() {
        return isContainerHold;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setting this to null makes the next trending tap build a new fragment with fresh values and
     * options.
     */
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }
}
