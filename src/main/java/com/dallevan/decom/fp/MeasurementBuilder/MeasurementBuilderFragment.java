/*
 * Shows a list of display selectors for the measurement screen, fills them from the saved
 * container settings and writes them back. populateMeasurementBuilder builds currentData from
 * defaults and then overrides them with the JSON settings string held by MeasurementsViewActivity.
 * updateSelection then applies the enable/disable rules, and fillRecyclerView gives the list to
 * MeasurementBuilderAdapter. applySelectedValues reads the selectors from that same list, encodes
 * them as JSON, stores the result on the activity and refreshes its side tab when the text
 * changed. A local "EventClosePicker" broadcast re-runs the rules and redraws the list, and
 * removeBroadcast must be called to unregister it.
 */
package com.dallevan.decom.fp.MeasurementBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.MeasurementsSideTab2;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementBuilderFragment extends Fragment {
    /**
     * Set in onAttach. Every resource lookup and LocalBroadcastManager call here uses it, so
     * building the selectors and registering the receiver need the fragment to be attached first.
     */
    private Context context;
    private RecyclerView radioListRv;
    private MeasurementBuilderAdapter measurementBuilderAdapter;
    String LOG_TAG = "BUILDER FRAGMENT LOG";

    /**
     * Ordered rows shown by the adapter. The nine container-type keys added in
     * populateMeasurementBuilder are distinct, so getSelectorByName finds exactly one entry for
     * each. The field is final and is cleared and refilled in place, so the list object given to
     * the adapter stays the same one.
     */
    private final List<MeasurementBuilderSelector> currentData = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_measurement_builder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Event to register
        LocalBroadcastManager.getInstance(context).registerReceiver(onEventClosePicker, new IntentFilter("EventClosePicker"));

        // currentData must be filled before fillRecyclerView hands it to the adapter, so the first
        // layout already shows the loaded values.
        populateMeasurementBuilder();

        radioListRv = view.findViewById(R.id.radio_panel_listing);
        radioListRv.setLayoutManager(new LinearLayoutManager(context));
        fillRecyclerView();
    }


    /**
     * Adds the default selectors, then overrides them with any saved values, then applies the
     * dependency rules in updateSelection. Each call rebuilds currentData, and getSelectorByName
     * returns the first match for a key.
     */
    public void populateMeasurementBuilder() {
        // Defaults: the manometer starts at 1 within 0..4, the air and refrigerant container
        // counts start at 0, and the boolean rows start at false except capacity.
        MeasurementBuilderSelector manometer = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_manometer), "manometer");
        int[] manometerRange = {0, 4};
        manometer.setOptionsRange(manometerRange);
        manometer.setSelectedValue(1);

        MeasurementBuilderSelector measurementAir = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_airside_containers_to_display), "measurements_air");
        int[] measurementAirRange = {0, 8};
        measurementAir.setOptionsRange(measurementAirRange);

        MeasurementBuilderSelector measurementRefrigerant = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_refrigerant_side_containers_to_display), "measurements_refrigerant");
        int[] measurementRefrigerantRange = {0, 4};
        measurementRefrigerant.setOptionsRange(measurementRefrigerantRange);

        MeasurementBuilderSelector pressureDifferential = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_pressure_differential), "pressure_differential");
        pressureDifferential.setBooleanSelector(true);

        MeasurementBuilderSelector airsideBTU = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_airside_BTU), "capacity");
        airsideBTU.setBooleanSelector(true);
        airsideBTU.setSelectedValue(true);

        MeasurementBuilderSelector airSideDiag = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_airside_diagnostic), "diagnostics_air");
        airSideDiag.setBooleanSelector(true);

        MeasurementBuilderSelector refrigerantSideDiag = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_refrigerant_side_diagnostic), "diagnostics_refrigerant");
        refrigerantSideDiag.setBooleanSelector(true);

        // outdoor_dry_bulb is a boolean row that also has a 0..1 range. Its selectedValue2 is
        // packed together with the main value into one saved number (see applySelectedValues).
        MeasurementBuilderSelector outdoorDryBulb = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_outdoor_dry_bulb), "outdoor_dry_bulb");
        outdoorDryBulb.setBooleanSelector(true);
        int[] outdoorDryBulbRange = {0, 1};
        outdoorDryBulb.setOptionsRange(outdoorDryBulbRange);

        MeasurementBuilderSelector temperatureWater = new MeasurementBuilderSelector(context.getResources().getString(R.string.MB_display_water_temperature_differential), "temperature_water");
        temperatureWater.setBooleanSelector(true);

        currentData.clear();
        currentData.add(manometer);
        currentData.add(measurementAir);
        currentData.add(measurementRefrigerant);
        currentData.add(pressureDifferential);
        currentData.add(airsideBTU);
        currentData.add(airSideDiag);
        currentData.add(refrigerantSideDiag);
        currentData.add(outdoorDryBulb);
        currentData.add(temperatureWater);

        try {
            // A saved key that matches no selector is skipped, and selectors absent from the JSON
            // keep the defaults above. If the JSON fails to parse, the catch logs it, the defaults
            // stand, and updateSelection still runs.
            JSONObject containersSettings = new JSONObject(MeasurementsViewActivity.getmInstanceActivity().getContainersSettings());

            Boolean outdoorApplied = false;
            Iterator<String> keys = containersSettings.keys();
            while (keys.hasNext()) {

                String containerType = keys.next();
                String settingValue = containersSettings.getString(containerType);

                MeasurementBuilderSelector selector = getSelectorByName(containerType);

                if (selector == null) {
                    continue;
                }

                if (selector.isBooleanSelector()) {
                    // A boolean is on when the stored text is numeric and at least 1. For example,
                    // "2" gives true, while "0" or "abc" gives false.
                    boolean value = Util.isValueNumeric(settingValue) && Integer.parseInt(settingValue) >= 1;

                    if (selector.getAffectedContainerType().equals("outdoor_dry_bulb")) {
                        // Decodes the packed outdoor value. 4 or 5 means shown, and 2 or 4 sets
                        // selectedValue2 to 0 while any other value sets it to 1. So 5 gives
                        // (1,1), 4 gives (1,0), 3 gives (0,1) and 2 gives (0,0), the inverse of
                        // the encoding in applySelectedValues.
                        value = Util.isValueNumeric(settingValue) && (Integer.parseInt(settingValue) == 4 || Integer.parseInt(settingValue) == 5);
                        selector.setSelectedValue2(Util.isValueNumeric(settingValue) && (Integer.parseInt(settingValue) == 2 || Integer.parseInt(settingValue) == 4) ? 0 : 1);
                        outdoorApplied = true;
                    }

                    selector.setSelectedValue(value);
                } else {
                    selector.setSelectedValue(Integer.parseInt(settingValue));
                }
            }

            // With no outdoor_dry_bulb key in the settings, the row defaults to shown with
            // selectedValue2 at 0, which applySelectedValues would save as 4.
            if (!outdoorApplied) {
                MeasurementBuilderSelector selector = getSelectorByName("outdoor_dry_bulb");
                selector.setSelectedValue(1);
                selector.setSelectedValue2(0);
            }


        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        updateSelection();
    }


    /**
     * Enforces dependencies between rows. capacity and diagnostics_air are enabled only when
     * measurements_air is exactly 1, and diagnostics_refrigerant only when
     * measurements_refrigerant is 1. Any other count, for example 0 or 2, clears the dependent
     * flags to false and disables them, so a saved true is dropped. All five keys must exist in
     * currentData, because the lookups are used directly.
     */
    public void updateSelection() {
        MeasurementBuilderSelector measurementAirSelector = getSelectorByName("measurements_air");
        MeasurementBuilderSelector measurementRefrigerantSelector = getSelectorByName("measurements_refrigerant");
        MeasurementBuilderSelector airSideBTUSelector = getSelectorByName("capacity");
        MeasurementBuilderSelector airSideDiagnosticSelector = getSelectorByName("diagnostics_air");
        MeasurementBuilderSelector refrigerantDiagnosticSelector = getSelectorByName("diagnostics_refrigerant");

        int measurementAirSelected = measurementAirSelector.getSelectedValue();
        int measurementRefrigerantSelected = measurementRefrigerantSelector.getSelectedValue();

        if (measurementAirSelected == 1) {
            airSideBTUSelector.setEnabled(true);
            airSideDiagnosticSelector.setEnabled(true);
        } else {
            airSideBTUSelector.setSelectedValue(false);
            airSideBTUSelector.setEnabled(false);
            airSideDiagnosticSelector.setSelectedValue(false);
            airSideDiagnosticSelector.setEnabled(false);
        }

        if (measurementRefrigerantSelected == 1) {
            refrigerantDiagnosticSelector.setEnabled(true);
        } else {
            refrigerantDiagnosticSelector.setSelectedValue(false);
            refrigerantDiagnosticSelector.setEnabled(false);
        }
    }


    /**
     * Creates a new adapter over currentData. It does nothing before onViewCreated has assigned
     * radioListRv.
     */
    public void fillRecyclerView() {
        if (radioListRv != null) {
            measurementBuilderAdapter = new MeasurementBuilderAdapter(currentData, context);
            radioListRv.setAdapter(measurementBuilderAdapter);
        }
    }

    /**
     * Writes every selector as containerType mapped to an int. With an empty list it returns
     * before anything is stored or refreshed.
     */
    public void applySelectedValues() {
        try {
            JSONObject allContainersSettings = new JSONObject();
            if (currentData.size() == 0) {
                return;
            }

            for (int x = 0; x < currentData.size(); x++) {
                final MeasurementBuilderSelector selector = currentData.get(x);

                // Packs both outdoor values into one number: hidden gives 2 or 3, shown gives 4 or
                // 5, and the odd choice means selectedValue2 is 1. For example, (1,0) gives 4 and
                // (0,1) gives 3.
                if (selector.getAffectedContainerType().equals("outdoor_dry_bulb")) {
                    boolean maxValue1 = selector.getSelectedValue() == 1;
                    boolean maxValue2 = selector.getSelectedValue2() == 1;
                    int maxValue = 0;

                    if (maxValue1 == false) {
                        maxValue = maxValue2 == true ? 3 : 2;
                    } else {
                        maxValue = maxValue2 == true ? 5 : 4;
                    }

                    allContainersSettings.put(selector.getAffectedContainerType(), maxValue);
                } else {
                    allContainersSettings.put(selector.getAffectedContainerType(), selector.getSelectedValue());
                }
            }

            // Compares the new JSON text with the stored string, so the side tab is rebuilt only
            // on a change. The calls then run in this order: store the current inputs and tools,
            // reload the tools, repopulate the containers, and reload the stored measurement
            // values.
            String oldContainersSettings = MeasurementsViewActivity.getmInstanceActivity().getContainersSettings();
            if (!allContainersSettings.toString().equals(oldContainersSettings)) {
                MeasurementsViewActivity.getmInstanceActivity().setContainersSettings(allContainersSettings.toString());

                MeasurementsSideTab2 measurementsSideTab = MeasurementsViewActivity.getmInstanceActivity().getMeasurementsSideTab();

                measurementsSideTab.storeMeasurementInputsAndTools();
                measurementsSideTab.getStoreTools();
                measurementsSideTab.populateContainers();
                measurementsSideTab.getStoredMeasurementValues();
            }

            // The live look-in send runs on every call whenever live look-in is active, whether or
            // not the settings changed.
            if (MeasurementsViewActivity.getmInstanceActivity().getLiveLookIn()) {
                MeasurementsViewActivity.getmInstanceActivity().getMeasurementsSideTab().onEventPrepareSendContainersLiveLookIn();
                MeasurementsViewActivity.getmInstanceActivity().getMeasurementsSideTab().sendLiveLookInConstantsFromContainers();
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Linear search that returns the first selector whose container type matches, or null when
     * none does.
     */
    private MeasurementBuilderSelector getSelectorByName(String affectedContainer) {
        for (final MeasurementBuilderSelector selector : currentData) {
            if (selector.getAffectedContainerType().equals(affectedContainer)) {
                return selector;
            }
        }

        return null;
    }

    /**
     * Fires when a picker closes. It re-applies the dependency rules, since a changed count can
     * disable flags, then redraws all rows. It needs measurementBuilderAdapter, which
     * fillRecyclerView creates.
     */
    private final BroadcastReceiver onEventClosePicker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSelection();
            measurementBuilderAdapter.notifyDataSetChanged();
        }
    };


    /**
     * The owner must call this to undo the registration made in onViewCreated. Otherwise the
     * receiver stays in the application-wide LocalBroadcastManager.
     */
    void removeBroadcast() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventClosePicker);
    }
}
