/*
 * Shows a live vacuum reading from one selected tool, runs timed evacuation logs against it, and
 * hosts a tightness view whose logs share the same list. Tool choice arrives through local
 * broadcasts and validateMicronMode, and goes through assignTool. Readings enter through
 * onSMANMeasurementsReceived or onVacuumMeasurementsReceived, which drop data from any other tool,
 * format the text, then call setVacuumMode to update the leak rate and the first trending entry
 * before the button state is refreshed. Logs live newest-first in evacuationTabLogs, a list the
 * adapter also holds, and are turned into JSON strings for saving or sent as React Native events.
 * Views are assigned in onCreateView, so the methods that touch them need it to have run first.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.EvacuationMode.Tightness.TightnessMainView;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.fp.Trending.charts.OldTrending.MicronTrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;
import com.dallevan.decom.fp.Trending.charts.TrendingAdapter.TrendingValue;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvacuationModeFragment extends Fragment{

    MeasurementsViewActivity activity;
    Context context;
    View rootView;
    String leakRate;
    Double vacuum;
    Button trendingBtn, logButton;
    TextView microns, delta, micronsLabel;
    RecyclerView rvLogEvacuation;
    MicronsLogAdapter logEvaluationAdapter;
    /**
     * Keeps the previous tool selection, compares tools and formats vacuum values for display.
     */
    Evacuation objEvacuation = new Evacuation();
    private Tool tool;
    private String unit = "microns";
    /**
     * Nullable: set by each reading, while setLoggedValues fills it from saved data only when it
     * is still null.
     */
    Boolean isSMAN;
    /**
     * When isReport is true, readings and automatic tool changes are ignored and hasUnsavedLogs
     * answers false.
     */
    public Boolean isReport = false, hasDifferentUnits = false;
    /**
     * Position in evacuationTabLogs of the running evacuation log. New logs go in at index 0, so
     * startNewLog resets it to 0, addNewTightnessLog moves it down one, and deleteMicronsLog moves
     * it up when an earlier row is removed.
     */
    private int micronsLiveLogIndex = 0;
    public TightnessMainView tightnessView;
    LinearLayout chronometerContainer;
    List<MeasurementValue> auxMeasurements;
    public boolean unsavedMicronsLogs = false;
    public boolean unsavedTightnessLogs = false;
    public Integer tabSelected = null;
    /**
     * Index 0 holds the latest reading and is replaced by setVacuumMode. The same list object is
     * handed to the trending fragment when that fragment is created.
     */
    List<TrendingValue> micronsTrendingValues = new ArrayList<>();
    private boolean isEvacuationExpanded = true;
    /**
     * Created in onCreateView and passed to the adapter as the same list, so each change here must
     * be followed by notifyDataSetChanged.
     */
    List<Object> evacuationTabLogs;
    /**
     * hasPreviousLogs and previousLoggedValues can be set before the view exists, and onCreateView
     * loads them once.
     */
    private boolean hasPreviousLogs = false;
    String LOG_TAG = "EvacuationModeFragment";
    /**
     * Built on the first tap of the trending button and reused after that, unless replaced through
     * setTrendingViewFragment.
     */
    TrendingViewFragment trendingViewFragment = null;
    JSONArray previousLoggedValues = new JSONArray();

    // Store these callbacks in variables so we can unregister them
    private final BroadcastReceiver onEventChangeEvacuationFromTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // In report mode a tool selected elsewhere must not replace the tool the report shows.
            if(isReport){return;}

            Bundle extras = intent.getExtras();
            // The intent is expected to carry extras, and the "tool" entry may be null.
            Tool autoSelection = (Tool)extras.getSerializable("tool");
            // Only a non-null tool is stored as the previous selection. A null still goes to
            // assignTool, and objEvacuation.validatePrevSelection decides whether it takes effect.
            if(autoSelection != null){
                objEvacuation.savePrevSelection(autoSelection);
            }
            assignTool(autoSelection);
        }
    };
    private final BroadcastReceiver onEventChangeTightnessTools = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Tool tightnessTool = (Tool) extras.getSerializable("tool");
            // Tightness tools are stored only when the broadcast names a tool.
            if(tightnessTool != null){
                tightnessView.storeTightnessTools();
            }
        }
    };
    private final BroadcastReceiver tightnessToolSelection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            showTightnessToolSelectionDialogFragment(extras);
        }
    };

    private BroadcastReceiver onUnregisterListenerEvacuationModeFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes all five receivers, including this one, so none of them fire after this
            // broadcast. They are registered again only when onCreateView inflates a new root
            // view.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerEvacuationModeFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventChangeEvacuationFromTools);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(tightnessToolSelection);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventChangeTightnessTools);
        }
    };

    private final BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The extras must hold a SIKTool under "tool"; any other type fails the cast.
            SIKTool tool = (SIKTool) extras.getSerializable("tool");
            String action = extras.getString("action");

            // Index 4 is the tool index that onMicronMeasurementTapped uses for microns, and index
            // 0 is the index that onVacuumMeasurementsReceived treats as SMAN. A disconnect from
            // any other index leaves the evacuation tool as it is.
            if (tool.getIndex() == 0 || tool.getIndex() == 4) {
                toolDisconnected(tool, action);
            }

            // unlink the disconnected tool from the tightness measurements
            tightnessView.disconnectMeasurementsFromSikTool(tool);
        }
    };

    public void setMicronsLabel(String unit) {
        // Turns a unit key into its display label through the activity's calculations.
        micronsLabel.setText(activity.getCalculations().getUnitLabel(unit));
    }

    public void assignTool(Tool newTool) {
        // Locks on the fragment, so the previous-selection check and the tool assignment happen as
        // one step. When validatePrevSelection returns true, the current tool and display stay as
        // they are.
        synchronized (this) {
            if (objEvacuation.validatePrevSelection(newTool)) {
                return;
            }
            tool = newTool;
            setConnectedTool(newTool);
        }
    }

    public void setConnectedTool(Tool newTool) {
        // With no tool, the prompt asking for the required tool replaces the reading and the leak
        // rate shows "--". A new tool clears both until its first reading arrives.
        if (newTool == null){
            delta.setText("--");
            microns.setText(R.string.connect_required_tool);
        } else {
            delta.setText("");
            microns.setText("");
        }
        setMicroonMeasurementStyles();
    }

    public void setMicroonMeasurementStyles() {
        // The style depends on the text on screen: blue 16sp for the connect prompt, black 88sp
        // for a reading. It must run after every change to the microns text.
        if (microns.getText().equals(context.getString(R.string.connect_required_tool))) {
            microns.setTextColor(context.getResources().getColor(R.color.blue_2));
            microns.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            microns.setTextColor(context.getResources().getColor(R.color.k_black));
            microns.setTextSize(TypedValue.COMPLEX_UNIT_SP, 88);
        }
    }

    public void setValues(List<MeasurementValue> newMeasurements){
        // Copies the caller's entries into a new list, so later adds or removes on the caller's
        // list do not change this one.
        auxMeasurements = new ArrayList<>();
        auxMeasurements.addAll(newMeasurements);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated and wired only on the first call and kept afterwards. On later
        // calls the kept view is removed from container before it is returned.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_tab3_evacuation,container,false);
            context = getActivity();
            // The host activity must be a MeasurementsViewActivity, or this cast fails.
            activity = ((MeasurementsViewActivity)context);
            evacuationTabLogs = new ArrayList<>();
            unsavedMicronsLogs = false;
            unsavedTightnessLogs = false;
            objEvacuation.setContext(context);
            objEvacuation.getPrevSelectionFromDB();

            MeasurementValue slpValue = new MeasurementValue(context);
            String slpUnit = ((MeasurementsViewActivity) context).getCalculations().getUnitLabel(((MeasurementsViewActivity) context).userUnits.get("pressure"));
            slpValue.initMeasurementValues("slp", context.getString(R.string.lbl_pressure), slpUnit, false);
            slpValue.setPressureMode(true);

            MeasurementValue llpValue = new MeasurementValue(context);
            String llpUnit = ((MeasurementsViewActivity) context).getCalculations().getUnitLabel(((MeasurementsViewActivity) context).userUnits.get("pressure"));
            llpValue.initMeasurementValues("llp", context.getString(R.string.lbl_pressure), llpUnit, false);
            llpValue.setPressureMode(true);

            ImageView toggle = rootView.findViewById(R.id.iv_toggle_container);
            LinearLayout evacuationExpandedView = rootView.findViewById(R.id.evacuation_expanded_view);
            TextView measurementName = rootView.findViewById(R.id.measurement_container_title_txt);
            trendingBtn = rootView.findViewById(R.id.eva_button_trending);
            logButton = rootView.findViewById(R.id.btn_log_evaluation);
            rvLogEvacuation = rootView.findViewById(R.id.rv_log_evacuation);
            microns = rootView.findViewById(R.id.microns_base);
            delta = rootView.findViewById(R.id.delta_microns);
            micronsLabel = rootView.findViewById(R.id.microns_label);
            chronometerContainer = rootView.findViewById(R.id.chronometer_container);

            LinearLayout tightnessContainer = rootView.findViewById(R.id.tightness_container1);
            // The tightness view gets this fragment so it can add logs and read state through it.
            tightnessView = new TightnessMainView(getActivity(), this);
            tightnessView.init();
            tightnessContainer.addView(tightnessView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            rvLogEvacuation.setLayoutManager(layoutManager);
            // The adapter shares evacuationTabLogs and also gets this fragment.
            logEvaluationAdapter = new MicronsLogAdapter(context, evacuationTabLogs, this);
            rvLogEvacuation.setAdapter(logEvaluationAdapter);

            measurementName.setText(context.getString(R.string.evacuation));
            micronsLabel.setText(activity.getCalculations().getUnitLabel(unit));

            // Registered only when the view is first built, and removed together by the
            // "UnregisterListenerEvacuationModeFragment" broadcast.
            LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerEvacuationModeFragment, new IntentFilter("UnregisterListenerEvacuationModeFragment"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventChangeEvacuationFromTools, new IntentFilter("HGEventChangeEvacuationFromTools"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onSIKToolDisconnect, new IntentFilter("SIKToolLostConnection"));
            LocalBroadcastManager.getInstance(context).registerReceiver(tightnessToolSelection, new IntentFilter("HGEventTightnessToolSelection"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventChangeTightnessTools, new IntentFilter("HGEventChangeTightnessTools"));

            logButton.setOnClickListener(v -> onLogButtonTapped());

            microns.setOnClickListener(v -> onMicronMeasurementTapped());

            trendingBtn.setOnClickListener(view -> {
                if(trendingViewFragment == null){
                    MicronTrendingViewFragment micronTrendingViewFragment = new MicronTrendingViewFragment();
                    micronTrendingViewFragment.setTitle(context.getString(R.string.lbl_evacuation));
                    micronTrendingViewFragment.setMeasurementValues(micronsTrendingValues);
                    micronTrendingViewFragment.setType("microns");
                    micronTrendingViewFragment.setLabelOne("",0);
                    micronTrendingViewFragment.setLabelTwo("",0);
                    trendingViewFragment = micronTrendingViewFragment;
                }
                // isAdded stops a second show of a dialog that is already open.
                if(!trendingViewFragment.isAdded()){
                    trendingViewFragment.show(activity.getSupportFragmentManager(), "trendingView");
                }
            });
            // With no tool yet, evacuationButtonsState disables the trending and log buttons.
            setMicroonMeasurementStyles();
            toggle(toggle, evacuationExpandedView);
            evacuationButtonsState();

            // Logs handed over through setPreviousLoggedValues before the view existed are loaded
            // now that the adapter is ready. The flag is then cleared so they are not loaded a
            // second time.
            if(hasPreviousLogs && previousLoggedValues != null) {
                setLoggedValues(previousLoggedValues);
            }
            hasPreviousLogs = false;
        } else {
            container.removeView(rootView);
        }
        return rootView;
    }

    public void toggle(ImageView toggle, LinearLayout evacuationExpandedView) {
        // isEvacuationExpanded starts true, so the first tap collapses the section and shows the
        // down arrow.
        toggle.setOnClickListener(v -> {
            if (!isEvacuationExpanded){
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                evacuationExpandedView.setVisibility(View.VISIBLE);
            } else {
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                evacuationExpandedView.setVisibility(View.GONE);
            }
            isEvacuationExpanded = !isEvacuationExpanded;
        });
    }

    /**
     * Builds a JSON array by joining the toDictionary strings of finished evacuation logs. A
     * running log, whose end_microns is null, and all tightness logs are skipped. For example, two
     * finished logs give "[a,b]" and none give "[]". It also marks the evacuation logs as saved.
     */
    public String getMicronsLoggedValues() {

        String valueFieldsToSave = "[";

        if(evacuationTabLogs.size()>0){
            for(Object log : evacuationTabLogs){
                if(log instanceof EvacuationLog){
                    if(((EvacuationLog) log).getEnd_microns() == null){
                        continue;
                    }
                    valueFieldsToSave += ((EvacuationLog) log).toDictionary() + ",";
                }
            }
        }

        if(valueFieldsToSave.equals("[")){
            valueFieldsToSave+="]";
        } else {
            // Removes the trailing comma left by the last entry before the closing bracket.
            valueFieldsToSave = valueFieldsToSave.substring(0,valueFieldsToSave.length()-1) + "]";
        }

        unsavedMicronsLogs = false;
        return valueFieldsToSave;
    }

    public boolean isSelectedToolEqualToTool(Tool tool) {

        // With no tool selected, nothing counts as equal.
        if(this.tool == null){
            return false;
        }

        // Devices match on serial number and device type, SIK tools use their own comparison, and
        // a Device against a SIKTool is never equal.
        if(this.tool instanceof Device && tool instanceof Device){
            return this.tool.getSerialNumber().equals(tool.getSerialNumber()) && this.tool.getDeviceType().equals(tool.getDeviceType());
        } else if(this.tool instanceof SIKTool && tool instanceof SIKTool){
            return ((SIKTool)this.tool).isEqualToTool((SIKTool)tool);
        }

        return false;
    }

    public void startNewLog() {
        // The current vacuum is the log's starting value. Because the log goes in at index 0, the
        // live index becomes 0.
        EvacuationLog log = new EvacuationLog(vacuum, unit);
        micronsLiveLogIndex = 0;
        evacuationTabLogs.add(0, log);
        setLogNumberToEachLogType();
        logEvaluationAdapter.notifyDataSetChanged();
        logButton.setText(R.string.stop_label);
    }

    public void addNewTightnessLog(TightnessLog log){
        evacuationTabLogs.add(0,log);
        setLogNumberToEachLogType();
        // The new tightness log takes index 0 and pushes a running evacuation log down one row, so
        // the live index follows it.
        micronsLiveLogIndex = micronsLiveLogIndex+1;
        unsavedTightnessLogs = true;
        logEvaluationAdapter.notifyDataSetChanged();
    }

    public void setLogNumberToEachLogType(){
        // Numbers each log type separately, counting from the oldest entry at the end of the list.
        // For example, [E, T, E] in newest-first order gives index 2 E→1, index 1 T→1 and index 0
        // E→2.
        int index = evacuationTabLogs.size() - 1;
        int evacuationLogNumber = 0;
        int tightnessLogNumber = 0;

        for(int i=index; i>=0; i--){

            if(evacuationTabLogs.get(i) instanceof EvacuationLog){
                evacuationLogNumber = evacuationLogNumber + 1;
                ((EvacuationLog)evacuationTabLogs.get(i)).setEvacuationLogNumber(evacuationLogNumber);
            } else if(evacuationTabLogs.get(i) instanceof TightnessLog) {
                tightnessLogNumber = tightnessLogNumber + 1;
                ((TightnessLog)evacuationTabLogs.get(i)).setTightnessLogNumber(tightnessLogNumber);
            }
        }
    }

    public Boolean hasUnsavedLogs(){
        // Reports never count as unsaved, whatever the flags say.
        if(!isReport){
            return (unsavedMicronsLogs || unsavedTightnessLogs);
        } else {
            return false;
        }
    }

    public boolean hasLogs(){
        return evacuationTabLogs!=null && evacuationTabLogs.size()>0;
    }

    public boolean hasTightnessLogs(){
        if(evacuationTabLogs!=null && evacuationTabLogs.size()>0) {
            for(Object log : evacuationTabLogs){
                if(log instanceof TightnessLog){
                    return true;
                }
            }
        }
        return false;
    }

    public void setTightnessLogsWithTool() {
        // Marks every tightness log so it is saved together with its tool information.
        if(evacuationTabLogs!=null && evacuationTabLogs.size()>0) {
            for(Object log : evacuationTabLogs){
                if(log instanceof TightnessLog){
                    ((TightnessLog) log).setSaveWithToolInfo(true);
                }
            }
        }
    }

    public boolean hasMicronsLogs(){
        if(evacuationTabLogs!=null && evacuationTabLogs.size()>0) {
            for(Object log : evacuationTabLogs){
                if(log instanceof EvacuationLog){
                    return true;
                }
            }
        }
        return false;
    }

    public void onLogButtonTapped(){

        // The selected state of the log button means an evacuation log is running.
        if (logButton.isSelected()) {
            RecyclerView.ViewHolder liveHolder = rvLogEvacuation.findViewHolderForAdapterPosition(micronsLiveLogIndex);
            // The holder is null when the live row is off screen. The list is scrolled to it and
            // the tap ends without stopping the log or toggling the button, so the user must tap
            // again.
            if (liveHolder == null) {
                rvLogEvacuation.scrollToPosition(micronsLiveLogIndex);
                return;
            }
            LinearLayout l = (LinearLayout) liveHolder.itemView;
            Chronometer c = l.findViewById(R.id.time_microns);
            // Stops the row's chronometer. Its tag is read as a Long elapsed time and saved as the
            // log's time.
            c.stop();
            logEvaluationAdapter.setChronometerRunning(false);
            // The cast assumes the live index still points at an evacuation log.
            EvacuationLog log = (EvacuationLog) evacuationTabLogs.get(micronsLiveLogIndex);

            if(log != null){
                // Closing a log records the current vacuum as its end, which is what
                // getMicronsLoggedValues checks before it exports the log.
                log.setEnd_microns(vacuum);
                log.setLogged(true);
                Long x = (Long) c.getTag();
                log.setTime(x.doubleValue());
                log.setIsSMAN(isSMAN);
                unsavedMicronsLogs = true;
                logEvaluationAdapter.notifyDataSetChanged();
            }
            logButton.setText(R.string.start_label);
        }
        else {
            startNewLog();
        }
        // Flips the running state after either a stop or a start.
        logButton.setSelected(!logButton.isSelected());
    }

    private void onMicronMeasurementTapped() {
        // Builds a microns request for the selection dialog with tool index 4, the current unit
        // label and the current tool's serial number, or an empty serial when no tool is set.
        MeasurementValue measurementValue = new MeasurementValue(context);
        measurementValue.name = "microns";
        measurementValue.setToolIndex(4);
        measurementValue.unit = activity.getCalculations().getUnitLabel(unit);
        measurementValue.setSerialNumber(tool != null ? tool.getSerialNumber() : "");
        ToolSelectionDialogFragment fragment = ToolSelectionDialogFragment.newInstance(measurementValue);
        fragment.setContainerName("evacuation");
        fragment.show(getChildFragmentManager(), ToolSelectionDialogFragment.TAG);
    }

    public void showTightnessToolSelectionDialogFragment(Bundle bundle) {
        // The bundle must carry the MeasurementValue under "measurement".
        MeasurementValue measurementValue = (MeasurementValue) bundle.getSerializable("measurement");
        ToolSelectionDialogFragment fragment = ToolSelectionDialogFragment.newInstance(measurementValue);
        fragment.setContainerName("tightness");
        fragment.show(getChildFragmentManager(), ToolSelectionDialogFragment.TAG);
    }

    public void defaultNoVacuumMode(){
        // Shows "ATM" with "--" for the leak rate. Because evacuationButtonsState checks the text,
        // this also disables trending and logging.
        microns.setText("ATM");
        microns.setTextColor(Color.BLACK);
        delta.setText("--");
        evacuationButtonsState();
    }

    public void onSMANMeasurementsReceived(String newData, String newToolType) {
        try {
            JSONObject obj = new JSONObject(newData);
            String newToolSN = obj.getString("serialNumber");

            // Readings are used only when the current tool is a SMAN4 with the same device type
            // and serial number as the reading.
            if(tool == null || !(tool instanceof SMAN4)){
                return;
            }

            if(!tool.getDeviceType().equals(newToolType) || !tool.getSerialNumber().equals(newToolSN)){return;}

            if(isReport){return;}

            // leakRate is first kept as the raw double text, for example "12.5". It stays that way
            // when the raw vacuum is 3000.0.
            vacuum = obj.getDouble("vacuum");
            leakRate = Double.toString(obj.getDouble("leakRate"));

            // Any raw vacuum other than 3000.0 is scaled by ten. Below 2000 after scaling, the
            // leak rate is scaled too. For example, raw 150 and leak 12.3 give 1500 and "123". Raw
            // 250 and leak 60 give 2500 and "60". Raw 100 and leak 60 give 600, which shows "OL".
            if(vacuum != 3000.0 ){
                vacuum =(obj.getDouble("vacuum") * 10.0);
                double leakRateVal = Double.valueOf(leakRate);

                if(vacuum < 2000.0) {
                    leakRateVal*= 10.0;
                    leakRate = String.format(Locale.US, "%d", Double.valueOf(leakRateVal).longValue());
                } else {
                    leakRate = String.format(Locale.US, "%d", Double.valueOf(leakRate).longValue());
                }
                // Checked against the value after any scaling, so the ±500 limits apply to what is
                // shown.
                if (leakRateVal > 500.0) {
                    leakRate = "OL";
                } else if (leakRateVal < -500.0) {
                    leakRate = "-OL";
                }
            }

            isSMAN = true;
            String value = objEvacuation.formatVacuumValue(vacuum.toString(), unit, isSMAN);
            microns.setText(value);
            // Vacuum mode needs a raw reading other than 3000.0 and a scaled one below 10000. It
            // comes after the text, which the trending entry takes.
            setVacuumMode((obj.getDouble("vacuum")!=3000.0) && (vacuum < 10000.0));
            setMicroonMeasurementStyles();
        } catch (JSONException exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }
        // Runs after a successful reading or a JSON error, but not after the early returns inside
        // the try, which leave the method.
        evacuationButtonsState();
    }

    private void evacuationButtonsState() {
        // Both buttons are enabled only with a tool selected and a reading that is not "ATM" or
        // "-ATM". The colours and backgrounds follow.
        if(tool != null && !microns.getText().equals("ATM") && !microns.getText().equals("-ATM")){
            trendingBtn.setEnabled(true);
            logButton.setEnabled(true);

            updateBorderColor(trendingBtn,context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));
            updateBorderColor(logButton, context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));

        } else {
            trendingBtn.setEnabled(false);
            logButton.setEnabled(false);
            updateBorderColor(trendingBtn,context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
            updateBorderColor(logButton,context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));

        }
    }

    public void onVacuumMeasurementsReceived(String newData) {
        try {
            JSONObject obj = new JSONObject(newData);
            String newToolSN = obj.getString("serialNumber");
            String newToolType = obj.getString("productCode");

            // Accepts VACUUM and SIKSMAN tools and requires the serial number and productCode to
            // match the current tool.
            if(tool == null || (!(tool instanceof VACUUM) && !(tool instanceof SIKSMAN))){return;}

            if(!tool.getSerialNumber().equals(newToolSN) || !tool.getDeviceType().equals(newToolType)){return;}

            if(isReport){return;}

            vacuum = obj.getDouble("microns");
            double leakRateDouble = obj.getDouble("leakRate");

            // Leak rates above 500 or below -6000 show "----". Others are rounded to whole
            // numbers, for example -12.6 becomes "-13".
            if (leakRateDouble > 500.0 || leakRateDouble < -6000.0) {
                leakRate = "----";
            } else {
                leakRate = String.format(Locale.US, "%.0f", leakRateDouble);
            }

            // A SIK tool at index 0 counts as SMAN here. That choice affects both the formatting
            // and the vacuum limit below: below 10000 for SMAN, up to 25000 inclusive otherwise.
            if(tool instanceof SIKTool && ((SIKTool) tool).getIndex() == 0){
                isSMAN = true;
            } else {
                isSMAN = false;
            }

            String value = objEvacuation.formatVacuumValue(vacuum.toString(), unit, isSMAN);
            microns.setText(value);
            // After the text, which the trending entry takes.
            setVacuumMode(isSMAN ? vacuum < 10000.0 : vacuum <= 25000.0);
            setMicroonMeasurementStyles();
        } catch (JSONException exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }
        evacuationButtonsState();
    }

    public void updateTightnessMeasurementsFromTool(Tool tool) {
        // A null tool or a tightness view that is not built yet is ignored.
        if( tool != null && tightnessView != null){
            tightnessView.updateTightnessMeasurementsFromTool(tool);
        }
    }

    /**
     * Formats the "microns" field of a reading without changing any fragment state. A parse error
     * is logged and gives an empty map.
     */
    public HashMap<String, String> getVacuumMeasurementsData(String newData, boolean isSMAN) {
        HashMap<String, String> measurements = new HashMap<String, String>();

        try {
            JSONObject obj = new JSONObject(newData);
            Double vacuumValue = obj.getDouble("microns");
            String result = objEvacuation.formatVacuumValue(vacuumValue.toString(), activity.getCalculations().getUnitLabel(unit), isSMAN);
            measurements.put("value",result);
            measurements.put("unit", activity.getCalculations().getUnitLabel(unit));
            measurements.put("decimalFormat", MeasurementCalculations.getDecimalFormatByVacuumUnit(activity.getCalculations().getUnitLabel(unit)));
        } catch (JSONException exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }

        return measurements;
    }

    /**
     * Checks the tool's slp and llp pressures, plus its barometer when one is reported, with the
     * activity's micron-pressure check. Missing keys raise JSONException and unparsable numbers
     * raise NumberFormatException, and both return false. When the check passes, the tool is
     * assigned only if none is selected, and the method returns true in both cases.
     */
    public boolean validateMicronMode(Tool connectingTool) {

        String pressureValues = "";
        try {
            pressureValues = connectingTool.getJSONData();
            JSONObject obj = new JSONObject(pressureValues);

            HashMap<String,Float> pressureMap = new HashMap<>();
            try {
                 // error could occur here if there is no pressure value
                String slpString = obj.getString("slp");
                String llpString = obj.getString("llp");
                Float slpFloat = new Float(slpString);
                Float llpFloat = new Float(llpString);
                Float barometerFloat = null;
                if(obj.has("barometer")){
                    String barometerString = obj.getString("barometer");
                    barometerFloat = new Float(barometerString);
                }
                // SIK pressures are offset by the barometer, when one is reported, before the
                // check. For example, slp 2.0 with barometer 14.7 is checked as 16.7.
                if(connectingTool instanceof SIKTool && barometerFloat != null) { //SIK
                    slpFloat = slpFloat + barometerFloat;
                    llpFloat = llpFloat + barometerFloat;
                }
                pressureMap.put("slp", slpFloat);
                pressureMap.put("llp", llpFloat);
                if(barometerFloat != null){
                    pressureMap.put("barometer", barometerFloat);
                }
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG,nfe.getMessage());
                return false;
            }

            // activity is set in onCreateView, so before that every tool fails the check.
            if(activity == null){return false;}

            if(!activity.getCalculations().checkMicronPressure(pressureMap, null)) {
                return false;
            }

            if(tool == null){
                assignTool(connectingTool);
            }
            return true;
        } catch (JSONException err){
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Removes only evacuation logs and stops the chronometer display. Tightness logs and their
     * unsaved flag stay.
     */
    public void resetMicronsLogs() {
        logButton.setEnabled(true);
        logButton.setSelected(false);
        for (Iterator<Object> iterator = evacuationTabLogs.iterator(); iterator.hasNext(); ) {
            Object mLog = iterator.next();
            if(mLog instanceof EvacuationLog){
                iterator.remove();
            }
        }
        // The flag is cleared when no evacuation logs remain.
        if(!hasMicronsLogs()){
            unsavedMicronsLogs = false;
        }
        logEvaluationAdapter.setChronometerRunning(false);
        logEvaluationAdapter.notifyDataSetChanged();
        // Empties the trending list, so the next setVacuumMode adds the new reading at index 0
        // through its fallback.
        micronsTrendingValues.clear();
        if(trendingViewFragment != null){
            trendingViewFragment.clearChart(false);
        }
        logButton.setText(R.string.start_label);
    }

    public void setVacuumMode(Boolean isVacuumAvailable){
        // Enables logging only while the reading is in vacuum range, and puts the leak rate from
        // the last reading into delta.
        logButton.setEnabled(isVacuumAvailable);
        delta.setText(leakRate);
        try {
            // Replaces the latest trending entry with the microns text on screen. On an empty
            // list, set throws and the entry is added instead, labelled with the lbl_microns
            // string rather than the unit label.
            micronsTrendingValues.set(0, new TrendingValue("microns", microns.getText().toString(), activity.getCalculations().getUnitLabel(unit), leakRate));
        } catch (IndexOutOfBoundsException indexException) {
            micronsTrendingValues.add(0, new TrendingValue("microns", microns.getText().toString(), context.getResources().getString(R.string.lbl_microns), leakRate));
        }
    }

    public void deleteMicronsLog(int logPosition) {
        // logPosition is an index into evacuationTabLogs, newest first.
        evacuationTabLogs.remove(logPosition);
        if(logPosition < micronsLiveLogIndex){
            micronsLiveLogIndex = micronsLiveLogIndex - 1;
        }
        logEvaluationAdapter.notifyDataSetChanged();
        // Renumbers the remaining logs. Both unsaved flags are cleared only when no logs of either
        // kind remain.
        setLogNumberToEachLogType();
        if(evacuationTabLogs.isEmpty()){
            unsavedMicronsLogs = false;
            unsavedTightnessLogs = false;
        }
    }

    /**
     * Sends a connected event for the tool with its evacuation logs as meta, then a second event
     * with the tool's raw JSON data. SIK tools get {"logs":[...]}, and Devices also get their
     * protocol version. getMicronsLoggedValues marks the evacuation logs as saved.
     */
    public void prepareMicronsMeasurements(Tool connectingTool){

        String trackingMicronsJSON = "";
        boolean isSikTool = connectingTool instanceof SIKTool;
        if(connectingTool != null && isSikTool) { //SIK
            trackingMicronsJSON = "{\"logs\":" + getMicronsLoggedValues() + "}";
            String deviceType = connectingTool.getDeviceType();
            String serialNumber = connectingTool.getSerialNumber();
            if (deviceType.length() <= 2 && deviceType.contains("B")) {
                String toolSnAndType = String.format("%s%s", serialNumber, deviceType);
            }

        } else if(connectingTool instanceof Device){
            Device device = ((Device) connectingTool);

            String microns = getMicronsLoggedValues();
            String serialNumber = device.getSerialNumber();

            String micronsLogsJSON = "{\"logs\":" + microns + ",\"protocol\":" + device.getProtocolVersion().getValue() + "}";

            trackingMicronsJSON = micronsLogsJSON;
        }

        // With a null tool nothing is sent, and the unsaved flag is left as it was.
        if (connectingTool != null) {
            WritableMap params = Arguments.createMap();
            params.putString("id", connectingTool.getSerialNumber());
            params.putString("type",connectingTool.getDeviceType());
            params.putString("meta",trackingMicronsJSON);
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimDeviceConnected", params);

            WritableMap trackingMicronsData = Arguments.createMap();
            trackingMicronsData.putString("deviceId",connectingTool.getSerialNumber());
            trackingMicronsData.putString("measurementValues", connectingTool.getJSONData());
            MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "setDeviceShimMeasurementsReceived", trackingMicronsData);
        }
    }

    public void prepareTightnessMeasurements(){

        String tightnessJsonData = "";
        // Sends one event for each tightness log, carrying that log's dictionary as containerJSON.
        if(evacuationTabLogs.size()>0){
            for(Object log : evacuationTabLogs){
                if(log instanceof TightnessLog){
                    tightnessJsonData = ((TightnessLog) log).toDictionary();
                    WritableMap tightnessNativeMap = Arguments.createMap();
                    tightnessNativeMap.putString("containerJSON", tightnessJsonData);
                    MeasurementModule.sendEvent(MeasurementModule.getReactContext(),"onTightnessContainerDataReceived",tightnessNativeMap);
                }
            }
        }
        // The flag is cleared even when there were no tightness logs to send.
        unsavedTightnessLogs = false;
    }

    public void setUnsavedLogs(boolean unsaved){
        unsavedMicronsLogs = unsaved;
        unsavedTightnessLogs = unsaved;
    }

    public void updateBorderColor(TextView textView, int textColor, Drawable background) {
        textView.setTextColor(textColor);
        textView.setBackground(background);
    }

    public void toolDisconnected(Tool tool, String action){

        // The "onHeartButtonTapped" action also forgets the stored previous selection.
        if(action!= null && action.equals("onHeartButtonTapped")){
            objEvacuation.savePrevSelection(null);
        }
        if(this.tool == null){return;}

        // The current tool is cleared only when the disconnected tool equals it.
        if(objEvacuation.isEqualToTool(this.tool, tool)) {
            assignTool(null);
        }
    }

    public void addLogs(Object log) {
        // Appends at the end, the oldest position, without renumbering or notifying the adapter.
        evacuationTabLogs.add(log);
    }

    /**
     * Uses the same array building as getMicronsLoggedValues but also includes tightness logs, and
     * leaves the unsaved flags unchanged.
     */
    public String getLoggedValues(){

        String valueFieldsToSave = "[";

        if(!evacuationTabLogs.isEmpty()){
            for(Object log : evacuationTabLogs){
                if(log instanceof EvacuationLog){
                    if(((EvacuationLog) log).getEnd_microns() == null){
                        continue;
                    }
                    valueFieldsToSave += ((EvacuationLog) log).toDictionary() + ",";
                } else if(log instanceof TightnessLog){
                    valueFieldsToSave += ((TightnessLog) log).toDictionary() + ",";
                }
            }
        }

        if(valueFieldsToSave.equals("[")){
            valueFieldsToSave+="]";
        } else {
            valueFieldsToSave=valueFieldsToSave.substring(0,valueFieldsToSave.length()-1)+"]";
        }
        return valueFieldsToSave;
    }

    public void setLoggedValues(JSONArray loggedValues) {
        int dataSize =  loggedValues.length();
        // An empty array returns early and keeps the current logs.
        if(dataSize == 0) return;
        evacuationTabLogs.clear();
        // Walks from last to first and inserts each entry at index 0, so the list ends up in the
        // array's order. Entries with "end_microns" become evacuation logs, and all others are
        // rebuilt by the tightness view.
        for(int i = dataSize - 1 ; i >= 0; i--){
            try{
            JSONObject obj = loggedValues.getJSONObject(i);
            if(obj.has("end_microns")) {
                EvacuationLog newLog = new EvacuationLog(obj);
                if (isSMAN == null) {
                    isSMAN = obj.getBoolean("isSMAN");
                }
                newLog.setUnit(unit);
                evacuationTabLogs.add(0, newLog);
                unsavedMicronsLogs = true;
            } else {
                TightnessLog tightnessLog = tightnessView.getTightnessLogSavedData(obj);
                evacuationTabLogs.add(0, tightnessLog);
                unsavedTightnessLogs = true;
            }
            // Renumbers after each entry, so the numbering is already correct if a later entry
            // fails.
            setLogNumberToEachLogType();

            } catch (JSONException exception){
                // An entry that fails to parse is logged and skipped, and the rest still load.
                Log.e(LOG_TAG, exception.getMessage());
            }
        }
        logEvaluationAdapter.notifyDataSetChanged();
    }

    public Tool getTool() {
        return tool;
    }

    public TrendingViewFragment getTrendingViewFragment() {
        return trendingViewFragment;
    }

    public String getUnit() {
        return unit;
    }

    public void setHasPreviousLogs(boolean hasLogs) {
        // Only read on the first onCreateView; it must be set before the view is built to take
        // effect.
        hasPreviousLogs = hasLogs;
    }

    public void setPreviousLoggedValues(JSONArray loggedValues) {
        previousLoggedValues = loggedValues;
    }

    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {
        this.trendingViewFragment = trendingViewFragment;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
