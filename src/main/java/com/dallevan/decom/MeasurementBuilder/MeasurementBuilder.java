/*
 * Lets the user choose which containers the measurements and live look-in views display.
 * populateMeasurementBuilder builds eight default rows and overlays the activity's stored
 * container settings. These settings are a JSON object mapping each container key to
 * "selected|disabled". RadioPanelContainerAdapter shows the rows in the RecyclerView. On OK,
 * applySelectedValues reads the adapter's list and serializes it back to the same format. If the
 * result differs from the stored settings, it saves it and rebuilds the side tab; in live look-in
 * it also sends the containers. Close only dismisses.
 */
package com.dallevan.decom.MeasurementBuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.MeasurementsSideTab2;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** MeasurementBuilder class.
 *  This UI dialog fragment class lets the user choose which
 *  containers are displayed on the measurements and live look-in views
 */
public class MeasurementBuilder extends DialogFragment {
    /** Custom Dialog instance */
    private static MeasurementBuilder measurementBuilderDialog;
    /** Activity context */
    private Context context;
    /** Activity Instance */
    private MeasurementsViewActivity activity;
    /** Custom Dialog data holder */
    private List<RadioSelectorData> currentData;
    /** Custom Dialog recycler view */
    private RecyclerView radioListRv;
    /** Save button */
    private TextView okBtn;
    /** Close button */
    private ImageView closeBtn;

    /** This is class constructor */
    public MeasurementBuilder() {

    }

    /** Singleton method to get a single instance of this class
     *  @return MeasurementBuilder instance
     */
    public static synchronized MeasurementBuilder getInstance(){
        // Created lazily; synchronized so concurrent first calls share one instance.
        if ( measurementBuilderDialog == null )
            measurementBuilderDialog = new MeasurementBuilder();
        return measurementBuilderDialog;
    }

    /** Gets recycler view
     *  @return recycler view instance
     */
    public RecyclerView getRadioListRv() {
        // Null until onCreateDialog has run.
        return radioListRv;
    }

    /** This method builds the dialog graphical elements and behavior
     *  @param savedInstanceState Android provided state
     *  @return Dialog UI element
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be a MeasurementsViewActivity, otherwise this cast throws
        // ClassCastException.
        activity = (MeasurementsViewActivity) getActivity();
        context = this.getActivity();
        // A fresh list on each dialog creation keeps populateMeasurementBuilder from appending
        // rows to a previous list.
        currentData = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
        builder.setCancelable(false);

        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_measurement_builder, null, false);

        builder.setView(v);

        okBtn = v.findViewById(R.id.measurement_builder_okbtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before dismissal because it reads the adapter attached to radioListRv.
                applySelectedValues();
                // Handler() binds to the calling thread's looper, here the UI thread. After 5000
                // ms, the side tab's stored tools are cleared through the activity captured when
                // the dialog was created.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.getMeasurementsSideTab().clearStoredTools();
                    }
                }, 5000);
                getDialog().dismiss();
            }
        });

        // Must run before fillRecyclerView, so the adapter receives the filled list.
        populateMeasurementBuilder();
        closeBtn = v.findViewById(R.id.measurement_builder_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        radioListRv = v.findViewById(R.id.radio_panel_listing);
        radioListRv.setLayoutManager(new LinearLayoutManager(context));
        // fillRecyclerView does nothing while radioListRv is null, so this call has to follow the
        // assignment above.
        fillRecyclerView(currentData);

        return builder.create();
    }

    /** Populates data container which fulfils the recycler view */
    public void populateMeasurementBuilder() {
        // data aliases currentData, so each add goes straight into the field.
        List<RadioSelectorData> data = currentData;

        // Arguments are title, button count, selected value, disabled value and container key.
        // RadioSelector turns a count of 5 into numbered buttons "0" to "4". Manometer defaults to
        // 1.
        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_manometer),
                5,
                1,
                null,
                "manometer"
        ));

        // Nine numbered buttons, "0" to "8", with 0 selected by default.
        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_airside_containers_to_display),
                9,
                0,
                null,
                "measurements_air"
        ));

        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_refrigerant_side_containers_to_display),
                5,
                0,
                null,
                "measurements_refrigerant"
        ));

        // A button count of 0 makes RadioSelector draw a yes/no pair. A selected value of false
        // defaults it to the second button.
        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_pressure_differential),
                0,
                false,
                null,
                "pressure_differential"
        ));

        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_airside_BTU),
                0,
                false,
                null,
                "capacity"
        ));

        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_airside_diagnostic),
                0,
                false,
                null,
                "diagnostics_air"
        ));

        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_refrigerant_side_diagnostic),
                0,
                false,
                null,
                "diagnostics_refrigerant"
        ));

        data.add(new RadioSelectorData(
                context.getResources().getString(R.string.MB_display_water_temperature_differential),
                0,
                false,
                null,
                "temperature_water"
        ));

        // Invalid JSON raises JSONException, which is swallowed, so the defaults above stay in
        // place. Each stored value must contain "|" so that index 1 exists.
        String defaultData = activity.getContainersSettings();
        try {
            JSONObject obj = new JSONObject(defaultData);
            // Each row scans the keys for its own; rows with no stored key keep their defaults.
            // For example, {"manometer":"3|null"} sets the manometer row to selected "3" and
            // disabled null. Stored values come back as strings, which RadioSelector reads through
            // toString.
            for(int i = 0; i < currentData.size(); i++) {
                RadioSelectorData currentContainer = currentData.get(i);
                Iterator keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String[] measurements = obj.get(key).toString().split("\\|");
                    String selectedMeasurement = measurements[0];
                    // Turns the literal "null" that applySelectedValues writes for a null disabled
                    // value back into null.
                    String disabledMeasurement = (!measurements[1].equals("null"))
                            ? measurements[1]
                            : null;
                    if ( currentContainer.getAffectedContainerType().equals(key) ) {
                        currentContainer.setSelectedValue(selectedMeasurement);
                        currentContainer.setDisabledValue(disabledMeasurement);
                        break;
                    }
                }
            }
        } catch (JSONException jsonException) {

        }
    }

    /** Updates content on builder UI
     *  @param list Containers data
     */
    public void refreshUI(List<RadioSelectorData> list) {
        // The adapter's data observer calls this after a row changes, after presetOptions has
        // adjusted dependent rows.
        emptyRecyclerView();
        fillRecyclerView(list);
    }

    /** Clears recycler view */
    public void emptyRecyclerView() {
        // Guards calls made before onCreateDialog has created the view.
        if ( radioListRv != null )
            radioListRv.removeAllViews();
    }

    /** Populates recycler view
     *  @param list Containers data
     */
    public void fillRecyclerView(List<RadioSelectorData> list) {
        if ( radioListRv != null ) {
            // A new adapter is built on each fill. It holds the given list itself, so edits in the
            // rows change that list.
            RadioPanelContainerAdapter adapter = new RadioPanelContainerAdapter(
                    context,
                    list,
                    this
            );
            radioListRv.setAdapter(adapter);
        }
    }

    /** This method applies selected values in containers after a change in dialog variables */
    public void applySelectedValues() {
        // Get clean list with all selected values
        currentData = ((RadioPanelContainerAdapter)radioListRv.getAdapter()).getItems();
        // The adapter cast assumes fillRecyclerView has run. A JSONException skips saving and
        // sending, and the stored settings stay unchanged.
        try {
            // Format to JSON object
            JSONObject obj = new JSONObject();
            // Each row becomes key → "selected|disabled", and a null disabled value concatenates
            // as "null". For example, capacity with selected false and disabled true becomes
            // "false|true".
            for (int i = 0; i < currentData.size(); i++) {
                RadioSelectorData currentSelectData = currentData.get(i);
                obj.put(
                        currentSelectData.getAffectedContainerType(),
                        currentSelectData.getSelectedValue()+"|"+currentSelectData.getDisabledValue()
                );
            }

            // Compare structures, apply only if modified
            String originalData = activity.getContainersSettings();
            // Only a changed string is saved. The side tab then stores its current inputs and
            // tools, rebuilds the containers and restores the stored values, in that order. Saving
            // before populateContainers keeps entered values across the rebuild.
            if ( !obj.toString().equals(originalData) ) {
                // Update new settings variables
                activity.setContainersSettings(obj.toString());
                MeasurementsSideTab2 measurementsSideTab = activity.getMeasurementsSideTab();
                measurementsSideTab.storeMeasurementInputsAndTools();
                measurementsSideTab.getStoreTools();
                measurementsSideTab.populateContainers();
                measurementsSideTab.getStoredMeasurementValues();
            }

            // If live look-in, send the containers to it
            if ( activity.getLiveLookIn() )
                activity.getMeasurementsSideTab().onEventPrepareSendContainersLiveLookIn();
        } catch (JSONException jsonException) {

        }
    }
}
