/*
 * Builds a collapsible combustion report panel with six TestContainer sections (combustion,
 * ambient CO, draft, fuel pressure, P1/P2 manometer and smoke), and shows only the sections that
 * hold saved values. init must run first, because it inflates the layout, binds the views and,
 * through populateManometerValues, sets the pP1s, pP2s and pP1P2 fields that calculateDeltaP
 * reads. Callers set testPerforming, draftTestMark, isReadOnly and hold state, and these decide
 * which views and button states appear. cleanContainer resets values and then calls
 * reloadContainer, which either shows the link-tool prompt or recomputes delta P and rebuilds the
 * visible list through validateSavedValuesOnEachTest.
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

import com.dallevan.decom.fp.Combustion.CombustionMeasurementValue;
import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;

import java.util.ArrayList;
import java.util.List;

public class Report extends RelativeLayout {

    //interface elements
    LinearLayout llCombustionReportTests;
    ImageButton btnLiveHold;
    TextView txtLinkTool;
    public TextView txtNoSavedTests;
    View view;
    CombustionMeasurementValue pP1s, pP2s, pP1P2;
    /**
     * Starts true, so the first tap on the toggle collapses the content.
     */
    boolean isExpanded = true;
    private final MeasurementsViewActivity activity;
    private final Context context;

    /**
     * Whether live readings are frozen; the live/hold button flips it, and holdReport copies it
     * onto every measurement value.
     */
    private boolean isContainerHold = false;
    /**
     * Sections in the order init adds them, which is also the order validateSavedValuesOnEachTest
     * adds them to the screen.
     */
    private final List<TestContainer> testContainers = new ArrayList();
    /**
     * init reads this once, so setReadOnly must be called before init for the link-tool text to be
     * greyed out.
     */
    private boolean isReadOnly = false;
    /**
     * Unboxed when a saved df value is checked, so it must be set through setDraftTestMark before
     * that check runs.
     */
    private Integer draftTestMark;
    // null when no test is being performed
    private Integer testPerforming;

    /**
     * The context must be a MeasurementsViewActivity, because the cast below throws a
     * ClassCastException for any other type; views are bound later in init, not here.
     */
    public Report(Context context) {
        super(context);
        this.context = context;
        activity = (MeasurementsViewActivity) context;
    }

    //Initialize with LayoutInflater
    public void init(){
        // With this Report as root, the layout is attached to it and View.inflate returns the
        // root, so the lookups below search this view's own children.
        view = inflate(context, R.layout.combustion_report_container, this);
        llCombustionReportTests =  view.findViewById(R.id.combustion_report_values_ll);
        txtNoSavedTests = view.findViewById(R.id.no_saved_tests_txt);
        txtLinkTool = view.findViewById(R.id.link_tool_txt);
        btnLiveHold = view.findViewById(R.id.combustion_report_btn_live_hold);
        ImageView ivToggle = view.findViewById(R.id.iv_combustion_report_toggle_container);
        LinearLayout contentReport = view.findViewById(R.id.combustion_report_expanded_view);

        // Each section gets a fixed test name; cleanContainer matches "combustion", and
        // TestContainer.getJSONValue writes the name as the section name.
        TestContainer combustion = new TestContainer(context);
        combustion.setValues("combustion",context.getString(R.string.combustion_title), populateCombustionValues());
        testContainers.add(combustion);

        TestContainer ambient = new TestContainer(context);
        ambient.setValues("ambient",context.getString(R.string.ambient_co_title), populateAmbientValues());
        testContainers.add(ambient);

        TestContainer draft = new TestContainer(context);
        draft.setValues("draft",context.getString(R.string.drafts_title), populateDraftValues());
        testContainers.add(draft);

        TestContainer fuelPressure = new TestContainer(context);
        fuelPressure.setValues("fuel_pressure",context.getString(R.string.fuel_pressure_title), populateFuelValues());
        testContainers.add(fuelPressure);

        TestContainer p1p2Pressure = new TestContainer(context);
        p1p2Pressure.setValues("p1p2_pressure",context.getString(R.string.manometer_title_flamewalker), populateManometerValues());
        testContainers.add(p1p2Pressure);

        TestContainer smokePressure = new TestContainer(context);
        smokePressure.setValues("smoke",context.getString(R.string.smoke_test_title), populateSmokeValues());
        testContainers.add(smokePressure);

        btnLiveHold.setOnClickListener(btn_view -> onLiveHoldButtonTapped());

        txtLinkTool.setOnClickListener(link_view -> onLinkToolTapped() );

        if (isReadOnly) {
            txtLinkTool.setEnabled(false);
            txtLinkTool.setTextColor(getResources().getColor(R.color.gray_1));
        }

        ivToggle.setOnClickListener(v -> onCollapseExpandTapped(ivToggle,contentReport));
        // Live/hold starts disabled; validateSavedValuesOnEachTest enables it once at least one
        // section has saved values.
        btnLiveHold.setEnabled(false);
        btnLiveHold.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.disable_btn, null ));
        btnLiveHold.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause_32_disable, null));
    }

    /**
     * isExpanded holds the state before the tap: an expanded panel gets the down arrow and GONE
     * content, a collapsed one gets the up arrow and VISIBLE content, and the flag is then
     * inverted.
     */
    public void onCollapseExpandTapped(ImageView ivToggle, LinearLayout contentReport) {
        if (!isExpanded) {
            ivToggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
            contentReport.setVisibility(VISIBLE);
        } else {
            ivToggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
            contentReport.setVisibility(GONE);
        }
        isExpanded  = !isExpanded;
    }

    public void onLiveHoldButtonTapped() {
        // Flipped first, so the branches below see the new state; in read-only mode the button
        // images stay as they are, but the hold state still changes and is still passed on below.
        isContainerHold = !isContainerHold;
        if (!isReadOnly){
            if (isContainerHold){
                btnLiveHold.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
                btnLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
            }else{
                // Releasing hold while no test is running asks the combustion fragment to handle a
                // disconnected tool instead of restoring the live button images.
                if (testPerforming == null) {
                    activity.getCombustionFragment().combustionToolDisconnected();
                } else {
                    btnLiveHold.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                    btnLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
                }
            }
        }

        // Every value's hold flag and the fragment are updated, then each adapter redraws so the
        // rows reflect the new flag.
        holdReport(isContainerHold);
        activity.getCombustionFragment().setCombustionReportHold(isContainerHold);
        for (int i = 0; i< testContainers.size(); i++) {
            testContainers.get(i).updateAdapter();
        }
    }

    public void onLinkToolTapped(){
        // Report does not act on the tap itself; receivers registered with LocalBroadcastManager
        // for the "LinkToolTapped" action handle it.
        Intent intent = new Intent("LinkToolTapped");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Applies the flag to every value of every section, including sections that are not currently
     * shown.
     */
    public void holdReport(Boolean isHold){
        for (TestContainer test : testContainers){
            for (CombustionMeasurementValue combustionMeasurementValue : test.getMeasurementValues()){
                combustionMeasurementValue.setIsHold(isHold);
            }
        }
    }

    // Check if there are saved values on container to show or if the report container is empty
    public void validateSavedValuesOnEachTest(){

        // Cleared first so that each call adds back only the sections that qualify now; re-adding
        // a TestContainer that still had this parent would throw.
        llCombustionReportTests.removeAllViews();

        for (TestContainer test : testContainers){
            List<CombustionMeasurementValue> valuesToValidate = test.getMeasurementValues();
            // Reset on every pass so a section whose values were cleared drops out of the list.
            test.setHasSavedValues(false);

            for (CombustionMeasurementValue measurement : valuesToValidate) {
                // A value counts only if it is not paTempS or the combustion draft, is neither NA
                // nor NS, and differs from its initial empty value; a combustion section with only
                // those two names set stays hidden.
                if (!measurement.getName().equals("paTempS") &&
                        !measurement.getName().equals("draft") &&
                        !measurement.isNaVal() &&
                        !measurement.isNsVal() &&
                        !measurement.getValue().equals(measurement.getInitialEmptyValue())) {

                    // When the draft test mark is 0, a counted df does not set the section's flag,
                    // while a saved dd or dof still sets it whatever the order in populateDraftValues.
                    if (measurement.getName().equals("df")){
                        // Example: with df saved, dd and dof still empty and a mark of 0, no value
                        // sets the flag, so the draft section is not added.
                        if (draftTestMark == 0){ // a saved df value does not count while the draft test mark is 0
                            continue;
                        }
                    }

                    test.setHasSavedValues(true);

                }
            }

            if (test.getHasSavedValues()){
                test.updateAdapter();
                llCombustionReportTests.addView(test);
            }
        }

        // The child count is above zero exactly when at least one section was added in the loop
        // above.
        if (llCombustionReportTests.getChildCount() > 0){
            txtNoSavedTests.setVisibility(GONE);
            llCombustionReportTests.setVisibility(VISIBLE);

            // While held or read-only, the button keeps its current look; the held, selected
            // images are not overwritten here.
            if (!isContainerHold && !isReadOnly){
                btnLiveHold.setEnabled(true);
                btnLiveHold.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
                btnLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
            }
        } else {
            // The list itself stays visible here but has no children, so only the no-saved-tests
            // text shows.
            txtNoSavedTests.setVisibility(VISIBLE);
            btnLiveHold.setEnabled(false);
            btnLiveHold.setBackground(getResources().getDrawable(R.drawable.disable_btn));
            btnLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
        }
    }

    /**
     * Builds fourteen values whose list order is their display order, so o2ref follows paTempS
     * even though it is created earlier; temperature and manometer unit labels are read from the
     * user's units only when the list is built.
     */
    public List<CombustionMeasurementValue> populateCombustionValues(){
        List<CombustionMeasurementValue> combustionMeasurements =  new ArrayList<>();

        CombustionMeasurementValue fuelType = new CombustionMeasurementValue("fuelType", context.getString(R.string.lbl_fuelType), "");
        CombustionMeasurementValue equipmentType = new CombustionMeasurementValue("equipmentType", context.getString(R.string.lbl_equipmentType), "");
        CombustionMeasurementValue stackTemp = new CombustionMeasurementValue("stackTemp", context.getString(R.string.lbl_stackTemp),activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));
        CombustionMeasurementValue o2 = new CombustionMeasurementValue("oxygen",context.getString(R.string.lbl_o2),"%");
        CombustionMeasurementValue co = new CombustionMeasurementValue("co", context.getString(R.string.lbl_co),"PPM");
        // The coAir label is filled with the empty-value string, and cleanContainer restores the
        // same label before it resets coAir.
        CombustionMeasurementValue coAir = new CombustionMeasurementValue("coAir", String.format(context.getString(R.string.lbl_coAir), context.getString(R.string.empty_value)),"PPM");
        CombustionMeasurementValue ea = new CombustionMeasurementValue("ea",context.getString(R.string.lbl_ea),"%");
        CombustionMeasurementValue draft = new CombustionMeasurementValue("draft",context.getString(R.string.lbl_flue_draft),activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")));
        CombustionMeasurementValue co2 = new CombustionMeasurementValue("co2",context.getString(R.string.lbl_co2), "%");
        CombustionMeasurementValue efficiency = new CombustionMeasurementValue("efficiency",context.getString(R.string.lbl_efficiency),"%");
        CombustionMeasurementValue reference02 = new CombustionMeasurementValue("o2ref",context.getString(R.string.lbl_reference02),"%");
        CombustionMeasurementValue primary = new CombustionMeasurementValue("paTempS", context.getString(R.string.lbl_primary),activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), Constants.NA_VAL);
        CombustionMeasurementValue qA = new CombustionMeasurementValue("qA", context.getString(R.string.lbl_qA),"%");
        CombustionMeasurementValue dewpoint = new CombustionMeasurementValue("dp", context.getString(R.string.lbl_dewPoint),activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")));

        // Only these values get an explicit format; the rest keep whatever default
        // CombustionMeasurementValue uses.
        fuelType.setDecimalFormat("0");
        equipmentType.setDecimalFormat("0");
        co.setDecimalFormat("0");
        coAir.setDecimalFormat("0");
        draft.setDecimalFormat("0.000");
        qA.setDecimalFormat("0.0");

        combustionMeasurements.add(fuelType);
        combustionMeasurements.add(equipmentType);
        combustionMeasurements.add(stackTemp);
        combustionMeasurements.add(o2);
        combustionMeasurements.add(co);
        combustionMeasurements.add(coAir);
        combustionMeasurements.add(ea);
        combustionMeasurements.add(draft);
        combustionMeasurements.add(co2);
        combustionMeasurements.add(efficiency);
        combustionMeasurements.add(primary);
        combustionMeasurements.add(reference02);
        combustionMeasurements.add(qA);
        combustionMeasurements.add(dewpoint);

        return combustionMeasurements;
    }

    public List<CombustionMeasurementValue> populateAmbientValues(){
        List<CombustionMeasurementValue> ambientMeasurements =  new ArrayList<>();
        CombustionMeasurementValue ambientCO = new CombustionMeasurementValue("ambientCOs",context.getString(R.string.lbl_ambientCO),"PPM", Constants.NA_VAL);
        ambientCO.setDecimalFormat("0");
        ambientMeasurements.add(ambientCO);
        return ambientMeasurements;
    }

    /**
     * The names dd, df and dof are what validateSavedValuesOnEachTest checks; only df is tied to
     * draftTestMark.
     */
    public List<CombustionMeasurementValue> populateDraftValues() {

        List<CombustionMeasurementValue> draftMeasurements = new ArrayList<>();
        CombustionMeasurementValue flueDraft = new CombustionMeasurementValue("dd", context.getString(R.string.lbl_dd), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        flueDraft.setDecimalFormat("0.000");

        CombustionMeasurementValue dilutionDraft = new CombustionMeasurementValue("df", context.getString(R.string.lbl_df), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        dilutionDraft.setDecimalFormat("0.000");

        CombustionMeasurementValue overFireDraft = new CombustionMeasurementValue("dof", context.getString(R.string.lbl_dof), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        overFireDraft.setDecimalFormat("0.000");

        draftMeasurements.add(flueDraft);
        draftMeasurements.add(dilutionDraft);
        draftMeasurements.add(overFireDraft);
        return draftMeasurements;
    }

    /**
     * No decimal format is set here, so all three fuel-pressure values keep the class default.
     */
    public List<CombustionMeasurementValue> populateFuelValues() {

        List<CombustionMeasurementValue> fuelMeasurements = new ArrayList<>();
        CombustionMeasurementValue inlet= new CombustionMeasurementValue("fpInput", context.getString(R.string.lbl_inlet), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        CombustionMeasurementValue outletA = new CombustionMeasurementValue("fpOutput", context.getString(R.string.lbl_outletA), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        CombustionMeasurementValue outletB = new CombustionMeasurementValue("fpOutput2", context.getString(R.string.lbl_outletB), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        fuelMeasurements.add(inlet);
        fuelMeasurements.add(outletA);
        fuelMeasurements.add(outletB);
        return fuelMeasurements;
    }

    /**
     * Also stores the three values in fields for calculateDeltaP; calling this again would point
     * the fields at new objects that are not the ones held by the section built in init.
     */
    public List<CombustionMeasurementValue> populateManometerValues() {
        List<CombustionMeasurementValue> manometermeasurements = new ArrayList<>();
        pP1s = new CombustionMeasurementValue("pP1s", context.getString(R.string.lbl_p1_flamewalker), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        pP2s = new CombustionMeasurementValue("pP2s", context.getString(R.string.lbl_p2_flamewalker), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);
        pP1P2 = new CombustionMeasurementValue("pP1P2", context.getString(R.string.lbl_p1_p2_flamewalker), activity.getCalculations().getUnitLabel(activity.userUnits.get("manometer")), Constants.NA_VAL);

        // pP1s's format, "0.00", is also the format passed in for the computed delta P.
        pP1s.setDecimalFormat("0.00");
        pP2s.setDecimalFormat("0.00");
        pP1P2.setDecimalFormat("0.00");

        manometermeasurements.add(pP1s);
        manometermeasurements.add(pP2s);
        manometermeasurements.add(pP1P2);
        return manometermeasurements;
    }

    public List<CombustionMeasurementValue> populateSmokeValues() {
        List<CombustionMeasurementValue> smokeMeasurements = new ArrayList<>();
        CombustionMeasurementValue smokeValue = new CombustionMeasurementValue("smoke", context.getString(R.string.lbl_smoke), "", Constants.NA_VAL);
        smokeValue.setDecimalFormat("0");
        smokeMeasurements.add(smokeValue);
        return smokeMeasurements;
    }

    /**
     * Example: cleanContainer(false) clears testPerforming, so the first branch shows the
     * link-tool prompt and hides the list; cleanContainer(true), or any call during a test,
     * recomputes delta P and rebuilds the list.
     */
    public void reloadContainer(boolean isClean) {
        if (testPerforming == null && !isClean){
            // Only pP1P2 is reset in this branch; the other values keep whatever they hold.
            pP1P2.setValue(pP1P2.getInitialEmptyValue());
            txtLinkTool.setVisibility(VISIBLE);
            txtNoSavedTests.setVisibility(GONE);
            llCombustionReportTests.setVisibility(GONE);
            for (TestContainer test : testContainers){
                test.setHasSavedValues(false);
            }
        }else{
            // Delta P is computed before validation, so pP1P2 counts as a saved value whenever
            // both readings exist.
            calculateDeltaP();
            txtLinkTool.setVisibility(GONE);
            validateSavedValuesOnEachTest();
        }
    }

    /**
     * Both P1 and P2 must be neither NA nor NS; the difference is then taken from their raw
     * values, formatted with pP1s's format for display and stored raw as well, so getJSONValue
     * exports the raw figure. Otherwise pP1P2 is reset, so no stale difference stays on screen.
     */
    public void calculateDeltaP(){
        if (!pP1s.isNaVal() && !pP1s.isNsVal() && !pP2s.isNaVal() && !pP2s.isNsVal()){
            String calculatedValue = activity.getFlamewalkerCalculations().calculateDeltaPValue(pP1s.getRawValue(), pP2s.getRawValue(), pP1s.getDecimalFormat());
            pP1P2.setValue(calculatedValue);
            pP1P2.setRawValue(activity.getFlamewalkerCalculations().calculateDeltaPRawValue(pP1s.getRawValue(), pP2s.getRawValue()));
        }else{
            pP1P2.resetMeasurement();
        }
    }

    public void cleanContainer(boolean keepCombustion) {

        // Cleared first so that reloadContainer(false) at the end takes the link-tool branch.
        testPerforming = null;
        for (TestContainer test : this.getTestContainers()){
            for (CombustionMeasurementValue cmv : test.getMeasurementValues()) {
                // Skips each combustion value but not that section's updateAdapter call below.
                if (test.getTestName().equals("combustion") && keepCombustion) continue; // combustion values are kept when requested
                if (cmv.getName().equals("coAir")) cmv.setLabel(String.format(context.getString(R.string.lbl_coAir), context.getString(R.string.empty_value)));
                cmv.resetMeasurement();
            }
            test.updateAdapter();
        }

        btnLiveHold.setEnabled(false);
        btnLiveHold.setBackground(getResources().getDrawable(R.drawable.disable_btn));
        btnLiveHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));

        // Clears the hold flag on every value so the rows go back to live display.
        holdReport(false);
        reloadContainer(keepCombustion);
    }

    public Integer getDraftTestMark(){
        return draftTestMark;
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this report.
     */
    public List<TestContainer> getTestContainers(){
        return this.testContainers;
    }

    public boolean isContainerHold() {
        return isContainerHold;
    }

    public void setContainerHold(boolean containerHold) {
        isContainerHold = containerHold;
    }

    /**
     * Must be set before validateSavedValuesOnEachTest reaches a saved df value.
     */
    public void setDraftTestMark(Integer draftValue){
        draftTestMark = draftValue;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    /**
     * Null means no test is running; reloadContainer and onLiveHoldButtonTapped branch on that.
     */
    public  void setTestPerforming(Integer value) {
        testPerforming = value;
    }
}
