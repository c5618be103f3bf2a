/*
 * Shows one refrigerant measurement container as a two-column grid of ten MeasurementValue cells
 * (slp, llp, slv, llv, slt, llt, ash, asc, rt, dis_pre), with live/hold and trending buttons. The
 * constructor seeds two maps through the activity's calculations object, then init() inflates the
 * layout, builds the cells, restores stored tool selections and wires the buttons.
 * calculateMeasurements copies values from sibling containers in the side tab into those same maps
 * and hands them to the calculations object; it does nothing while the container is held.
 * setDataForContainer fills the cells from archived JSON, matched by cell name.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.MeasurementsTrendingViewFragment;
import com.dallevan.decom.Trending.charts.TrendingAdapter.MeasurementTypeOption;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsRefrigerant extends RelativeLayout implements MeasurementContainerAbstract {

    /**
     * Used as the prefix of the stored-tools key in setStoredToolsForContainer and passed to
     * archive unit conversion, so changing it breaks both lookups.
     */
    String name = "measurements_refrigerant";
    String LOG_TAG = "MeasurementsRefrigerant";
    TextView numberingTextView;
    RecyclerView.Adapter measurementRefrigerantAdapter;
    /**
     * currentNumbering is zero-based: it is shown plus one, and it is also used as the container
     * index for cells and the trending view.
     */
    int currentNumbering, totalNumbering;
    List<MeasurementValue> measurementValues;
    MeasurementsViewActivity activity;
    TrendingViewFragment trendingViewFragment;
    Context context;
    /**
     * May be null. getInnerNumbering then reports 1, and the subtitle gets no number appended.
     */
    Integer innerNumbering;
    /**
     * Numeric inputs and results keyed by short names. The calculations object reads and writes
     * this map together with the string-valued map below.
     */
    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;
    Button liveHoldBtn;
    TextView tvRefrigerantSubtitle;
    /**
     * Only these five cells are kept in fields for the getters. The other five exist only inside
     * measurementValues.
     */
    MeasurementValue measurementValueSlp, measurementValueSlt, measurementValueLlp, measurementValueLlt, measurementValueRt;
    public MeasurementsRefrigerant(Context context, MeasurementsViewActivity fragment, int currentNumbering, int totalNumbering, Integer innerNumbering){
        super(context);

        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.activity = fragment;
        this.context = context;
        this.innerNumbering = innerNumbering;
        this.calculations_values = new HashMap<>();
        this.calculations_ValuesRangeChecked = new HashMap<>();

        // The field takes whatever map setRawValues returns, not necessarily the empty one created
        // above.
        this.calculations_values = this.activity.getCalculations().setRawValues(this.calculations_values, new String[] {"slp", "llp", "slt", "llt", "ash", "asc", "rt", "tsh", "tsc"});

        this.calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(this.calculations_ValuesRangeChecked, new String[] {"llv", "slv", "ash", "asc"});


        // Field initializers run after super() and before this constructor body, so
        // raw_values_noFormat already exists here. asc and ash start at zero.
        this.raw_values_noFormat.put("asc", 0d);
        this.raw_values_noFormat.put("ash", 0d);

        // Must run last, because building the cells reads activity.userUnits and the calculations
        // object, and stored tools are looked up through activity.
        init();
    }

    @Override
    public HashMap<String, Float> getCalculations_values() {
        return calculations_values;
    }

    @Override
    public  HashMap<String, String> getCalculations_ValuesRangeChecked(){
        return calculations_ValuesRangeChecked;
    }
    @Override
    public String getName() {
        return name;
    }
    public MeasurementsViewActivity getActivity() {
        return activity;
    }

    public MeasurementValue getMeasurementValueSlp() {
        return measurementValueSlp;
    }

    public MeasurementValue getMeasurementValueSlt() {
        return measurementValueSlt;
    }

    public MeasurementValue getMeasurementValueLlp() {
        return measurementValueLlp;
    }

    public MeasurementValue getMeasurementValueLlt() {
        return measurementValueLlt;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        return measurementValues;
    }

    @Override
    public void updateValue(String key, String value) {
        // Delegates to the calculations object, which receives both maps so it can update numeric
        // and range-checked values together.
        this.activity.getCalculations().updateValue(calculations_values, calculations_ValuesRangeChecked, key, value);
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment){
        this.trendingViewFragment = trendingViewFragment;
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return trendingViewFragment;
    }

    /**
     * Set only by this container's own live/hold button. holdContainer never changes it.
     */
    Boolean isContainerHold = false;
    public Boolean isContainerHold(){
        return isContainerHold;
    }

    @Override
    public Integer getInnerNumbering() {
        // For example, a null innerNumbering makes the stored-tools key
        // "measurements_refrigerant_1".
        return (innerNumbering == null ? 1 : innerNumbering);
    }

    public MeasurementValue getMeasurementValueRt() {
        return measurementValueRt;
    }

    private void init() {
        View v = inflate(getContext(), R.layout.measurements_refrigerant, this);
        this.numberingTextView = v.findViewById(R.id.measurements_refrigerant_numbering);
        RecyclerView recyclerView = v.findViewById(R.id.measurements_refrigerant_recycler_view);

        // The cells must exist before stored tools are applied to them and before the adapter is
        // built on this list.
        measurementValues = populateRefrigerantValues();
        //handle existing Stored Tools
        setStoredToolsForContainer();

        View trending_btn = v.findViewById(R.id.trending_btn);

        // For example, currentNumbering 0 and totalNumbering 3 pass 1 and 3 to the numbering
        // format.
        numberingTextView.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, currentNumbering + 1, totalNumbering));

        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        measurementRefrigerantAdapter = new MeasurementAdapter(measurementValues, context);
        // RecyclerView rejects setHasStableIds once an adapter has observers, so this call has to
        // come before setAdapter.
        measurementRefrigerantAdapter.setHasStableIds(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(measurementRefrigerantAdapter);

        liveHoldBtn = v.findViewById(R.id.measurement_refrigerant_live_hold_btn_container);
        tvRefrigerantSubtitle = v.findViewById(R.id.measurements_refrigerant_subtitle);
        if (innerNumbering != null) {
            String subtitle = context.getResources().getString(R.string.measurement_subtitle_refrigerant);
            String number = String.valueOf(innerNumbering);
            tvRefrigerantSubtitle.setText(subtitle+" "+number);
        }
        liveHoldBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In report mode the button does nothing.
                if (activity.getIsReport() != null && activity.getIsReport()) return;

                // Entering hold requires at least one connected tool. Leaving hold is always
                // allowed.
                if (!hasConnectedTools() && !isContainerHold){
                    activity.displayNoConnectedToolsAlert(R.string.alert_no_connected_tools_freeze);
                    return;
                }
                // The button text names the opposite action: while held it reads "live", and while
                // live it reads "hold".
                isContainerHold = !isContainerHold;

                if (isContainerHold == true) {
                    liveHoldBtn.setText(context.getResources().getString(R.string.measurement_live));
                    holdMeasurementRefrigerantContainer(true);
                }else
                {
                    liveHoldBtn.setText(context.getResources().getString(R.string.measurement_hold));
                    // Cells with no connected tool are reset before the cells go live again.
                    cleanCellWithoutTool();
                    holdMeasurementRefrigerantContainer(false);
                }
            }
        });

        trending_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.getIsReport() != null && activity.getIsReport()) return;
                if (activity.getReportliveLookIn()) return;

                Resources resources = getResources();

                // The fragment is created and configured once, on the first tap, and reused
                // afterwards. Title, subtitle, values and labels are set only at that point.
                if(trendingViewFragment == null) {
                    MeasurementsTrendingViewFragment trendingViewFragment = new MeasurementsTrendingViewFragment();
                    trendingViewFragment.setTitle(context.getString(R.string.measurement_title));
                    trendingViewFragment.setSubtitle(tvRefrigerantSubtitle.getText().toString());
                    trendingViewFragment.setMeasurementValues(getMeasurementValues());
                    trendingViewFragment.setMeasurementsTypesList(getMeasurementsTypesToGraph());
                    trendingViewFragment.setContainerIndex(currentNumbering);
                    trendingViewFragment.setType("refrigerant");
                    trendingViewFragment.showOutdoorValue(true);
                    trendingViewFragment.setLabelOne(resources.getString(R.string.legend_suction), resources.getColor(R.color.live_measurements_blue_cell));
                    trendingViewFragment.setLabelTwo(resources.getString(R.string.legend_liquid), resources.getColor(R.color.live_measurements_red_cell));
                    // The local variable shadows the field, so the new fragment is stored
                    // explicitly through the outer instance.
                    MeasurementsRefrigerant.this.trendingViewFragment = trendingViewFragment;
                }
                // Calling show on a fragment that is already added would fail, so repeated taps
                // are ignored while it is visible.
                if(!trendingViewFragment.isAdded()) {
                    // Requires the context passed to the constructor to be a
                    // MeasurementsViewActivity, or this cast throws.
                    trendingViewFragment.show(((MeasurementsViewActivity)context).getSupportFragmentManager(),"trendingView");
                }
            }
        });
    }

    /**
     * Applies the given lock constant to every cell except the discharge pressure cell.
     */
    public void lockCellToTool(int containerType){
        for(int i = 0; i < measurementValues.size(); i++) {
            //the discharge pressure cell is never locked
            if (measurementValues.get(i).name.equals("dis_pre")) continue;
            measurementValues.get(i).setLockToTool(containerType);
        }
    }

    /**
     * Cells are created in one order but added in another. With the two-column grid, the added
     * order pairs them into rows: slp|llp, slv|llv, slt|llt, ash|asc, rt|dis_pre.
     */
    public List<MeasurementValue> populateRefrigerantValues() {
        List<MeasurementValue> list = new ArrayList<>();

        measurementValueSlp = new MeasurementValue(context);
        measurementValueSlp.initMeasurementValues("slp", context.getString(R.string.lbl_pressure), activity.userUnits.get("pressure"));
        measurementValueSlp.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueSlv = new MeasurementValue(context);
        measurementValueSlv.initMeasurementValues("slv", context.getString(R.string.lbl_vapor_saturation), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), "-");
        measurementValueSlv.setContainerIndex(currentNumbering);

        measurementValueSlt = new MeasurementValue(context);
        measurementValueSlt.initMeasurementValues("slt", context.getString(R.string.lbl_temperature), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));
        measurementValueSlt.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueAsh = new MeasurementValue(context);
        measurementValueAsh.initMeasurementValues("ash", context.getString(R.string.lbl_actual_superheat), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), "-");
        measurementValueAsh.setContainerIndex(currentNumbering);

        measurementValueRt = new MeasurementValue(context);
        // The rt cell has an empty unit, shows the select label and is tied to the handler name
        // "onRefrigerantTypeTapped".
        measurementValueRt.initMeasurementValues("rt", context.getString(R.string.lbl_refrigerant_type), "", context.getString(R.string.lbl_select), true, "onRefrigerantTypeTapped");
        measurementValueRt.setContainerIndex(currentNumbering);

        measurementValueLlp = new MeasurementValue(context);
        measurementValueLlp.initMeasurementValues("llp", context.getString(R.string.lbl_pressure), activity.userUnits.get("pressure"));
        measurementValueLlp.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueLlv = new MeasurementValue(context);
        measurementValueLlv.initMeasurementValues("llv", context.getString(R.string.lbl_liquid_saturation), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), "-");
        measurementValueLlv.setContainerIndex(currentNumbering);

        measurementValueLlt = new MeasurementValue(context);
        measurementValueLlt.initMeasurementValues("llt", context.getString(R.string.lbl_temperature), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));
        measurementValueLlt.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueAsc = new MeasurementValue(context);
        measurementValueAsc.initMeasurementValues("asc", context.getString(R.string.lbl_actual_subcooling), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), "-");
        measurementValueAsc.setContainerIndex(currentNumbering);

        MeasurementValue measurementValueDisPre = new MeasurementValue(context);
        // The dis_pre cell takes its unit from the user's pressure unit, like the slp and llp
        // cells.
        measurementValueDisPre.initMeasurementValues("dis_pre", context.getString(R.string.discharge_pressure), activity.userUnits.get("pressure"), context.getString(R.string.lbl_select), false, "onDischargePressureTapped");
        measurementValueDisPre.setContainerIndex(currentNumbering);

        list.add(measurementValueSlp);
        list.add(measurementValueLlp);
        list.add(measurementValueSlv);
        list.add(measurementValueLlv);
        list.add(measurementValueSlt);
        list.add(measurementValueLlt);
        list.add(measurementValueAsh);
        list.add(measurementValueAsc);
        list.add( measurementValueRt);
        list.add( measurementValueDisPre);
        return list;
    }

    /**
     * Sets the hold flag on every cell, then notifies the adapter so all rows rebind and show the
     * new state.
     */
    public void holdMeasurementRefrigerantContainer(Boolean isHold) {
        for(int i = 0; i < measurementValues.size(); i++) {
            measurementValues.get(i).setHold(isHold);
        }
        measurementRefrigerantAdapter.notifyDataSetChanged();
    }

    @Override
    public String getJSONValue() {
        // Serialization is delegated to the adapter helper, with section "measurements" and type
        // "refrigerant".
        return MeasurementAdapter.createJSONWithCellData(measurementValues, "measurements", "refrigerant", activity.getCalculations());
    }

    // Applies a hold state from outside unless this container is held by its own button
    public void holdContainer(Boolean isHold) {
        if (activity.getIsReport() != null && activity.getIsReport()) return;

        // A container held by its own button ignores hold or release requests from outside, and
        // its button text stays as it is.
        if (isContainerHold == false) {

            if (isHold == true) {
                liveHoldBtn.setText(context.getResources().getString(R.string.measurement_live));
                holdMeasurementRefrigerantContainer(true);
            }
            else
            {
                liveHoldBtn.setText(context.getResources().getString(R.string.measurement_hold));
                holdMeasurementRefrigerantContainer(false);
            }
        }
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> cellDataHashMap) {

        // Each cell looks up its own name in the map. A cell whose name is absent keeps its
        // current data.
        for(MeasurementValue mv : measurementValues) {

            String key = mv.getName();

            // Every entry present for a cell name must be a JSONObject, otherwise this cast throws
            // outside the try block.
            JSONObject cellDataObject = (JSONObject)cellDataHashMap.get(key);

            if (cellDataObject != null) {
                try {

                    String cellMeasurement = cellDataObject.getString("unit");
                    String cellValue = "";

                    // A value that is, or contains, the text "null" leaves the cell's value
                    // unchanged. The unit and serial number are still applied below.
                    if (!cellDataObject.getString("value").equals("null") && !cellDataObject.getString("value").contains("null")){
                        cellValue = activity.getCalculations().archiveConvertUnitsValue(key, cellDataObject.getString("value"), cellMeasurement, name);

                        //stored refrigerant type is an index, show its name instead
                        if (mv.name.equals("rt") && Util.isNumeric(cellValue) ){
                            // For example, a stored "2.0" becomes index 2, and the cell shows the
                            // third entry of the activity's refrigerants list. A negative index
                            // keeps the numeric text.
                            int index = (int) Float.parseFloat(cellValue);
                            if (index >= 0) {
                                cellValue = (String) activity.getRefrigerantsList().get(index);
                            }
                        }
                        mv.setValue(cellValue);
                    }

                    // The unit is set even when the value was skipped.
                    mv.setUnit(activity.getCalculations().getUnitLabelOnArchive(cellMeasurement));

                    // A missing "tool" key throws JSONException. The value and unit set above for
                    // this cell remain.
                    JSONObject toolDataObject = (JSONObject) cellDataObject.get("tool");
                    String serialNumber = toolDataObject.getString("serialNumber");
                    // Keeps the last four characters, so "AB123456" becomes "3456". A serial
                    // shorter than four characters is kept whole.
                    mv.setSerialNumber(serialNumber.substring(Math.max(serialNumber.length() - 4, 0)));

                } catch (JSONException e) {
                    // The error is logged for this cell only, and the loop continues with the
                    // remaining cells.
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    public void setIsSMAN4(Boolean isSMAN4) {
        this.isSMAN4 = isSMAN4;
    }

    /**
     * Forwarded to the refrigerant calculation on every calculateMeasurements call.
     */
    public boolean isSMAN4 = false;
    /**
     * Passed to the calculations object with the two maps. The constructor seeds asc and ash here
     * with zero.
     */
    HashMap<String, Double> raw_values_noFormat = new HashMap<>();
    @Override
    public void calculateMeasurements() {
        // A held container keeps its maps frozen and does not recompute.
        if (isContainerHold) return;

        List<MeasurementContainerAbstract> measurementList = activity.getMeasurementsSideTab().get_arrContainers();
        int size = measurementList.size();

        // Only the first MeasurementsAir container in the side tab supplies rwb, sdb and sdp,
        // because of the break.
        for (int i = 0; i < size; i++) {

            if (measurementList.get(i) instanceof MeasurementsAir) {
                MeasurementsAir measurementsAir = ((MeasurementsAir)measurementList.get(i));
                this.calculations_values.put("rwb", measurementsAir.calculations_values.get("rwb"));
                this.calculations_values.put("sdb", measurementsAir.calculations_values.get("sdb"));
                this.calculations_values.put("sdp", measurementsAir.calculations_values.get("sdp"));

                break;
            }
        }


        // This loop has no break, so when several containers share a type, the last one in the
        // list wins for that type's keys.
        for (int i = 0; i < size; i++) {

            if (measurementList.get(i) instanceof Capacity) {
                Capacity capacity = ((Capacity)measurementList.get(i));
                this.calculations_ValuesRangeChecked.put("systemMode", capacity.calculations_ValuesRangeChecked.get("systemMode"));
            }

            if (measurementList.get(i) instanceof OutdoorDryBulb) {
                OutdoorDryBulb outdoorDryBulb = ((OutdoorDryBulb)measurementList.get(i));
                this.calculations_values.put("oddb", outdoorDryBulb.calculations_values.get("oddb"));
            }

            if (measurementList.get(i) instanceof DiagnosticsRefrigerant) {
                DiagnosticsRefrigerant diagnosticsRefrigerant = ((DiagnosticsRefrigerant)measurementList.get(i));
                this.calculations_ValuesRangeChecked.put("meteringDevice", diagnosticsRefrigerant.calculations_ValuesRangeChecked.get("meteringDevice"));
                this.calculations_ValuesRangeChecked.put("tshTable", diagnosticsRefrigerant.calculations_ValuesRangeChecked.get("tshTable"));
            }

        }

        // Runs only after the sibling values above are copied in, since the calculation reads them
        // from the same maps.
        this.activity.getCalculations().calculateMeasurementsRefrigerant(this.calculations_values,  this.calculations_ValuesRangeChecked, this.isSMAN4, currentNumbering, getInnerNumbering(), raw_values_noFormat);
    }

    /**
     * Five graph choices offered to the trending view, each pairing a key with its display label.
     */
    public ArrayList<MeasurementTypeOption> getMeasurementsTypesToGraph() {
        ArrayList<MeasurementTypeOption> measurements = new ArrayList<MeasurementTypeOption>();
        measurements.add(new MeasurementTypeOption("pressure", context.getString(R.string.lbl_pressure)));
        measurements.add(new MeasurementTypeOption("temperature", context.getString(R.string.lbl_temperature)));
        measurements.add(new MeasurementTypeOption("saturation", context.getString(R.string.lbl_saturation)));
        measurements.add(new MeasurementTypeOption("sh_sc", context.getString(R.string.lbl_superheat)));
        measurements.add(new MeasurementTypeOption("discharge_pressure", context.getString(R.string.graph_discharge_pressure)));

        return measurements;
    }

    @Override
    public String convertUnitsValue(String key, String value){
        // Converts using this container's numeric map as context.
        return this.activity.getCalculations().convertUnitsValue(this.calculations_values, key, value);
    }

    /**
     * A cell counts as connected when it has a hearted tool or any legacy tool. The loop returns
     * true at the first such cell.
     */
    public boolean hasConnectedTools(){
        int size = getMeasurementValues().size();
        for(int i = 0; i < size; i++){
            MeasurementValue mv = getMeasurementValues().get(i);
            //check for connected tools
            if ((mv.getTool() != null && mv.getTool().getIsHearted()) || mv.getLegacyTool() != null){
                return true;
            }
        }
        return false;
    }

    //reset the cells that have no connected tool
    public void cleanCellWithoutTool(){
        int size = getMeasurementValues().size();
        for(int i = 0; i < size; i++){
            MeasurementValue mv = getMeasurementValues().get(i);
            if (mv.getConnectedTool() == null){
                mv.resetMeasurementEmpty();
            }
        }
    }

    /**
     * Stored entries are listed under "measurements_refrigerant_<innerNumbering>". Each entry is
     * underscore-separated: a first part of "1" marks the first tool, and a first part of "dis"
     * marks a discharge tool whose name is in the third part. Otherwise the name is the second
     * part.
     */
    private void setStoredToolsForContainer() {
        //previous sessions of this container
        List<String> previousContainerEntries = (List<String>) activity.getMeasurementsSideTab().getStoredTools().get(String.format("%s_%d", name, getInnerNumbering()));
        if(previousContainerEntries == null) {
            return;
        }
        String tool_name;
        boolean discharge;
        for(int i = 0; i < previousContainerEntries.size(); i++) {
            String[] splitString = previousContainerEntries.get(i).split("_");
            // Any first part other than "1", including "dis", counts as a non-first tool.
            boolean isFirst = splitString[0].equals("1");
            discharge = false;
            tool_name = splitString[1];
            if (splitString[0].equals("dis")) {
                tool_name = splitString[2];
                discharge = true;
            }
            for(MeasurementValue mv : measurementValues) {
                // The product code is the text between the first and second hyphen of the tool
                // name; for "T-AB-9" it is "AB". A name without a hyphen throws here.
                String productCode = tool_name.split("-")[1];
                Integer toolIndex = activity.getIndexToolByProductCode(productCode);
                // Tool index 0 gives its selection to all five pressure, temperature and rt cells.
                // Its lock depends on whether the product code is exactly "SMAN".
                if(toolIndex == 0) {
                    if(mv.name.equals("slp") || mv.name.equals("llp") || mv.name.equals("slt") || mv.name.equals("llt") || mv.name.equals("rt")) {
                        mv.setPrevSelection(tool_name);
                    }
                    // The dis_pre cell is never locked here, and a discharge entry locks no cell
                    // at all.
                    if(mv.name.equals("dis_pre") || discharge) {
                        continue;
                    }
                    if(!productCode.equals("SMAN")) {
                        mv.setLockToTool(Constants.LOCK_SMAN5);
                    } else {
                        mv.setLockToTool(Constants.LOCK_LEGACY_SMAN);
                    }
                } else if(toolIndex == 1) {
                    if(mv.name.equals("slt") && isFirst) {
                        mv.setPrevSelection(tool_name);
                    } else if(mv.name.equals("llt") && !isFirst) {
                        mv.setPrevSelection(tool_name);
                    }
                    if(mv.name.equals("dis_pre") || discharge) {
                        continue;
                    }
                    mv.setLockToTool(Constants.LOCK_PROBES);
                } else if(toolIndex == 2) {
                    if(mv.name.equals("slp") && isFirst) {
                        mv.setPrevSelection(tool_name);
                    } else if(mv.name.equals("llp") && !isFirst && !discharge) {
                        mv.setPrevSelection(tool_name);
                    } else if(mv.name.equals("dis_pre") && discharge) {
                        mv.setPrevSelection(tool_name);
                    }
                    if(mv.name.equals("dis_pre") || discharge) {
                        continue;
                    }
                    mv.setLockToTool(Constants.LOCK_PROBES);
                }
            }
        }
    }

}
