package com.dallevan.decom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.ClampMeter.ClampMeterPowerEfficiencyTest;
import com.dallevan.decom.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.DataLogging.DLProgressDialogFragment;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.Measurements.Capacity;
import com.dallevan.decom.Measurements.DiagnosticsAir;
import com.dallevan.decom.Measurements.DiagnosticsRefrigerant;
import com.dallevan.decom.Measurements.Manometer;
import com.dallevan.decom.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.Measurements.MeasurementReport;
import com.dallevan.decom.Measurements.MeasurementsAir;
import com.dallevan.decom.Measurements.MeasurementsRefrigerant;
import com.dallevan.decom.Measurements.OutdoorDryBulb;
import com.dallevan.decom.Measurements.PressureDifferential;
import com.dallevan.decom.Measurements.RefrigerantTypes.RefrigerantTypeCellAdapter;
import com.dallevan.decom.Measurements.TemperatureWater;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;
import com.dallevan.decom.util.Loopview.LoopView;
import com.dallevan.decom.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsSideTab2 extends Fragment {

    /**
     * Inflated only on the first onCreateView call and kept, so receivers are registered once and
     * the same view is returned on later calls.
     */
    View rootView;
    Context context;

    /**
     * Containers in on-screen order; a cell's containerIndex and the index of its entry in values
     * both address this list, so nothing may be added or removed here without rebuilding values.
     */
    List<MeasurementContainerAbstract> _arrContainers = new ArrayList<MeasurementContainerAbstract>();
    Dialog refrigerantDialog;
    private RecyclerView refrigerantRecyclerView;
    private RefrigerantTypeCellAdapter refrigerantAdapter;

    MeasurementsViewActivity activity;

    /**
     * Periodic task that resends the container list for live look-in; started by
     * startContainerLLIListener and cleared to null by stopTimerContainerLLI so repeated stops do
     * nothing.
     */
    Timer timerContainerLLI;

    /**
     * Set per side by onEventErrorMessageHandler and read by onUpdateCalculatedValue to decide
     * whether a diagnostic may hold several comma-separated messages.
     */
    private boolean hasAirSideError = false;
    private boolean hasRefrigerantSideError = false;

    /**
     * When false, populateContainers keeps the current unitContainersList instead of asking the
     * activity for a fresh one.
     */
    public Boolean canScanDevice = true;
    /**
     * Together with tabSelected == 1 makes onCreateView show the archived report instead of
     * building containers; during tool updates it also forces a recalculation after every cell.
     */
    public Boolean isReport = false;

    public List<MeasurementContainerAbstract> get_arrContainers(){
        return this._arrContainers;
    }

    public HashMap<String, List<String>> getStoredTools() {
        return storedTools;
    }

    public void setTimerContainerLLI(Timer timerContainerLLI) {
        this.timerContainerLLI = timerContainerLLI;
    }

    public void setStoredTools(HashMap<String, List<String>> storedTools) {
        this.storedTools = storedTools;
    }

    /**
     * Only compared against 1 in onCreateView; null means no tab was chosen and the normal
     * container path runs.
     */
    public Integer tabSelected = null;

    /**
     * Airflow remembered per system mode, so changeAirflowValue can put back the cooling or
     * heating value when the mode is toggled; null means no value yet.
     */
    String coolingAirflow;
    String heatingAirflow;
    /**
     * Holds the tsc display value while the metering device is FIXED and tsc shows "-", so
     * switching back to TXV/EXV can restore it.
     */
    String targetSubCoolingRefrigerant;
    /**
     * Replaced with fresh objects on every getDefaultStringLocale call; these fields keep no state
     * between calls.
     */
    Configuration conf = new Configuration();
    Resources rsrcDflt ;
    private List<String> favoritesRefrigerantTypesList = new ArrayList<>();

    String LOG_TAG = "MeasurementsSideTab2";

    /**
     * Refrigerant names from the activity; a refrigerant's position in this list is the numeric
     * index stored as the raw_value of rt cells and sent to containers.
     */
    List<String> RefrigerantsList;

    /**
     * Refilled from the activity on every changeSelectedValues call.
     */
    List<String> constantsList;

    /**
     * Diagnostic text in the default (untranslated) locale, filled by onUpdateCalculatedValue and
     * sent with a saved report; reset to empty when no diagnostics_air container exists.
     */
    String airSideDefaultMessage = "";

    String refrigerantSideDefaultMessage = "";

    /**
     * One MeasurementContainerValues per container, holding a name-to-cell map; cleared and
     * rebuilt by joinAirAndRefrigerantSideMeasurementValues, which keeps it aligned with
     * _arrContainers.
     */
    public List<MeasurementContainerValues> values = new ArrayList<>();

    private long mLastClickTime = 0;

    /**
     * Teardown receiver: saves inputs and tool choices first (unless this is a report or a report
     * live look-in), then drops every receiver registered in onCreateView except the live look-in
     * tool receiver, and stops the container timer.
     */
    private BroadcastReceiver onUnregisterListenerMeasurementsSideTab2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saving has to happen before the receivers go away because it reads the current cells
            // in values.
            if (!activity.isReport && !activity.getReportliveLookIn()) storeMeasurementInputsAndTools();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

            lbm.unregisterReceiver(onSIKToolDisconnect);

            lbm.unregisterReceiver(onUnregisterListenerMeasurementsSideTab2);
            lbm.unregisterReceiver(onAirflowTapped);
            lbm.unregisterReceiver(onSystemModeTapped);
            lbm.unregisterReceiver(onRefrigerantTypeTapped);
            lbm.unregisterReceiver(onTargetSHTapped);
            lbm.unregisterReceiver(onTargetSCTapped);
            lbm.unregisterReceiver(onTSHTableTapped);
            lbm.unregisterReceiver(onMeteringDeviceTapped);
            lbm.unregisterReceiver(onODDBTapped);
            lbm.unregisterReceiver(onTemperatureWaterItemTapped);
            lbm.unregisterReceiver(SIKToolDLDownloadEnded);
            lbm.unregisterReceiver(SIKToolDLSetupEnded);

            // The live look-in tool receiver is removed separately by
            // onUnregisterListenerLiveLookIn.
            stopTimerContainerLLI();
        }
    };

    private List<String> selectedToolList = new ArrayList<>();
    /**
     * Container key (see getContainerNameWithInnerValue) mapped to saved tool entries of the form
     * "flag_serial-type"; filled by getStoreTools and emptied 10 seconds after the view is
     * created.
     */
    HashMap<String, List<String>> storedTools = new HashMap<>();

    /**
     * The target "onSIKToolDisconnect" has no case in generateBroadcastReceiver, so this field
     * gets the default receiver.
     */
    private BroadcastReceiver onSIKToolDisconnect = generateBroadcastReceiver("onSIKToolDisconnect");

    /**
     * Applies a tool change sent by live look-in: extras hold the tool JSON under "values", a
     * container index string, the measurement name and, for legacy tools, the device name.
     */
    private BroadcastReceiver onEventChangeToolLiveLookIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String tool = extras.getString("values");
            String containerIndex = extras.getString("containerIndex");
            // A tool with a non-empty productCode is rebuilt as a SIK tool, anything else as a
            // legacy tool; malformed JSON is ignored and no cell changes.
            try {
                JSONObject jsonObject = new JSONObject(tool);
                Tool t = null;
                Map<String, Object> result = activity.createMapFromJSONObject(jsonObject);
                // A missing productCode becomes an empty string, which selects the legacy branch.
                String productCode = result.get("productCode") != null ? result.get("productCode").toString() : "";
                if (productCode!= null && !productCode.equals("")){ // SIK tool
                    t = activity.calculations.createSIKTool(result);
                }else{ // Legacy tool
                    t = activity.calculations.createLegacyTool(extras.getString("device"), result);
                }
                // The container index arrives as a string and must parse as an int that is a valid
                // position in values, or valueOf and values.get will throw.
                activity.measurementsSideTab2.onChangeMeasurementsWithTool(t, extras.getString("measurement"), null, Integer.valueOf(containerIndex));
            } catch (JSONException e) {

            }
        }
    };

    /**
     * Container names for the current unit, in display order; populateContainers builds one
     * container per known name and live look-in sends the list joined with commas.
     */
    List<String> unitContainersList = new ArrayList<String>(0);

    /**
     * Returns a new receiver for a target name; each tap receiver reads the Serializable
     * "measurementValue" extra and hands it to the handler of the same name. The receiver fields
     * below call this during field initialization, before activity is set, so the handlers may
     * only run after onCreateView.
     */
    private BroadcastReceiver generateBroadcastReceiver(String target) {
        switch (target) {
            case "SIKToolDLDownloadEnded":
                final BroadcastReceiver SIKToolDLDownloadEnded = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The download is over, so the tools manager is told DL mode stopped
                        // before the progress dialog is closed and the CSV list is shown.
                        activity.getToolsManager().setDLModeRunning(false);
                        Fragment prev = getFragmentManager().findFragmentByTag("DLprogressDialog");
                        if (prev != null) {
                            DLProgressDialogFragment dialog = (DLProgressDialogFragment) prev;
                            if(dialog != null)dialog.dismiss();
                        }

                        // A new fragment is never added yet, so the check always passes; show can
                        // throw when the fragment manager has already saved its state, and the
                        // error is logged instead of crashing.
                        DLCSVListDialogFragment dlDialogFragment = new DLCSVListDialogFragment();
                        if (!dlDialogFragment.isAdded()){
                            try {
                                dlDialogFragment.show(getFragmentManager(), "dlCSVDialog");
                            }catch (Exception e) {
                                Log.e("", e.getMessage());
                            }
                        }
                    }
                };
                return SIKToolDLDownloadEnded;
            case "SIKToolDLSetupEnded":
                final BroadcastReceiver SIKToolDLSetupEnded = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        activity.getToolsManager().setDLModeRunning(false);
                        Fragment prev = getFragmentManager().findFragmentByTag("DLprogressDialog");
                        if (prev != null) {
                            DLProgressDialogFragment dialog = (DLProgressDialogFragment) prev;
                            if(dialog != null)dialog.dismiss();
                        }

                        // Reports a successful data session setup; skipped when the fragment is no
                        // longer attached to an activity.
                        ErrorDialog area540Dialog = new ErrorDialog();
                        if(getActivity() != null){
                            area540Dialog.showDialog(getActivity(),
                                    getActivity().getResources().getString(R.string.data_session_success),
                                    getActivity().getResources().getString(R.string.data_session_success_tool_set_up),
                                    getActivity().getString(R.string.lbl_btn_ok));
                        }
                    }
                };
                return SIKToolDLSetupEnded;
            case "onODDBTapped":
                final BroadcastReceiver onOddTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onODDBTapped(value);
                    }
                };
                return onOddTapped;
            case "onSystemModeTapped":
                final BroadcastReceiver onSystemModeTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onSystemModeTapped(value);
                    }
                };
                return onSystemModeTapped;
            case "onRefrigerantTypeTapped":
                final BroadcastReceiver onRefrigerantTypeTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        // The refrigerant picker opens only for a cell with an empty serial
                        // number, that is one not filled by a tool. The cell is disabled so
                        // repeated taps do nothing until the dialog is cancelled, closed, or a
                        // selection re-enables it in updateRefrigerantValueOnClick.
                        if (value.getSerialNumber().equals("")){
                            value.getCellView().setEnabled(false);
                            onRefrigerantTypeTapped(value);
                        }
                    }
                };
                return onRefrigerantTypeTapped;
            case "onTargetSHTapped":
                final BroadcastReceiver onTargetSHTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onTargetSHTapped(value);
                    }
                };
                return onTargetSHTapped;
            case "onTargetSCTapped":
                final BroadcastReceiver onTargetSCTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onTargetSCTapped(value);
                    }
                };
                return onTargetSCTapped;
            case "onTSHTableTapped":
                final BroadcastReceiver onTSHTableTapped= new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onTSHTableTapped(value);
                    }
                };
                return onTSHTableTapped;
            case "onMeteringDeviceTapped":
                final BroadcastReceiver onMeteringDeviceTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onMeteringDeviceTapped(value);
                    }
                };
                return onMeteringDeviceTapped;
            case "onAirflowTapped":
                final BroadcastReceiver onTargetAirflow = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onAirflowTapped(value);
                    }
                };
                return onTargetAirflow;
            case "onTemperatureWaterItemTapped":
                final BroadcastReceiver onTemperatureWaterItemTapped = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                        onTemperatureWaterItemTapped(value);
                    }
                };
                return onTemperatureWaterItemTapped;
            default:
                // Targets without a handler only read the extras
                final BroadcastReceiver noActionReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        MeasurementValue value = (MeasurementValue) extras.getSerializable("measurementValue");
                    }
                };
                return noActionReceiver;
        }
    }

    /**
     * Receivers are created when the fragment object is constructed and registered in onCreateView
     * under IntentFilter actions with the same names.
     */
    private BroadcastReceiver SIKToolDLDownloadEnded = generateBroadcastReceiver("SIKToolDLDownloadEnded");

    private BroadcastReceiver SIKToolDLSetupEnded = generateBroadcastReceiver("SIKToolDLSetupEnded");

    private BroadcastReceiver onAirflowTapped = generateBroadcastReceiver("onAirflowTapped");

    private BroadcastReceiver onSystemModeTapped = generateBroadcastReceiver("onSystemModeTapped");

    private BroadcastReceiver onTargetSHTapped = generateBroadcastReceiver("onTargetSHTapped");

    private BroadcastReceiver onTargetSCTapped = generateBroadcastReceiver("onTargetSCTapped");

    private BroadcastReceiver onTSHTableTapped = generateBroadcastReceiver("onTSHTableTapped");

    private BroadcastReceiver onMeteringDeviceTapped = generateBroadcastReceiver("onMeteringDeviceTapped");

    private BroadcastReceiver onODDBTapped = generateBroadcastReceiver("onODDBTapped");

    private BroadcastReceiver onTemperatureWaterItemTapped = generateBroadcastReceiver("onTemperatureWaterItemTapped");

    private BroadcastReceiver onRefrigerantTypeTapped = generateBroadcastReceiver("onRefrigerantTypeTapped");

    /**
     * Sends the current legacy tool reading to live look-in, but only when the device is bound to
     * at least one cell in this tab; checkToolsConnected collects those tools and contains
     * compares with equals.
     */
    public void prepareSendValuesLiveLookInLegacyTool(Device device, String jsonData, String containerList){
        List<Tool> toolsConnectedList = checkToolsConnected();
        if(toolsConnectedList.contains(device)) {
            // Constant selections such as system mode, metering device and refrigerant types
            // travel with the reading so the remote side sees the same context.
            HashMap<String, String> values = changeSelectedValues();
            JSONObject liveLookInValues = new JSONObject(values);
            //send web call
            String JSFuntion = "App.getApplication().getController('LiveMeasurements').updateLiveLookInValues(" + jsString(jsonData) + ", " + jsString(device.getDeviceType()) + ", " + jsString(liveLookInValues) + "," + jsString(containerList) + ");";
            // Each argument is passed through jsString, so the JSON and the container list reach
            // the script as quoted string literals rather than as code.
            Intent webCallIntent = new Intent("HGEventWebCall");
            webCallIntent.putExtra("script", JSFuntion);
            LocalBroadcastManager.getInstance(context).sendBroadcast(webCallIntent);
        }
    }

    /**
     * Same as the legacy variant, but the tool JSON goes through
     * MeasurementCalculations.replaceJsonValues first and the tool is named by its index instead
     * of its device type.
     */
    public void prepareSendValuesLiveLookInSikTools(SIKTool sikTool, String jsonData, String containerList){
        List<Tool> toolsConnectedList = checkToolsConnected();
        if(toolsConnectedList.contains(sikTool)){
            String nextJSONData = MeasurementCalculations.replaceJsonValues(jsonData, sikTool);
            HashMap<String, String> values = changeSelectedValues();
            JSONObject liveLookInValues = new JSONObject(values);
            //send web call
            String JSFuntion = "App.getApplication().getController('LiveMeasurements').updateLiveLookInValues(" + jsString(nextJSONData) + ", " + jsString(sikTool.getIndex()) + ", " + jsString(liveLookInValues) + "," + jsString(containerList) + ");";

            Intent webCallIntent = new Intent("HGEventWebCall");
            webCallIntent.putExtra("script", JSFuntion);
            LocalBroadcastManager.getInstance(context).sendBroadcast(webCallIntent);

        }
    }

    /**
     * Sends the current container names, for example "capacity,measurements_refrigerant", to live
     * look-in; called by the timer every 5 seconds while live look-in is on.
     */
    public void onEventPrepareSendContainersLiveLookIn(){
        String JSFuntion = "App.getApplication().getController('LiveMeasurements').updateLiveLookInContainers(" + jsString(TextUtils.join(",", unitContainersList)) + ");";
        Intent webCallIntent = new Intent("HGEventWebCall");
        webCallIntent.putExtra("script", JSFuntion);
        LocalBroadcastManager.getInstance(context).sendBroadcast(webCallIntent);
    }

    /**
     * Turns any value into a quoted JavaScript string literal: String.valueOf then
     * JSONObject.quote, so 42 becomes "42" with quotes, a quote inside becomes \", and null
     * becomes the quoted text "null".
     */
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Schedules containersLivelookInListener on a Timer background thread: first run at once, then
     * every 5000 ms, until the task stops the timer or stopTimerContainerLLI is called.
     */
    public void startContainerLLIListener(){
        TimerTask updateTimerContainerLLI = new TimerTask() {
            @Override
            public synchronized void run() {
                containersLivelookInListener();
            }
        };
        timerContainerLLI = new Timer();
        timerContainerLLI.scheduleAtFixedRate(updateTimerContainerLLI, 0, 5000);
    }

    /**
     * Runs on the timer thread; once live look-in is off, the task cancels its own timer, so no
     * outside stop call is needed.
     */
    public void containersLivelookInListener(){
        if(activity.getLiveLookIn()){
            onEventPrepareSendContainersLiveLookIn();
        }else{
            stopTimerContainerLLI();
        }
    }

    /**
     * Joins container indexes with commas: [0, 2, 3] gives "0,2,3"; a null or empty list gives "".
     * Callers skip the live look-in send when the result is empty.
     */
    public String convertToStringContainerListLLI(List<Integer> containersLivelookInListener){
        String inString = "";
        if(containersLivelookInListener == null)return inString;
        String containerIndexList = "";
        if (containersLivelookInListener != null){
            for (int i = 0; i < containersLivelookInListener.size(); i++) {
                containerIndexList += String.valueOf(containersLivelookInListener.get(i)) + ",";
            }
            // The loop leaves a trailing comma, so the last character is cut off here.
            if (containerIndexList.length() > 0) inString = containerIndexList.substring(0, containerIndexList.length() - 1);
        }
        return inString;
    }



    /**
     * Moves a measurement and its related cells onto a new tool. The cell is looked up by name in
     * the container at containerIndex; nothing happens if it is missing or already bound to this
     * exact tool object. Air-side cells are switched by their name's first letter. On the
     * refrigerant side either only dis_pre is set, or every refrigerant-side cell of the container
     * is relocked to the new tool's family.
     */
    public void onChangeMeasurementsWithTool(Tool tool, String measurementName, String defaultValue, int containerIndex){
        Map<String, MeasurementValue> HMValues = values.get(containerIndex).getValues();
        // containerIndex must be a valid position in values, or get throws.
        MeasurementValue mValueanalized = HMValues.get(measurementName);
        if(mValueanalized == null) return;


        // The cell's own containerIndex selects the container; because values and _arrContainers
        // are aligned this is the same container as containerIndex.
        MeasurementContainerAbstract container = _arrContainers.get(mValueanalized.containerIndex);

        Boolean toolChanged = false;
        Boolean isLegacyTool = false;
        Boolean isSman5 = false;
        if (tool instanceof SIKTool){
            SIKTool sikTool = (SIKTool) tool;
            // Tools are compared by identity, so only a different Tool object counts as a change;
            // a different SIK object also counts as a change when the cell held a legacy tool.
            toolChanged = mValueanalized.tool != sikTool;
            isSman5 = tool instanceof SMAN5 ? true : false;
        }else{
            Device legacyTool = (Device) tool;
            isLegacyTool = true;
            toolChanged = mValueanalized.legacyTool != legacyTool;
        }
        if (!toolChanged) return;

        // Live look-in is told which tool now feeds which measurement in which container before
        // the local cells are changed.
        if (activity.getLiveLookIn() && toolChanged){
            String tempJSONData = tool.getJSONData();
            Intent onEventLiveLookInChangeToolIntent = new Intent("HGEventWebCall");
            String tempTool = MeasurementCalculations.replaceJsonValues(tempJSONData, tool);
            String CallJSJSFuntion = "App.getApplication().getController('LiveMeasurements').updateLiveLookInTool(" + jsString(tempTool) + ", " + jsString(tool.getDeviceType()) + ", " + jsString(measurementName) + ", " + jsString(containerIndex) + ")";
            onEventLiveLookInChangeToolIntent.putExtra("script", CallJSJSFuntion);
            LocalBroadcastManager.getInstance(context).sendBroadcast(onEventLiveLookInChangeToolIntent);
        }

        if (container instanceof MeasurementsAir || container instanceof MeasurementsRefrigerant || container instanceof Manometer){
            String key = container.getName() + "_" + container.getInnerNumbering();
        }else{
            String key = container.getName();
        }

        // Air-side cells are grouped by the first letter of their name: with a tapped name
        // starting with "r", every air-side cell in the same container whose name starts with "r"
        // and has no callback moves to the tool.
        if (mValueanalized.isAirSide){
            String preFix = measurementName.substring(0,1);
            for (MeasurementValue mValue :HMValues.values()){

                if (mValue.isAirSide && mValue.name.startsWith(preFix)){
                    if (mValue.callback == null) mValue.changeToTool(tool);
                }
            }
        }else{
            // A discharge pressure with a given default value binds only that one cell: the value
            // is unit-converted by the container, which must be a MeasurementsRefrigerant for the
            // cast, and is written to the container and the cell.
            if (measurementName.equalsIgnoreCase("dis_pre") && defaultValue!= null){
                mValueanalized.changeToTool(tool);
                String value = defaultValue;
                value = ((MeasurementsRefrigerant) container).convertUnitsValue("dis_pre", defaultValue);
                container.updateValue(measurementName, value);
                mValueanalized.updateWithValue(value, tool,false);
            }else{
                // Device types that count as SMAN manifolds; a SIK tool not in this family and not
                // SMAN5 is handled as a probe in the branch below.
                List<String> SmanList = SIKToolsManager.getSMANTypes();
                for (MeasurementValue mValue :HMValues.values()){
                    if (mValue.isAirSide) continue;
                    boolean useSman5 = isSman5;
                    // New tool is a SIK probe: rt is fully unbound, cells held by a non-SMAN tool
                    // only change their lock, and the remaining cells (no tool or an SMAN tool)
                    // are reset to empty and locked to probes.
                    if (!isLegacyTool && !useSman5){
                        // rt loses its tool, serial numbers and previous selection, so it no
                        // longer follows any tool.
                        if (mValue.name.equals("rt")){
                            mValue.tool = null;
                            mValue.legacyTool = null;
                            mValue.setLockToTool(Constants.LOCK_PROBES);
                            mValue.setSerialNumber("");
                            mValue.toolSerialNumber = null;
                            mValue.setPrevSelection(null);
                            mValue.updateCell();
                        } else if (mValue.tool != null && !SmanList.contains(mValue.tool.getDeviceType())){
                            mValue.legacyTool = null;
                            mValue.setLockToTool(Constants.LOCK_PROBES);
                        }else{
                            mValue.resetMeasurementAndLocktoTool(Constants.LOCK_PROBES);
                            // Only in measurements_refrigerant and pressure_differential
                            // containers, a previous selection is kept when it came from a BF or
                            // BG device; any other previous selection is cleared.
                            boolean isOutdoorDropBulb = (container.getName().equals("measurements_refrigerant")||container.getName().equals("pressure_differential")) ? true : false;
                            if (isOutdoorDropBulb && mValue.getPrevSelection()!=null){
                                // Previous selections have the form "serial-deviceType" from
                                // getPrevSelectionFormat, so "A1-BF" splits into ["A1", "BF"] and
                                // index 1 is the device type.
                                String[] prevList = mValue.getPrevSelection().split("-");
                                String deviceType = prevList[1];
                                if (!deviceType.equals("BF") && !deviceType.equals("BG")){
                                    mValue.setPrevSelection(null);
                                    mValue.validateColorPreviousSelection();
                                }
                            }
                            // asc, ash, slv and llv show "-" and send an empty string to the
                            // container; every other cell sends "-1", and llt and slt also drop
                            // their range-check entry.
                            if (mValue.name.equals("asc") || mValue.name.equals("ash") || mValue.name.equals("slv") || mValue.name.equals("llv")){
                                mValue.raw_value = "-";
                                mValue.value = "-";
                                container.updateValue(mValue.name,"");
                            }else{
                                mValue.raw_value = null;
                                container.updateValue(mValue.name, "-1");

                                if (mValue.name.equals("llt") || mValue.name.equals("slt")){
                                    container.getCalculations_ValuesRangeChecked().remove(mValue.name);
                                }
                            }


                        }
                    }
                    else if (!mValue.name.equals("dis_pre")){
                        // Legacy tool or SMAN5 path. Calculated measurements are only bound to the
                        // tool in the cases below; other cells continue to changeToTool.
                        if (activity.getCalculations().calculatedMeasurementsList().contains(mValue.name)){
                            boolean containsMeasurement = false;
                            // With SMAN5 a calculated cell is never bound: the container keeps the
                            // cell's current value (asc and ash get "-1"), and llv, slv, asc and
                            // ash are reset and locked to SMAN5.
                            if (useSman5){
                                if (!mValue.name.equals("asc") && !mValue.name.equals("ash")){
                                    container.updateValue(mValue.name, mValue.value);
                                }else{
                                    container.updateValue(mValue.name, "-1");
                                }
                                if (mValue.getName().equals("llv") || mValue.getName().equals("slv") || mValue.getName().equals("asc") || mValue.getName().equals("ash")){
                                    mValue.resetMeasurementAndLocktoTool(Constants.LOCK_SMAN5);
                                }
                                continue;
                            }else if (isLegacyTool){

                                // Takes the last character of the serial number; Math.min makes an
                                // empty serial give "" instead of throwing. For serial "1234K" the
                                // ending is "K", so llv, slv, asc and ash bind to this legacy
                                // tool.
                                String serialNumberEnding = tool.getSerialNumber().substring(tool.getSerialNumber().length() - Math.min(1, tool.getSerialNumber().length()));
                                if (serialNumberEnding.equals("Y") || serialNumberEnding.equals("K") || serialNumberEnding.equals("L")){
                                    containsMeasurement = (mValue.name.equals("llv") || mValue.name.equals("slv") || mValue.name.equals("asc") || mValue.name.equals("ash")) ? true : false;
                                }
                            }
                            // Legacy tools only take calculated values when the serial ends in Y, K or L
                            if (!containsMeasurement) continue;
                        }
                        mValue.changeToTool(tool);
                        if (activity.getCalculations().calculatedMeasurementsList().contains(mValue.name)){
                            String serialNumberEnding = tool.getSerialNumber().substring(tool.getSerialNumber().length() - Math.min(1, tool.getSerialNumber().length()));
                            boolean containsMeasurement = false;
                            if (serialNumberEnding.equals("Y") || serialNumberEnding.equals("K") || serialNumberEnding.equals("L")){
                                containsMeasurement = (mValue.name.equals("llv") || mValue.name.equals("slv") || mValue.name.equals("asc") || mValue.name.equals("ash")) ? true : false;
                            }
                            if (!containsMeasurement) mValue.setPrevSelection(null);
                        }
                        // The lock records which tool family may write this cell: legacy SMAN for
                        // legacy tools, SMAN5 otherwise. updateMeasurementValueSikTool and
                        // onUpdateMeasurementValueLegacy read it.
                        mValue.setLockToTool(isLegacyTool ? Constants.LOCK_LEGACY_SMAN :Constants.LOCK_SMAN5);
                        mValue.updateCell();
                    }
                }
                // The tapped cell itself is always moved last, whatever the loop did to it.
                mValueanalized.changeToTool(tool);
                // A suction or liquid pressure cell left in inHG is switched back to the user's
                // pressure unit.
                if ((mValueanalized.name.equals("slp") || mValueanalized.name.equals("llp")) && mValueanalized.getUnit().equals("inHG")){
                    mValueanalized.setUnit(activity.userUnits.get("pressure"));
                    mValueanalized.updateCell();
                }
            }
        }
    }

    /**
     * Fills the power efficiency test's capacity from the capacity cell; a capacity cell must
     * exist, since findMeasurement returns null otherwise.
     */
    public void setCapacityInPowerEfficiencyView(ClampMeterPowerEfficiencyTest powerEfficiencyTest){
        MeasurementValue mv = findMeasurement(values, "capacity");
        String capacityValue = mv.value;
        if(capacityValue != null  && !capacityValue.equals("-") && !capacityValue.equals(getString(R.string.enter_CFM))) {
            // Rounds in two steps: "12345.67" is formatted to "12345.7" and Math.round gives
            // 12346. The US locale keeps a dot as separator so Double.valueOf can parse it again;
            // "-" or the enter-CFM text leaves capacity null.
            capacityValue = String.format(new Locale("en", "US"), "%.1f", Double.valueOf(capacityValue));
            powerEfficiencyTest.capacity = Math.round(Double.valueOf(capacityValue));
        }else{
            powerEfficiencyTest.capacity = null;
        }
    }

    /**
     * Applies an outdoor dry bulb value from the dialog and records whether it was typed by hand,
     * which later tool updates check before overwriting oddb.
     */
    public void onODDBValueChange(MeasurementValue cell, String value, Boolean isManual){
        activity.setLegacyODDBOverriden(isManual);
        String measurementName = cell.name;
        MeasurementContainerAbstract container = _arrContainers.get(cell.containerIndex);
        // The usual path stores the entry as raw, sends it to the container and lets the container
        // convert it for display. Only a hand-typed oddb in Celsius with differing units takes the
        // other path.
        if (!activity.hasDifferentUnits || !cell.getName().equals("oddb") || !isManual || !"C".equals(activity.getUserUnits().get("temperature"))){
            cell.raw_value = value;
            cell.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
            cell.updateMeasurementLevelColor();
            container.updateValue(measurementName,value);
            cell.value = container.convertUnitsValue(measurementName,value);
        }else{
            // The typed Celsius number is shown as is, and its Fahrenheit value becomes raw and
            // goes to the container: entering 10 stores "50.0".
            cell.value = value;
            float convertedValue = activity.calculations.convertValueFromCelsiusToFahrenheit(Float.valueOf(value));
            container.updateValue(measurementName, cell.raw_value = String.valueOf(convertedValue));
        }
        cell.updateCell();
        cell.getCellView().setEnabled(true);
    }

    /**
     * Sends every container's JSON to live look-in, one broadcast per container.
     */
    public void prepareMeasurements(){
        for(MeasurementContainerAbstract container: _arrContainers){
            String JSONData = container.getJSONValue();
            Intent onContainerListMessage = new Intent("HGEventWebCall");
            String JSFuntion = "App.getApplication().getController('LiveMeasurements').onContainerDataReceived(" + jsString(JSONData) + ");";
            onContainerListMessage.putExtra("script", JSFuntion);
            LocalBroadcastManager.getInstance(context).sendBroadcast(onContainerListMessage);
        }
    }

    /**
     * Sends report data for saving: file and container name, the system and calculated values
     * object, and the default-locale diagnostic texts.
     */
    public void onReportSaveTapSencha(final String fileName, final String containerName){
        // A diagnostic message from a container that no longer exists would otherwise be saved
        // with the report.
        if(!existContainer("diagnostics_refrigerant"))refrigerantSideDefaultMessage = "";
        if(!existContainer("diagnostics_air")) airSideDefaultMessage = "";

        // The object is inserted as a JavaScript object literal, not quoted, since
        // createJSONWithSystemAndCalculatedValues already quotes every key and value.
        String JBencoded = createJSONWithSystemAndCalculatedValues();
        String JSFuntion = "App.getApplication().getController('LiveMeasurements').onReportSaveTap(" + jsString(fileName) + "," + jsString(containerName) + "," + JBencoded + "," + jsString(refrigerantSideDefaultMessage) + "," + jsString(airSideDefaultMessage) + ");";
        Intent onReportSavingData = new Intent("HGEventWebCall");
        onReportSavingData.putExtra("script", JSFuntion);
        LocalBroadcastManager.getInstance(context).sendBroadcast(onReportSavingData);
    }

    public void onEmailTapSencha(final String email){
        String JBencoded = createJSONWithSystemAndCalculatedValues();
        String JSFuntion = "App.getApplication().getController('LiveMeasurements').onMeasurementsReportConfirmEmailButtonTap(" + jsString(email) + "," + JBencoded + ");";
        Intent onEmailMessage = new Intent("HGEventWebCall");
        onEmailMessage.putExtra("script", JSFuntion);
        LocalBroadcastManager.getInstance(context).sendBroadcast(onEmailMessage);
    }

    /**
     * Applies values sent by live look-in. asc and ash are ignored; rt is always passed on because
     * getMeasurementChangeCell compares each container itself; other keys are applied only when
     * they differ from the first matching cell's raw value, constants through the constant path
     * and listed values through the value path. A JSON error stops the remaining keys.
     */
    public void onHGEventCheckIfConstantsChangedLiveLookIn(String newContants){
        try {
            JSONObject JSONData = new JSONObject(newContants);
            List<String> constantValues = new ArrayList<>();
            constantValues.add("systemMode");
            constantValues.add("meteringDevice");
            constantValues.add("tshTable");

            List<String> systemValues = new ArrayList<>();
            systemValues.add("airflow");
            systemValues.add("oddb");
            systemValues.add("tsh");
            systemValues.add("tsc");
            systemValues.add("rt");
            systemValues.add("enteringTemperature");
            systemValues.add("exitingTemperature");
            // JSONObject key order is not fixed, so the order in which values are applied can
            // vary.
            Iterator<String> keys = JSONData.keys();
            MeasurementValue cell;
            while(keys.hasNext()){
                String key = keys.next();
                String value = null;
                value = JSONData.getString(key);
                if(key.equals("asc") || key.equals("ash") || key.equals("rt")){
                    if(key.equals("rt")){
                        if(systemValues.contains(key)){
                            getMeasurementChangeCell(key, value);
                        }
                    }
                }else{
                    cell = findMeasurement( values, key);
                    if (cell != null){
                        // The key check is always true here because the cell was found by this
                        // key; the comparison with raw_value is what avoids rewriting unchanged
                        // cells.
                        if (key.equals(cell.getName()) && !value.equals(cell.getRaw_value() ) ){
                            if(constantValues.contains(key)){
                                //Setting constants
                                getMeasurementConstantChangeCell(key, value);
                            }else{
                                //Setting values
                                if(systemValues.contains(key)){
                                    getMeasurementChangeCell(key, value);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Stops receiving live look-in tool changes and ends the periodic container send.
     */
    public void onUnregisterListenerLiveLookIn(){
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(onEventChangeToolLiveLookIn);
        stopTimerContainerLLI();
    }

    /**
     * cancel stops future runs, purge drops cancelled tasks from the queue, and nulling the field
     * makes later calls do nothing.
     */
    public void stopTimerContainerLLI(){
        if(timerContainerLLI != null){
            timerContainerLLI.cancel();
            timerContainerLLI.purge();
            timerContainerLLI = null;
        }
    }

    /**
     * Fills cells from a saved report. Each value comes from the report JSON and falls back to
     * activity.unitData when missing. System values go through getMeasurementChangeCell; system
     * mode, metering device and TSH table go through the constant path and only when they differ
     * from the current cell. Any error is logged and stops the rest.
     */
    public void archivedDiagnosticReportUpdateValues(String reportValues){
        try {
            JSONObject JSONData = new JSONObject(reportValues);
            // cooling decides which airflow field is read and which system mode label is set.
            Boolean isCooling = !JSONData.isNull("cooling") ? JSONData.getBoolean("cooling") : activity.unitData.getBoolean("cooling");
            HashMap<String, String> systemValues = new HashMap<>();
            if (!JSONData.isNull("target_sh_value")) systemValues.put("tsh", JSONData.get("target_sh_value").toString());
            else systemValues.put("tsh", activity.unitData.get("target_sh_value").toString());
            if (!JSONData.isNull("target_sc_value")) systemValues.put("tsc", JSONData.get("target_sc_value").toString());
            else systemValues.put("tsc", activity.unitData.get("target_sc_value").toString());

            // no_cfm is shown when the report has no airflow or the airflow is still the enter-CFM
            // placeholder.
            String noCFM = getResources().getString(R.string.no_cfm);
            String airflow;
            if (isCooling){
                // optString with the placeholder as default makes a missing key behave like an
                // untouched field: cooling_airflow "1200" gives "1200", a missing one gives the
                // no-CFM text.
                airflow = !JSONData.optString("cooling_airflow", getString(R.string.enter_CFM)).equals(getString(R.string.enter_CFM)) ? JSONData.optString("cooling_airflow") : noCFM;
            }else{
                airflow = !JSONData.optString("heating_airflow", getString(R.string.enter_CFM)).equals(getString(R.string.enter_CFM)) ? JSONData.optString("heating_airflow") : noCFM;
            }
            systemValues.put("airflow", airflow);
            // A report with tool data but no measurements and no airflow fields always gets the
            // no-CFM text, whatever was read above.
            if (!activity.reportData.isNull("data") && activity.reportData.isNull("measurements")
                    && activity.reportData.isNull("cooling_airflow") && activity.reportData.isNull("heating_airflow")){
                systemValues.put("airflow", noCFM);
            }
            // The inactive mode gets an empty string, so the check below only matches the active
            // mode's airflow.
            coolingAirflow = isCooling ? systemValues.get("airflow") : "";
            heatingAirflow = !isCooling ? systemValues.get("airflow") : "";
            if (coolingAirflow.equals(noCFM) || heatingAirflow.equals(noCFM)){
                MeasurementValue capacity = findMeasurement(values, "capacity");
                capacity.valueInPreview = noCFM;
                capacity.updateCell();
            }

            // Both rt_refrigerant and oddb_refrigerant have to be present; otherwise the values
            // are taken from the first SMAN entry in the data array.
            if (!JSONData.isNull("rt_refrigerant") && !JSONData.isNull("oddb_refrigerant")){
                systemValues.put("oddb", JSONData.get("oddb_refrigerant").toString());
                String refrigerantType = JSONData.get("rt_refrigerant").toString();
                // A numeric rt is an index into RefrigerantsList: 2 maps to the third name, and -1
                // leaves rt unset and only shows the select text. A non-numeric rt is used as the
                // name.
                if (Util.isNumeric(refrigerantType)){
                    if (Integer.valueOf(refrigerantType) > -1){
                        systemValues.put("rt", RefrigerantsList.get(Integer.valueOf(refrigerantType)));
                    }else{
                        String selectDefault = getResources().getString(R.string.select_default_value);
                        MeasurementValue rt = findMeasurement(values, "rt");
                        rt.valueInPreview = selectDefault;
                        rt.updateCell();
                    }
                }else{
                    systemValues.put("rt", refrigerantType);
                }
            } else if (!JSONData.isNull("data")){
                // Only the first entry of type SMAN is used; its raw_data gives the outdoor
                // temperature under "odb" and the refrigerant under "rti".
                JSONArray toolsData = JSONData.getJSONArray("data");
                for (int i = 0; i < toolsData.length(); i++){
                    JSONObject toolData = new JSONObject(toolsData.get(i).toString());
                    if (toolData.get("type").equals("SMAN")){
                        JSONObject rawData = new JSONObject(toolData.get("raw_data").toString());
                        systemValues.put("oddb", rawData.get("odb").toString());
                        systemValues.put("rt", Util.isNumeric(rawData.get("rti").toString()) ? RefrigerantsList.get(rawData.getInt("rti")) : rawData.get("rti").toString());
                        break;
                    }
                }
            }

            // Values are applied in HashMap order; none of these keys depends on another here.
            for (Map.Entry<String, String> entry : systemValues.entrySet()){
                getMeasurementChangeCell(entry.getKey(), entry.getValue());
            }

            HashMap<String, String> constantValues = new HashMap<>();
            constantValues.put("systemMode", isCooling ? getString(R.string.system_mode_cool) : getString(R.string.system_mode_heat));
            if (!JSONData.isNull("meter_device")) constantValues.put("meteringDevice", formatMeasurementValues(JSONData.get("meter_device").toString()));
            else constantValues.put("meteringDevice", formatMeasurementValues(activity.unitData.get("meter_device").toString()));
            if (!JSONData.isNull("target_sh_table")) constantValues.put("tshTable", formatMeasurementValues(JSONData.get("target_sh_table").toString()));
            else constantValues.put("tshTable", formatMeasurementValues(activity.unitData.get("target_sh_table").toString()));

            for (Map.Entry<String, String> entry : constantValues.entrySet()){
                // Each constant cell must exist, since findMeasurement may return null; equal
                // values are skipped to avoid re-running the toggle logic.
                if (!findMeasurement(values, entry.getKey()).getValue().equals(entry.getValue())){
                    getMeasurementConstantChangeCell(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * On first creation inflates the layout, stores the activity, registers every receiver and
     * either shows the archived report or builds the containers; later calls return the same view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_tab2_teet_sh_sc, container, false);
            // The hosting activity must be a MeasurementsViewActivity; the rest of the class uses
            // it for settings, calculations and the tools manager.
            activity = (MeasurementsViewActivity) getActivity();
            RefrigerantsList = activity.getRefrigerantsList();
            context = getActivity();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            // Receivers are registered only here, once, because rootView is kept across calls; the
            // unregister broadcast removes them.
            lbm.registerReceiver(onSIKToolDisconnect,
                    new IntentFilter("SIKToolLostConnection"));
            lbm.registerReceiver(onUnregisterListenerMeasurementsSideTab2,
                    new IntentFilter("UnregisterListenerMeasurementsSideTab2"));
            lbm.registerReceiver(onEventChangeToolLiveLookIn,
                    new IntentFilter("HGEvenChangeToolLiveLookIn"));
            lbm.registerReceiver(onAirflowTapped,
                    new IntentFilter("onAirflowTapped"));
            lbm.registerReceiver(onSystemModeTapped,
                    new IntentFilter("onSystemModeTapped"));
            lbm.registerReceiver(onRefrigerantTypeTapped,
                    new IntentFilter("onRefrigerantTypeTapped"));
            lbm.registerReceiver(onTargetSCTapped,
                    new IntentFilter("onTargetSCTapped"));
            lbm.registerReceiver(onTargetSHTapped,
                    new IntentFilter("onTargetSHTapped"));
            lbm.registerReceiver(onTSHTableTapped,
                    new IntentFilter("onTSHTableTapped"));
            lbm.registerReceiver(onMeteringDeviceTapped,
                    new IntentFilter("onMeteringDeviceTapped"));
            lbm.registerReceiver(onODDBTapped,
                    new IntentFilter("onODDBTapped"));
            lbm.registerReceiver(onTemperatureWaterItemTapped,
                    new IntentFilter("onTemperatureWaterItemTapped"));
            lbm.registerReceiver(SIKToolDLDownloadEnded,
                    new IntentFilter("SIKToolDLDownloadEnded"));
            lbm.registerReceiver(SIKToolDLSetupEnded,
                    new IntentFilter("SIKToolDLSetupEnded"));
            if (activity.hasDifferentUnits) convertDefaultValues();

            // Report on tab 1: no containers are built, and the disconnect receiver is dropped
            // right away.
            if (this.isReport && this.tabSelected != null && this.tabSelected == 1){
                lbm.unregisterReceiver(onSIKToolDisconnect);
                activity.displayArchivedReport();
            }else {
                // Load stored tools
                if (!isReport && !activity.getReportliveLookIn()) getStoreTools();
                // Stored tools have been loaded by now (unless this is a report), before
                // containers are created; stored inputs are restored after populateContainers,
                // since they look up cells in values.
                populateContainers();
                // After 10 seconds the tool manager dialog opens if no SIK tool is hearted, no
                // legacy tool is connected and scanning is allowed; the stored tool list is then
                // cleared either way, so it is only available during those first 10 seconds.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Integer connectedTools = activity.toolsManager.getHeartedToolsCount();
                        Integer countLegacyTools = activity.toolsManager.getConnectedLegacyToolsCount();
                        // Both counts must be zero; a single connected tool of either kind
                        // suppresses the dialog.
                        if (connectedTools == 0 && countLegacyTools == 0 && activity.canScanDevice) {
                            //Show dialog toolsManager
                            activity.toolManagerDialogFragment =  ToolManagerDialogFragment.getInstance();
                            if (!activity.toolManagerDialogFragment.isAdded() && getFragmentManager() != null){
                                try {
                                    activity.toolManagerDialogFragment.show(getFragmentManager(), "toolManagerPopUpFragment");
                                }catch (Exception e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                        }
                        clearStoredTools();
                    }
                }, 10000);
                // Call measurement inputs from localstorage
                if (!isReport && !activity.getReportliveLookIn()) getStoredMeasurementValues();
            }
        }else {

            container.removeView(rootView);

        }

        return rootView;
    }



    /**
     * Rebuilds all containers from unitContainersList: clears the layout and the list, creates one
     * container per known name with its position and the total count, then rebuilds values.
     */
    public void populateContainers() {
        LinearLayout measurementContainerLayout = (LinearLayout) rootView.findViewById(R.id.measurementContainer);
        ScrollView svMeasurementContainerLayout = (ScrollView) rootView.findViewById(R.id.svMeasurementContainer);
        measurementContainerLayout.removeAllViews();
        this._arrContainers.clear();

        // A report live look-in replaces the list with the remote settings, and returns early with
        // no containers when there is no remote container data yet.
        if (this.canScanDevice) unitContainersList = activity.generateContainerList();
        if(activity.getReportliveLookIn()){
            if(activity.containersLiveLookInData == null)return;
            unitContainersList = activity.liveLookInContainerSettings();
        }


        int sizeContainers = unitContainersList.size();

        int containerPosition = 0;
        int activeContainerCount = 0;

        // Numbering is used only when a type appears more than once: for ["measurements_air",
        // "capacity", "measurements_air"] the two air containers get 1 and 2, while a single one
        // gets null.
        Integer airSideContainerCount = null;
        if (Collections.frequency(unitContainersList,"measurements_air") > 1) airSideContainerCount = 0;

        Integer refrigeranSideContainerCount = null;
        if (Collections.frequency(unitContainersList,"measurements_refrigerant") > 1) refrigeranSideContainerCount = 0;

        Integer manometerSideContainerCount = null;
        if (Collections.frequency(unitContainersList,"manometer") > 1) manometerSideContainerCount = 0;

        // activeContainerCount walks the name list and containerPosition is the index given to the
        // container; they differ only after unknown names, so ["capacity", "foo", "manometer"]
        // gives positions 0 and 1.
        for (; activeContainerCount < sizeContainers ;  activeContainerCount++, containerPosition++){
            String container = unitContainersList.get(activeContainerCount);
            switch (container) {
                case "diagnostics_air":
                    DiagnosticsAir diagnosticsAirContainer = new DiagnosticsAir(getActivity(), activity, containerPosition, sizeContainers);
                    _arrContainers.add(diagnosticsAirContainer);
                    measurementContainerLayout.addView(diagnosticsAirContainer);
                    break;
                case "measurements_air":
                    if (airSideContainerCount != null)airSideContainerCount += 1;
                    MeasurementsAir measurementsAirContainer = new MeasurementsAir(getActivity(), activity, containerPosition, sizeContainers, airSideContainerCount);
                    _arrContainers.add(measurementsAirContainer);
                    measurementContainerLayout.addView(measurementsAirContainer);
                    break;
                case "capacity":
                    Capacity capacityContainer = new Capacity(getActivity(), activity, containerPosition, sizeContainers);
                    _arrContainers.add(capacityContainer);
                    measurementContainerLayout.addView(capacityContainer);
                    break;
                case "measurements_refrigerant":
                    if (refrigeranSideContainerCount!= null) refrigeranSideContainerCount += 1;
                    MeasurementsRefrigerant measurementsRefrigerantContainer = new MeasurementsRefrigerant(getActivity(), activity, containerPosition, sizeContainers, refrigeranSideContainerCount);
                    _arrContainers.add(measurementsRefrigerantContainer);
                    measurementContainerLayout.addView(measurementsRefrigerantContainer);
                    break;
                case "diagnostics_refrigerant":
                    DiagnosticsRefrigerant diagnosticsRefrigerantContainer = new DiagnosticsRefrigerant(getActivity(), activity, containerPosition, sizeContainers);
                    _arrContainers.add(diagnosticsRefrigerantContainer);
                    measurementContainerLayout.addView(diagnosticsRefrigerantContainer);
                    break;
                case "temperature_water":
                    TemperatureWater temperatureGlycolContainer = new TemperatureWater(getActivity(), activity, containerPosition,sizeContainers);
                    _arrContainers.add(temperatureGlycolContainer);
                    measurementContainerLayout.addView(temperatureGlycolContainer);
                    break;
                case "pressure_differential":
                    PressureDifferential pressureDifferentialContainer = new PressureDifferential(getActivity(), activity, containerPosition,sizeContainers);
                    pressureDifferentialContainer.setDecimalFormat("%.3f");
                    _arrContainers.add(pressureDifferentialContainer);
                    measurementContainerLayout.addView(pressureDifferentialContainer);
                    break;
                case "outdoor_dry_bulb":
                    OutdoorDryBulb outDoorDryBulbContainer = new OutdoorDryBulb(getActivity(), activity, containerPosition, sizeContainers);
                    _arrContainers.add(outDoorDryBulbContainer);
                    measurementContainerLayout.addView(outDoorDryBulbContainer);
                    break;
                case "manometer":
                    if (manometerSideContainerCount!= null) manometerSideContainerCount += 1;
                    Manometer manometerContainer = new Manometer(getActivity(), activity, containerPosition, sizeContainers, manometerSideContainerCount);
                    _arrContainers.add(manometerContainer);
                    measurementContainerLayout.addView(manometerContainer);
                    break;
                default:
                    // Unknown containers take no position
                    containerPosition--;
                    break;
            }

        }

        // The fast-measurement report view is added only to the layout, not to _arrContainers, so
        // it has no index and no cells in values.
        if (activity.reportType != null && activity.reportType.equals("fast-measurement")){
            //Agregar el report
            MeasurementReport measurementsReportContainer = new MeasurementReport(getActivity(), activity);
            measurementContainerLayout.addView(measurementsReportContainer);
        }

        // The scroll view returns to the top after its content was replaced.
        svMeasurementContainerLayout.fullScroll(ScrollView.FOCUS_UP);
        // values must be rebuilt after the list is final, because its positions have to match
        // _arrContainers.
        joinAirAndRefrigerantSideMeasurementValues();
    }

    /**
     * oddb is always made editable; in a refrigerant container rt becomes editable only when rt
     * itself has no tool and some refrigerant-side cell of that container is fed by a SIK tool.
     */
    public void enableDisableManualMeasurementInput(int index){
        MeasurementValue cellODDB = findMeasurement(values, "oddb");
        if (cellODDB != null) cellODDB.isEnable = true;
        MeasurementContainerAbstract container = _arrContainers.get(index);
        if (container instanceof MeasurementsRefrigerant){
            MeasurementsRefrigerant measurementsRefrigerant = (MeasurementsRefrigerant) container;
            MeasurementValue cellRT = measurementsRefrigerant.getMeasurementValueRt();
            // Nested choice: rt bound to a SIK or a legacy tool gives false, otherwise the result
            // of isUsingTools.
            Boolean enableRT = cellRT.tool != null ? false : cellRT.legacyTool != null ? false : isUsingTools(container);
            cellRT.isEnable = enableRT;
            checkIfRefrigerantTypeIsHold(measurementsRefrigerant);
            if(!cellRT.isHold){
                cellRT.setLabelColor(enableRT ? context.getResources().getColor(R.color.live_measurements_blue_cell) : Color.BLACK);
                cellRT.updateLabelColor();
            }
        }
    }

    /**
     * rt takes over the hold state of the liquid line pressure cell of the same container and
     * applies the matching styles.
     */
    public void checkIfRefrigerantTypeIsHold(MeasurementsRefrigerant container){
        MeasurementValue rt = container.getMeasurementValueRt();
        MeasurementValue llp = container.getMeasurementValueLlp();
        rt.setHold(llp.isHold);
        rt.onHoldStyles();

    }

    /**
     * True as soon as one non-air-side cell has a SIK tool; cells fed only by a legacy tool do not
     * count.
     */
    private Boolean isUsingTools(MeasurementContainerAbstract container){
        Boolean isUsing = false;
        List<MeasurementValue> arrMValues = container.getMeasurementValues();
        for (MeasurementValue value : arrMValues){
            if (!value.isAirSide && value.tool!=null){
                isUsing = true;
                break;
            }
        }
        return isUsing;
    }

    /**
     * Returns the first MeasurementsRefrigerant in display order, or null when there is none.
     */
    public MeasurementsRefrigerant getFirstMeasurementRefrigerantContainers(){
        if (_arrContainers == null) return null;
        for (int i=0; i<_arrContainers.size(); i++){
            if (_arrContainers.get(i) instanceof MeasurementsRefrigerant) return (MeasurementsRefrigerant) _arrContainers.get(i);
        }
        return null;
    }

    /**
     * Builds a JavaScript object literal of fixed system and calculated values, for example
     * {"tsh":"10.0","oddb":"85"}; cells that are missing or have a null raw_value are left out,
     * and with none found the result is "{}".
     */
    public String createJSONWithSystemAndCalculatedValues() {
        String JSBencoded = "{";
        String[] listValueAvailable = {"tsh", "tsc", "airflow", "systemMode", "capacity", "oddb", "asc", "ash", "tshTable", "meteringDevice", "teet", "slv", "llv"};
        String jsonName;
        for (int i = 0 ; i < listValueAvailable.length; i++){
            jsonName = listValueAvailable[i];
            MeasurementValue mValue = findMeasurement(values, jsonName);
            if (mValue != null && mValue.raw_value != null){
                // Display texts such as the enter-CFM placeholder or the cool/heat labels are
                // replaced by their lbl_ labels; this writes into the cell's raw_value, so the
                // cell keeps the label afterwards.
                if (mValue.getName().equals("airflow") && mValue.raw_value.equals(getString(R.string.enter_CFM))) mValue.raw_value =  getString(R.string.lbl_enter_cfm);
                if (mValue.getName().equals("systemMode") && mValue.raw_value.equals(getString(R.string.system_mode_cool))) mValue.raw_value = getString(R.string.lbl_cool);
                if (mValue.getName().equals("systemMode") && mValue.raw_value.equals(getString(R.string.system_mode_heat))) mValue.raw_value = getString(R.string.lbl_heat);
                if (mValue.getName().equals("meteringDevice") && mValue.raw_value.equals(getString(R.string.metering_device_FIXED))) mValue.raw_value = getString(R.string.lbl_fixed);
                if (mValue.getName().equals("tshTable") && mValue.raw_value.equals(getString(R.string.tsh_table_standard))) mValue.raw_value = getString(R.string.lbl_standard);
                if (mValue.getName().equals("tshTable") && mValue.raw_value.equals(getString(R.string.tsh_table_OEM))) mValue.raw_value = getString(R.string.lbl_oem);
                JSBencoded += jsString(jsonName) + ":" + jsString(mValue.raw_value) + ",";
            }
        }
        // Every entry ends with a comma, so the last one is removed before the closing brace.
        if (JSBencoded.endsWith(",")) JSBencoded = JSBencoded.substring(0, JSBencoded.length()-1);
        JSBencoded += "}";
        return JSBencoded;
    }

    /**
     * Collects the current constant selections for live look-in. The local map shadows the values
     * field, so cells are reached through this.values.
     */
    public HashMap<String, String> changeSelectedValues() {
        constantsList = activity.getConstantMeasurementsArray();
        HashMap<String, String> values = new HashMap<>();
        MeasurementValue mValue;

        for (String s : constantsList) {
            // rt exists once per refrigerant container, so display names from every container are
            // joined with "|" in values order, for example "R-410A|R-22".
            if (s.equals("rt")) {
                int measurementValueLength = this.values.size();
                for (int i = 0; i < measurementValueLength; i++) {
                    Map<String, MeasurementValue> HMValues = this.values.get(i).getValues();
                    if (HMValues.containsKey(s)) {
                        mValue = HMValues.get(s);
                        if (values.containsKey(s)) {
                            String oldValues = values.get(s) + "|" + mValue.value;
                            values.put(mValue.name, oldValues);
                        } else {
                            values.put(mValue.name, mValue.value);
                        }
                    }
                }
            } else {

                // Other constants come from the first non-held matching cell's raw_value, with
                // display texts mapped to the lbl_ labels as in
                // createJSONWithSystemAndCalculatedValues, but without changing the cell.
                mValue = findMeasurement(this.values, s);
                if (mValue == null) continue;
                if (mValue != null) {
                    String value = (String) mValue.raw_value;
                    if (mValue.getName().equals("airflow") && mValue.getRaw_value().equals(getActivity().getString(R.string.enter_CFM))) {
                        value = getActivity().getString(R.string.lbl_enter_cfm);
                    }
                    if (mValue.getName().equals("systemMode") && mValue.getRaw_value().equals(getActivity().getString(R.string.system_mode_cool))) {
                        value = getActivity().getString(R.string.lbl_cool);
                    }
                    if (mValue.getName().equals("systemMode") && mValue.getRaw_value().equals(getActivity().getString(R.string.system_mode_heat))) {
                        value = getActivity().getString(R.string.lbl_heat);
                    }
                    if (mValue.getName().equals("meteringDevice") && mValue.getRaw_value().equals(getActivity().getString(R.string.metering_device_FIXED))) {
                        value = getActivity().getString(R.string.lbl_fixed);
                    }
                    if (mValue.getName().equals("tshTable") && mValue.getRaw_value().equals(getActivity().getString(R.string.tsh_table_standard))) {
                        value = getActivity().getString(R.string.lbl_standard);
                    }
                    if (mValue.getName().equals("tshTable") && mValue.getRaw_value().equals(getActivity().getString(R.string.tsh_table_OEM))) {
                        value = getActivity().getString(R.string.lbl_oem);
                    }
                    values.put(mValue.name, value);
                }
            }
        }
        return values;
    }

    /**
     * Lists each distinct tool bound to any cell, in first-seen order; contains uses equals, so a
     * tool bound to several cells appears once.
     */
    public List<Tool> checkToolsConnected() {
        List<Tool> toolsConnectedList = new ArrayList<>();
        for (int i = 0; i < values.size() ; i++) {
            Map<String, MeasurementValue> HMValues = values.get(i).getValues();

            for (MeasurementValue mValue : HMValues.values()) {
                Tool tool = mValue.getConnectedTool();
                if (tool != null && !toolsConnectedList.contains(tool)){
                    toolsConnectedList.add(tool);
                }
            }
        }
        return toolsConnectedList;
    }

    /**
     * Applies remote container data by position: data[i] goes to _arrContainers.get(i), so both
     * must be in the same order. Each entry's "data" array is keyed by its "name" field; a JSON
     * error skips only that container.
     */
    public void updateContainerData(JSONArray data){
        HashMap<String, Object> values = new HashMap<>();
        for (int i=0; i< data.length();i++) {
            try {
                JSONObject container = data.getJSONObject(i);
                MeasurementContainerAbstract measurementContainer = this._arrContainers.get(i);
                JSONArray containerData = (JSONArray) container.get("data");
                values.clear();
                for(int a = 0; a<containerData.length(); a++){
                    JSONObject itemAtIndex = containerData.getJSONObject(a);
                    values.put(itemAtIndex.getString("name"), itemAtIndex);
                }
                measurementContainer.setDataForContainer(values);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    public void getMeasurementChangeCell(String measurementName, String value){
        List<String> refrigerantValues = null;
        if (measurementName.equals("rt")){
            // Refrigerant types come as "[name|name|...]", one per refrigerant container
            String[] refrigerantArray = value.replace("[", "").replace("]", "").split("\\|");
            // The list is mutable so it can be indexed per container below.
            refrigerantValues = new ArrayList<>(Arrays.asList(refrigerantArray));
        }
        // Counts the rt cells already handled, so the n-th rt cell in values order receives the
        // n-th name.
        int refrigerantPosition = 0;
        for (int i = 0; i < values.size(); i++){
            MeasurementValue mValue = values.get(i).getValues().get(measurementName);
            // A "-1" for airflow means no airflow was entered and is never written over the
            // current cell.
            if (mValue == null || (mValue.name.equals("airflow") && value.equals("-1"))) continue;
            if (measurementName.equals("rt")){
                MeasurementContainerAbstract container = _arrContainers.get(mValue.containerIndex);
                String refrigerantName;
                try {
                    // Fewer names than rt cells: the extra cells are skipped unchanged.
                    refrigerantName = refrigerantValues.get(refrigerantPosition);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
                refrigerantPosition++;
                // indexOf gives -1 for a name not in the list; if "R-22" is at position 3,
                // raw_value becomes "3".
                Integer indexOfRefrigerant = RefrigerantsList.indexOf(refrigerantName);
                // Cells already holding this index are left alone, which avoids a full
                // recalculation when nothing changed.
                if (!String.valueOf(indexOfRefrigerant).equals(mValue.getRaw_value())){
                    mValue.raw_value = String.valueOf(indexOfRefrigerant);
                    mValue.value = refrigerantName;
                    mValue.valueInPreview = refrigerantName;
                    updateCalculationMeasurement(mValue);
                    mValue.updateCell();
                    if (mValue.raw_value != null && !mValue.raw_value.equals("")) refrigerantName = mValue.raw_value;
                    // raw_value holds the index string here, so the container receives the index,
                    // not the name.
                    container.updateValue(mValue.getName(), refrigerantName);
                    calculateMeasurementAllContainers();
                }
            }else{
                // For other measurements every container's cell with this name gets the same value
                // as display, preview and raw.
                mValue.value = value;
                mValue.valueInPreview = value;
                mValue.raw_value = value;
                updateCalculationMeasurement(mValue);
            }
        }
    }

    /**
     * Restored constants and remote constants use the same path, changeMeasurementConstants.
     */
    public void getMeasurementConstantChangeCell(String measurementName, String value_loaded){
        changeMeasurementConstants(measurementName, value_loaded);
    }

    /**
     * Pushes one cell's value into its container and, in live look-in, to the remote side. Raw is
     * preferred unless units differ; airflow is also remembered for the current system mode; with
     * differing units tsh, tsc, oddb and the water temperatures get their display recomputed from
     * the value just sent.
     */
    public void updateCalculationMeasurement(MeasurementValue mValue){
        if (activity.getLiveLookIn()){
            String JSFuntion = "App.getApplication().getController('LiveMeasurements').updateLiveLookInSelectedValues(" + jsString(mValue.name) + ", " + jsString(mValue.value) + ")";
            Intent webCallIntent = new Intent("HGEventWebCall");
            webCallIntent.putExtra("script", JSFuntion);
            LocalBroadcastManager.getInstance(context).sendBroadcast(webCallIntent);
        }
        String value = mValue.value;
        // With the same units, a non-empty raw value is sent; with differing units the display
        // value is sent and then stored as raw below.
        if (mValue.raw_value != null && !mValue.raw_value.equals("") && !activity.hasDifferentUnits) value = mValue.raw_value;
        // A systemMode cell must exist, since its value decides whether the airflow is stored as
        // cooling or heating.
        if (mValue.name.equals("airflow")){
            if (findMeasurement(values, "systemMode").value.equals(context.getString(R.string.system_mode_cool))) {
                coolingAirflow = value;
            }else{
                heatingAirflow = value;
            }
        }
        MeasurementContainerAbstract container = _arrContainers.get(mValue.containerIndex);
        container.updateValue(mValue.name, value);
        if (activity.hasDifferentUnits){
            if (mValue.getName().equals("tsc") || mValue.getName().equals("tsh")){
                mValue.raw_value = value;
                mValue.value = activity.calculations.convertTshTscValuesToCelsius(value, mValue.getName());
                mValue.updateCell();
            } else if (mValue.getName().equals("oddb") && !value.equals(getString(R.string.lbl_enter)) && !value.equals(null)){
                mValue.raw_value = value;
                mValue.value = container.convertUnitsValue(mValue.getName(), value);
                mValue.updateCell();
            } else if ((mValue.getName().equals("enteringTemperature") || mValue.getName().equals("exitingTemperature"))
                    && !value.equals(getString(R.string.lbl_enter)) && !value.equals(null)){
                mValue.raw_value = value;
                mValue.value = container.convertUnitsValue(mValue.getName(), value);
                mValue.updateCell();
            }
        }
        mValue.updateCell();
    }

    /**
     * Opens a three-column grid of refrigerant names; legacy SMAN cells and report live look-in
     * never get it. The adapter receives the dialog, the cell and this fragment.
     */
    public void onRefrigerantTypeTapped(MeasurementValue value) {
        //Do not open refrigerant dialog for SMAN tool
        if (value.legacyTool != null && value.legacyTool.getDeviceType().equals("SMAN")) return;
        if (activity.getReportliveLookIn()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsRefrigerantDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.refrigerant_type_container, null);
        ImageView closeRefrigerantTypeContainer = (ImageView) dialogView.findViewById(R.id.close_refrigerant_type_container);
        refrigerantRecyclerView = dialogView.findViewById(R.id.recycler_view_refrigerant_type);
        refrigerantRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        refrigerantRecyclerView.setVisibility(View.VISIBLE);
        String[] refarray =  MeasurementCalculations.getRefrigerantTypes();
        List<String> refrigerantTypes= Arrays.asList(refarray);

        List<String> listValidItems = new ArrayList<>();

        for(int i = 0; i < refrigerantTypes.size(); i++){

            // Empty or null names are left out before sorting; refarray[i] is the same element as
            // refrigerantTypes.get(i).
            if(refrigerantTypes.get(i) == null || refrigerantTypes.get(i).isEmpty()){
                continue;
            }else{
                listValidItems.add(refarray[i]);
            }

        }

        // Util.comparator sets the display order of the names.
        Collections.sort(listValidItems, Util.comparator);

        final MeasurementValue rt_mesaurement = value;
        builder.setView(dialogView);
        refrigerantDialog = builder.create();
        refrigerantDialog.setCanceledOnTouchOutside(true);
        // Touching outside cancels the dialog, and both cancel and the close icon re-enable the
        // cell that was disabled on tap.
        refrigerantDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                rt_mesaurement.getCellView().setEnabled(true);
            }
        });

        refrigerantAdapter = new RefrigerantTypeCellAdapter(listValidItems, refrigerantDialog, rt_mesaurement, this);
        refrigerantRecyclerView.setAdapter(refrigerantAdapter);

        closeRefrigerantTypeContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rt_mesaurement.getCellView().setEnabled(true);
                refrigerantDialog.dismiss();
            }
        });
        refrigerantDialog.show();
    }

    /**
     * Five wheels, each 0 to 9 (a single maximum applies to every wheel) and no separator, so
     * airflow can be picked from 0 to 99999.
     */
    private void onAirflowTapped(MeasurementValue value) {
        int slots = 5;
        int[] slotsMaxValue = {9};
        this.createPicker(value, slots, slotsMaxValue, "airflow_", null, getResources().getString(R.string.airflow_picker));
    }

    /**
     * The target superheat picker is blocked while the TSH table is the standard one; otherwise
     * wheels 0 to 50 and 0 to 9 joined by "." allow values like 12.5.
     */
    private void onTargetSHTapped(MeasurementValue value) {
        String tshTableValue = findMeasurement( values, "tshTable").value;
        if (tshTableValue.equals(getResources().getString(R.string.tsh_table_standard))){
            //Do nothing
        }else {
            int slots = 2;
            int[] slotsMaxValue = {50, 9};
            String[] decimalSeparators = {"."};
            this.createPicker(value, slots, slotsMaxValue, "tsh_", decimalSeparators, getResources().getString(R.string.target_superheat_picker_title));
        }
    }

    /**
     * The target subcooling picker is blocked while the metering device is FIXED, the state in
     * which onMeteringDeviceTapped sets tsc to "-".
     */
    private void onTargetSCTapped(MeasurementValue value) {
        String meteringDeviceValue = findMeasurement( values, "meteringDevice").value;
        if (meteringDeviceValue.equals(getString(R.string.metering_device_FIXED))){
            //Do nothing
        }else {
            int slots = 2;
            int[] slotsMaxValue = {50, 9};
            String[] decimalSeparators = {"."};
            this.createPicker(value, slots, slotsMaxValue, "tsc_", decimalSeparators, getResources().getString(R.string.target_cooling_picker_title));
        }
    }

    /**
     * Builds a bottom dialog of LoopView wheels tagged idSlot plus index ("tsh_0", "tsh_1"). On
     * show the wheels take the cell's current value; on dismiss they are read back into the cell.
     * Cancelling by touching outside also dismisses, so the wheel values are written in that case
     * too.
     */
    private void createPicker(MeasurementValue value, final int slots, int[] slotsMaxValue, String idSlot, final String[] separator,String titleDialog) {
        if (activity.getReportliveLookIn()) return;
        final MeasurementValue finalValue = value;
        final String finalIdSlot = idSlot;
        final int[] finalSlotsMaxValue = slotsMaxValue;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsDialogTheme);
        // The container's weight equals the slot count so each wheel, with weight 1, gets an equal
        // share.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Float.valueOf(slots));
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 500, 1.0f);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.general_picker_container, null);
        ((TextView)dialogView.findViewById(R.id.picker_title)).setText(titleDialog);

        final LinearLayout slotsContainer = (LinearLayout) dialogView.findViewById(R.id.slots_container);
        slotsContainer.setLayoutParams(params);
        for (int x = 0; x < slots; x++){
            LoopView looper1 = new LoopView(getActivity());
            List<String> list1 = new ArrayList<String>();
            // A single maximum applies to every wheel; otherwise wheel x uses slotsMaxValue[x].
            int maxValue = finalSlotsMaxValue.length == 1 ? finalSlotsMaxValue[0] : finalSlotsMaxValue[x];
            for (int i=0;i <= maxValue; i++){
                list1.add(String.valueOf(i));
            }
            looper1.setItems(list1);
            looper1.setTextSize(18);
            looper1.setItemsVisibleCount(7);
            // The tag is how getValuesFromSlots and setValuesInSlots find this wheel again.
            looper1.setTag(finalIdSlot+String.valueOf(x));
            looper1.setLayoutParams(childParams);

            slotsContainer.addView(looper1);

            //aqui entraria el separador
            if (separator != null && separator.length == 1 && ((x+1)%2 !=0)){
                // With one separator a fixed, non-looping wheel follows every wheel at an even
                // index (x = 0, 2, 4); for two slots this gives wheel, ".", wheel.
                LoopView looper2 = new LoopView(getActivity());
                List<String> list2 = new ArrayList<String>();
                list2.add(String.valueOf(separator[0]));
                LinearLayout.LayoutParams childParams2 = new LinearLayout.LayoutParams(
                        100, 500);
                looper2.setItems(list2);
                looper2.setNotLoop();
                looper2.setTextSize(18);
                looper2.setItemsVisibleCount(7);
                looper2.setLayoutParams(childParams2);

                slotsContainer.addView(looper2);
            }

        }
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Listeners hold the final copies of the arguments because they run after this method
        // returns.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                setValuesInSlots(finalValue, slots, slotsContainer, finalIdSlot, separator);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                getValuesFromSlots(finalValue, slots, slotsContainer, finalIdSlot, separator);
            }
        });
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }



    /**
     * Toggles the system mode label between cool and heat; switching to cool clears a numeric
     * outdoor dry bulb below 50, so a raw "45" becomes the enter text and "72" stays. The cell and
     * its container then get the new label and the airflow for that mode is put back.
     */
    private void onSystemModeTapped(MeasurementValue value) {
        TextView levelView = (TextView) value.getCellView().findViewById(R.id.measure_level);
        if (levelView.getText().equals(getResources().getString(R.string.system_mode_cool))){
            levelView.setText(getResources().getString(R.string.system_mode_heat));
            levelView.setTextColor(getResources().getColor(R.color.live_measurements_red_cell));
        }else if (levelView.getText().equals(getResources().getString(R.string.system_mode_heat))){
            levelView.setText(getResources().getString(R.string.system_mode_cool));
            levelView.setTextColor(getResources().getColor(R.color.live_measurements_blue_cell));
            //cell OD Heat
            MeasurementValue odd = findMeasurement(values, "oddb");
            // The outdoor dry bulb is written into the container of the system mode cell.
            if(Util.isValueNumeric(odd.raw_value) && Float.valueOf(odd.raw_value) < 50 )
            {
                MeasurementContainerAbstract oddbContainer = _arrContainers.get(value.containerIndex);
                odd.value = odd.raw_value = getString(R.string.lbl_enter);
                odd.updateCell();
                oddbContainer.updateValue("oddb", odd.value);
            }
        }
        // The label text is the new value, so a label that was neither cool nor heat is stored
        // unchanged.
        MeasurementContainerAbstract container = _arrContainers.get(value.containerIndex);
        String value_valid = levelView.getText().toString();
        String value_name = value.getName();
        value.value = value_valid;
        value.raw_value = value_valid;
        value.setLabelColor(levelView.getCurrentTextColor());
        value.updateCell();
        container.updateValue(value_name, value_valid);
        changeAirflowValue(value);
    }

    /**
     * Reads the wheels back into a value: "12" and "5" with separator "." give "12.5"; a separator
     * list as long as the slots appends separator[x] after every wheel instead. The cell, its
     * container and, for airflow, the per-mode memory are updated.
     */
    public void getValuesFromSlots(MeasurementValue value, final int slots, LinearLayout slotsContainer, String idSlot, final String[] separator) {
        String measurement = "";
        for (int x = 0; x < slots; x++){
            LoopView looper = (LoopView) slotsContainer.findViewWithTag(idSlot+String.valueOf(x));
            measurement += String.valueOf(looper.getSelectedItem());
            // The single separator goes only between wheels, never after the last.
            if (separator != null && separator.length == 1 && x < slots-1) measurement += separator[0];
            else if (separator != null && separator.length == slots) measurement += separator[x];
        }
        final MeasurementValue mValue = value;
        String value_name = value.getName();
        TextView levelView = (TextView) value.getCellView().findViewById(R.id.measure_level);
        // Airflow wheels give leading zeros, so "01200" is parsed to 1200 before display.
        if (value_name.equals("airflow")) {
            levelView.setText(String.valueOf(Integer.valueOf(Integer.parseInt(measurement))));
        } else{
            levelView.setText(measurement);
        }

        String value_valid = levelView.getText().toString();

        mValue.value = value_valid;

        if(mValue.name.equals("airflow")){
            MeasurementValue systemModeValue = findMeasurement(values, "systemMode");
            if (systemModeValue.value.equals(getString(R.string.system_mode_cool))) {
                coolingAirflow = value_valid;
            }else{
                heatingAirflow = value_valid;
            }
        }

        MeasurementContainerAbstract container = _arrContainers.get(value.containerIndex);
        container.updateValue(value_name, value_valid);
        mValue.raw_value = value_valid;

        // With differing units a tsh or tsc cell must belong to a DiagnosticsRefrigerant container
        // for this cast. The picked value stays as display and its converted form becomes raw.
        if ( activity.hasDifferentUnits && (value.getName().equals("tsc") || value.getName().equals("tsh") )) {
            DiagnosticsRefrigerant diagnosticsRefrigerant = (DiagnosticsRefrigerant) container;
            mValue.value = value_valid;
            value_valid = activity.calculations.convertTshTscValues(diagnosticsRefrigerant.getCalculations_values(), value_valid, value.getName());
            mValue.raw_value = value_valid;

            //Change values on refrigerants containers

            List<MeasurementContainerAbstract> containerList = activity.getMeasurementsSideTab().get_arrContainers();
            // Only the first MeasurementsRefrigerant container of the activity's measurements tab
            // gets the converted value, and only if it already has that key in its calculation
            // values.
            int containersLength = containerList.size();

            for (int i = 0; i < containersLength; i++) {
                if (containerList.get(i) instanceof MeasurementsRefrigerant) {
                    MeasurementsRefrigerant measurementsRefrigerantContainer = (MeasurementsRefrigerant) containerList.get(i);
                    HashMap<String, Float> currentRefrigerantValues = measurementsRefrigerantContainer.getCalculations_values();
                    if (currentRefrigerantValues.containsKey(value_name))
                        currentRefrigerantValues.put(value_name, Float.valueOf(mValue.raw_value));
                    break;
                }
            }
        }
        mValue.updateCell();
    }

    /**
     * Sets each wheel from the cell's current label; a value matching digits with at most one
     * decimal is split over the wheels, anything else puts every wheel at 0.
     */
    public void setValuesInSlots(MeasurementValue value, int slots, LinearLayout slotsContainer, String idSlot, final String[] separator) {
        TextView levelView = (TextView) value.getCellView().findViewById(R.id.measure_level);

        String measurement = levelView.getText().toString();

        // Airflow labels may contain thousands separators, so "1,200" becomes "1200".
        if(value.getName().equals("airflow")){
            measurement = levelView.getText().toString().replace(",", "");
        }

        String[] measurements = {};
        // Only whole numbers or one decimal digit match: "12.5" and "1200" do, "12.55" and "-" do
        // not.
        if (measurement.trim().matches("^[0-9]+(\\.[0-9])?$")) {//numeric
            if (value.getName().equals("airflow"))
                 {
                  // Airflow is left-padded with zeros to the slot count: 1200 with 5 slots becomes
                  // "01200", one digit per wheel.
                  int measureInt = (int) Float.parseFloat(measurement);
                  String measureStr = String.valueOf(measureInt);
                  int diff = measureStr.length();
                    if (diff < slots) {
                        int eslots = slots - diff;
                        measureStr = "";
                        for (int i = 0; i < eslots; i++) {
                            measureStr = measureStr + "0";
                        }
                        measurement = measureStr + measureInt;
                    }
            }

            // With a separator the parts between separators fill the wheels ("12.5" gives ["12",
            // "5"]); without one the text is split into single characters.
            if (separator != null && separator.length == 1) measurements = measurement.split("\\" + separator[0]);
            else measurements = measurement.split("");

            for (int x = 0; x < slots; x++){
                LoopView looper = (LoopView) slotsContainer.findViewWithTag(idSlot+String.valueOf(x));
                // On SDK above 28 wheel x takes element x and setCurrentPosition; otherwise
                // setInitPosition is used, and without a separator the element one further on.
                if (Build.VERSION.SDK_INT > 28) {
                    if (separator != null) looper.setCurrentPosition(Integer.valueOf(measurements[x]));
                    else looper.setCurrentPosition(Integer.valueOf(measurements[x]));
                } else {
                    if (separator != null) looper.setInitPosition(Integer.valueOf(measurements[x]));
                    else looper.setInitPosition(Integer.valueOf(measurements[x+1]));
                }
            }
        } else if (!measurement.trim().matches("^[0-9]+(\\.[0-9])?$")) {//non numeric
            // A non-numeric label such as "-" leaves every wheel on its first item, 0.
            for (int x = 0; x < slots; x++){
                LoopView looper = (LoopView) slotsContainer.findViewWithTag(idSlot+String.valueOf(x));
                if (Build.VERSION.SDK_INT > 28) {
                    looper.setCurrentPosition(Integer.valueOf(0));
                } else {
                    looper.setInitPosition(Integer.valueOf(0));
                }
            }
        }

    }

    /**
     * Toggles the metering device between TXV/EXV and FIXED and updates what depends on it: tsc,
     * tsh and the TSH table. Report live look-in ignores the tap.
     */
    private void onMeteringDeviceTapped(final MeasurementValue value) {
        if(activity.reportType != null && activity.getReportType().equals("live-look-in")) return;
        final MeasurementValue tshTableValue = findMeasurement(values, "tshTable");
        String newValue = value.value;

        // get table
        if (value.value.equals(getResources().getString(R.string.metering_device_TXV_EXV))){
            // Switching to FIXED presets the table to OEM, and the onTSHTableTapped call below
            // then toggles it, since FIXED counts as digital, so the table ends as standard and
            // tsh is disabled.
            newValue = getResources().getString(R.string.metering_device_FIXED);
            tshTableValue.value = getResources().getString(R.string.tsh_table_OEM);
        } else if (value.value.equals(getResources().getString(R.string.metering_device_FIXED))){
            newValue = getResources().getString(R.string.metering_device_TXV_EXV);
            tshTableValue.value = getResources().getString(R.string.tsh_table_empty);
        }
        // A value that is neither TXV/EXV nor FIXED is written back unchanged.
        String value_valid = newValue;
        String value_name = value.getName();
        value.value = value_valid;
        value.raw_value = value_valid;
        value.updateCell();
        MeasurementValue targetCooling = findMeasurement(values, "tsc");
        // FIXED saves the current tsc and shows "-"; going back to TXV/EXV restores the saved tsc,
        // or "-" if none was saved.
        if(newValue.equals(getString(R.string.metering_device_FIXED))){
            this.targetSubCoolingRefrigerant = targetCooling.value;
            targetCooling.value = "-";
        }else{
            targetCooling.value = this.targetSubCoolingRefrigerant == null ? "-" : this.targetSubCoolingRefrigerant;
            // Reset tsh when its value is not numeric
            MeasurementValue targetSH = findMeasurement(values, "tsh");
            // A non-numeric tsh is normalized to "-" and sent to its container when leaving FIXED.
            if (!Util.isNumeric(targetSH.value)){
                targetSH.value = "-";
                MeasurementContainerAbstract measurementsRefrigerantContainer = _arrContainers.get(targetSH.containerIndex);
                targetSH.updateCell();
                measurementsRefrigerantContainer.updateValue("tsh", targetSH.value);
            }
        }
        MeasurementContainerAbstract measurementsRefrigerantContainer = _arrContainers.get(targetCooling.containerIndex);
        targetCooling.updateCell();
        measurementsRefrigerantContainer.updateValue("tsc", targetCooling.value);
        this.onTSHTableTapped(tshTableValue);
        MeasurementContainerAbstract container = _arrContainers.get(value.containerIndex);
        container.updateValue(value_name, value_valid);
        // Every container is recalculated because these settings feed the refrigerant
        // calculations.
        calculateMeasurementAllContainers();
    }

    /**
     * With metering device FIXED the TSH table toggles between standard and OEM; with any other
     * device it is always the empty table. tsh is enabled unless the table is standard.
     */
    public void onTSHTableTapped(final MeasurementValue value) {
        MeasurementValue meteringDevice = findMeasurement(values, "meteringDevice");
        // FIXED is treated as the digital case; any other value, including TXV/EXV, as analog.
        boolean digital = meteringDevice.getValue().equals(getResources().getString(R.string.metering_device_FIXED));
        String oldValue = value.getValue();
        String newValue = oldValue;
        if (digital){//digital
            if (oldValue.equals(getResources().getString(R.string.tsh_table_standard))) newValue = getResources().getString(R.string.tsh_table_OEM);
            else if (oldValue.equals(getResources().getString(R.string.tsh_table_OEM))) newValue = getResources().getString(R.string.tsh_table_standard);
        }else{//analog
            newValue = getResources().getString(R.string.tsh_table_empty);
        }

        String value_valid = newValue;
        String value_name = value.getName();
        value.value = value_valid;
        value.raw_value = value_valid;
        value.updateCell();
        MeasurementValue tsh= findMeasurement(values, "tsh");
        boolean enabled =  value_valid.equals(getResources().getString(R.string.tsh_table_standard)) ? false : true;
        tsh.isEnable = enabled;
        MeasurementContainerAbstract container = _arrContainers.get(value.containerIndex);
        container.updateValue(value_name, value_valid);
    }

    /**
     * Opens the outdoor dry bulb dialog; with a connected manifold it is pre-filled from the
     * cell's tool reading and offers taking the value from the SMAN. Report live look-in ignores
     * the tap.
     */
    public void onODDBTapped(final MeasurementValue value) {
        if(activity.reportType != null && activity.getReportType().equals("live-look-in")) return;

        ODDBDialog dialog = new ODDBDialog();
        Boolean legacyTool = value.legacyTool != null ? true : false;
        Boolean connectedManifolds = activity.getToolsManager().hasConnectedManifold();
        if (connectedManifolds){
            try {
                if (value.getConnectedTool() != null ){
                    JSONObject json = new JSONObject(legacyTool ? value.legacyTool.getJSONData() : value.tool.getJSONData());
                    Map<String, Object> result = activity.createMapFromJSONObject(json);
                    JSONObject nextJSON = new JSONObject(result);
                    // Legacy tools report the value under "odb", SIK tools under "oddb".
                    String data  = nextJSON.getString(legacyTool ? "odb" : "oddb" );
                    dialog.setOddbValue(data);
                }
                dialog.setShowFromSMANBtn(connectedManifolds);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The dialog receives system mode and temperature unit; a missing system mode cell passes
        // null.
        MeasurementValue systemMode = findMeasurement(values, "systemMode");
        String systemModeData = systemMode != null ? systemMode.value : null;
        dialog.setSystemMode(systemModeData);
        dialog.setTemperature((String) activity.getUserUnits().get("temperature"));

        dialog.setCancelable(true);
        dialog.showDialog(getActivity(), getString(R.string.outdoor_dry_bulb_title), getString(R.string.outdoor_dry_bulb_message), getString(R.string.lbl_btn_ok), value, context);
    }

    /**
     * Writes one SIK tool's JSON reading into every matching cell. arrRefrigerantJson maps each
     * group to JSON keys and per key a String array of measurement names, chosen by channel (or
     * element 0 for SMAN4). Cells are skipped when another tool's previous selection, the
     * container lock or canBeUpdatedByTool says no. Values are formatted, unit-converted and sent
     * to containers; all containers are recalculated and live look-in is notified. Any exception
     * stops the update.
     */
    public void updateMeasurementValueSikTool(SIKTool sikTool, Boolean SMAN4, Map<String, Map> arrRefrigerantJson, String containerIndex){
        try {
            Map refrigerantJson;

            String strTool = sikTool.getJSONData();
            JSONObject jsonData = new JSONObject(strTool);
            // A missing returnSupply key throws and aborts the whole update through the outer
            // catch.
            String isPressureAdjusted = (String) jsonData.getString("returnSupply");
            // Channel index used to pick the measurement name
            Boolean isPressureChannel = isPressureAdjusted.equals("true");
            int measurementChannel = isPressureChannel ? 1 : 0;
            String jsonValue;
            // Air side until the refrigerant entry is reached
            Boolean isAirSide = true;
            MeasurementValue mValue;

            List<Integer> containersLivelookInListener = new ArrayList<>();

            List<Integer> containerListLivelookIn = new ArrayList<Integer>();

            // In report live look-in only the listed values indexes may be written: "0,2" allows
            // containers 0 and 2.
            if(activity.getReportliveLookIn() && containerIndex != null){
                String[] stringArray = containerIndex.split(",");
                int stringArrayLength = stringArray.length;
                for (int i = 0; i < stringArrayLength; i++) {
                    containerListLivelookIn.add(Integer.valueOf(stringArray[i]));
                }
            }




            // From the "refrigerant" group on, cells are marked refrigerant side and the channel
            // flips; isAirSide is never set back, so groups the map iterates after it are also
            // refrigerant side and the map's iteration order matters.
            for (Map.Entry<String, Map> item: arrRefrigerantJson.entrySet()) {
                refrigerantJson = arrRefrigerantJson.get(item.getKey().toString());
                if (item.getKey().toString().equals("refrigerant")){
                    isAirSide = false;
                    measurementChannel = !isPressureChannel ? 1 : 0 ;
                }

                Iterator it = refrigerantJson.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    String keyJSON = pair.getKey().toString();
                    jsonValue = jsonData.getString(keyJSON);
                    Boolean numericValue = false;
                    // Example: returnSupply "true" reads element 1 for air groups and element 0
                    // for the refrigerant group; SMAN4 always reads element 0.
                    String nameMeasurement = SMAN4 ? ((String[])refrigerantJson.get(keyJSON))[0] : ((String[])refrigerantJson.get(keyJSON))[measurementChannel];
                    for (int i = 0; i<values.size(); i++){
                        // Every container is searched, so the same reading can fill a cell with
                        // this name in several containers.
                        if (activity.getReportliveLookIn() && !containerListLivelookIn.contains(i)) continue;
                        Map<String, MeasurementValue> HMValues = values.get(i).getValues();
                        mValue = HMValues.get(nameMeasurement);
                        if(mValue == null) continue;
                        MeasurementContainerAbstract measurementContainer = _arrContainers.get(mValue.containerIndex);
                        // A cell that last took values from a different tool (by serial and type)
                        // is left to that tool.
                        if (mValue.getPrevSelection() != null && !mValue.getPrevSelection().equals(getPrevSelectionFormat(sikTool))) continue;
                        if (measurementContainer instanceof MeasurementsRefrigerant || measurementContainer instanceof PressureDifferential){
                            // In refrigerant and pressure differential containers legacy-locked
                            // cells are never written; SMAN5-locked cells accept only SMAN tools
                            // and probe-locked cells only non-SMAN tools.
                            if (mValue.getLockToTool() == Constants.LOCK_LEGACY_SMAN) continue;

                            if(!(mValue.getLockToTool() == Constants.LOCK_SMAN5 && !SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType()))
                                    && !(mValue.getLockToTool() == Constants.LOCK_PROBES && SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType()))){
                                if (measurementContainer instanceof MeasurementsRefrigerant){
                                    MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) measurementContainer;
                                    // An unlocked refrigerant container is locked to the family of
                                    // the first SIK tool that writes to it; dis_pre never causes
                                    // the lock.
                                    if (mValue.getLockToTool() == Constants.LOCK_NONE && !mValue.name.equals("dis_pre")) refrigerantContainer.lockCellToTool(SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType()) ? Constants.LOCK_SMAN5 : Constants.LOCK_PROBES);
                                }
                            }else{
                                continue;
                            }
                        }

                        // The cell makes its own final decision whether this tool may update it.
                        if (!mValue.canBeUpdatedByTool(sikTool, activity.getReportliveLookIn())) continue;

                        if (measurementContainer instanceof MeasurementsRefrigerant){
                            MeasurementsRefrigerant refrigerantContainer = (MeasurementsRefrigerant) measurementContainer;
                            // A suction pressure from an SMAN5-locked cell marks the container as
                            // not SMAN4.
                            if (mValue.getName().equals("slp") && mValue.getLockToTool() == Constants.LOCK_SMAN5)
                                refrigerantContainer.setIsSMAN4(false);
                        }

                        // Records which containers changed so live look-in receives only those;
                        // dis_pre alone does not count.
                        if (activity.getLiveLookIn() && !containersLivelookInListener.contains(mValue.containerIndex) && !mValue.name.equals("dis_pre")){
                            containersLivelookInListener.add(mValue.containerIndex);
                        }

                        String value = jsonValue;
                        // Numbers are formatted: rt as an integer index, others with the cell's
                        // decimal format in US locale so a dot is used; p1 and p2 keep the tool's
                        // unformatted JSON text.
                        if (Util.isNumeric(value)){
                            if(nameMeasurement.equals("rt")){
                                value = String.format("%d", Integer.valueOf(value));
                            }else{
                                value = String.format(new Locale("en", "US"), mValue.getDecimalFormat(), Float.valueOf(value));

                                if("p1".equalsIgnoreCase(nameMeasurement) || "p2".equalsIgnoreCase(nameMeasurement)){
                                    if(!jsonValue.contains("OL")){
                                        value = jsonData.getString(keyJSON);
                                    }
                                }
                            }

                            numericValue = true;
                        }

                        // rt is not taken from the tool when both pressures come from BG devices
                        // and both line temperatures from BF devices, which keeps rt as selected
                        // for that probe set.
                        if(nameMeasurement.equals("rt")){
                            MeasurementsRefrigerant refrigerantCont =  (MeasurementsRefrigerant) measurementContainer;
                            MeasurementValue mValueSlp = refrigerantCont.getMeasurementValueSlp();
                            MeasurementValue mValueLlp = refrigerantCont.getMeasurementValueLlp();

                            MeasurementValue mValueSlt = refrigerantCont.getMeasurementValueSlt();
                            MeasurementValue mValueLlt = refrigerantCont.getMeasurementValueLlt();


                            if(mValueSlp.tool != null && mValueSlp.tool.getDeviceType().equals("BG") &&
                                    mValueLlp.tool != null && mValueLlp.tool.getDeviceType().equals("BG") &&
                                    mValueSlt.tool != null && mValueSlt.tool.getDeviceType().equals("BF") &&
                                    mValueLlt.tool != null && mValueLlt.tool.getDeviceType().equals("BF")){

                                continue;
                            }
                        }

                        mValue.isAirSide = isAirSide;
                        Integer index = 0;

                        // In report live look-in the tool carries its own index; otherwise the
                        // index comes from the tools manager.
                        if (activity.getReportliveLookIn()){
                            index =  sikTool.getIndex();
                        }else{
                            index = SIKToolsManager.getIndexFromToolStaticFunction(sikTool);
                        }

                        // dis_pre only follows a tool it was explicitly assigned to, which is
                        // recorded as its previous selection.
                        if (mValue.name.equals("dis_pre")){
                            if (mValue.getPrevSelection() == null || !mValue.getPrevSelection().equals(getPrevSelectionFormat(sikTool))) continue;
                        }

                        mValue.setToolIndex(index);

                        // A hand-typed outdoor dry bulb keeps the cell's value instead of the tool
                        // reading; a report uses its saved oddb_refrigerant; report live look-in
                        // never writes oddb from a tool.
                        if (nameMeasurement.equals("oddb")) {
                            MeasurementValue cellODDB = findMeasurement(values, "oddb");
                            if (activity.isLegacyODDBOverriden()) {
                                value = cellODDB.value;
                                measurementContainer.updateValue(nameMeasurement, value);
                            }
                            if (activity.isReport) {
                                try {
                                    value = activity.reportData.get("oddb_refrigerant").toString();
                                    measurementContainer.updateValue(nameMeasurement, value);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            if(activity.getReportliveLookIn()){
                                continue;
                            }

                        }

                        // raw_value keeps the formatted tool value before any unit conversion.
                        mValue.raw_value = value;

                        // Converting units
                        if (activity.hasDifferentUnits && !value.contains("OL")){
                            // A Celsius oddb that was typed by hand with no tool bound is stored
                            // as raw in Fahrenheit and sent to the container; other values are
                            // only converted for display.
                            if (nameMeasurement.equals("oddb") && ((String) activity.getUserUnits().get("temperature")).equals("C") && Util.isNumeric(value)) {
                                MeasurementValue cellODDB = findMeasurement(values, "oddb");
                                if (activity.isLegacyODDBOverriden() && cellODDB.getConnectedTool() == null){
                                    mValue.raw_value = String.format(new Locale("en", "US"), mValue.getDecimalFormat(), Float.valueOf(activity.calculations.convertValueFromCelsiusToFahrenheit(Float.valueOf(value))));
                                    measurementContainer.updateValue(nameMeasurement, mValue.raw_value);
                                }else{
                                    value = measurementContainer.convertUnitsValue(nameMeasurement, value);
                                }
                            } else{
                                value = measurementContainer.convertUnitsValue(nameMeasurement, value);
                            }
                        }
                        // Overloaded values are sent to the container as -1
                        else if (value.contains("OL")){
                            // Here value contains "OL", so unit conversion was skipped.
                            measurementContainer.updateValue(nameMeasurement, "-1");
                        }
                        // rt becomes a name when the index is not negative; a report uses its
                        // saved rt_refrigerant index. An index of -1 keeps the number as the
                        // value.
                        if (nameMeasurement.equals("rt")){

                            if (activity.isReport) {
                                try {
                                    value = activity.reportData.get("rt_refrigerant").toString();
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                            int selectedRt = Integer.valueOf(value);
                            if (selectedRt > -1){
                                value = RefrigerantsList.get(Integer.valueOf(value));
                                mValue.value = value;
                            }
                        }

                        // updateWithValue gets the display value, the tool and whether this is
                        // report live look-in.
                        mValue.updateWithValue(value, sikTool, activity.getReportliveLookIn());
                        // A hand-typed outdoor dry bulb is not tied to the tool after the update.
                        if (nameMeasurement.equals("oddb") && activity.isLegacyODDBOverriden()) mValue.resetToolInCell();

                        // Suction and liquid pressures are sent to the container with the
                        // barometer added, and the barometer is stored too: barometer 14.7 with a
                        // reading of 100.0 sends 114.7 and 14.7, using the cell's decimal format.
                        if (("llp".equalsIgnoreCase(nameMeasurement) || "slp".equalsIgnoreCase(nameMeasurement)) && !value.contains("OL")){
                            double presureAtmoshperic = Double.valueOf(jsonData.getDouble("barometer"));
                            double innvalue = jsonData.getDouble(keyJSON);
                            double pgValue = presureAtmoshperic + innvalue;
                            if(numericValue){
                                measurementContainer.updateValue(nameMeasurement, String.format(new Locale("en", "US"), mValue.getDecimalFormat(), pgValue));
                                measurementContainer.updateValue("barometer" ,String.format(new Locale("en", "US"), mValue.getDecimalFormat(), presureAtmoshperic));
                            }
                        }
                        else if (numericValue) measurementContainer.updateValue(nameMeasurement, mValue.raw_value);

                        // The cell now belongs to this tool, so later readings from another tool
                        // skip it until it is reset.
                        mValue.setPrevSelection(getPrevSelectionFormat(sikTool));
                        // Reports recalculate after every cell; otherwise a single recalculation
                        // runs after the loop.
                        if (isReport) this.calculateMeasurementAllContainers();
                    }
                }
            }
            this.calculateMeasurementAllContainers();

            // Live look-in gets the reading only if at least one container changed.
            if(activity.getLiveLookIn()) {
                //JSON to send liveLookIn
                String containerListConvert = convertToStringContainerListLLI(containersLivelookInListener);
                if(!containerListConvert.equals("")){
                    this.prepareSendValuesLiveLookInSikTools(sikTool, strTool, containerListConvert);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes one legacy tool's JSON reading into every matching cell; arrRefrigerantJson maps
     * groups to JSON keys and each key to a single measurement name. Locking, oddb overrides and
     * unit handling follow the SIK update, but legacy tools never write SMAN5 or probe-locked
     * cells and their refrigerant index is shifted by one.
     */
    public void onUpdateMeasurementValueLegacy(Device legacyTool, Map<String, Map> arrRefrigerantJson, Boolean SMAN4, String containerIndex){

        JSONObject jsonData = null;
        try {
            String strTool = legacyTool.getJSONData();
            jsonData = new JSONObject(strTool);
            // Air side until the refrigerant entry is reached
            Boolean isAirSide = true;
            MeasurementValue mValue;
            // As in the SIK update, groups iterated after "refrigerant" stay refrigerant side.
            Iterator it = arrRefrigerantJson.entrySet().iterator();
            List<Integer> containersLivelookInListener = new ArrayList<>();
            List<Integer> containerListLivelookIn = new ArrayList<Integer>();

            // In report live look-in only the listed values indexes are written.
            if(activity.getReportliveLookIn() && containerIndex != null){
                String[] stringArray = containerIndex.split(",");
                for (int i = 0; i < stringArray.length; i++) {
                    containerListLivelookIn.add(Integer.valueOf(stringArray[i]));
                }
            }

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                if (pair.getKey().toString().equals("refrigerant")) {
                    isAirSide = false;
                }

                String rerigerantKey = pair.getKey().toString();
                Map refrigerantJson = arrRefrigerantJson.get(rerigerantKey);
                Iterator subIt = refrigerantJson.entrySet().iterator();
                while (subIt.hasNext()) {
                    Map.Entry subPair = (Map.Entry) subIt.next();
                    String keyJSON = subPair.getKey().toString();
                    String nameMeasurement = (String) refrigerantJson.get(keyJSON);
                    // JSON
                    String jsonValue = jsonData.getString(keyJSON);

                    for (int i = 0; i < values.size(); i++) {
                        if (activity.getReportliveLookIn()){
                            if(!containerListLivelookIn.contains(i))continue;
                        }

                        Map<String, MeasurementValue> HMValues = values.get(i).getValues();
                        mValue = HMValues.get(nameMeasurement);
                        if(mValue == null) continue;
                        // A cell that last took values from a different tool is left to that tool.
                        if(mValue.getPrevSelection() != null && !mValue.getPrevSelection().equals(getPrevSelectionFormat(legacyTool))) continue;
                        MeasurementContainerAbstract container = _arrContainers.get(mValue.containerIndex);
                        // Cells locked to SMAN5 or to probes are skipped; an unlocked refrigerant
                        // container is locked to legacy SMAN, except through dis_pre.
                        if (mValue.getLockToTool() != Constants.LOCK_SMAN5 && mValue.getLockToTool() != Constants.LOCK_PROBES){
                            if (container instanceof MeasurementsRefrigerant){
                                MeasurementsRefrigerant containerRef = (MeasurementsRefrigerant) container;
                                if (mValue.getLockToTool() == Constants.LOCK_NONE && !mValue.name.equals("dis_pre")) containerRef.lockCellToTool(Constants.LOCK_LEGACY_SMAN);
                            }
                        }else{
                            continue;
                        }
                        // The cell makes its own final decision whether this legacy tool may
                        // update it.
                        if (!mValue.canBeUpdatedByTool(legacyTool, activity.getReportliveLookIn())) continue;

                        if(activity.getLiveLookIn() && !containersLivelookInListener.contains(mValue.containerIndex)){
                            containersLivelookInListener.add(mValue.containerIndex);
                        }

                        if (container instanceof MeasurementsRefrigerant){
                            MeasurementsRefrigerant containerRef = (MeasurementsRefrigerant) container;
                            // The container's SMAN4 flag follows the caller's value on every
                            // write.
                            containerRef.setIsSMAN4(SMAN4);
                        }

                        Boolean numericValue = false;
                        String value = jsonValue;
                        if (Util.isNumeric(value)){
                            String valueToFormat = value;
                            // An rt of "3" becomes index 2 here; it is then formatted with the
                            // cell's decimal format and turned back into an int below.
                            if(nameMeasurement.equals("rt")){
                                // Legacy refrigerant types start at 1
                                valueToFormat = String.format(new Locale("en", "US"), "%d", Integer.valueOf(Integer.valueOf(value) - 1));
                            }
                            // US locale keeps a dot so the text parses again below.
                            value = String.format(new Locale("en", "US"), mValue.getDecimalFormat(), Float.valueOf(valueToFormat));
                            numericValue = true;
                        }
                        mValue.raw_value = value;

                        // Numeric values update the container; the refrigerant type index is turned into its name
                        if (numericValue){
                            container.updateValue(nameMeasurement, value);
                            if(nameMeasurement.equals("rt"))
                            {
                                // The formatted index, for example "2.0", is truncated to 2; an
                                // index outside RefrigerantsList keeps the number as the value.
                                int refrigerantTypeInt = Double.valueOf(value).intValue();

                                String refrigerantName;
                                if(
                                    (refrigerantTypeInt >=0) &&
                                    (refrigerantTypeInt <= RefrigerantsList.size() -1 )
                                )
                                {


                                    refrigerantName = RefrigerantsList.get(refrigerantTypeInt);
                                    value = refrigerantName;
                                }
                            }
                        }

                        // A hand-typed outdoor dry bulb, or an oddb cell with no connected tool,
                        // keeps the cell's value instead of the reading.
                        if (nameMeasurement.equals("oddb")){
                            MeasurementValue cellODDB = findMeasurement(values, "oddb");
                            if (activity.isLegacyODDBOverriden() || cellODDB.getConnectedTool() == null) {
                                value = cellODDB.value;
                                container.updateValue(nameMeasurement, value);
                            }
                            if (activity.isReport) {
                                try {
                                    // A report with tool data, no measurements and no
                                    // oddb_refrigerant keeps the current value; otherwise the
                                    // saved oddb_refrigerant is used.
                                    if( !activity.reportData.isNull("data") && activity.reportData.isNull("measurements") && activity.reportData.isNull("oddb_refrigerant")){
                                        container.updateValue(nameMeasurement, value);
                                    }else{
                                        value = activity.reportData.get("oddb_refrigerant").toString();
                                        container.updateValue(nameMeasurement, value);
                                    }

                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                        }

                        // Converting units
                        if (activity.hasDifferentUnits){
                            // A Celsius oddb with a connected tool and no override is converted
                            // for display only; otherwise raw becomes the Fahrenheit form of the
                            // tool's JSON value with one decimal and is sent to the container.
                            if (nameMeasurement.equals("oddb") && ((String) activity.getUserUnits().get("temperature")).equals("C") && Util.isNumeric(value)) {

                                MeasurementValue cellODDB = findMeasurement(values, "oddb");
                                if (!activity.isLegacyODDBOverriden() && cellODDB.getConnectedTool() != null){
                                    mValue.raw_value = value;
                                    value = container.convertUnitsValue(nameMeasurement, value);
                                }else{
                                    mValue.raw_value = String.format(new Locale("en", "US"), "%.1f", Float.valueOf(activity.calculations.convertValueFromCelsiusToFahrenheit(Float.valueOf(jsonValue))));
                                    container.updateValue(nameMeasurement, mValue.raw_value);
                                }
                            }
                            else{
                                mValue.raw_value = value;
                                value = container.convertUnitsValue(nameMeasurement, value);
                            }

                        }
                        mValue.isAirSide = isAirSide;

                        // An asc reading also resends the current target subcooling to the
                        // container.
                        if (nameMeasurement.equals("asc") && findMeasurement(values, "tsc") != null){
                            container.updateValue("tsc", findMeasurement(values, "tsc").value);
                        }

                        // The value is passed through the calculations' limit check before it
                        // reaches the cell.
                        value = activity.calculations.validateValuesLimits(nameMeasurement, value);
                        mValue.updateWithValue(value, legacyTool, activity.getReportliveLookIn());
                        // A hand-typed outdoor dry bulb shows no tool serial number.
                        if (nameMeasurement.equals("oddb") && activity.isLegacyODDBOverriden()) mValue.updateSerialNumber("");
                        // Legacy tool indexes depend on the measurement, so each cell gets its
                        // own.
                        Integer indexTool = SIKToolsManager.getIndexFromLegacyToolStaticFunction(legacyTool, nameMeasurement);
                        mValue.setToolIndex(indexTool);
                        mValue.setPrevSelection(getPrevSelectionFormat(legacyTool));

                        if (isReport) this.calculateMeasurementAllContainers();
                    }
                }
            }

            // Unlike the SIK update, live look-in is notified before the final recalculation.
            if(activity.getLiveLookIn()){
                //JSON to send liveLookIn
                String containerListConvert = convertToStringContainerListLLI(containersLivelookInListener);
                if(!containerListConvert.equals("")){
                    this.prepareSendValuesLiveLookInLegacyTool(legacyTool, strTool, containerListConvert);
                }
            }

            this.calculateMeasurementAllContainers();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a number dialog for the entering or exiting water temperature; OK with a number stores
     * one decimal for display and, with a Celsius user unit, the Fahrenheit value as raw. Report
     * live look-in ignores the tap.
     */
    public void onTemperatureWaterItemTapped(final MeasurementValue value) {
        if(activity.reportType != null && activity.getReportType().equals("live-look-in")) return;
        // A plain Dialog with a custom layout is used so the title, message and button come from
        // the measurement.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_style);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleDialog = (TextView) dialog.findViewById(R.id.title_dialog);
        final EditText editTextValue = (EditText) dialog.findViewById(R.id.edit_text_value);

        final MeasurementValue measureValue = value;

        ImageView cleanEditText = dialog.findViewById(R.id.clean_edit_view_iv);
        TextView textDialog = (TextView) dialog.findViewById(R.id.text_dialog);
        TextView btnDialog = (TextView) dialog.findViewById(R.id.btn_dialog);
        String name = value.getName();
        String labelTitle = activity.getResources().getString(
                name.equals("enteringTemperature") ? R.string.lbl_tempIn : R.string.lbl_tempOut);
        titleDialog.setText(labelTitle);
        // Signed decimal input allows values below zero.
        editTextValue.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);

        cleanEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { editTextValue.setText(""); }
        });

        // Only a numeric current value is put into the field; the cursor is then placed at the
        // end.
        if (measureValue != null && Util.isValueNumeric(measureValue.getValue())) editTextValue.setText(measureValue.getValue());
        editTextValue.setHint(context.getResources().getString(R.string.placeholder_water_temperature));
        int position = editTextValue.getText().length();
        editTextValue.setSelection(position, position);
        // The keyboard is shown as soon as the field gets focus.
        editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                }
            }
        });

        textDialog.setText(activity.getResources().getString(R.string.lbl_temp_dialog_message));
        btnDialog.setText(activity.getResources().getString(R.string.lbl_btn_ok));
        btnDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Non-numeric input just closes the dialog and leaves the cell unchanged.
                if (Util.isNumeric(editTextValue.getText().toString()) && measureValue != null) {
                    float f = Float.valueOf(editTextValue.getText().toString());
                    measureValue.setValue(String.format(Locale.US, "%.1f", f));
                    // Entering 20 with a Celsius unit shows "20.0" and stores raw "68.0"; with any
                    // other unit raw equals the display.
                    if (activity.userUnits.get("temperature").equals("C")) {
                        measureValue.raw_value = String.format(Locale.US, "%.1f", Float.valueOf(activity.calculations.convertValueFromCelsiusToFahrenheit(Float.valueOf(measureValue.value))));
                    }else{
                        measureValue.raw_value = measureValue.value;
                    }
                    measureValue.updateCell();
                    // The cell's container must be a TemperatureWater for this cast; it is
                    // recalculated right away since only it uses these values.
                    TemperatureWater temperatureWater = (TemperatureWater)  _arrContainers.get(measureValue.getContainerIndex());
                    temperatureWater.updateValue(measureValue.name, measureValue.raw_value);
                    temperatureWater.calculateMeasurements();

                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Applies a refrigerant picked in the dialog to the rt cell of the tapped cell's container and
     * closes the dialog; a container without rt does nothing and leaves the dialog open.
     */
    public void updateRefrigerantValueOnClick(String value_valid, Dialog dialog, MeasurementValue value){
        // A name missing from RefrigerantsList gives -1, which is stored as raw.
        int indexOfRefrigerant = RefrigerantsList.indexOf(value_valid);
        int indexContainer = value.getContainerIndex();
        MeasurementValue mValue = (MeasurementValue) values.get(indexContainer).getValues().get("rt");
        if (mValue == null) return;

        MeasurementContainerAbstract measurementsRefrigerantContainer = _arrContainers.get(value.containerIndex);
        mValue.value = value_valid;
        mValue.raw_value = String.valueOf(indexOfRefrigerant);
        // updateCalculationMeasurement also sends the value to the container and to live look-in.
        updateCalculationMeasurement(mValue);
        mValue.updateCell();
        mValue.getCellView().setEnabled(true);
        // The container gets the index string rather than the name.
        measurementsRefrigerantContainer.updateValue("rt", mValue.raw_value != null && !mValue.raw_value.equals("") ? mValue.raw_value: value_valid);
        dialog.dismiss();

    }

    /**
     * Writes a calculated result into a cell, or loads diagnostics for the dcu and dah keys. A
     * cell bound to a tool keeps its tool reading unless the tool is an SMAN5.
     */
    public void onUpdateCalculatedValue(String key, String raw_value, String displayValue, Integer containerIndex) {
        Map<String, MeasurementValue> HMValues = values.get(containerIndex).getValues();
        String type = values.get(containerIndex).getType();
        MeasurementContainerAbstract container;
        MeasurementValue mValue = null;
        // The diagnostics branches are reached only when this container has no cell for the key,
        // or the raw value is empty.
        if (HMValues.get(key) != null && !raw_value.equals("")){
            mValue = HMValues.get(key);
            if (mValue == null) return;
            container = _arrContainers.get(mValue.containerIndex);

            if (mValue.tool != null || mValue.legacyTool != null){


                if (!(mValue.tool instanceof SMAN5)) return;
            }

            mValue.raw_value = raw_value;

            // With differing units a numeric result is converted using the container type and its
            // range-checked values before display.
            if(activity.hasDifferentUnits && Util.isNumeric(raw_value)){
                raw_value = activity.calculations.convertUnitsCalculatedValue(key, raw_value, type, container.getCalculations_ValuesRangeChecked());
            }
            mValue.value = (displayValue == null) ? raw_value :  displayValue;

            // A capacity of "-" does not replace the preview, so the last capacity preview stays
            // visible.
            if (!key.equals("capacity") || !raw_value.equals("-")){
                mValue.valueInPreview = raw_value;
            }
            mValue.updateCell();

            // Capacity's preview is set through its own method, with any non-numeric value shown
            // as "-".
            if(key.equals("capacity")){
                raw_value = (!Util.isNumeric(raw_value)) ? "-" : raw_value;
                mValue.setValueInPreviewForCapacity(raw_value);
            }
            return;
        }


        // dcu and dah values are names of string resources, possibly several joined by commas,
        // resolved with getIdentifier.
        if (key.equals("dcu") && !raw_value.equals("")){
            Resources res = context.getResources();
            int resId = res.getIdentifier(raw_value, "string", context.getPackageName());
            String diagnosticFormatted;
            // With an error, the on-screen text uses at most the first two names on separate
            // lines, while the saved default-locale message joins every name's text with a
            // trailing space each.
            if (this.hasRefrigerantSideError){
                diagnosticFormatted = getDiagnosticFormatted(raw_value);
                String[] diagnosticTrimmed = raw_value.split(",");
                if (diagnosticTrimmed.length > 1){
                    refrigerantSideDefaultMessage = "";
                    for (String message : diagnosticTrimmed) {
                        resId = res.getIdentifier(message, "string", context.getPackageName());
                        refrigerantSideDefaultMessage += getDefaultStringLocale(resId) + " ";

                    }
                }else{
                    refrigerantSideDefaultMessage = getDefaultStringLocale(resId);
                }
            }else{
                // Without an error the value is one resource name, shown in the current locale and
                // saved in the default locale.
                refrigerantSideDefaultMessage = getDefaultStringLocale(resId);
                diagnosticFormatted = context.getResources().getString(resId);
            }

            if (activity.diagnosticsRefrigerantContainer != null){
                activity.diagnosticsRefrigerantContainer.loadDiagnosticsRefrigerant(this.hasRefrigerantSideError, diagnosticFormatted);
            }
        } else if (key.equals("dah") && !raw_value.equals("")) {
            // Same handling as dcu, for the air side.
            Resources res = context.getResources();
            int resId = res.getIdentifier(raw_value, "string", context.getPackageName());
            String diagnosticFormatted;
            if (this.hasAirSideError){
                diagnosticFormatted = getDiagnosticFormatted(raw_value);
                String[] diagnosticTrimmed =  raw_value.split(",");
                if (diagnosticTrimmed.length > 1){
                    airSideDefaultMessage = "";
                    for (String message: diagnosticTrimmed) {
                        resId = res.getIdentifier(message, "string", context.getPackageName());
                        airSideDefaultMessage += getDefaultStringLocale(resId) + " ";

                    }
                }else{
                    airSideDefaultMessage = getDefaultStringLocale(resId);
                }
            }else{
                diagnosticFormatted = context.getResources().getString(resId);
                airSideDefaultMessage = getDefaultStringLocale(resId);
            }
            if(activity.diagnosticsAirContainer != null){
                activity.diagnosticsAirContainer.loadDiagnosticsAir(this.hasAirSideError, diagnosticFormatted);
            }
        }
    }

    /**
     * "a,b,c" yields the texts of a and b on two lines and ignores c; a single name yields its
     * text.
     */
    private String getDiagnosticFormatted(String raw_value) {
        Resources res = context.getResources();
        String diagnosticFormatted;
        int resId = res.getIdentifier(raw_value, "string", context.getPackageName());
        String[] diagnosticTrimmed = raw_value.split(",");
        if (diagnosticTrimmed.length > 1){
            String firstDiagnostic =  diagnosticTrimmed[0];
            int resIdFirst = res.getIdentifier(firstDiagnostic, "string", context.getPackageName());
            String secondDiagnostic =  diagnosticTrimmed[1];
            int resIdSecond = res.getIdentifier(secondDiagnostic, "string", context.getPackageName());
            diagnosticFormatted = context.getResources().getString(resIdFirst) + "\n" + context.getResources().getString(resIdSecond);
        }else{
            diagnosticFormatted =  context.getResources().getString(resId);
        }
        return diagnosticFormatted;
    }

    /**
     * Records the side's error flag and recolors one container's cells: inputs back to black, oddb
     * blue, and cells named in any range-error list red, but only when their value is numeric.
     */
    public void onEventErrorMessageHandler(boolean hasError, String containerName, int index){
        if (containerName.equals("measurements_air")){
            this.hasAirSideError = hasError;
        }else{
            this.hasRefrigerantSideError = hasError;
        }

        // These inputs and rt keep their colors; only oddb among them is reset, to blue.
        List<String> restrictFields = new ArrayList<String>();
        restrictFields.add("airflow");
        restrictFields.add("systemMode");
        restrictFields.add("tsh");
        restrictFields.add("tsc");
        restrictFields.add("tshTable");
        restrictFields.add("meteringDevice");
        restrictFields.add("oddb");
        restrictFields.add("dis_pre");


        MeasurementContainerValues containerValues = values.get(index);
        for (MeasurementValue mValue: containerValues.getValues().values()) {
            if(!restrictFields.contains(mValue.name) && !mValue.name.equals("rt")){
                mValue.setLabelColor(Color.BLACK);
                mValue.updateMeasurementLevelColor();
            }else{
                if(mValue.name.equals("oddb")){
                    mValue.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
                    mValue.updateMeasurementLevelColor();
                }
            }

        }

        // Error styles are cleared on every cell of the container first, so only cells in a
        // current error list stay marked.
        if( activity.calculations.measurementWithRangeError.size() > 0){
            Iterator it = activity.calculations.measurementWithRangeError.entrySet().iterator();
            Map<String, MeasurementValue> HMValues = containerValues.getValues();

            for (MeasurementValue mValue: HMValues.values()) {
                mValue.setHasErrorStyle(false);
            }

            // Each map value is the list of measurement names out of range for that entry.
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ArrayList<String> valueList = (ArrayList<String>) pair.getValue();
                for (MeasurementValue mValue: HMValues.values()) {
                    if(valueList.contains(mValue.name)){
                        if(Util.isValueNumeric(mValue.value)){
                            mValue.setLabelColor(Color.RED);
                            mValue.setHasErrorStyle(true);
                            mValue.updateMeasurementLevelColor();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds values with one name-to-cell map per container, in _arrContainers order, and marks
     * each cell's side by its container type. Seed values (systemMode on air containers,
     * meteringDevice, tsc and tsh on some refrigerant ones) are pushed into their containers, and
     * the diagnostics containers are handed to the activity.
     */
    public void joinAirAndRefrigerantSideMeasurementValues(){
        // The list is rebuilt from scratch so its positions match _arrContainers again.
        values.clear();
        for (int i = 0; i < _arrContainers.size() ; i++){
            MeasurementContainerAbstract container = _arrContainers.get(i);
            if (_arrContainers.get(i) instanceof Capacity){
                Map<String, MeasurementValue> mapCapacityValues = new HashMap<>();
                Capacity capacityContainer = (Capacity) _arrContainers.get(i);
                List<MeasurementValue> listMValues = capacityContainer.getMeasurementValues();
                for(MeasurementValue value : listMValues){
                    value.isAirSide =  true;
                    mapCapacityValues.put(value.name, value);
                    // Within one container a later cell with the same name replaces an earlier one
                    // in the map.
                    if(value.name.equals("systemMode")) container.updateValue(value.name, value.value);
                }
                MeasurementContainerValues containerValues = new MeasurementContainerValues("capacity", mapCapacityValues);
                values.add(containerValues);

            } else if(_arrContainers.get(i) instanceof MeasurementsAir){
                Map<String, MeasurementValue> mapAirValues = new HashMap<>();
                MeasurementsAir measurementsAirContainer = (MeasurementsAir)  _arrContainers.get(i);
                List<MeasurementValue> listMValues = measurementsAirContainer.getReturnAirValues();

                for (MeasurementValue value : listMValues){
                    value.isAirSide = true;
                    mapAirValues.put(value.name, value);
                    if(value.name.equals("systemMode")) container.updateValue(value.name, value.value);
                }
                // Supply values
                List<MeasurementValue> mValue = measurementsAirContainer.getSupplyAirValues();
                // Supply cells go into the same map as return cells, so a shared name keeps the
                // supply cell.
                for (MeasurementValue value : mValue){
                    value.isAirSide = true;
                    mapAirValues.put(value.name, value);
                    if(value.name.equals("systemMode")) container.updateValue(value.name, value.value);
                }
                // Delta Values
                List<MeasurementValue> mValueDelta = measurementsAirContainer.getDeltaValues();
                // Delta cells are added last and push nothing to the container.
                for (MeasurementValue value : mValueDelta){
                    value.isAirSide = true;
                    mapAirValues.put(value.name, value);
                }

                MeasurementContainerValues containerValues = new MeasurementContainerValues("measurements_air", mapAirValues);
                values.add(containerValues);

            } else if(_arrContainers.get(i) instanceof DiagnosticsAir) {
                Map<String, MeasurementValue> mapDiagnosticsAirValues= new HashMap<>();
                final DiagnosticsAir diagnosticsAirContainer = (DiagnosticsAir)  _arrContainers.get(i);
                // The activity keeps this container so onUpdateCalculatedValue can load air
                // diagnostics into it.
                activity.diagnosticsAirContainer = diagnosticsAirContainer;
                List<MeasurementValue> listMValues = diagnosticsAirContainer.getMeasurementValues();
                for(MeasurementValue value : listMValues){
                    value.isAirSide = true;
                    mapDiagnosticsAirValues.put(value.name, value);
                    if(value.name.equals("systemMode")) container.updateValue(value.name, value.value);
                }
                MeasurementContainerValues containerValues = new MeasurementContainerValues("diagnostics_air", mapDiagnosticsAirValues);
                values.add(containerValues);

            } else{
                // These three inputs are pushed to the measurements refrigerant, diagnostics
                // refrigerant and outdoor dry bulb containers when they are indexed.
                final String[] virtualTool = {"meteringDevice", "tsc", "tsh"};
                if (_arrContainers.get(i) instanceof MeasurementsRefrigerant){
                    Map<String, MeasurementValue> mapMeasurementRefrigerantValues = new HashMap<>();
                    MeasurementsRefrigerant measurementsRefrigerantContainer = (MeasurementsRefrigerant) _arrContainers.get(i);
                    List<MeasurementValue> listMValues = measurementsRefrigerantContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapMeasurementRefrigerantValues.put(value.name, value);
                        if (Arrays.asList(virtualTool).contains(value.name))
                            container.updateValue(value.name, value.value);
                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("measurements_refrigerant", mapMeasurementRefrigerantValues);
                    values.add(containerValues);
                } else if (_arrContainers.get(i) instanceof DiagnosticsRefrigerant){
                    Map<String, MeasurementValue> mapDiagnosticsRefrigerantValues = new HashMap<>();
                    final DiagnosticsRefrigerant diagnosticsRefrigerantContainer = (DiagnosticsRefrigerant)  _arrContainers.get(i);
                    // The activity keeps this container so onUpdateCalculatedValue can load
                    // refrigerant diagnostics into it.
                    activity.diagnosticsRefrigerantContainer = diagnosticsRefrigerantContainer;
                    List<MeasurementValue> listMValues = diagnosticsRefrigerantContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapDiagnosticsRefrigerantValues.put(value.name, value);
                        if (Arrays.asList(virtualTool).contains(value.name))
                            container.updateValue(value.name, value.value);
                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("diagnostics_refrigerant", mapDiagnosticsRefrigerantValues);
                    values.add(containerValues);
                }  else if (_arrContainers.get(i) instanceof OutdoorDryBulb){
                    Map<String, MeasurementValue> mapODDBValues = new HashMap<>();
                    OutdoorDryBulb oddbContainer = (OutdoorDryBulb)  _arrContainers.get(i);
                    List<MeasurementValue> listMValues = oddbContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapODDBValues.put(value.name, value);
                        if (Arrays.asList(virtualTool).contains(value.name))
                            container.updateValue(value.name, value.value);
                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("outdoor_dry_bulb", mapODDBValues);
                    values.add(containerValues);
                }   else if (_arrContainers.get(i) instanceof PressureDifferential){
                    Map<String, MeasurementValue> mapPressureDiffValues = new HashMap<>();
                    PressureDifferential pdContainer = (PressureDifferential)  _arrContainers.get(i);
                    List<MeasurementValue> listMValues = pdContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapPressureDiffValues.put(value.name, value);
                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("pressure_differential", mapPressureDiffValues);
                    values.add(containerValues);

                }  else if (_arrContainers.get(i) instanceof TemperatureWater){
                    Map<String, MeasurementValue> mapGlycolValues = new HashMap<>();
                    TemperatureWater glycolContainer = (TemperatureWater)  _arrContainers.get(i);
                    List<MeasurementValue> listMValues = glycolContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapGlycolValues.put(value.name, value);
                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("temperature_water", mapGlycolValues);
                    values.add(containerValues);

                }else if (_arrContainers.get(i) instanceof Manometer){
                    Map<String, MeasurementValue> mapManometerValues = new HashMap<>();
                    Manometer manometerContainer = (Manometer)  _arrContainers.get(i);
                    List<MeasurementValue> listMValues = manometerContainer.getMeasurementValues();
                    for(MeasurementValue value : listMValues){
                        value.isAirSide =  false;
                        mapManometerValues.put(value.name, value);

                    }
                    MeasurementContainerValues containerValues = new MeasurementContainerValues("manometer", mapManometerValues);
                    values.add(containerValues);

                }
            }
        }
    }

    /**
     * After a system mode change, shows the airflow remembered for the new mode: with heating 900
     * stored, switching to heat shows 900; nothing stored shows the enter-CFM text and sends raw
     * "-1", which getMeasurementChangeCell never writes over a cell.
     */
    public void changeAirflowValue(MeasurementValue mValue){
        if (mValue.name.equals("systemMode")){
            MeasurementContainerAbstract container = _arrContainers.get(mValue.containerIndex);
            String airflow;
            if (mValue.value.equals(getString(R.string.system_mode_cool))) {
                airflow = coolingAirflow;
            }else{
                airflow = heatingAirflow;
            }
            MeasurementValue airflowValue = findMeasurement(values, "airflow");
            airflowValue.value = airflow != null ? airflow : getString(R.string.enter_CFM);
            airflowValue.raw_value = airflow == null ? "-1" : airflow;
            container.updateValue(airflowValue.name, airflowValue.raw_value);
            airflowValue.updateCell();
        }
    }

    /**
     * Maps saved report keys to display texts: "txv", "fixed", "oem" and "title24"; anything else
     * is returned as is.
     */
    public String formatMeasurementValues(String state){
        String value = null;
        switch (state){
            case "txv":
                value = getString(R.string.metering_device_TXV_EXV);
                break;
            case "fixed":
                value = getString(R.string.metering_device_FIXED);
                break;
            case "oem":
                value = getString(R.string.tsh_table_OEM);
                break;
            case "title24":
                value = getString(R.string.tsh_table_standard);
                break;
            default:
                value = state;
                break;
        }
        return value;
    }

    /**
     * Identifies a tool as "serial-deviceType", for example "A1-BF"; stored as a cell's previous
     * selection and compared on each update so a cell stays with one tool.
     */
    String getPrevSelectionFormat(Tool tool){
        String format = String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType());
        return format;
    }


    /**
     * Looks up a string resource in the default resources by building a Resources object with an
     * empty locale, so the text is the untranslated one whatever the device language; the fields
     * are then reset to a default configuration.
     */
    public String getDefaultStringLocale(Integer value){
        conf = new Configuration();
        conf.setToDefaults();
        conf.locale = new Locale(""); // pick it with string resource compiled
        rsrcDflt = new Resources(getActivity().getAssets(), null, conf);
        String defaultText = rsrcDflt.getString(value);

        conf = new Configuration();
        conf.setToDefaults();
        rsrcDflt = new Resources(getActivity().getAssets(), null, conf);
        return defaultText;
    }

    /**
     * With differing units tsh and tsc are shown converted to Celsius; only the display value
     * changes.
     */
    public void convertDefaultValues(){
        if (!activity.hasDifferentUnits) return;
        String[] constants = {"tsh", "tsc"};
        for (int i = 0; i < constants.length; i++){
            MeasurementValue mValue = findMeasurement(values, constants[i]);
            if (mValue != null){
                mValue.value = activity.calculations.convertTshTscValuesToCelsius(mValue.value, mValue.name);
                mValue.updateCell();
            }
        }
    }

    /**
     * Saves the listed inputs and the date, then the tool choices. Raw values are stored with
     * display texts mapped to lbl_ labels, rt as every refrigerant container's name in brackets
     * ("[R-410A|Select]"), all as a Map string in parameter 5.
     */
    public void storeMeasurementInputsAndTools(){
        String[] recordableMeasurements = {"systemMode", "meteringDevice", "tshTable", "airflow", "oddb", "tsh", "tsc", "rt", "enteringTemperature", "exitingTemperature"};
        ParameterData parameterData = new ParameterData(context);
         Map<String, String> values;
        values = new HashMap<>();
        String value;
        MeasurementValue mValue;
        // Without an activity the resource lookups below would fail, so nothing is saved.
        if (getActivity() == null) return;
        for (int i = 0; i < recordableMeasurements.length ; i++){
            value = recordableMeasurements[i];
            mValue = findMeasurement(this.values, value);
            if (mValue!= null){
                String nvalue = mValue.getRaw_value();
                if (mValue.getName().equals("airflow") && mValue.getRaw_value().equals(getActivity().getString(R.string.enter_CFM)))
                 {
                    nvalue = getActivity().getString(R.string.lbl_enter_cfm);
                }
                if (mValue.getName().equals("systemMode") && mValue.getRaw_value().equals(getActivity().getString(R.string.system_mode_cool))) {
                    nvalue = getActivity().getString(R.string.lbl_cool);
                }
                if (mValue.getName().equals("systemMode") && mValue.getRaw_value().equals(getActivity().getString(R.string.system_mode_heat))) {
                    nvalue = getActivity().getString(R.string.lbl_heat);
                }
                if (mValue.getName().equals("meteringDevice") && mValue.getRaw_value().equals(getActivity().getString(R.string.metering_device_FIXED))) {
                    nvalue = getActivity().getString(R.string.lbl_fixed);
                }
                if (mValue.getName().equals("tshTable") && mValue.getRaw_value().equals(getActivity().getString(R.string.tsh_table_standard))) {
                    nvalue = getActivity().getString(R.string.lbl_standard);
                }
                if (mValue.getName().equals("tshTable") && mValue.getRaw_value().equals(getActivity().getString(R.string.tsh_table_OEM))) {
                    nvalue = getActivity().getString(R.string.lbl_oem);
                }

                // rt is built from all refrigerant containers, not from the one cell found; a
                // value without "R-" is saved as the select text.
                if(mValue.getName().equals("rt")){
                    StringBuilder sb = new StringBuilder();
                    for ( MeasurementContainerAbstract cont: _arrContainers) {
                        if (cont instanceof MeasurementsRefrigerant){
                            String refrigVal = ((MeasurementsRefrigerant) cont).getMeasurementValueRt().getValue();
                            refrigVal = refrigVal.contains("R-") ? refrigVal : getResources().getString(R.string.select);
                            sb.append(refrigVal);
                            sb.append("|");
                        }
                    }
                    String refrigerantsString = sb.toString();
                    refrigerantsString = refrigerantsString.substring(0, refrigerantsString.length()-1);
                    refrigerantsString = "["+refrigerantsString+"]";
                    nvalue = refrigerantsString;
                }

                values.put(mValue.getName(), nvalue);
            }
        }

        // Parameter 5 is created with "0" the first time and then overwritten with the Map's
        // toString form, for example "{oddb=85, airflow=1200}".
        Parameter parameter = new Parameter();
        parameter = parameterData.getParameter(5);
        if(parameter == null){
            parameterData.save(new Parameter(5, "measurement_inputs", "0"));
            parameter = parameterData.getParameter(5);
        }
        parameter.setValue(values.toString());
        parameterData.save(parameter);

        // Store date
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = userDetails.edit();
        Date currentDate = new Date();
        // The save time in milliseconds lets getStoredMeasurementValues ignore old inputs.
        editor.putString("stored_date", String.valueOf(currentDate.getTime()));
        editor.apply();
        // Tool choices are saved with the same inputs.
        storeTools();
    }

    /**
     * Restores inputs saved by storeMeasurementInputsAndTools: parses the saved Map string and
     * applies each known name in a fixed order, constants through changeMeasurementConstants and
     * values through getMeasurementChangeCell.
     */
    public void getStoredMeasurementValues(){
        // Skip stored values older than 24 hours
        SharedPreferences userDetails = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved date the inputs are restored whatever their age.
        String storedDate = userDetails.getString("stored_date","");

        if (!storedDate.equals("")){
            long day = 86400000; //24 hours
            Date store_date = new Date(Long.valueOf(storedDate));
            Date currentDate = new Date();
            // The difference is absolute, so a saved date more than a day in the future also skips
            // restoring.
            long diff = Math.abs(store_date.getTime()  - currentDate.getTime());
            if (diff > day) return;
        }

        List<String> constantsList = new ArrayList();
        constantsList.add("systemMode");
        constantsList.add("meteringDevice");
        constantsList.add("tshTable");
        List<String> valuesList = new ArrayList();
        valuesList.add("airflow");
        valuesList.add("oddb");
        valuesList.add("tsh");
        valuesList.add("tsc");
        valuesList.add("rt");
        valuesList.add("enteringTemperature");
        valuesList.add("exitingTemperature");

        // Order matters: systemMode is applied before airflow so the restored airflow wins over
        // the one changeAirflowValue puts back, and meteringDevice before tshTable.
        String[] recordedMeasurements = {"systemMode", "meteringDevice", "tshTable", "airflow", "oddb", "tsh", "tsc", "rt", "enteringTemperature", "exitingTemperature"};
        ParameterData parameterData = new ParameterData(context);
        String value_loaded = null;

        Parameter parameter = parameterData.getParameter(5);
        if (parameter != null) value_loaded =  parameter.getValue();
        if (value_loaded == null) return;
        // getString requires the fragment to be attached.
        if(!isAdded()) return;
        // All spaces are removed, so the enter-CFM label is also compared without spaces before
        // being turned back into the display text.
        value_loaded = value_loaded.replaceAll(" ", "");
        value_loaded = value_loaded.replace(getString(R.string.lbl_enter_cfm).replace(" ", ""), getString(R.string.enter_CFM));
        value_loaded = value_loaded.replaceAll(Pattern.quote("{"), "");
        value_loaded = value_loaded.replaceAll(Pattern.quote("}"), "");

        // "{airflow=1200, oddb=85}" becomes pairs airflow=1200 and oddb=85; rt's "|"-joined names
        // survive because they contain no comma.
        String[] values = value_loaded.split(",");
        HashMap<String, String> newHashMap = new HashMap<>();
        for (int i = 0; i < values.length; i++){
            String[] valueSet = values[i].split("=");
            // A pair without "=" or with an empty value is dropped.
            if (valueSet.length > 1) newHashMap.put(valueSet[0], valueSet[1]);
        }
        String measurement;
        for (int i = 0; i < recordedMeasurements.length ; i++){
            measurement = recordedMeasurements[i];
            value_loaded = newHashMap.get(measurement);
            if (value_loaded != null){
                if(constantsList.contains(measurement)){
                    changeMeasurementConstants(measurement, value_loaded);
                }else if(valuesList.contains(measurement)){
                    getMeasurementChangeCell(measurement, value_loaded);
                }
            }
        }
    }

    /**
     * Applies a saved or remote constant label to every cell with that name, turning lbl_ labels
     * into display texts, and runs the dependent updates: the TSH table for the metering device
     * and the airflow for the system mode.
     */
    public void changeMeasurementConstants(String measurementName, String value_loaded){
        for (int i = 0; i < values.size(); i++){
            Map<String, MeasurementValue> HMValues = values.get(i).getValues();
            MeasurementValue mValue = HMValues.get(measurementName);
            if(mValue == null) continue;
            MeasurementContainerAbstract container = _arrContainers.get(mValue.containerIndex);

            // The table label is honored only when the metering device is FIXED or in report live
            // look-in; otherwise the table becomes empty.
            if (mValue.getName().equals("tshTable")){

                MeasurementValue meteringDevice = findMeasurement(values, "meteringDevice");
                boolean digital = meteringDevice.getValue().equals(getResources().getString(R.string.metering_device_FIXED));
                if (digital || activity.getReportliveLookIn()){
                    if (value_loaded.equals(getResources().getString(R.string.lbl_standard))) mValue.raw_value = getResources().getString(R.string.tsh_table_standard);
                    else if (value_loaded.equals(getResources().getString(R.string.lbl_oem))) mValue.raw_value = getResources().getString(R.string.tsh_table_OEM);
                    else mValue.raw_value = getResources().getString(R.string.tsh_table_empty);
                }else{
                    mValue.raw_value = getResources().getString(R.string.tsh_table_empty);
                }
                mValue.value = mValue.raw_value;
                mValue.updateCell();
                container.updateValue(measurementName, mValue.value);
            }
            else if (mValue.getName().equals("meteringDevice")){
                // An unknown label leaves the metering device's raw value as it was.
                String newValue = "-";
                MeasurementValue cell = findMeasurement( values, "tshTable");


                if (value_loaded.equals(getResources().getString(R.string.lbl_txv_exv))){
                    mValue.raw_value = getResources().getString(R.string.metering_device_TXV_EXV);
                    newValue = getResources().getString(R.string.tsh_table_standard);
                }
                else if (value_loaded.equals(getResources().getString(R.string.lbl_fixed))){
                    mValue.raw_value = getResources().getString(R.string.metering_device_FIXED);
                    newValue = getResources().getString(R.string.tsh_table_empty);
                }

                mValue.value = mValue.raw_value;
                mValue.updateCell();
                // Outside report live look-in the TSH table is recomputed from the new metering
                // device.
                if (!activity.getReportliveLookIn()){
                    cell.raw_value = newValue;
                    onTSHTableTapped(findMeasurement(values, "tshTable"));
                }
                // The container receives the label, not the display text.
                container.updateValue(measurementName, value_loaded);
            } else if(measurementName.equals("systemMode")){
                if (value_loaded.equals(getResources().getString(R.string.lbl_cool))){
                    mValue.raw_value = getResources().getString(R.string.system_mode_cool);
                    mValue.value = getResources().getString(R.string.system_mode_cool);
                    mValue.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
                }
                else if (value_loaded.equals(getResources().getString(R.string.lbl_heat))){
                    mValue.raw_value = getResources().getString(R.string.system_mode_heat);
                    mValue.value = getResources().getString(R.string.system_mode_heat);
                    mValue.setLabelColor(getResources().getColor(R.color.live_measurements_red_cell));
                }
                mValue.updateCell();
                container.updateValue(measurementName, value_loaded);
                changeAirflowValue(mValue);
            }
        }
    }

    /**
     * Saves which tools fed each container as parameter 8. Per container: dis_pre gives
     * "dis_pre_serial-type", rt, slv, llv, asc and ash are left out, and other cells give "1_" or
     * "0_" plus their previous selection. Duplicates are removed and containers with no entries
     * are left out.
     */
    public void storeTools(){
        ParameterData parameterData = new ParameterData(context);
        Map<String, String> values = new HashMap<>();

        Iterator it;
        MeasurementContainerValues containerValues;
        Map<String, MeasurementValue> HMValues;

        // Index i addresses both values and _arrContainers, which relies on their alignment.
        for (int i = 0; i < this.values.size(); i++){
            List<String> uniqueTools = new ArrayList<>();
            containerValues = this.values.get(i) ;
            HMValues = containerValues.getValues();
            it = HMValues.entrySet().iterator();

            while (it.hasNext()) {

                Boolean isSystemTool;
                Map.Entry pair = (Map.Entry)it.next();

                MeasurementValue mValue = (MeasurementValue)pair.getValue();
                if (mValue.getPrevSelection() != null){
                    String data = mValue.getPrevSelection();
                    // Names starting with "s" or "p1" are flagged 1: "slp" and "p1" give "1",
                    // "llp" gives "0".
                    isSystemTool = mValue.name.substring(0,1).equals("s") ? true : false;
                    isSystemTool = mValue.name.substring(0,1).equals("p") && mValue.name.substring(0,2).equals("p1") ? true  : isSystemTool;
                    if (mValue.name.equals("dis_pre")){
                        uniqueTools.add(String.format("dis_pre_%s", data));
                        continue;
                    }
                    if (mValue.name.equals("rt")|| mValue.name.equals("slv")|| mValue.name.equals("llv") ||mValue.name.equals("asc") ||mValue.name.equals("ash")) continue;

                    uniqueTools.add(String.format("%s_%s", isSystemTool ? "1" : "0", data));
                }
            }

            // The HashSet removes duplicates but does not keep order.
            Set<String> set = new HashSet<>(uniqueTools);
            uniqueTools.clear();
            uniqueTools.addAll(set);
            // "[1_A1-BF, 0_B2-BG]" is stored as "[1_A1-BF|0_B2-BG]" under a key such as
            // "measurements_refrigerant_1", so ", " in the saved map string only separates
            // containers.
            if (uniqueTools.size() > 0) values.put(getContainerNameWithInnerValue(_arrContainers.get(i)), uniqueTools.toString().replace(", ", "|"));

        }

        Parameter parameter = new Parameter();
        parameter = parameterData.getParameter(8);
        if(parameter == null){
            parameterData.save(new Parameter(8, "tools_by_container", ""));
            parameter = parameterData.getParameter(8);
        }
        // The map's toString form is stored, which getStoreTools parses back.
        parameter.setValue(values.toString());
        parameterData.save(parameter);
    }

    public void clearStoredTools(){
        storedTools.clear();
    }

    /**
     * Parses parameter 8 back into storedTools: "{measurements_refrigerant_1=[1_A1-BF|0_B2-BG]}"
     * gives that key with the list ["1_A1-BF", "0_B2-BG"]. Any error ends parsing and keeps what
     * was added so far.
     */
    public void getStoreTools(){
        try {
            ParameterData parameterData = new ParameterData(context);
            String value_loaded = null;
            Parameter parameter = parameterData.getParameter(8);
            if (parameter != null) value_loaded =  parameter.getValue();
            if (value_loaded == null) return;

            value_loaded = value_loaded.replace("{", "");
            value_loaded = value_loaded.replace("}", "");

            // Entries are split on ", " because entry lists use "|" inside.
            String[] values = value_loaded.split(", ");
            for (int i = 0; i< values.length ; i++){
                String[] array = values[i].split("=");
                if ( array[0] != ""){
                    String key = array[0];
                    String serialnumbers = array[1];
                    serialnumbers = serialnumbers.replace("[", "");
                    serialnumbers = serialnumbers.replace("]", "");
                    // "|" is a regex metacharacter, so it is escaped for split.
                    String[] toolSerialnNumer = serialnumbers.split("\\|");
                    List<String> tools = new ArrayList<>();
                    for (int y = 0; y < toolSerialnNumer.length; y++){
                        tools.add(toolSerialnNumer[y]);
                    }
                    storedTools.put(key, tools);
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Gives the key used for stored tools: numbered containers add "_" and their inner number, for
     * example "manometer_2"; others use their plain name.
     */
    public String getContainerNameWithInnerValue(MeasurementContainerAbstract container){
        String formatKey = container.getName();
        if (container instanceof MeasurementsAir || container instanceof MeasurementsRefrigerant || container instanceof Manometer){
            formatKey = String.format("%s_%d", container.getName(), container.getInnerNumbering());
        }
        return  formatKey;
    }

    /**
     * Returns the first cell with this name that is not on hold, searching containers in order; if
     * none qualifies, the result comes from the last container, so with a held match in container
     * 0 and no match in container 1 the result is null.
     */
    public MeasurementValue findMeasurement(List<MeasurementContainerValues> values, String search_key) {
        Map<String, MeasurementValue> HMValues;
        MeasurementValue mValue = null;

        for (int i = 0; i < values.size(); i++) {
            HMValues = values.get(i).getValues();
            mValue = HMValues.get(search_key);
            if (mValue != null && mValue != null && mValue.getHold() == false) break;
        }

        return mValue;
    }

    /**
     * Checks container types through values, so it reflects the last rebuild of values.
     */
    public boolean existContainer(String containerName){
        for (int i = 0; i < values.size(); i++) {
           if (values.get(i).getType().equals(containerName)) return true;
        }
        return false;
    }

    /**
     * Returns the first container of the given type, or null; a name without a case, such as
     * "manometer", returns null on the first pass, and an empty list returns null.
     */
    public MeasurementContainerAbstract findOneContainer(String containerName){
      for (int i = 0; i < _arrContainers.size(); i++) {
            switch (containerName) {
                case "measurements_air":
                    if (_arrContainers.get(i) instanceof MeasurementsAir) return _arrContainers.get(i);
                    break;
                case "capacity":
                    if (_arrContainers.get(i) instanceof Capacity) return _arrContainers.get(i);
                    break;
                case "measurements_refrigerant":
                    if (_arrContainers.get(i) instanceof MeasurementsRefrigerant) return _arrContainers.get(i);
                    break;
                case "diagnostics_refrigerant":
                    if (_arrContainers.get(i) instanceof DiagnosticsRefrigerant) return _arrContainers.get(i);
                    break;
                case "diagnostics_air":
                    if (_arrContainers.get(i) instanceof DiagnosticsAir) return _arrContainers.get(i);
                    break;
                case "outdoor_dry_bulb":
                    if (_arrContainers.get(i) instanceof OutdoorDryBulb) return _arrContainers.get(i);
                    break;
                case "temperature_water":
                    if (_arrContainers.get(i) instanceof TemperatureWater) return _arrContainers.get(i);
                    break;
                case "pressure_differential":
                    if (_arrContainers.get(i) instanceof PressureDifferential) return _arrContainers.get(i);
                    break;
                default:
                    return null;
            }
      }
      return null;
    }

    /**
     * Stops the trending timers of every container and of the clamp meter and evacuation
     * fragments; those fragments must exist on the activity.
     */
    public void clearCharts(){
        for (MeasurementContainerAbstract container: _arrContainers) {
            if(container.getTrendingViewFragment() != null) container.getTrendingViewFragment().stopTimerReadings();
        }
        if(activity.clampMeterFragment.measurementsView.getTrendingViewFragment() != null) activity.clampMeterFragment.measurementsView.getTrendingViewFragment().stopTimerReadings();
        if(activity.evacuationModeFragment.getTrendingViewFragment() != null) activity.evacuationModeFragment.getTrendingViewFragment().stopTimerReadings();
    }


    /**
     * Recalculates every container in display order.
     */
    public void calculateMeasurementAllContainers(){
        for (int i = 0; i<_arrContainers.size(); i++) {
            MeasurementContainerAbstract container = _arrContainers.get(i);
            container.calculateMeasurements();
        }
    }

}
