/*
 * Runs the clamp meter tab: a live measurement view, a list of logged readings shown by a
 * RecyclerView adapter, and an optional power efficiency test panel. The adapter reads three lists
 * by shared index (loggedValues, logsTag, logAdditionalData), and the newest log sits at index 0.
 * Local broadcasts bring in tool changes, live values, tag lists and archived report logs; they
 * are registered together when the root view is first built and removed together by one unregister
 * broadcast. Logs leave as hand-built JSON text, either as a web shim script broadcast or as React
 * Native events through MeasurementModule. Tagging is a round trip: onTagButtonTapped asks React
 * Native for tags, the tags broadcast opens a popup, and the chosen tag comes back through
 * assignTagLog.
 */
package com.dallevan.decom.fp.ClampMeter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.ClampMeter.Tags.ClampMeterTagsView;
import com.dallevan.decom.fp.ErrorDialog;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterFragment extends Fragment implements ClampMeterController {
    /**
     * Cached inflated view; while it is non-null, onCreateView skips inflation and receiver
     * registration and returns the same view.
     */
    View rootView;
    public ClampMeterLog measurementsView;
    ClampMeterPowerEfficiencyTest powerEfficiencyView;
    Context context;
    /**
     * getLoggedValues reads two kinds of entry here: Object[] power efficiency entries (cell lists
     * at 0 and 1, power factor at 2) and String entries holding a JSON object for simple logs.
     */
    List<Object> loggedValues = new ArrayList<>();
    /**
     * Display tag for each log, at the same index as loggedValues.
     */
    List<String> logsTag = new ArrayList<>();
    LinearLayout measurementViewContainer;
    LinearLayout powerEfficiencyViewContainer;
    /**
     * While true, hasUnsavedLogs reports false whatever unsavedLogs holds.
     */
    public Boolean isReport = false;
    /**
     * Set when a log is added or restored; cleared by getLoggedValues and when the last log is
     * deleted.
     */
    public boolean unsavedLogs = false;
    public Integer tabSelected = null;
    /**
     * Counter behind the numbered label of simple logs; it goes back to 0 only when every log has
     * been deleted.
     */
    Integer numberingClampMeterLog = 0;
    Tool tool;
    /**
     * Last non-null tool. It survives a disconnect so prepareSCMeasurements still has a tool to
     * report.
     */
    Tool prevSelectedTool;
    String sn;
    List<JSONObject> tags;
    /**
     * Log index stored by onTagButtonTapped and handed to the tags popup when the tag list
     * arrives.
     */
    Integer selectedTagIndex;
    String LOG_TAG = "ClampMeterFragment";
    LogAdapter adapter;
    RecyclerView recycleViewLogs;
    MeasurementsViewActivity activity;
    Boolean isSplitSystem;
    Integer phase; // mark 3 phases by default
    List<LogData> logAdditionalData;
    /**
     * Loader shown by loadingMask and dismissed when the LoadingTagsClampmeter broadcast arrives.
     */
    Dialog alertLoaderDialog;
    /**
     * These two must be set before the first onCreateView; that call restores the logs once and
     * then clears the flag.
     */
    private boolean hasPreviousLogs = false;
    JSONArray previousLoggedValues = new JSONArray();

    /**
     * Builds the view, receivers and lists only on the first call. Later calls reuse the cached
     * view, so state set up here is not reset when the fragment's view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab1_clamp_meter, container, false);

            measurementViewContainer = (LinearLayout) rootView.findViewById(R.id.clamp_meter_measurement_view);
            powerEfficiencyViewContainer = (LinearLayout) rootView.findViewById(R.id.clamp_meter_power_efficiency_view);

            context = getActivity();

            // Receivers are registered against the activity context, and only here; the
            // UnregisterListenerClampMeterFragment broadcast is the only place that removes them.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onUpdateMeasurementsFromTool, new IntentFilter("HGEventUpdateMeasurementsFromTool"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onUpdateClampMeterValue, new IntentFilter("HGEventUpdateClampMeterValue"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onEventClampMeterGetLoggedValues, new IntentFilter("EventClampMeterGetLoggedValues"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onEventGetClampMeterTags, new IntentFilter("EventGetClampMeterTags"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onUpdateReportLogs, new IntentFilter("HGEventArchivedReportLogsUpdate"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onUnregisterListenerClampMeterFragment, new IntentFilter("UnregisterListenerClampMeterFragment"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    LoadingTagsClampmeter, new IntentFilter("LoadingTagsClampmeter"));
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    onSIKToolDisconnect, new IntentFilter("SIKToolLostConnection"));

            // The fragment must be created with an arguments Bundle; a missing isSplitSystem key
            // reads as false.
            this.isSplitSystem = getArguments().getBoolean("isSplitSystem");
            this.activity = (MeasurementsViewActivity) this.getActivity();
            this.tool = null;
            this.phase = 3;
            // The lists are replaced before the adapter is built, so the adapter gets these
            // instances, which later code mutates before each notifyDataSetChanged.
            this.loggedValues = new ArrayList<>();
            this.logsTag = new ArrayList<>();
            this.tags = new ArrayList<>();
            this.logAdditionalData = new ArrayList<>();

            // loadMeasurementView assigns measurementsView, so it must run before the callback and
            // icon setup that follow. The log button callback is given by method name as a string,
            // which must stay in step with onLogSCValues.
            loadMeasurementView(measurementViewContainer);
            measurementsView.setCallbackForLogButton(this, "onLogSCValues");
            measurementsView.collapseExpandIv.setVisibility(View.GONE);

            recycleViewLogs = (RecyclerView) rootView.findViewById(R.id.list_view_container_logs);

            LinearLayoutManager layoutLogsManager = new LinearLayoutManager(getContext());
            recycleViewLogs.setLayoutManager(layoutLogsManager);
            this.adapter = new LogAdapter(context, loggedValues, this, isSplitSystem, logsTag, logAdditionalData);
            recycleViewLogs.setAdapter(adapter);
            // Runs after the adapter exists because the restore calls
            // adapter.notifyDataSetChanged.
            if(hasPreviousLogs && previousLoggedValues != null) {
                setLoggedValuesWithAdditionalData(this.previousLoggedValues);
            }
            hasPreviousLogs = false;
        } else {
            // The cached view is taken out of the container before being returned again, so it can
            // be attached afresh.
            container.removeView(rootView);
        }
        return rootView;
    }


    public boolean hasLogs() {
        return loggedValues != null && loggedValues.size() > 0;
    }

    /**
     * Joins every log into JSON array text by string concatenation. For example, two logs A and B
     * give "[A,B,]", and the last comma is stripped to give "[A,B]"; with no logs the result is
     * "[]". As a side effect, the unsaved flag is cleared.
     */
    public String getLoggedValues() {
        String logsStr = "[";
        if (loggedValues.size() > 0) {

            for (Integer i = 0; i < loggedValues.size(); i++) {

                String logStr = "";
                // Power efficiency entry: both cell lists become JSON arrays, and the localized
                // placeholder texts in the indoor data are swapped for their label resource texts
                // using replaceAll.
                if (loggedValues.get(i) instanceof Object[]) {
                    Object[] values = (Object[]) loggedValues.get(i);
                    String clampMeterValues = ObjectClampMeterCellToString(values[0]);
                    String clampMeterOutdoorValues = ObjectClampMeterCellToString(values[1]);

                    // Added translate for enter cfm
                    clampMeterValues = clampMeterValues.replaceAll(this.getString(R.string.enter_CFM), this.getString(R.string.lbl_enter_cfm));

                    // Added translate for not_calculable
                    clampMeterValues = clampMeterValues.replaceAll(this.getString(R.string.not_calculable), this.getString(R.string.lbl_not_calculable));

                    // Added translate for sync_sdp2
                    clampMeterValues = clampMeterValues.replaceAll(this.getString(R.string.sync_sdp2), this.getString(R.string.lbl_sync_sdp2));

                    // The power factor is written with String.valueOf, so a null value becomes the
                    // JSON literal null; the tag is escaped and quoted by JSONObject.quote.
                    logStr = "{\"data\":" + clampMeterValues + ",\"outdoorData\":" + clampMeterOutdoorValues + ",\"power_factor\":" + String.valueOf(values[2]) + ",\"tag\": " + JSONObject.quote(logsTag.get(i)) + " }";
                } else if (loggedValues.get(i) instanceof String) {

                    // Set the tag, falling back to the default tag label
                    JSONObject parsedStr = null;
                    try {
                        // A simple log is reparsed so its tag can be set; an empty tag is replaced
                        // by the default tag button text.
                        parsedStr = new JSONObject(loggedValues.get(i).toString());
                        parsedStr.put("tag", !"".equals(logsTag.get(i)) ? logsTag.get(i) : context.getResources().getString(R.string.btn_tag_clamp_meter));
                        logStr = parsedStr.toString();
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }

                logsStr += (logStr + ",");
            }

            // remove last comma
            logsStr = logsStr.substring(0, logsStr.length() - 1);
        }
        logsStr += "]";
        // Callers that must not change the unsaved state save the flag and restore it after this
        // call, as the GetLoggedValues receiver does.
        unsavedLogs = false;
        return logsStr;
    }

    /**
     * Replaces every log with the archived report logs and switches the list into report mode.
     * Each entry is inserted at index 0, so the order is reversed: [a, b, c] ends as [c, b, a].
     * Neither unsavedLogs nor the log numbering is changed.
     */
    public void setLoggedValues(JSONArray logs){
        int length = logs.length();
        loggedValues.clear();
        logsTag.clear();
        logAdditionalData.clear();

        for (int i = 0; i < length; i++) {
            try {
                JSONObject log = logs.getJSONObject(i);
                // Each log gets the row state that onLogSCValues gives a new log.
                LogData logData = new LogData();
                logData.setCollapsed(false);
                logData.setTagged(false);
                // An outdoorData key marks a power efficiency log; it gets the current phase,
                // while simple logs keep LogData's default phase.
                if (log.has("outdoorData")) {
                    loggedValues.add(0, ClampMeterPowerEfficiencyTest.createPEDictionary(log));
                    logData.setPhase(phase);
                } else{
                    loggedValues.add(0, log.toString());
                }
                // A missing tag becomes an empty string, which getLoggedValues later turns into
                // the default tag label.
                String tag = log.optString("tag", "");
                logsTag.add(0, tag);
                logAdditionalData.add(0, logData);

            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        // The live measurement view is hidden because a report shows stored logs only.
        adapter.notifyDataSetChanged();
        adapter.isReport = true;
        measurementViewContainer.setVisibility(View.GONE);
    }

    /**
     * Unchecked cast: the object must be a List of ClampMeterCell. Two cells x and y give "[x,y]".
     * An empty list leaves only "[", length 1, and the else branch gives "[]".
     */
    String ObjectClampMeterCellToString(Object objCells){
        String dictionary = "[";

        List<ClampMeterCell> cells = (List<ClampMeterCell>) objCells;
        for (ClampMeterCell cell : cells) {
            dictionary += (cell.toDictionary() + ",");
        }
        if (dictionary.length() > 1) {
            dictionary = dictionary.substring(0, dictionary.length() - 1) + "]";
        } else {
            dictionary = dictionary + "]";
        }

        return dictionary;
    }

    /**
     * Null maps to 0; otherwise the distance below 88 is doubled and truncated to int. Worked
     * examples: 60 gives (88-60)/0.5 = 56, 88 gives 0, and 90 gives -4.
     */
    public Integer calculateSignalStrength(Integer input) {
        if (input == null) {
            return  0;
        }

        return (int) ((88 - input.intValue()) / 0.5);
    }

    /**
     * Entry point of every log button. cancelPowerTest runs first, so after a power log the panel
     * closes and the live log button points back here.
     */
    public void onLogSCValues(Object values) {
        cancelPowerTest(true);
        // Newest first: the value and its tag and row data are all inserted at index 0.
        loggedValues.add(0, values);
        Boolean power = false;
        Integer currentPhase = phase;
        String logText = String.format("%s", context.getResources().getString(R.string.power_factor_title));
        // A String value is a simple log and gets a numbered label with no phase; for example, the
        // third simple log is labelled with the log_values text and 3. Any other value gets the
        // power factor title and the current phase.
        if (values instanceof String) {
            numberingClampMeterLog++;
            logText = String.format("%s %d", context.getResources().getString(R.string.log_values), numberingClampMeterLog);
            currentPhase = null;
        }

        logsTag.add(0, logText);
        LogData log = new LogData();
        log.setPhase(currentPhase);
        log.setCollapsed(power);
        log.setTagged(false);

        logAdditionalData.add(0, log);
        adapter.notifyDataSetChanged();
        unsavedLogs = true;
    }

    /**
     * With removeViews true, the panel slides out with an animation; with false, it is cleared at
     * once. Either way the live log button is routed back to onLogSCValues and the test power
     * button is reset to its unselected gray look.
     */
    public void cancelPowerTest(Boolean removeViews) {
        if (powerEfficiencyView != null && powerEfficiencyView.powerEfficiencyView != null) {
            if (removeViews) {
                hidePowerEfficiencyContainer();
            } else {
                powerEfficiencyViewContainer.removeAllViews();
                powerEfficiencyViewContainer.removeAllViewsInLayout();
                powerEfficiencyViewContainer.invalidate();
            }
        }

        measurementsView.setCallbackForLogButton(this, "onLogSCValues");
        measurementsView.isTestPowerButtonSelected = false;
        measurementsView.testPowerButton.setSelected(false);
        measurementsView.testPowerButton.setEnabled(true);
        measurementsView.updateBorderColor(measurementsView.testPowerButton, getResources().getColor(R.color.gray_11), getResources().getDrawable(R.drawable.measurement_btn));
    }

    /**
     * Clears the panel without animation and deselects the button, so the onTestPowerButtonTapped
     * call that follows reopens power mode with the new phase. With no tool connected, the panel
     * simply stays removed.
     */
    public void togglePhase(Integer toggledPhase) {
        phase = toggledPhase;
        cancelPowerTest(false);
        measurementsView.testPowerButton.setSelected(false);
        measurementsView.testPowerButton.setBackground(getResources().getDrawable(R.drawable.measurement_btn));
        onTestPowerButtonTapped();
    }

    /**
     * The caller must ensure powerEfficiencyView exists; cancelPowerTest checks this. The starting
     * translation is captured first so it can be put back afterwards.
     */
    public void hidePowerEfficiencyContainer() {
        Float startX = powerEfficiencyView.powerEfficiencyView.getTranslationX();

        // Slides the panel right by its own width while fading it out over 300 ms. The container
        // is emptied only when the animation ends, so the exit stays visible.
        this.powerEfficiencyView.powerEfficiencyView.animate()
                .translationX(powerEfficiencyView.powerEfficiencyView.getWidth())
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        powerEfficiencyViewContainer.removeAllViews();
                        powerEfficiencyViewContainer.removeAllViewsInLayout();
                        powerEfficiencyViewContainer.invalidate();
                        // Translation and alpha are reset after removal so a reused panel view
                        // does not start off-screen or transparent.
                        powerEfficiencyView.powerEfficiencyView.setTranslationX(startX);
                        powerEfficiencyView.powerEfficiencyView.setAlpha(1);
                        powerEfficiencyView.powerEfficiencyView.setAnimation(null);
                        powerEfficiencyView.powerEfficiencyView.clearAnimation();
                    }
                });
    }

    public void onTestPowerButtonTapped() {

        // A selected button means power mode is active: tapping leaves it and resets the phase to
        // 3. With no tool connected, nothing happens.
        if (measurementsView.testPowerButton.isSelected()) {
            phase = 3;
            cancelPowerTest(true);
        } else if (tool == null) {
            return;
        } else {
            enterPowerEfficiencyMode(phase);
        }
    }

    /**
     * A new ClampMeterPowerEfficiencyTest is built on every entry, replacing any earlier one.
     */
    public void enterPowerEfficiencyMode(Integer startingPhase) {
        measurementsView.testPowerButton.setSelected(true);
        // change Power button border color
        measurementsView.updateBorderColor(measurementsView.testPowerButton, getResources().getColor(R.color.blue_2), getResources().getDrawable(R.drawable.blue_selected_btn));

        // Initialize test power view
        powerEfficiencyViewContainer.removeAllViews(); // To update the view if was already initialized

        powerEfficiencyViewContainer.setVisibility(View.VISIBLE);
        View powerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.clamp_meter_power_efficiency_test, null, false);
        powerEfficiencyView = new ClampMeterPowerEfficiencyTest(powerView, context);
        powerEfficiencyView.setDelegate(this);
        powerEfficiencyView.setSplitSystem(isSplitSystem);
        // The SDP2 flag is set only when both isToolConnected(3, true, null) and
        // isToolConnected(3, false, null) return true.
        powerEfficiencyView.isSDP2Connected = activity.isToolConnected(3, true, null) && activity.isToolConnected(3, false, null);


        activity.getMeasurementsSideTab().setCapacityInPowerEfficiencyView(powerEfficiencyView);
        // The two log buttons are chained: the panel's log button feeds this fragment's
        // onLogSCValues, and the live view's log button is redirected to the panel. During the
        // test, live logs therefore go through the panel first.
        powerEfficiencyView.setCallbackForLogButton(this, "onLogSCValues");
        powerEfficiencyView.setPhase(startingPhase);
        powerEfficiencyView.setPhaseLabel();
        // add Power Efficiency view to container
        powerEfficiencyViewContainer.addView(powerView);

        measurementsView.setCallbackForLogButton(powerEfficiencyView, "onLogSCValues");
    }

    /**
     * Inflates the live view and assigns measurementsView, which every later method on the live
     * view relies on.
     */
    public void loadMeasurementView(LinearLayout measurementViewContainer) {
        // Add Live Measurement View
        View measurement = LayoutInflater.from(getActivity()).inflate(R.layout.clamp_meter_log, null, false);
        this.measurementsView = new ClampMeterLog(measurement, getActivity());
        measurementViewContainer.addView(measurement);
    }

    // Receives the connected tool, or none when it was disconnected
    private final BroadcastReceiver onUpdateMeasurementsFromTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context myContext, Intent intent) {
            Bundle notification = intent.getExtras();

            // An empty device means the previous device was disconnected
            if (!notification.getSerializable("device").equals("")) {
                // Any value other than an empty string is cast to Tool.
                Tool updatedTool = (Tool) notification.getSerializable("device");
                updateMeasurementsFromTool(updatedTool);
            }else{
                updateMeasurementsFromTool(null);
            }
        }
    };

    // UpdateMeasurementsFromTool
    public void updateMeasurementsFromTool(Tool updatedTool) {
        // prevSelectedTool is updated only for a non-null tool, so it keeps the last tool after a
        // disconnect.
        if(updatedTool != null) {
            prevSelectedTool = updatedTool;
        }

        tool = updatedTool;

        // The live view is told whether a tool is connected; on connect, the serial number is
        // copied to both the fragment and the view.
        if(updatedTool == null) {
            this.measurementsView.scToolDisconnected();
        } else {
            String newSN = updatedTool.getSerialNumber();
            this.measurementsView.scToolConnected();
            sn = newSN;
            this.measurementsView.sn = newSN;
        }
    }

    /**
     * Forwards the deviceJsonData string straight to the live view.
     */
    private final BroadcastReceiver onUpdateClampMeterValue = new BroadcastReceiver() {
        @Override
        public void onReceive(Context myContext, Intent intent) {
            Bundle notification = intent.getExtras();
            String jsonData = notification.getString("deviceJsonData");
            updateFormattedValues(jsonData);
        }
    };

    private final BroadcastReceiver onEventClampMeterGetLoggedValues = new BroadcastReceiver() {
        @Override
        public void onReceive(Context myContext, Intent intent) {
            Bundle notification = intent.getExtras();
            Device device = (Device) notification.getSerializable("device");
            // This uses getLoggedValues but restores the unsaved flag afterwards, so the flag is
            // left as it is. The device extra must be a Device.
            boolean wasUnsaved = unsavedLogs;
            String logs = getLoggedValues();
            unsavedLogs = wasUnsaved;
            // Builds a call to fpDeviceShim.deviceConnected with the serial number, the device
            // type, and meta JSON holding the logs and the protocol version. The call is sent as
            // the script extra of an HGEventWebCall broadcast.
            String meta = "{\"logs\":" + logs + ",\"protocol\":" + device.getProtocolVersion().getValue() + "}";
            String str = "fpDeviceShim.deviceConnected('" + device.getSerialNumber() + "', '" + device.getDeviceType() + "', " + meta + ");";

            Intent eventIntent = new Intent("HGEventWebCall");
            eventIntent.putExtra("script", str);
            LocalBroadcastManager.getInstance(context).sendBroadcast(eventIntent);
        }
    };

    /**
     * Second half of the tag round trip: the received tags JSON ends in the tags popup.
     */
    private final BroadcastReceiver onEventGetClampMeterTags = new BroadcastReceiver() {
        @Override
        public void onReceive(Context myContext, Intent intent) {
            Bundle notification = intent.getExtras();
            String tagsStr = notification.getString("tags");
            onClampMeterTagsReceived(tagsStr);
        }
    };

    private final BroadcastReceiver onUpdateReportLogs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context myContext, Intent intent) {
            Bundle notification = intent.getExtras();
            String logs = notification.getString("logs");
            JSONArray logsJson = null;
            // If the logs text does not parse, the error is logged and the current logs stay as
            // they are, because setLoggedValues is never reached.
            try {
                logsJson = new JSONArray(logs);
                setLoggedValues(logsJson);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

    /**
     * The parameter named context hides the field, so the error text is read through
     * ClampMeterFragment.this.context.
     */
    private BroadcastReceiver LoadingTagsClampmeter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle notification = intent.getExtras();
            String status = notification.getString("action_status");
            // The loader is dismissed for every status; only "error" also shows a dialog.
            if (alertLoaderDialog != null){ alertLoaderDialog.dismiss(); }
            if (status.equals("error")){
                String errorMessage = ClampMeterFragment.this.context.getString(R.string.error_message_tag);
                final Dialog dialog = new Dialog(getActivity(), R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView title  = (TextView) dialog.findViewById(R.id.txt_default_dialog_title);
                TextView subtitle = (TextView) dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView btnOk = (TextView) dialog.findViewById(R.id.btn_default_ok_dialog);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
                // The title is the status in upper case, so an error reads "ERROR". The dialog can
                // only be closed with its OK button.
                title.setText(status.toUpperCase());
                subtitle.setText(errorMessage);
                dialog.show();
            }
        }
    };
    // unregister all listeners and receivers
    private BroadcastReceiver onUnregisterListenerClampMeterFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes every receiver registered in onCreateView, including this one. A reused
            // cached view does not register them again, so after this broadcast the fragment
            // receives no further events.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateMeasurementsFromTool);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateClampMeterValue);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventClampMeterGetLoggedValues);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventGetClampMeterTags);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateReportLogs);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(LoadingTagsClampmeter);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerClampMeterFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
        }
    };
    private BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SIKTool sikTool = (SIKTool) intent.getExtras().getSerializable("tool");
            // Only tool index 8 counts as a clamp meter disconnect, the same index that
            // setElectricalMode selects.
            if (sikTool.getIndex() == 8) updateMeasurementsFromTool(null);
        }
    };

    /**
     * Opens the tool selection dialog for the electrical container and preselects the current
     * tool. A SIKTool is passed as a tool and a Device as a legacy tool; with no tool, the serial
     * number is an empty string.
     */
    public void setElectricalMode() {
        MeasurementValue selectedMeasurementsValue = new MeasurementValue(context);
        selectedMeasurementsValue.name = "electrical";
        selectedMeasurementsValue.setToolIndex(8);
        selectedMeasurementsValue.unit = null;

        if (tool instanceof SIKTool) {
            selectedMeasurementsValue.setTool((SIKTool) tool);
        } else if (tool instanceof Device) {
            selectedMeasurementsValue.setLegacyTool((Device) tool);
        }

        String selectedTool = tool != null ? tool.getSerialNumber() : "";
        selectedMeasurementsValue.setSerialNumber(selectedTool);

        ToolSelectionDialogFragment toolSelectionDialogFragment = ToolSelectionDialogFragment.newInstance(selectedMeasurementsValue);
        toolSelectionDialogFragment.setContainerName("electrical");
        toolSelectionDialogFragment.show(this.getChildFragmentManager(), ToolSelectionDialogFragment.TAG);
    }

    /**
     * Sets only the current tool. Unlike updateMeasurementsFromTool, it leaves prevSelectedTool
     * and the live view unchanged.
     */
    public void changeToTool(Tool tool) {
        // Change to selected tool
        this.tool = tool;
    }

    /**
     * Flips the collapsed flag of the row at that index and redraws the list.
     */
    public void onCollapseExpandTapped(Integer index) {
        LogData collapse = logAdditionalData.get(index);
        collapse.setCollapsed(!collapse.getCollapsed());
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes live measurement values to the measurement view
     * @param values measurements values
     */
    public void updateFormattedValues(String values) {
        this.measurementsView.updateLiveValues(values);
    }

    /**
     * A report never counts as having unsaved logs.
     */
    public Boolean hasUnsavedLogs() {
        return !isReport && unsavedLogs;
    }

    // MARK: Measurements - Send Data

    public void prepareSCMeasurements() {
        // Falls back to the last connected tool; with none ever connected there is nothing to
        // send (the e-mail path prepares every tab). Getting the logs clears unsavedLogs.
        Tool selectedTool = tool != null ? tool : prevSelectedTool;
        if (selectedTool == null) return;
        String logs = getLoggedValues();
        String meta;

        // Only a Device carries a protocol version; other tools send meta with logs alone.
        if(selectedTool instanceof Device) {
            meta = "{\"logs\":" + logs + ",\"protocol\":" + ((Device) selectedTool).getProtocolVersion().getValue() + "}";
        } else {
            meta = "{\"logs\":" + logs + "}";
        }

        // Two events go out in order: first the device-connected event with its meta, then the
        // tool's measurement JSON under the same serial number.
        WritableMap setDeviceShimDeviceConnectedParams = Arguments.createMap();
        setDeviceShimDeviceConnectedParams.putString("id", selectedTool.getSerialNumber());
        setDeviceShimDeviceConnectedParams.putString("type", selectedTool.getDeviceType());
        setDeviceShimDeviceConnectedParams.putString("meta", meta);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimDeviceConnected", setDeviceShimDeviceConnectedParams);

        WritableMap setDeviceShimMeasurementsReceivedParams = Arguments.createMap();
        setDeviceShimMeasurementsReceivedParams.putString("deviceId", selectedTool.getSerialNumber());
        setDeviceShimMeasurementsReceivedParams.putString("measurementValues", selectedTool.getJSONData());
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimMeasurementsReceived", setDeviceShimMeasurementsReceivedParams);
    }

    // MARK: Clamp Meter
    public void onDeleteSCValues(int index) {
        // Removes the same index from all three lists so they stay aligned.
        loggedValues.remove(index);
        logsTag.remove(index);
        logAdditionalData.remove(index);
        adapter.notifyDataSetChanged();

        // When the list becomes empty, the next simple log is numbered 1 again and nothing counts
        // as unsaved.
        if (loggedValues.size() == 0) {
            unsavedLogs = false;
            numberingClampMeterLog = 0;
        }
    }

    /**
     * Expects a "tag" index, a "log" index and a "name". All three are read before anything
     * changes, so a missing key is logged and leaves every list untouched.
     */
    public void assignTagLog(JSONObject data) {
        Integer selectedTag;
        String tagName;
        Integer index;
        try {
            selectedTag = data.getInt("tag");
            index = data.getInt("log");
            tagName = data.getString("name");
            // A tag index of -1 means a new tag: it is added locally and announced to React Native
            // before being assigned.
            if (selectedTag == -1) {
                addTag(tagName);
            }
            logsTag.set(index, tagName);
            logAdditionalData.get(index).setTagged(true);

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }
    // error repeated tags
    public void errorDialogRepeatedTags() {
        ErrorDialog errorDialog= new ErrorDialog();
        errorDialog.setShowTitle(false);
        errorDialog.showDialog(context, this.context.getResources().getString(R.string.lbl_title_error_remove_tag), this.context.getResources().getString(R.string.lbl_msg_repeated_tag), this.context.getResources().getString(R.string.lbl_btn_ok));
    }

    /**
     * Puts the fixed "Tag" label on the log but leaves its tagged flag as it was.
     */
    public void resetTagLog(JSONObject data) {
        Integer index;
        try {
            index = data.getInt("log");
            logsTag.set(index, "Tag");
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Case-sensitive exact match against each log's label.
     */
    public boolean usedTagInLogs(String selectedTag) {
        String tag;
        for (int i = 0; i < logsTag.size(); i++) {
            tag = logsTag.get(i);
            if (tag.equals(selectedTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks React Native for the tag list, naming loadCMTags as the callback. onTagButtonTapped
     * stores the log index before this call.
     */
    public void loadTagsFromRN(){
        WritableMap tagMapRN = Arguments.createMap();
        tagMapRN.putString("callback", "loadCMTags");
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "loadTags", tagMapRN);
    }
    /**
     * Bottom-aligned loader that a touch outside does not close; it stays until the loading-tags
     * broadcast dismisses it.
     */
    public void loadingMask(){
        alertLoaderDialog = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsDialogTheme).create();
        alertLoaderDialog.setCanceledOnTouchOutside(false);
        alertLoaderDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertLoaderDialog.show();
    }
    // MARK: Tags
    @Override
    public void onClampMeterTagsReceived(String tags) {
        // The tags are parsed into a temporary list first, so a parse error leaves the previous
        // tags in place and shows no popup.
        try {
            JSONArray list = new JSONArray(tags);
            List<JSONObject> gsonArray = new ArrayList<>();

            for (int i = 0; i < list.length(); i++) {
                gsonArray.add(list.getJSONObject(i));
            }

            this.tags.clear();
            this.tags.addAll(gsonArray);

            createTagsViewPopUp();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Adds the tag locally as active and announces it to React Native with the loadingCMTags
     * callback.
     */
    public Integer addTag(String tagValue) {
        try {

            JSONObject newTag = new JSONObject();
            newTag.put("name", tagValue);
            newTag.put("status", "active");
            tags.add(newTag);

            // Emit new tag from native
            WritableMap newClampMeterTagParams = Arguments.createMap();
            newClampMeterTagParams.putString("tagName", tagValue);
            newClampMeterTagParams.putString("callback", "loadingCMTags");
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "addTagFromNative", newClampMeterTagParams);

            // Returns the new tag's index, or -1 if building the tag object fails.
            return  (tags.size()-1);
        } catch (JSONException e) {
            return  -1;
        }
    }

    /**
     * Stores which log the tag is for; the popup opens only after the tag list comes back.
     */
    public void onTagButtonTapped(Integer indexMeasurement){
        selectedTagIndex = indexMeasurement;
        loadTagsFromRN();

    }
    /**
     * Only tags whose status is "active" are offered. A tag without a status throws, and the popup
     * is then not shown. The tags view reports the choice through assignTagLog, named as a string.
     */
    public void createTagsViewPopUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.confirmationDialogTheme);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.clamp_meter_tags, null, false);
        builder.setView(dialogView);
        builder.setCancelable(true);


        final AlertDialog alertDialog = builder.create();

        try {
            List<JSONObject> activeTags = new ArrayList<>();
            if (tags != null) {
                for (JSONObject tag : tags) {
                    String status = tag.getString("status");
                    if (status.equals("active")) {
                        activeTags.add(tag);
                    }
                }
            }
            ClampMeterTagsView tagsView = new ClampMeterTagsView(dialogView, getActivity(), activeTags, selectedTagIndex);
            tagsView.setDelegate(this, "assignTagLog");
            tagsView.setAlertDialog(alertDialog);
            tagsView.showHideTable();

            alertDialog.show();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    // MARK: Power Efficiency Test
    public void onUpdateSCValues(Object[] values) {
        // values[0] is the log index and values[1] is the replacement entry. Only loggedValues
        // changes; the tag and row data at that index stay as they are.
        Integer position = (Integer)values[0];
        Object updatedValues = values[1];
        loggedValues.set(position, updatedValues);

        // RecyclerView rejects change notifications while it computes layout. In that case the
        // list is still updated but is redrawn only at the next notification.
        if (!recycleViewLogs.isComputingLayout()) {
                adapter.notifyDataSetChanged();
        }
    }
    // MARK: JSON
    public void setLoggedValuesWithAdditionalData(JSONArray archiveProps) {

        // If there are no logs or additional data in the JSONArray, do not set the values
        if (archiveProps.length() == 0) return;
        // Expects [logsArray, additionalDataArray], the shape that
        // getLoggedValuesWithAdditionalData produces.
        loggedValues.clear();
        logsTag.clear();
        logAdditionalData.clear();


        try {
            JSONArray arrayLogs = archiveProps.getJSONArray(0);
            JSONArray arrayAdditionalLogs = archiveProps.getJSONArray(1);

            // Walking backwards and inserting at 0 keeps the stored order: [a, b, c] gives c, then
            // b before it, then a, which ends as [a, b, c].
            for (int i = arrayAdditionalLogs.length()-1; i >= 0; i--) {
                JSONObject jsonLog = arrayAdditionalLogs.getJSONObject(i);
                LogData logData = new LogData();
                Object value = jsonLog.get("phase");
                String valueString = jsonLog.get("phase").toString();
                // A JSON null or the text "null" gives no phase; any other value is parsed as an
                // integer, so 1 becomes phase 1.
                logData.setPhase(valueString.equals("null") ? null : Integer.valueOf(value.toString()));
                logData.setCollapsed(jsonLog.getBoolean("collapsed"));
                logData.setTagged(jsonLog.getBoolean("tagged"));
                logAdditionalData.add(0, logData);
            }

            // Each restored simple log advances the counter, so after two simple logs the next new
            // log is numbered 3.
            for (int i = arrayLogs.length()-1; i >= 0; i--) {
                JSONObject log = arrayLogs.getJSONObject(i);
                if (log.has("outdoorData")) {
                    loggedValues.add(0, ClampMeterPowerEfficiencyTest.createPEDictionary(log));
                } else{
                    loggedValues.add(0, log.toString());
                    // update numbering of the logs (only for simple logs not outdoor logs)
                    numberingClampMeterLog++;
                }

                String tag = log.getString("tag");
                logsTag.add(0, tag);
            }

            adapter.notifyDataSetChanged();
            // Restored logs count as unsaved.
            unsavedLogs = true;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        
    }

    /**
     * Produces the two-element array that setLoggedValuesWithAdditionalData reads: the logs first,
     * then each row's data from getDictionary. With no row data it returns "[]", which the restore
     * ignores because its length is 0. Calling getLoggedValues here clears the unsaved flag.
     */
    public String getLoggedValuesWithAdditionalData() {
        // If there are no additional data, do not update anything
        if(logAdditionalData.isEmpty()) return "[]";

        // Additional data in collapses logs
        String logsAdditionalValues = "[";
        for (int i = 0; i < logAdditionalData.size(); i++) {
            LogData logCollapse = logAdditionalData.get(i);
            logsAdditionalValues += logCollapse.getDictionary()+",";
        }

        // The trailing comma is dropped before closing the array; the earlier empty check
        // guarantees there is one.
        logsAdditionalValues = logsAdditionalValues.substring(0, logsAdditionalValues.length() - 1) + "]";
        logsAdditionalValues = "[" + getLoggedValues()+ "," + logsAdditionalValues + "]";
        return logsAdditionalValues;
    }

    /**
     * Has an effect only if called before the first onCreateView.
     */
    public void setHasPreviousLogs(boolean hasLogs) {
        this.hasPreviousLogs = hasLogs;
    }

    public void setPreviousLoggedValues(JSONArray logs) {
        previousLoggedValues = logs;
    }

}
