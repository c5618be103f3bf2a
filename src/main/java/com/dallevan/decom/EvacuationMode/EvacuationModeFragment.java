/*
 * Drives the evacuation (vacuum) tab: it shows live vacuum and leak-rate readings from one
 * assigned tool, records timed evacuation logs in a list, and feeds a trending chart. Tool
 * selection, archived logs, tool loss and teardown arrive as local broadcasts, which are
 * registered when the view is first built. Readings from other code pass through
 * onSMANMeasurementsReceived or onVacuumMeasurementsReceived. Both of these check that the reading
 * comes from the assigned tool, then call setVacuumMode. setVacuumMode enables logging and can
 * start the first log on its own. The logs are turned into JSON by getLoggedValues and sent out in
 * JavaScript calls built by prepareMicronsMeasurements.
 */
package com.dallevan.decom.EvacuationMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.FPD.DEV.SMAN4;
import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.TOOLS.VACUUM;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.SelectionToolFilter.ToolSelectionDialogFragment;
import com.dallevan.decom.Trending.charts.MicronTrendingViewFragment;
import com.dallevan.decom.Trending.charts.TrendingAdapter.TrendingValue;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its view hierarchy in rootView across onCreateView calls, so the fields set up there
 * (views, adapter, log list) exist only after the first onCreateView and are never rebuilt.
 */
public class EvacuationModeFragment extends Fragment {


    MeasurementsViewActivity activity;
    List<MeasurementValue> auxMeasurements;
    Context context;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<EvacuationLog> getMicronsLogs() {
        return micronsLogs;
    }

    private Tool tool;
    /**
     * Unit key passed to getUnitLabel and formatVacuumValue; archived logs without a unit also
     * fall back to "microns".
     */
    private String unit = "microns";
    /**
     * When true, live readings and tool-change broadcasts are ignored, and hasUnsavedLogs always
     * reports false.
     */
    public Boolean isReport=false;
    public Boolean hasDifferentUnits=false;

    /**
     * Synchronized on the fragment so that concurrent callers swap the tool and refresh its views
     * one at a time; when validatePrevSelection returns true the call returns and the current tool
     * stays.
     */
    public void assignTool(Tool tool){

        synchronized (this){

            if(objEvacuation.validatePrevSelection(tool))
                return;

            this.tool=tool;

            setConnectedTool(tool);

        }
    }

    /**
     * Resets the reading area for the given tool: null shows the connect prompt and hides the
     * serial, and a tool clears the old readings and shows its formatted serial.
     */
    public void setConnectedTool(Tool tool){
        serialNumber.setVisibility(tool != null ? View.VISIBLE : View.INVISIBLE);
        microns.setTextColor(Color.BLACK);
        micronsLabel.setText(activity.getCalculations().getUnitLabel(unit));
        if (tool == null) {
            serialNumber.setText("");
            delta.setText("");
            microns.setText(R.string.connect_tools);
        } else {
            delta.setText("");
            microns.setText("");
            serialNumber.setText(objEvacuation.formatSerialNumber(tool, tool.getSerialNumber()));
        }
        applyPrevSelectionStyles();
    }

    /**
     * The connect prompt is drawn in blue only while a previous selection exists and the prompt
     * text is on screen; any other text falls back to black.
     */
    public void applyPrevSelectionStyles(){
        if((objEvacuation.getPrevSelection()!=null)&&(microns.getText().equals(context.getString(R.string.connect_tools)))){
            microns.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
        }else{
            microns.setTextColor(Color.BLACK);
        }
    }

    public Tool getTool(){
        return tool;
    }

    public void setTrendingViewFragment(TrendingViewFragment trendingViewFragment) {

        this.trendingViewFragment = trendingViewFragment;
    }

    public TrendingViewFragment getTrendingViewFragment() {

        return this.trendingViewFragment;
    }

    /**
     * Copies the given values into a new list, so later changes to the caller's list do not reach
     * auxMeasurements.
     */
    public void setValues (List<MeasurementValue> values) {


        auxMeasurements = new ArrayList<>();
        auxMeasurements.addAll(values);


    }

    View rootView;
    Button logButton;
    RecyclerView rvLogEvacuation;
    LinearLayout chronometerContainer;
    MicronsLogAdapter logEvaluationAdapter;
    /**
     * Set when a log is stopped and cleared by getLoggedValues or by deleting the last log.
     */
    public Boolean unsavedLogs;
    /**
     * Newest log first: startNewLog inserts at index 0, and the running log is always the one at
     * index 0.
     */
    List<EvacuationLog> micronsLogs;
    /**
     * Last vacuum reading in display units; it becomes the start value of a new log and the end
     * value of a stopped one.
     */
    Double vacuum;
    Boolean isSMAN;
    String leakRate;
    /**
     * When this equals 2 during the first onCreateView of a report, the archived report is shown
     * at once.
     */
    public Integer tabSelected=null;
    Evacuation objEvacuation =new Evacuation();

    TextView serialNumber;
    TextView microns;
    TextView micronsLabel;
    TextView delta;

    /**
     * Slot 0 holds the latest reading; the trending chart is handed this same list.
     */
    List<TrendingValue> micronsTrendingValues = new ArrayList<TrendingValue>();
    /**
     * True until the first reading in vacuum mode auto-starts a log; it is set back to true by
     * resetLogs and when the last log is deleted.
     */
    Boolean firstLog;
    String LOG_TAG = EvacuationModeFragment.class.getSimpleName();

    TrendingViewFragment trendingViewFragment = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // The first call builds everything and registers the four receivers; later calls reuse the
        // view and register nothing again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab3_evacuation, container, false);
            context = getActivity();
            activity = (MeasurementsViewActivity)context;
            firstLog = true;
            micronsLogs = new ArrayList<EvacuationLog>();
            unsavedLogs=false;
            objEvacuation.setContext(context);
            objEvacuation.getPrevSelectionFromDB();
            MeasurementValue slpValue = new MeasurementValue(context);
            slpValue.initMeasurementValues("slp", context.getString(R.string.lbl_pressure), "PSIG");
            slpValue.setPressureMode(true);
            MeasurementValue llpValue = new MeasurementValue(context);
            llpValue.initMeasurementValues("llp", context.getString(R.string.lbl_pressure), "PSIG");
            llpValue.setPressureMode(true);


            Button bTending = (Button) rootView.findViewById(R.id.eva_button_trending);
            logButton = (Button) rootView.findViewById(R.id.btn_log_evaluation);
            rvLogEvacuation = (RecyclerView) rootView.findViewById(R.id.rv_log_evacuation);
            serialNumber = (TextView) rootView.findViewById(R.id.serial_number_microns);
            microns = (TextView) rootView.findViewById(R.id.microns_base);
            delta = (TextView) rootView.findViewById(R.id.delta_microns);
            micronsLabel = (TextView) rootView.findViewById(R.id.microns_label);
            chronometerContainer = (LinearLayout) rootView.findViewById(R.id.chronometer_container);


            LinearLayoutManager logsLayoutManager = new LinearLayoutManager(getContext());
            rvLogEvacuation.setLayoutManager(logsLayoutManager);
            logEvaluationAdapter = new MicronsLogAdapter(context,micronsLogs,this);
            rvLogEvacuation.setAdapter(logEvaluationAdapter);

            // These receivers stay registered until an "UnregisterListenerEvacuationModeFragment"
            // broadcast arrives; nothing in the view lifecycle removes them.
            LocalBroadcastManager.getInstance(context).registerReceiver(onUnregisterListenerEvacuationModeFragment ,
                    new IntentFilter("UnregisterListenerEvacuationModeFragment"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventChangeEvacuationFromTools ,
                    new IntentFilter("HGEventChangeEvacuationFromTools"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onSIKToolDisconnect,
                    new IntentFilter("SIKToolLostConnection"));
            LocalBroadcastManager.getInstance(context).registerReceiver(onEventUpdateLogs,
            new IntentFilter("HGEventArchivedVacuumLogsUpdate"));

            logButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onLogButtonTapped();
                }
            });
            serialNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSerialNumberTapped();
                }
            });
            microns.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap on the reading opens tool selection only while it shows the connect
                    // prompt.
                    if (microns.getText().equals(getContext().getString(R.string.connect_tools))) {

                        onSerialNumberTapped();

                    }
                }
            });

            bTending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The chart opens only when a tool is assigned and the reading is not the
                    // no-vacuum "ATM" text.
                    if(tool!=null && !microns.getText().equals("ATM") && !microns.getText().equals("-ATM")){

                        getResources();
                        // The chart fragment is created once and kept; the isAdded check stops a
                        // second show() while it is already displayed.
                        if (trendingViewFragment==null){
                            MicronTrendingViewFragment fragment = new MicronTrendingViewFragment();
                            fragment.setTitle(context.getString(R.string.measurement_title));
                            fragment.setMeasurementValues(micronsTrendingValues);
                            fragment.setType("microns");
                            fragment.setLabelOne("",0);
                            fragment.setLabelTwo("",0);
                            trendingViewFragment=fragment;
                        }
                        if (!trendingViewFragment.isAdded()){
                            trendingViewFragment.show(activity.getSupportFragmentManager(), "trendingView");
                        }

                    }
                }
            });


            if(isReport){

                if((tabSelected!=null)&&(tabSelected==2)){

                    activity.displayArchivedReport();
                }
            }

        } else {
            // Reusing the existing view hierarchy: detach it from its previous parent first.
            container.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Builds a JSON array from the toDictionary text of each finished log and skips the running
     * log, whose end value is null. For example, one finished log and one running log give
     * "[{...}]", and no finished logs give "[]". The trailing comma is cut before the closing
     * bracket. Calling this also marks the logs as saved.
     */
    public String getLoggedValues(){

        String json = "[";

        if (micronsLogs.size() > 0) {

            for (EvacuationLog evacuationLog : micronsLogs) {

                if(evacuationLog.getEnd_microns()==null)
                    continue;

                json += evacuationLog.toDictionary() + ",";

            }

        }

        if(json.equals("[")) {

            json += "]";

        } else {

            json = json.substring(0, json.length() - 1) + "]";
        }
        unsavedLogs=false;
        return json;
    }

    /**
     * A Device matches on both serial number and device type, and two SIKTools are compared with
     * isEqualToTool; mixed kinds or no assigned tool give false.
     */
    public boolean isSelectedToolEqualToTool(Tool tool){

        if (this.tool==null){
            return false;
        }

        if((this.tool instanceof Device)&&(tool instanceof Device)){


            return ((this.tool.getSerialNumber().equals(tool.getSerialNumber()))&&(this.tool.getDeviceType().equals(tool.getDeviceType())));

        }else if ((this.tool instanceof SIKTool)&&(tool instanceof SIKTool)){

            return ((SIKTool)this.tool).isEqualToTool((SIKTool) tool);
        }
        return false;

    }

    /**
     * Replaces all logs with archived ones and hides the chronometer. Each entry is inserted at
     * index 0, so the list ends up in reverse array order, matching the newest-first order used by
     * startNewLog. An entry that fails to parse is logged and skipped.
     */
    public void setLoggedValues(JSONArray logs){

        chronometerContainer.setVisibility(View.GONE);
        micronsLogs.clear();
        Integer size = logs.length();
        for (Integer i = 0; i < size; i++) {

            try {

                JSONObject log = logs.getJSONObject(i);
                EvacuationLog loggedValue = new EvacuationLog(log);
                if (loggedValue.getUnit() == null){
                    loggedValue.setUnit("microns");
                }
                micronsLogs.add(0,loggedValue);

            } catch (JSONException e) {

                Log.e(LOG_TAG, e.getMessage());
            }
        }
        if(logEvaluationAdapter!=null){

            logEvaluationAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Opens a log that starts at the current vacuum value and switches the button to its stop
     * label; the caller is responsible for the button's selected state.
     */
    public void startNewLog(){


        EvacuationLog objLog = new EvacuationLog(vacuum,unit);
        micronsLogs.add(0,objLog);

        logEvaluationAdapter.notifyDataSetChanged();

        logButton.setText(R.string.stop_label);
    }

    public Boolean hasUnsavedLogs(){

        if(isReport)
            return false;
        else
            return unsavedLogs;
    }

    public boolean hasLogs() {
        if (micronsLogs != null && micronsLogs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The button's selected state means a log is running. The stop branch reads the running
     * chronometer from the row at position 0. It saves the current vacuum and the elapsed
     * milliseconds into micronsLogs.get(0).
     */
    public void onLogButtonTapped(){

        if(!(tool==null)&&(!microns.getText().equals("ATM"))&&(!microns.getText().equals("-ATM"))){
            if(logButton.isSelected()) {


                // The row at adapter position 0 belongs to micronsLogs.get(0). The chronometer tag
                // must hold a Long of elapsed milliseconds.
                RecyclerView.ViewHolder topHolder = rvLogEvacuation.findViewHolderForAdapterPosition(0);
                // If row 0 is not laid out, the list scrolls to it and returns before the toggle
                // below. The log keeps running, and the user has to tap again.
                if (topHolder == null) {
                    rvLogEvacuation.scrollToPosition(0);
                    return;
                }
                LinearLayout logHeader = (LinearLayout) topHolder.itemView;
                Chronometer chronometer = (Chronometer) logHeader.findViewById(R.id.time_microns);

                chronometer.stop();
                logEvaluationAdapter.setChronometerRunning(false);

                EvacuationLog loggedValue = micronsLogs.get(0);

                if (loggedValue != null){

                    loggedValue.setEnd_microns(vacuum);
                    loggedValue.setLogged(true);
                    long stoppedMilliseconds = (new Long(((Long) chronometer.getTag()))).longValue();
                    loggedValue.setTime(new Double(stoppedMilliseconds));
                    unsavedLogs = true;
                    logEvaluationAdapter.notifyDataSetChanged();
                }

                logButton.setText(R.string.start_label);

            } else {

                startNewLog();

            }
            // Toggles the selected state only after a start or a completed stop.
            logButton.setSelected(!logButton.isSelected());
        }
    }
    
    /**
     * Opens tool selection for the vacuum slot, using tool index 4 and the current unit label. The
     * serial number is empty when no tool is assigned.
     */
    private void onSerialNumberTapped() {

        Bundle bundle = new Bundle();

            MeasurementValue measurement = new MeasurementValue(context);
            measurement.name = "microns";
            measurement.setToolIndex(4);
            measurement.unit = activity.getCalculations().getUnitLabel(unit);

            String providedSerial = "";
            if (tool != null) {
                providedSerial = tool.getSerialNumber();
            }

            measurement.setSerialNumber(providedSerial);
            bundle.putSerializable("measurement", measurement);

        DialogFragment dialog = new ToolSelectionDialogFragment();

        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Shows "ATM". The log and chart buttons both check for this text and refuse to act while it
     * is shown.
     */
    public void defaultNoVacuumMode(){
        microns.setText("ATM");
        microns.setTextColor(Color.BLACK);
        delta.setText("");
    }

    /**
     * Handles SMAN4 readings and drops any reading whose serial or product code differs from the
     * assigned tool's. A raw vacuum of 3000 skips all scaling. Otherwise the vacuum is multiplied
     * by 10. For example, a raw 150 becomes 1500, which is below 2000, so a leak rate of 12.3
     * becomes 123 and is shown as "123". A raw 250 becomes 2500, and the same 12.3 is only
     * truncated to "12". A delta beyond ±500 shows as "OL" or "-OL".
     */
    public void onSMANMeasurementsReceived(String json, String productCode){

        try {
            JSONObject jsonObject = new JSONObject(json);

            String serialNumber = jsonObject.getString("serialNumber");

            if (tool==null){
                return;
            }

            if (!(tool instanceof SMAN4)){

                return;
            }

            if(!(tool.getDeviceType().equals(productCode))||!(tool.getSerialNumber().equals(serialNumber))){

                return;
            }

            if (isReport){

                return;
            }

            vacuum = jsonObject.getDouble("vacuum");
            leakRate = Double.toString(jsonObject.getDouble("leakRate"));

            if(vacuum!=3000){
                vacuum = jsonObject.getDouble("vacuum")*10;
                Double delta = Double.valueOf(leakRate);
                if(vacuum< 2000){
                    delta = delta*10;
                    leakRate = String.format(Locale.US,"%d",delta.longValue());
                }else{
                    leakRate = String.format(Locale.US,"%d",Double.valueOf(leakRate).longValue());
                }

                if (delta>500){
                    leakRate = "OL";
                }else if (delta<-500){
                    leakRate = "-OL";
                }
            }

            // Vacuum mode needs a raw value other than 3000 and a scaled value below 10000.
            setVacuumMode((jsonObject.getDouble("vacuum")!=3000 && vacuum<10000));

            isSMAN=true;

            String labelValue = objEvacuation.formatVacuumValue(vacuum.toString(),unit,isSMAN);
            this.microns.setText(labelValue);
            applyPrevSelectionStyles();

        } catch (JSONException e) {

            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Handles VACUUM and SMAN5 readings, matched on the assigned tool's serial number and product
     * code. A leak rate above 500 or below -6000 shows "----". Any other leak rate is rounded to a
     * whole number, so 12.6 shows as "13".
     */
    public void onVacuumMeasurementsReceived(String json){

        try {
            JSONObject jsonObject = new JSONObject(json);

            String serialNumber = jsonObject.getString("serialNumber");
            String productCode = jsonObject.getString("productCode");

            if (tool==null){
                return;
            }

            if (!(tool instanceof VACUUM)&&(!(tool instanceof SMAN5))){

                return;
            }

            if(!(tool.getSerialNumber().equals(serialNumber))||!(tool.getDeviceType().equals(productCode))){

                return;
            }

            if (isReport){

                return;
            }

            vacuum = jsonObject.getDouble("microns");
            Double delta = jsonObject.getDouble("leakRate");

            if (delta>500){
                leakRate = "----";
            }else if (delta<-6000){
                leakRate = "----";
            }else{
                leakRate = String.format(Locale.US,"%.0f",delta);
            }
            // The vacuum-mode limit depends on the tool: 10000 for SIK index 0, which is flagged
            // as SMAN, and 25000 for everything else.
            if (tool instanceof SIKTool && ((SIKTool)tool).getIndex() == 0){
                // SIK tools at index 0 are treated as SMAN readings
                setVacuumMode(vacuum < 10000);
                isSMAN=true;
            }else{
                isSMAN=false;
                setVacuumMode(vacuum<=25000);
            }

            String labelValue = objEvacuation.formatVacuumValue(vacuum.toString(),unit,isSMAN);

            this.microns.setText(labelValue);
            applyPrevSelectionStyles();

        } catch (JSONException e) {

            Log.e(LOG_TAG, e.getMessage());
        }
    }


    /**
     * Removes all four receivers registered in onCreateView, including itself.
     */
    private BroadcastReceiver onUnregisterListenerEvacuationModeFragment = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocalBroadcastManager.getInstance(context).unregisterReceiver(onUnregisterListenerEvacuationModeFragment);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventUpdateLogs);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onEventChangeEvacuationFromTools);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(onSIKToolDisconnect);
        }
    };

    /**
     * A non-null tool is saved as the previous selection before assignTool checks it; a missing
     * tool extra clears the assignment.
     */
    private BroadcastReceiver onEventChangeEvacuationFromTools= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isReport) {
                return;
            }
            Bundle bundle = intent.getExtras();
            Object tool_object = bundle.getSerializable("tool");
            if (tool_object != null) {

                Tool tool = (Tool) tool_object;
                objEvacuation.savePrevSelection(tool);
                assignTool(tool);
            }else{
                assignTool(null);
            }

        }
    };

    /**
     * Loads archived logs from the "logs" JSON string and sets the SMAN flag from the product
     * code. A malformed array is only logged.
     */
    private BroadcastReceiver onEventUpdateLogs = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String logs = bundle.getString("logs");
            String productCode = bundle.getString("productCode");

            try {

                JSONArray jArr = new JSONArray(logs);
                setLoggedValues(jArr);
                isSMAN=objEvacuation.isSmanWithProductCode(productCode);


            } catch (JSONException e) {

                Log.e(LOG_TAG, e.getMessage());
            }
        }

    };

    /**
     * Reads slp and llp from the tool's JSON, and for a SIKTool that also reports a barometer,
     * adds the barometer to both. The result is passed to checkMicronPressure. A missing field or
     * a non-numeric value gives false. On success the tool is assigned only if none is assigned
     * yet.
     */
    public boolean validateMicronMode(Tool tool){
        try {
            String jsonData =  tool.getJSONData();
            JSONObject jObject = new JSONObject(jsonData);

            HashMap<String,Float> pressureValues = new HashMap<String, Float>();
            try {
                String slpString = jObject.getString("slp");
                String llpString = jObject.getString("llp");
                String baroString = null;
                Float slp = new Float(slpString);
                Float llp = new Float(llpString);
                Float barometer = null;
                if(jObject.has("barometer")){
                     baroString = jObject.getString("barometer");
                     barometer = new Float(baroString);
                }

                if (tool instanceof SIKTool && barometer != null){
                    slp +=barometer;
                    llp+=barometer;
                }
                pressureValues.put("slp",slp);
                pressureValues.put("llp",llp);
                if(barometer!=null) pressureValues.put("barometer",barometer);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, e.getMessage());
                return false;
            }

            if(!activity.getCalculations().checkMicronPressure(pressureValues,null)){

                return false;
            }

            if (this.tool==null){
                assignTool(tool);
            }

            return true;
        }catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns logging to its starting state: no logs, the start label, the button enabled and
     * unselected, the chronometer flag off and the chart cleared. The next reading in vacuum mode
     * starts a log again.
     */
    public void resetLogs(){

        firstLog = true;
        logButton.setEnabled(true);
        logButton.setSelected(false);
        micronsLogs.clear();
        logEvaluationAdapter.setChronometerRunning(false);
        logEvaluationAdapter.notifyDataSetChanged();
        micronsTrendingValues.clear();
        if (this.trendingViewFragment!=null){
            trendingViewFragment.clearChart(false);
        }
        logButton.setText(R.string.start_label);
    }

    /**
     * The first true mode after a reset auto-starts a log and selects the button, so a running log
     * can be stopped by the next tap. Each call refreshes the leak-rate text and the chart's
     * latest point.
     */
    public void setVacuumMode(Boolean mode){

        if(mode.booleanValue()&&firstLog.booleanValue()){
            firstLog=false;
            logButton.setSelected(true);
            startNewLog();
        }
        logButton.setEnabled(mode.booleanValue());
        delta.setText(leakRate);

        serialNumber.setVisibility((tool != null ? View.VISIBLE : View.INVISIBLE));
        try {
            // set(0) throws on an empty list, so the first reading after a clear is added instead,
            // with the microns label rather than the unit label.
            micronsTrendingValues.set(0,new TrendingValue("microns",microns.getText().toString(),activity.getCalculations().getUnitLabel(unit),leakRate));
        }catch (IndexOutOfBoundsException e){
            micronsTrendingValues.add(0,new TrendingValue("microns",microns.getText().toString(),context.getResources().getString(R.string.lbl_microns),leakRate));
        }
    }

    /**
     * The position is an index into micronsLogs, which is also the adapter position. Emptying the
     * list clears the unsaved flag and lets the next reading auto-start a log.
     */
    public void deleteMicronsLog(int position){
        micronsLogs.remove(position);
        logEvaluationAdapter.notifyDataSetChanged();
        if(micronsLogs.size()==0){
            unsavedLogs=false;
            firstLog=true;
        }

    }

    /**
     * Only SIK tools at index 0 or 4 are forwarded; other indexes are ignored.
     */
    private BroadcastReceiver onSIKToolDisconnect = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            SIKTool tool = (SIKTool) bundle.getSerializable("tool");
            String action = bundle.getString("action");
            if((tool.getIndex()==0)||(tool.getIndex()==4)) {
                toolDisconnected(tool,action);
            }
        }
    };

    /**
     * Sends two JavaScript calls over "HGEventWebCall": deviceConnected, which carries the
     * finished logs, and measurementsReceived, which carries the tool's raw JSON. For a SIKTool
     * whose device type is at most two characters and contains "B", that type is added to the id.
     * For example, serial "123" and type "B" give "123B". A Device also adds its protocol version.
     * Building the logs resets the unsaved flag.
     */
    public void prepareMicronsMeasurements(Tool tool){

        String json="";
        String deviceId = "";
        if((tool!=null)&&(tool instanceof SIKTool)){

            json = "{\"logs\":"+ getLoggedValues()+"}";

            String value = tool.getDeviceType();
            deviceId = tool.getSerialNumber();
            if((value.length()<=2)&&(value.contains("B"))) {
                deviceId = String.format("%s%s",deviceId,value);}

        }else if((tool!=null)&&(tool instanceof Device)){

            Device deviceTool = (Device)tool;

            json ="{\"logs\":"+ getLoggedValues()+",\"protocol\":"+deviceTool.getProtocolVersion().getValue()+"}";

            deviceId =deviceTool.getSerialNumber();

        }


        if(tool!=null){

            String deviceEvent = "fpDeviceShim.deviceConnected('" +  deviceId+ "', '" +tool.getDeviceType()+"', "+json+ ");";

            Intent intentDeviceEvent = new Intent("HGEventWebCall");
            intentDeviceEvent.putExtra("script", deviceEvent);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intentDeviceEvent);

            String event = "fpDeviceShim.measurementsReceived('"+deviceId+"',"+ tool.getJSONData() +");";

            Intent intentEvent = new Intent("HGEventWebCall");
            intentEvent.putExtra("script",event);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intentEvent);
        }

    }

    /**
     * The "onHeartButtonTapped" action clears the saved previous selection even when no tool is
     * assigned. The assignment itself is cleared only when the lost tool matches the current one.
     */
    public void toolDisconnected(Tool tool, String action){

        if(action!=null){
            if(action.equals("onHeartButtonTapped")){
                objEvacuation.savePrevSelection(null);

            }
        }
        if(this.tool==null){
            return;
        }

        if(objEvacuation.isEqualToTool(this.tool,tool)){
            assignTool(null);
        }
    }
}
