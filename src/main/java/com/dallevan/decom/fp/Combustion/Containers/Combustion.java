/*
 * Shows a connected tool's combustion readings in two lists, along with equipment and fuel text, a
 * hold button and a report button. The top list is a four-row vertical list with meter graphs, and
 * the bottom one is a collapsible two-column grid. Call init once after construction and before
 * any other method, because it inflates the layout, builds the measurement lists and adapters, and
 * binds the buttons. The host activity sets state through the setters, then calls reloadContainer
 * or cleanContainer to restyle the buttons and refresh both adapters. The hold and report toggles
 * combine into valuesType, which callers read back through getValuesType.
 */
package com.dallevan.decom.fp.Combustion.Containers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Combustion.Adapter.CombustionMeasurementAdapter;
import com.dallevan.decom.fp.Combustion.CombustionMeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Combustion extends RelativeLayout {
    String name = "combustion";
    /**
     * Codes stored in valuesType. They are not final, so any code can reassign them.
     */
    public static int LIVE_VALUES_FROM_TOOL = 0;
    public static int SAVED_VALUES_FROM_TOOL = 1;
    public static int LIVE_HOLD_VALUES = 2;
    private int valuesType = LIVE_VALUES_FROM_TOOL;
    /**
     * Null means no test is running. Null disables both buttons in reloadContainer and sends hold
     * and report taps down the fragment hand-off paths.
     */
    private Integer testPerforming;
    private boolean isExpanded = true;
    private boolean isContainerHold = false;
    /**
     * isReportSelected is the user-facing toggle. isReportHold only stops reloadContainer from
     * re-enabling the report button.
     */
    private boolean isReportSelected = false;
    private boolean isReportHold = false;
    private boolean isReadOnly = false;
    View view;
    TextView txtEquipmentFuelType;
    LinearLayout ll_icon_and_label;
    LinearLayout containerTitle;
    LinearLayout combustionMeasurementsContainer;
    ImageButton liveHoldBtn;
    TextView reportBtn;
    /**
     * These lists are handed to the two adapters in init and are read again by
     * getMeasurementValues.
     */
    List<CombustionMeasurementValue> measurementValuesSetOne;
    List<CombustionMeasurementValue> measurementValuesSetTwo;
    CombustionMeasurementAdapter combustionAdapterSetOne;
    CombustionMeasurementAdapter combustionAdapterSetTwo;
    private CombustionMeasurementValue fuelType;
    private CombustionMeasurementValue equipmentType;
    private CombustionMeasurementValue referenceO2;
    private final Context context;
    MeasurementsViewActivity activity;

    /**
     * The cast means the view can only be built from a MeasurementsViewActivity; any other Context
     * throws ClassCastException here.
     */
    public Combustion(Context context) {
        super(context);
        this.context = context;
        activity = (MeasurementsViewActivity) context;
    }

    //Initialized container with setOne and setTwo of combustion measurements
    public void init(){
        // Inflating with this as root attaches the layout to this view and returns this view, so
        // the lookups below search its children.
        view = inflate(context, R.layout.combustion_container, this);

        RecyclerView combustionSetOneRecyclerView = view.findViewById(R.id.combustion_container_setOne_recycler_view);
        RecyclerView combustionSetTwoRecyclerView = view.findViewById(R.id.combustion_container_setTwo_recycler_view);
        txtEquipmentFuelType = view.findViewById(R.id.equipment_fuel_type);
        ll_icon_and_label = view.findViewById(R.id.ll_icon_and_label);
        ImageView expandContractBtn = view.findViewById(R.id.iv_combustion_toggle_container);
        liveHoldBtn = view.findViewById(R.id.combustion_container_live_hold_btn);
        reportBtn = view.findViewById(R.id.report_btn);
        containerTitle = view.findViewById(R.id.combustion_container_title_container);
        combustionMeasurementsContainer = view.findViewById(R.id.combustion_measurements_container);

        int deviceColumnNumber = Util.getDeviceType(activity);

        //Measurement values set one
        this.measurementValuesSetOne = populateSetOneValues();

        //Measurement values set two
        this.measurementValuesSetTwo = populateSetTwoValues();

        //Fuel type with value set as ''
        this.fuelType = new CombustionMeasurementValue("fuelType","", "");

        //Equipment type with value set as ''
        this.equipmentType = new CombustionMeasurementValue("equipmentType","", "");

        this.referenceO2 = new CombustionMeasurementValue("o2ref", "", "");

        //Set combustion adapters

        //CombustionAdapterSetOne
        combustionSetOneRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Only the first adapter gets the activity's flamewalker calculations and draws meter
        // graphs.
        combustionAdapterSetOne = new CombustionMeasurementAdapter(this.measurementValuesSetOne, context, deviceColumnNumber, activity.getFlamewalkerCalculations());
        combustionAdapterSetOne.setMeterGraph(true);
        combustionSetOneRecyclerView.setNestedScrollingEnabled(false);
        combustionSetOneRecyclerView.setAdapter(combustionAdapterSetOne);

        //CombustionAdapterSetTwo
        combustionSetTwoRecyclerView.setLayoutManager(new GridLayoutManager(context,2));
        combustionAdapterSetTwo = new CombustionMeasurementAdapter(this.measurementValuesSetTwo, context, deviceColumnNumber);
        combustionAdapterSetTwo.setHasStableIds(true);
        combustionSetTwoRecyclerView.setNestedScrollingEnabled(false);
        combustionSetTwoRecyclerView.setAdapter(combustionAdapterSetTwo);

        // Both buttons start disabled until reloadContainer sees a non-null test while not
        // read-only.
        disableButtons();

        // This only installs the arrow's click listener; the grid stays visible because isExpanded
        // starts true.
        toggle(expandContractBtn,combustionSetTwoRecyclerView);

        liveHoldBtn.setOnClickListener(v -> onHoldButtonTapped());

        reportBtn.setOnClickListener( v -> onReportButtonTapped());

    }

    //Disables hold and report buttons
    public void disableButtons(){
        setHoldButtonDisabled();
        setReportButtonDisabled();
    }
    //Disables report button
    public void setReportButtonDisabled(){
        reportBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.disable_btn, null));
        reportBtn.setTextColor(getResources().getColor(R.color.gray_1));
        reportBtn.setEnabled(false);
    }

    //Disables hold button
    public void setHoldButtonDisabled(){
        liveHoldBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.disable_btn, null));
        liveHoldBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32_disable, null));
        liveHoldBtn.setEnabled(false);
    }

    //Sets container hold and sets values type to LIVE HOLD or SAVED depending if report is selected or not
    //Turn into blue hold button and sets all values hold to true
    public void onHoldButtonTapped(){
        //Hold button is selected
        if(isContainerHold = !isContainerHold){
            // The enclosing condition assigns and then tests the flipped flag, so this branch runs
            // when the container has just entered hold. With no test running, the flag still flips
            // but nothing else changes.
            if(testPerforming != null) {
                //Hold all values inside combustion container
                holdReleaseMeasurements(true);
                //If report button is selected set LIVE HOLD VALUES, ELSE SAVED
                if(isReportSelected){
                    // Hold with report selected gives LIVE_HOLD_VALUES (2). Hold without report
                    // gives SAVED_VALUES_FROM_TOOL (1).
                    valuesType = LIVE_HOLD_VALUES;
                }
                else
                    valuesType = SAVED_VALUES_FROM_TOOL;
                //Turn into blue hold button
                liveHoldBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.blue_selected_btn,null));
                liveHoldBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_selected_pause_32,null));
            }
        }
        else{
            // Releasing hold: with report selected, values return to LIVE_VALUES_FROM_TOOL (0);
            // otherwise they stay SAVED (1).
            if(testPerforming != null) {
                //UnHold all values inside combustion container
                holdReleaseMeasurements(false);
                //If report button is selected set LIVE VALUES, ELSE SAVED
                if(isReportSelected){
                    valuesType = LIVE_VALUES_FROM_TOOL;
                }
                else {
                    valuesType = SAVED_VALUES_FROM_TOOL;
                }
                //Return to normal hold button
                liveHoldBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.measurement_btn, null));
                liveHoldBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.ic_pause_32,null));
            }
            else{
                // With no test running, release skips restyling and hands off to the fragment's
                // combustionToolDisconnected.
                activity.getCombustionFragment().combustionToolDisconnected();
            }

        }
        // Both adapters are refreshed on every tap, so changed hold flags and values show up.
        combustionAdapterSetOne.notifyDataSetChanged();
        combustionAdapterSetTwo.notifyDataSetChanged();
    }

    /**
     * True disables the report button at once. False only clears the flag, and the button stays
     * disabled until reloadContainer finds it disabled and re-enables it.
     */
    public void setReportHold(boolean isReportHold){
        this.isReportHold = isReportHold;
        if(isReportHold) {
            setReportButtonDisabled();
        }
    }

    //If report button is not selected means measurements are not reported.
    //On report button pressed toggle report state and set values type accordingly
    public void onReportButtonTapped(){
        // Assigns and tests the flipped flag, so this branch handles a report that has just been
        // selected.
        if(isReportSelected = !isReportSelected){
            reportBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.blue_selected_btn, null));
            reportBtn.setTextColor(getResources().getColor(R.color.blue_2));
            //Report is selected, if hold is also selected values type is Hold, else Live
            if(isContainerHold){
                valuesType = LIVE_HOLD_VALUES;
                //No test running, report the held combustion values
                if(testPerforming == null){
                    // With hold on and no test running, the fragment is asked to report the held
                    // values.
                    activity.getCombustionFragment().updateReportContainerWithCombustionLiveValues();
                }
            }
            else
                valuesType = LIVE_VALUES_FROM_TOOL;
        }
        else{
            // Deselecting gives SAVED_VALUES_FROM_TOOL whether or not hold is on.
            reportBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.measurement_btn, null));
            reportBtn.setTextColor(getResources().getColor(R.color.gray_11));
            valuesType = SAVED_VALUES_FROM_TOOL;
            if(testPerforming == null)
                activity.getCombustionFragment().combustionToolDisconnected();

        }
    }

    public void updateAdapters(){
        combustionAdapterSetOne.notifyDataSetChanged();
        combustionAdapterSetTwo.notifyDataSetChanged();
    }

    //Expand or contract tap on arrow
    public void toggle(ImageView expandContractBtn, RecyclerView combustionSetTwo){
        // The arrow and visibility follow the flag's current value before it flips. Starting from
        // true, the first tap shows the down arrow and hides the grid with GONE.
        expandContractBtn.setOnClickListener(view -> {
            if(!isExpanded){
                expandContractBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.circle_arrow_up, null));
                combustionSetTwo.setVisibility(VISIBLE);
            }else{
                expandContractBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.circle_arrow_down, null));
                combustionSetTwo.setVisibility(GONE);
            }
            isExpanded = !isExpanded;
        });

    }
    /**
     * Builds a new list on every call, in this order: equipment, fuel, O2 reference, four set-one
     * values, six set-two values, 13 entries in all. The entries are the same objects the lists
     * hold, so holding or resetting them changes what the adapters draw.
     */
    public List<CombustionMeasurementValue> getMeasurementValues(){
        List<CombustionMeasurementValue> measurementValues = new ArrayList<>();
        measurementValues.add(equipmentType);
        measurementValues.add(fuelType);
        measurementValues.add(this.referenceO2);
        measurementValues.addAll(this.measurementValuesSetOne);
        measurementValues.addAll(this.measurementValuesSetTwo);
        return measurementValues;
    }

    //Populate measurement values set one
    public List<CombustionMeasurementValue> populateSetOneValues(){
        List<CombustionMeasurementValue> measurementValues = new ArrayList<>();
        // This connect text goes only to stack temperature, as its extra constructor argument.
        String combustionConnectText = getResources().getString(R.string.lbl_combustion_connect);
        //0- stackTemp
        CombustionMeasurementValue stackTemperature = new CombustionMeasurementValue("stackTemp",context.getString(R.string.lbl_stackTemp), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), combustionConnectText);
        //1 oxygen
        CombustionMeasurementValue oxygen = new CombustionMeasurementValue("oxygen",context.getString(R.string.lbl_oxygen),"%");
        //2 carbonMonoxide
        CombustionMeasurementValue carbonMonoxide = new CombustionMeasurementValue("co",context.getString(R.string.lbl_carbonMonoxide),"PPM");
        //3 carbonMonoxide_Air
        String coAirLabel = String.format(context.getString(R.string.lbl_coAir),context.getString(R.string.empty_value));
        // The CO air-free label is formatted with the empty_value string, and cleanContainer
        // rebuilds this same label on reset.
        CombustionMeasurementValue coAirFree = new CombustionMeasurementValue("coAir", coAirLabel,"PPM");
        // isReadOnly is read only here, during init, so setReadOnly has to be called before init
        // for it to affect this row.
        stackTemperature.setEnabled(!isReadOnly);
        // Tapping the stack temperature row sends a "LinkToolTapped" broadcast through
        // LocalBroadcastManager.
        stackTemperature.setOnPressed(item -> {
            Intent i = new Intent("LinkToolTapped");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        });
        // Both PPM values are shown as whole numbers.
        carbonMonoxide.setDecimalFormat("0");
        coAirFree.setDecimalFormat("0");
        measurementValues.add(stackTemperature);
        measurementValues.add(oxygen);
        measurementValues.add(carbonMonoxide);
        measurementValues.add(coAirFree);
        return measurementValues;
    }

    //Populate measurement values set two
    public List<CombustionMeasurementValue> populateSetTwoValues(){
        List<CombustionMeasurementValue> measurementValues = new ArrayList<>();
        //0- excessAir
        CombustionMeasurementValue excessAir = new CombustionMeasurementValue("ea",context.getString(R.string.lbl_ea),"%");
        //1 draft
        CombustionMeasurementValue draft = new CombustionMeasurementValue("draft",context.getString(R.string.lbl_draft), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")));
        //2 co2
        CombustionMeasurementValue co2 = new CombustionMeasurementValue("co2",context.getString(R.string.lbl_co2),"%");
        //3 efficiency
        CombustionMeasurementValue efficiency = new CombustionMeasurementValue("efficiency",context.getString(R.string.lbl_efficiency),"%");
        //4 Dew Point
        CombustionMeasurementValue dewPoint = new CombustionMeasurementValue("dp",context.getString(R.string.lbl_dewPoint), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));
        //5 qA
        CombustionMeasurementValue qA = new CombustionMeasurementValue("qA",context.getString(R.string.lbl_qA),"");
        // CO2, efficiency and dew point get no decimal format here.
        excessAir.setDecimalFormat("0.0");
        draft.setDecimalFormat("0.000");
        qA.setDecimalFormat("0.0");
        measurementValues.add(excessAir);
        measurementValues.add(draft);
        measurementValues.add(co2);
        measurementValues.add(efficiency);
        measurementValues.add(dewPoint);
        measurementValues.add(qA);
        return measurementValues;
    }

    public void reloadContainer(){
        // Both values are null only before init, so this guard skips the header and adapter update
        // in that case.
        if(this.equipmentType != null && fuelType != null) {
            //Set equipment and fuel
            if (this.equipmentType.getRawValue() == null || fuelType.getRawValue() == null) {
                // If either raw value is missing, a dash is shown instead of the formatted pair.
                txtEquipmentFuelType.setText(getResources().getString(R.string.dash_sign));
            } else
                txtEquipmentFuelType.setText(String.format(getResources().getString(R.string.lbl_combustion_equipment_fuel), fuelType.getValue(), equipmentType.getValue()));
            String equipType = this.equipmentType.getRawValue();
            // This local variable shadows the fuelType field for the rest of the block.
            String fuelType = this.fuelType.getRawValue();
            // Only the first adapter receives the equipment and fuel types.
            combustionAdapterSetOne.setEquipmentType(equipType);
            combustionAdapterSetOne.setFuelType(fuelType);
        }
        //Check if tool is connected
        if(testPerforming == null || isReadOnly){
            setHoldButtonDisabled();
            setReportButtonDisabled();
            isReportSelected = false;
        }
        else {
            //Enable hold button
            liveHoldBtn.setEnabled(true);
            if(!isContainerHold) {
                // While the container is on hold, the button shows its blue held look instead of
                // the normal one.
                liveHoldBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.measurement_btn, null));
                liveHoldBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32, null));
            }
            else {
                liveHoldBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.blue_selected_btn, null));
                liveHoldBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_selected_pause_32, null));
            }
            //Enable report button
            //If report button is disabled and is not reportHold, enable and select it.
            if (!reportBtn.isEnabled() && !isReportHold) {
                reportBtn.setEnabled(true);
                reportBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.blue_selected_btn, null));
                reportBtn.setTextColor(getResources().getColor(R.color.blue_2));
                isReportSelected = true;
            }
        }
        // The adapters are refreshed on every reload, after the button state is set.
        updateAdapters();
    }

    //On tool disconnected remove values
    public void cleanContainer(){
        // The test is cleared first so that the reloadContainer call at the end disables both
        // buttons.
        testPerforming = null;
        List<CombustionMeasurementValue> measurementValues = getMeasurementValues();
        for (CombustionMeasurementValue measurementValue:measurementValues) {
            // The coAir label is put back to its initial empty-value form before reset.
            if(measurementValue.getName().equals("coAir")){
                String coAirLabel = String.format(context.getString(R.string.lbl_coAir),context.getString(R.string.empty_value));
                measurementValue.setLabel(coAirLabel);
            }
            // Every entry from getMeasurementValues is reset, including the three header values.
            measurementValue.resetMeasurement();
        }
        reloadContainer();
    }

    public String getName(){
        return this.name;
    }

    //Hold or release all values inside container
    public void holdReleaseMeasurements(Boolean isHold){
        // Sets the same hold flag on all 13 entries returned by getMeasurementValues.
        List<CombustionMeasurementValue> measurementValues = getMeasurementValues();
        for (int i = 0; i < measurementValues.size(); i++) {
            measurementValues.get(i).setIsHold(isHold);
        }
    }

    public int getValuesType() {
        return valuesType;
    }

    public boolean isContainerHold() {
        return isContainerHold;
    }

    public boolean isReportSelected() {
        return isReportSelected;
    }


    /**
     * No range check is made, so any int is stored as given.
     */
    public void setValuesType(int valuesType)
    {
        this.valuesType = valuesType;
    }

    public void setTestPerforming(Integer testPerforming) {
        this.testPerforming = testPerforming;
    }

    /**
     * Only the flag is set; the button look changes on the next reloadContainer.
     */
    public void setContainerHold(boolean isContainerHold){
        this.isContainerHold = isContainerHold;
    }

    /**
     * The same value is written to both isReportSelected and isReportHold, and the button is not
     * restyled here.
     */
    public void setReportSelected(boolean isReportHold){
        this.isReportSelected = isReportHold;
        this.isReportHold = isReportHold;
    }

    /**
     * This setting is read by populateSetOneValues during init and by reloadContainer on every
     * reload.
     */
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }


}
