package com.dallevan.decom.fp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.ClampMeter.ClampMeterFragment;
import com.dallevan.decom.fp.ClampMeter.ClampMeterPowerEfficiencyTest;
import com.dallevan.decom.fp.DataLogging.CSVList.DLCSVListDialogFragment;
import com.dallevan.decom.fp.DataLogging.DLProgressDialogFragment;
import com.dallevan.decom.fp.EvacuationMode.EvacuationModeFragment;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.FPUtils;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.FPD.UnitsConversions;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.Measurements.Capacity;
import com.dallevan.decom.fp.Measurements.DiagnosticsAir;
import com.dallevan.decom.fp.Measurements.DiagnosticsRefrigerant;
import com.dallevan.decom.fp.Measurements.Manometer;
import com.dallevan.decom.fp.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.fp.Measurements.MeasurementsAir;
import com.dallevan.decom.fp.Measurements.MeasurementsRefrigerant;
import com.dallevan.decom.fp.Measurements.OutdoorDryBulb;
import com.dallevan.decom.fp.Measurements.PressureDifferential;
import com.dallevan.decom.fp.Measurements.RefrigerantTypes.RefrigerantTypeCellAdapter;
import com.dallevan.decom.fp.Measurements.TemperatureWater;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.dallevan.decom.fp.util.Util;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.text.DecimalFormat;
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
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementsSideTab2 extends Fragment {

    /**
     * Set in onAttach and used for the local broadcast manager, resources, preferences and
     * parameter storage.
     */
    Context context;
    /**
     * The host activity, cast in onAttach; it supplies units, calculations, the refrigerant list,
     * unit data and the live look-in state.
     */
    MeasurementsViewActivity activity;
    View rootView;
    Resources rsrcDflt;
    /**
     * Airflow remembered for each system mode. changeAirflowValue swaps the matching one into the
     * airflow cell when the mode toggles; null means none has been entered for that mode.
     */
    String coolingAirflow;
    String heatingAirflow;
    LinearLayout measurementContainer;
    LinearLayout animationViewContainer;
    ShimmerFrameLayout shimmerViewContainer1;
    ShimmerFrameLayout shimmerViewContainer2;
    /**
     * TSC value saved when the metering device switches to FIXED, which blanks TSC to "-". It is
     * restored when the device switches back to TXV/EXV.
     */
    String targetSubCoolingRefrigerant;
    /**
     * When true, populateContainers reloads unitContainersList from activity.generateContainerList
     * before building containers.
     */
    public Boolean canScanDevice = true;
    /**
     * When true, every cell updated from a tool reading triggers a full recalculation right away,
     * in addition to the single recalculation after the whole reading is handled.
     */
    public Boolean isReport = false;
    public Integer tabSelected = null;
    /**
     * Whether outdoor dry bulb comes from a tool. While false, tool readings for oddb are skipped,
     * the stored oddb is restored, and switching to cool clears a manual oddb below 50.
     */
    private Boolean isOddbLive = false;
    /**
     * Reassigned on every getDefaultStringLocale call, together with rsrcDflt.
     */
    Configuration conf = new Configuration();
    private List<String> favoritesRefrigerantTypesList = new ArrayList<>();
    /**
     * Read from the fragment arguments. In receiver mode the fragment mirrors a remote session:
     * containers come from the activity's live look-in settings, persistence is skipped, several
     * tap handlers return early, and tool readings reach only the container indexes sent from JS.
     */
    private boolean isLiveLookInReceiverMode = false;
    private static final String ARG_LLI_RECEIVER_MODE = "isLiveLookInReceiverMode";
    Dialog refrigerantDialog;
    private RecyclerView refrigerantRecyclerView;
    private RecyclerView refrigerantRecentlyUsedRecyclerView;
    private RefrigerantTypeCellAdapter refrigerantAdapter;
    private RefrigerantTypeCellAdapter refrigerantRecentlyUsedAdapter;
    /**
     * The activity's refrigerant labels. An rt cell's raw_value holds an index into this list, or
     * "-1" when the label is not in it.
     */
    List<String> RefrigerantsList;
    /**
     * Labels for the "recently used" grid. It is seeded from the defaults, replaced by stored
     * favorites when any exist, and written back by storeFavoritesRefrigerantTypes.
     */
    List<String> recentRefrigerantsList;
    String LOG_TAG = "MeasurementsSideTab2";
    /**
     * Default-locale diagnostic text sent as "dah" (air) and "dcu" (refrigerant) with report and
     * email events; each is blanked when its diagnostics container is absent.
     */
    String airSideDefaultMessage = "";
    String refrigerantSideDefaultMessage = "";
    /**
     * One entry per container, in the same order as _arrContainers, mapping cell name to
     * MeasurementValue; rebuilt by joinAirAndRefrigerantSideMeasurementValues.
     */
    private final List<MeasurementContainerValues> values = new ArrayList<>();
    /**
     * Container views in display order. Each cell's containerIndex indexes this list.
     */
    List<MeasurementContainerAbstract> _arrContainers = new ArrayList<MeasurementContainerAbstract>();
    private long mLastClickTime = 0;
    /**
     * Set by onEventErrorMessageHandler. They decide whether onUpdateCalculatedValue formats
     * dah/dcu as a multi-part error or as one plain message.
     */
    private boolean hasAirSideError = false;
    private boolean hasRefrigerantSideError = false;
    /**
     * Time of the last ACTION_DOWN on the scroll view, used to tell a short tap from a scroll.
     */
    long pressTime = 0;
    /**
     * Repeats every 5 seconds while live look-in is active, sending the container list;
     * stopTimerContainerLLI cancels it and sets it to null.
     */
    Timer timerContainerLLI;
    private List<String> selectedToolList = new ArrayList<>();
    /**
     * Maps a container key from getContainerNameWithInnerValue to its saved tool selection
     * strings. getStoreTools fills it before the containers are built, and it is cleared 5 seconds
     * later.
     */
    HashMap<String, List<String>> storedTools = new HashMap<>();
    /**
     * Container type names in display order; populateContainers builds one container for each
     * recognized name.
     */
    List<String> unitContainersList = new ArrayList<>(0);

    /**
     * The receiver-mode flag travels in the arguments Bundle, so it is still there if the system
     * re-creates the fragment; onCreate reads it back.
     */
    public static MeasurementsSideTab2 newInstance(boolean isLiveLookInReceiverMode) {
        MeasurementsSideTab2 measurementsSideTab2 = new MeasurementsSideTab2();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LLI_RECEIVER_MODE, isLiveLookInReceiverMode);
        measurementsSideTab2.setArguments(args);
        return measurementsSideTab2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isLiveLookInReceiverMode = getArguments().getBoolean(ARG_LLI_RECEIVER_MODE);
        }
    }

    /**
     * Each receiver field below is bound to one target name, and the switch dispatches on that
     * name rather than on the intent action. The "measurementValue" extra is read for every
     * target, including the tool connection events, which do not use it.
     */
    private BroadcastReceiver generateBroadcastReceiver(String target) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                MeasurementValue measurementValue = (MeasurementValue) bundle.getSerializable("measurementValue");

                // Target SH, target SC, ODDB, airflow and calibration handlers also receive the
                // "action" extra, such as "DONE" or "DIDCHANGE", because they validate differently
                // per action.
                switch (target) {
                    case "onTargetSHTapped":
                        String actionTSH = intent.getExtras().getString("action");
                        onTargetSHTapped(measurementValue, actionTSH);
                        break;
                    case "onTargetSCTapped":
                        String actionTSC = intent.getExtras().getString("action");
                        onTargetSCTapped(measurementValue, actionTSC);
                        break;
                    case "onTSHTableTapped":
                        onTSHTableTapped(measurementValue);
                        break;
                    case "onMeteringDeviceTapped":
                        onMeteringDeviceTapped(measurementValue);
                        break;
                    case "onSystemModeTapped":
                        onSystemModeTapped(measurementValue);
                        break;
                    case "onSIKToolDisconnect":
                    case "onHGEventLegacyToolDisconnected":
                        // After a disconnect the action buttons are revalidated on the UI thread
                        // only after one second. The one-shot timer cancels itself inside its own
                        // task.
                        Timer timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(() -> {
                                    validateActionButtonsStateInContainers();
                                    timer.purge();
                                    timer.cancel();
                                });

                            }
                        };
                        timer.schedule(timerTask, 1000);
                        break;
                    case "onSIKToolDeviceFound":
                    case "onHGEventLegacyToolConnected":
                        // On a new connection the buttons are revalidated at once, with no delay.
                        validateActionButtonsStateInContainers();
                        break;
                    case "onODDBTapped":
                        String actionODDB = intent.getExtras().getString("action");
                        onODDBTapped(measurementValue, actionODDB);
                        break;
                    case "onTemperatureWaterItemTapped":
                        // The action extra is read here but not used; the water temperature
                        // handler takes only the cell.
                        intent.getExtras().getString("action");
                        onTemperatureWaterItemTapped(measurementValue);
                        break;
                    case "onAirflowTapped":
                        String actionAirflow = intent.getExtras().getString("action");
                        onAirflowTapped(measurementValue, actionAirflow);
                        break;
                    case "onRefrigerantTypeTapped":
                        // The picker opens only for a cell not bound to a tool (empty serial
                        // number). The cell is disabled so repeated taps cannot open a second
                        // dialog; cancel, back, toolbar navigation and a selection enable it
                        // again.
                        if (measurementValue.getSerialNumber().equals("")) {
                            measurementValue.getCellView().setEnabled(false);
                            onRefrigerantTypeTapped(measurementValue);
                        }
                        break;
                    case "onSLTCalibratedTapped":
                    case "onLLTCalibratedTapped":
                        String actionCalibration = intent.getExtras().getString("action");
                        onMeasurementCalibratedTapped(measurementValue, actionCalibration);
                        break;
                }
            }
        };
    }

    private BroadcastReceiver onAirflowTapped = generateBroadcastReceiver("onAirflowTapped");
    private BroadcastReceiver onSystemModeTapped = generateBroadcastReceiver("onSystemModeTapped");
    private BroadcastReceiver onTargetSHTapped = generateBroadcastReceiver("onTargetSHTapped");
    private BroadcastReceiver onTargetSCTapped = generateBroadcastReceiver("onTargetSCTapped");
    private BroadcastReceiver onTSHTableTapped = generateBroadcastReceiver("onTSHTableTapped");
    private BroadcastReceiver onMeteringDeviceTapped = generateBroadcastReceiver("onMeteringDeviceTapped");
    private BroadcastReceiver onODDBTapped = generateBroadcastReceiver("onODDBTapped");
    private BroadcastReceiver onTemperatureWaterItemTapped = generateBroadcastReceiver("onTemperatureWaterItemTapped");
    private BroadcastReceiver onRefrigerantTypeTapped = generateBroadcastReceiver("onRefrigerantTypeTapped");
    private BroadcastReceiver onSIKToolDisconnect = generateBroadcastReceiver("onSIKToolDisconnect");
    private BroadcastReceiver onSIKToolDeviceFound = generateBroadcastReceiver("onSIKToolDeviceFound");
    private BroadcastReceiver onHGEventLegacyToolConnected = generateBroadcastReceiver("onHGEventLegacyToolConnected");
    private BroadcastReceiver onHGEventLegacyToolDisconnected = generateBroadcastReceiver("onHGEventLegacyToolDisconnected");
    private BroadcastReceiver onSLTCalibratedTapped = generateBroadcastReceiver("onSLTCalibratedTapped");
    private BroadcastReceiver onLLTCalibratedTapped = generateBroadcastReceiver("onLLTCalibratedTapped");

    /**
     * Saves the inputs (outside receiver mode), then removes every receiver registered in
     * onViewCreated except onEventChangeToolLiveLookIn, which onUnregisterListenerLiveLookIn
     * removes. This receiver also unregisters itself and stops the live look-in container timer.
     */
    private BroadcastReceiver onUnregisterListenerMeasurementsSideTab2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isLiveLookInReceiverMode) {
                // Saving happens before anything is torn down, while values still refers to the
                // live cells.
                storeMeasurementInputsAndTools();
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(onSIKToolDisconnect);
            localBroadcastManager.unregisterReceiver(onSIKToolDeviceFound);
            localBroadcastManager.unregisterReceiver(onHGEventLegacyToolConnected);
            localBroadcastManager.unregisterReceiver(onHGEventLegacyToolDisconnected);
            localBroadcastManager.unregisterReceiver(onUnregisterListenerMeasurementsSideTab2);
            localBroadcastManager.unregisterReceiver(onAirflowTapped);
            localBroadcastManager.unregisterReceiver(onSystemModeTapped);
            localBroadcastManager.unregisterReceiver(onRefrigerantTypeTapped);
            localBroadcastManager.unregisterReceiver(onTargetSHTapped);
            localBroadcastManager.unregisterReceiver(onTargetSCTapped);
            localBroadcastManager.unregisterReceiver(onTSHTableTapped);
            localBroadcastManager.unregisterReceiver(onMeteringDeviceTapped);
            localBroadcastManager.unregisterReceiver(onODDBTapped);
            localBroadcastManager.unregisterReceiver(onTemperatureWaterItemTapped);
            localBroadcastManager.unregisterReceiver(SIKToolDLDownloadEnded);
            localBroadcastManager.unregisterReceiver(SIKToolDLSetupEnded);
            localBroadcastManager.unregisterReceiver(onSLTCalibratedTapped);
            localBroadcastManager.unregisterReceiver(onLLTCalibratedTapped);
            localBroadcastManager.unregisterReceiver(cleanCalculatedCells);
            stopTimerContainerLLI();
        }
    };

    /**
     * Applies a tool chosen on the remote side. The "values" extra is tool JSON: a non-empty
     * productCode builds a SIK tool, and otherwise a legacy tool is built from the "device" extra.
     * The result goes through the same path as a local tool change. "containerIndex" must be a
     * numeric string, and malformed JSON is silently ignored.
     */
    private BroadcastReceiver onEventChangeToolLiveLookIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String values = bundle.getString("values");
            String containerIndex = bundle.getString("containerIndex");
            try {
                JSONObject jsonData = new JSONObject(values);
                Map<String, Object> dataMap = activity.createMapFromJSONObject(jsonData);

                String iProductCode = "";
                if (dataMap.get("productCode") != null) {
                    iProductCode = dataMap.get("productCode").toString();
                }
                Tool tool;
                if (iProductCode != null && !iProductCode.equals("")) {
                    tool = activity.calculations.createSIKTool(dataMap);
                } else {
                    tool = activity.calculations.createLegacyTool(bundle.getString("device"), dataMap);
                }

                onChangeMeasurementsWithTool(tool, bundle.getString("measurement"),  null, Integer.valueOf(containerIndex));

            } catch (JSONException e) {

            }
        }
    };

    /**
     * Ends a data logging download: clears the running flag, dismisses the progress dialog if one
     * is shown, then opens the CSV list dialog. The dialog fragment is newly created, so isAdded
     * is false and show always runs; a failure to show is only logged.
     */
    private BroadcastReceiver SIKToolDLDownloadEnded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getToolsManager().setDLModeRunning(false);
            Fragment prev = getFragmentManager().findFragmentByTag("DLprogressDialog");
            if (prev != null) {
                DLProgressDialogFragment dialog = (DLProgressDialogFragment) prev;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            DLCSVListDialogFragment Expfragment = new DLCSVListDialogFragment();
            final String dialog = "dlCSVDialog";
            if (!Expfragment.isAdded()) {
                try {
                    Expfragment.show(getFragmentManager(), dialog);
                } catch (Exception ex) {
                    Log.e("", ex.getMessage());
                }
            }

        }
    };

    /**
     * Ends a data logging setup: clears the running flag and dismisses progress like the download
     * receiver. The success dialog is shown only while the fragment still has an activity.
     */
    private BroadcastReceiver SIKToolDLSetupEnded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.getToolsManager().setDLModeRunning(false);
            Fragment prev = getFragmentManager().findFragmentByTag("DLprogressDialog");
            if (prev != null) {
                DLProgressDialogFragment dialog = (DLProgressDialogFragment) prev;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            ErrorDialog errDialog = new ErrorDialog();


            if (getActivity() != null) {
                errDialog.showDialog(
                        getActivity(),
                        getActivity().getResources().getString(R.string.dl_complete),
                        getActivity().getResources().getString(R.string.data_session_success_tool_set_up),
                        getActivity().getString(R.string.lbl_btn_ok));
            }
        }
    };

    /**
     * A missing containerIndex falls back to -1 and the broadcast is ignored. For a refrigerant
     * container, a named measurement resets only that value to "-1" and an empty name cleans all
     * calculated cells. Other container types just recalculate.
     */
    private BroadcastReceiver cleanCalculatedCells = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int containerIndex = bundle.getInt("containerIndex", -1);
            String onlyOneValue = bundle.getString("measurementName", "");
            if (containerIndex == -1) return;

            MeasurementContainerAbstract container = _arrContainers.get(containerIndex);
            if (container instanceof MeasurementsRefrigerant) {
                if (!onlyOneValue.equals("")) {
                    container.updateValue(onlyOneValue, "-1");
                } else {
                    ((MeasurementsRefrigerant) container).cleanCalculatedCells();
                }
            } else {
                container.calculateMeasurements();
            }
        }
    };

    /**
     * Forwards legacy readings to the live look-in session only if the tool is bound to at least
     * one cell, so readings from tools no cell uses are not mirrored. The tool is identified by
     * its device type.
     */
    public void prepareSendValuesLiveLookInLegacyTool(Device tool, String rawData, String containerIndexes) {
        if (!checkToolsConnected().contains(tool)) return;

        WritableMap toolParams = Arguments.createMap();
        toolParams.putString("value", tool.getDeviceType());

        WritableMap params = Arguments.createMap();
        params.putString("reportName", "diagnostics");
        params.putString("measurements", rawData);
        params.putMap("tool", toolParams);
        params.putString("containers", containerIndexes);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "updateLiveLookInValues", params);
    }

    /**
     * Same as the legacy variant, but the raw JSON is first rewritten for this tool by
     * replaceJsonValues and the tool is identified by its index.
     */
    public void prepareSendValuesLiveLookInSikTools(SIKTool sikTool, String rawData, String containerIndexes) {
        if (!checkToolsConnected().contains(sikTool)) return;

        String replacedData = MeasurementCalculations.replaceJsonValues(rawData, sikTool);

        WritableMap toolParams = Arguments.createMap();
        toolParams.putString("value", String.valueOf(sikTool.getIndex()));

        WritableMap params = Arguments.createMap();
        params.putString("reportName", "diagnostics");
        params.putString("measurements", replacedData);
        params.putMap("tool", toolParams);
        params.putString("containers", containerIndexes);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "updateLiveLookInValues", params);
    }

    /**
     * Sends the display-order container type names as one comma-joined string, so the remote side
     * can build the same containers.
     */
    public void onEventPrepareSendContainersLiveLookIn() {
        WritableMap params = Arguments.createMap();
        params.putString("containers", TextUtils.join(",", unitContainersList));
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "updateLiveLookInContainers", params);
    }

    /**
     * The task first runs at once, then every 5000 ms on the Timer's own thread, not the UI
     * thread. Each call replaces timerContainerLLI without cancelling a timer it already held.
     */
    public void startContainerLLIListener() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public synchronized void run() {
                containersLivelookInListener();
            }
        };
        timerContainerLLI = new Timer();
        timerContainerLLI.scheduleAtFixedRate(timerTask, 0, 5000);
    }

    /**
     * The repeating task stops its own timer once live look-in is turned off.
     */
    public void containersLivelookInListener() {
        if (activity.getLiveLookIn()) {
            onEventPrepareSendContainersLiveLookIn();
        } else {
            stopTimerContainerLLI();
        }
    }

    /**
     * Joins indexes with commas and no trailing comma, for example [0, 2, 3] gives "0,2,3". An
     * empty or null list gives "", which the callers treat as nothing to send.
     */
    public String convertToStringContainerListLLI(List<Integer> containerIndexList) {
        if (containerIndexList == null) return "";

        String containerIndexes = "";
        for (int i = 0; i < containerIndexList.size(); i++) {
            containerIndexes = containerIndexes + String.valueOf(containerIndexList.get(i)) + ",";
        }
        if (containerIndexes.length() > 0) {
            containerIndexes = containerIndexes.substring(0, containerIndexes.length() - 1);
        }
        return containerIndexes;
    }

    /**
     * Rebinds cells to a newly selected tool. containerIndex selects the values entry, and the
     * cell's own containerIndex selects the container; the two agree because both lists are built
     * in the same order. Air-side cells switch as a group, a dis_pre reading updates only that
     * cell, and refrigerant-side cells are reset or locked by tool kind before the chosen cell is
     * bound.
     */
    public void onChangeMeasurementsWithTool(Tool tool, String measurementName, String disPreValue, int containerIndex) {
        // Returns before the containers are indexed, for example in receiver mode before live
        // look-in data arrives.
        if (values == null || values.size() == 0) return;

        Map<String, MeasurementValue> tmpMeasurementValues = values.get(containerIndex).getValues();
        MeasurementValue measurementItem = tmpMeasurementValues.get(measurementName);
        if (measurementItem == null) return;

        MeasurementContainerAbstract container = _arrContainers.get(measurementItem.containerIndex);

        Boolean isLegacy = false;
        Boolean isSMAN = false;
        Boolean isNewTool;
        // Comparison is by identity: selecting the tool object already bound to the cell does
        // nothing at all, including no live look-in event.
        if (tool instanceof SIKTool) {
            SIKTool sikTool = (SIKTool) tool;
            isNewTool = measurementItem.tool != sikTool;
            isSMAN = tool instanceof SIKSMAN;
        } else {
            Device device = (Device) tool;
            isLegacy = true;
            isNewTool = measurementItem.legacyTool != device;
        }

        if (!isNewTool) return;

        // The remote session is told which tool now feeds this cell, with the tool JSON rewritten
        // by replaceJsonValues.
        if (activity.getLiveLookIn()) {
            String rawData = MeasurementCalculations.replaceJsonValues(tool.getJSONData(), tool);
            WritableMap params = Arguments.createMap();
            params.putString("values", rawData);
            params.putString("device", tool.getDeviceType());
            params.putString("value", measurementName);
            params.putString("containerIndex", String.valueOf(containerIndex));
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "updateLiveLookInTool", params);
        }

        if (measurementItem.isAirSide) {
            // Air side values are grouped by the first letter of their name
            String sidePrefix = measurementName.substring(0, 1);
            // Only cells without a callback are switched; the refrigerant-side logic below is
            // skipped for air-side selections.
            for (MeasurementValue item : tmpMeasurementValues.values()) {
                if (item.isAirSide && item.name.startsWith(sidePrefix) && item.callback == null) {
                    item.changeToTool(tool);
                }
            }
            return;
        }

        // A discharge pressure reading arrives with its value. It is converted to the user's
        // units, pushed into the container and shown on this one cell only, leaving the other
        // cells bound as they were.
        if (measurementName.equalsIgnoreCase("dis_pre") && disPreValue != null) {
            measurementItem.changeToTool(tool);
            String convertedValue = ((MeasurementsRefrigerant) container).convertUnitsValue("dis_pre", disPreValue);
            container.updateValue(measurementName, convertedValue);
            measurementItem.updateWithValue(convertedValue, tool, false);
            return;
        }

        // From here the selection is on the refrigerant side, and every non-air cell in the same
        // container is reconsidered.
        container.validateActionButtonsState();
        List<String> smanTypes = SIKToolsManager.getSMANTypes();

        for (MeasurementValue item : tmpMeasurementValues.values()) {
            if (item.isAirSide) continue;

            // A probe tool (neither legacy nor SMAN) arrives. The refrigerant type cell is
            // returned to manual entry. If the container was in SMAN6v1 mode, the flag is cleared
            // and raw_value is rewritten from the shown label to its RefrigerantsList index, so
            // the container gets an index again.
            if (!isLegacy && !isSMAN) {
                if (item.name.equals("rt")) {
                    item.tool = null;
                    item.legacyTool = null;
                    item.setLockToTool(Constants.LOCK_PROBES);
                    item.setSerialNumber("");
                    item.toolSerialNumber = null;
                    item.setPrevSelection(null);

                    MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                    if (tmpContainer.isSMAN6v1()) {
                        tmpContainer.setSMAN6v1(false);
                        int refrigerantIndex = RefrigerantsList.indexOf(item.getValue());
                        if (refrigerantIndex != -1) {
                            item.setRaw_value(String.valueOf(refrigerantIndex));
                            tmpContainer.updateValue(item.getName(), item.getRaw_value());
                        }
                    }
                    item.updateCell();
                    continue;
                }

                // A cell already fed by a non-SMAN SIK tool keeps its tool and is only locked to
                // probes. Cells with no tool or with a SMAN tool are emptied and locked to probes.
                if (item.tool != null && !smanTypes.contains(item.tool.getDeviceType())) {
                    item.legacyTool = null;
                    item.setLockToTool(Constants.LOCK_PROBES);
                } else {
                    item.resetMeasurementAndLocktoTool(Constants.LOCK_PROBES);

                    // prevSelection has the form "serial-deviceType" from getPrevSelectionFormat,
                    // so the second part is the device type. Selections from BF or BG devices are
                    // kept; any other selection is cleared and the cell shows its empty color.
                    if ((container.getName().equals("measurements_refrigerant") || container.getName().equals("pressure_differential"))
                            && item.getPrevSelection() != null) {
                        String deviceType = item.getPrevSelection().split("-")[1];
                        if (!deviceType.equals("BF") && !deviceType.equals("BG")) {
                            item.setPrevSelection(null);
                            item.setEmptyValueColor();
                        }
                    }

                    // Ordinary cells lose raw_value and the container gets "-1"; llt and slt also
                    // drop their range-check entries. The four calculated cells show "-" instead.
                    // asc and ash push "-1" and then "", while slv and llv push only "".
                    if (!item.name.equals("asc") && !item.name.equals("ash") && !item.name.equals("slv") && !item.name.equals("llv")) {
                        item.raw_value = null;
                        container.updateValue(item.name, "-1");
                        if (item.name.equals("llt") || item.name.equals("slt")) {
                            container.getCalculations_ValuesRangeChecked().remove(item.name);
                        }
                    } else {
                        item.raw_value = "-";
                        item.value = "-";
                        if (item.name.equals("asc") || item.name.equals("ash")) {
                            container.updateValue(item.name, "-1");
                        }
                        container.updateValue(item.name, "");
                    }
                }
            } else if (!item.name.equals("dis_pre")) {
                boolean isValueOrCharge = item.name.equals("llv") || item.name.equals("slv") || item.name.equals("asc") || item.name.equals("ash");

                // For a SMAN tool, calculated cells are never bound. Their current display value
                // is pushed (asc and ash push "-1"), and the value and charge cells are reset and
                // locked to SIK SMAN.
                if (activity.getCalculations().calculatedMeasurementsList().contains(item.name)) {
                    if (isSMAN) {
                        if (!item.name.equals("asc") && !item.name.equals("ash")) {
                            container.updateValue(item.name, item.value);
                        } else {
                            container.updateValue(item.name, "-1");
                        }
                        if (isValueOrCharge) {
                            item.resetMeasurementAndLocktoTool(Constants.LOCK_SIK_SMAN);
                        }
                        continue;
                    }

                    if (isLegacy) {
                        // Legacy tools only provide these calculated values when the serial number ends in Y, K or L
                        String serialNumber = tool.getSerialNumber();
                        String serialSuffix = serialNumber.substring(serialNumber.length() - Math.min(1, serialNumber.length()));
                        boolean hasCalculatedValues = serialSuffix.equals("Y") || serialSuffix.equals("K") || serialSuffix.equals("L");
                        if (!hasCalculatedValues || !isValueOrCharge) {
                            continue;
                        }
                    }
                }

                item.changeToTool(tool);

                if (activity.getCalculations().calculatedMeasurementsList().contains(item.name)) {
                    String serialNumber = tool.getSerialNumber();
                    String serialSuffix = serialNumber.substring(serialNumber.length() - Math.min(1, serialNumber.length()));
                    boolean hasCalculatedValues = serialSuffix.equals("Y") || serialSuffix.equals("K") || serialSuffix.equals("L");
                    if (!hasCalculatedValues || !isValueOrCharge) {
                        item.setPrevSelection(null);
                    }
                }

                // Every cell that reaches this point is locked to the tool's family, so later
                // readings from probes are refused by the lock checks in the update methods.
                item.setLockToTool(isLegacy ? Constants.LOCK_LEGACY_SMAN : Constants.LOCK_SIK_SMAN);
                item.updateCell();
            }
        }

        // The tapped cell is bound last. slp or llp showing "inHG" switches its unit label to the
        // user's pressure unit.
        measurementItem.changeToTool(tool);
        if ((measurementItem.name.equals("slp") || measurementItem.name.equals("llp")) && measurementItem.getUnit().equals("inHG")) {
            measurementItem.setUnit(activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")));
            measurementItem.updateCell();
        }
    }

    /**
     * The capacity cell's value is rounded to one decimal and then to a whole number. Example:
     * "12345.67" becomes "12345.7", then 12346. A non-numeric or null value sets capacity to null.
     */
    public void setCapacityInPowerEfficiencyView(ClampMeterPowerEfficiencyTest powerEfficiencyTest) {
        String capacityValue = findMeasurement(values, "capacity").value;
        if (capacityValue != null && Util.isNumeric(capacityValue)) {
            powerEfficiencyTest.capacity = Math.round(Double.parseDouble(String.format(Locale.US, "%.1f", Double.valueOf(capacityValue))));
        } else {
            powerEfficiencyTest.capacity = null;
        }
    }

    /**
     * With different units, a Celsius ODDB value is shown as typed and its Fahrenheit conversion
     * becomes raw_value and the container value. Otherwise the value is stored raw, colored blue,
     * pushed into the container, and shown converted to display units. The cell is re-enabled
     * either way.
     */
    public void onODDBValueChange(MeasurementValue measurementValue, String value, Boolean convertFromCelsius) {
        String measurementName = measurementValue.name;
        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);

        if (activity.hasDifferentUnits && measurementValue.getName().equals("oddb") && convertFromCelsius
                && "C".equals(activity.getUserUnits().get("temperature"))) {
            measurementValue.value = value;
            measurementValue.raw_value = String.valueOf(UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(value), "F"));
            container.updateValue(measurementName, measurementValue.raw_value);
        } else {
            measurementValue.raw_value = value;
            measurementValue.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
            measurementValue.updateMeasurementLevelColor();
            container.updateValue(measurementName, value);
            measurementValue.value = container.convertUnitsValue(measurementName, value);
        }

        measurementValue.updateCell();
        measurementValue.getCellView().setEnabled(true);
    }

    /**
     * Sends one "onContainerDataReceived" event per container, in display order, each carrying
     * that container's own JSON.
     */
    public void prepareMeasurements() {
        for (MeasurementContainerAbstract container : _arrContainers) {
            String containerJSON = container.getJSONValue();
            WritableMap params = Arguments.createMap();
            params.putString("containerJSON", containerJSON);
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onContainerDataReceived", params);
        }
    }

    /**
     * Diagnostic texts are blanked first when their container is absent, so text left from an
     * earlier layout is not saved with the report.
     */
    public void onReportSaveTapSencha(String reportName, String assessmentType) {
        if (!existContainer("diagnostics_refrigerant")) {
            refrigerantSideDefaultMessage = "";
        }
        if (!existContainer("diagnostics_air")) {
            airSideDefaultMessage = "";
        }

        WritableMap params = Arguments.createMap();
        params.putString("reportName", reportName);
        params.putString("assessmentType", assessmentType);
        params.putString("calculatedValues", createJSONWithSystemAndCalculatedValues());
        params.putString("dcu", refrigerantSideDefaultMessage);
        params.putString("dah", airSideDefaultMessage);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onMeasurementsReportSaveTap", params);
    }

    /**
     * Same blanking as for a report save, then sends the notes with the calculated values for
     * email confirmation.
     */
    public void onEmailTapRN(String notes) {
        if (!existContainer("diagnostics_refrigerant")) {
            refrigerantSideDefaultMessage = "";
        }
        if (!existContainer("diagnostics_air")) {
            airSideDefaultMessage = "";
        }

        WritableMap params = Arguments.createMap();
        params.putString("notes", notes);
        params.putString("calculatedValues", createJSONWithSystemAndCalculatedValues());
        params.putString("dcu", refrigerantSideDefaultMessage);
        params.putString("dah", airSideDefaultMessage);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "onMeasurementsReportConfirmEmailButtonTap", params);
    }

    /**
     * Applies constants received from the remote session. A key is skipped when it has no cell or
     * its raw value already equals the received value. asc and ash are ignored. rt bypasses the
     * comparison because its value lists one label per refrigerant container, and
     * getMeasurementChangeCell compares each container itself.
     */
    public void onHGEventCheckIfConstantsChangedLiveLookIn(String constantsData) {
        try {
            JSONObject data = new JSONObject(constantsData);

            ArrayList<String> constantsMeasurements = new ArrayList<String>();
            constantsMeasurements.add("systemMode");
            constantsMeasurements.add("meteringDevice");
            constantsMeasurements.add("tshTable");

            ArrayList<String> cellMeasurements = new ArrayList<String>();
            cellMeasurements.add("airflow");
            cellMeasurements.add("oddb");
            cellMeasurements.add("tsh");
            cellMeasurements.add("tsc");
            cellMeasurements.add("rt");
            cellMeasurements.add("enteringTemperature");
            cellMeasurements.add("exitingTemperature");

            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = data.getString(key);

                // Constant keys change through changeMeasurementConstants; cell keys change
                // through getMeasurementChangeCell; other keys are ignored.
                if (!key.equals("asc") && !key.equals("ash") && !key.equals("rt")) {
                    MeasurementValue item = findMeasurement(values, key);
                    if (item == null || !key.equals(item.getName()) || value.equals(item.getRaw_value())) continue;

                    if (constantsMeasurements.contains(key)) {
                        getMeasurementConstantChangeCell(key, value);
                    } else if (cellMeasurements.contains(key)) {
                        getMeasurementChangeCell(key, value);
                    }
                } else if (key.equals("rt") && cellMeasurements.contains(key)) {
                    getMeasurementChangeCell(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Removes the remote tool-change receiver, which the general unregister broadcast leaves
     * registered, and stops the container timer.
     */
    public void onUnregisterListenerLiveLookIn() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventChangeToolLiveLookIn);
        stopTimerContainerLLI();
    }

    /**
     * Cancels and purges the timer, then sets the field to null so the next start creates a fresh
     * Timer. Calling it with no timer does nothing.
     */
    public void stopTimerContainerLLI() {
        if (timerContainerLLI != null) {
            timerContainerLLI.cancel();
            timerContainerLLI.purge();
            timerContainerLLI = null;
        }
    }

    /**
     * Only air, refrigerant, manometer and pressure differential containers have tool action
     * buttons to revalidate.
     */
    public void validateActionButtonsStateInContainers() {
        for (MeasurementContainerAbstract container : _arrContainers) {
            if (container instanceof MeasurementsAir || container instanceof MeasurementsRefrigerant
                    || container instanceof Manometer || container instanceof PressureDifferential) {
                container.validateActionButtonsState();
            }
        }
    }

    /**
     * Loads an archived report into the cells. Each field missing in the report falls back to
     * activity.unitData. Cell values are applied through getMeasurementChangeCell, and the three
     * constants only where they differ from the current cell values. Any failure is logged and
     * stops the remaining updates.
     */
    public void archivedDiagnosticReportUpdateValues(String reportData) {
        try {
            JSONObject report = new JSONObject(reportData);
            // The report's mode decides which of the two airflow fields is read.
            Boolean isCooling = !report.isNull("cooling") ? report.getBoolean("cooling") : activity.unitData.getBoolean("cooling");

            HashMap<String, String> cellValues = new HashMap<>();
            if (!report.isNull("target_sh_value")) {
                cellValues.put("tsh", report.get("target_sh_value").toString());
            } else {
                cellValues.put("tsh", activity.unitData.get("target_sh_value").toString());
            }
            if (!report.isNull("target_sc_value")) {
                cellValues.put("tsc", report.get("target_sc_value").toString());
            } else {
                cellValues.put("tsc", activity.unitData.get("target_sc_value").toString());
            }

            String noAirflow = getResources().getString(R.string.no_cfm);
            // Only the airflow for the report's mode is read, and the other mode's airflow becomes
            // "". An enter_CFM label or a missing field is shown as no_cfm.
            String airflow = report.optString(isCooling ? "cooling_airflow" : "heating_airflow", getString(R.string.enter_CFM));
            if (airflow.equals(getString(R.string.enter_CFM))) {
                airflow = noAirflow;
            }
            cellValues.put("airflow", airflow);

            // A report with tool data but no measurements and no airflow fields always shows
            // no_cfm as its airflow.
            if (!activity.reportData.isNull("data") && activity.reportData.isNull("measurements")
                    && activity.reportData.isNull("cooling_airflow") && activity.reportData.isNull("heating_airflow")) {
                cellValues.put("airflow", noAirflow);
            }

            // Only the report mode's airflow is kept; the other mode's airflow becomes "", so
            // toggling the mode later shows an empty airflow.
            coolingAirflow = isCooling ? cellValues.get("airflow") : "";
            heatingAirflow = !isCooling ? cellValues.get("airflow") : "";

            // When airflow is missing, the capacity preview shows the same no_cfm text in place of
            // a number.
            if (coolingAirflow.equals(noAirflow) || heatingAirflow.equals(noAirflow)) {
                MeasurementValue capacityValue = findMeasurement(values, "capacity");
                capacityValue.valueInPreview = noAirflow;
                capacityValue.updateCell();
            }

            // A numeric refrigerant type is an index into RefrigerantsList: a non-negative index
            // becomes its label, and a negative one shows the select label in the preview without
            // changing rt. A text type is used as it is. Without both report fields, the first
            // SMAN entry in "data" supplies odb and rti.
            if (!report.isNull("rt_refrigerant") && !report.isNull("oddb_refrigerant")) {
                cellValues.put("oddb", report.get("oddb_refrigerant").toString());
                String refrigerantType = report.get("rt_refrigerant").toString();
                if (Util.isNumeric(refrigerantType)) {
                    if (Integer.valueOf(refrigerantType) > -1) {
                        cellValues.put("rt", RefrigerantsList.get(Integer.valueOf(refrigerantType)));
                    } else {
                        String selectLabel = getResources().getString(R.string.lbl_select);
                        MeasurementValue rtValue = findMeasurement(values, "rt");
                        rtValue.valueInPreview = selectLabel;
                        rtValue.updateCell();
                    }
                } else {
                    cellValues.put("rt", refrigerantType);
                }
            } else if (!report.isNull("data")) {
                JSONArray toolsData = report.getJSONArray("data");
                for (int i = 0; i < toolsData.length(); i++) {
                    JSONObject toolData = new JSONObject(toolsData.get(i).toString());
                    if (toolData.get("type").equals("SMAN")) {
                        JSONObject rawData = new JSONObject(toolData.get("raw_data").toString());
                        cellValues.put("oddb", rawData.get("odb").toString());
                        cellValues.put("rt", Util.isNumeric(rawData.get("rti").toString())
                                ? RefrigerantsList.get(rawData.getInt("rti")) : rawData.get("rti").toString());
                        break;
                    }
                }
            }

            // An rt label with no "|" reaches only the first rt cell; later rt cells find no entry
            // in the split list and are skipped.
            for (Map.Entry<String, String> entry : cellValues.entrySet()) {
                getMeasurementChangeCell(entry.getKey(), entry.getValue());
            }

            HashMap<String, String> constantValues = new HashMap<>();
            // The mode is stored as a boolean, so it is turned into the localized cool or heat
            // label before comparing with the cell.
            constantValues.put("systemMode", getString(isCooling ? R.string.system_mode_cool : R.string.system_mode_heat));
            if (!report.isNull("meter_device")) {
                constantValues.put("meteringDevice", formatMeasurementValues(report.get("meter_device").toString()));
            } else {
                constantValues.put("meteringDevice", formatMeasurementValues(activity.unitData.get("meter_device").toString()));
            }
            if (!report.isNull("target_sh_table")) {
                constantValues.put("tshTable", formatMeasurementValues(report.get("target_sh_table").toString()));
            } else {
                constantValues.put("tshTable", formatMeasurementValues(activity.unitData.get("target_sh_table").toString()));
            }

            for (Map.Entry<String, String> entry : constantValues.entrySet()) {
                if (!findMeasurement(values, entry.getKey()).getValue().equals(entry.getValue())) {
                    getMeasurementConstantChangeCell(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The host must be a MeasurementsViewActivity; the cast fails with any other host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MeasurementsViewActivity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab2_teet_sh_sc, container, false);
    }

    /**
     * Order matters here. RefrigerantsList is set before any rt value is mapped, receivers are
     * registered before the containers exist, and stored tools are loaded before the containers
     * are built. Stored inputs are restored only after populateContainers has filled values,
     * because they are applied by looking cells up there.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        RefrigerantsList = activity.getRefrigerantsList();
        setRecentlyUsedRefrigerantTypes();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(onSIKToolDisconnect, new IntentFilter("SIKToolLostConnection"));
        localBroadcastManager.registerReceiver(onSIKToolDeviceFound, new IntentFilter("SIKToolDeviceFound"));
        localBroadcastManager.registerReceiver(onHGEventLegacyToolConnected, new IntentFilter("HGEventLegacyToolConnected"));
        localBroadcastManager.registerReceiver(onHGEventLegacyToolDisconnected, new IntentFilter("HGEventLegacyToolDisconnected"));
        localBroadcastManager.registerReceiver(onUnregisterListenerMeasurementsSideTab2, new IntentFilter("UnregisterListenerMeasurementsSideTab2"));
        localBroadcastManager.registerReceiver(cleanCalculatedCells, new IntentFilter("CleanCellsOnToolDisconnected"));
        localBroadcastManager.registerReceiver(onEventChangeToolLiveLookIn, new IntentFilter("HGEvenChangeToolLiveLookIn"));
        localBroadcastManager.registerReceiver(onAirflowTapped, new IntentFilter("onAirflowTapped"));
        localBroadcastManager.registerReceiver(onSystemModeTapped, new IntentFilter("onSystemModeTapped"));
        localBroadcastManager.registerReceiver(onRefrigerantTypeTapped, new IntentFilter("onRefrigerantTypeTapped"));
        localBroadcastManager.registerReceiver(onTargetSCTapped, new IntentFilter("onTargetSCTapped"));
        localBroadcastManager.registerReceiver(onTargetSHTapped, new IntentFilter("onTargetSHTapped"));
        localBroadcastManager.registerReceiver(onTSHTableTapped, new IntentFilter("onTSHTableTapped"));
        localBroadcastManager.registerReceiver(onMeteringDeviceTapped, new IntentFilter("onMeteringDeviceTapped"));
        localBroadcastManager.registerReceiver(onODDBTapped, new IntentFilter("onODDBTapped"));
        localBroadcastManager.registerReceiver(onTemperatureWaterItemTapped, new IntentFilter("onTemperatureWaterItemTapped"));
        localBroadcastManager.registerReceiver(onSLTCalibratedTapped, new IntentFilter("onSLTCalibratedTapped"));
        localBroadcastManager.registerReceiver(onLLTCalibratedTapped, new IntentFilter("onLLTCalibratedTapped"));
        localBroadcastManager.registerReceiver(SIKToolDLDownloadEnded, new IntentFilter("SIKToolDLDownloadEnded"));
        localBroadcastManager.registerReceiver(SIKToolDLSetupEnded, new IntentFilter("SIKToolDLSetupEnded"));

        if (activity.hasDifferentUnits) {
            convertDefaultValues();
        }

        if (!isLiveLookInReceiverMode) {
            getStoreTools();
        }

        populateContainers();

        // Clean storedTools after 5 seconds
        final Handler handler = new Handler();
        // storedTools is needed only while the containers start up; after 5 seconds it is emptied.
        handler.postDelayed(() -> clearStoredTools(), 5000);

        if (!isLiveLookInReceiverMode) {
            getStoredMeasurementValues();
            getStoredRefrigerantTypes();
        }
    }

    /**
     * Clears and rebuilds every container from unitContainersList, shows a placeholder animation
     * meanwhile, and finally rebuilds values. In receiver mode without container data it returns
     * after clearing, leaving the screen empty and values unchanged.
     */
    public void populateContainers() {

        measurementContainer = rootView.findViewById(R.id.measurementContainer);
        animationViewContainer = rootView.findViewById(R.id.animation_layout);
        shimmerViewContainer1 = rootView.findViewById(R.id.shimmer_view_container1);
        shimmerViewContainer2 = rootView.findViewById(R.id.shimmer_view_container2);
        ScrollView measurementScrollView = rootView.findViewById(R.id.svMeasurementContainer);

        // A touch shorter than 200 ms counts as a tap and hides the soft keyboard if it is open.
        // Returning false lets the scroll view still scroll.
        measurementScrollView.setOnTouchListener((v, event) -> {
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                pressTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (System.currentTimeMillis() - pressTime < 200) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
            return false;
        });

        // Both lists are cleared together so container indexes restart at 0.
        measurementContainer.removeAllViews();
        _arrContainers.clear();

        runShimmerAnimation();

        if (canScanDevice) {
            unitContainersList = activity.generateContainerList();
        }

        if (isLiveLookInReceiverMode) {
            if (activity.containersLiveLookInData == null) {
                return;
            }
            unitContainersList = activity.liveLookInContainerSettings();
        }


        /**
         *
         *  Create containers for the list of measurements on the main screen
         *
         * **/

        int max = unitContainersList.size();
        int indexContainer = 0;

        // Inner numbering is used only for a type that appears more than once, counting from 1.
        // Example: ["measurements_air", "capacity", "measurements_air"] numbers the air containers
        // 1 and 2, while a single manometer gets null.
        Integer innerNumberingMeasurementsAir = null;
        Integer innerNumberingMeasurementsRefrigerant = null;
        Integer innerNumberingManometer = null;
        if (Collections.frequency(unitContainersList, "measurements_air") > 1) {
            innerNumberingMeasurementsAir = 0;
        }
        if (Collections.frequency(unitContainersList, "measurements_refrigerant") > 1) {
            innerNumberingMeasurementsRefrigerant = 0;
        }
        if (Collections.frequency(unitContainersList, "manometer") > 1) {
            innerNumberingManometer = 0;
        }

        for (int i = 0; i < max; i++) {
            String containerType = unitContainersList.get(i);

            // indexContainer follows the position in _arrContainers. An unknown type name is
            // decremented here and incremented after the switch, so it uses no index. Example:
            // ["capacity", "unknown", "manometer"] gives the manometer index 1.
            switch (containerType) {
                case "measurements_air":
                    if (innerNumberingMeasurementsAir != null) {
                        innerNumberingMeasurementsAir++;
                    }
                    MeasurementsAir measurementsAir = new MeasurementsAir(getActivity(), activity, indexContainer, max, innerNumberingMeasurementsAir, isLiveLookInReceiverMode);
                    measurementsAir.validateActionButtonsState();
                    _arrContainers.add(measurementsAir);
                    measurementContainer.addView(measurementsAir);
                    break;
                case "diagnostics_air":
                    DiagnosticsAir diagnosticsAir = new DiagnosticsAir(getActivity(), activity, indexContainer, max, isLiveLookInReceiverMode);
                    _arrContainers.add(diagnosticsAir);
                    measurementContainer.addView(diagnosticsAir);
                    break;
                case "pressure_differential":
                    PressureDifferential pressureDifferential = new PressureDifferential(getActivity(), activity, indexContainer, max, isLiveLookInReceiverMode);
                    pressureDifferential.validateActionButtonsState();
                    _arrContainers.add(pressureDifferential);
                    measurementContainer.addView(pressureDifferential);
                    break;
                case "measurements_refrigerant":
                    if (innerNumberingMeasurementsRefrigerant != null) {
                        innerNumberingMeasurementsRefrigerant++;
                    }
                    MeasurementsRefrigerant measurementsRefrigerant = new MeasurementsRefrigerant(getActivity(), activity, indexContainer, max, innerNumberingMeasurementsRefrigerant, isLiveLookInReceiverMode);
                    measurementsRefrigerant.validateActionButtonsState();
                    _arrContainers.add(measurementsRefrigerant);
                    measurementContainer.addView(measurementsRefrigerant);
                    break;
                case "diagnostics_refrigerant":
                    DiagnosticsRefrigerant diagnosticsRefrigerant = new DiagnosticsRefrigerant(getActivity(), indexContainer, isLiveLookInReceiverMode);
                    _arrContainers.add(diagnosticsRefrigerant);
                    measurementContainer.addView(diagnosticsRefrigerant);
                    break;
                case "manometer":
                    if (innerNumberingManometer != null) {
                        innerNumberingManometer++;
                    }
                    Manometer manometer = new Manometer(getActivity(), indexContainer, max, innerNumberingManometer, isLiveLookInReceiverMode);
                    // Manometers cannot be used in receiver mode.
                    manometer.setEnabled(!isLiveLookInReceiverMode);
                    manometer.validateActionButtonsState();
                    _arrContainers.add(manometer);
                    measurementContainer.addView(manometer);
                    break;
                case "outdoor_dry_bulb":
                    OutdoorDryBulb outdoorDryBulb = new OutdoorDryBulb(getActivity(), activity, indexContainer, max, isLiveLookInReceiverMode);
                    _arrContainers.add(outdoorDryBulb);
                    measurementContainer.addView(outdoorDryBulb);
                    break;
                case "temperature_water":
                    TemperatureWater temperatureWater = new TemperatureWater(getActivity(), activity, indexContainer, max, isLiveLookInReceiverMode);
                    _arrContainers.add(temperatureWater);
                    measurementContainer.addView(temperatureWater);
                    break;
                case "capacity":
                    Capacity capacity = new Capacity(getActivity(), activity, indexContainer, max, isLiveLookInReceiverMode);
                    _arrContainers.add(capacity);
                    measurementContainer.addView(capacity);
                    break;
                default:
                    indexContainer--;
            }
            indexContainer++;
        }

        measurementScrollView.fullScroll(ScrollView.FOCUS_UP);
        // Must run after every container is added, since it indexes their cells into values.
        joinAirAndRefrigerantSideMeasurementValues();
    }

    /**
     * Saves typed airflow under the current system mode, validates it through the Capacity
     * container, and stores raw_value in CFM. An empty or invalid entry shows the cell's initial
     * empty value and pushes "-1". The container at the cell's index must be a Capacity, because
     * it is cast without a check.
     */
    private void onAirflowTapped(MeasurementValue measurementValue, String action) {

        String measurementName = measurementValue.getName();
        TextView ed_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);
        String value = ed_measure.getText().toString();
        MeasurementValue systemModeValue = findMeasurement(values, "systemMode");

        String strValue = value;
        if (value.equals("")) {
            strValue = null;
        }

        // An empty entry stores null for the current mode, so changeAirflowValue later shows the
        // initial empty value for that mode.
        if (systemModeValue.value.equals(getString(R.string.system_mode_cool))) {
            coolingAirflow = strValue;
        } else {
            heatingAirflow = strValue;
        }

        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);
        Capacity measurements_capacity = (Capacity) container;
        boolean hasError = measurements_capacity.validateMeasurement(value, action);

        if (value.equals("") || hasError) {
            hasError = true;
        }

        String tempValue = measurementValue.getInitialEmptyValue();
        if (hasError) {
            value = tempValue;
        }

        measurementValue.value = value;
        measurementValue.raw_value =  hasError ? "-1" : value;
        // A valid number in m3h or l/s is converted to CFM for raw_value; CFM input is kept as
        // typed.
        if (!hasError && Util.isNumeric(value)) {
            if (Objects.equals(activity.userUnits.get("airflow"), "m3h")) {
                measurementValue.raw_value = String.valueOf(UnitsConversions.convertAirflowFromM3h(Float.parseFloat(value), "CFM"));
            } else if (Objects.equals(activity.userUnits.get("airflow"), "l/s")) {
                measurementValue.raw_value = String.valueOf(UnitsConversions.convertAirflowFromLs(Float.parseFloat(value), "CFM"));
            }
        }

        if (activity.getLiveLookIn()) sendLLIConstantValue(measurementValue);

        tv_measure.setText(Util.isNumeric(value) ? FPUtils.formatDecimals(Float.parseFloat(value), "0") : value);
        // The container always gets raw_value, so it sees "-1" on error and CFM otherwise.
        container.updateValue(measurementName, measurementValue.raw_value);

        measurementValue.updateCell();
    }

    /**
     * Ignored when the TSH table is standard, which disables TSH editing, and during a live
     * look-in report. The container gets the raw typed text before validation. After validation
     * the cell gets the empty value and the default raw value on error or on non-numeric text.
     */
    private void onTargetSHTapped(MeasurementValue measurementValue, String action) {
        String tshTableValue = findMeasurement(values, "tshTable").value;
        if (tshTableValue.equals(getResources().getString(R.string.tsh_table_standard))) return;
        if (activity.reportType != null && activity.getReportType().equals("live-look-in")) return;

        String measurementName = measurementValue.getName();

        TextView ed_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);
        String value = ed_measure.getText().toString();
        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);

        container.updateValue(measurementName, value);
        DiagnosticsRefrigerant diagnosticsRefrigerant = (DiagnosticsRefrigerant) container;
        boolean hasError = diagnosticsRefrigerant.validateMeasurement(value, action, measurementValue.getInitialEmptyValue());

        if (value.equals("") || hasError || !Util.isNumeric(value)) {
            hasError = true;
        }

        String tempValue = measurementValue.getInitialEmptyValue();
        if (hasError) {
            value = tempValue;
        }

        measurementValue.value = value;
        measurementValue.raw_value = hasError ? getResources().getString(R.string.tsh_tsc_default_value) : value;

        // The label uses pattern "0.0#": 12 shows "12.0" and 12.5 shows "12.5". With Celsius
        // units, raw_value is converted to Fahrenheit with one decimal.
        if (Util.isNumeric(value)) {
            String pattern = "0.0#";
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            tv_measure.setText(decimalFormat.format(Float.parseFloat(value)));
            if (Objects.equals(activity.userUnits.get("temperature"), "C")) {
                measurementValue.raw_value = hasError ?  getResources().getString(R.string.tsh_tsc_default_value) :
                FPUtils.formatDecimals(UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(value), "F", true), "0.0");
            }
        }

        if (activity.getLiveLookIn()) sendLLIConstantValue(measurementValue);
    }

    /**
     * Ignored when the metering device is FIXED, since TSC is not used then, and during a live
     * look-in report. It matches the TSH handler except that non-numeric text is not treated as an
     * error.
     */
    private void onTargetSCTapped(MeasurementValue measurementValue, String action) {
        String meteringDeviceValue = findMeasurement(values, "meteringDevice").value;
        if (meteringDeviceValue.equals(getString(R.string.metering_device_FIXED))) return;
        if (activity.reportType != null && activity.getReportType().equals("live-look-in")) return;

        String measurementName = measurementValue.getName();

        TextView ed_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);
        String value = ed_measure.getText().toString();
        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);

        DiagnosticsRefrigerant diagnosticsRefrigerant = (DiagnosticsRefrigerant) container;
        container.updateValue(measurementName, value);

        boolean hasError = diagnosticsRefrigerant.validateMeasurement(value, action, measurementValue.getInitialEmptyValue());

        if (value.equals("") || hasError) {
            hasError = true;
        }

        String tempValue = measurementValue.getInitialEmptyValue();
        if (hasError) {
            value = tempValue;
        }

        measurementValue.value = value;
        measurementValue.raw_value = hasError ? getResources().getString(R.string.tsh_tsc_default_value) : value;

        if (Util.isNumeric(value)) {
            String pattern = "0.0#";
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            tv_measure.setText(decimalFormat.format(Float.parseFloat(value)));
            if (Objects.equals(activity.getUserUnits().get("temperature"), "C")) {
                measurementValue.raw_value = hasError ?  getResources().getString(R.string.tsh_tsc_default_value) :
                FPUtils.formatDecimals(UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(value), "F", true), "0.0");
            }
        }

        if (activity.getLiveLookIn()) sendLLIConstantValue(measurementValue);
    }

    /**
     * Toggles the label between cool and heat and sets raw_value to the stored label. Text
     * matching neither label keeps the text as it is and stores the cool label. The mode is then
     * pushed into the container, and changeAirflowValue shows that mode's airflow.
     */
    private void onSystemModeTapped(MeasurementValue measurementValue) {
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);
        String raw_value = getResources().getString(R.string.lbl_cool);
        if (tv_measure.getText().equals(getResources().getString(R.string.system_mode_cool))) {
            tv_measure.setText(getResources().getString(R.string.system_mode_heat));
            tv_measure.setTextColor(getResources().getColor(R.color.live_measurements_red_cell));
            raw_value = getResources().getString(R.string.lbl_heat);
        } else if (tv_measure.getText().equals(getResources().getString(R.string.system_mode_heat))) {
            tv_measure.setText(getResources().getString(R.string.system_mode_cool));
            tv_measure.setTextColor(getResources().getColor(R.color.live_measurements_blue_cell));
            MeasurementValue oddb = findMeasurement(values, "oddb");
            // If a manual outdoor dry bulb value is lower than 50, clean it
            if (oddb != null && !isOddbLive && Util.isValueNumeric(oddb.raw_value) && Float.valueOf(oddb.raw_value) < 50.0f) {
                MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);
                oddb.raw_value = getString(R.string.lbl_enter);
                oddb.value = getString(R.string.lbl_enter);
                oddb.updateCell();
                container.updateValue(oddb.getName(), oddb.value);
            }
        }
        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);
        String value = tv_measure.getText().toString();
        String measurementName = measurementValue.getName();

        measurementValue.value = value;
        measurementValue.raw_value = raw_value;
        measurementValue.setLabelColor(tv_measure.getCurrentTextColor());

        measurementValue.updateCell();


        container.updateValue(measurementName, value);
        changeAirflowValue(measurementValue);
    }

    /**
     * Toggles TXV/EXV and FIXED and presets the TSH table before onTSHTableTapped runs, which
     * toggles it again when FIXED. TXV/EXV to FIXED presets OEM and ends on standard with TSH and
     * TSC disabled. FIXED to TXV/EXV presets empty and ends on empty with both enabled.
     */
    private void onMeteringDeviceTapped(MeasurementValue measurementValue) {
        if (activity.reportType != null && activity.getReportType().equals("live-look-in")) return;

        MeasurementValue TSHTableValue = findMeasurement(values, "tshTable");
        String value = measurementValue.value;
        String raw_value = getResources().getString(R.string.lbl_fixed);
        if (measurementValue.value.equals(getResources().getString(R.string.metering_device_TXV_EXV))) {
            value = getResources().getString(R.string.metering_device_FIXED);
            TSHTableValue.value = getResources().getString(R.string.tsh_table_OEM);
        } else if (measurementValue.value.equals(getResources().getString(R.string.metering_device_FIXED))) {
            value = getResources().getString(R.string.metering_device_TXV_EXV);
            raw_value = getResources().getString(R.string.lbl_txv_exv);
            TSHTableValue.value = getResources().getString(R.string.tsh_table_empty);
        }
        String measurementName = measurementValue.getName();

        measurementValue.value = value;
        measurementValue.raw_value = raw_value;

        measurementValue.updateCell();


        // FIXED saves TSC and blanks it to "-". Switching back restores the saved value,
        // converting it to Fahrenheit for raw_value in Celsius units; with nothing saved it
        // restores the initial empty value and the default raw value.
        MeasurementValue TSCValue = findMeasurement(values, "tsc");
        if (value.equals(getString(R.string.metering_device_FIXED))) {
            targetSubCoolingRefrigerant = TSCValue.value;
            TSCValue.value = "-";
            TSCValue.raw_value = "-";
        } else {
            TSCValue.value = targetSubCoolingRefrigerant ==null? TSCValue.getInitialEmptyValue() : targetSubCoolingRefrigerant;
            if (Objects.equals(activity.getUserUnits().get("temperature"), "C")) {
                TSCValue.raw_value = targetSubCoolingRefrigerant != null && Util.isNumeric(targetSubCoolingRefrigerant) ? String.format(Locale.US, "%.1f", UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(targetSubCoolingRefrigerant), "F", true)) : getResources().getString(R.string.tsh_tsc_default_value);
            } else {
                TSCValue.raw_value = targetSubCoolingRefrigerant == null? getResources().getString(R.string.tsh_tsc_default_value) : targetSubCoolingRefrigerant;
            }
        }

        MeasurementContainerAbstract container = _arrContainers.get(TSCValue.containerIndex);


        TSCValue.updateCell();
        container.updateValue("tsc", TSCValue.value);
        /**
         * Clean focus on the TSC cell if it has it, so the edited text does not stay
         * on the cell after the metering device changes.
         */
        if(TSCValue.getCellView() != null) {
            cleanFocusOnCell(TSCValue);
        }

        onTSHTableTapped(TSHTableValue);

        _arrContainers.get(measurementValue.containerIndex).updateValue(measurementName, value);
        // The metering device changes which calculations apply, so every container recalculates.
        calculateMeasurementAllContainers();
    }

    /**
     * Does nothing unless the edit field has focus; it then hides the edit field and shows the
     * read-only label again.
     */
    public void cleanFocusOnCell(MeasurementValue measurementValue){
        EditText ed_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);

        if(ed_measure.hasFocus()) {
            ed_measure.setVisibility(View.GONE);
            ed_measure.clearFocus();
            tv_measure.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With FIXED it toggles the cell between standard and OEM and disables TSC; otherwise it
     * forces the empty table and enables TSC. TSH is editable unless the table is standard. The
     * container is cast to DiagnosticsRefrigerant, so this cell must belong to one.
     */
    public void onTSHTableTapped(MeasurementValue measurementValue) {
        MeasurementValue meteringDeviceValue = findMeasurement(values, "meteringDevice");
        boolean isFixed = meteringDeviceValue.getValue().equals(getResources().getString(R.string.metering_device_FIXED));

        String value = measurementValue.getValue();
        String raw_value = measurementValue.getRaw_value();

        MeasurementValue tscValue = findMeasurement(values, "tsc");
        if (isFixed) {
            if (value.equals(getResources().getString(R.string.tsh_table_standard))) {
                value = getResources().getString(R.string.tsh_table_OEM);
                raw_value = getResources().getString(R.string.lbl_oem);
            } else if (value.equals(getResources().getString(R.string.tsh_table_OEM))) {
                value = getResources().getString(R.string.tsh_table_standard);
                raw_value = getResources().getString(R.string.lbl_standard);
            }

            tscValue.isEnable = false;
        } else {
            value = getResources().getString(R.string.tsh_table_empty);
            raw_value = getResources().getString(R.string.tsh_table_empty);
            tscValue.isEnable = true;
        }

        String measurementName = measurementValue.getName();
        measurementValue.value = value;
        measurementValue.raw_value = raw_value;


        measurementValue.updateCell();


        MeasurementValue tshValue = findMeasurement(values, "tsh");

        tshValue.isEnable = !value.equals(getResources().getString(R.string.tsh_table_standard));

        /**
         * Clean focus on the TSH cell if it has it, so the edited text does not stay
         * on the cell after the TSH table changes.
         */
        if(tshValue.getCellView() != null) {
            cleanFocusOnCell(tshValue);
        }

        MeasurementContainerAbstract container;
        container = _arrContainers.get(measurementValue.containerIndex);
        DiagnosticsRefrigerant diagnosticsRefrigerant = (DiagnosticsRefrigerant) container;
        container.updateValue(measurementName, value);
        diagnosticsRefrigerant.setMeasurementValueTshEnable(tshValue.isEnable);
        diagnosticsRefrigerant.setMeasurementValueTscEnable(tscValue.isEnable);
    }

    /**
     * Ignored in receiver mode. "DIDCHANGE" refreshes the error message against the current system
     * mode, and "DONE" applies the entry. Live look-in is sent the cell for both actions.
     */
    public void onODDBTapped(MeasurementValue measurementValue, String action) {
        if (isLiveLookInReceiverMode) return;
        MeasurementValue systemMode = findMeasurement(values, "systemMode");
        MeasurementContainerAbstract container;
        container = _arrContainers.get(measurementValue.containerIndex);
        OutdoorDryBulb outdoorDryBulb = (OutdoorDryBulb) container;
        if (action.equals("DIDCHANGE")) {
            outdoorDryBulb.updateErrorMessage(systemMode != null ? systemMode.value : null);
        } else if (action.equals("DONE")) {
            outdoorDryBulb.onDoneAction();
        }
        if (activity.getLiveLookIn()) sendLLIConstantValue(measurementValue);
    }

    /**
     * Ignored in receiver mode. An empty entry shows the initial empty value and stores "-".
     * Otherwise "45." becomes "45.0" and "45" becomes "45.0" on the label. With Celsius units,
     * raw_value is the Fahrenheit conversion with one decimal. The container always gets raw_value
     * before it recalculates.
     */
    public void onTemperatureWaterItemTapped(MeasurementValue measurementValue) {
        if (isLiveLookInReceiverMode) return;
        String measurementName = measurementValue.getName();

        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView txt_measure_level = measurementValue.getCellView().findViewById(R.id.measure_level);
        String value = tv_measure.getText().toString();
        MeasurementContainerAbstract measurements_refrigerant = _arrContainers.get(measurementValue.containerIndex);

        measurementValue.value = value.equals("") ? measurementValue.getInitialEmptyValue() : value;

        measurementValue.raw_value = value.equals("") ? "-" : value;

        if (value.equals("")) {
            value = measurementValue.getInitialEmptyValue();
            txt_measure_level.setTextSize(16);
            txt_measure_level.setPadding(0, 26, 0, 10);
        } else if (value.endsWith(".")){
            value += "0";
        } else if (!value.contains(".")) {
            value += ".0";
        }

        txt_measure_level.setText(value);
        if (Util.isNumeric(value)) {
            txt_measure_level.setTextSize(28);
            txt_measure_level.setPadding(0, 0, 0, 0);
            if (Objects.equals(activity.getUserUnits().get("temperature"), "C")) {
                measurementValue.raw_value = !value.equals("") ? String.format(Locale.US, "%.1f", UnitsConversions.convertTemperatureFromCelsius(Float.parseFloat(value), "F")) : "-";
            }
        }

        if (activity.getLiveLookIn()) sendLLIConstantValue(measurementValue);
        measurements_refrigerant.updateValue(measurementName, measurementValue.getRaw_value());

        TemperatureWater container = (TemperatureWater) measurements_refrigerant;
        container.calculateMeasurements();
    }

    /**
     * Only "DONE" changes anything. When validateMeasurement returns true the typed text becomes
     * value, raw_value and label and is passed to onDoneAction. Otherwise only value is set to the
     * enter label, with no cell redraw or container update.
     */
    private void onMeasurementCalibratedTapped(MeasurementValue measurementValue, String action) {
        if (activity.reportType != null && activity.getReportType().equals("live-look-in")) return;

        String measurementName = measurementValue.getName();

        TextView ed_measure = measurementValue.getCellView().findViewById(R.id.ed_measure_level);
        TextView tv_measure = measurementValue.getCellView().findViewById(R.id.measure_level);
        String value = ed_measure.getText().toString();

        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);

        MeasurementsRefrigerant measurements_refrigerant = (MeasurementsRefrigerant) container;

        boolean hasError = measurements_refrigerant.validateMeasurement(value, action, measurementValue.getInitialEmptyValue(), measurementName);

        if (action.equals("DONE")) {
            if (hasError) {
                measurementValue.value = value;
                measurementValue.raw_value = value;
                tv_measure.setText(value);
                measurements_refrigerant.onDoneAction(measurementName, value);

            } else {
                measurementValue.value = getResources().getString(R.string.lbl_enter);
            }
        }
    }

    /**
     * Seeds the recently used list with the non-empty default labels; getStoredRefrigerantTypes
     * may replace it afterwards.
     */
    public void setRecentlyUsedRefrigerantTypes() {
        String[] refrigerantTypesString = MeasurementCalculations.getDefaultRefrigerantTypes();
        List<String> refrigerantArray = Arrays.asList(refrigerantTypesString);
        recentRefrigerantsList = new ArrayList();

        // Store valid refrigerants in the list
        for (int i = 0; i < refrigerantArray.size(); i++) {
            if (refrigerantArray.get(i) != null && !refrigerantArray.get(i).isEmpty()) {
                recentRefrigerantsList.add(refrigerantTypesString[i]);
            }
        }
    }

    /**
     * Opens the refrigerant picker, unless the cell is fed by a legacy SMAN or the fragment is in
     * receiver mode. The full list keeps non-empty labels sorted with Util.comparator; the recent
     * list is shown in its own grid. Both adapters share the dialog and cell and call back into
     * updateRefrigerantValueOnClick.
     */
    public void onRefrigerantTypeTapped(MeasurementValue measurementValue) {
        if (measurementValue.legacyTool != null) {
            if (measurementValue.legacyTool.getDeviceType().equals("SMAN")) return;
        }

        if (isLiveLookInReceiverMode) return;
        AlertDialog.Builder refrigerantTypeDialog = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsRefrigerantDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.refrigerant_type_container, null);
        TextView title = dialogView.findViewById(R.id.title);
        LinearLayout recentlyUsedContainer = dialogView.findViewById(R.id.recently_used_container);

        Toolbar toolbar = dialogView.findViewById(R.id.toolbar);
        title.setText(R.string.refrigerant_types_title);

        refrigerantRecyclerView = dialogView.findViewById(R.id.recycler_view_refrigerant_type);
        GridLayoutManager refrigerantLayout = new GridLayoutManager(getActivity(), 3);
        refrigerantRecyclerView.setLayoutManager(refrigerantLayout);

        refrigerantRecentlyUsedRecyclerView = dialogView.findViewById(R.id.recycler_view_recently_used_refrigerants);
        GridLayoutManager refrigerantRecentlyUsedLayout = new GridLayoutManager(getActivity(), 3);
        refrigerantRecentlyUsedRecyclerView.setLayoutManager(refrigerantRecentlyUsedLayout);

        recentlyUsedContainer.setVisibility(View.VISIBLE);

        String[] refrigerantTypesString = MeasurementCalculations.getRefrigerantTypes();
        List<String> refrigerantArray = Arrays.asList(refrigerantTypesString);
        List<String> values = new ArrayList<>();

        // Store valid refrigerants in the list
        for (int i = 0; i < refrigerantArray.size(); i++) {
            if (refrigerantArray.get(i) != null && !refrigerantArray.get(i).isEmpty()) {
                values.add(refrigerantTypesString[i]);
            }
        }

        Collections.sort(values, Util.comparator);

        refrigerantTypeDialog.setView(dialogView);
        refrigerantDialog = refrigerantTypeDialog.create();
        refrigerantDialog.setCanceledOnTouchOutside(true);
        // Each way of closing without a choice (touch outside, back key, toolbar navigation)
        // re-enables the cell that was disabled when the tap arrived.
        refrigerantDialog.setOnCancelListener(d -> measurementValue.getCellView().setEnabled(true));

        refrigerantAdapter = new RefrigerantTypeCellAdapter(values, refrigerantDialog, measurementValue, this, recentRefrigerantsList);
        refrigerantRecyclerView.setAdapter(refrigerantAdapter);
        refrigerantRecentlyUsedAdapter = new RefrigerantTypeCellAdapter(recentRefrigerantsList, refrigerantDialog, measurementValue, this);
        refrigerantRecentlyUsedAdapter.setRecentlyUsedContainer(true);

        refrigerantRecentlyUsedRecyclerView.setAdapter(refrigerantRecentlyUsedAdapter);

        toolbar.setNavigationOnClickListener(view -> {
            measurementValue.getCellView().setEnabled(true);
            refrigerantDialog.dismiss();
        });

        refrigerantDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                measurementValue.getCellView().setEnabled(true);
                refrigerantDialog.dismiss();
                return true;
            } else {
                return false;
            }
        });

        refrigerantDialog.show();
    }

    /**
     * Applies a picked label to the rt cell of the tapped cell's container. raw_value becomes the
     * label's index in RefrigerantsList, for example "1" for the second label, or "-1" for a label
     * not in the list. The container is updated twice: by updateCalculationMeasurement and then
     * with the index.
     */
    public void updateRefrigerantValueOnClick(String refrigerantType, Dialog refrigerantDialog, MeasurementValue measurementValue) {
        Integer refrigerantIndex = RefrigerantsList.indexOf(refrigerantType);
        String RT_KEY = "rt";
        Map<String, MeasurementValue> tmpMeasurementValues = values.get(measurementValue.getContainerIndex()).getValues();

        MeasurementValue refrigerantTypeMeasurementValue = tmpMeasurementValues.get(RT_KEY);
        if (refrigerantTypeMeasurementValue == null) return;

        MeasurementContainerAbstract container = _arrContainers.get(measurementValue.containerIndex);

        refrigerantTypeMeasurementValue.value = refrigerantType;
        refrigerantTypeMeasurementValue.raw_value = String.valueOf(refrigerantIndex);

        updateCalculationMeasurement(refrigerantTypeMeasurementValue);
        refrigerantTypeMeasurementValue.updateCell();
        refrigerantTypeMeasurementValue.getCellView().setEnabled(true);

        container.updateValue(RT_KEY, refrigerantTypeMeasurementValue.raw_value != null && !refrigerantTypeMeasurementValue.raw_value.equals("") ? refrigerantTypeMeasurementValue.raw_value : refrigerantType);
        // Live look-in gets every refrigerant container's rt label together, not just this one.
        if (activity.getLiveLookIn()) sendRefrigerantTypeValue();
        refrigerantDialog.dismiss();
    }

    /**
     * Applies a value computed by a container. With no matching cell or an empty value, only the
     * diagnostics texts "dcu" and "dah" are handled, each holding one string resource name or
     * comma-separated names. Otherwise the value is written only to cells not fed by a tool or fed
     * by a SIK SMAN; pressure differential "delta" is written regardless of the tool.
     */
    public void onUpdateCalculatedValue(String measurementName, String measurementValue, String displayValue, Integer containerIndex) {

        Map<String, MeasurementValue> tmpMeasurementValues = values.get(containerIndex).getValues();
        String containerType = values.get(containerIndex).getType();
        MeasurementValue measurementItem = tmpMeasurementValues.get(measurementName);

        if (measurementItem == null || measurementValue.equals("")) {
            if (measurementName.equals("dcu") && !measurementValue.equals("")) {
                Resources res = context.getResources();
                int errorHeaderID = res.getIdentifier(measurementValue, "string", context.getPackageName());

                Boolean hasError = false;
                String errorHeaderTranslated = "";

                if (hasRefrigerantSideError) {
                    hasError = true;
                    errorHeaderTranslated = getDiagnosticFormatted(measurementValue);

                    // Example: "msg_a,msg_b" with an active error shows the first two translated
                    // texts on separate lines. The default-locale copy joins every part, each
                    // followed by a space.
                    String[] errorHeaderIDSplitted = measurementValue.split(",");

                    if (errorHeaderIDSplitted.length > 1) {
                        refrigerantSideDefaultMessage = "";
                        for (String errMsg : errorHeaderIDSplitted) {
                            int msgID = res.getIdentifier(errMsg, "string", context.getPackageName());
                            refrigerantSideDefaultMessage += getDefaultStringLocale(msgID) + " ";
                        }
                    } else {
                        refrigerantSideDefaultMessage = getDefaultStringLocale(errorHeaderID);
                    }

                } else {
                    refrigerantSideDefaultMessage = getDefaultStringLocale(errorHeaderID);
                    errorHeaderTranslated = context.getResources().getString(errorHeaderID);

                }

                if (activity.diagnosticsRefrigerantContainer != null) {
                    activity.diagnosticsRefrigerantContainer.loadDiagnosticsRefrigerant(hasError, errorHeaderTranslated);
                }

            } else if (measurementName.equals("dah") && !measurementValue.equals("")) {
                Boolean hasError = false;

                Resources res = context.getResources();
                int errorHeaderID = res.getIdentifier(measurementValue, "string", context.getPackageName());

                String errorHeaderTranslated = "";
                if (hasAirSideError) {
                    hasError = true;
                    errorHeaderTranslated = getDiagnosticFormatted(measurementValue);

                    String[] errorHeaderIDSplitted = measurementValue.split(",");
                    if (errorHeaderIDSplitted.length > 1) {
                        airSideDefaultMessage = "";
                        for (String errMsg : errorHeaderIDSplitted) {
                            int msgID = res.getIdentifier(errMsg, "string", context.getPackageName());
                            airSideDefaultMessage += getDefaultStringLocale(msgID) + " ";
                        }
                    } else {
                        airSideDefaultMessage = getDefaultStringLocale(errorHeaderID);
                    }

                } else {
                    errorHeaderTranslated = context.getResources().getString(errorHeaderID);
                    airSideDefaultMessage = getDefaultStringLocale(errorHeaderID);
                }
                if (activity.diagnosticsAirContainer != null) {
                    activity.diagnosticsAirContainer.loadDiagnosticsAir(hasError, errorHeaderTranslated);
                }

            }

            return;
        }

        MeasurementContainerAbstract container = _arrContainers.get(measurementItem.containerIndex);

        if ((measurementItem.tool == null && measurementItem.legacyTool == null) || measurementItem.tool instanceof SIKSMAN) {
            measurementItem.raw_value = measurementValue;

            // raw_value keeps the computed value; the display value is converted to the user's
            // units when they differ.
            if (activity.hasDifferentUnits && Util.isNumeric(measurementValue)) {
                measurementValue = activity.calculations.convertUnitsCalculatedValue(measurementName, measurementValue, containerType, container.getCalculations_ValuesRangeChecked());
            }

            measurementItem.value = displayValue != null ? displayValue : measurementValue;
            // A capacity of "-" keeps the previous preview, and a non-numeric capacity shows "--"
            // in the dedicated preview.
            if (!measurementName.equals("capacity") || !measurementValue.equals("-")) {
             measurementItem.valueInPreview = measurementValue;
            }
            measurementItem.updateCell();

            if (measurementName.equals("capacity")) {
                String valueToDisplay = Util.isNumeric(measurementValue) ? (measurementValue) : "--";
                measurementItem.setValueInPreviewForCapacity(valueToDisplay);
            }
        }
        else if (container instanceof PressureDifferential && measurementName.equals("delta")) {
            measurementItem.raw_value = measurementValue;
            measurementItem.value = displayValue != null ? displayValue : measurementValue;
            measurementItem.updateCell();
        }
    }

    /**
     * Translates a diagnostic resource name. For comma-separated names only the first two are
     * translated and joined with a newline; further parts are dropped.
     */
    private String getDiagnosticFormatted(String message) {
        Resources res = context.getResources();
        int errorHeaderID = res.getIdentifier(message, "string", context.getPackageName());
        String errorHeaderTranslated;
        String[] errorHeaderIDSplitted = message.split(",");
        if (errorHeaderIDSplitted.length > 1) {
            int errorHeader1ID = res.getIdentifier(errorHeaderIDSplitted[0], "string", context.getPackageName());
            int errorHeader2ID = res.getIdentifier(errorHeaderIDSplitted[1], "string", context.getPackageName());
            errorHeaderTranslated = context.getResources().getString(errorHeader1ID) + "\n" + context.getResources().getString(errorHeader2ID);
        } else {
            errorHeaderTranslated = context.getResources().getString(errorHeaderID);
        }
        return errorHeaderTranslated;
    }

    /**
     * Routes one legacy tool reading into cells. toolMeasurements maps a group name to JSON keys
     * and cell names. Once a "refrigerant" group is met, isAirSide stays false for the groups that
     * follow, so the map's iteration order decides the side. Each matching cell in each container
     * is checked against selection and lock rules, written, and the container recalculates at the
     * end.
     */
    public void onUpdateMeasurementValueLegacy(Device tool, Map<String, Map> toolMeasurements, Boolean isSMAN4, String containerIndexesFromJS) {
        try {
            String rawData = tool.getJSONData();
            JSONObject data = new JSONObject(rawData);

            Boolean isAirSide = true;

            Iterator<Map.Entry<String, Map>> iter = toolMeasurements.entrySet().iterator();
            List<Integer> containerIndexList = new ArrayList<>();
            List<Integer> containerIndexesFromJSList = new ArrayList<>();

            // In receiver mode only the container indexes listed by JS are updated; a non-numeric
            // entry throws NumberFormatException.
            if (isLiveLookInReceiverMode && containerIndexesFromJS != null) {
                String[] indexes = containerIndexesFromJS.split(",");
                for (int index = 0; index < indexes.length; index++) {
                    containerIndexesFromJSList.add(Integer.valueOf(indexes[index]));
                }
            }

            while (iter.hasNext()) {
                Map.Entry<String, Map> entry = iter.next();

                if (entry.getKey().toString().equals("refrigerant")) {
                    isAirSide = false;
                }
                Map<String, String> mapData = toolMeasurements.get(entry.getKey().toString());
                for (Map.Entry<String, String> dataMap : mapData.entrySet()) {
                    String key = dataMap.getKey().toString();
                    String measurementName = mapData.get(key);
                    String measurementValue = data.getString(key);

                    for (int i = 0; i < values.size(); ++i) {
                        if (isLiveLookInReceiverMode && !containerIndexesFromJSList.contains(i)) continue;
                        Map<String, MeasurementValue> tmpMeasurementValues = values.get(i).getValues();
                        MeasurementValue item = tmpMeasurementValues.get(measurementName);

                        if (item == null) continue;

                        // A cell already bound to a different tool ("serial-deviceType") ignores
                        // this tool.
                        if (item.getPrevSelection() != null && !item.getPrevSelection().equals(getPrevSelectionFormat(tool)))
                            continue;

                        MeasurementContainerAbstract container = _arrContainers.get(item.containerIndex);

                        // Cells locked to SIK SMAN or to probes refuse legacy readings.
                        if (item.getLockToTool() == Constants.LOCK_SIK_SMAN || item.getLockToTool() == Constants.LOCK_PROBES) {
                            continue;
                        }

                        if (measurementName.equals("oddb") && !isOddbLive) continue;

                        if (container instanceof MeasurementsRefrigerant) {
                            MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                            // The first legacy reading on an unlocked refrigerant cell locks the
                            // whole container to the legacy SMAN; dis_pre is excluded.
                            if (item.getLockToTool() == Constants.LOCK_NONE && !item.name.equals("dis_pre")) {
                                tmpContainer.lockCellToTool(Constants.LOCK_LEGACY_SMAN);
                            }
                        }

                        if (!item.canBeUpdatedByTool(tool, isLiveLookInReceiverMode)) continue;

                        if (activity.getLiveLookIn() && !containerIndexList.contains(item.containerIndex)) {
                            containerIndexList.add(item.containerIndex);
                        }

                        if (container instanceof MeasurementsRefrigerant) {
                            MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                            tmpContainer.setIsSMAN4(isSMAN4);
                            tmpContainer.setSMAN6v1(false);
                        }

                        boolean isNumeric = Util.isNumeric(measurementValue);
                        // Legacy refrigerant type numbers count from 1 and are shifted to the
                        // 0-based RefrigerantsList index. Example: "3" becomes "2" before
                        // formatting, and the label shown is RefrigerantsList.get(2) when the
                        // index is in range.
                        String itemValue = isNumeric ? FPUtils.formatDecimals(Float.parseFloat(measurementName.equals("rt") ? String.format(Locale.US, "%d", Integer.valueOf(measurementValue) - 1) : measurementValue), item.getDecimalFormat()) : measurementValue;
                        item.raw_value = itemValue;

                        if (isNumeric) {
                            container.updateValue(measurementName, itemValue);

                            if (measurementName.equals("rt")) {
                                int refrigerantID = Double.valueOf(itemValue).intValue();
                                if (refrigerantID >= 0 && refrigerantID <= RefrigerantsList.size() -1) {
                                    itemValue = RefrigerantsList.get(refrigerantID);
                                }
                            }
                        }

                        if (activity.hasDifferentUnits) {
                            item.raw_value = itemValue;
                            itemValue = container.convertUnitsValue(measurementName, itemValue);
                        }

                        item.isAirSide = isAirSide;

                        // An asc reading also pushes the current TSC value into the container.
                        if (measurementName.equals("asc") && findMeasurement(values, "tsc") != null)
                            container.updateValue("tsc", findMeasurement(values, "tsc").value);

                        itemValue = activity.calculations.validateValuesLimits(measurementName, itemValue);
                        item.updateWithValue(itemValue, tool, isLiveLookInReceiverMode);

                        if (measurementName.equals("oddb") && !isOddbLive) item.updateSerialNumber("");

                        item.setToolIndex(SIKToolsManager.getIndexFromLegacyToolStaticFunction(tool, measurementName));
                        // Binding the cell to this tool means later readings from any other tool
                        // skip it.
                        item.setPrevSelection(getPrevSelectionFormat(tool));

                        if (isReport) {
                            calculateMeasurementAllContainers();
                        }
                    }

                }
            }

            // Only the containers actually updated are sent with the raw data; when none were,
            // nothing is sent.
            if (activity.getLiveLookIn()) {
                String containerIndexesConverted = convertToStringContainerListLLI(containerIndexList);
                if (!containerIndexesConverted.equals("")) prepareSendValuesLiveLookInLegacyTool(tool, rawData, containerIndexesConverted);
            }

            calculateMeasurementAllContainers();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes one SIK tool reading into cells, following the legacy path with SIK lock rules,
     * return/supply name selection, barometer adjustment and out-of-range ("OL") handling. Any
     * exception, including a missing JSON key, aborts the rest of the reading and is only printed.
     */
    public void updateMeasurementValueSikTool(SIKTool sikTool, Boolean isLegacy, Map<String, Map> toolMeasurements, String containerIndexesFromJS) {
        try {

            String rawData = sikTool.getJSONData();
            JSONObject data = new JSONObject(rawData);

            // The "returnSupply" flag is inverted on entering the refrigerant group. Example:
            // "true" maps air readings to index 1 of each name pair and refrigerant readings to
            // index 0; legacy mappings always use index 0.
            boolean isReturnSupply = !data.getString("returnSupply").equals("true") ? false : true;
            Boolean isAirSide = true;
            List<Integer> containerIndexList = new ArrayList<>();
            List<Integer> containerIndexesFromJSList = new ArrayList<>();

            if (isLiveLookInReceiverMode && containerIndexesFromJS != null) {
                String[] indexes = containerIndexesFromJS.split(",");
                for (int index = 0; index < indexes.length; index++) {
                    containerIndexesFromJSList.add(Integer.valueOf(indexes[index]));
                }
            }

            for (Map.Entry<String, Map> entry : toolMeasurements.entrySet()) {
                Map<String, String[]> mapData = toolMeasurements.get(entry.getKey().toString());
                if (entry.getKey().toString().equals("refrigerant")) {
                    isAirSide = false;
                    isReturnSupply = !isReturnSupply;
                }

                for (Map.Entry<String, String[]> dataMap : mapData.entrySet()) {
                    String key = dataMap.getKey().toString();
                    String measurementValue;
                    // The "db_oddb" entry reads the tool's "db" value, so one dry bulb reading can
                    // also feed oddb.
                    if (key.equals("db_oddb")) {
                        measurementValue = data.getString("db");
                    } else {
                        measurementValue = data.getString(key);
                    }
                    String measurementName = isLegacy ? ((String[]) mapData.get(key))[0] : ((String[]) mapData.get(key))[isReturnSupply ? 1 : 0];
                    boolean isNumeric = Util.isNumeric(measurementValue);

                    for (int i = 0; i < values.size(); ++i) {
                        if (isLiveLookInReceiverMode && !containerIndexesFromJSList.contains(i)) continue;
                        Map<String, MeasurementValue> tmpMeasurementValues = values.get(i).getValues();
                        MeasurementValue item = tmpMeasurementValues.get(measurementName);

                        if (item == null) continue;

                        MeasurementContainerAbstract container = _arrContainers.get(item.containerIndex);

                        if (item.getPrevSelection() != null && !item.getPrevSelection().equals(getPrevSelectionFormat(sikTool)))
                            continue;

                        // Refrigerant and pressure differential cells refuse the reading when
                        // locked to a legacy SMAN, locked to SIK SMAN while this tool is not a
                        // SMAN type, or locked to probes while it is one.
                        if (container instanceof MeasurementsRefrigerant || container instanceof PressureDifferential) {
                            if (item.getLockToTool() == Constants.LOCK_LEGACY_SMAN || 
                                item.getLockToTool() == Constants.LOCK_SIK_SMAN && !SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType()) || 
                                item.getLockToTool() == Constants.LOCK_PROBES && SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType())) {
                                    continue;
                            }
                            
                            if (container instanceof MeasurementsRefrigerant) {
                                MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                                // The first SIK reading on an unlocked refrigerant cell (not
                                // dis_pre) locks the container to SIK SMAN or probes by tool type
                                // and records whether the tool is SMAN6v1.
                                if (item.getLockToTool() == Constants.LOCK_NONE && !item.name.equals("dis_pre")) {
                                    tmpContainer.lockCellToTool(SIKToolsManager.getSMANTypes().contains(sikTool.getDeviceType()) ? Constants.LOCK_SIK_SMAN : Constants.LOCK_PROBES);
                                    tmpContainer.setSMAN6v1(isSMAN6v1(sikTool));
                                }
                            }
                            
                        }

                        if (!item.canBeUpdatedByTool(sikTool, isLiveLookInReceiverMode)) continue;

                        if (container instanceof MeasurementsRefrigerant) {
                            MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                            if (item.getName().equals("slp") && item.getLockToTool() == Constants.LOCK_SIK_SMAN) {
                                tmpContainer.setIsSMAN4(false);
                                tmpContainer.setSMAN6v1(isSMAN6v1(sikTool));
                            }
                        }

                        if (activity.getLiveLookIn() && !containerIndexList.contains(item.containerIndex) && !item.name.equals("dis_pre")) {
                            containerIndexList.add(item.containerIndex);
                        }

                        String itemValue = isNumeric ? measurementName.equals("rt") ? String.format("%d", Integer.valueOf(measurementValue)) : FPUtils.formatDecimals(Float.parseFloat(measurementValue), item.getDecimalFormat()) : measurementValue;

                        // For p1 and p2 the unformatted JSON string replaces the formatted value
                        // unless it contains "OL".
                        if (isNumeric && ("p1".equalsIgnoreCase(measurementName) || "p2".equalsIgnoreCase(measurementName)) && !measurementValue.contains("OL")) {
                            itemValue = data.getString(key);
                        }

                        // Skip the refrigerant type when pressures come from BG probes and temperatures from BF probes
                        if (measurementName.equals("rt")) {
                            MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
                            MeasurementValue slpMeasurement = tmpContainer.getMeasurementValueSlp();
                            MeasurementValue llpMeasurement = tmpContainer.getMeasurementValueLlp();
                            MeasurementValue sltMeasurement = tmpContainer.getMeasurementValueSlt();
                            MeasurementValue lltMeasurement = tmpContainer.getMeasurementValueLlt();
                            // All four pressure and temperature cells fed by BG pressure and BF
                            // temperature probes means the refrigerant type is entered by hand, so
                            // the tool's rt is skipped.
                            if (slpMeasurement.tool != null
                                    && slpMeasurement.tool.getDeviceType().equals("BG")
                                    && llpMeasurement.tool != null
                                    && llpMeasurement.tool.getDeviceType().equals("BG")
                                    && sltMeasurement.tool != null
                                    && sltMeasurement.tool.getDeviceType().equals("BF")
                                    && lltMeasurement.tool != null
                                    && lltMeasurement.tool.getDeviceType().equals("BF")) {
                                continue;
                            }
                        }

                        item.isAirSide = isAirSide;
                        Integer toolIndex = 0;

                        // Receiver mode takes the index sent with the tool; local mode looks it up
                        // in SIKToolsManager.
                        if (isLiveLookInReceiverMode) {
                            toolIndex = sikTool.getIndex();
                        } else {
                            toolIndex = SIKToolsManager.getIndexFromToolStaticFunction(sikTool);
                        }

                        // Non-dis_pre cells always pass. dis_pre passes only when its
                        // prevSelection is set and equals this tool's, so discharge pressure
                        // follows a tool only after it was explicitly selected.
                        if (!item.name.equals("dis_pre") || item.getPrevSelection() != null && (item.getPrevSelection() == null || item.getPrevSelection().equals(getPrevSelectionFormat(sikTool)))) {
                            item.setToolIndex(toolIndex);
                            // oddb is skipped when not tool-fed, and always in receiver mode, even
                            // though the cell's tool index was already set.
                            if (measurementName.equals("oddb") && (!isOddbLive || isLiveLookInReceiverMode)) continue;

                            item.raw_value = itemValue;
                            // "OL" (out of range) readings push "-1" to the container and are
                            // shown as they are; other readings are converted when units differ.
                            if (activity.hasDifferentUnits && !itemValue.contains("OL")) {
                                itemValue = container.convertUnitsValue(measurementName, itemValue);
                            } else if (itemValue.contains("OL")) {
                                container.updateValue(measurementName, "-1");
                            }

                            // Numeric refrigerant types become labels. SMAN6v1 tools use their own
                            // label table, falling back to RefrigerantsList when that table has no
                            // label.
                            if (measurementName.equals("rt") && Integer.parseInt(itemValue) > -1) {
                                if (((MeasurementsRefrigerant) container).isSMAN6v1()) {
                                    int refrigerantIndex = Integer.parseInt(itemValue);
                                    itemValue = MeasurementCalculations.getRefrigerantLabelsForSMAN6v1(Integer.parseInt(itemValue));
                                    if (itemValue.equals("")) {
                                        itemValue = RefrigerantsList.get(refrigerantIndex);
                                    }
                                } else {
                                    itemValue = RefrigerantsList.get(Integer.parseInt(itemValue));
                                }

                                item.value = itemValue;
                            }

                            item.updateWithValue(itemValue, sikTool, isLiveLookInReceiverMode);
                            // Pressures are stored with the barometer value added, unless the sensor is out of range
                            if(("llp".equalsIgnoreCase(measurementName) || "slp".equalsIgnoreCase(measurementName)) && !itemValue.contains("OL")) {
                                double barometerValue = data.getDouble("barometer");
                                double convertedValue = data.getDouble(key) + barometerValue;
                                if (isNumeric) {
                                    container.updateValue(measurementName, FPUtils.formatDecimals(convertedValue, item.getDecimalFormat()));
                                    container.updateValue("barometer", FPUtils.formatDecimals(barometerValue, item.getDecimalFormat()));
                                }
                            } else {
                                if (isNumeric)
                                    container.updateValue(measurementName, item.raw_value);
                            }

                            item.setPrevSelection(getPrevSelectionFormat(sikTool));

                            if (isReport) {
                                calculateMeasurementAllContainers();
                            }
                        }
                    }
                }
            }

            // Recalculation comes before the live look-in send, so calculated cells are current
            // when the remote side is notified.
            calculateMeasurementAllContainers();

            if (activity.getLiveLookIn()) {
                String containerIndexesConverted = convertToStringContainerListLLI(containerIndexList);
                if (!containerIndexesConverted.equals("")) prepareSendValuesLiveLookInSikTools(sikTool, rawData, containerIndexesConverted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for device types CO or CP reporting firmware version 1.02.
     */
    public boolean isSMAN6v1(SIKTool sikTool) {
        return (sikTool.getDeviceType().equals("CO") || sikTool.getDeviceType().equals("CP")) && sikTool.getFirmwareVersion() == 1.02F;
    }

    /**
     * A "measurements_air" type sets the air error flag; any other type sets the refrigerant flag.
     * Cell colors in the container are reset, then cells named in the calculator's range errors
     * are marked red, but only when their value is numeric.
     */
    public void onEventErrorMessageHandler(boolean hasError, String containerType, int containerIndex) {


        if (containerType.equals("measurements_air")) {
            this.hasAirSideError = hasError;
        } else {
            this.hasRefrigerantSideError = hasError;
        }

        List<String> list = new ArrayList<>();
        list.add("airflow");
        list.add("systemMode");
        list.add("tsh");
        list.add("tsc");
        list.add("tshTable");
        list.add("meteringDevice");
        list.add("oddb");
        list.add("dis_pre");
        // Constant cells and rt keep their own colors; oddb is reset to blue; every other cell
        // goes back to black.
        for (MeasurementValue measurementValue : this.values.get(containerIndex).getValues().values()) {
            if (!list.contains(measurementValue.name) && !measurementValue.name.equals("rt")) {
                measurementValue.setLabelColor(Color.BLACK);
                measurementValue.updateMeasurementLevelColor();
            } else {
                if (measurementValue.name.equals("oddb")) {
                    measurementValue.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
                    measurementValue.updateMeasurementLevelColor();
                }
            }
        }

        if( activity.calculations.measurementWithRangeError.size() > 0) {
            Iterator it = activity.calculations.measurementWithRangeError.entrySet().iterator();

            // Error styling is cleared on every cell first, so a cell no longer listed loses its
            // red style.
            Map<String, MeasurementValue> mapValues = this.values.get(containerIndex).getValues();
            for(MeasurementValue item : mapValues.values()) {
                item.setHasErrorStyle(false);
            }

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                List<String> values = (ArrayList<String>) pair.getValue();

                for (MeasurementValue measurementValue : mapValues.values()) {
                    if(values.contains(measurementValue.name)) {
                        if (Util.isValueNumeric(measurementValue.value)) {
                            measurementValue.setLabelColor(context.getResources().getColor(R.color.red));
                            measurementValue.setHasErrorStyle(true);
                            measurementValue.updateMeasurementLevelColor();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds values from _arrContainers, one entry per container in the same order, keyed by
     * cell name. Capacity, measurements air and diagnostics air cells are air side; all others are
     * not. Container types not handled here add no entry.
     */
    public void joinAirAndRefrigerantSideMeasurementValues() {
        values.clear();
        Boolean isAirSide = false;
        MeasurementContainerAbstract container;
        for (int i = 0; i < _arrContainers.size(); i++) {
            container = _arrContainers.get(i);

            if (_arrContainers.get(i) instanceof Capacity) {
                Map<String, MeasurementValue> tmp_values = new HashMap<>();
                Capacity array = (Capacity) _arrContainers.get(i);
                for (MeasurementValue measurement : array.getMeasurementValues()) {
                    measurement.isAirSide = true;

                    tmp_values.put(measurement.name, measurement);

                    // The container is given its current system mode as it is indexed.
                    if (measurement.name.equals("systemMode")) {
                        container.updateValue(measurement.name, measurement.value);
                    }
                }

                values.add(new MeasurementContainerValues("capacity", tmp_values));
            } else if (_arrContainers.get(i) instanceof MeasurementsAir) {
                Map<String, MeasurementValue> tmp_values = new HashMap<>();
                MeasurementsAir array = (MeasurementsAir) _arrContainers.get(i);
                for (MeasurementValue measurement : array.getReturnAirValues()) {
                    measurement.isAirSide = true;

                    tmp_values.put(measurement.name, measurement);

                    if (measurement.name.equals("systemMode")) {
                        container.updateValue(measurement.name, measurement.value);
                    }
                }

                for (MeasurementValue measurement : array.getSupplyAirValues()) {
                    measurement.isAirSide = true;

                    tmp_values.put(measurement.name, measurement);

                    if (measurement.name.equals("systemMode")) {
                        container.updateValue(measurement.name, measurement.value);
                    }
                }

                for (MeasurementValue measurement : array.getDeltaValues()) {
                    measurement.isAirSide = true;
                    tmp_values.put(measurement.name, measurement);
                }

                values.add(new MeasurementContainerValues("measurements_air", tmp_values));
            } else if (_arrContainers.get(i) instanceof DiagnosticsAir) {
                Map<String, MeasurementValue> tmp_values = new HashMap<>();
                DiagnosticsAir array = (DiagnosticsAir) _arrContainers.get(i);
                // The activity keeps a reference to the diagnostics container for later
                // diagnostics text; with several of the same type, the last one wins.
                activity.diagnosticsAirContainer = array;

                for (MeasurementValue measurement : array.getMeasurementValues()) {
                    measurement.isAirSide = true;
                    tmp_values.put(measurement.name, measurement);

                    if (measurement.name.equals("systemMode")) {
                        container.updateValue(measurement.name, measurement.value);
                    }
                }

                values.add(new MeasurementContainerValues("diagnostics_air", tmp_values));
            } else {
                // For refrigerant-side containers, metering device, TSC and TSH are pushed into
                // the container as they are indexed.
                String[] diagnosticsRefrigerantArray = { "meteringDevice", "tsc", "tsh" };

                if (_arrContainers.get(i) instanceof MeasurementsRefrigerant) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    MeasurementsRefrigerant array = (MeasurementsRefrigerant) _arrContainers.get(i);
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;

                        tmp_values.put(measurement.name, measurement);

                        if (Arrays.asList(diagnosticsRefrigerantArray).contains(measurement.name)) {
                            container.updateValue(measurement.name, measurement.value);
                        }
                    }

                    values.add(new MeasurementContainerValues("measurements_refrigerant", tmp_values));

                } else if (_arrContainers.get(i) instanceof DiagnosticsRefrigerant) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    DiagnosticsRefrigerant array = (DiagnosticsRefrigerant) _arrContainers.get(i);
                    activity.diagnosticsRefrigerantContainer = array;
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;

                        tmp_values.put(measurement.name, measurement);

                        if (Arrays.asList(diagnosticsRefrigerantArray).contains(measurement.name)) {
                            container.updateValue(measurement.name, measurement.value);
                        }
                    }

                    values.add(new MeasurementContainerValues("diagnostics_refrigerant", tmp_values));
                } else if (_arrContainers.get(i) instanceof OutdoorDryBulb) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    OutdoorDryBulb array = (OutdoorDryBulb) _arrContainers.get(i);
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;
                        tmp_values.put(measurement.name, measurement);

                        if (Arrays.asList(diagnosticsRefrigerantArray).contains(measurement.name)) {
                            container.updateValue(measurement.name, measurement.value);
                        }
                    }

                    values.add(new MeasurementContainerValues("outdoor_dry_bulb", tmp_values));
                } else if (_arrContainers.get(i) instanceof PressureDifferential) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    PressureDifferential array = (PressureDifferential) _arrContainers.get(i);
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;

                        tmp_values.put(measurement.name, measurement);
                    }

                    values.add(new MeasurementContainerValues("pressure_differential", tmp_values));
                } else if (_arrContainers.get(i) instanceof TemperatureWater) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    TemperatureWater array = (TemperatureWater) _arrContainers.get(i);
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;

                        tmp_values.put(measurement.name, measurement);
                    }

                    values.add(new MeasurementContainerValues("temperature_water", tmp_values));
                } else if (_arrContainers.get(i) instanceof Manometer) {
                    Map<String, MeasurementValue> tmp_values = new HashMap<>();
                    Manometer array = (Manometer) _arrContainers.get(i);
                    for (MeasurementValue measurement : array.getMeasurementValues()) {
                        measurement.isAirSide = isAirSide;

                        tmp_values.put(measurement.name, measurement);
                    }

                    values.add(new MeasurementContainerValues("manometer", tmp_values));
                }

            }
        }
    }

    /**
     * Always enables oddb. In a refrigerant container, rt is editable only when rt has no tool of
     * either kind and some refrigerant-side cell has a SIK tool. rt mirrors the llp hold state,
     * and its color is updated only when it is not held.
     */
    public void enableDisableManualMeasurementInput(int id) {
        MeasurementValue oddb = findMeasurement(values, "oddb");
        if (oddb != null) {
            oddb.isEnable = true;
        }

        MeasurementValue rt;
        MeasurementContainerAbstract container = _arrContainers.get(id);
        if (container instanceof MeasurementsRefrigerant) {
            MeasurementsRefrigerant tmpContainer = (MeasurementsRefrigerant) container;
            rt = tmpContainer.getMeasurementValueRt();
            Boolean isEnable = false;

            if (rt.tool != null) {
                isEnable = false;
            } else if (rt.legacyTool != null) {
                isEnable = false;
            } else {
                isEnable = isUsingTools(container);
            }

            rt.isEnable = isEnable;

            checkIfRefrigerantTypeIsHold(tmpContainer);

            if (!rt.isHold) {
                rt.setLabelColor(isEnable ? context.getResources().getColor(R.color.live_measurements_blue_cell) : Color.BLACK);
                rt.updateLabelColor();
            }
        }
    }


    /**
     * The refrigerant type holds together with the liquid line pressure cell.
     */
    public void checkIfRefrigerantTypeIsHold(MeasurementsRefrigerant container) {
        MeasurementValue refrigerantMeasurement = container.getMeasurementValueRt();
        refrigerantMeasurement.setHold(container.getMeasurementValueLlp().isHold);
        refrigerantMeasurement.onHoldStyles();
    }

    /**
     * True when any non-air cell of the container has a SIK tool; legacy tools are not counted.
     */
    private Boolean isUsingTools(MeasurementContainerAbstract container) {
        Boolean isConnectedTool = false;
        List<MeasurementValue> array = container.getMeasurementValues();

        for (MeasurementValue measurement : array) {
            if (!measurement.isAirSide && measurement.tool != null) {
                isConnectedTool = true;
            }
        }

        return isConnectedTool;
    }

    /**
     * Returns the first refrigerant measurement container in display order, or null when there is
     * none.
     */
    public MeasurementsRefrigerant getFirstMeasurementRefrigerantContainers() {
        if (_arrContainers == null) return null;

        for (int m = 0; m < _arrContainers.size(); ++m) {
            if (_arrContainers.get(m) instanceof MeasurementsRefrigerant) {
                return (MeasurementsRefrigerant) _arrContainers.get(m);
            }
        }
        return null;
    }

    /**
     * Builds a single-quoted object such as {'tsh':'10','airflow':'1200'} from the first non-held
     * cell of each key. Cells with null raw_value are left out, and no cells gives "{}". Display
     * labels are mapped back to stored labels in raw_value itself, so the cells keep the mapped
     * value. Values are not escaped.
     */
    public String createJSONWithSystemAndCalculatedValues() {
        String KEYS_SYSTEM_FORM = "tsh,tsc,airflow,systemMode,capacity,oddb,asc,ash,tshTable,meteringDevice,teet,slv,llv";
        String json = "{";

        for (String key : KEYS_SYSTEM_FORM.split(",")) {
            MeasurementValue item = findMeasurement(values, key);
            if (item == null) continue;

            if (item.raw_value != null) {
                if (item.getName().equals("airflow") && item.raw_value.equals(getString(R.string.enter_CFM))) {
                    item.raw_value = getString(R.string.lbl_enter);
                } else if (item.getName().equals("systemMode") && item.raw_value.equals(getString(R.string.system_mode_cool))) {
                    item.raw_value = getString(R.string.lbl_cool);
                } else if (item.getName().equals("systemMode") && item.raw_value.equals(getString(R.string.system_mode_heat))) {
                    item.raw_value = getString(R.string.lbl_heat);
                } else if (item.getName().equals("meteringDevice") && item.raw_value.equals(getString(R.string.metering_device_FIXED))) {
                    item.raw_value = getString(R.string.lbl_fixed);
                } else if (item.getName().equals("tshTable") && item.raw_value.equals(getString(R.string.tsh_table_standard))) {
                    item.raw_value = getString(R.string.lbl_standard);
                } else if (item.getName().equals("tshTable") && item.raw_value.equals(getString(R.string.tsh_table_OEM))) {
                    item.raw_value = getString(R.string.lbl_oem);
                }
                json += "'" + key + "':'" + item.raw_value + "',";
            }
        }
        if (json.endsWith(",")) json = json.substring(0, json.length() - 1);
        json += "}";
        return json;
    }

    /**
     * Collects every distinct tool bound to any cell, in first-seen order; the local list hides
     * the values field inside this method.
     */
    public List<Tool> checkToolsConnected() {
        List<Tool> values = new ArrayList<>();
        Tool tool;
        for (int i = 0; i < this.values.size(); ++i) {
            for (MeasurementValue item : this.values.get(i).getValues().values()) {
                tool = item.getConnectedTool();
                // Add each connected tool only once
                if (tool != null && !values.contains(tool)) {
                    values.add(tool);
                }
            }
        }

        return values;
    }

    /**
     * The i-th JSON entry is applied to the i-th container, with each data item keyed by its
     * "name". The same map object is cleared and refilled for each container. A JSON error skips
     * only that container.
     */
    public void updateContainerData(JSONArray containersData) {
        HashMap<String, Object> objectData = new HashMap<>();
        for (int i = 0; i < containersData.length(); ++i) {
            JSONObject container;
            try {
                container = containersData.getJSONObject(i);
                MeasurementContainerAbstract measurements_container = _arrContainers.get(i);
                JSONArray data = (JSONArray) container.get("data");
                objectData.clear();

                for (int j = 0; j < data.length(); ++j) {
                    JSONObject item = data.getJSONObject(j);
                    objectData.put(item.getString("name"), item);
                }

                measurements_container.setDataForContainer(objectData);

            } catch(JSONException e) {
              Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Applies one value to every cell of that name. rt takes a bracketed list with one label per
     * rt cell, in container order, as written by storeMeasurementInputsAndTools: "[R-22|R-410A]"
     * gives the first cell R-22 and the second R-410A, and extra cells are skipped.
     */
    public void getMeasurementChangeCell(String measurementName, String measurementValue) {
        String[] refrigerantArray = null;
        List<String> refrigerantList = new ArrayList<>();
        int refrigerantListIndex = 0;

        if (measurementName.equals("rt")) {
            measurementValue = measurementValue.replace("[", "").replace("]", "");
            refrigerantArray = measurementValue.split("\\|");
            refrigerantList = new ArrayList<>(Arrays.asList(refrigerantArray));
        }

        MeasurementContainerAbstract container;

        for (int i = 0; i < values.size(); ++i) {
            MeasurementValue item = values.get(i).getValues().get(measurementName);

            if (item == null) continue;
            // An airflow of "-1" is ignored locally, so a blank value cannot wipe entered airflow;
            // receiver mode applies it.
            if (item.name.equals("airflow") && measurementValue.equals("-1") && !isLiveLookInReceiverMode) continue;

            container = _arrContainers.get(item.containerIndex);

            if (measurementName.equals("rt")) {
                String refrigerantType;
                try {
                    refrigerantType = refrigerantList.get(refrigerantListIndex);
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }

                refrigerantListIndex++;
                Integer refrigerantIndex = RefrigerantsList.indexOf(refrigerantType);
                // An unchanged index is skipped. An unknown label stores "-1" but keeps the
                // current label and preview.
                if (String.valueOf(refrigerantIndex).equals(item.getRaw_value())) {
                    continue;
                }
                item.raw_value = String.valueOf(refrigerantIndex);

                if (refrigerantIndex != -1) {
                    item.value = refrigerantType;
                    item.valueInPreview = refrigerantType;
                }
                updateCalculationMeasurement(item);
                item.updateCell();
                String updatedValue = item.raw_value != null && !item.raw_value.equals("")  ? item.raw_value :  refrigerantType;
                container.updateValue(item.getName(), updatedValue);
                calculateMeasurementAllContainers();
            } else {
                item.value = measurementValue;
                // Out-of-range oddb text is shown as it is. Other non-numeric or "-1" values show
                // the initial empty value, except TSC, which always shows the value; raw_value
                // keeps what was received.
                if ((item.name.equals("oddb") && measurementValue.contains("OL"))) {
                    item.value = measurementValue;
                } else if (!item.name.equals("tsc") && (!Util.isNumeric(measurementValue) || measurementValue.equals("-1"))) {
                    item.value = item.getInitialEmptyValue();
                }

                item.valueInPreview = measurementValue;
                item.raw_value = measurementValue;

                updateCalculationMeasurement(item);
                container.calculateMeasurements();
            }
        }
    }

    public void getMeasurementConstantChangeCell(String measurementName, String measurementValue) {

        changeMeasurementConstants(measurementName, measurementValue);
    }

    /**
     * Uses the same routing as the remote constants check but without comparing against current
     * values, so every recognized name is applied.
     */
    public void changeMeasurementConstantCellReceived(String measurementName, String measurementValue) {
        ArrayList<String> constantsMeasurements = new ArrayList<String>();
        constantsMeasurements.add("systemMode");
        constantsMeasurements.add("meteringDevice");
        constantsMeasurements.add("tshTable");

        ArrayList<String> cellMeasurements = new ArrayList<String>();
        cellMeasurements.add("airflow");
        cellMeasurements.add("oddb");
        cellMeasurements.add("tsh");
        cellMeasurements.add("tsc");
        cellMeasurements.add("rt");
        cellMeasurements.add("enteringTemperature");
        cellMeasurements.add("exitingTemperature");

        if (constantsMeasurements.contains(measurementName)) {
            getMeasurementConstantChangeCell(measurementName, measurementValue);
        } else if (cellMeasurements.contains(measurementName)) {
            getMeasurementChangeCell(measurementName, measurementValue);
        }
    }

    /**
     * Pushes a cell's value into its container. raw_value is preferred when units match. "-1" and
     * "-" become the initial empty value, except for TSC. With different units, oddb, water
     * temperatures and airflow get a converted display value, and TSH and TSC go through the
     * Celsius conversion.
     */
    public void updateCalculationMeasurement(MeasurementValue measurementItem) {
        String value = measurementItem.value;
        if (measurementItem.raw_value != null && !measurementItem.raw_value.equals("") && !activity.hasDifferentUnits) {
            value = measurementItem.raw_value;

            // TSC is not required for the calculations and must always be shown on the interface
            if (!measurementItem.name.equals("tsc") && (measurementItem.raw_value.equals("-1") || (measurementItem.raw_value.equals("-")))) {
                value = measurementItem.getInitialEmptyValue();
                measurementItem.value = value;
            }
        }

        // Airflow is remembered under the current system mode so a later mode toggle restores it.
        if (measurementItem.name.equals("airflow")) {
            if (findMeasurement(values, "systemMode").value.equals(getString(R.string.system_mode_cool))) {
                coolingAirflow = value;
            } else {
                heatingAirflow = value;
            }
        }

        MeasurementContainerAbstract container = _arrContainers.get(measurementItem.containerIndex);
        container.updateValue(measurementItem.name, value);

        if (activity.hasDifferentUnits) {
            if (!measurementItem.getName().equals("tsc") && !measurementItem.getName().equals("tsh")) {
                if (measurementItem.getName().equals("oddb") && !value.equals(getString(R.string.lbl_enter)) && !value.equals(null)) {
                    measurementItem.raw_value = value;
                    measurementItem.value = container.convertUnitsValue(measurementItem.getName(), value);
                    measurementItem.updateCell();
                } else if (measurementItem.getName().equals("enteringTemperature") || measurementItem.getName().equals("exitingTemperature")) {
                    if (!value.equals(getString(R.string.lbl_enter)) && !value.equals(null)) {
                        measurementItem.raw_value = value;
                        measurementItem.value = container.convertUnitsValue(measurementItem.getName(), value);
                        measurementItem.updateCell();
                    }
                } else if (measurementItem.getName().equals("airflow") && !value.equals(getString(R.string.lbl_enter)) && !value.equals(null)) {
                    measurementItem.raw_value = value;
                    value = container.convertUnitsValue(measurementItem.getName(), value);
                    measurementItem.value = value;
                    measurementItem.updateCell();
                    if (findMeasurement(values, "systemMode").value.equals(getString(R.string.system_mode_cool))) {
                        coolingAirflow = value;
                    } else {
                        heatingAirflow = value;
                    }
                }

            } else {
                measurementItem.raw_value = value;
                value = activity.calculations.convertTshTscValuesToCelsius(value);
                measurementItem.value = value;
                measurementItem.updateCell();
            }
        }
        measurementItem.updateCell();
    }

    /**
     * Runs only for the system mode cell. It loads that mode's remembered airflow into the airflow
     * cell: numbers in m3h or l/s become CFM for raw_value, "" becomes "-", and null shows the
     * initial empty value with raw "-1". The container recalculates, and the edit field shows only
     * numeric airflow.
     */
    public void changeAirflowValue(MeasurementValue measurementValue) {
        MeasurementValue systemMode = measurementValue;

        if (systemMode.name.equals("systemMode")) {
            MeasurementContainerAbstract container = _arrContainers.get(systemMode.containerIndex);
            String airflow;
            if (systemMode.value.equals(getString(R.string.system_mode_cool))) {
                airflow = coolingAirflow;
            } else {
                airflow = heatingAirflow;
            }

            MeasurementValue airflowValue = findMeasurement(values, "airflow");
            airflowValue.value = airflow != null ? airflow : airflowValue.getInitialEmptyValue();

            if (airflow != null) {
                if (Util.isNumeric(airflow)) {
                    if (Objects.equals(activity.getUserUnits().get("airflow"), "m3h")) {
                        airflowValue.raw_value = String.valueOf(UnitsConversions.convertAirflowFromM3h(Float.parseFloat(airflow), "CFM"));
                    } else if (Objects.equals(activity.getUserUnits().get("airflow"), "l/s")) {
                        airflowValue.raw_value = String.valueOf(UnitsConversions.convertAirflowFromLs(Float.parseFloat(airflow), "CFM"));
                    } else {
                        airflowValue.raw_value = airflow;
                    }
                } else {
                    airflowValue.raw_value = airflow.equals("") ? "-" : airflow;
                }
            } else {
                airflowValue.raw_value = "-1";
            }
            container.updateValue(airflowValue.name, airflowValue.raw_value);
            container.calculateMeasurements();
            if (airflowValue.getCellView() != null) {
                EditText ed_airflow = airflowValue.getCellView().findViewById(R.id.ed_measure_level);
                if (airflow != null && Util.isValueNumeric(airflow)) {
                    ed_airflow.setText(airflow);
                } else {
                    ed_airflow.setText("");
                }
            }

            airflowValue.updateCell();
        }
    }

    /**
     * Maps stored codes to labels: "txv", "fixed", "oem" and "title24" map to the metering device
     * and TSH table labels, and any other value is returned as it is.
     */
    public String formatMeasurementValues(String value) {
        switch (value) {
            case "txv":
                return getString(R.string.metering_device_TXV_EXV);
            case "fixed":
                return getString(R.string.metering_device_FIXED);
            case "oem":
                return getString(R.string.tsh_table_OEM);
            case "title24":
                return getString(R.string.tsh_table_standard);
        }

        return value;
    }

    /**
     * Reads a string from a Resources built with an empty locale, so the default-language text is
     * returned whatever the device language. rsrcDflt is then rebuilt with a default
     * configuration.
     */
    public String getDefaultStringLocale(Integer stringId) {
        conf = new Configuration();
        conf.setToDefaults();
        conf.locale = new Locale("");
        rsrcDflt = new Resources(getActivity().getAssets(), null, conf);
        String defaultText = rsrcDflt.getString(stringId);

        conf = new Configuration();
        conf.setToDefaults();
        rsrcDflt = new Resources(getActivity().getAssets(), null, conf);
        return defaultText;
    }


    /**
     * Converts the displayed TSH and TSC to Celsius when the user's units differ. It works on
     * cells already in values and does nothing when they are absent.
     */
    public void convertDefaultValues() {

        if (!activity.hasDifferentUnits) return;

        String KEYS_SYSTEM_FORM = "tsh,tsc";
        String[] arrayKeys = KEYS_SYSTEM_FORM.split(",");

        for (int key = 0; key < arrayKeys.length; ++key) {
            MeasurementValue container = findMeasurement(values, arrayKeys[key]);
            if (container != null) {
                container.value = activity.calculations.convertTshTscValuesToCelsius(container.value);
                container.updateCell();
            }
        }
    }

    /**
     * Saves the form inputs as a Map.toString string such as "{tsh=10, rt=[R-22|Select]}" in
     * parameter 5, which getStoredMeasurementValues parses back. It also records the save time and
     * saves tools and favorites. Display labels and null values are mapped to stored labels;
     * without an activity nothing is saved.
     */
    public void storeMeasurementInputsAndTools() {
        String KEYS_SYSTEM_FORM = "systemMode,meteringDevice,tshTable,airflow,oddb,tsh,tsc,rt,enteringTemperature,exitingTemperature";
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter;
        String[] arrayKeys = KEYS_SYSTEM_FORM.split(",");
        Map<String, String> dataToSave = new HashMap<>();


        if (getActivity() == null) return;
        for (int key = 0; key < arrayKeys.length; ++key) {
            MeasurementValue item = findMeasurement(values, arrayKeys[key]);

            if (item != null) {
                String itemValue = item.getRaw_value();
                if (item.getName().equals("airflow") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.enter_CFM)))) {
                    itemValue = getActivity().getString(R.string.lbl_enter);
                } else if (item.getName().equals("systemMode") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.system_mode_cool)))) {
                    itemValue = getActivity().getString(R.string.lbl_cool);
                } else if (item.getName().equals("systemMode") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.system_mode_heat)))) {
                    itemValue = getActivity().getString(R.string.lbl_heat);
                } else if (item.getName().equals("meteringDevice") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.metering_device_FIXED)))) {
                    itemValue = getActivity().getString(R.string.lbl_fixed);
                } else if (item.getName().equals("tshTable") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.tsh_table_standard)))) {
                    itemValue = getActivity().getString(R.string.lbl_standard);
                } else if (item.getName().equals("tshTable") && (itemValue == null || itemValue.equals(getActivity().getString(R.string.tsh_table_OEM)))) {
                    itemValue = getActivity().getString(R.string.lbl_oem);
                } else if (item.getName().equals("oddb") && (itemValue == null || item.getValue().equals(getActivity().getString(R.string.lbl_enter)))) {
                    itemValue = getActivity().getString(R.string.lbl_enter);
                } else if (item.getName().equals("rt")) {
                    StringBuilder rtValuesBuilder = new StringBuilder();
                    for (int actualContainer = 0; actualContainer < _arrContainers.size(); ++actualContainer) {
                        if (_arrContainers.get(actualContainer) instanceof MeasurementsRefrigerant) {
                            MeasurementValue tmpRt = ((MeasurementsRefrigerant) _arrContainers.get(actualContainer)).getMeasurementValueRt();
                            String rtValue = tmpRt.getValue();
                            if (rtValue == null || !rtValue.contains("R-")) {
                                rtValue = getResources().getString(R.string.lbl_select);
                            }
                            rtValuesBuilder.append(rtValue);
                            rtValuesBuilder.append("|");
                        }
                    }

                    String allRtValues = rtValuesBuilder.toString();
                    itemValue = "[" + allRtValues.substring(0, allRtValues.length() - 1) + "]";
                }

                dataToSave.put(item.getName(), itemValue);
            }
        }

        /**
         * Store values on PARAMETERS db
         */

        parameter = new Parameter();
        // If the row does not exist yet it is inserted and read back, so parameter is not null
        // when its value is set.
        parameter = parameterData.getParameter(5);

        if (parameter == null) {
            Parameter parameterToInsert = new Parameter(5, "measurement_inputs", "0");
            parameterData.save(parameterToInsert);
            parameter = parameterData.getParameter(5);
        }

        parameter.setValue(dataToSave.toString());
        parameterData.save(parameter);

        // Init SharedPreferences
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The save time in milliseconds is what the 24-hour check on restore compares against.
        Date actualDate = new Date();
        editor.putString("stored_date", String.valueOf(actualDate.getTime()));
        editor.apply();

        storeTools();
        storeFavoritesRefrigerantTypes();
    }

    /**
     * Restores the inputs saved by storeMeasurementInputsAndTools. Keys are applied in a fixed
     * order: system mode first so airflow lands under the right mode, and metering device before
     * TSH table, which depends on it. oddb is restored only when it is not tool-fed.
     */
    public void getStoredMeasurementValues() {
        // Read the date when the measurement inputs were stored
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String storedDate = sharedPreferences.getString("stored_date", "");

        /**
         * Skip restoring measurement inputs stored more than 24 hours ago
         */

        if (!storedDate.equals("")) {
            Date actualDate = new Date();
            // The difference is absolute, so a save time in the future is also refused once it is
            // more than 24 hours away. With no stored date, values are restored without an age
            // check.
            final long diff = Math.abs((new Date(Long.parseLong(storedDate)).getTime() - actualDate.getTime()));

            if (diff > 86400000) return;
        }
        ArrayList<String> constantsMeasurements = new ArrayList<String>();
        constantsMeasurements.add("systemMode");
        constantsMeasurements.add("meteringDevice");
        constantsMeasurements.add("tshTable");

        ArrayList<String> cellMeasurements = new ArrayList<String>();
        cellMeasurements.add("airflow");
        cellMeasurements.add("tsh");
        cellMeasurements.add("tsc");
        cellMeasurements.add("rt");
        cellMeasurements.add("enteringTemperature");
        cellMeasurements.add("exitingTemperature");
        if(!isOddbLive) {
            cellMeasurements.add("oddb");
        }

        String KEYS_SYSTEM_FORM = "systemMode,meteringDevice,tshTable,airflow,oddb,tsh,tsc,rt,enteringTemperature,exitingTemperature";
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter;
        String itemValue = null;
        String[] arrayKeys = KEYS_SYSTEM_FORM.split(",");

        parameter = new Parameter();
        parameter = parameterData.getParameter(5);

        if (parameter != null) {
            itemValue = parameter.getValue();
        }

        if (itemValue != null && isAdded()) {
            // Spaces are removed before splitting on "," and "=". The space-free enter label is
            // replaced with the enter-CFM label, then the braces are removed.
            itemValue = itemValue.replaceAll(" ", "").replace(getString(R.string.lbl_enter).replace(" ", ""), getString(R.string.enter_CFM)).replaceAll(Pattern.quote("}"), "").replaceAll(Pattern.quote("{"), "");

            HashMap<String, String> storedValues = new HashMap<>();
            for (String item : itemValue.split(",")) {
                String[] objectData = item.split("=");
                // An entry with no "=" or an empty value is skipped.
                if (objectData.length > 1) {
                    storedValues.put(objectData[0], objectData[1]);
                }
            }

            for (int key = 0; key < arrayKeys.length; ++key) {
                String linkedKey = arrayKeys[key];
                String value = storedValues.get(linkedKey);

                if (value != null) {
                    if (constantsMeasurements.contains(linkedKey)) {
                        getMeasurementConstantChangeCell(linkedKey, value);
                    } else if (cellMeasurements.contains(linkedKey)) {
                        getMeasurementChangeCell(linkedKey, value);
                    }
                }
            }
        }
    }

    /**
     * Applies a stored constant label to each cell of that name and keeps dependent cells
     * consistent. After each cell, intValue is replaced with the display value, so later
     * containers with the same cell compare against that value.
     */
    public void changeMeasurementConstants(String measurementName, String intValue) {
        MeasurementValue item;
        MeasurementContainerAbstract container;
        for (int i = 0; i < values.size(); ++i) {
            item = values.get(i).getValues().get(measurementName);

            if (item == null) continue;

            container = _arrContainers.get(item.containerIndex);
            String raw_value;
            String value;

            if (item.getName().equals("tshTable")) {
                boolean meteringDeviceIsFixed = findMeasurement(values, "meteringDevice").getValue().equals(getResources().getString(R.string.metering_device_FIXED));
                Boolean TSHIsEditable = true;
                raw_value = intValue;
                value = raw_value;


                // Check if metering device is set to FIXED
                if (meteringDeviceIsFixed) {

                    if (intValue.equalsIgnoreCase(getResources().getString(R.string.lbl_standard))) {
                        raw_value = getResources().getString(R.string.lbl_standard);
                        value = getResources().getString(R.string.tsh_table_standard);
                        TSHIsEditable = false;
                    } else if (intValue.equals(getResources().getString(R.string.lbl_oem))) {
                        raw_value = getResources().getString(R.string.lbl_oem);
                        value = getResources().getString(R.string.tsh_table_OEM);
                        TSHIsEditable = true;
                    } else {
                        raw_value = getResources().getString(R.string.tsh_table_empty);
                        value = getResources().getString(R.string.tsh_table_empty);
                    }
                } else {
                    item.value = getResources().getString(R.string.tsh_table_empty);
                }

                item.raw_value = raw_value;
                item.value = value;


                item.updateCell();
                container.updateValue(measurementName, item.value);

                // TSH and TSC editability is set only outside receiver mode; TSC is editable only
                // when the device is not FIXED.
                if (!isLiveLookInReceiverMode) {
                    MeasurementValue tshValueToEdit = findMeasurement(values, "tsh");
                    tshValueToEdit.setEditable(TSHIsEditable);
                    tshValueToEdit.updateCell();

                    MeasurementValue tscValueToEdit = findMeasurement(values, "tsc");
                    Boolean isEditable = !meteringDeviceIsFixed;

                    tscValueToEdit.setEditable(isEditable);
                    tscValueToEdit.updateCell();
                }

                intValue = value;
            } else if (item.getName().equals("meteringDevice")) {
                MeasurementValue tmpValue = findMeasurement(values, "tshTable");
                raw_value = intValue;
                value = raw_value;
                String tshTableRawValue = "-";

                // TXV/EXV presets the table's raw value to standard, FIXED presets it to empty,
                // and onTSHTableTapped then derives the table from the device state.
                if (intValue.equals(getResources().getString(R.string.lbl_txv_exv))) {
                    raw_value = getResources().getString(R.string.lbl_txv_exv);
                    value = getResources().getString(R.string.metering_device_TXV_EXV);
                    tshTableRawValue = getResources().getString(R.string.lbl_standard);
                } else if (intValue.equals(getResources().getString(R.string.lbl_fixed))) {
                    raw_value = getResources().getString(R.string.lbl_fixed);
                    value = getResources().getString(R.string.metering_device_FIXED);
                    tshTableRawValue = getResources().getString(R.string.tsh_table_empty);
                }

                item.raw_value = raw_value;
                item.value = value;
                item.updateCell();

                if (!isLiveLookInReceiverMode) {
                    tmpValue.raw_value = tshTableRawValue;
                    onTSHTableTapped(findMeasurement(values, "tshTable"));
                }
                container.updateValue(measurementName, item.value);
                intValue = value;
            } else if (measurementName.equals("systemMode")) {
                if (intValue.equals(getResources().getString(R.string.lbl_cool))) {
                    raw_value = getResources().getString(R.string.lbl_cool);
                    value = getResources().getString(R.string.system_mode_cool);
                    item.setLabelColor(getResources().getColor(R.color.live_measurements_blue_cell));
                } else if (intValue.equals(getResources().getString(R.string.lbl_heat))) {
                    raw_value = getResources().getString(R.string.lbl_heat);
                    value = getResources().getString(R.string.system_mode_heat);
                    item.setLabelColor(getResources().getColor(R.color.live_measurements_red_cell));
                } else {
                    raw_value = intValue;
                    value = raw_value;
                }

                item.raw_value = raw_value;
                item.value = value;
                item.updateCell();
                container.updateValue(measurementName, item.value);

                // The airflow swap is skipped during live look-in, where airflow arrives as its
                // own value.
                if(!activity.getLiveLookIn()) {
                 changeAirflowValue(item);
                }

                intValue = value;
            }
        }
    }

    /**
     * Saves each container's tool selections in parameter 8 under its container key. dis_pre
     * entries are prefixed "dis_pre_", names starting with "s" or "p1" get "1_", others "0_", and
     * rt, slv, llv, asc and ash are skipped. Example: slp bound to "123-BG" saves "1_123-BG".
     * Duplicates are removed through a HashSet, which does not keep order.
     */
    public void storeTools() {
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter;
        Map<String, String> toolsToStore = new HashMap<>();
        String toolValue;

        for (int i = 0; i < values.size(); ++i) {
            List<String> toolsArray = new ArrayList<>();
            for (MeasurementValue item : values.get(i).getValues().values()) {
                if (item.getPrevSelection() != null) {
                    String currentItem = item.name.substring(0, 1);
                    boolean isSystemForm = true;

                    if (!currentItem.equals("s")) {
                        isSystemForm = false;
                    }

                    if (currentItem.equals("p")) {
                        currentItem = item.name.substring(0, 2);
                        if (currentItem.equals("p1")) {
                            isSystemForm = true;
                        }
                    }

                    if (item.name.equals("dis_pre")) {
                        toolValue = String.format("dis_pre_%s", item.getPrevSelection());
                        toolsArray.add(toolValue);
                    } else {
                        if (!item.name.equals("rt") && !item.name.equals("slv") && !item.name.equals("llv") && !item.name.equals("asc") && !item.name.equals("ash")) {
                            toolValue = String.format("%s_%s", isSystemForm ? "1" : "0", item.getPrevSelection());
                            toolsArray.add(toolValue);
                        }
                    }
                }
            }

            HashSet<String> hashSet = new HashSet<>(toolsArray);
            toolsArray.clear();
            toolsArray.addAll(hashSet);

            if (toolsArray.size() > 0) {
                // List.toString gives "[a, b]", turned into "[a|b]" so getStoreTools can split the
                // entries on "|".
                toolsToStore.put(getContainerNameWithInnerValue(_arrContainers.get(i)), toolsArray.toString().replace(", ", "|"));
            }
        }

        /**
         * Store values on PARAMETERS db
         */

        parameter = new Parameter();
        parameter = parameterData.getParameter(8);

        if (parameter == null) {
            Parameter parameterToInsert = new Parameter(8, "tools_by_container", "");
            parameterData.save(parameterToInsert);
            parameter = parameterData.getParameter(8);
        }

        parameter.setValue(toolsToStore.toString());
        parameterData.save(parameter);
    }

    /**
     * Parses "{key=[a|b], key2=[c]}" from parameter 8 into storedTools. Any exception stops the
     * parsing silently, keeping the entries read so far.
     */
    public void getStoreTools() {

        try {
            ParameterData parameterData = new ParameterData(context);
            Parameter parameter;
            String value = null;
            parameter = new Parameter();
            parameter = parameterData.getParameter(8);


            if (parameter != null) {
                value = parameter.getValue();
            }

            if (value != null) {
                String[] splitedValue = value.replace("{", "").replace("}", "").split(", ");

                for (int i = 0; i < splitedValue.length; ++i) {
                    String[] item = splitedValue[i].split("=");
                    if (!item[0].equals("")) {
                        String key = item[0];
                        String value2 = item[1].replace("[", "").replace("]", "");
                        String[] toolsStored = value2.split("\\|");
                        List<String> toolsList = new ArrayList<>();
                        for (int i2 = 0; i2 < toolsStored.length; ++i2) {
                            String value3 = toolsStored[i2];
                            toolsList.add(value3);
                        }

                        storedTools.put(key, toolsList);

                    }
                }
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Saves the recently used labels, comma-joined, in parameter 1, inserting the row first when
     * it is missing.
     */
    public void storeFavoritesRefrigerantTypes() {
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter;
        final int FAVORITES_REFRIGERANT_TYPE = 1;

        /**
         * Store values on PARAMETERS db
         */

        parameter = parameterData.getParameter(FAVORITES_REFRIGERANT_TYPE);

        if (parameter == null) {
            Parameter parameterToInsert = new Parameter(FAVORITES_REFRIGERANT_TYPE, "favorites_refrigerant_type", "");
            parameterData.save(parameterToInsert);
            parameter = parameterData.getParameter(FAVORITES_REFRIGERANT_TYPE);
        }

        StringBuilder builder = new StringBuilder();
        for (String refrigerantType : recentRefrigerantsList) {
            builder.append(refrigerantType).append(",");
        }
        String joinedFavoritesRefrigerantTypes = builder.toString();
        parameter.setValue(joinedFavoritesRefrigerantTypes.substring(0, joinedFavoritesRefrigerantTypes.length() - 1));
        parameterData.save(parameter);
    }

    /**
     * Replaces the recent list with the stored labels only when the stored value is not empty;
     * errors are logged and the list is kept.
     */
    public void getStoredRefrigerantTypes() {
        try {
            final int FAVORITES_REFRIGERANT_TYPE = 1;
            ParameterData parameterData = new ParameterData(context);
            Parameter parameter;
            String value = null;

            parameter = new Parameter();
            parameter = parameterData.getParameter(FAVORITES_REFRIGERANT_TYPE);

            if (parameter != null) {
                value = parameter.getValue();
            }

            if (value != null && !value.equals("")) {
                String[] storedFavorites = value.split(",");
                List<String> tmpRecentRefrigerantsList = new ArrayList<>();
                for (int i = 0; i < storedFavorites.length; ++i) {
                    String item = storedFavorites[i];
                    tmpRecentRefrigerantsList.add(item);
                }
                recentRefrigerantsList = tmpRecentRefrigerantsList;
            }
        } catch(Exception ex) {
          Log.e(LOG_TAG, ex.getMessage());
        }
    }


    /**
     * Numbered container types get their inner number, such as "manometer_1"; a null number prints
     * as "manometer_null". Other types use the plain name.
     */
    public String getContainerNameWithInnerValue(MeasurementContainerAbstract container) {
        String key = ((container instanceof MeasurementsAir) || (container instanceof MeasurementsRefrigerant) || (container instanceof Manometer)) ?
                String.format("%s_%d", container.getName(), container.getInnerNumbering()) : container.getName();
        return key;
    }

    /**
     * The "serial-deviceType" form stored in prevSelection and compared on every reading.
     */
    String getPrevSelectionFormat(Tool tool) {
        String serialNumber = tool.getSerialNumber();
        String deviceType = tool.getDeviceType();

        return String.format("%s-%s", serialNumber, deviceType);
    }

    public void clearStoredTools() {
        storedTools.clear();
    }

    /**
     * Returns the first container's cell of that name that is not on hold. If every match is held,
     * it returns the lookup from the last container, which is a held cell or null.
     */
    public MeasurementValue findMeasurement(List<MeasurementContainerValues> containerValues, String measurementName) {
        MeasurementValue item = null;

        for (int i = 0; i < containerValues.size(); ++i) {
            item = containerValues.get(i).getValues().get(measurementName);
            if (item != null && item != null && !item.getHold()) {
                return item;
            }
        }
        return item;
    }


    public boolean existContainer(String nameType) {
        int max = values.size();

        for (int i = 0; i < max; ++i) {
            if (values.get(i).getType().equals(nameType)) return true;
        }

        return false;
    }

    /**
     * Returns the first container of the given type in display order. An unknown type name returns
     * null at once, and an empty list returns null.
     */
    public MeasurementContainerAbstract findOneContainer(String nameType) {
        int max = _arrContainers.size();

        for (int i = 0; i < max; ++i) {
            switch (nameType) {
                case "measurements_air":
                    if (_arrContainers.get(i) instanceof MeasurementsAir) return _arrContainers.get(i);
                    break;
                case "measurements_refrigerant":
                    if (_arrContainers.get(i) instanceof MeasurementsRefrigerant) return _arrContainers.get(i);
                    break;
                case "pressure_differential":
                    if (_arrContainers.get(i) instanceof PressureDifferential) return _arrContainers.get(i);
                    break;
                case "temperature_water":
                    if (_arrContainers.get(i) instanceof TemperatureWater) return _arrContainers.get(i);
                    break;
                case "outdoor_dry_bulb":
                    if (_arrContainers.get(i) instanceof OutdoorDryBulb) return _arrContainers.get(i);
                    break;
                case "capacity":
                    if (_arrContainers.get(i) instanceof Capacity) return _arrContainers.get(i);
                    break;
                case "diagnostics_air":
                    if (_arrContainers.get(i) instanceof DiagnosticsAir) return _arrContainers.get(i);
                    break;
                case "diagnostics_refrigerant":
                    if (_arrContainers.get(i) instanceof DiagnosticsRefrigerant) return _arrContainers.get(i);
                    break;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Stops the trending reading timers in every container, in the clamp meter view and in
     * evacuation mode.
     */
    public void clearCharts() {
        for (int i = 0; i < _arrContainers.size(); ++i) {
            if (_arrContainers.get(i).getTrendingViewFragment() != null) _arrContainers.get(i).getTrendingViewFragment().stopTimerReadings();
        }

        ClampMeterFragment clampMeterFragment = activity.getClampMeterFragment();
        if (clampMeterFragment.measurementsView.getTrendingViewFragment() != null) {
            clampMeterFragment.measurementsView.getTrendingViewFragment().stopTimerReadings();
        }

        EvacuationModeFragment evacuationModeFragment = activity.getEvacuationModeFragment();
        if (evacuationModeFragment.getTrendingViewFragment() != null) {
            evacuationModeFragment.getTrendingViewFragment().stopTimerReadings();
        }
    }

    /**
     * Hides the containers behind two shimmer placeholders for one second, then fades the
     * placeholders out over 300 ms and shows the containers.
     */
    private void runShimmerAnimation() {
         measurementContainer.setVisibility(View.GONE);
         animationViewContainer.setVisibility(View.VISIBLE);
         shimmerViewContainer1.startShimmer();
         shimmerViewContainer2.startShimmer();
         final Handler handler = new Handler();
         handler.postDelayed(() -> {
             Transition transition = new Fade();
             transition.setDuration(300);
             transition.addTarget(animationViewContainer);
             shimmerViewContainer1.stopShimmer();
             shimmerViewContainer2.stopShimmer();
             TransitionManager.beginDelayedTransition((ViewGroup) rootView, transition);
             animationViewContainer.setVisibility(View.GONE);
             measurementContainer.setVisibility(View.VISIBLE);
         }, 1 * 1000);
    }

    /**
     * Recalculates containers in display order, so a container reading values from earlier ones
     * sees them updated.
     */
    public void calculateMeasurementAllContainers() {
        for (int i = 0; i < _arrContainers.size(); ++i) {
            MeasurementContainerAbstract container = _arrContainers.get(i);
            container.calculateMeasurements();
        }
    }

    /**
     * Out-of-range indexes are ignored. Only the first cell with the name is reset, but the
     * container gets "-" and recalculates even when no cell matched.
     */
    public void cleanCellFromContainer(String measurementName, int containerIndex) {
        if (containerIndex < 0 || containerIndex >= _arrContainers.size()) return;
        MeasurementContainerAbstract container = _arrContainers.get(containerIndex);
        for (MeasurementValue item : container.getMeasurementValues()) {
            if (item.getName().equals(measurementName)) {
                item.resetMeasurementEmpty();
                break;
            }
        }
        container.updateValue(measurementName, "-");
        container.calculateMeasurements();
    }

    /**
     * Sends the raw value, not the display text, so the remote side gets stored labels and units.
     */
    public void sendLLIConstantValue(MeasurementValue measurement) {
        WritableMap params = Arguments.createMap();
        params.putString("name", measurement.name);
        params.putString("value", measurement.raw_value);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "sendLiveLookInConstantValue", params);
    }

    /**
     * Joins the labels of every cell whose name contains "rt" across refrigerant containers with
     * "|", matching the list format getMeasurementChangeCell parses. Nothing is sent when no
     * labels are found.
     */
    public void sendRefrigerantTypeValue() {
        String refrigerantTypeValues = "";
        for (MeasurementContainerAbstract container : _arrContainers) {
            if (container instanceof MeasurementsRefrigerant) {
                for (MeasurementValue measurement : container.getMeasurementValues()) {
                    if (measurement.name.contains("rt")) {
                        if (refrigerantTypeValues != null && !refrigerantTypeValues.equals("")) {
                            refrigerantTypeValues = refrigerantTypeValues + "|" + measurement.value;
                        } else {
                            refrigerantTypeValues = measurement.value;
                        }
                    }
                }
            }
        }

        if (refrigerantTypeValues != null && !refrigerantTypeValues.equals("")) {
            WritableMap params = Arguments.createMap();
            params.putString("name", "rt");
            params.putString("value", refrigerantTypeValues);
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "sendLiveLookInConstantValue", params);
        }
    }

    /**
     * Only capacity, diagnostics refrigerant, outdoor dry bulb and water temperature containers
     * hold these constants; each matching cell is sent separately.
     */
    public void sendLLIConstantsAccordingToList(ArrayList<String> constantsList) {
        for (MeasurementContainerAbstract container : _arrContainers) {
            if (container instanceof Capacity || container instanceof DiagnosticsRefrigerant || container instanceof OutdoorDryBulb || container instanceof TemperatureWater) {
                for (MeasurementValue measurement : container.getMeasurementValues()) {
                    if (constantsList.contains(measurement.name)) {
                        sendLLIConstantValue(measurement);
                    }
                }
            }
        }
    }

    public void sendLiveLookInConstantsFromContainers() {
        // Returns early only when there are no containers and live look-in is off; otherwise
        // system form constants are sent first, then test inputs, then refrigerant types.
        if ((_arrContainers == null || _arrContainers.size() == 0) && !activity.getLiveLookIn()) {
            return;
        }

        // System Form
        ArrayList<String> systemFormConstants = new ArrayList<String>();
        systemFormConstants.add("systemMode");
        systemFormConstants.add("meteringDevice");
        systemFormConstants.add("tshTable");
        sendLLIConstantsAccordingToList(systemFormConstants);

        // Start Test
        ArrayList<String> startTestConstants = new ArrayList<String>();
        startTestConstants.add("airflow");
        startTestConstants.add("oddb");
        startTestConstants.add("tsh");
        startTestConstants.add("tsc");
        startTestConstants.add("enteringTemperature");
        startTestConstants.add("exitingTemperature");
        sendLLIConstantsAccordingToList(startTestConstants);

        sendRefrigerantTypeValue();
    }

    public Boolean getOddbLive() {
        return isOddbLive;
    }

    public HashMap<String, List<String>> getStoredTools() {
        return storedTools;
    }

    public List<MeasurementContainerValues> getValues() {
        return values;
    }

    public List<MeasurementContainerAbstract> get_arrContainers() {
        return _arrContainers;
    }

    public void setOddbLive(Boolean isOddbLive) {
        this.isOddbLive = isOddbLive;
    }

    public void setStoredTools(HashMap<String, List<String>> storedTools) {
        this.storedTools = storedTools;
    }

    /**
     * Replaces the stored timer without cancelling any timer already held.
     */
    public void setTimerContainerLLI(Timer timerContainerLLI) {
        this.timerContainerLLI = timerContainerLLI;
    }
}
