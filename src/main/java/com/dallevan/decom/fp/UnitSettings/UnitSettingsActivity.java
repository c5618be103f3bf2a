/*
 * Lets the user pick measurement units for each category and edit an altitude value, then hands
 * the choice to the React Native side and waits for the result. Available unit sets and the user's
 * stored unit values come from the running MeasurementsViewActivity instance;
 * loadMeasurementUnitsSet must run before populateUnitSettings, which builds the
 * UnitSettingsSelector rows shown by UnitSettingsAdapter. Every unit set maps display labels to
 * stored values, and change detection maps each row's selected label back to a value before
 * comparing it with the stored one. Saving emits "onSaveUnitsTapped" and stores rebuilt launch
 * args in userUnitsArgs. Two local broadcasts report back: one swaps the save button for a
 * spinner, the other relaunches MeasurementsViewActivity with those args on success or shows an
 * error dialog.
 */
package com.dallevan.decom.fp.UnitSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.ErrorDialog;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSettingsActivity extends AppCompatActivity {

    /**
     * Each array holds objects with "label" and "value" strings, filled from unitData in
     * loadMeasurementUnitsSet; getLabelbyValue and getValuebylabel translate between the two.
     */
    private JSONArray airflowUnitsSet;
    private JSONArray lengthUnitsSet;
    private JSONArray capacityUnitsSet;
    private JSONArray manometerUnitsSet;
    private JSONArray pressureUnitsSet;
    private JSONArray temperatureUnitsSet;
    private JSONArray vacuumUnitsSet;
    private JSONArray weightUnitsSet;

    /**
     * Available unit sets keyed by category name; only read while loading the arrays above.
     */
    private JSONObject unitData;
    /**
     * Stored unit values keyed by category name; this is the baseline checkChangedUnits compares
     * the rows against.
     */
    private HashMap<String, String> unitUserData;

    /**
     * The same list instance is handed to the adapter and later searched by getFormValueByName, so
     * the current selections are read back from these rows.
     */
    private List<UnitSettingsSelector> currentData;

    /**
     * Null until saveUnitValues runs; the success broadcast sends it as the "args" extra, so a
     * save must precede that broadcast.
     */
    private ArrayList<String> userUnitsArgs;
    private MeasurementsViewActivity measurementsViewActivity;
    private TextView btnSave;
    private ProgressBar loadingSaveButton;

    /**
     * Used only as an outgoing key; the altitude itself is edited in the LENGTH row.
     */
    private static final String ALTITUDE = "altitude";
    private static final String AIRFLOW = "airflow";
    private static final String LENGTH = "length";
    private static final String CAPACITY = "capacity";
    private static final String MANOMETER = "manometer";
    private static final String PRESSURE = "pressure";
    private static final String TEMPERATURE = "temperature";
    private static final String VACUUM = "vacuum";
    private static final String WEIGHT = "weight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
        setContentView(R.layout.unit_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.unit_settings_title);

        loadingSaveButton = findViewById(R.id.loading_save_button);
        currentData = new ArrayList<>();
        btnSave = findViewById(R.id.unit_save_button);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //Prevent keyboard

        // Everything below depends on this shared instance; its units and altitude are read here
        // and again on every change check.
        measurementsViewActivity = MeasurementsViewActivity.getmInstanceActivity();

        unitData = measurementsViewActivity.getUnitsAvailable();
        unitUserData = measurementsViewActivity.getUserUnits();

        RecyclerView recyclerView = findViewById(R.id.unit_root_container);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Order matters: the rows read the unit arrays, and the adapter is built only after the
        // list is filled.
        loadMeasurementUnitsSet();
        populateUnitSettings();

        recyclerView.setAdapter(new UnitSettingsAdapter(currentData, this, this));

        toolbar.setNavigationOnClickListener(nav -> onBackButtonActions());

        // Save starts disabled and is only enabled through setSaveButtonEnabled.
        btnSave.setBackground(getResources().getDrawable(R.drawable.gray_btn));
        btnSave.setTextColor(getResources().getColor(R.color.gray_3));
        btnSave.setEnabled(false);

        // Rechecks for differences so an unchanged form sends no save event.
        btnSave.setOnClickListener(view -> {
            if(checkChangedUnits()) {
                saveUnitValues();
            }
        });

        // Action names must match whoever sends these broadcasts; both receivers are removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(onEventNativeMessageCallback, new IntentFilter("EventNativeMessageCallback"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onEventNativeUnitProgressCallback, new IntentFilter("EventNativeUnitProcessCallback"));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused EditText clears its focus and hides the keyboard; the event
        // still goes to super so the tap reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches super, so the default close is skipped and leaving happens
        // only through finish calls in onBackButtonActions.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackButtonActions();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onBackButtonActions() {

            // With unsaved changes a confirm dialog appears; without them the screen closes at
            // once.
            if(checkChangedUnits()) {
                ViewConfirmDialog newDialog = new ViewConfirmDialog();
                newDialog.showConfirmDialog(this, getString(R.string.warning_pop_up_title), getString(R.string.global_lbl_confirm_unsaved_changes), getString(R.string.unit_settings_save_confirmation_text), "", "");

                // Yes saves but does not call finish here; what happens next depends on the
                // broadcast that reports the save result.
                newDialog.getYesButton().setOnClickListener(v -> {
                    saveUnitValues();
                    newDialog.dismiss();

                    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                });

                // No discards the edits and closes without saving.
                newDialog.getNoButton().setOnClickListener(v -> {
                    newDialog.dismiss();
                    finish();

                    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                });
            } else {
                finish();
                overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
            }
    }

    public Boolean checkChangedUnits(){
        // For each category the row's selected label is mapped back to a value and compared with
        // the stored value; Objects.equals treats two nulls as equal. The last clause compares the
        // stored altitude, rounded, with the altitude computed from the length row's text and
        // selected length unit, and Float.parseFloat throws if that text is not a number.
        return  !Objects.equals(unitUserData.get(LENGTH), getValuebylabel(lengthUnitsSet, getFormValueByName(LENGTH).getValue()))                ||
                !Objects.equals(unitUserData.get(AIRFLOW), getValuebylabel(airflowUnitsSet, getFormValueByName(AIRFLOW).getValue()))             ||
                !Objects.equals(unitUserData.get(CAPACITY), getValuebylabel(capacityUnitsSet, getFormValueByName(CAPACITY).getValue()))          ||
                !Objects.equals(unitUserData.get(MANOMETER), getValuebylabel(manometerUnitsSet, getFormValueByName(MANOMETER).getValue()))       ||
                !Objects.equals(unitUserData.get(PRESSURE), getValuebylabel(pressureUnitsSet, getFormValueByName(PRESSURE).getValue()))          ||
                !Objects.equals(unitUserData.get(TEMPERATURE), getValuebylabel(temperatureUnitsSet, getFormValueByName(TEMPERATURE).getValue())) ||
                !Objects.equals(unitUserData.get(VACUUM), getValuebylabel(vacuumUnitsSet, getFormValueByName(VACUUM).getValue()))                ||
                !Objects.equals(unitUserData.get(WEIGHT), getValuebylabel(weightUnitsSet, getFormValueByName(WEIGHT).getValue()))               ||
                !Objects.equals(Math.round(measurementsViewActivity.getAltitude()), measurementsViewActivity.getCalculations().calculateAltitude(Float.parseFloat(getFormValueByName(LENGTH).getLengthValue()),
                        getValuebylabel(lengthUnitsSet, getFormValueByName(LENGTH).getValue())));
    }

    public void saveUnitValues(){
        // The map carries unit values, not labels, plus the altitude exactly as typed in the
        // length row.
        WritableMap unitsMap = Arguments.createMap();
        unitsMap.putString(LENGTH, getValuebylabel(lengthUnitsSet, getFormValueByName(LENGTH).getValue()));
        unitsMap.putString(AIRFLOW, getValuebylabel(airflowUnitsSet,getFormValueByName(AIRFLOW).getValue()));
        unitsMap.putString(CAPACITY, getValuebylabel(capacityUnitsSet, getFormValueByName(CAPACITY).getValue()));
        unitsMap.putString(MANOMETER, getValuebylabel(manometerUnitsSet, getFormValueByName(MANOMETER).getValue()));
        unitsMap.putString(PRESSURE, getValuebylabel(pressureUnitsSet, getFormValueByName(PRESSURE).getValue()));
        unitsMap.putString(TEMPERATURE, getValuebylabel(temperatureUnitsSet, getFormValueByName(TEMPERATURE).getValue()));
        unitsMap.putString(VACUUM, getValuebylabel(vacuumUnitsSet, getFormValueByName(VACUUM).getValue()));
        unitsMap.putString(WEIGHT, getValuebylabel(weightUnitsSet, getFormValueByName(WEIGHT).getValue()));
        unitsMap.putString(ALTITUDE, getFormValueByName(LENGTH).getLengthValue());

        // Args are rebuilt before the event fires so they are ready when the success broadcast
        // arrives; toHashMap gives Gson a plain map to serialize.
        userUnitsArgs = updateIntentData(unitsMap.toHashMap());

        // Only emits the event; the outcome comes back through the two broadcast receivers.
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onSaveUnitsTapped", unitsMap);
    }

    public void loadMeasurementUnitsSet(){
        // One try block covers all eight reads, so a missing key stops at that category and leaves
        // it and every later array null; the exception is reported to Sentry and the screen keeps
        // going.
        try {
            airflowUnitsSet = unitData.getJSONArray(AIRFLOW);
            lengthUnitsSet = unitData.getJSONArray(LENGTH);
            capacityUnitsSet = unitData.getJSONArray(CAPACITY);
            manometerUnitsSet = unitData.getJSONArray(MANOMETER);
            pressureUnitsSet = unitData.getJSONArray(PRESSURE);
            temperatureUnitsSet = unitData.getJSONArray(TEMPERATURE);
            vacuumUnitsSet = unitData.getJSONArray(VACUUM);
            weightUnitsSet = unitData.getJSONArray(WEIGHT);
        } catch (JSONException jsonException) {
            Sentry.captureException(jsonException);
        }
    }

    public void populateUnitSettings(){
        //LENGTH
        UnitSettingsSelector lengthUnit = new UnitSettingsSelector(LENGTH,
        getString(R.string.unit_settings_altitude), lengthUnitsSet, getLabelbyValue(lengthUnitsSet, unitUserData.get(LENGTH)));
        lengthUnit.setLengthValue(getAltitude());
        lengthUnit.setEditValue(true);

        // Add order sets the on-screen order, so airflow appears above the altitude row even
        // though the length row was created first; each initial selection is the label of the
        // stored value, or null when none matches.
        currentData.add(new UnitSettingsSelector(AIRFLOW, getString(R.string.unit_settings_airflow),
        airflowUnitsSet, getLabelbyValue(airflowUnitsSet, unitUserData.get(AIRFLOW))));
        currentData.add(lengthUnit);
        currentData.add(new UnitSettingsSelector(CAPACITY, getString(R.string.unit_settings_capacity),
        capacityUnitsSet, getLabelbyValue(capacityUnitsSet, unitUserData.get(CAPACITY))));
        currentData.add(new UnitSettingsSelector(MANOMETER, getString(R.string.unit_settings_manometer),
        manometerUnitsSet, getLabelbyValue(manometerUnitsSet, unitUserData.get(MANOMETER))));
        currentData.add(new UnitSettingsSelector(PRESSURE, getString(R.string.unit_settings_pressure),
        pressureUnitsSet, getLabelbyValue(pressureUnitsSet, unitUserData.get(PRESSURE))));
        currentData.add(new UnitSettingsSelector(TEMPERATURE, getString(R.string.unit_settings_Temperature),
        temperatureUnitsSet, getLabelbyValue(temperatureUnitsSet, unitUserData.get(TEMPERATURE))));
        currentData.add(new UnitSettingsSelector(VACUUM, getString(R.string.unit_settings_vacuum),
        vacuumUnitsSet, getLabelbyValue(vacuumUnitsSet, unitUserData.get(VACUUM))));
        currentData.add(new UnitSettingsSelector(WEIGHT, getString(R.string.unit_settings_weight),
        weightUnitsSet, getLabelbyValue(weightUnitsSet, unitUserData.get(WEIGHT))));
    }

    public String getLabelbyValue(JSONArray unitObj, String value) {
        JSONObject data;

        // Linear scan returning the first match, so with duplicate values the earliest entry wins.
        // Example: for [{"label":"m","value":"v1"}], "v1" returns "m" and "v2" returns null; a
        // null value never matches because equals(null) is false.
        for(int i = 0; i < unitObj.length(); i++){
            try {
                data = unitObj.getJSONObject(i);
                if(data.getString("value").equals(value)) {

                   return unitObj.getJSONObject(i).getString("label");
                }

            } catch (JSONException jsonException) {
                // An entry missing either key is reported and skipped, and the scan goes on.
                Sentry.captureException(jsonException);
            }
        }

        return null;
    }

    public String getValuebylabel(JSONArray unitObj, String label) {
        JSONObject data;

        // Inverse of getLabelbyValue with the same rules: first match wins, malformed entries are
        // skipped after reporting, a null label returns null.
        for(int i = 0; i < unitObj.length(); i++){
            try {
                 data = unitObj.getJSONObject(i);
                if(data.getString("label").equals(label)) {

                    return unitObj.getJSONObject(i).getString("value");
                }

            } catch (JSONException jsonException) {
                Sentry.captureException(jsonException);
            }
        }

        return null;
    }
    private UnitSettingsSelector getFormValueByName(String name){

        // Matches the row's category name, not its display title; returns null when no row has
        // that name.
        for(int i = 0; i < currentData.size(); i ++){
            if(currentData.get(i).getName().equals(name)){
                return  currentData.get(i);
            }
        }

        return null;
    }

    private String getAltitude(){
        String altitude = "";

        // When the stored length unit's label is "m" the altitude goes through convertLengthUnits;
        // any other unit shows the altitude rounded to a whole number, so the row's text starts in
        // the stored unit.
        if(getLabelbyValue(lengthUnitsSet, unitUserData.get(LENGTH)).equals("m")){
            altitude = measurementsViewActivity.getCalculations().convertLengthUnits(measurementsViewActivity.getAltitude());
        } else {
            altitude = String.valueOf(Math.round(measurementsViewActivity.getAltitude()));
        }

        return  altitude;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations in onCreate so neither receiver outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventNativeMessageCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventNativeUnitProgressCallback);
    }

    /**
     * Public so code outside this class can toggle the button; each branch sets background, text
     * colour and enabled state together so look and behaviour match.
     */
    public void setSaveButtonEnabled(boolean enabled){
        if(enabled){
            btnSave.setBackground(getResources().getDrawable(R.drawable.yellow_btn));
            btnSave.setTextColor(getResources().getColor(R.color.black));
            btnSave.setEnabled(true);

        } else {
            btnSave.setBackground(getResources().getDrawable(R.drawable.gray_btn));
            btnSave.setTextColor(getResources().getColor(R.color.gray_3));
            btnSave.setEnabled(false);

        }
    }

    private final BroadcastReceiver onEventNativeMessageCallback = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // Expects a "status" extra; any value other than "success" is handled as a failure.
            if(bundle.getString("status").equals("success")){
                try {
                    // Re-evaluated against the stored units, so the button stays enabled only if
                    // differences remain.
                    setSaveButtonEnabled(checkChangedUnits());

                    int currentTab = measurementsViewActivity.getPreviousSelectedTab();

                    if (measurementsViewActivity.getLiveLookIn()) {
                        measurementsViewActivity.closeLiveLookIn();
                    }

                    // Starts empty so the "logsInfo" extra is always present, filled only when
                    // fragments report logs.
                    HashMap logs = new HashMap<>();

                    if (measurementsViewActivity.fragmentsHaveLogs()) {
                        logs = measurementsViewActivity.getLoggedValuesFromFragments();
                    }

                    Intent intent1 = new Intent(UnitSettingsActivity.this, MeasurementsViewActivity.class);
                    // CLEAR_TOP brings MeasurementsViewActivity forward in its task, and NEW_TASK
                    // is set alongside it; the new units, previous tab and logs travel as extras.
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putStringArrayListExtra("args", userUnitsArgs);
                    intent1.putExtra("comesFromUnits", true);
                    intent1.putExtra("selectedTab", currentTab);
                    intent1.putExtra("logsInfo", logs);
                    startActivity(intent1);
                } catch (Exception e) {
                    Sentry.captureException(e);
                }
            } else {
                // Title and message come straight from the broadcast and are shown with an OK
                // button.
                String messageTitle = bundle.getString("message_title");
                String errorMessage = bundle.getString("message");

                ErrorDialog errorDialog = new ErrorDialog();

                errorDialog.showDialog(UnitSettingsActivity.this, messageTitle, errorMessage, getString(R.string.lbl_btn_ok));
            }
        }
    };

    private final BroadcastReceiver onEventNativeUnitProgressCallback = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Status "progress" swaps the save button for the spinner; any other status restores
            // the button.
            boolean showProgress = bundle.get("status").equals("progress");

            if(showProgress) {
                btnSave.setVisibility(View.GONE);
                loadingSaveButton.setVisibility(View.VISIBLE);
            } else {
                btnSave.setVisibility(View.VISIBLE);
                loadingSaveButton.setVisibility(View.GONE);
            }
        }
    };

    private ArrayList<String> updateIntentData(HashMap map){
        // Element 0 of the args that launched MeasurementsViewActivity is a JSON object string;
        // that string is parsed, extended and written back into the list.
        ArrayList<String> args = measurementsViewActivity.getIntent().getStringArrayListExtra("args");

        try {
            JSONObject data = new JSONObject(args.get(0));
            // Gson turns the map into a JSON string, so "unitsConversion" holds a string nested
            // inside the object, not a nested object.
            data.put("unitsConversion", new Gson().toJson(map));
            // Altitude is recomputed from the length row's text and the selected length unit
            // value, the same calculation checkChangedUnits uses.
            data.put(ALTITUDE, measurementsViewActivity.getCalculations().calculateAltitude(Float.parseFloat(getFormValueByName(LENGTH).getLengthValue()),
                    getValuebylabel(lengthUnitsSet, getFormValueByName(LENGTH).getValue())));

            args.set(0, data.toString());
        } catch (JSONException jsonException) {
            Sentry.captureException(jsonException);
        }

        return args;
    }
}
