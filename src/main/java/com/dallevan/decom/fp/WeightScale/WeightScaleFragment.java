/*
 * Shows live readings from a connected scale tool, converts each gram reading into one of six
 * display units, and manages tare, hold and a single weight log that can be tagged, handed to the
 * React Native side or shown read-only from an archive. Readings arrive through a local broadcast
 * or updateWeightScaleValue and pass through getAdjustedWeight, which applies either the tare in
 * retainWeight or the hold offsets in holdWeight and continueWeight. setAndUpdateValue then draws
 * the result with a formatter chosen from selectedWeightUnit. The formatters write to the live
 * labels, or to the log labels while hasPreviousLogs is true. The log is kept as JSON array text
 * in loggedValue, and tag lists, new tags and prepared measurements travel as events through
 * MeasurementModule. populateUnitArr must run before any log is built, restored or converted, and
 * setLoggedValues plus setHasPreviousLogs must run before onCreateView when a previous log should
 * be restored.
 */
package com.dallevan.decom.fp.WeightScale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.ClampMeter.ClampMeterController;
import com.dallevan.decom.fp.ClampMeter.Tags.ClampMeterTagsView;
import com.dallevan.decom.fp.ErrorDialog;
import com.dallevan.decom.fp.FPD.FPUtils;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SCALEData;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.fp.ViewConfirmDialog;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to ClampMeterTagsView as the tag delegate, and receives tag lists through
 * onClampMeterTagsReceived.
 */
public class WeightScaleFragment extends Fragment implements ClampMeterController {
    /**
     * Placeholder tag written into every new log entry; assignTagLog replaces it, and
     * displayPreviousLogs treats any other value as a real tag.
     */
    private static final String DEFAULT_TAG_NAME = "Tag";
    // COLORS
    int gray11Color;
    /**
     * gray6Color greys out disabled buttons and held readings, and blackColor restores the value
     * labels when a hold ends; all three colors are read from resources in onCreateView.
     */
    int gray6Color;
    int blackColor;
    //Properties
    View rootView;
    TextView lblLBSUnit;
    TextView lblOZUnit;
    /**
     * In two-value units (lb-oz, kg-g) this label holds the whole pound or kilogram part and
     * lblOZValue holds the ounce or gram part; single units use lblSingleLBSValue instead.
     */
    TextView lblLBSValue;
    TextView lblOZValue;
    TextView lblActualWeightUnit;
    /**
     * Shows the raw scale reading as a whole number of pounds or kilograms, separate from the
     * tared value shown above it.
     */
    TextView lblActualWeightValue;
    TextView lblActualWeightTitle;
    ImageView btnHold;
    Button btnDoneLog;
    Button btnZero;
    TextView lblLogsRecord;
    TextView lblLogsTitle;
    /**
     * Captured from the layout in onCreateView so the log title can be restored after a tag is
     * replaced or the log is deleted.
     */
    CharSequence defaultLogsTitle;
    TextView lblSingleLBSValue;
    /**
     * Prompt shown instead of values while no tool is attached; tapping it opens the tool
     * selector.
     */
    TextView lblConnectTool;
    LinearLayout topContainerDataWeightScale;

    /**
     * Created by loadingMask and hidden by the LoadingTagsWeightScale receiver when the tag action
     * reports back.
     */
    Dialog alertLoaderDialog;

    // LOGS
    boolean isLogExpanded;
    /**
     * The log panel has a single-unit row and a two-unit row; the code keeps exactly one of them
     * visible, matching the unit of the logged value.
     */
    RelativeLayout logValueSingleUnitView;
    LinearLayout logValueTwoUnitsView;
    TextView lblLogValueSingleUnit;
    TextView lblLogUnitSingleUnit;
    TextView lblLogValueLbs;
    TextView lblLogValueOz;
    TextView lblLogUnitLbs;
    TextView lblLogUnitOz;


    /**
     * A standard scale starts in unit 1 (lb-oz) and any other scale in unit 4 (kg-g). The zero
     * value draws nothing while no tool is set, so the call mainly arranges label visibility
     * before the disconnected state is applied.
     */
    public void setupWeightScaleViewWithStandardType(Boolean weightScaleType) {
        this.isStandardWeight = weightScaleType;
        this.selectedWeightUnit = (this.isStandardWeight) ? 1 : 4;
        setAndUpdateValue(0f);
        setWeightUnitLabels();
        showHideComponentsIfToolConnected(false);
    }

    /**
     * With true, this hides the prompt and enables the three buttons, then returns without
     * touching the value labels, which the caller has already drawn. With false, it resets the
     * screen to the disconnected state: the unit of the big label follows the unit family (lbs for
     * 0–2, kg for 3–5), the value labels are hidden and the buttons disabled.
     */
    public void showHideComponentsIfToolConnected(Boolean shouldShow) {
        if (shouldShow) {
            lblConnectTool.setVisibility(View.GONE);
            setButtonEnable(btnZero, true);
            setButtonEnable(btnDoneLog, true);
            setButtonEnable(btnHold, true);
            return;
        }
        switch (this.selectedWeightUnit) {
            case 0:
            case 1:
            case 2:
                lblActualWeightValue.setText("0");
                lblActualWeightUnit.setText(context.getResources().getString(R.string.lbl_weight_scale_lbs));
                break;
            case 3:
            case 4:
            case 5:
                lblActualWeightValue.setText("0");
                lblActualWeightUnit.setText(context.getResources().getString(R.string.lbl_weight_scale_kg));
                break;
            default:
                break;
        }
        // In two-value units the secondary label stays visible with "--" so the layout keeps its
        // split shape while disconnected.
        if (!shouldDisplayTwoValues()) {
            lblOZValue.setVisibility(View.INVISIBLE);
            lineSeparator.setVisibility(View.INVISIBLE);
        } else {
            lblOZValue.setVisibility(View.VISIBLE);
            lineSeparator.setVisibility(View.VISIBLE);
            lblOZValue.setText("--");
        }
        lblLBSValue.setVisibility(View.INVISIBLE);
        lblSingleLBSValue.setVisibility(View.INVISIBLE);
        lblConnectTool.setVisibility(View.VISIBLE);
        lblActualWeightValue.setText("--");
        setButtonEnable(btnZero, false);
        setButtonEnable(btnDoneLog, false);
        setButtonEnable(btnHold, false);
    }

    /**
     * Keeps the enabled flag, text color and background in step, so a disabled button also looks
     * disabled.
     */
    public void setButtonEnable(Button button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setTextColor(gray11Color);
            button.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
        } else {
            button.setTextColor(gray6Color);
            button.setBackground(getResources().getDrawable(R.drawable.disable_btn));
        }
    }

    /**
     * Overload for the hold button, which shows an icon instead of text, so the icon is swapped
     * along with the background.
     */
    public void setButtonEnable(ImageView button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32));
        } else {
            button.setBackground(getResources().getDrawable(R.drawable.disable_btn));
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_32_disable));
        }
    }

    /**
     * isLogExpanded starts as true, so the first tap collapses the container and shows the down
     * arrow, and the second tap expands it again.
     */
    public void logToggle(ImageView toggle, LinearLayout container) {
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLogExpanded) {
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                    container.setVisibility(View.VISIBLE);
                } else {
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                    container.setVisibility(View.GONE);
                }
                isLogExpanded = !isLogExpanded;
            }
        });
    }

    /**
     * Used on the value labels and the connect prompt, so tapping any of them opens the tool
     * selector.
     */
    public void setToolManagerAction(TextView button) {
        button.setOnClickListener(v -> openToolManagerSelector());
    }

    //COMPONENTES
    Button btnUnits;
    /**
     * btnTag shows "Tag" until a tag is assigned, then the edit label; in an archived report it
     * shows the tag name and is disabled.
     */
    Button btnTag;
    /**
     * Log panel; btnDoneLogClicked uses its isShown state to decide between creating the first log
     * and asking to overwrite the current one.
     */
    RelativeLayout logsView;
    TextView deleteLogIv;
    // END - COMPONENTES

    public Boolean hasUnsavedLogs() {
        return unsavedLogs;
    }

    public boolean hasLogs() {
        // "[]" and null count as no log; any other text longer than three characters counts, for
        // example "[{}]".
        return ((loggedValue != null) && !loggedValue.equals("[]")) && loggedValue.length() > 3;
    }


    /**
     * Parses the last adjusted weight text and truncates toward zero, so "12.75" gives 12 and
     * "-0.40" gives 0.
     */
    public Integer getActualWeightToSave() {
        return ((int) Float.valueOf(actualWeight).floatValue());
    }

    // COM API
    public SIKTool tool;
    /**
     * Tare in grams, loaded from the database in onCreateView and replaced by makeZeroWeight; in
     * report mode it holds the archived weight instead, which getAdjustedWeight then returns.
     */
    Float retainWeight;
    /**
     * Adjusted weight frozen by holdTheStablizedWeight; while it is nonzero, getAdjustedWeight
     * measures from the resume point instead of subtracting the tare.
     */
    public Float holdWeight;
    /**
     * Raw reading taken when a hold ends; getAdjustedWeight subtracts it so the display continues
     * from the held value.
     */
    Float continueWeight;
    Float firstTimeWeight;

    /**
     * Set by the disconnect broadcast and cleared when a tool broadcast arrives; on resume from a
     * hold, a true value clears the display and drops the tool.
     */
    Boolean isToolDisconnected;

    /**
     * Last adjusted weight as text formatted with "%.2f" in the US locale, so Float.valueOf can
     * parse it back when the unit changes or the log is deleted.
     */
    String actualWeight;
    public Boolean isStandardWeight;
    public boolean unsavedLogs;
    public Boolean isReport;
    /**
     * Index into unitsArr: 0 lb, 1 lb-oz, 2 oz, 3 kg, 4 kg-g, 5 g.
     */
    Integer selectedWeightUnit;
    // Units arrays
    List<String> unitsArr;
    // LOG Values
    HashMap<String, String> logRecordList;

    /**
     * JSON array text holding the current log entry; "[]" means no log.
     */
    String loggedValue;

    List<JSONObject> tags;
    String LOG_TAG = "ClampMeterFragment";

    /**
     * While true, the unit formatters write to the log labels instead of the live ones.
     * onCreateView reads it and then clears it, and displayArchivedLogs sets it only around its
     * own call to setLogValues.
     */
    private boolean hasPreviousLogs;

    /**
     * Key looked up in logRecordList from the record label, either "recovery" or "charge".
     */
    public String logRecordValue;

    public Integer tabSelected;

    /**
     * Marks that the next live reading is the first one after attaching a tool or deleting a log,
     * so updateWeightScaleValue enables the buttons once.
     */
    Boolean isForFirstTime;

    Boolean isHold;

    Context context;

    View lineSeparator;


    /**
     * unitsArr stays empty here and is filled only by populateUnitArr; loggedValue starts as "[]"
     * so hasLogs reports no log.
     */
    public WeightScaleFragment() {
        isReport = false;
        unsavedLogs = false;
        isLogExpanded = true;
        tabSelected = null;
        isHold = false;
        isToolDisconnected = true;
        isStandardWeight = false;
        tool = null;
        this.logRecordList = new HashMap<>();
        this.unitsArr = new ArrayList<>();
        this.loggedValue = "[]";
        this.tags = new ArrayList<>();
        this.hasPreviousLogs = false;
    }



    /**
     * The order must match the selectedWeightUnit codes and the plus-or-minus 3 swap in
     * setLoggedValues. Calling this twice appends duplicates, though indexOf still finds the first
     * copy.
     */
    public void populateUnitArr() {
        unitsArr.add("lb");//0
        unitsArr.add("lb-oz");//1
        unitsArr.add("oz");//2
        unitsArr.add("kg");//3
        unitsArr.add("kg-g");//4
        unitsArr.add("g");//5
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call; later calls return the same cached rootView,
        // removing it from the given container first, so the fields, listeners and receivers set
        // below are not created again.
        if (rootView == null) {



            rootView = inflater.inflate(R.layout.fragment_tab4_weight_scale, container, false);
            // Every string and color lookup in this class goes through context, so no other method
            // that reads resources can run before this point.
            context = getActivity();

            topContainerDataWeightScale = (LinearLayout) rootView.findViewById(R.id.top_container_data_weight_scale);
            gray11Color = context.getResources().getColor(R.color.gray_11);
            gray6Color = context.getResources().getColor(R.color.gray_6);
            blackColor = context.getResources().getColor(R.color.k_black);

            // logueo del nombre del valor recuperado
            logRecordList.put(context.getString(R.string.weight_scale_recovered), "recovery");
            // Maps the displayed record label text back to a storage key, so logNewWeightValue can
            // turn the shown "recovered" or "charged" text into "recovery" or "charge".
            logRecordList.put(context.getString(R.string.weight_scale_charged), "charge");

            btnZero = (Button) rootView.findViewById(R.id.btn_zero_weight_scale);
            btnHold = (ImageView) rootView.findViewById(R.id.btn_hold_weight_scale);
            btnDoneLog = (Button) rootView.findViewById(R.id.btn_done_log_weight_scale);


            lblLBSValue = (TextView) rootView.findViewById(R.id.weight_scale_lbs_value);
            lblLBSUnit = (TextView) rootView.findViewById(R.id.weight_scale_lbs_unit);

            lblOZValue = (TextView) rootView.findViewById(R.id.weight_scale_oz_value);
            lblOZUnit = (TextView) rootView.findViewById(R.id.weight_scale_oz_unit);

            lblActualWeightValue = (TextView) rootView.findViewById(R.id.actual_weight_scale_value);
            lblActualWeightTitle = (TextView) rootView.findViewById(R.id.actual_weight_on_scale_title);


            lblLogsRecord = (TextView) rootView.findViewById(R.id.lbl_log_record);
            lblLogsTitle = (TextView) rootView.findViewById(R.id.lbl_log_title);
            defaultLogsTitle = lblLogsTitle.getText();
            lblSingleLBSValue = (TextView) rootView.findViewById(R.id.weight_scale_lbs_SingleLBSValue);
            lblConnectTool = (TextView) rootView.findViewById(R.id.weight_scale_lbs_connected_tool);

            lineSeparator = rootView.findViewById(R.id.weight_view_separator);

            logValueSingleUnitView = (RelativeLayout) rootView.findViewById(R.id.rl_log_single_unit);
            lblLogValueSingleUnit = (TextView) rootView.findViewById(R.id.txt_log_value);
            lblLogUnitSingleUnit = (TextView) rootView.findViewById(R.id.txt_log_unit);

            logValueTwoUnitsView = (LinearLayout)rootView.findViewById(R.id.ll_log_two_units);
            lblLogValueLbs = (TextView) rootView.findViewById(R.id.txt_log_value1);
            lblLogValueOz = (TextView)rootView.findViewById(R.id.txt_log_value2);
            lblLogUnitLbs = (TextView)rootView.findViewById(R.id.txt_log_unit1);
            lblLogUnitOz = (TextView)rootView.findViewById(R.id.txt_log_unit2);
            lblActualWeightUnit = (TextView) rootView.findViewById(R.id.actual_weight_scale_unit);

            // All four labels open the tool selector on tap, whether values or the connect prompt
            // are showing.
            setToolManagerAction(lblLBSValue);
            setToolManagerAction(lblOZValue);
            setToolManagerAction(lblSingleLBSValue);
            setToolManagerAction(lblConnectTool);

            ImageView btnToggle = (ImageView) rootView.findViewById(R.id.iv_toggle_container);
            LinearLayout logContainer = (LinearLayout) rootView.findViewById(R.id.log_expanded_view);
            logToggle(btnToggle, logContainer);


            // COMPONENTES DE LOS LOGS
            btnUnits = (Button) rootView.findViewById(R.id.btn_units_weight_scale);
            deleteLogIv = (TextView) rootView.findViewById(R.id.delete_btn_log_weight_scale);
            btnTag = (Button) rootView.findViewById(R.id.btn_tag_weight_scale);

            logsView = (RelativeLayout) rootView.findViewById(R.id.log_weight_scale_container);

            unsavedLogs = false;
            isForFirstTime = true;

            // Both hold offsets start at zero, so getAdjustedWeight begins by subtracting only the
            // tare.
            holdWeight = 0.0f;
            continueWeight = 0.0f;

            updateUI();

            // Runs after every view lookup above, because it writes to the labels and buttons.
            setupWeightScaleViewWithStandardType(isStandardWeight);

            // The seven receivers stay registered until an "UnregisterListenerWeightScaleFragment"
            // broadcast arrives; nothing else in this class unregisters them.
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(EventGetClampMeterTagsWeightScale, new IntentFilter("EventGetClampMeterTagsWeightScale"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(onUnregisterListenerWeightScaleFragment, new IntentFilter("UnregisterListenerWeightScaleFragment"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(onPrepareWeightScaleMeasurements, new IntentFilter("prepareWeightScaleMeasurements"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(onChangeRefrigerantScaleFromTools, new IntentFilter("HGEventChangeRefrigerantScaleFromTools"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(LoadingTagsWeightScale, new IntentFilter("LoadingTagsWeightScale"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(onSIKToolDisconnect, new IntentFilter("SIKToolLostConnection"));
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(onEventUpdateLogs, new IntentFilter("HGEventArchivedRefrigerantScaleLogsUpdate"));

            String tareWeightString = getTareWeightFromDatabase();
            // On the first run the database row is created and null comes back, giving a tare of
            // 0. A stored value is parsed with Float.valueOf, so the row must hold numeric text.
            retainWeight = tareWeightString != null ? Float.valueOf(tareWeightString) : 0f;
            // Gives changeUnits and deleteWeightLog a parsable value before the first reading
            // arrives.
            actualWeight = "0";
            btnZero.setOnClickListener(v -> btnZeroClicked());
            btnHold.setOnClickListener(v -> btnHoldClicked());
            btnDoneLog.setOnClickListener(v -> btnDoneLogClicked());
            btnUnits.setOnClickListener(v -> changeUnits());
            deleteLogIv.setOnClickListener(v -> btnLogsCloseClicked());
            btnTag.setOnClickListener(v -> btnLogsTagClicked());

            // A previous log is shown only when setHasPreviousLogs(true) and setLoggedValues were
            // called before this view was built. Because hasPreviousLogs is still true here,
            // setLogValues writes into the log labels; bad JSON is rethrown as a RuntimeException.
            if (hasPreviousLogs && !this.loggedValue.equals("[]")) {
                try {
                    displayPreviousLogs(new JSONArray(this.loggedValue));
                } catch (JSONException e) {
                    hasPreviousLogs = false;
                    throw new RuntimeException(e);
                }
            }
            // Cleared so that all later drawing goes to the live labels.
            hasPreviousLogs = false;

        } else {
            container.removeView(rootView);
        }
        return rootView;
    }


    public void openToolManagerSelector() {
        // While a reading is held, the tool cannot be changed from here.
        if (!isHold) {
            ToolSelectionDialogFragment dialog = ToolSelectionDialogFragment.newInstance(tool, isStandardWeight);
            dialog.setContainerName("weightScale");
            dialog.show(getChildFragmentManager(), ToolSelectionDialogFragment.TAG);
        }
    }


    @Override
    public void onClampMeterTagsReceived(String array) {
        try {
            JSONArray jsonArray = new JSONArray(array);
            List<JSONObject> tagList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i ++) {
                tagList.add(jsonArray.getJSONObject(i));
            }
            tags.clear();
            tags.addAll(tagList);
            createTagsViewPopUp();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }
    private BroadcastReceiver EventGetClampMeterTagsWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tagsList = intent.getExtras().getString("tags");
            onClampMeterTagsReceived(tagsList);
        }
    };

    /**
     * Removes all seven receivers registered in onCreateView, including this one.
     */
    private BroadcastReceiver onUnregisterListenerWeightScaleFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(EventGetClampMeterTagsWeightScale);
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(onPrepareWeightScaleMeasurements);
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(onEventUpdateLogs);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerWeightScaleFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(LoadingTagsWeightScale);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onChangeRefrigerantScaleFromTools);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
        }
    };

    public void loadTagsFromRN() {
        // Sends a "loadTags" event with "loadWSTags" as the callback name.
        WritableMap map = Arguments.createMap();
        map.putString("callback", "loadWSTags");
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "loadTags", map);
    }


    private final BroadcastReceiver onPrepareWeightScaleMeasurements = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SIKTool tool = (SIKTool) intent.getExtras().getSerializable("tool");
            prepareWeightScaleMeasurements(tool);
        }
    };


    private BroadcastReceiver onEventUpdateLogs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String parameters = intent.getExtras().getString("logs");
            try {
                JSONArray list = new JSONArray(parameters);
                displayArchivedLogs(list);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

    public void prepareWeightScaleMeasurements(SIKTool tool) {
        // Handing the log over marks it as saved. The log array is wrapped as meta text, so "[]"
        // becomes {"logs":[]}. The connection event goes out before the measurement event, and
        // both carry the tool's serial number as the id.
        unsavedLogs = false;
        String loggedItems = "{\"logs\":" + this.loggedValue + "}";
        WritableMap toolMap = Arguments.createMap();
        toolMap.putString("id", tool.getSerialNumber());
        toolMap.putString("type", tool.getDeviceType());
        toolMap.putString("meta", loggedItems);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimDeviceConnected", toolMap);
        WritableMap measurementMap = Arguments.createMap();
        measurementMap.putString("deviceId", tool.getSerialNumber());
        measurementMap.putString("measurementValues", tool.getJSONData());
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimMeasurementsReceived", measurementMap);
    }

    public void createTagsViewPopUp() {
        ClampMeterTagsView clampMeterTagsView;

        // Each call inflates a new dialog; the delegate method name "assignTagLog" tells
        // ClampMeterTagsView where to send the chosen tag.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.confirmationDialogTheme);
        final View customLayout = LayoutInflater.from(context).inflate(R.layout.clamp_meter_tags, null, false);
        builder.setView(customLayout);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // isFirst is fixed at 0, so showHideTable runs for every popup.
        int isFirst  = 0;

        try {
            List<JSONObject> activeTagsList = new ArrayList<>();
            // Only tags whose "status" is "active" are listed; a tag without a "status" key throws
            // JSONException, which is logged, and no dialog is shown.
            if (this.tags != null && !this.tags.isEmpty()) {
                for (JSONObject object: this.tags) {
                    if (object.getString("status").equals("active")) {
                        activeTagsList.add(object);
                    }
                }
            }
            clampMeterTagsView = new ClampMeterTagsView(customLayout, getActivity(), activeTagsList, isFirst);
            clampMeterTagsView.setDelegate(this, "assignTagLog");
            clampMeterTagsView.setAlertDialog(alertDialog);
            if (isFirst == 0) {
                clampMeterTagsView.showHideTable();
            }

            alertDialog.show();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    public void errorDialogRepeatedTags() {
        ErrorDialog errorDialog = new ErrorDialog();
        errorDialog.setShowTitle(false);
        errorDialog.showDialog(context,
                context.getResources().getString(R.string.lbl_title_error_remove_tag),
                context.getResources().getString(R.string.lbl_msg_repeated_tag),
                context.getResources().getString(R.string.lbl_btn_ok));

    }

    /**
     * Anchored to the bottom and not closed by outside taps; kept in alertLoaderDialog so the
     * LoadingTagsWeightScale receiver can hide it.
     */
    public void loadingMask() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsDialogTheme);
        alertLoaderDialog = builder.create();
        alertLoaderDialog.setCanceledOnTouchOutside(false);
        alertLoaderDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertLoaderDialog.show();
    }

    private BroadcastReceiver LoadingTagsWeightScale = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionStatus = intent.getExtras().getString("action_status");
            // The loader is hidden for every status; only "error" opens a dialog, titled with the
            // status in upper case, so "error" becomes "ERROR".
            if (alertLoaderDialog != null) {
                alertLoaderDialog.hide();
            }
            if (actionStatus.equals("error")) {
                String message = WeightScaleFragment.this.context.getString(R.string.error_message_tag);
                Dialog dialog = new Dialog(getActivity(), R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                TextView txtSubtitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView btnYes = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                txtTitle.setText(actionStatus.toUpperCase());
                txtSubtitle.setText(message);
                dialog.show();
            }
        }
    };

    /**
     * A tag id of -1 marks a new tag, which is first added locally and sent to the React Native
     * side. The quoted default name is then replaced throughout the log text, and the first
     * entry's "tag" is set directly, so a log already carrying another tag is retagged too. With
     * "[]" as the log, getJSONObject(0) throws, which is logged, and the labels stay unchanged.
     */
    public void assignTagLog(JSONObject tagData) {
        try {
            Integer tagId = tagData.getInt("tag");
            String tagName = tagData.getString("name");
            if (tagId == -1) {
                addTag(tagName);
            }
            this.loggedValue = this.loggedValue.replace("\"" + DEFAULT_TAG_NAME + "\"", JSONObject.quote(tagName));
            JSONArray currentLogs = new JSONArray(this.loggedValue);
            currentLogs.getJSONObject(0).put("tag", tagName);
            this.loggedValue = currentLogs.toString();
            btnTag.setText(context.getString(R.string.lbl_btn_edit));
            lblLogsTitle.setText(tagName);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Adds the tag locally as active, then sends "addTagFromNative" with "loadingWSTags" as the
     * callback. Returns the new tag's index in tags, or -1 if building the JSON fails;
     * assignTagLog ignores the result.
     */
    public Integer addTag(String name) {
        try {
            JSONObject tag = new JSONObject();
            tag.put("name", name);
            tag.put("status", "active");
            this.tags.add(tag);
            WritableMap addTagMap = Arguments.createMap();
            addTagMap.putString("tagName", name);
            addTagMap.putString("callback", "loadingWSTags");
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "addTagFromNative", addTagMap);
            return this.tags.size() - 1;
        } catch (JSONException e) {
            return -1;
        }
    }

    public void resetTagLog() {
        btnTag.setText(context.getString(R.string.btn_tag_weight_scale));
    }

    /**
     * Cycles only within one unit family: imperial goes 1 lb-oz, 0 lb, 2 oz, then back to 1, and
     * metric goes 4 kg-g, 3 kg, 5 g, then back to 4. An index outside 0–5 is left unchanged.
     */
    public void changeUnits() {
        //Counter to keep the units circular.
        switch (selectedWeightUnit) {
            case 0:
                setSelectedWeightUnit(2);
                break;
            case 1:
                setSelectedWeightUnit(0);
                break;
            case 2:
                setSelectedWeightUnit(1);
                break;
            case 3:
                setSelectedWeightUnit(5);
                break;
            case 4:
                setSelectedWeightUnit(3);
                break;
            case 5:
                setSelectedWeightUnit(4);
                break;
        }

    }

    /**
     * Redraws from actualWeight, which already has the tare or hold offset applied, so nothing is
     * subtracted twice.
     */
    public void setSelectedWeightUnit(int unitIndex) {
        selectedWeightUnit = unitIndex;
        setWeightUnitLabels();
        setAndUpdateValue(Float.valueOf(actualWeight));
    }

    public void updateUI() {
        this.lblLBSUnit.setEnabled(true);
    }

    public Boolean shouldDisplayTwoValues() {
        return shouldDisplayTwoValuesWithWeightUnitIndex(selectedWeightUnit);
    }

    /**
     * Only the combined units 1 and 4 are listed as two-value, but the default branch also returns
     * true, so an unknown index such as -1 from indexOf gets the two-value layout.
     */
    public Boolean shouldDisplayTwoValuesWithWeightUnitIndex(int index) {
        switch (index) {
            case 0: // LBS Selected
            case 2: // ONZ Selected
            case 3: // KG Selected
            case 5: // G Selected
                return false;
            case 1: // LB-OZ Selected
            case 4: // KG-G Selected
            default:
                return true;
        }
    }
    public static String convertToKGFromGram(Float gramValue) {
        // 1234 g gives 1.234 kg before formatting; -30 g gives -0.03, which the clamp below turns
        // into 0.
        double kgValue = (gramValue.floatValue() / 1000);
        // values in (-0.05, 0] are shown as 0
        if (  ( kgValue > -0.05 ) && (kgValue <= 0) )
            kgValue = 0;
        return (FPUtils.formatDecimals(kgValue, "0.0"));
    }
    public static String convertToLBSFromGram(Float gramValue) {
       // 1000 g gives 2.205 lb; -20 g gives about -0.044, which the clamp turns into 0.
       double lbsValue = (gramValue * 0.002205f);
        // values in (-0.05, 0] are shown as 0
        if (  ( lbsValue > -0.05 ) && (lbsValue <= 0) )
            lbsValue = 0;
        return (FPUtils.formatDecimals(lbsValue, "0.0"));
    }
    /**
     * setAndUpdateValue passes true for single-value units. With a tool attached, true shows the
     * single label and false the primary two-value label. Without a tool, the prompt is shown and
     * resized to 207 dp for single-value units and 124 dp otherwise. The secondary label, its unit
     * and the separator are hidden for single-value units.
     */
    public void showHideComponents(Boolean isLogsView){
        // SIK Tool is connected
        if (this.tool != null) {
            if (!isLogsView) {
                lblLBSValue.setVisibility(View.VISIBLE);
                lblSingleLBSValue.setVisibility(View.INVISIBLE);
            }
            else {
                lblLBSValue.setVisibility(View.INVISIBLE);
                lblSingleLBSValue.setVisibility(View.VISIBLE);
            }
            lblConnectTool.setVisibility(View.INVISIBLE);
        }
        else {
            lblConnectTool.setVisibility(View.VISIBLE);
            lblLBSValue.setVisibility(View.INVISIBLE);
            lblSingleLBSValue.setVisibility(View.INVISIBLE);
            int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isLogsView ? 207 : 124, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx);
            lblConnectTool.setLayoutParams(layoutParams);
        }

        lblOZValue.setVisibility(isLogsView ? View.INVISIBLE : View.VISIBLE);
        lblOZUnit.setVisibility(isLogsView ? View.INVISIBLE : View.VISIBLE);
        lineSeparator.setVisibility(isLogsView ? View.INVISIBLE : View.VISIBLE);
    }
    public void setKGAndGFromGram(Float gramValue) {
        // The cast binds before the division, so the grams are truncated and then integer-divided:
        // 2345.6 g gives 2 kg with a remainder of 345, and 345 rounded to tens gives 350 g.
        int kg = (int)gramValue.floatValue() / 1000;
        int remainder = (int)gramValue.floatValue() % 1000;
        int g = Math.round((Math.abs(remainder)) / 10.0f) * 10;
        if (gramValue < 0)
            g = Math.round((Math.abs(remainder)) / 10.0f) * -10;
        // Rounding can reach a full kilogram, as with 1996 g, which gives 1 kg plus 1000 g; this
        // carries it into 2 kg and 0 g, in either sign.
        if (Math.abs(g) == 1000){
            if (g < 0) {
                kg = kg - 1;
            }
            else {
                kg = kg + 1;
            }
            g = 0;
        }
        //set KG
        if (!hasPreviousLogs) {
            lblLBSValue.setText(String.format(Locale.US,"%d", kg));
        }
        else {
            lblLogValueLbs.setText(String.format(Locale.US,"%d", kg));
        }
        //set G
        g = kg < 0 ? (g * -1) : g;
        String aux = String.format(Locale.US,"%d", g);
        if (!hasPreviousLogs) {
            lblOZValue.setText(aux);
        }
        else {
            lblLogValueOz.setText(aux);
        }
    }
    public void setGFromGram(Float gramValue) {
        // Rounds to the nearest 10 g, so 1234 g shows 1230.
        int g = (int)(Math.round(gramValue.floatValue() / 10.0f) * 10.0f);
        if (!hasPreviousLogs) {
            lblSingleLBSValue.setText(String.format(Locale.US,"%d", g));
        }
        else {
            lblLogValueSingleUnit.setText(String.format(Locale.US,"%d", g));
        }
    }
    public void setLBSAndOZFromGram(Float gramValue) {
        // Example: 1000 g is 2.205 lb, taken to the nearest quarter ounce. The whole part is 2 and
        // the rest gives 3.25 oz, shown as 2 and "3.25" after getDecimalForOZ.
        Float pounds = Math.round(gramValue * 0.002205f * 64.0f) / 64.0f;
        // Pounds are first rounded to 1/64 lb, which is a quarter ounce, so the ounce fraction is
        // a multiple of 0.25 before getDecimalForOZ maps it.
        Float parteEntera = Integer.valueOf(pounds.intValue()).floatValue();
        Float onzes = (pounds - parteEntera) * 16.0f;
        if (!hasPreviousLogs) {
            lblLBSValue.setText(String.format(Locale.US, "%d", pounds.intValue()));
        }
        else {
            lblLogValueLbs.setText(String.format(Locale.US, "%d", pounds.intValue()));
        }
        // A negative whole-pound part carries the sign, so the ounces are made positive: -1000 g
        // gives -2.203125 lb, shown as -2 and 3.25. When the pound part is 0 the ounces keep the
        // sign: -200 g gives -0.4375 lb, shown as 0 and -7.00.
        if (pounds.intValue() < 0)
            onzes *= -1.0f;
        int onzesFloor = (int)onzes.floatValue();
        String realValueString = String.format(Locale.US, "%.02f", Math.abs(onzes - onzesFloor));
        // The "-" prefix keeps the sign when the whole-ounce part truncates to 0: -20 g rounds to
        // -0.75 oz, whose integer part 0 would otherwise print without a sign.
        String lbsAuxString = (onzes < 0 && onzesFloor == 0 ? "-" : "") + String.format(Locale.US, "%d", onzesFloor);
        // realValueString has the form "0.xx", so dropping the first two characters leaves the two
        // hundredths digits.
        String realStringSplit = realValueString.substring(2);
        realStringSplit = getDecimalForOZ(realStringSplit);
        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // The separator comes from a DecimalFormat in the default locale, so a locale that uses a
        // comma shows "3,25" while the digits themselves are formatted in the US locale.
        String concatString = String.format(Locale.US, "%s" + symbols.getDecimalSeparator() + "%s", lbsAuxString, realStringSplit);
        if (!hasPreviousLogs) {
            lblOZValue.setText(concatString);
        }
        else {
            lblLogValueOz.setText(concatString);
        }
    }
    public void setKGFromGram(Float gramValue) {
        if (!hasPreviousLogs) {
            lblSingleLBSValue.setText(convertToKGFromGram(gramValue));
        }
        else {
            lblLogValueSingleUnit.setText(convertToKGFromGram(gramValue));
        }


    }
    public void setLBSFromGram(Float gramValue) {
        if (!hasPreviousLogs) {
            lblSingleLBSValue.setText(convertToLBSFromGram(gramValue));
        }
        else {
            lblLogValueSingleUnit.setText(convertToLBSFromGram(gramValue));
        }
    }
    public void setOZFromGram(Float gramValue) {
        // Uses the same 1/64 lb rounding as setLBSAndOZFromGram, then shows it all in ounces: 1000
        // g gives 2.203125 lb, which is 35.25 oz.
        Float pounds = Math.round(gramValue * 0.002205f * 64.0f) / 64.0f;
        Float onzes = (pounds * 16.0f);
        int onzesFloor = (int)onzes.floatValue();
        String realValueString = String.format(Locale.US, "%.02f", Math.abs(onzes - onzesFloor));
        String lbsAuxString = (onzes < 0 && onzesFloor == 0 ? "-" : "") + String.format(Locale.US, "%d", onzesFloor);
        String realStringSplit = realValueString.substring(2);
        realStringSplit = getDecimalForOZ(realStringSplit);
        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        String concatString = String.format(Locale.US, "%s" + symbols.getDecimalSeparator() + "%s", lbsAuxString, realStringSplit);
        if (!hasPreviousLogs) {
            lblSingleLBSValue.setText(concatString);
        }
        else {
            lblLogValueSingleUnit.setText(concatString);
        }
    }
    /**
     * Maps two hundredths digits to a quarter step: 0–12 gives "00", 13–37 gives "25", 38–62 gives
     * "50", 63–87 gives "75", and 88–99 falls through to "00". The callers pass quarter values,
     * which map to themselves. Non-numeric text makes Float.valueOf throw NumberFormatException.
     */
    public String getDecimalForOZ(String valor) {
        String decimalValueMinor = "00"; // default case for minor value
        if (Float.valueOf(valor).floatValue() < 1f)
            return decimalValueMinor;
        int decimalValueMayor = Integer.valueOf(valor).intValue();
        if (decimalValueMayor > 12) {
            if (decimalValueMayor > 12 && decimalValueMayor <= 37)
                decimalValueMinor = "25";
            else if (decimalValueMayor > 37 && decimalValueMayor <= 62)
                decimalValueMinor = "50";
            else if (decimalValueMayor > 62 && decimalValueMayor <= 87)
                decimalValueMinor = "75";
        }
        return decimalValueMinor;
    }

    //Method to convert a gram value to the selected unit and show it
    public void setAndUpdateValue(Float gramValue) {
        // The layout is set even without a tool, but values are drawn only when one is attached,
        // so before the first reading this only changes visibility. Units 0, 2, 3 and 5 take the
        // single-value branch and units 1 and 4 the other.
        if (!shouldDisplayTwoValues())
        {

            showHideComponents(true);
            if (tool != null){
                if (selectedWeightUnit == 0)
                    setLBSFromGram(gramValue);
                else if (selectedWeightUnit == 3)
                    setKGFromGram(gramValue);
                else if (selectedWeightUnit == 2)
                    setOZFromGram(gramValue);
                else if (selectedWeightUnit == 5)
                    setGFromGram(gramValue);
            }

        } else {

            showHideComponents(false);
            if (tool != null) {
                if (selectedWeightUnit == 1)
                    setLBSAndOZFromGram(gramValue);
                else if (selectedWeightUnit == 4)
                    setKGAndGFromGram(gramValue);
            }
        }
    }
    //Private methods
    Float getAdjustedWeight(){
        // this.tool must be set, since it is read before any branch, even in report mode. A
        // nonzero hold continues from the resume point: with a 100 g tare, a hold at a raw 600 g
        // stores 500 g; resuming at 900 g sets continueWeight to 900, and a later 950 g shows 950
        // - 900 + 500 = 550 g. Otherwise the tare is subtracted, and the raw reading is returned
        // only while holding with no tare.
        Float measuredWeight = this.tool.getValueFormMeasurement("weight");
        if (this.isReport)
            return retainWeight;
        else if (holdWeight != 0f)
            return measuredWeight - continueWeight + holdWeight;
        else if (retainWeight != 0 || !isHold.booleanValue())
            return measuredWeight - retainWeight;
        else return measuredWeight;
    }
    //Actions
    public void btnZeroClicked(){
        // The tare changes only after the user confirms in a dialog anchored to the bottom.
        ViewConfirmDialog weightAlertDialog = new ViewConfirmDialog();
        weightAlertDialog.setGravity(Gravity.BOTTOM);
        weightAlertDialog.showConfirmDialog(getActivity(), this.context.getString(R.string.alert_pop_up_title), context.getString(R.string.lbl_zero_message), context.getString(R.string.continue_confirmation_message), "", "");
        weightAlertDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeZeroWeight();
                weightAlertDialog.dismiss();
            }
        });
        weightAlertDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                weightAlertDialog.dismiss();
            }
        });
    }

    /**
     * The current raw reading becomes the new tare and is written to the database. Resetting
     * holdWeight makes getAdjustedWeight go back to subtracting the tare, and the labels show zero
     * at once instead of waiting for the next reading.
     */
    public void makeZeroWeight(){
        if (this.tool == null)
            return;
        this.retainWeight = this.tool.getValueFormMeasurement("weight");
        setTareWeightFromDatabase(retainWeight);
        this.holdWeight = 0f;
        if (!shouldDisplayTwoValues()) {
            lblSingleLBSValue.setText("0");
        }  else {
            lblLBSValue.setText("0");
            lblOZValue.setText("0.00");
        }
    }

    /**
     * Resets the screen to the disconnected state, sizing the prompt like showHideComponents does.
     * tool is cleared last, so the next updateWeightScaleValue treats its reading as a fresh
     * connection and enables the buttons again.
     */
    public void cleanWeightValues(){
        this.lblOZValue.setText("--");
        this.lblLBSValue.setText("");
        this.lblSingleLBSValue.setText("");
        this.lblActualWeightValue.setText("--");
        int heightInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shouldDisplayTwoValues() ? 124 : 207, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx);
        this.lblConnectTool.setLayoutParams(layoutParams);
        this.lblConnectTool.setVisibility(View.VISIBLE);
        setButtonEnable(btnZero, false);
        setButtonEnable(btnDoneLog, false);
        setButtonEnable(btnHold, false);
        this.tool = null;
    }

    public void updateWeightScaleValue(SIKTool  weightScaleTool) {
        try {
            // Archived reports and readings from a different tool than the one attached are
            // ignored.
            if (isReport) {
                return;
            }
            if (this.tool != null && !weightScaleTool.isEqualToTool(this.tool)) {
                return;
            }
            JSONObject tollJson = new JSONObject(weightScaleTool.getJSONData());
            // throws if the serial number is missing
            tollJson.getString("serialNumber");
            Double weight = (double) weightScaleTool.getValueFormMeasurement("weight");
            // A reading above the positive limit shows the tool's own "weight" text in both labels
            // and returns early, without the tare and without attaching the tool.
            if (weight > SCALEData.positiveOL) {
                String weightScaleValue = tollJson.getString("weight");
                showHideComponents(true);
                lblSingleLBSValue.setText(weightScaleValue);
                lblActualWeightValue.setText(weightScaleValue);
                return;
            }
            if (this.tool == null) {
                isForFirstTime = true;
            }
            this.tool = weightScaleTool;
            // While holding, the display stays frozen. The first reading after attaching enables
            // the buttons once, and isForFirstTime is then cleared until the tool is dropped or
            // the log is deleted.
            if (!isHold && this.tool != null){
                 Float adjustedWeight = getAdjustedWeight();
                actualWeight = String.format(Locale.US, "%.2f", adjustedWeight.floatValue());
                setWeightUnitLabels();
                setAndUpdateValue(adjustedWeight);
                if (isForFirstTime) {
                    this.tool = weightScaleTool;
                    showHideComponentsIfToolConnected(true);
                    isForFirstTime = !isForFirstTime;
                    firstTimeWeight = weight.floatValue();
                }
            } else {
                // While holding, the display is frozen. Only the raw reading is kept.
                firstTimeWeight = weight.floatValue();
            }
            // The big label gets the raw reading, not the adjusted one, even while holding.
            showActualWeightFromSettings(weight.floatValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void continueWeightScale() {
        isHold = false;
        // Records the raw reading at resume so getAdjustedWeight can continue from the held value;
        // this.tool must be set.
        continueWeight = this.tool.getValueFormMeasurement("weight");
        if (!shouldDisplayTwoValues()) {
            lblSingleLBSValue.setTextColor(blackColor);
        } else {
            lblLBSValue.setTextColor(blackColor);
            lblOZValue.setTextColor(blackColor);
            lblOZUnit.setTextColor(gray11Color);
        }
        lblLBSUnit.setTextColor(gray11Color);
        lblActualWeightValue.setTextColor(gray11Color);
        lblActualWeightUnit.setTextColor(gray11Color);
        setButtonEnable(btnDoneLog, true);
        setButtonEnable(btnUnits, true);
        setButtonEnable(btnZero, true);
        setButtonEnable(btnHold, true);
    }

    /**
     * Freezes the current adjusted value as holdWeight and greys out the readings. Zero, log and
     * units are disabled, but hold stays enabled so the user can resume. Its selected state tells
     * btnHoldClicked which dialog to show next.
     */
    public  void holdTheStablizedWeight() {
        if (this.tool == null)
            return;
        btnHold.setSelected(true);
        isHold = true;
        holdWeight = getAdjustedWeight();
        continueWeight = 0f;
        if (!shouldDisplayTwoValues()) {
            lblSingleLBSValue.setTextColor(gray6Color);
        } else {
            lblLBSValue.setTextColor(gray6Color);
            lblOZValue.setTextColor(gray6Color);
            lblOZUnit.setTextColor(gray6Color);
        }
        lblLBSUnit.setTextColor(gray6Color);
        lblActualWeightValue.setTextColor(gray6Color);
        lblActualWeightUnit.setTextColor(gray6Color);

        setButtonEnable(btnZero, false);
        setButtonEnable(btnDoneLog, false);
        setButtonEnable(btnUnits, false);

        this.btnHold.setBackground(getResources().getDrawable(R.drawable.blue_selected_btn));
        this.btnHold.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_pause_32));
    }

    public void btnHoldClicked(){
        // A selected hold button means a hold is active, so the dialog offers to resume; otherwise
        // it offers to start a hold.
        if (this.btnHold.isSelected()) {
            ViewConfirmDialog confirmationDialog = new ViewConfirmDialog();
            confirmationDialog.setGravity(Gravity.BOTTOM);
            confirmationDialog.showConfirmDialog(getActivity(), this.context.getString(R.string.alert_pop_up_title), context.getString(R.string.hold_alert_subtitle), context.getString(R.string.continue_confirmation_message), "", "");
            confirmationDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnHold.setSelected(false);
                    continueWeightScale();
                    // If the tool disconnected during the hold, resuming clears the display and
                    // drops the tool, then resets the flag.
                    if (isToolDisconnected) {
                        cleanWeightValues();
                        isToolDisconnected = false;
                    }
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmationDialog.dismiss();
                }
            });

        }else {
            ViewConfirmDialog confirmationDialog = new ViewConfirmDialog();
            confirmationDialog.setGravity(Gravity.BOTTOM);
            confirmationDialog.showConfirmDialog(getActivity(), this.context.getString(R.string.warning_pop_up_title), context.getString(R.string.lbl_hold_subtitle), context.getString(R.string.continue_confirmation_message), "", "");
            confirmationDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holdTheStablizedWeight();
                    confirmationDialog.dismiss();
                }
            });
            confirmationDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmationDialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows the raw reading as a whole number. Imperial units truncate pounds, so 1000 g gives
     * 2.205 lb, shown as 2. Metric units round kilograms, so 1500 g gives 2. For units 0, 1, 3 and
     * 4 the unit text is copied from lblLBSUnit, so setWeightUnitLabels must run first; units 2
     * and 5 use the lbs or kg string directly, because lblLBSUnit shows oz or g there.
     */
    public void showActualWeightFromSettings(Float weight) {
        Integer weightAux;
        Float rounded;
        switch (selectedWeightUnit) {
            case 0: // LBS
                rounded = weight * 0.002205f;
                lblActualWeightValue.setText(String.format(Locale.US, "%d", rounded.longValue()));
                lblActualWeightUnit.setText(lblLBSUnit.getText().toString());
                break;
            case 1: // LB-OZ
                rounded = weight * 0.002205f ;
                weightAux = rounded.intValue();
                lblActualWeightValue.setText(String.format(Locale.US, "%d", weightAux.longValue()));
                lblActualWeightUnit.setText(lblLBSUnit.getText().toString());
                break;
            case 3: // KG
            case 4: // KG-G
            case 5: // G
                weightAux = Math.round(weight / 1000.0f);
                lblActualWeightValue.setText(String.format(Locale.US, "%d", weightAux));
                lblActualWeightUnit.setText(( selectedWeightUnit == 5) ? getResources().getString(R.string.lbl_weight_scale_kg) : lblLBSUnit.getText().toString());
                break;
            case 2: // OZ
                rounded = weight * 0.002205f;
                lblActualWeightValue.setText(String.format(Locale.US, "%d", rounded.longValue()));
                lblActualWeightUnit.setText(context.getResources().getString(R.string.lbl_weight_scale_lbs));
                break;
        }
    }

    public void setValuesOnLogContainer(float weight) {
        // Zero and positive weights are labelled as recovered, negative ones as charged; this text
        // is later mapped to a key through logRecordList.
        lblLogsRecord.setText(weight >= 0f ? context.getString(R.string.weight_scale_recovered) : context.getString(R.string.weight_scale_charged));
        // Copies the text the live labels already show, so the current value must have been drawn
        // by setAndUpdateValue first.
        if (!shouldDisplayTwoValues()) {
            logValueSingleUnitView.setVisibility(View.VISIBLE);
            logValueTwoUnitsView.setVisibility(View.GONE);
            lblLogValueSingleUnit.setText(lblSingleLBSValue.getText());
            lblLogUnitSingleUnit.setText(lblLBSUnit.getText());
        } else {
            logValueSingleUnitView.setVisibility(View.GONE);
            logValueTwoUnitsView.setVisibility(View.VISIBLE);
            lblLogValueLbs.setText(lblLBSValue.getText());
            lblLogUnitLbs.setText(lblLBSUnit.getText());
            lblLogValueOz.setText(lblOZValue.getText());
            lblLogUnitOz.setText(lblOZUnit.getText());
        }
    }

    public void logNewWeightValue() {
        Float weightToLog = getAdjustedWeight(); //The current value of weight
        this.btnZero.setTextColor(this.gray11Color);
        this.btnZero.setEnabled(true);
        // Replaces any earlier log with a single entry. The weight is written as Float text, so
        // 512.5 becomes "512.5". The unit comes from unitsArr, which must already be filled by
        // populateUnitArr, and the tag starts as the default name.
        this.loggedValue = "[{\"weight\": \"" + weightToLog + "\",\"weight_unit\": \"" +
                this.unitsArr.get(this.selectedWeightUnit)  + "\",\"tag\": \"" +  DEFAULT_TAG_NAME + "\"}]";
        setValuesOnLogContainer(weightToLog);
        // Turns the record label just set into the "recovery" or "charge" key.
        logRecordValue = logRecordList.get(lblLogsRecord.getText().toString());
    }

    public void btnDoneLogClicked(){
        if (this.tool == null) {
            return;
        }
        // The first log shows the panel and marks the log as unsaved; when a log is already shown,
        // the user must confirm before it is overwritten and its tag reset.
        if (!logsView.isShown()) {
            logsView.setVisibility(View.VISIBLE);
            unsavedLogs = true;
            logNewWeightValue();
        } else {
            ViewConfirmDialog logDoneDialog = new ViewConfirmDialog();
            logDoneDialog.setGravity(Gravity.BOTTOM);
            logDoneDialog.showConfirmDialog(getActivity(), this.context.getString(R.string.warning_pop_up_title), context.getString(R.string.lbl_newlog_message), context.getString(R.string.lbl_newlog_subtitle), "", "");
            logDoneDialog.getYesButton().setOnClickListener(v -> {
                logNewWeightValue();
                btnTag.setText(context.getString(R.string.btn_tag_weight_scale));
                lblLogsTitle.setText(defaultLogsTitle);
                logDoneDialog.dismiss();
            });
            logDoneDialog.getNoButton().setOnClickListener(v -> {
                logDoneDialog.dismiss();
            });
        }
    }

    public void btnLogsCloseClicked() {
        ViewConfirmDialog logCleanDialog = new ViewConfirmDialog();
        logCleanDialog.setGravity(Gravity.BOTTOM);
        logCleanDialog.showConfirmDialog(getActivity(), this.context.getString(R.string.warning_pop_up_title), context.getString(R.string.lbl_delete_log_subtitle), context.getString(R.string.lbl_delete_log_message), "", "");
        logCleanDialog.getYesButton().setOnClickListener(v -> {
            deleteWeightLog();
            logCleanDialog.dismiss();
        });
        logCleanDialog.getNoButton().setOnClickListener(v -> {
            logCleanDialog.dismiss();
        });
    }

    public void btnLogsTagClicked() {
        loadTagsFromRN();
    }

    public void deleteWeightLog(){
        // Clears the log and hides the panel, which makes logsView.isShown false, so the next
        // press of the log button starts a fresh log without asking.
        unsavedLogs = false;
        this.loggedValue = "[]";
        btnTag.setText("Tag");
        lblLogsTitle.setText(defaultLogsTitle);
        this.logsView.setVisibility(View.INVISIBLE);
        if (this.tool != null) {
            setButtonEnable(this.btnDoneLog, true);
            setButtonEnable(this.btnZero, true);
        }
        // The next live reading in updateWeightScaleValue enables the buttons again.
        isForFirstTime = true;
        // Redraws the live value without the tare: the last adjusted value in actualWeight with the
        // tare added back (0 when none is set).
        setAndUpdateValue(Float.valueOf(actualWeight) + retainWeight);
        // Only the in-memory tare is cleared; the value saved in the database stays until
        // makeZeroWeight writes a new one.
        retainWeight = 0.0f;
    }

    /**
     * Checks the label that holds the main number for the current layout.
     */
    public Boolean isZeroButtonSelected() {
        if (!shouldDisplayTwoValues()) {
            return isLabelZero(lblSingleLBSValue);
        } else {
            return isLabelZero(lblLBSValue);
        }
    }

    private boolean isLabelZero(TextView label) {
        try {
            // Truncates before comparing, so "0.4" and "-0.7" count as zero. "--", an empty label
            // or a comma-decimal text such as "35,25" fail to parse and count as not zero.
            return Float.valueOf(label.getText().toString()).longValue() == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    // BroadCastReceivers
    private BroadcastReceiver onChangeRefrigerantScaleFromTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //A report should not update a live measurements view.
                if (isReport) {
                    return;
                }

                // Unlike updateWeightScaleValue, this attaches any tool it receives, with no
                // identity or overload check. It marks isForFirstTime but does not enable the
                // buttons itself, and it clears isToolDisconnected.
                SIKTool weightScaleTool = (SIKTool)intent.getExtras().getSerializable("tool");
                JSONObject jsonData = new JSONObject(weightScaleTool.getJSONData());
                // throws if the serial number is missing
                jsonData.getString("serialNumber");
                Double weightValue = jsonData.getDouble("weight");

                tool = weightScaleTool;
                isToolDisconnected = false;
                isForFirstTime = true;
                // current value of weight scale
                if (!isHold) {
                    Float adjustedWeight = getAdjustedWeight();
                    actualWeight = String.format(Locale.US, "%.2f", adjustedWeight.floatValue());
                    setWeightUnitLabels();
                    setAndUpdateValue(adjustedWeight);
                } else {
                    firstTimeWeight = weightValue.floatValue();
                }
                // The big label uses the "weight" field from the tool JSON, while the adjusted
                // value above comes from getValueFormMeasurement.
                showActualWeightFromSettings(weightValue.floatValue());

            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };


    private BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SIKTool  weightScaleTool = (SIKTool) intent.getExtras().getSerializable("tool");

            // Only a disconnect of the attached tool sets the flag; the display is not cleared
            // here but when a hold is released.
            if ((tool != null) && tool.equals(weightScaleTool)) {
                isToolDisconnected = true;
            }
        }
    };

    /**
     * The secondary unit label is set only for units 1 and 4; other units leave its text as it
     * was, and showHideComponents hides it for them.
     */
    public void setWeightUnitLabels() {
        switch (selectedWeightUnit) {
            case 0: // LBS
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_lbs).toLowerCase());
                break;
            case 1: // LB-OZ
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_lbs).toLowerCase());
                lblOZUnit.setText(context.getString(R.string.lbl_weight_scale_oz).toLowerCase());
                break;
            case 2: // OZ
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_oz).toLowerCase());
                break;
            case 3: // KG
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_kg).toLowerCase());
                break;
            case 4: // KG-G
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_kg).toLowerCase());
                lblOZUnit.setText(context.getString(R.string.lbl_weight_scale_g).toLowerCase());
                break;
            case 5: // G
                lblLBSUnit.setText(context.getString(R.string.lbl_weight_scale_g).toLowerCase());
                break;
        }
    }

    // Restore from database
    public String getTareWeightFromDatabase() {
        // The tare is kept as parameter 3. On the first run a row holding "0" is created and null
        // is returned, which onCreateView treats as no tare.
        ParameterData db = new ParameterData(context);
        Parameter parameter = new Parameter();
        int parameterId = 3;
        parameter = db.getParameter(parameterId);
        if (parameter == null) {
            parameter = new Parameter(parameterId, "tare_weight", "0");
            db.save(parameter);
            return null;
        }
        return parameter.getValue();
    }

    /**
     * Relies on the row that getTareWeightFromDatabase creates during onCreateView; the value is
     * stored as Float text, such as "153.0".
     */
    public void setTareWeightFromDatabase(Float value) {
        ParameterData db = new ParameterData(context);
        Parameter parameter = new Parameter();
        parameter = db.getParameter(3);
        parameter.setValue(value.toString());
        db.save(parameter);
    }

    public Boolean getHold() { return isHold; }

    public String getLoggedValues() { return this.loggedValue; }

    /**
     * An empty array leaves loggedValue as it was. A unit that matches the scale type is stored
     * unchanged with every entry: a standard scale with a unit without "g" (lb, lb-oz, oz), or any
     * other scale with a unit containing "g".
     */
    public void setLoggedValues(JSONArray logs) {
        try {
            if (logs.length() == 0) {
                return;
            }
            JSONObject log = logs.getJSONObject(0);
            String unitInString = log.getString("weight_unit");
            if (!((this.isStandardWeight && (unitInString.contains("g")) ) || (!this.isStandardWeight && (!unitInString.contains("g"))))) {
                this.loggedValue  = logs.toString();
                return;
            }
            //0 index to 3 index. //1 index to 4 index. //2 index to 5 index.
            //3 index to 0 index. //4 index to 1 index. //5 index to 2 index.
            int unitNumber = this.unitsArr.indexOf(unitInString);
            int newUnitToSetIndex = unitNumber < 3 ? unitNumber + 3 : unitNumber - 3;
            log.put("weight_unit", this.unitsArr.get(newUnitToSetIndex));
            JSONArray logsToSet = new JSONArray();
            logsToSet.put(log);
            this.loggedValue  = logsToSet.toString();

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * The formatters write into the log labels only while hasPreviousLogs is true, so both callers
     * run this with the flag set. The unit text is copied from lblLBSUnit, which reflects
     * selectedWeightUnit rather than unitIndex; units 2 and 5 copy lblOZUnit instead. An index of
     * -1 takes the two-value branch and draws no value.
     */
    public void setLogValues(Float weightValue, int unitIndex) {
        lblLogsRecord.setText(weightValue >= 0f ? context.getString(R.string.weight_scale_recovered) : context.getString(R.string.weight_scale_charged));
        if (!shouldDisplayTwoValuesWithWeightUnitIndex(unitIndex)) {
            logValueSingleUnitView.setVisibility(View.VISIBLE);
            logValueTwoUnitsView.setVisibility(View.GONE);
            lblLogUnitSingleUnit.setText(lblLBSUnit.getText());
            if (unitIndex == 0) {
                setLBSFromGram(weightValue);
            } else if (unitIndex == 3) {
                setKGFromGram(weightValue);
            } else if (unitIndex == 2) {
                lblLogUnitSingleUnit.setText(lblOZUnit.getText());
                setOZFromGram(weightValue);
            } else if (unitIndex == 5) {
                lblLogUnitSingleUnit.setText(lblOZUnit.getText());
                setGFromGram(weightValue);
            }
        } else {
            logValueSingleUnitView.setVisibility(View.GONE);
            logValueTwoUnitsView.setVisibility(View.VISIBLE);
            if (unitIndex == 1) {
                setLBSAndOZFromGram(weightValue);
            } else if (unitIndex == 4) {
                setKGAndGFromGram(weightValue);
            }
            lblLogUnitLbs.setText(lblLBSUnit.getText());
            lblLogUnitOz.setText(lblOZUnit.getText());
        }
    }

    /**
     * Only the first entry is shown. A tag other than the default switches the button to edit and
     * shows the tag as the title. The log counts as unsaved until prepareWeightScaleMeasurements
     * hands it over.
     */
    public void displayPreviousLogs(JSONArray logs) {
        try {
            JSONObject log = logs.getJSONObject(0);
            Double weight = log.getDouble("weight");
            String weightUnit = log.getString("weight_unit");
            String logTag = log.getString("tag");
            int unitIndex = this.unitsArr.indexOf(weightUnit);
            logsView.setVisibility(View.VISIBLE);
            setLogValues(weight.floatValue(), unitIndex);
            if (!logTag.equals(DEFAULT_TAG_NAME)) {
                btnTag.setText(context.getString(R.string.lbl_btn_edit));
                lblLogsTitle.setText(logTag);
            }
            unsavedLogs = true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public void displayArchivedLogs(JSONArray logs) {
        try {
            JSONObject log = logs.getJSONObject(0);
            Double weight = log.getDouble("weight");
            String weightUnit = log.getString("weight_unit");
            String logTag = log.getString("tag");
            // Report mode makes the live reading paths return early, and the archived weight in
            // retainWeight becomes the value getAdjustedWeight returns.
            isReport = true;
            retainWeight = weight.floatValue();
            selectedWeightUnit = this.unitsArr.indexOf(weightUnit);
            setWeightUnitLabels();
            setAndUpdateValue(weight.floatValue());
            logsView.setVisibility(View.VISIBLE);
            // The live reading area is hidden and the log panel is resized to its content, so the
            // screen shows only the archived log.
            topContainerDataWeightScale.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            this.logsView.setLayoutParams(params);
            setValuesOnLogContainer(weight.floatValue());
            // The flag is set just around setLogValues so its formatters write to the log labels,
            // then cleared.
            hasPreviousLogs = true;
            setLogValues(weight.floatValue(), selectedWeightUnit);
            hasPreviousLogs = false;
            // Archived logs cannot be deleted or retagged, and they are not counted as unsaved.
            deleteLogIv.setVisibility(View.GONE);
            btnTag.setText(logTag);
            btnTag.setEnabled(false);
            unsavedLogs = false;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Takes effect only if called before onCreateView builds the view, since onCreateView reads
     * the flag and then clears it.
     */
    public void setHasPreviousLogs(boolean hasPreviousLogs) {
        this.hasPreviousLogs = hasPreviousLogs;
    }

}
