/*
 * Shows a manometer card: p1 and p2 in a two-column grid, with a single delta-pressure cell in a
 * list below them. The constructor seeds p1, p2 and delta in the calculation maps. init then
 * builds the views, picks the decimal format for the user's manometer unit, wires a live/hold
 * toggle and restores earlier tool choices from the side tab's stored-tool map.
 * getMeasurementValues joins both lists, so export and archive restore cover all three cells. The
 * delta is computed through the shared calculations object in calculateMeasurements, and again in
 * setDataForContainer when archived values are numeric.
 */
package com.dallevan.decom.Measurements;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.Constants;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Measurements.MeasurementsAdapter.MeasurementAdapter;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Manometer extends RelativeLayout implements MeasurementContainerAbstract{

    List<MeasurementValue> measurementValues;
    /**
     * Holds only the delta cell, at index 0; it is kept apart from p1 and p2 so it renders in its
     * own list.
     */
    List<MeasurementValue> deltaPressureValues;
    String name = "manometer";
    String LOG_TAG = "Manometer";
    MeasurementsViewActivity activity;
    int currentNumbering;
    int totalNumbering;
    Context context;
    TextView tvLiveHold, tvManometerSubtitle;
    HashMap<String, Float> calculations_values;
    HashMap<String, String> calculations_ValuesRangeChecked;
    /**
     * True while the cells are held; only the live/hold button flips it.
     */
    Boolean isContainerHold = false;
    /**
     * Starting cell format, replaced in init and during archive restore by the format for the
     * manometer unit.
     */
    String decimalFormat = "%.2f";
    TrendingViewFragment trendingViewFragment = null;
    /**
     * Null when no inner number was given, in which case getInnerNumbering reports 1 and the
     * subtitle gets no number.
     */
    Integer innerNumbering;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<MeasurementValue> getMeasurementValues() {
        // Returns a new list in the order p1, p2, delta, so adding to or removing from it leaves
        // the container's own lists unchanged.
        List<MeasurementValue> measurementValueList = new ArrayList<>();
        measurementValueList.addAll(this.measurementValues);
        measurementValueList.addAll(this.deltaPressureValues);
        return measurementValueList;
    }

    @Override
    public void updateValue(String name, String value) {
        this.activity.getCalculations().updateValue(this.calculations_values, this.calculations_ValuesRangeChecked, name, value);
    }

    @Override
    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }

    @Override
    public TrendingViewFragment getTrendingViewFragment() {
        return this.trendingViewFragment;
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
    public Integer getInnerNumbering() {
        // A null innerNumbering reads as 1, which also makes the stored-tools key "manometer_1".
        return innerNumbering == null ? 1 : innerNumbering;
    }

    public Manometer(Context context, MeasurementsViewActivity activity, int currentNumbering, int totalNumbering, Integer innerNumbering) {
        super(context);
        this.currentNumbering = currentNumbering;
        this.totalNumbering = totalNumbering;
        this.innerNumbering = innerNumbering;
        this.context = context;
        this.activity = activity;
        this.calculations_values = new HashMap<>();
        this.calculations_ValuesRangeChecked = new HashMap<>();
        // p1 and p2 are seeded as numeric inputs and delta as a string entry, each in the map
        // returned by the calculations object.
        this.calculations_values = this.activity.getCalculations().setRawValues(calculations_values, new String[] {"p1", "p2"});
        this.calculations_ValuesRangeChecked = this.activity.getCalculations().setRawValuesRangeChecked(calculations_ValuesRangeChecked, new String[] {"delta"});


        init();
    }

    private void init() {

        View view = inflate(getContext(), R.layout.manometer_container, this);
        TextView measurementViewTVNumbering = (TextView) view.findViewById(R.id.manometer_container_numbering);
        RecyclerView refrigerantRecyclerView = (RecyclerView) view.findViewById(R.id.manometer_refrigerant_container_recycler_view);
        RecyclerView deltaPressureRecyclerVew = (RecyclerView) view.findViewById(R.id.manometer_container_recycler_view);
        tvLiveHold = (TextView) view.findViewById(R.id.manometer_btn_live_hold);
        tvManometerSubtitle = (TextView) view.findViewById(R.id.manometer_container_subtitle);

        // The subtitle gets a number only when one was given; for example, innerNumbering 2
        // appends " 2" to the subtitle text.
        if(this.innerNumbering != null) {
            String manometerContainerSubtitle = this.context.getResources().getString(R.string.manometer_container_subtitle);
            String innerNumb = String.valueOf(this.innerNumbering);
            tvManometerSubtitle.setText(manometerContainerSubtitle + " " + innerNumb);
        }

        measurementViewTVNumbering.setText(String.format(Constants.CONTAINER_NUMBERING_STRING_FORMAT, (currentNumbering + 1), totalNumbering));

        // use a two-column grid layout manager
        refrigerantRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // The format must be set before the cells are built, because each populate method copies
        // this.decimalFormat into its cells.
        setDecimalFormatValue(this.activity.userUnits.get("manometer"));
        this.measurementValues = this.populateManometerRefrigerantValues();
        this.deltaPressureValues = this.populateDeltaPressureValues();

        // specify an adapter
        RecyclerView.Adapter adapter = new MeasurementAdapter(this.measurementValues, context);
        refrigerantRecyclerView.setNestedScrollingEnabled(false);
        refrigerantRecyclerView.setAdapter(adapter);


        deltaPressureRecyclerVew.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.Adapter adapter1 = new MeasurementAdapter(this.deltaPressureValues, context);
        deltaPressureRecyclerVew.setNestedScrollingEnabled(false);
        deltaPressureRecyclerVew.setAdapter(adapter1);

        tvLiveHold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing in report mode; a null report flag counts as not a report.
                if(activity.getIsReport()==null || !activity.getIsReport()) {
                    // When hasNoConnectedTools() is true and the container is live, only the
                    // alert is shown and the container stays live. Going from hold back to live
                    // always works.
                    if(activity.hasNoConnectedTools() && !isContainerHold) {
                        activity.displayNoConnectedToolsAlert(R.string.alert_no_connected_tools_freeze);
                    } else {
                        // After the flip, a held container shows the live label and a live one
                        // shows the hold label, and every cell receives the new hold state.
                        isContainerHold = !isContainerHold;
                        if (isContainerHold) {
                            tvLiveHold.setText(context.getResources().getString(R.string.measurement_live));
                            holdManometerContainer(true);
                        } else {
                            tvLiveHold.setText(context.getResources().getString(R.string.measurement_hold));
                            holdManometerContainer(false);
                        }
                    }
                }
            }
        });

        // Runs last because it updates the p1 and p2 cells, which must already exist.
        setStoredToolsForContainer();

    }

    //to hold manometer containers
    public void holdManometerContainer(Boolean hold){
        // Sets the same hold state on every cell in both lists: p1, p2 and delta.
        for(int i=0; i<this.measurementValues.size(); i++)
            this.measurementValues.get(i).setHold(hold);
        for(int i=0; i<this.deltaPressureValues.size(); i++)
            this.deltaPressureValues.get(i).setHold(hold);
    }

    public void setDecimalFormatValue(String manometerUnit) {
        // Only stores the format string for the given unit; cells that already exist keep their
        // format until it is set on them again.
        this.decimalFormat =  this.activity.getCalculations().getDecimalFormatByManometerUnit(manometerUnit);
    }

    /**
     * p1 and p2 use the user's manometer unit and the current decimal format, and are built with
     * the three-argument init, so unlike delta they get no starting value.
     */
    public List<MeasurementValue> populateManometerRefrigerantValues() {
        List<MeasurementValue> measurementValueArrayList = new ArrayList<MeasurementValue>();


        MeasurementValue p1MeasurementValue = new MeasurementValue(context);
        p1MeasurementValue.initMeasurementValues("p1", context.getString(R.string.lbl_p1), this.activity.userUnits.get("manometer"));
        p1MeasurementValue.setDecimalFormat(this.decimalFormat);
        p1MeasurementValue.setContainerIndex(currentNumbering);

        MeasurementValue p2MeasurementValue = new MeasurementValue(context);
        p2MeasurementValue.initMeasurementValues("p2", context.getString(R.string.lbl_p2), this.activity.userUnits.get("manometer"));
        p2MeasurementValue.setDecimalFormat(this.decimalFormat);
        p2MeasurementValue.setContainerIndex(currentNumbering);

        measurementValueArrayList.add(p1MeasurementValue);
        measurementValueArrayList.add(p2MeasurementValue);

        return measurementValueArrayList;
    }

    public List<MeasurementValue> populateDeltaPressureValues() {

        List<MeasurementValue> deltaPressureValues = new ArrayList<MeasurementValue>();

        MeasurementValue deltaP = new MeasurementValue(context);

        // The delta cell starts at "-" and uses the same unit and format as p1 and p2, plus its
        // own custom background.
        deltaP.initMeasurementValues("delta", context.getString(R.string.lbl_delta_p), this.activity.userUnits.get("manometer"), "-", true);
        deltaP.setDecimalFormat(this.decimalFormat);
        deltaP.setCustomBackgroundCell();
        deltaP.setContainerIndex(currentNumbering);

        deltaPressureValues.add(deltaP);

        return deltaPressureValues;
    }

    @Override
    public String getJSONValue() {

        List<MeasurementValue> allManometerMeasurements =  this.getMeasurementValues();
        // Exports p1, p2 and delta together, because getMeasurementValues joins both lists.
        String JSONValue = MeasurementAdapter.createJSONWithCellData(allManometerMeasurements, "manometer", "refrigerant", this.activity.getCalculations());
        return JSONValue;
    }

    @Override
    public void setDataForContainer(HashMap<String, Object> dataForContainer) {
        List<MeasurementValue> allManometerMeasurements = this.getMeasurementValues();
        // Turns false when any restored value converts to non-numeric text, including the delta
        // cell's own archived value; the archived delta text is then kept rather than recomputed.
        boolean isOkToCalculateDelta = true;
        for (MeasurementValue measurementValue : allManometerMeasurements) {
            String measurementValueName = measurementValue.getName();
            JSONObject dataForCellData = (JSONObject) dataForContainer.get(measurementValueName);

            if (dataForCellData == null) {
                continue;
            }

            try {
                String unitSystem = dataForCellData.getString("unit");
                String archivedValueData = dataForCellData.getString("value");
                String archivedValue = dataForCellData.getString("value");
                if (!(archivedValueData.equals("null") || archivedValueData.contains("null"))) {
                    // Each restored cell's unit sets the format used for that cell and for the
                    // delta below, so the unit of the last non-null cell decides the delta's
                    // format.
                    this.setDecimalFormatValue(unitSystem);
                    // The archived string goes to updateValue before any unit conversion, so the
                    // calculation maps hold the archived values that the delta below reads.
                    updateValue(measurementValueName,dataForCellData.getString("value").toString() );
                    archivedValue = this.activity.getCalculations().archiveConvertUnitsValue(measurementValueName, dataForCellData.getString("value").toString(), dataForCellData.getString("unit"), this.name);
                    measurementValue.setValue(archivedValue);
                    if(!Util.isValueNumeric(archivedValue)){
                        isOkToCalculateDelta = false;
                    }
                }
                measurementValue.setUnit(this.activity.getCalculations().getUnitLabelOnArchive(unitSystem));
                measurementValue.setDecimalFormat(this.decimalFormat);
                JSONObject serialNumber = (JSONObject) dataForCellData.get("tool");
                String serialNum = serialNumber.getString("serialNumber");
                // Keeps at most the last four characters of the serial, as in "AB123456" becoming
                // "3456".
                measurementValue.setSerialNumber(serialNum.substring(Math.max(serialNum.length() - 4, 0)));
            } catch (JSONException e) {
                // A missing unit, value or tool key skips only the rest of that cell; the other
                // cells are still restored.
                Log.e(this.LOG_TAG, e.getMessage());
            }
        }
        // The delta is recomputed from p1 and p2, converted for the user's manometer unit, and
        // formatted with Locale.US so the decimal mark is always a dot. For example, "%.2f" and
        // 1.5 give "1.50".
        if (isOkToCalculateDelta){
            float p1Value = this.calculations_values.get("p1");
            float p2Value = this.calculations_values.get("p2");
            float deltaCellValue = this.activity.getCalculations().deltaFormulaConvertedUnits(p1Value, p2Value, false, this.activity.userUnits.get("manometer"));
            String deltaValue = String.format(Locale.US, decimalFormat, deltaCellValue);
            this.deltaPressureValues.get(0).setValue(deltaValue);
        }
    }

    @Override
    public void calculateMeasurements(){
        // Passes the delta cell's current format and the user's manometer unit so that the
        // calculated delta matches the cell's display.
        this.activity.getCalculations().calculateMeasurementsManometer(this.calculations_values, this.calculations_ValuesRangeChecked, currentNumbering, this.deltaPressureValues.get(0).getDecimalFormat(), this.activity.userUnits.get("manometer"));
    }

    @Override
    public String convertUnitsValue(String value, String unit) {
        return this.activity.getCalculations().convertUnitsValue(this.calculations_values, value, unit);
    }

    private void setStoredToolsForContainer(){
        // Builds the key from the name and the inner number; for example, inner number 2 gives
        // "manometer_2".
        String compositeKey = String.format("%s_%d", this.name, this.getInnerNumbering());
        List<String>valuesAndSelections = (List<String>) this.activity.getMeasurementsSideTab().getStoredTools().get(compositeKey);
        if(valuesAndSelections == null){
            return;
        }
        for (int i = 0; i < valuesAndSelections.size(); i++){
            // Each entry is split on "_". A first token of "1" targets p1 and any other token
            // targets p2, and the second token is the tool name. For example, "2_X" gives p2 the
            // previous selection "X".
            String [] abc = valuesAndSelections.get(i).split("_");
            boolean isP1 = abc[0].equals("1");
            String toolName = abc[1];
            for(MeasurementValue v : this.measurementValues){
                if(v.name.equals("p1") && isP1){
                    v.setPrevSelection(toolName);
                    v.updateCell();
                }
                if(v.name.equals("p2") && !isP1){
                    v.setPrevSelection(toolName);
                    v.updateCell();
                }
            }
        }

    }
}
