/*
 * Shows one air-measurement card as a LinearLayout with three RecyclerViews: five return-air
 * cells, five supply-air cells and one delta cell, each list backed by a MeasurementAdapter. The
 * constructor seeds two calculation maps through the activity's calculations helper and then calls
 * init, which inflates the layout, builds the cell lists, wires the collapse, live/hold and
 * trending buttons, and re-applies stored tool selections. Most other methods walk the three cell
 * lists, so they rely on init having filled them. The isContainerHold flag is shared by the hold
 * button, holdContainer and calculateMeasurements. calculateMeasurements copies systemMode from
 * the first Capacity container before running the air calculation.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.MeasurementsTrendingViewFragment;
import com.dallevan.decom.Trending.charts.TrendingAdapter.MeasurementTypeOption;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsAir extends LinearLayout implements MeasurementContainerAbstract  {
    /**
     * Used as the prefix of the stored-tools key in setStoredToolsForContainer and passed to
     * archive unit conversion in setDataForContainer.
     */
    String name = "measurements_air";
    String LOG_TAG = "MeasurementsAir";
    Context context;
    RecyclerView.Adapter returnAirAdapter;
    RecyclerView.Adapter supplyAirAdapter;
    RecyclerView.Adapter deltaAdapter;
    /**
     * Toggled by the collapse/expand button; true at start, matching the expanded layout.
     */
    Boolean isContainerExpanded = true;
    /**
     * Set only by the live/hold button; while true, calculateMeasurements does nothing and
     * holdContainer leaves the cells alone.
     */
    Boolean isContainerHold = false;
    Button liveHoldBtn;
    TextView tvAirSubtitle;
    String decimalFormat = Constants.DECIMAL_FORMAT;
    TextView numberingTextView;
    int currentNumbering;
    int totalNumbering;
    /**
     * May be null; getInnerNumbering then reports 1, and init adds no number to the subtitle.
     */
    Integer innerNumbering;
    MeasurementsViewActivity activity;
    /**
     * Raw numeric inputs keyed by cell name (rdb, sdb, …), replaced in the constructor by the map
     * the calculations helper returns.
     */
    HashMap<String, Float> calculations_values;
    /**
     * String inputs keyed by name, seeded with "delta"; calculateMeasurements also writes
     * "systemMode" here.
     */
    HashMap<String, String> calculations_ValuesRangeChecked;
    List<MeasurementValue> deltaValues;
    List<MeasurementValue> supplyAirValues;
    List<MeasurementValue> returnAirValues;
    /**
     * Created lazily on the first trending tap and reused on later taps.
     */
    TrendingViewFragment trendingViewFragment = null;
    /**
     * Every cell built by the populate methods, keyed by its name; the eleven names are distinct,
     * so no entry overwrites another.
     */
    HashMap<String, MeasurementValue> innerValues = new HashMap<String, MeasurementValue>();

    public MeasurementsAir(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, Integer innerNumbering) {
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.innerNumbering = innerNumbering;
        this.context = context;
        this.activity = activity;

        this.calculations_values = new HashMap<String,  Float>();
        this.calculations_ValuesRangeChecked = new HashMap<String, String>();


        //Initiate Calculation Helper with Raw Values
        String[] rawValues = new String[]{"rdb", "sdb", "rwb", "swb", "rrh", "srh", "rdp", "sdp", "rEnthalpy", "sEnthalpy"};
        // setRawValues returns the map to use, so the field is reassigned rather than relying on
        // the map passed in.
        this.calculations_values = this.activity.getCalculations().setRawValues(calculations_values, rawValues);

        //Initiate Calculation Helper with Raw Value Range Checked
        String[] rawValues_RangeChecked = new String[]{"delta"};
        this.calculations_ValuesRangeChecked =  this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, rawValues_RangeChecked);


        // Runs last because the populate methods read activity, context and currentNumbering,
        // which must already be set.
        init();
    }
    @Override
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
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
    public void updateValue(String name, String value) {
        //Update the local Hashmaps
        this.activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, name, value);
    }


    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }
    public TrendingViewFragment getTrendingViewFragment() {
        return this.trendingViewFragment;
    }



    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Builds a new list each call, in display order: return cells, then supply, then delta (5
        // + 5 + 1 = 11 items). The cell objects themselves are shared, not copied.
        List<MeasurementValue> listAll = new ArrayList<>();
        listAll.addAll(returnAirValues);
        listAll.addAll(supplyAirValues);
        listAll.addAll(deltaValues);
        return listAll;
    }
    public List<MeasurementValue> getDeltaValues() {
        return deltaValues;
    }
    public List<MeasurementValue> getReturnAirValues() {
        return returnAirValues;
    }
    public Boolean isContainerHold() {
        return isContainerHold;
    }
    public List<MeasurementValue> getSupplyAirValues() {
        return supplyAirValues;
    }


    @Override
    public Integer getInnerNumbering() {
        // A null inner number counts as 1, so the stored-tools key becomes, for example,
        // "measurements_air_1".
        if (this.innerNumbering == null) {
            return 1;
        }

        return this.innerNumbering;
    }

    private void init() {
        // Inflate layout initially
        View container = inflate(getContext(), R.layout.measurements_air, this);
        this.numberingTextView = container.findViewById(R.id.measurements_air_numbering);
        final RecyclerView returnAirRecyclerView = container.findViewById(R.id.return_air_recycler_view);
        final RecyclerView supplyAirRecyclerView = container.findViewById(R.id.supply_air_recycler_view);
        final RecyclerView deltaRecyclerView = container.findViewById(R.id.delta_recycler_view);

        final LinearLayout recycleViewsContainer = container.findViewById(R.id.recycle_views_container);
        final Button collapseExpandBtn = container.findViewById(R.id.collapse_expand_btn_container);
        final LinearLayout returnFullOnBoarding = container.findViewById(R.id.connect_tool_return_air_full_container);
        final TextView returnSmallOnBoarding = container.findViewById(R.id.connect_tool_return_air_small_container);
        final LinearLayout supplyFullOnBoarding = container.findViewById(R.id.connect_tool_supply_air_full_container);
        final TextView supplySmallOnBoarding = container.findViewById(R.id.connect_tool_supply_air_small_container);



        this.liveHoldBtn = container.findViewById(R.id.measurement_air_live_hold_btn_container);
        Button trendingBtn = container.findViewById(R.id.trending_btn);

        //Initialize Measurements Derivation / Custom Data
        this.tvAirSubtitle = container.findViewById(R.id.measurements_air_subtitle);
        // The subtitle is suffixed only when an inner number was given, e.g. the air subtitle
        // followed by " 2".
        if (this.innerNumbering != null) {
            String subtitleText = this.context.getResources().getString(R.string.measurement_subtitle_air);
            String innerNumberingText = String.valueOf(this.innerNumbering);
            this.tvAirSubtitle.setText(subtitleText + " " + innerNumberingText);
        }

        // The lists must exist before the adapters are built and before setStoredToolsForContainer
        // runs at the end of init.
        returnAirValues = populateReturnAirValues();
        supplyAirValues = populateSupplyAirValues();
        deltaValues = populateDeltaValue();


        // currentNumbering is zero-based, so it is shown plus one; for example, index 0 of 3
        // containers is formatted with 1 and 3.
        this.numberingTextView.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, currentNumbering+1, totalNumbering));

        returnAirRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.returnAirAdapter = new MeasurementAdapter(returnAirValues, context);
        this.returnAirAdapter.setHasStableIds(true);
        // Nested scrolling is disabled so each list does not scroll on its own inside the parent
        // layout.
        returnAirRecyclerView.setNestedScrollingEnabled(false);
        returnAirRecyclerView.setAdapter(returnAirAdapter);

        supplyAirRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.supplyAirAdapter = new MeasurementAdapter(supplyAirValues, context);
        this.supplyAirAdapter.setHasStableIds(true);
        supplyAirRecyclerView.setNestedScrollingEnabled(false);
        supplyAirRecyclerView.setAdapter(supplyAirAdapter);

        deltaRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.deltaAdapter = new MeasurementAdapter(deltaValues, context);
        deltaRecyclerView.setNestedScrollingEnabled(false);
        deltaRecyclerView.setAdapter(deltaAdapter);


        collapseExpandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between states. Collapsing shows the small onboarding views, puts
                // the cells in preview mode and shrinks the lists area to 56dp. Expanding reverses
                // this and uses 280dp.
                int heightDp = 0;
                String collapseExpandText = "";
                if (isContainerExpanded) {
                    collapseExpandText = context.getResources().getString(R.string.expand_text);
                    isContainerExpanded = false;
                    returnFullOnBoarding.setVisibility(GONE);
                    returnSmallOnBoarding.setVisibility(VISIBLE);
                    supplyFullOnBoarding.setVisibility(GONE);
                    supplySmallOnBoarding.setVisibility(VISIBLE);

                    hideSerialNumberOnCollapsedContainer(true);

                    heightDp = 56;
                } else {
                    collapseExpandText = context.getResources().getString(R.string.collapse_text);
                    isContainerExpanded = true;
                    returnFullOnBoarding.setVisibility(VISIBLE);
                    returnSmallOnBoarding.setVisibility(GONE);
                    supplyFullOnBoarding.setVisibility(VISIBLE);
                    supplySmallOnBoarding.setVisibility(GONE);

                    hideSerialNumberOnCollapsedContainer(false);

                    heightDp = 280;
                }
                collapseExpandBtn.setText(collapseExpandText);
                // Converts dp to pixels for this screen's density; at a density of 2.0, 56dp
                // becomes 112px.
                int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());
                // Replaces the container's layout params outright, keeping full width and forcing
                // the new fixed height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixels);
                recycleViewsContainer.setLayoutParams(params);
            }
        });

        this.liveHoldBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hold toggling is ignored while the activity is showing a report.
                if (activity.getIsReport() != null && activity.getIsReport() == true) {
                    return;
                }
                //Check the tool Connection Status
                if (hasConnectedTools() == false && isContainerHold == false) {
                    activity.displayNoConnectedToolsAlert(R.string.alert_no_connected_tools_freeze);
                    return;
                }
                isContainerHold = !isContainerHold;
                if (isContainerHold == true) {
                    // While held, the button shows the "live" label, which names the action the
                    // next tap performs.
                    liveHoldBtn.setText(context.getResources().getString(R.string.measurement_live));
                    holdMeasurementAirContainer(true);
                } else {
                    liveHoldBtn.setText(context.getResources().getString(R.string.measurement_hold));
                    // On resume, cells with no connected tool are emptied before the hold flag is
                    // cleared on the cells.
                    cleanCellWithoutTool(); // WE SHOULD RESET IT ONLY WHEN A TOOL IS NOTCONNECTED ANY MORE
                    holdMeasurementAirContainer(false);
                }
            }
        });

        trendingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.getIsReport() != null && activity.getIsReport() == true) {
                    return;
                }
                // The trending view is also unavailable during report live look-in.
                if (activity.getReportliveLookIn() == true) {
                    return;
                }
                Resources resources = getResources();
                // Title, subtitle, cell list and graph options are captured once, when the
                // fragment is first built. Later taps reuse that instance, so a subtitle change
                // after creation is not passed on.
                if (trendingViewFragment == null) {
                    // Create and show instance for the first time
                    MeasurementsTrendingViewFragment newFragment = new MeasurementsTrendingViewFragment();
                    newFragment.setTitle(context.getString(R.string.measurement_title));

                    // Build the subtitle from the current subtitle value
                    newFragment.setSubtitle(tvAirSubtitle.getText().toString());
                    newFragment.setMeasurementValues(getMeasurementValues());
                    newFragment.setMeasurementsTypesList(getMeasurementsTypesToGraph());
                    newFragment.setContainerIndex(currentNumbering);
                    newFragment.setType("air");

                    newFragment.setLabelOne(resources.getString(R.string.legend_return), resources.getColor(R.color.live_measurements_red_cell));
                    newFragment.setLabelTwo(resources.getString(R.string.legend_supply), resources.getColor(R.color.live_measurements_blue_cell));


                    trendingViewFragment = newFragment;
                }
                // Prevents showing the same fragment twice if it is already added.
                if (trendingViewFragment.isAdded() == false) {
                    // Casts the constructor's context to the activity, so this card must be built
                    // with a MeasurementsViewActivity context.
                    trendingViewFragment.show(((MeasurementsViewActivity) context).getSupportFragmentManager(), "trendingView");
                }
            }
        });

        // Called after the lists and adapters exist, because restoring selections updates the
        // cells.
        setStoredToolsForContainer();
    }


    /**
     * Builds the return cells in display order: dry bulb, wet bulb, relative humidity, dew point,
     * enthalpy. Each cell is tagged with this container's index and registered in innerValues
     * under its name.
     */
    public List<MeasurementValue> populateReturnAirValues () {
        List<MeasurementValue> measurementValues = new ArrayList<>();

        // The dry bulb cell is kept in a field declared further down, while the other cells stay
        // local.
        measurementValueRdb = new MeasurementValue(this.context);
        measurementValueRdb.initMeasurementValues("rdb", this.context.getString(R.string.lbl_dry_bulb), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")));
        measurementValueRdb.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueRdb.name, measurementValueRdb);


        MeasurementValue measurementValueRwb = new MeasurementValue(this.context);
        measurementValueRwb.initMeasurementValues("rwb", this.context.getString(R.string.lbl_wet_bulb), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")));
        measurementValueRwb.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueRwb.name, measurementValueRwb);


        MeasurementValue measurementValueRrh = new MeasurementValue(this.context);
        // Relative humidity always uses "%" whatever the user's units are.
        measurementValueRrh.initMeasurementValues("rrh", this.context.getString(R.string.lbl_relative_humidity), "%", null, false);
        measurementValueRrh.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueRrh.name, measurementValueRrh);

        MeasurementValue measurementValueRdp = new MeasurementValue(this.context);
        measurementValueRdp.initMeasurementValues("rdp", this.context.getString(R.string.lbl_dew_point), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")), false);
        measurementValueRdp.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueRdp.name, measurementValueRdp);

        MeasurementValue measurementValueRenthalpy = new MeasurementValue(this.context);
        String enthalpyUnitLbel = "";
        // Enthalpy uses kJ/kg unless the capacity unit is exactly "BTU". An empty units map also
        // falls back to kJ/kg, because the isEmpty check runs first and short-circuits the lookup.
        if (this.activity.userUnits.isEmpty() || this.activity.userUnits.get("capacity").equals("BTU") == false) {
            enthalpyUnitLbel = this.activity.getCalculations().getUnitLabel("kj_kg");
        } else {
            enthalpyUnitLbel = this.activity.getCalculations().getUnitLabel("BTU_lbm");
        }
        measurementValueRenthalpy.initMeasurementValues("rEnthalpy", this.context.getString(R.string.lbl_enthalpy), enthalpyUnitLbel, null, false);
        measurementValueRenthalpy.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueRenthalpy.name, measurementValueRenthalpy);

        measurementValues.add(measurementValueRdb);
        measurementValues.add(measurementValueRwb);
        measurementValues.add(measurementValueRrh);
        measurementValues.add(measurementValueRdp);
        measurementValues.add(measurementValueRenthalpy);

        return measurementValues;
    }
    /**
     * Dry bulb cells for return and supply, assigned in the populate methods.
     */
    MeasurementValue measurementValueRdb;
    MeasurementValue measurementValueSdb;
    /**
     * Mirrors populateReturnAirValues with s-prefixed names. setStoredToolsForContainer relies on
     * that first letter to route legacy tools to these cells.
     */
    public List<MeasurementValue> populateSupplyAirValues () {
        List<MeasurementValue> measurementValues = new ArrayList<>();

        measurementValueSdb = new MeasurementValue(this.context);
        measurementValueSdb.initMeasurementValues("sdb", this.context.getString(R.string.lbl_dry_bulb), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")));
        measurementValueSdb.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueSdb.name, measurementValueSdb);

        MeasurementValue measurementValueSwb = new MeasurementValue(this.context);
        measurementValueSwb.initMeasurementValues("swb", this.context.getString(R.string.lbl_wet_bulb), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")));
        measurementValueSwb.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueSwb.name, measurementValueSwb);


        MeasurementValue measurementValueSrh = new MeasurementValue(this.context);
        measurementValueSrh.initMeasurementValues("srh", this.context.getString(R.string.lbl_relative_humidity), "%", null, false);
        measurementValueSrh.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueSrh.name, measurementValueSrh);

        MeasurementValue measurementValueSdp = new MeasurementValue(this.context);
        measurementValueSdp.initMeasurementValues("sdp", this.context.getString(R.string.lbl_dew_point), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")), false);
        measurementValueSdp.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueSdp.name, measurementValueSdp);

        MeasurementValue measurementValueSEnthalpy = new MeasurementValue(this.context);
        String enthalpyUnitLbel = "";
        if (this.activity.userUnits.isEmpty() || this.activity.userUnits.get("capacity").equals("BTU") == false) {
            enthalpyUnitLbel = this.activity.getCalculations().getUnitLabel("kj_kg");
        } else {
            enthalpyUnitLbel = this.activity.getCalculations().getUnitLabel("BTU_lbm");
        }
        measurementValueSEnthalpy.initMeasurementValues("sEnthalpy", this.context.getString(R.string.lbl_enthalpy), enthalpyUnitLbel, null, false);
        measurementValueSEnthalpy.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueSEnthalpy.name, measurementValueSEnthalpy);

        measurementValues.add(measurementValueSdb);
        measurementValues.add(measurementValueSwb);
        measurementValues.add(measurementValueSrh);
        measurementValues.add(measurementValueSdp);
        measurementValues.add(measurementValueSEnthalpy);

        return measurementValues;
    }

    /**
     * A single delta cell, using the user's temperature unit label.
     */
    public List<MeasurementValue> populateDeltaValue() {

        List<MeasurementValue> measurementValues = new ArrayList<>();


        MeasurementValue measurementValueDeltaT = new MeasurementValue(this.context);
        measurementValueDeltaT.initMeasurementValues("delta", this.context.getString(R.string.lbl_delta_t), this.activity.getCalculations().getUnitLabel(this.activity.userUnits.get("temperature")));
        measurementValueDeltaT.setContainerIndex(this.currentNumbering);
        this.innerValues.put(measurementValueDeltaT.name, measurementValueDeltaT);
        measurementValues.add(measurementValueDeltaT);

        return measurementValues;
    }






    /**
     * Scans all eleven cells and stops at the first one that has either a hearted tool or any
     * legacy tool.
     */
    public boolean hasConnectedTools() {
        // IF WE HAVE CONNECTED TOOLS OR MOBILE,  RETURN TRUE
        for (int i = 0; i < getMeasurementValues().size(); i++) {
            MeasurementValue measurementValue = getMeasurementValues().get(i);
            if ((measurementValue.getTool() != null && measurementValue.getTool().getIsHearted() == true)
                    || measurementValue.getLegacyTool() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses getConnectedTool, not the getTool check in hasConnectedTools, to decide which cells to
     * reset to empty.
     */
    public void cleanCellWithoutTool() {
        for (int i = 0; i < getMeasurementValues().size(); i++) {
            MeasurementValue measurementValue = getMeasurementValues().get(i);
            if (measurementValue.getConnectedTool() == null) {
                measurementValue.resetMeasurementEmpty();
            }
        }
    }

    /**
     * Applies the same hold flag to every cell in all three lists, then refreshes all three
     * adapters so the rows redraw.
     */
    public void holdMeasurementAirContainer(Boolean holdValue) {

        for (int i = 0; i < returnAirValues.size(); i++) {
            MeasurementValue measurementValue = returnAirValues.get(i);
            measurementValue.setHold(holdValue);
        }

        for (int i = 0; i < supplyAirValues.size(); i++) {
            MeasurementValue measurementValue = supplyAirValues.get(i);
            measurementValue.setHold(holdValue);
        }

        for (int i = 0; i < deltaValues.size(); i++) {
            MeasurementValue measurementValue = deltaValues.get(i);
            measurementValue.setHold(holdValue);
        }
        returnAirAdapter.notifyDataSetChanged();
        supplyAirAdapter.notifyDataSetChanged();
        deltaAdapter.notifyDataSetChanged();
    }


    /**
     * Hold request from outside this card. It is ignored in report mode and applied only when the
     * user has not held this card, so a user-held card keeps its frozen cells and label.
     * isContainerHold itself is not changed here.
     */
    public void holdContainer(Boolean holdValue) {
        if (activity.getIsReport() != null && activity.getIsReport() == true) {
            return;
        }

        //JUST UPDATE IF THE INNER CONTAINER IS NOT HOLD
        if (isContainerHold == false) {
            if (holdValue == true) {
                liveHoldBtn.setText(context.getResources().getString(R.string.measurement_live));
                holdMeasurementAirContainer(true);
            } else {
                liveHoldBtn.setText(context.getResources().getString(R.string.measurement_hold));
                holdMeasurementAirContainer(false);
            }
        }
    }

    /**
     * Sets preview mode on return and supply cells only; the delta cell is left as it is.
     */
    public void hideSerialNumberOnCollapsedContainer(Boolean disabledValue) {
        for (int i = 0; i < returnAirValues.size(); i++) {
            MeasurementValue measurementValue = returnAirValues.get(i);
            measurementValue.setIsPreview(disabledValue);
        }

        returnAirAdapter.notifyDataSetChanged();

        for (int i = 0; i < supplyAirValues.size(); i++) {
            MeasurementValue measurementValue = supplyAirValues.get(i);
            measurementValue.setIsPreview(disabledValue);
        }

        supplyAirAdapter.notifyDataSetChanged();

    }



    /**
     * Serializes every cell through the adapter helper under the "measurements" / "air" keys,
     * using the activity's calculations for units.
     */
    public String getJSONValue() {
        String json = MeasurementAdapter.createJSONWithCellData(getMeasurementValues(), "measurements", "air", this.activity.getCalculations());
        return json;
    }
    /**
     * mapData holds one JSONObject per cell name, with "value", "unit" and a "tool" object
     * carrying "serialNumber"; cells without an entry are skipped.
     */
    public void setDataForContainer(HashMap<String, Object> mapData) {

        for (MeasurementValue measurementValue: getMeasurementValues()) {
            String name = measurementValue.getName();
            JSONObject rowData = (JSONObject)mapData.get(name);
            if (rowData != null) {
                try {
                    String unitBeforeParse =  rowData.getString("unit");
                    // A value containing "null" anywhere is not converted or shown, but the raw
                    // value and unit label are still stored from the row.
                    if (rowData.getString("value").equals("null") == false && rowData.getString("value").contains("null") == false) {
                        String newValue = this.activity.getCalculations().archiveConvertUnitsValue(name, rowData.getString("value"), unitBeforeParse, this.name);
                        measurementValue.setValue(newValue);
                    }
                    measurementValue.setRaw_value(rowData.getString("value"));
                    measurementValue.setUnit(this.activity.getCalculations().getUnitLabelOnArchive(unitBeforeParse));

                    // Keep only the last four characters of the tool serial number
                    JSONObject tool = (JSONObject)rowData.get("tool");
                    String serialNumber = tool.getString("serialNumber");
                    // Keeps the last four characters, e.g. "AB123456" becomes "3456"; Math.max
                    // keeps shorter serials whole instead of using a negative index.
                    serialNumber = serialNumber.substring(Math.max(serialNumber.length() - 4, 0));
                    measurementValue.setSerialNumber(serialNumber);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public void calculateMeasurements() {

        //Do not do any calculation while the container is held
        if (isContainerHold) {
            return;
        }

        // Takes systemMode from the first Capacity container in the side tab. If there is none,
        // whatever value was already stored under that key stays.
        List<MeasurementContainerAbstract> mListContainerAbstract = this.activity.getMeasurementsSideTab().get_arrContainers();
        for (int i = 0; i < mListContainerAbstract.size(); i++) {
            if (mListContainerAbstract.get(i) instanceof Capacity) {
                Capacity cp = (Capacity) mListContainerAbstract.get(i);

                calculations_ValuesRangeChecked.put("systemMode", cp.calculations_ValuesRangeChecked.get("systemMode") );
                break;
            }
        }
        //Calculate the air measurements
        this.activity.getCalculations().calculateMeasurementsMeasurementAir(calculations_values, calculations_ValuesRangeChecked, this.currentNumbering);
    }


    /**
     * Six trend options, including delta; their keys are measurement types, not the per-cell names
     * used elsewhere.
     */
    public ArrayList<MeasurementTypeOption> getMeasurementsTypesToGraph() {
        ArrayList<MeasurementTypeOption> trendingMeasurementTypeOptions = new ArrayList<>();
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("dry_bulb", this.context.getString(R.string.lbl_dry_bulb)));
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("wet_bulb", this.context.getString(R.string.lbl_wet_bulb)));
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("dew_point", this.context.getString(R.string.lbl_dew_point)));
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("relative_humidity", this.context.getString(R.string.lbl_relative_humidity)));
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("enthalpy", this.context.getString(R.string.lbl_enthalpy)));
        trendingMeasurementTypeOptions.add(new MeasurementTypeOption("delta", this.context.getString(R.string.graph_delta_temperature)));
        return trendingMeasurementTypeOptions;
    }


    /**
     * Converts using this card's raw values map as context.
     */
    public String convertUnitsValue(String measurementKey, String value) {
        String newValue = this.activity.getCalculations().convertUnitsValue(calculations_values, measurementKey,  value);
        return newValue;
    }

    /**
     * Stored tools are looked up under "<name>_<innerNumbering>", for example
     * "measurements_air_1". Each entry is "<flag>_<serial>", and flag "1" marks a legacy tool.
     * Only return and supply cells are considered, so the delta cell is never given a stored tool.
     */
    public void setStoredToolsForContainer () {

        List<MeasurementValue> mListMeasurementValue = new ArrayList<>();
        mListMeasurementValue.addAll(returnAirValues);
        mListMeasurementValue.addAll(supplyAirValues);

        String key = String.format("%s_%d", this.name, getInnerNumbering());
        List<String> savedTools = (List) activity.getMeasurementsSideTab().getStoredTools().get(key);
        if (savedTools == null) {
            return;
        }
        for (int i = 0; i< savedTools.size(); i++) {
            String savedTool = savedTools.get(i);
            // For example, "1_ABC" is a legacy tool with serial "ABC", while "0_XYZ" is a
            // non-legacy tool with serial "XYZ".
            String[] parts = savedTool.split("_");
            Boolean use_legacy_tool = parts[0].equals("1");
            String serialNumber = parts[1];

            for (int x = 0; x< mListMeasurementValue.size(); x++) {
                MeasurementValue measurementValue = mListMeasurementValue.get(x);
                String firstMeasurementNameChar = measurementValue.name.substring(0, 1);
                // Legacy tools go to every supply cell (names starting with "s"); the check below
                // sends non-legacy tools to every other cell, which here means the return cells.
                // Entries are applied in order, so a later entry overrides an earlier one for the
                // same group.
                if ((firstMeasurementNameChar.equals("s")) && use_legacy_tool == true) {
                    measurementValue.setPrevSelection(serialNumber);
                    // The cell redraws immediately with the restored selection.
                    measurementValue.updateCell();
                }

                if ((firstMeasurementNameChar.equals("s") == false) && use_legacy_tool == false) {
                    measurementValue.setPrevSelection(serialNumber);
                    measurementValue.updateCell();
                }
            }
        }
    }


}
