/*
 * Shows a combustion tab made of two stacked views: a Combustion container of live tool readings
 * and a Report of per-test containers, both fed from tool data. Local broadcasts registered in
 * onViewCreated drive the flow: a tool-change broadcast goes through assignTool to record and
 * select a tool, a disconnect broadcast clears it and empties the containers, and a link-tool
 * broadcast opens tool selection. updateCombustionValues merges a JSON measurement set into the
 * shared values map and copies matching entries into each container's cells. In live look-in it
 * also sends the map and hold states to React Native through MeasurementModule events. The
 * fragment must be attached to a MeasurementsViewActivity and have its view created before updates
 * arrive.
 */
package com.dallevan.decom.fp.Combustion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.Combustion.Containers.Combustion;
import com.dallevan.decom.fp.Combustion.Containers.Report;
import com.dallevan.decom.fp.Combustion.Containers.TestContainer;
import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.FPD.FlamewalkerCalculations;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.fp.util.Util;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CombustionFragment extends Fragment {
    Context context;
    Combustion combustion;
    Report report;

    MeasurementsViewActivity activity;
    public Integer tabSelected = null;
    View rootView;
    LinearLayout combustionTabContainer;
    ScrollView svCombustionTabContainer;
    /**
     * Latest JSON object for each measurement key, merged across calls to updateCombustionValues.
     * Keys are never removed here, so an entry from an earlier set stays until a later set
     * overwrites it.
     */
    HashMap<String, JSONObject> values = new HashMap<>();
    /**
     * Read from the "value" of the same-named entry in values on each displayed update, then
     * passed to the report.
     */
    Integer draftTestMark;
    /**
     * Read like draftTestMark and passed to both containers; reset to null in
     * combustionToolDisconnected.
     */
    Integer testPerforming;
    /**
     * Holds the previous tool selection. It is created in onViewCreated, so the receivers and
     * methods that use it rely on the view having been created first.
     */
    private CombustionTemporaryStorage objCombustionTemporaryStorage;
    /**
     * Bundle key under which newInstance stores the live look-in receiver flag for onCreate to
     * read back.
     */
    private static final String ARG_LLI_RECEIVER_MODE = "isLiveLookInReceiverMode";
    String toolType;
    String serialNumber;
    SIKTool tool;
    /**
     * When true, both containers are read-only, the root view gets a bordered background, and
     * updateCombustionValues displays data without a selected tool and without the minimum-count
     * check.
     */
    private boolean isLiveLookInReceiverMode = false;
    /**
     * Set by updateMeasurementsFromTool when the device type equals "BI". It makes the combustion
     * draft cell read the "df" entry and hides the report's draft cell.
     */
    private boolean isCat45Tool = false;

    /**
     * Puts the mode in the argument bundle rather than a field, so onCreate can read it back even
     * when the system recreates the fragment with its saved arguments.
     */
    public static CombustionFragment newInstance(boolean isLiveLookInReceiverMode) {
        CombustionFragment fragment = new CombustionFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_LLI_RECEIVER_MODE, isLiveLookInReceiverMode);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null only when the fragment was built without newInstance; the mode then
        // stays false.
        if (getArguments() != null) {
            this.isLiveLookInReceiverMode = getArguments().getBoolean(ARG_LLI_RECEIVER_MODE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException unless the host is a MeasurementsViewActivity, which
        // later supplies the calculations, the unit flag and the live look-in state.
        this.activity = (MeasurementsViewActivity) context;
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab5_combustion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // The storage is built and loads its previous selection before any receiver is registered,
        // so the first tool broadcast can already be compared against it.
        objCombustionTemporaryStorage = new CombustionTemporaryStorage();
        objCombustionTemporaryStorage.setContext(context);
        objCombustionTemporaryStorage.getPrevSelectionFromDB();

        // Register receiver to get changes from tools
        LocalBroadcastManager.getInstance(context).registerReceiver(onEventChangeCombustionFromTools,
                new IntentFilter("HGEventChangeCombustionFromTools"));

        // All four receivers stay registered until the UnregisterListenerCombustionFragment
        // broadcast arrives, and that receiver then removes all of them, itself included.
        LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerCombustionFragment,
                new IntentFilter("UnregisterListenerCombustionFragment"));

        LocalBroadcastManager.getInstance(context).registerReceiver(onSIKToolDisconnect,
                new IntentFilter("SIKToolLostConnection"));

        LocalBroadcastManager.getInstance(context).registerReceiver(onLinkToolTapped,
                new IntentFilter("LinkToolTapped"));

        if (this.isLiveLookInReceiverMode) {
            this.rootView.setBackground(ResourcesCompat.getDrawable(this.getResources(),
                    R.drawable.bordered_top_corners, null));
        }

        // Cleared before the containers are rebuilt; it is set again only when a tool is assigned.
        toolType = null;
        setContainers();
    }

    /**
     * Discards existing child views and builds fresh Combustion and Report views, so previously
     * shown values are lost. Combustion is added first and Report second, the order that
     * cleanCellsFromContainer's fallback relies on when it reads children 0 and 1.
     */
    public void setContainers() {
        combustionTabContainer = rootView.findViewById(R.id.combustionTabContainer);
        svCombustionTabContainer = rootView.findViewById(R.id.svCombustionTabContainer);
        combustionTabContainer.removeAllViews();

        combustion = new Combustion(getActivity());
        combustion.setReadOnly(this.isLiveLookInReceiverMode);
        combustion.init();
        report = new Report(getActivity());
        report.setReadOnly(this.isLiveLookInReceiverMode);
        report.init();

        combustionTabContainer.addView(combustion);
        combustionTabContainer.addView(report);
        // Scrolls back to the top so the new Combustion view is visible after a rebuild.
        svCombustionTabContainer.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Describes the combustion slot to the selection dialog. It uses tool index 9, the same index
     * onSIKToolDisconnect filters on, and the current tool's serial number, or an empty string
     * when no tool is selected. The dialog is shown with the child fragment manager, so it is tied
     * to this fragment.
     */
    public void onSerialNumberTapped() {
        MeasurementValue measurementValue = new MeasurementValue(this.context);
        measurementValue.name = "combustion";
        measurementValue.setToolIndex(9);
        measurementValue.unit = "";

        measurementValue.setSerialNumber(this.tool != null ? this.tool.getSerialNumber() : "");

        ToolSelectionDialogFragment toolSelectionDialogFragment = ToolSelectionDialogFragment
                .newInstance(measurementValue);
        toolSelectionDialogFragment.setContainerName("combustion");
        toolSelectionDialogFragment.show(getChildFragmentManager(), ToolSelectionDialogFragment.TAG);
    }

    /**
     * Branches on the field this.tool rather than on the argument; assignTool sets the field
     * first, so on that path both agree. A null field clears the containers. Otherwise the
     * selection is saved, and toolType, isCat45Tool and serialNumber are refreshed from the tool.
     */
    public void updateMeasurementsFromTool(SIKTool tool) {
        if (this.tool == null) {
            combustionToolDisconnected();
        } else {
            if (this.objCombustionTemporaryStorage != null) {
                this.objCombustionTemporaryStorage.savePrevSelection(tool);
            }
            toolType = tool.getDeviceType();
            setIsCat45Tool(tool.getDeviceType().equals("BI"));
            serialNumber = this.tool.getSerialNumber();
        }
    }

    /**
     * Returns false when no tool is selected; otherwise the answer comes from
     * SIKTool.isEqualToTool.
     */
    public boolean isSelectedToolEqualToTool(SIKTool tool) {
        if (this.tool == null) {
            return false;
        }

        if (this.tool.isEqualToTool(tool)) {
            return true;
        }

        return false;
    }

    /**
     * Parses the measurement set, merges every object-valued key into values, and then refreshes
     * the views only for source 3, and only when a tool is selected or the receiver mode is on.
     * Data from other sources is merged but not shown until a later source-3 call. A JSONException
     * anywhere below, such as a missing "value", silently stops the rest of the refresh.
     */
    public void updateCombustionValues(int srcTool, String measurements) {
        try {
            JSONObject combustionMeasurements = new JSONObject(measurements);

            Iterator<String> iterator = combustionMeasurements.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each key is read on its own, so a key whose value is not a JSON object is
                // skipped without losing the others.
                try {
                    JSONObject value = combustionMeasurements.getJSONObject(key);
                    this.values.put(key, value);
                } catch (JSONException e) {
                }
            }

            if (srcTool == 3
                    && (tool != null || this.isLiveLookInReceiverMode)) {

                // Outside receiver mode the merged map must hold more than
                // FLAMEWALKER_MEASUREMENTS_NUMBER entries: with a constant of N, N entries return
                // early and N+1 proceed. Because values only grows, every later call passes once
                // enough keys have arrived.
                if (!this.isLiveLookInReceiverMode &&
                        this.values.size() <= Constants.FLAMEWALKER_MEASUREMENTS_NUMBER) {
                    return;
                }

                // Both keys must be in values by now. get returns null for a missing key, and the
                // resulting NullPointerException is not caught by the JSONException handler.
                draftTestMark = this.values.get("draftTestMark").getInt("value");
                testPerforming = this.values.get("testPerforming").getInt("value");

                this.combustion.setTestPerforming(testPerforming);
                // While the combustion container is on hold, its cells keep their shown values,
                // but values is still updated and the report below is still filled.
                if (!this.combustion.isContainerHold()) {
                    List<CombustionMeasurementValue> combustionValues = combustion.getMeasurementValues();
                    for (CombustionMeasurementValue m : combustionValues) {
                        // Get value from measurements
                        JSONObject measurementValue = this.values.get(m.getName());

                        // Cat 45 tools report draft under "df", so that entry replaces the draft
                        // lookup.
                        if (m.getName().equals("draft") && isCat45Tool) {
                            measurementValue = this.values.get("df");
                        }

                        if (measurementValue != null) {
                            // These three cells skip unit conversion. An NA_VAL value is copied
                            // as-is. equipmentType and fuelType carry integer ids that the switch
                            // helpers turn into a stored key and a localized label, and o2ref's
                            // text is used as both value and raw value.
                            if (m.getName().equals("fuelType")
                                    || m.getName().equals("equipmentType")
                                    || m.getName().equals("o2ref")) {
                                // Custom value handling
                                if (measurementValue.getString("value").equals(Constants.NA_VAL)) {
                                    m.setRawValue(measurementValue.getString("raw_value"));
                                    m.setValue(measurementValue.getString("value"));
                                } else if (m.getName().equals("equipmentType")) {
                                    m.setRawValue(getEquipmentTypeKey(measurementValue.getInt("value")));
                                    m.setValue(getResources().getString(
                                            getEquipmentTypeLabel(measurementValue.getInt("value"))));
                                } else if (m.getName().equals("fuelType")) {
                                    m.setRawValue(getFuelTypeKey(measurementValue.getInt("value")));
                                    m.setValue(getResources().getString(
                                            getFuelTypeLabel(measurementValue.getInt("value"))));
                                } else if (m.getName().equals("o2ref")) {
                                    m.setValue(measurementValue.getString("value"));
                                    m.setRawValue(measurementValue.getString("value"));
                                }
                            } else {
                                // A format from the calculations, when non-null, replaces the
                                // cell's decimal format before conversion, so the converted value
                                // is rounded with that pattern.
                                String format = this.activity.getFlamewalkerCalculations()
                                        .getDraftsMeasurementDecimalFormat(isCat45Tool, m.getName());
                                if (format != null) {
                                    m.setDecimalFormat(format);
                                }
                                measurementValue = convertValue(measurementValue, m.getDecimalFormat());
                                m.updateValue(measurementValue);

                                // The coAir label embeds o2ref converted with "0.0". Conversion
                                // reads raw_value and writes value, so converting the same stored
                                // object again gives the same result.
                                if (m.getName().equals("coAir")) {

                                    if (this.values.get("o2ref") != null) {
                                        measurementValue = this.convertValue(this.values.get("o2ref"), "0.0");
                                        m.setLabel(String.format(context.getString(R.string.lbl_coAir),
                                                measurementValue.getString("value")));
                                    }
                                }

                            }
                        }
                    }
                }

                // The combustion view is redrawn before the report is given the test state and
                // filled.
                this.combustion.reloadContainer();
                this.report.setTestPerforming(this.testPerforming);
                this.report.setDraftTestMark(draftTestMark);

                if (!this.report.isContainerHold()) {
                    // Non-combustion tests read the same key as the cell name. The combustion test
                    // picks its source from the combustion container's values type.
                    for (TestContainer c : report.getTestContainers()) {
                        List<CombustionMeasurementValue> testValues = c.getMeasurementValues();
                        for (CombustionMeasurementValue m : testValues) {
                            JSONObject measurementValue;
                            if (c.getTestName().equals("combustion")) {
                                // Saved mode reads "df" for draft, the live key for paTempS, and
                                // "saved_" plus the name for every other cell; for example, a cell
                                // named co2 reads "saved_co2". These cells are marked as not live.
                                if (combustion.getValuesType() == Combustion.SAVED_VALUES_FROM_TOOL) {
                                    if (m.getName().equals("draft")) {
                                        measurementValue = this.values.get("df");
                                    } else if (m.getName().equals("paTempS")) {
                                        measurementValue = this.values.get(m.getName());
                                    } else {
                                        measurementValue = this.values.get("saved_" + m.getName());
                                    }
                                    m.setLiveValue(false);
                                } else if (combustion.getValuesType() == Combustion.LIVE_VALUES_FROM_TOOL) {
                                    measurementValue = this.values.get(m.getName());
                                    m.setLiveValue(true);
                                } else {
                                    CombustionMeasurementValue val;
                                    if ((val = getMeasurementFromCombustionContainer(m.getName())) != null) {
                                        m.setValue(val.getValue());
                                        m.setRawValue(val.getRawValue());
                                    }

                                    CombustionMeasurementValue o2refValue = getMeasurementFromCombustionContainer("o2ref");
                                    if (m.getName().equals("coAir") && o2refValue != null) {
                                        m.setLabel(String.format(context.getString(R.string.lbl_coAir),
                                                o2refValue.getValue()));
                                    }

                                    m.setLiveValue(true);
                                    continue;
                                }

                                // Same id-to-key and id-to-label mapping as in the combustion
                                // loop; continue skips conversion. o2ref is not in this list, so
                                // here it takes the numeric path below.
                                if (measurementValue != null && (m.getName().equals("fuelType")
                                        || m.getName().equals("equipmentType"))) {
                                    // Custom value handling
                                    if (measurementValue.getString("value").equals(Constants.NA_VAL)) {
                                        m.setRawValue(measurementValue.getString("raw_value"));
                                        m.setValue(measurementValue.getString("value"));
                                    } else if (m.getName().equals("equipmentType")) {
                                        m.setRawValue(getEquipmentTypeKey(measurementValue.getInt("value")));
                                        m.setValue(getResources().getString(
                                                getEquipmentTypeLabel(measurementValue.getInt("value"))));
                                    } else if (m.getName().equals("fuelType")) {
                                        m.setRawValue(getFuelTypeKey(measurementValue.getInt("value")));
                                        m.setValue(getResources().getString(
                                                getFuelTypeLabel(measurementValue.getInt("value"))));
                                    }
                                    continue;
                                } else if (m.getName().equals("draft")) {
                                    m.setHidden(isCat45Tool);
                                }
                            } else {
                                measurementValue = this.values.get(m.getName());
                            }

                            if (measurementValue != null) {
                                String format = this.activity.getFlamewalkerCalculations()
                                        .getDraftsMeasurementDecimalFormat(isCat45Tool, m.getName());
                                if (format != null) {
                                    m.setDecimalFormat(format);
                                }

                                measurementValue = this.convertValue(measurementValue, m.getDecimalFormat());
                                m.updateValue(measurementValue);

                                if (m.getName().equals("coAir")) {
                                    // The o2ref key follows the values type: "o2ref" for live,
                                    // "saved_o2ref" for saved. An empty string means no key was
                                    // found, and the label is left unchanged.
                                    String valueO2refKey = "";
                                    if (combustion.getValuesType() == Combustion.LIVE_VALUES_FROM_TOOL
                                            && this.values.get("o2ref") != null) {
                                        valueO2refKey = "o2ref";
                                    } else if (combustion.getValuesType() == Combustion.SAVED_VALUES_FROM_TOOL
                                            && this.values.get("saved_o2ref") != null) {
                                        valueO2refKey = "saved_o2ref";
                                    }

                                    if (!valueO2refKey.equals("")) {
                                        measurementValue = this.convertValue(this.values.get(valueO2refKey), "0.0");
                                        m.setLabel(String.format(context.getString(R.string.lbl_coAir),
                                                measurementValue.getString("value")));
                                    }
                                }
                            }
                        }
                    }
                }

                // Called with false here; updateReportContainerWithCombustionLiveValues calls it
                // with true.
                this.report.reloadContainer(false);

                // The states are nested as combustion {isHold, isReportSelected} and report
                // {isHold}, and the whole merged map is sent as a JSON string with the source
                // number as text.
                if (activity.getLiveLookIn()) {
                    WritableMap combustionStates = Arguments.createMap();
                    combustionStates.putBoolean("isHold", this.combustion.isContainerHold());
                    combustionStates.putBoolean("isReportSelected", this.combustion.isReportSelected());

                    WritableMap reportStates = Arguments.createMap();
                    reportStates.putBoolean("isHold", this.report.isContainerHold());

                    WritableMap reports = Arguments.createMap();
                    reports.putMap("combustion", combustionStates);
                    reports.putMap("report", reportStates);

                    this.sendLiveLookInValuesToReactNative(
                            new JSONObject(this.values).toString(),
                            String.valueOf(srcTool),
                            reports
                    );
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Mutates and returns the same object, which is usually the one stored in values. value is
     * replaced only when both value and raw_value are numeric and the activity reports different
     * units; the conversion reads raw_value, uses "name" as the measurement type and position as
     * the decimal pattern. Missing keys leave the object unchanged.
     */
    public JSONObject convertValue(JSONObject v, String position) {
        try {
            if (Util.isValueNumeric(v.getString("value"))
                    && Util.isValueNumeric(v.getString("raw_value"))
                    && activity.hasDifferentUnits) {
                v.put("value", convertUnitsValue(v.getString("name"), v.getString("raw_value"), position));
            }
        } catch (JSONException e) {
        }
        return v;
    }

    public String convertUnitsValue(String typeValue, String value, String position) {
        // Delegates unchanged to the activity's FlamewalkerCalculations.
        return activity.getFlamewalkerCalculations().convertUnitsValue(typeValue, value, position);
    }

    /**
     * Linear search returning the first combustion cell with the given name, or null when none
     * matches.
     */
    public CombustionMeasurementValue getMeasurementFromCombustionContainer(String name) {
        for (CombustionMeasurementValue mv : this.combustion.getMeasurementValues()) {
            if (mv.getName().equals(name)) {
                return mv;
            }
        }
        return null;
    }

    // Handle changes from tools
    private final BroadcastReceiver onEventChangeCombustionFromTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            SIKTool tool = (SIKTool) extras.getSerializable("tool");
            if (tool != null) {
                objCombustionTemporaryStorage.savePrevSelection(tool);
            }
            assignTool(tool);
        }
    };

    /**
     * This method is responsible for assigning the selected tool
     *
     * @param nTool Nearby tool
     */
    public void assignTool(SIKTool nTool) {
        // Synchronized on the fragment so that selecting a tool and refreshing from it are not
        // interleaved with another assignTool call.
        synchronized (this) {
            if (this.tool != null) {
                // With a tool already selected, a new tool is ignored when the storage's
                // validatePrevSelection returns true. With no tool selected, any argument, null
                // included, is assigned.
                if (objCombustionTemporaryStorage.validatePrevSelection(nTool)) {
                    return;
                }
            }
            this.tool = nTool;
            updateMeasurementsFromTool(nTool);
        }
    }

    /**
     * Maps an equipment type id to a string resource id; unknown ids give global_not_available. It
     * keeps the same cases as getEquipmentTypeKey, so each key has a matching label.
     */
    public Integer getEquipmentTypeLabel(Integer typeId) {
        switch (typeId) {
            case FlamewalkerCalculations.ATMOSPHERIC_BURNER_EQUIPMENT_TYPE:
                return R.string.lbl_combustion_atmospheric_burner;
            case FlamewalkerCalculations.POWER_BURNER_EQUIPMENT_TYPE:
                return R.string.lbl_combustion_power_burner;
            case FlamewalkerCalculations.HIGH_EFFICIENCY_EQUIPMENT_TYPE:
                return R.string.lbl_combustion_high_efficiency;
            case FlamewalkerCalculations.OIL_BURNER_EQUIPMENT_TYPE:
                return R.string.lbl_combustion_oil_burner;
            case FlamewalkerCalculations.OTHER_EQUIPMENT_TYPE:
                return R.string.lbl_combustion_other;
            default:
                return R.string.global_not_available;
        }
    }

    /**
     * Stable text key stored as the cell's raw value for an equipment type id; unknown ids give
     * "not_available".
     */
    public String getEquipmentTypeKey(Integer typeId) {
        switch (typeId) {
            case FlamewalkerCalculations.ATMOSPHERIC_BURNER_EQUIPMENT_TYPE:
                return "atmospheric_burner";
            case FlamewalkerCalculations.POWER_BURNER_EQUIPMENT_TYPE:
                return "power_burner";
            case FlamewalkerCalculations.HIGH_EFFICIENCY_EQUIPMENT_TYPE:
                return "high_efficiency";
            case FlamewalkerCalculations.OIL_BURNER_EQUIPMENT_TYPE:
                return "oil_burner";
            case FlamewalkerCalculations.OTHER_EQUIPMENT_TYPE:
                return "other";
            default:
                return "not_available";
        }
    }

    /**
     * Maps a fuel type id to a string resource id; unknown ids give global_not_available. It keeps
     * the same cases as getFuelTypeKey.
     */
    public Integer getFuelTypeLabel(Integer typeId) {
        switch (typeId) {
            case FlamewalkerCalculations.NATURAL_GAS_FUEL_TYPE:
                return R.string.lbl_combustion_natural_gas;
            case FlamewalkerCalculations.PROPANE_FUEL_TYPE:
                return R.string.lbl_combustion_propane;
            case FlamewalkerCalculations.LIGHT_OIL_FUEL_TYPE:
                return R.string.lbl_combustion_oil_2;
            case FlamewalkerCalculations.HEAVY_OIL_FUEL_TYPE:
                return R.string.lbl_combustion_oil_6;
            case FlamewalkerCalculations.KOKS_FUEL_TYPE:
                return R.string.lbl_combustion_KOKs;
            case FlamewalkerCalculations.TOWN_GAS_FUEL_TYPE:
                return R.string.lbl_combustion_town_gas;
            case FlamewalkerCalculations.COAL_FUEL_TYPE:
                return R.string.lbl_combustion_coal;
            case FlamewalkerCalculations.BIOFUEL_FUEL_TYPE:
                return R.string.lbl_combustion_biofuel;
            case FlamewalkerCalculations.COOKING_OVEN_GAS_FUEL_TYPE:
                return R.string.lbl_combustion_cooking_oven_gas;
            case FlamewalkerCalculations.CUSTOM_A_FUEL_TYPE:
                return R.string.lbl_combustion_custom_a;
            case FlamewalkerCalculations.CUSTOM_B_FUEL_TYPE:
                return R.string.lbl_combustion_custom_b;
            case FlamewalkerCalculations.CUSTOM_C_FUEL_TYPE:
                return R.string.lbl_combustion_custom_c;
            default:
                return R.string.global_not_available;
        }
    }

    /**
     * Stable text key stored as the cell's raw value for a fuel type id; unknown ids give
     * "not_available".
     */
    public String getFuelTypeKey(Integer typeId) {
        switch (typeId) {
            case FlamewalkerCalculations.NATURAL_GAS_FUEL_TYPE:
                return "natural_gas";
            case FlamewalkerCalculations.PROPANE_FUEL_TYPE:
                return "propane";
            case FlamewalkerCalculations.LIGHT_OIL_FUEL_TYPE:
                return "light_oil";
            case FlamewalkerCalculations.HEAVY_OIL_FUEL_TYPE:
                return "heavy_oil";
            case FlamewalkerCalculations.KOKS_FUEL_TYPE:
                return "koks";
            case FlamewalkerCalculations.TOWN_GAS_FUEL_TYPE:
                return "town_gas";
            case FlamewalkerCalculations.COAL_FUEL_TYPE:
                return "coal";
            case FlamewalkerCalculations.BIOFUEL_FUEL_TYPE:
                return "biofuel";
            case FlamewalkerCalculations.COOKING_OVEN_GAS_FUEL_TYPE:
                return "cooking_oven_gas";
            case FlamewalkerCalculations.CUSTOM_A_FUEL_TYPE:
                return "custom_a";
            case FlamewalkerCalculations.CUSTOM_B_FUEL_TYPE:
                return "custom_b";
            case FlamewalkerCalculations.CUSTOM_C_FUEL_TYPE:
                return "custom_c";
            default:
                return "not_available";
        }
    }

    /**
     * This method is responsible for handling tool disconnect
     */
    private BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            SIKTool nearbyTool = (SIKTool) extras.getSerializable("tool");
            if (nearbyTool.getIndex() == 9) {
                String action = extras.getString("action");
                toolDisconnected(nearbyTool, action);
            }
        }
    };

    /**
     * This method is responsible for disconnecting currently selected tool
     *
     * @param nTool  disconnected tool
     * @param action disconnected tool action
     */
    public void toolDisconnected(SIKTool nTool, String action) {
        // Does nothing without a selection. When the storage matches the lost tool with the
        // current one, assignTool(null) runs, and updateMeasurementsFromTool inside it also calls
        // combustionToolDisconnected once the field is null.
        if (this.tool == null) {
            return;
        }
        if (objCombustionTemporaryStorage.isEqualToTool(this.tool, nTool)) {
            assignTool(null);
            combustionToolDisconnected();
        }
    }

    /**
     * Opens the tool selection when the link tool action is tapped
     */
    private final BroadcastReceiver onLinkToolTapped = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSerialNumberTapped();
        }
    };

    /**
     * Removes all four receivers, itself included, through the context passed to onReceive.
     */
    private final BroadcastReceiver onUnregisterListenerCombustionFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unregister receiver
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventChangeCombustionFromTools);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerCombustionFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onLinkToolTapped);
        }
    };

    public void setCombustionReportHold(boolean isReport) {
        // Forwards the report-hold flag to the combustion container.
        this.combustion.setReportHold(isReport);
    }

    /**
     * Stores the negated flag and then runs the container's hold-tap handler; the two methods
     * below follow the same pattern.
     */
    public void pauseCombustionContainer(boolean hold) {
        combustion.setContainerHold(!hold);
        combustion.onHoldButtonTapped();
    }

    public void holdCombustionReportBtn(boolean hold) {
        combustion.setReportSelected(!hold);
        combustion.onReportButtonTapped();
    }

    public void pauseReportContainer(boolean hold) {
        report.setContainerHold(!hold);
        report.onLiveHoldButtonTapped();
    }

    /**
     * True as soon as any test container has saved values; false when there are none or the report
     * has no containers.
     */
    public boolean hasSavedValues() {
        for (TestContainer container : report.getTestContainers()) {
            if (container.getHasSavedValues()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A combustion container that is not on hold is emptied, and in live look-in React Native is
     * told with containerIndex "-1"; a held one keeps its values and only loses its test state.
     * The report is handled the same way, except that in live-hold mode with combustion held it is
     * cleaned with true and no event is sent. tool and toolType are left unchanged.
     */
    public void combustionToolDisconnected() {
        if (!this.combustion.isContainerHold()) {
            this.combustion.cleanContainer();

            if (this.activity.getLiveLookIn()) {
                WritableMap params = Arguments.createMap();
                params.putString("name", "Combustion");
                params.putString("containerIndex", String.valueOf(-1));

                MeasurementModule.sendEvent(
                        MeasurementModule.getReactContext(),
                        "disconnectLLIToolFromCellInContainer",
                        params
                );
            }
        } else {
            this.combustion.setTestPerforming(null);
        }

        if (!this.report.isContainerHold()) {
            if (this.combustion.getValuesType() == Combustion.LIVE_HOLD_VALUES && this.combustion.isContainerHold()) {
                this.report.cleanContainer(true);
            } else {
                this.report.cleanContainer(false);

                if (this.activity.getLiveLookIn()) {
                    WritableMap params = Arguments.createMap();
                    params.putString("name", "Report");
                    params.putString("containerIndex", String.valueOf(-1));

                    MeasurementModule.sendEvent(
                            MeasurementModule.getReactContext(),
                            "disconnectLLIToolFromCellInContainer",
                            params
                    );
                }
            }
        } else {
            this.report.setTestPerforming(null);
        }
        testPerforming = null;
        serialNumber = null;
    }

    /**
     * This method is responsible for updating report with combustion values
     */
    public void updateReportContainerWithCombustionLiveValues() {
        // Copies the combustion container's shown values into the report's combustion test by
        // matching names and marks them live. If several tests are named combustion, the last
        // wins; if none is, the list stays empty and nothing is copied.
        List<CombustionMeasurementValue> ncm = new ArrayList<>();
        for (TestContainer c : report.getTestContainers()) {
            if (c.getTestName().equals("combustion")) {
                ncm = c.getMeasurementValues();
            }
        }

        List<CombustionMeasurementValue> cmv = this.combustion.getMeasurementValues();
        for (CombustionMeasurementValue m : cmv) {
            for (CombustionMeasurementValue nm : ncm) {
                if (!nm.getName().equals(m.getName())) continue;
                nm.setValue(m.getValue());
                nm.setRawValue(m.getRawValue());
                nm.setLiveValue(true);
            }
        }

        this.report.reloadContainer(true);
    }

    /**
     * Sends one onCombustionContainerDataReceived event per test container that has saved values,
     * carrying that container's JSON. Nothing is sent when no container has saved values.
     */
    public void prepareCombustionMeasurements() {
        for (TestContainer container : this.report.getTestContainers()) {
            if (!container.getHasSavedValues()) {
                continue;
            }

            String jsonValue = container.getJSONValue();
            WritableMap params = Arguments.createMap();
            params.putString("containerJSON", jsonValue);

            MeasurementModule.sendEvent(
                    MeasurementModule.getReactContext(),
                    "onCombustionContainerDataReceived",
                    params
            );
        }
    }

    /**
     * Sends live look-in measurements and container states to react native
     */
    private void sendLiveLookInValuesToReactNative(String measurements, String srcTool, WritableMap reports) {
        // Without a selected tool nothing is sent, so in receiver mode with no tool the views
        // update but React Native gets no live look-in values.
        if (this.tool == null) {
            return;
        }

        WritableMap sourceToolParams = Arguments.createMap();
        sourceToolParams.putString("datasetNumber", srcTool);
        sourceToolParams.putString("productCode", this.tool.getDeviceType());

        WritableMap containerParams = Arguments.createMap();
        containerParams.putString("reportName", "combustion");
        containerParams.putMap("containers", reports);
        containerParams.putString("measurements", measurements);
        containerParams.putMap("tool", sourceToolParams);

        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "updateLiveLookInValues", containerParams);
    }

    /**
     * This method is responsible for sending selected report name to react native
     */
    public void sendReportToReactNative(String reportName, String containerName) {
        // Serial number and type come from the selected tool or, without one, from the stored
        // previous selection split on "-": the first part is the serial number and the second the
        // type. The stored text must contain a "-", or reading index 1 throws.
        String serialNumber;
        String type;
        if(this.tool != null){
            serialNumber = this.tool.getSerialNumber();
            type = this.tool.getDeviceType();
        }else{
            String[] stringSplit = this.objCombustionTemporaryStorage.getPrevSelection().split("-");
            serialNumber = stringSplit[0];
            type = stringSplit[1];
        }
        // The tool is sent as a JSON string built by concatenation, not as a nested map.
        String tool = "{\"serialNumber\":\"" + serialNumber + "\",\"type\":\"" + type + "\"}";

        WritableMap containerParam = Arguments.createMap();
        containerParam.putString("reportName", reportName);
        containerParam.putString("assessmentType", containerName);
        containerParam.putString("tool", tool);

        MeasurementModule.sendEvent(MeasurementModule.getReactContext(),
                "onMeasurementsReportSaveTap", containerParam);
    }

    /**
     * Delete cells from the named container
     */
    public void cleanCellsFromContainer(String containerName) {
        // The names "Combustion" and "Report" match the "name" values sent in
        // disconnectLLIToolFromCellInContainer events; other names are ignored. When a field is
        // null, the child views are searched instead, relying on the order set in setContainers.
        if (containerName.equals("Combustion")) {
            if (this.combustion != null) {
                this.combustion.cleanContainer();
            } else if (this.combustionTabContainer.getChildCount() > 0
                    && this.combustionTabContainer.getChildAt(0) instanceof Combustion) {
                ((Combustion) this.combustionTabContainer.getChildAt(0)).cleanContainer();
            }
        } else if (containerName.equals("Report")) {
            if (this.report != null) {
                this.report.cleanContainer(false);
            } else if (this.combustionTabContainer.getChildCount() > 0
                    && this.combustionTabContainer.getChildAt(1) instanceof Report) {
                ((Report) this.combustionTabContainer.getChildAt(1)).cleanContainer(false);
            }
        }
    }

    /**
     * Get combustion report
     */
    public Report getReport() {
        // Returns null before setContainers has run.
        return report;
    }

    public String getSerialNumber(){
        // Null after combustionToolDisconnected until the next tool assignment.
        return this.serialNumber;
    }

    public SIKTool getTool(){
        // The currently selected tool, or null after a disconnect.
        return this.tool;
    }

    public void setIsCat45Tool(boolean isCat45Tool){
        // Also set from updateMeasurementsFromTool. The next displayed update then changes the
        // draft source and the report's draft visibility.
        this.isCat45Tool = isCat45Tool;
    }
}
