/*
 * Hosts the clamp-meter tab: live readings from the connected tool, a list of logged measurements,
 * and a power-efficiency test panel. Local broadcasts bring in tool changes, live JSON values,
 * archived report logs and tag lists. Results go back out as script strings in "HGEventWebCall"
 * broadcasts. loggedValues and logsTag are parallel lists sharing one index; new logs go in at
 * index 0. The log button on measurementsView is rebound so that, during a power test, readings go
 * to the test view and the combined result comes back through onLogSCValues.
 */
package com.dallevan.decom.ClampMeter;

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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.ClampMeter.Tags.ClampMeterTagsView;
import com.dallevan.decom.ErrorDialog;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClampMeterFragment extends Fragment implements ClampMeterController {
    /**
     * When true, hasUnsavedLogs always reports false, and onCreateView opens the archived report
     * if tabSelected is also 0.
     */
    public Boolean isReport = false;
    public Integer tabSelected = null;
    public ClampMeterLog measurementsView;
    View rootView;
    String sn;
    Boolean isSplitSystem;
    /**
     * Each entry is either an Object[] from the power-efficiency test (indoor cell list, outdoor
     * cell list, power factor) or a JSON string for a single reading. getLoggedValues serializes
     * these two shapes differently.
     */
    List<Object> loggedValues;
    /**
     * Holds one tag per entry in loggedValues at the same index. An empty string means no tag has
     * been assigned yet.
     */
    List<String> logsTag;
    LogAdapter adapter;
    Context context;
    ListView lvLog;
    Tool tool;
    /**
     * Set when a reading is logged. Cleared by getLoggedValues and when the last log is deleted.
     */
    public Boolean unsavedLogs;
    String LOG_TAG = "ClampMeterFragment";
    ClampMeterPowerEfficiencyTest powerEfficiencyView;
    LinearLayout powerEfficiencyViewContainer;
    LinearLayout measurementViewContainer;
    /**
     * Stored by onTagButtonTapped before the tag list is requested, so createTagsViewPopUp knows
     * which log row the chosen tag applies to.
     */
    Integer selectedTagIndex;
    MeasurementsViewActivity activity;
    List<JSONObject> tags;
    /**
     * Created by loadingMask and dismissed by the LoadingTagsClampmeter receiver whatever the
     * reported status.
     */
    Dialog alertLoaderDialog;
    private BroadcastReceiver onUpdateMeasurementsFromTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // The extra is compared with an empty string; any other value is cast to Tool and
            // passed on, otherwise the view is put into its disconnected state.
            if (!bundle.getSerializable("device").equals("")) {
                Tool tool = (Tool) bundle.getSerializable("device");
                updateMeasurementsFromTool(tool);
            } else {
                updateMeasurementsFromTool(null);
            }
        }
    };
    private BroadcastReceiver onUpdateClampMeterValue = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String measurementsJson = bundle.getString("deviceJsonData");
            updateFormattedValues(measurementsJson);
        }
    };
    private BroadcastReceiver onEventClampMeterGetLoggedValues = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Device device = (Device) bundle.getSerializable("device");
            // This uses getLoggedValues but restores the unsaved flag afterwards, so the flag is
            // left as it is.
            Boolean wasUnsaved = unsavedLogs;
            String logs = getLoggedValues();
            unsavedLogs = wasUnsaved;
            // Logs and protocol are joined into one JSON literal by string concatenation, then
            // embedded unquoted as the third argument of the deviceConnected script.
            String dataJSON = "{\"logs\":" + logs + ",\"protocol\":" + device.getProtocolVersion().getValue() + "}";
            String function = "fpDeviceShim.deviceConnected('" + device.getSerialNumber() + "', '" + device.getDeviceType() + "', " + dataJSON + ");";
            Intent event = new Intent("HGEventWebCall");
            event.putExtra("script", function);
            LocalBroadcastManager.getInstance(ClampMeterFragment.this.context).sendBroadcast(event);
        }
    };
    private BroadcastReceiver onEventGetClampMeterTags = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String data = bundle.getString("tags");
            onClampMeterTagsReceived(data);
        }
    };
    private BroadcastReceiver onPrepareSCMeasurements = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Tool tool = (Tool) bundle.getSerializable("tool");
            prepareSCMeasurements(tool);
        }
    };
    private BroadcastReceiver onUpdateReportLogs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String logs = bundle.getString("logs");
            try {
                JSONArray jsonArray = new JSONArray(logs);
                // On a parse failure the error is only logged and the current logs stay as they
                // are.
                setLoggedValues(jsonArray);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };
    private BroadcastReceiver LoadingTagsClampmeter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String status = bundle.getString("action_status");
            // The loader is dismissed before the status is checked, so a success result simply
            // closes it with no further dialog.
            if (alertLoaderDialog != null) {
                alertLoaderDialog.dismiss();
            }
            if (status.equals("error")) {
                String message = ClampMeterFragment.this.context.getString(R.string.error_message_tag);
                final Dialog dialog = new Dialog(getActivity(), R.style.optClampMeterDialogTheme);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.default_alert_pop_up_style);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                TextView header = dialog.findViewById(R.id.txt_default_dialog_title);
                TextView contentText = dialog.findViewById(R.id.txt_default_dialog_subtitle);
                TextView ok = dialog.findViewById(R.id.btn_default_ok_dialog);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The title shows the status itself in upper case, so the error dialog is headed
                // "ERROR".
                header.setText(status.toUpperCase());
                contentText.setText(message);
                dialog.show();
            }
        }
    };
    private BroadcastReceiver onUnregisterListenerClampMeterFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All nine receivers, this one included, are removed together. onCreateView registers
            // them only while rootView is still null, so a cached view is not re-registered after
            // this broadcast.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateMeasurementsFromTool);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateClampMeterValue);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventClampMeterGetLoggedValues);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventGetClampMeterTags);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onPrepareSCMeasurements);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUpdateReportLogs);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(LoadingTagsClampmeter);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerClampMeterFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
        }
    };
    private BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SIKTool tool = (SIKTool) bundle.getSerializable("tool");
            // Only a lost-connection event for a tool whose getIndex() returns 8 marks this
            // fragment's tool as disconnected; other tools are ignored.
            if (tool.getIndex() == 8) {
                updateMeasurementsFromTool(null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and receivers are built only on the first call. Later calls reuse the cached
        // rootView, first removing it from container before returning it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab1_clamp_meter,
                    container, false);

            measurementViewContainer = rootView.findViewById(R.id.clamp_meter_measurement_view);
            powerEfficiencyViewContainer = rootView.findViewById(R.id.clamp_meter_power_efficiency_view);

            context = getActivity();
            LocalBroadcastManager.getInstance(context).registerReceiver(onUpdateMeasurementsFromTool, new IntentFilter("HGEventUpdateMeasurementsFromTool"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onUpdateClampMeterValue, new IntentFilter("HGEventUpdateClampMeterValue"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventClampMeterGetLoggedValues, new IntentFilter("EventClampMeterGetLoggedValues"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventGetClampMeterTags, new IntentFilter("EventGetClampMeterTags"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onUpdateReportLogs, new IntentFilter("HGEventArchivedReportLogsUpdate"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onPrepareSCMeasurements, new IntentFilter("prepareSCMeasurements"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerClampMeterFragment, new IntentFilter("UnregisterListenerClampMeterFragment"));
            LocalBroadcastManager.getInstance(context).registerReceiver(LoadingTagsClampmeter, new IntentFilter("LoadingTagsClampmeter"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onSIKToolDisconnect, new IntentFilter("SIKToolLostConnection"));

            // getArguments() must contain "isSplitSystem". It is passed to the log adapter and to
            // each power-efficiency test view.
            isSplitSystem = getArguments().getBoolean("isSplitSystem");
            activity = (MeasurementsViewActivity) getActivity();
            tool = null;
            unsavedLogs = false;
            loggedValues = new ArrayList<Object>();
            logsTag = new ArrayList<String>();
            tags = new ArrayList<JSONObject>();

            loadMeasurementView(measurementViewContainer);
            // By default the log button calls onLogSCValues on this fragment.
            // enterPowerEfficiencyMode redirects it and cancelPowerTest restores it.
            measurementsView.setCallbackForLogButton(this, "onLogSCValues");

            lvLog = rootView.findViewById(R.id.list_view_container_logs);
            adapter = new LogAdapter(context, R.layout.clamp_meter_log, loggedValues, this, isSplitSystem,logsTag);
            lvLog.setAdapter(adapter);
            ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
            lvLog.setDivider(transparent);
            lvLog.setDividerHeight(1);

            // Runs after the lists and adapter exist, so the archived report can fill them through
            // setLoggedValues.
            if (isReport && tabSelected != null && tabSelected == 0)
                activity.displayArchivedReport();

        } else {
            // With a cached view, removing it from the container lets the same instance be
            // returned and attached again.
            container.removeView(rootView);
        }
        return rootView;
    }

    public boolean hasLogs() {
        return (this.loggedValues != null && this.loggedValues.size() > 0);
    }

    /**
     * Builds a JSON array text in list order, newest log first, and clears unsavedLogs as a side
     * effect. For example, two entries A and B give "[A,B," and the trailing comma is trimmed to
     * "[A,B]"; an empty list yields "[]".
     */
    public String getLoggedValues() {
        int loggedValuesSize = loggedValues.size();
        String dataJSON = "[";
        if (loggedValuesSize > 0) {
            for (Integer i = 0; i < loggedValues.size(); i++) {
                Object logData = loggedValues.get(i);
                String logString = "";
                if (logData instanceof Object[]) {
                    Object currentValue[] = (Object[]) logData;
                    String data = ObjectClampMeterCellToString(currentValue[0]);
                    String outdoorData = ObjectClampMeterCellToString(currentValue[1]);
                    // replaceAll treats the first resource string as a regular expression,
                    // swapping each displayed message in the indoor data for its label string.
                    data = data.replaceAll(getString(R.string.enter_CFM), getString(R.string.lbl_enter_cfm));
                    data = data.replaceAll(getString(R.string.not_calculable), getString(R.string.lbl_not_calculable));
                    data = data.replaceAll(getString(R.string.sync_sdp2), getString(R.string.lbl_sync_sdp2));
                    // The power factor is concatenated as it is, while the tag is escaped with
                    // JSONObject.quote so quotes in a tag name keep the JSON valid.
                    logString = "{\"data\":" + data + ",\"outdoorData\":" + outdoorData + ",\"power_factor\":" + currentValue[2] + ",\"tag\": " + JSONObject.quote(logsTag.get(i)) + " }";
                } else if (logData instanceof String) {
                    try {
                        JSONObject objLog = new JSONObject(logData.toString());
                        // An empty tag is replaced by the default tag button text, so string logs
                        // always carry a non-empty tag in the output.
                        objLog.put("tag", !"".equals(logsTag.get(i)) ? logsTag.get(i) : context.getResources().getString(R.string.btn_tag_clamp_meter));

                        logString = objLog.toString();

                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
                dataJSON += logString + ",";
            }
            // Removes the comma left after the last entry; this runs only when at least one entry
            // was appended.
            dataJSON = dataJSON.substring(0, dataJSON.length() - 1);
        }
        dataJSON += "]";
        unsavedLogs = false;
        return dataJSON;
    }

    /**
     * Replaces both lists with the given logs and switches the adapter to report mode. Each
     * element is inserted at index 0, so order is reversed: the array [a,b,c] becomes the list
     * [c,b,a]. A log with "outdoorData" becomes a power-efficiency Object[]; any other becomes its
     * JSON string.
     */
    public void setLoggedValues(JSONArray logs) {
        int logsLength = logs.length();
        loggedValues.clear();
        logsTag.clear();
        for (int i = 0; i < logsLength; i++) {
            try {
                JSONObject currentLog = logs.getJSONObject(i);
                if (currentLog.has("outdoorData"))
                    loggedValues.add(0, ClampMeterPowerEfficiencyTest.createPEDictionary(currentLog));
                else
                    loggedValues.add(0, currentLog.toString());
                // A missing tag becomes an empty string, so logsTag stays the same length as
                // loggedValues.
                String tag = currentLog.optString("tag", "");
                logsTag.add(0, tag);
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        adapter.notifyDataSetChanged();
        adapter.isReport = true;
        // Hides the live measurement panel, since report logs are shown without a live tool.
        measurementViewContainer.setVisibility(View.GONE);
    }

    /**
     * Turns a list of ClampMeterCell into JSON array text using each cell's toDictionary(). With
     * no cells the text is just "[" (length 1), so "]" is appended to give "[]"; otherwise the
     * trailing comma is replaced by "]".
     */
    String ObjectClampMeterCellToString(Object dataList) {
        List<ClampMeterCell> data = (List<ClampMeterCell>) dataList;
        String dataString = "[";
        for (ClampMeterCell cell : data) {
            dataString += ((ClampMeterCell) ClampMeterCell.class.cast(cell)).toDictionary() + ",";
        }
        if (dataString.length() > 1) {
            dataString = dataString.substring(0, dataString.length() - 1) + "]";
        } else {
            dataString += "]";
        }
        return dataString;
    }

    /**
     * Returns 0 for a null rssi; otherwise computes (128 - rssi - 40) / 0.5, truncated to an int.
     * For example, rssi 60 gives 28, then 56. Inputs above 88 give negative results.
     */
    public Integer calculateSignalStrength(Integer rssi) {
        if (rssi == null) {
            return 0;
        }
        rssi = 128 - rssi - 40;
        Integer range = (int) (rssi / 0.5);
        return range;
    }

    public void onLogSCValues(Object measurement) {
        // Closing any running power test first also restores the log button callback to this
        // fragment.
        cancelPowerTest();
        //Push measurement to list
        loggedValues.add(0, measurement);
        // A matching empty tag is added at index 0 so the two lists stay aligned.
        logsTag.add(0, "");
        adapter.notifyDataSetChanged();
        unsavedLogs = true;
    }

    /**
     * Hides the test panel only if one was built. In every case it resets the test button to
     * unselected, enabled, with its default text and colour.
     */
    public void cancelPowerTest() {
        if (powerEfficiencyView != null) {
            if (powerEfficiencyView.powerEfficiencyView != null) {
                hidePowerEfficiencyContainer();
            }
        }
        measurementsView.setCallbackForLogButton(this, "onLogSCValues");
        measurementsView.testPowerButton.setSelected(false);
        measurementsView.testPowerButton.setEnabled(true);
        measurementsView.testPowerButton.setText(getResources().getString(R.string.test_power_button_text));
        measurementsView.testPowerButton.setTextColor(getResources().getColor(R.color.live_measurements_blue_cell));
    }

    public void hidePowerEfficiencyContainer() {
        // The current translation is saved so the view can be put back where it was once the
        // slide-out finishes.
        final Float translation = powerEfficiencyView.powerEfficiencyView.getTranslationX();
        // Slides the panel right by its own width while fading it out over 300 ms. The container
        // is emptied only when the animation ends.
        powerEfficiencyView.powerEfficiencyView.animate()
                .translationX(powerEfficiencyView.powerEfficiencyView.getWidth())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        powerEfficiencyViewContainer.removeAllViews();
                        powerEfficiencyViewContainer.removeAllViewsInLayout();
                        powerEfficiencyViewContainer.invalidate();
                        // Restoring translation and alpha after removal leaves the view in its
                        // normal state in case it is shown again.
                        powerEfficiencyView.powerEfficiencyView.setTranslationX(translation);
                        powerEfficiencyView.powerEfficiencyView.setAlpha(1.0f);
                        powerEfficiencyView.powerEfficiencyView.setAnimation(null);
                        powerEfficiencyView.powerEfficiencyView.clearAnimation();
                    }
                });
    }

    public void onTestPowerButtonTapped() {
        // The selected state is set by enterPowerEfficiencyMode, so a tap during a test cancels it
        // instead of starting another.
        if (measurementsView.testPowerButton.isSelected()) {
            cancelPowerTest();
        } else {
            // A test can only start once updateMeasurementsFromTool has stored a connected tool.
            if (tool == null) {
                return;
            }
            final AlertDialog.Builder dialogBuilderMoreMenu = new AlertDialog.Builder(getActivity(), R.style.optClampMeterDialogTheme);
            LayoutInflater inflaterMenu = LayoutInflater.from(getActivity());

            View dialogViewMenu = inflaterMenu.inflate(R.layout.clamp_meter_option_pop_up, null, false);
            final TextView singlePhase = dialogViewMenu.findViewById(R.id.single_phase);
            final TextView threePhase = dialogViewMenu.findViewById(R.id.three_phase);

            dialogBuilderMoreMenu.setView(dialogViewMenu);
            final AlertDialog alertDialogMoreMenu = dialogBuilderMoreMenu.create();
            alertDialogMoreMenu.show();

            singlePhase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The phase count (1 or 3) goes to the test view. The button is disabled until
                    // cancelPowerTest re-enables it.
                    enterPowerEfficiencyMode(1);
                    measurementsView.testPowerButton.setTextColor(Color.GRAY);
                    measurementsView.testPowerButton.setEnabled(false);
                    alertDialogMoreMenu.dismiss();
                }
            });

            threePhase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterPowerEfficiencyMode(3);
                    measurementsView.testPowerButton.setTextColor(Color.GRAY);
                    measurementsView.testPowerButton.setEnabled(false);
                    alertDialogMoreMenu.dismiss();
                }
            });


        }
    }

    /**
     * Builds a fresh test view each time, replacing any earlier one in the container. The
     * callbacks form a chain: live readings logged from measurementsView go to the test view's
     * onLogSCValues, and the test view's own log button sends its result to this fragment's
     * onLogSCValues.
     */
    public void enterPowerEfficiencyMode(Integer phase) {
        measurementsView.testPowerButton.setSelected(true);
        powerEfficiencyViewContainer.removeAllViews();
        powerEfficiencyViewContainer.setVisibility(View.VISIBLE);
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(
                R.layout.clamp_meter_power_efficiency_test, null, false);
        this.powerEfficiencyView = new ClampMeterPowerEfficiencyTest(deleteDialogView, context);
        powerEfficiencyView.setSplitSystem(isSplitSystem);
        // isSDP2Connected is true only when both isToolConnected(3, true, null) and
        // isToolConnected(3, false, null) return true.
        powerEfficiencyView.isSDP2Connected = activity.isToolConnected(3, true, null) && activity.isToolConnected(3, false, null);
        activity.getMeasurementsSideTab().setCapacityInPowerEfficiencyView(powerEfficiencyView);
        powerEfficiencyView.setCallbackForLogButton(this, "onLogSCValues");
        powerEfficiencyView.setPhase(phase);
        powerEfficiencyViewContainer.addView(deleteDialogView);
        measurementsView.setCallbackForLogButton(powerEfficiencyView, "onLogSCValues");
    }

    /**
     * Inflates the live reading layout into the given container and keeps its ClampMeterLog
     * wrapper in measurementsView, which the other methods rely on being set.
     */
    public void loadMeasurementView(LinearLayout container) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View deleteDialogView = factory.inflate(
                R.layout.clamp_meter_log, null, false);
        measurementsView = new ClampMeterLog(deleteDialogView, getActivity());
        container.addView(deleteDialogView);
    }

    /**
     * A null tool puts the live view into its disconnected state but keeps the last serial number.
     * A non-null tool shares its serial with measurementsView.
     */
    public void updateMeasurementsFromTool(Tool tool) {
        this.tool = tool;
        if (tool == null) {
            measurementsView.scToolDisconnected();
        } else {
            sn = tool.getSerialNumber();
            measurementsView.sn = sn;
        }
    }

    public void updateFormattedValues(String measurements) {
        measurementsView.updateLiveValues(measurements);
    }

    public Boolean hasUnsavedLogs() {
        // Report mode always answers false, so archived logs are never counted as unsaved.
        return isReport ? false : unsavedLogs;
    }

    /**
     * Sends two scripts in order: first deviceConnected with the logs (plus protocol when the tool
     * is a Device), then measurementsReceived with the tool's current JSON data. Unlike the
     * logged-values receiver, this clears unsavedLogs through getLoggedValues.
     */
    public void prepareSCMeasurements(Tool tool) {
        String logs = getLoggedValues();
        String dataJSON = "{\"logs\":" + logs + "}";
        if (tool instanceof Device) {
            dataJSON = "{\"logs\":" + logs + ",\"protocol\":" + ((Device) tool).getProtocolVersion().getValue()+ "}";
        }
        String sn = tool.getSerialNumber();
        String deviceType = tool.getDeviceType();
        String function = "fpDeviceShim.deviceConnected('" + sn + "', '" + deviceType + "', " + dataJSON + ");";
        Intent event = new Intent("HGEventWebCall");
        event.putExtra("script", function);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);

        String clampMeterDataJSON = tool.getJSONData();
        String clampMeterFunction = "fpDeviceShim.measurementsReceived('" + sn + "'," + clampMeterDataJSON + ");";
        Intent clampMeterEvent = new Intent("HGEventWebCall");
        clampMeterEvent.putExtra("script", clampMeterFunction);
        LocalBroadcastManager.getInstance(context).sendBroadcast(clampMeterEvent);
    }

    /**
     * Removes the row at the given index from both lists. unsavedLogs is cleared only when no logs
     * remain, so deleting one of several leaves it set.
     */
    public void onDeleteSCValues(int selectedRowMeasurement) {
        loggedValues.remove(selectedRowMeasurement);
        logsTag.remove(selectedRowMeasurement);
        adapter.notifyDataSetChanged();
        if (loggedValues.size() == 0) {
            unsavedLogs = false;
        }
    }

    /**
     * Reads "tag", "log" and "name" from params. A tag of -1 means a new name, which is first
     * added to the tag list and sent to the web layer. A missing key is only logged and changes
     * nothing.
     */
    public void assignTagLog(JSONObject params) {
        try {
            Integer tag = params.getInt("tag");
            Integer log = params.getInt("log");
            String tagString = params.getString("name");
            if (tag == -1) {
                addTag(tagString);
            }

            // Throws IndexOutOfBoundsException if "log" is not a valid index into logsTag.
            logsTag.set(log, tagString);
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }
    public void errorDialogRepeatedTags(){
       ErrorDialog errorDialog = new ErrorDialog();
       errorDialog.setShowTitle(false);
       errorDialog.showDialog(context,context.getResources().getString(R.string.lbl_title_error_remove_tag),
               context.getResources().getString(R.string.lbl_msg_repeated_tag),
               context.getResources().getString(R.string.lbl_btn_ok));
   }
    public void resetTagLog(JSONObject params) {
        try {
            Integer log = params.getInt("log");
            // Puts the literal "Tag" rather than an empty string, so getLoggedValues writes "Tag"
            // for this row instead of the default label.
            logsTag.set(log, "Tag");
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Uses an exact, case-sensitive match against every log's tag, including empty strings.
     */
    public boolean usedTagInLogs(String tag) {
        for (String lTag : logsTag) {
            if (lTag.equals(tag))
                return true;
        }
        return false;
    }

    /**
     * Asks the web layer for the data of every item in the ClampMeterTags store, to be returned
     * under the key 'loadCMTags'.
     */
    public void loadTagsFromSencha() {
        String function = "App.getApplication().getController('Sites').getResultFunction(Ext.encode(Ext.pluck(Ext.getStore('ClampMeterTags').data.items, 'data')), 'loadCMTags');";
        Intent event = new Intent("HGEventWebCall");
        event.putExtra("script", function);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }

    /**
     * The loader sits at the bottom of the screen and cannot be closed by touching outside it.
     */
    public void loadingMask() {
        alertLoaderDialog = new AlertDialog.Builder(getActivity(), R.style.liveMeasurementsDialogTheme).create();
        alertLoaderDialog.setCanceledOnTouchOutside(false);
        alertLoaderDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertLoaderDialog.show();
    }

    @Override
    public void onClampMeterTagsReceived(String tags) {
        try {
            // Tags are parsed into a temporary list before the field is replaced, so malformed
            // input leaves the old tags in place and opens no popup.
            JSONArray jsonArray = new JSONArray(tags);
            List<JSONObject> listTags = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonArray.length(); i++) {
                listTags.add(jsonArray.getJSONObject(i));
            }
            this.tags.clear();
            this.tags.addAll(listTags);
            createTagsViewPopUp();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Appends the tag locally and sends its quoted name to the web layer. Returns the new tag's
     * index, or -1 if building the JSON object fails.
     */
    public Integer addTag(String name) {
        try {
            JSONObject tag = new JSONObject();
            tag.put("name", name);
            tag.put("status", "active");
            tags.add(tag);
            String function = "App.getApplication().getController('SystemProperties').addTagFromNative(" + JSONObject.quote(name) + ", 'loadingCMTags');";
            Intent event = new Intent("HGEventWebCall");
            event.putExtra("script", function);
            LocalBroadcastManager.getInstance(context).sendBroadcast(event);
            return tags.size() - 1;
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * The popup itself opens later, from onClampMeterTagsReceived, once the tag list has been
     * received.
     */
    public void onTagButtonTapped(Integer tag) {
        selectedTagIndex = tag;
        loadTagsFromSencha();
    }

    public void createTagsViewPopUp() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.toolManagerDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);

        final View dialogView = inflater.inflate(R.layout.clamp_meter_tags, null, false);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);
        final AlertDialog alertDialog = dialogBuilder.create();
        try {
            List<JSONObject> tags = new ArrayList<JSONObject>();
            if (this.tags != null) {
                // Only tags with status "active" are offered. A tag without a "status" key throws
                // and the popup is not shown.
                for (JSONObject tag : this.tags) {
                    String status = tag.getString("status");
                    if (status.equals("active"))
                        tags.add(tag);
                }
            }
            ClampMeterTagsView tagsView = new ClampMeterTagsView(dialogView, getActivity(), tags, selectedTagIndex);
            // The chosen tag comes back through assignTagLog, together with selectedTagIndex
            // handed to the view.
            tagsView.setDelegate(this, "assignTagLog");
            tagsView.setAlertDialog(alertDialog);

            alertDialog.show();
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    //Callbacks
    public void onUpdateSCValues(Object params[]) {
        // params[0] is the row index and params[1] the new value. The entry is replaced in place
        // and its tag is kept.
        Integer index = (Integer) params[0];
        Object value = params[1];
        loggedValues.set(index, value);
        adapter.notifyDataSetChanged();
    }
}
