/*
 * Runs a pressure tightness test inside a collapsible panel with two grids: four live cells
 * (dry-bulb temperature, pressure, compensated delta and plain delta pressure) and two start cells
 * that freeze the temperature and pressure when a run begins. Tool readings arrive through
 * updateTightnessMeasurementsFromTool, which converts them to the user's units, recomputes both
 * deltas while a run is active and enables the start button once pressure is numeric. The start
 * button flips hasStarted: the first tap snapshots the start cells and starts the chronometer, the
 * second builds a TightnessLog for the EvacuationModeFragment and resets the derived cells. Tool
 * selections are persisted as a map string through ParameterData and restored at the end of init,
 * which must run before any other method because it creates the lists and adapters.
 */
package com.dallevan.decom.fp.EvacuationMode.Tightness;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.EvacuationMode.EvacuationModeFragment;
import com.dallevan.decom.fp.EvacuationMode.TightnessLog;
import com.dallevan.decom.fp.EvacuationMode.TightnessMeasurementAdapter.TightnessMeasurementAdapter;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;
import com.dallevan.decom.fp.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TightnessMainView extends RelativeLayout {

    View view;
    TextView title;
    Button startBtn;
    /**
     * Counts the run duration; saveLog reads its elapsed milliseconds from the base set in
     * startNewLog.
     */
    Chronometer timeChronometer;
    /**
     * Wall-clock start of the current run in milliseconds, passed with the end time into the saved
     * TightnessLog.
     */
    private long startTime;

    private final Context context;
    MeasurementsViewActivity activity;
    /**
     * Starts true because the panel is inflated open; only the toggle listener flips it.
     */
    private boolean isExpanded;
    /**
     * Code throughout indexes this list by position, so the order built in populateTightnessValues
     * is fixed: 0 is tdb, 1 is tp, 2 is cdp and 3 is tdp.
     */
    private List<MeasurementValue> tightnessMeasurementValues;
    /**
     * Holds the start snapshot in the order 0 tdb and 1 tp; calculateDeltaValues reads index 0
     * directly.
     */
    private List<MeasurementValue> tightnessStartValues;
    private TightnessMeasurementAdapter mAdapter;
    private RecyclerView.Adapter startMeasurementsAdapter;
    /**
     * The same object as index 1 of the live list, kept as a field so pressure checks do not need
     * the index.
     */
    private MeasurementValue measurementValueTp;
    /**
     * The same object as index 1 of the start list, i.e. the pressure frozen when the run began.
     */
    private MeasurementValue measurementValueLogTp;
    private EvacuationModeFragment evacuationFragment;
    /**
     * False while idle and true during a run; it is flipped only after startNewLog or saveLog
     * returns, so both see the value from before the tap.
     */
    private boolean hasStarted;
    LinearLayout logView;
    String LOG_TAG = "TightnessMainView";

    /**
     * Casting the context means this view only works inside a MeasurementsViewActivity, and any
     * other context throws here. Nothing is inflated yet; init builds the layout.
     */
    public TightnessMainView(Context context, EvacuationModeFragment evacuationModeFragment) {
        super(context);
        this.context = context;
        this.activity = (MeasurementsViewActivity) context;
        this.isExpanded = true;
        this.hasStarted = false;
        this.evacuationFragment = evacuationModeFragment;
    }


    /**
     * The steps run in a required order: the value lists exist before their adapters, the start
     * button is disabled until a numeric pressure arrives, and stored tool selections are applied
     * last because they are matched against the populated live list.
     */
    public void init() {
        this.view = inflate(this.context, R.layout.tightness_view, this);
        ImageView toggle = this.view.findViewById(R.id.iv_toggle_container);
        LinearLayout tightnessExpandedView = this.view.findViewById(R.id.tightness_expanded_view);
        title = this.view.findViewById(R.id.measurement_container_title_txt);
        startBtn = this.view.findViewById(R.id.btn_tightness_start);
        RecyclerView tightnessRv = this.view.findViewById(R.id.rv_tightness);
        RecyclerView tightnessStartRv = this.view.findViewById(R.id.rv_tightness_start);
        logView = this.view.findViewById(R.id.log_layout);

        title.setText(context.getString(R.string.tightness_tightness_title));

        tightnessMeasurementValues = populateTightnessValues();
        timeChronometer = this.view.findViewById(R.id.time_tightness);

        tightnessRv.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter receives hasStarted at construction, which is always false here; later
        // changes reach it through setLogInProgress.
        mAdapter = new TightnessMeasurementAdapter(tightnessMeasurementValues, context, hasStarted);
        mAdapter.setHasStableIds(true);
        tightnessRv.setNestedScrollingEnabled(false);
        tightnessRv.setAdapter(mAdapter);

        tightnessStartRv.setLayoutManager(new GridLayoutManager(context, 2));
        tightnessStartRv.setNestedScrollingEnabled(false);
        tightnessStartValues = populateStartTightnessValues();
        startMeasurementsAdapter = new TightnessMeasurementAdapter(tightnessStartValues, context);
        startMeasurementsAdapter.setHasStableIds(true);

        tightnessStartRv.setAdapter(startMeasurementsAdapter);
        // The log grid with the start values stays hidden until a run begins.
        logView.setVisibility(GONE);
        disableStartButton();
        toggle(toggle, tightnessExpandedView);
        startBtn.setOnClickListener(view -> onStartButtonTapped());
        setStoredTools();

    }

    /**
     * Builds the live cells. Only tdb and tp can be linked to a tool, under tool indexes 1 and 2;
     * cdp and tdp are derived and start with the dash placeholder. As a side effect the tp cell is
     * also stored in measurementValueTp.
     */
    public List<MeasurementValue> populateTightnessValues() {
        List<MeasurementValue> measurementValues = new ArrayList<>();
        MeasurementValue measurementValueTdb = new MeasurementValue(context);
        measurementValueTdb.initMeasurementValues("tdb", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")),false);
        measurementValueTdb.setCanLinkTool(true);
        measurementValueTdb.setToolIndex(1);
        measurementValueTdb.setTightnessMeasurement(true);


        measurementValueTp = new MeasurementValue(context);
        measurementValueTp.initMeasurementValues("tp", context.getString(R.string.lbl_pressure), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),false);
        measurementValueTp.setCanLinkTool(true);
        measurementValueTp.setToolIndex(2);
        measurementValueTp.setTightnessMeasurement(true);

        MeasurementValue measurementValueCdp = new MeasurementValue(context);
        // The extra string argument sets the dash as the initial displayed value, unlike the
        // tool-linked cells above.
        measurementValueCdp.initMeasurementValues("cdp", context.getString(R.string.tightness_compensated_delta), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),getResources().getString(R.string.dash_sign), false);
        measurementValueCdp.setTightnessMeasurement(true);

        MeasurementValue measurementValueTdp = new MeasurementValue(context);
        measurementValueTdp.initMeasurementValues("tdp", context.getString(R.string.tightness_delta_P), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),getResources().getString(R.string.dash_sign), false);
        measurementValueTdp.setTightnessMeasurement(true);

        measurementValues.add(measurementValueTdb);
        measurementValues.add(measurementValueTp);
        measurementValues.add(measurementValueCdp);
        measurementValues.add(measurementValueTdp);

        return measurementValues;
    }

    /**
     * Builds the start cells, which take no tool link because startNewLog fills them by copying
     * from the live cells of the same name. The tp cell is also stored in measurementValueLogTp.
     */
    public List<MeasurementValue> populateStartTightnessValues() {
        List<MeasurementValue> measurementValues = new ArrayList<>();
        MeasurementValue measurementValueLogTdb = new MeasurementValue(context);
        measurementValueLogTdb.initMeasurementValues("tdb", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), false);
        measurementValueLogTdb.setTightnessMeasurement(true);

        measurementValueLogTp = new MeasurementValue(context);
        measurementValueLogTp.initMeasurementValues("tp", context.getString(R.string.lbl_pressure), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")), false);
        measurementValueLogTp.setTightnessMeasurement(true);

        measurementValues.add(measurementValueLogTdb);
        measurementValues.add(measurementValueLogTp);

        return measurementValues;
    }

    /**
     * Because isExpanded starts true, the first tap collapses the panel and shows the down arrow;
     * each later tap reverses the previous one.
     */
    public void toggle(ImageView toggle, LinearLayout tightnessExpandedView) {
        toggle.setOnClickListener(view -> {
            if (!this.isExpanded) {
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_up));
                tightnessExpandedView.setVisibility(View.VISIBLE);

            } else {
                toggle.setImageDrawable(getResources().getDrawable(R.drawable.circle_arrow_down));
                tightnessExpandedView.setVisibility(View.GONE);
            }
            this.isExpanded = !this.isExpanded;
        });
    }

    /**
     * Toggles between starting and stopping a run; the flag flip comes after the call so each
     * branch still sees the pre-tap state.
     */
    public void onStartButtonTapped() {
        if (!this.hasStarted) {
            startNewLog();
        } else {
            saveLog();
        }
        this.hasStarted = !this.hasStarted;
    }

    /**
     * Stops a run: records wall-clock and chronometer durations, hands a TightnessLog built from
     * both lists to the fragment, then restores the idle state of the button and cells.
     */
    public void saveLog() {
        timeChronometer.stop();
        long endTime = System.currentTimeMillis();
        // Elapsed time is taken from the chronometer base rather than from startTime, so it
        // follows elapsedRealtime and is not shifted by wall-clock changes during the run.
        long timeElapsed = SystemClock.elapsedRealtime() - timeChronometer.getBase();
        TightnessLog logToSave =
                new TightnessLog(tightnessStartValues, tightnessMeasurementValues,
                        startTime, endTime, (double) timeElapsed, context);

        this.evacuationFragment.addNewTightnessLog(logToSave);

        this.startBtn.setText(R.string.start_label);
        // A run stopped after its pressure tool was lost leaves no pressure to start the next one.
        if (!Util.isNumeric(measurementValueTp.getValue())) {
            disableStartButton();
        }
        // hasStarted is still true at this point, so the adapter is told the run is no longer in
        // progress.
        this.mAdapter.setLogInProgress(!this.hasStarted);
        MeasurementValue tdbMeasurement = tightnessMeasurementValues.get(0);
        // Clears the tdb value if it only shows the empty placeholder
        if (tdbMeasurement.getValue() != null) {
            if (tdbMeasurement.getValue().equals("--"))
                tightnessMeasurementValues.get(0).setValue(null);

        }
        // Resets both derived cells to the dash, matching their initial state before any run.
        tightnessMeasurementValues.get(2).setValue(getResources().getString(R.string.dash_sign));
        tightnessMeasurementValues.get(3).setValue(getResources().getString(R.string.dash_sign));
        // Releases the holds placed during the run so later tool readings show up again in the
        // live cells.
        unHoldLiveMeasurements();
        this.mAdapter.notifyDataSetChanged();
        this.logView.setVisibility(GONE);
    }

    /**
     * Rebuilds a TightnessLog from a stored JSON object whose "data" array has entries with
     * "name", "value" and optionally "tool" and "device". Entries without a tool become start
     * values; entries with one become live values, followed by freshly computed cdp and tdp cells.
     * Any JSONException, including a missing "name", is logged and null is returned.
     */
    public TightnessLog getTightnessLogSavedData(JSONObject log) {
        try {
            JSONArray tightnessData = log.getJSONArray("data");
            JSONObject entry;
            List<MeasurementValue> tdbStartMeasurementValues = new ArrayList<>();
            List<MeasurementValue> mostlyLiveMeasurementValues = new ArrayList<>();
            // These four hold the last matching entry of each kind; if an entry is absent, the
            // empty MeasurementValue stays and the delta that needs it falls back to "--".
            MeasurementValue tpWithTool = new MeasurementValue(context);
            MeasurementValue tpNoTool = new MeasurementValue(context);
            MeasurementValue tdbNoTool = new MeasurementValue(context);
            MeasurementValue tdbWithTool = new MeasurementValue(context);
            for (int i = 0; i < tightnessData.length(); i++) {
                entry = ((JSONObject) tightnessData.get(i));
                boolean hasNoTool = !entry.has("tool");
                // Names are matched with contains, so tdb is tested first and an entry matching
                // neither name is skipped.
                if (entry.getString("name").contains("tdb")) {
                    MeasurementValue tdbMeasurement = new MeasurementValue(context);
                    tdbMeasurement.initMeasurementValues("tdb", context.getString(R.string.lbl_dry_bulb), activity.getCalculations().getUnitLabel(activity.userUnits.get("temperature")), false);
                    tdbMeasurement.setRaw_value(entry.get("value").toString());
                    // The raw value keeps the stored reading while value is converted into the
                    // user's current units, as with live readings.
                    tdbMeasurement.value = activity.getCalculations().convertUnitsValue("tdb", entry.get("value").toString());
                    tdbMeasurement.setTightnessMeasurement(true);
                    // Held so the rebuilt cells show the stored readings instead of live ones.
                    tdbMeasurement.setHold(true);
                    if (hasNoTool) {
                        tdbStartMeasurementValues.add(tdbMeasurement);
                        tdbNoTool = tdbMeasurement;
                    } else {
                        setSavedLogTool(tdbMeasurement, entry.getJSONObject("tool"), entry.getString("device"));
                        mostlyLiveMeasurementValues.add(tdbMeasurement);
                        tdbWithTool = tdbMeasurement;
                    }
                } else if (entry.getString("name").contains("tp")) {
                    MeasurementValue tpMeasurement = new MeasurementValue(context);
                    tpMeasurement.initMeasurementValues("tp", context.getString(R.string.lbl_pressure), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")), false);

                    tpMeasurement.setRaw_value(entry.getString("value"));
                    tpMeasurement.value = activity.getCalculations().convertUnitsValue("tp", entry.get("value").toString());
                    tpMeasurement.setTightnessMeasurement(true);
                    tpMeasurement.setHold(true);
                    if (hasNoTool) {
                        tdbStartMeasurementValues.add(tpMeasurement);
                        tpNoTool = tpMeasurement;
                    } else {
                        setSavedLogTool(tpMeasurement, entry.getJSONObject("tool"), entry.getString("device"));
                        mostlyLiveMeasurementValues.add(tpMeasurement);
                        tpWithTool = tpMeasurement;

                    }
                }
            }
            MeasurementValue measurementValueCdp = new MeasurementValue(context);
            measurementValueCdp.initMeasurementValues("cdp", context.getString(R.string.tightness_compensated_delta), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),getResources().getString(R.string.dash_sign), false);
            measurementValueCdp.setTightnessMeasurement(true);

            MeasurementValue measurementValueTdp = new MeasurementValue(context);
            measurementValueTdp.initMeasurementValues("tdp", context.getString(R.string.tightness_delta_P), activity.getCalculations().getUnitLabel(activity.userUnits.get("pressure")),getResources().getString(R.string.dash_sign), false);
            measurementValueTdp.setTightnessMeasurement(true);

            // Plain delta is computed from the converted start and end pressures and formatted to
            // one decimal with Locale.US so the dot separator does not depend on the device
            // locale.
            measurementValueTdp.setValue(Util.isNumeric(tpWithTool.getValue()) && Util.isNumeric(tpNoTool.getValue()) ?
                    String.format(Locale.US, "%.1f", activity.getCalculations().deltaFormula(Float.parseFloat(tpNoTool.value), Float.parseFloat(tpWithTool.value), false)) : "--"
            );

            // Compensated delta uses raw values, i.e. the readings before unit conversion, just as
            // calculateDeltaValues does during a run.
            measurementValueCdp.setValue(Util.isNumeric(tpWithTool.getRaw_value()) && Util.isNumeric(tdbNoTool.getRaw_value()) && Util.isNumeric(tdbWithTool.getRaw_value()) ?
                    activity.getCalculations().calculateTightnessCompensatedDeltaP(tdbNoTool.getRaw_value(), tdbWithTool.getRaw_value(), tpWithTool.getRaw_value()) : "--");

            mostlyLiveMeasurementValues.add(measurementValueCdp);
            mostlyLiveMeasurementValues.add(measurementValueTdp);


            long startTime = log.getLong("start_time");
            long endTime = log.getLong("end_time");
            // The stored time is scaled by 1000 so the log receives milliseconds, the same unit
            // saveLog passes from the chronometer.
            double time = log.getDouble("time") * 1000;

            return new TightnessLog(tdbStartMeasurementValues, mostlyLiveMeasurementValues, startTime,
                    endTime, time, context);
        } catch (JSONException error) {
            Log.e(LOG_TAG, error.getMessage());
        }

        return null;
    }

    /**
     * A non-empty productCode marks a SIK tool description; without one the entry is rebuilt as a
     * legacy Device of the stored device type.
     */
    private void setSavedLogTool(MeasurementValue measurementValue, JSONObject toolInfo, String deviceType) {
        Map<String, Object> jsonMap = this.activity.createMapFromJSONObject(toolInfo);
        String productCode = jsonMap.get("productCode") != null ? Objects.requireNonNull(jsonMap.get("productCode")).toString() : "";
        if (!productCode.isEmpty()) {
            SIKTool connectedTool = this.activity.getCalculations().createSIKTool(jsonMap);
            measurementValue.setTool(connectedTool);
        } else {
            Device legacyTool = this.activity.getCalculations().createLegacyTool(deviceType, jsonMap);
            measurementValue.setLegacyTool(legacyTool);
        }
    }

    /**
     * Starts a run: switches the button to stop, shows the log grid, starts the chronometer and
     * copies the current tdb and tp into the start cells before computing the first deltas.
     */
    public void startNewLog() {
        this.startBtn.setText(R.string.stop_label);
        this.logView.setVisibility(VISIBLE);

        this.startTime = System.currentTimeMillis();

        long elapsedRealTime = SystemClock.elapsedRealtime();
        timeChronometer.setBase(elapsedRealTime);
        timeChronometer.start();
        // Each tick writes the formatted elapsed time and keeps the elapsed milliseconds in the
        // view tag.
        timeChronometer.setOnChronometerTickListener(chronometer -> {
            long time = SystemClock.elapsedRealtime() - chronometer.getBase();
            chronometer.setText(Util.formattedChronometerValue(time));
            chronometer.setTag(time);
        });
        // hasStarted is still false here, so this tells the adapter a run is in progress.
        this.mAdapter.setLogInProgress(!this.hasStarted);
        // Pairs cells by name; only tdb and tp exist in both lists, so cdp and tdp are never
        // copied.
        for (MeasurementValue liveMeasurementValue : tightnessMeasurementValues) {
            for (MeasurementValue tdbStartMeasurementValue : tightnessStartValues) {
                if (liveMeasurementValue.getName().equals(tdbStartMeasurementValue.getName())) {
                    tdbStartMeasurementValue.setValue(liveMeasurementValue.getValue());
                    tdbStartMeasurementValue.setRaw_value(liveMeasurementValue.getRaw_value());
                    // A tool-linkable live cell with a null value has had no reading yet; the
                    // start cell then shows its empty placeholder, and the live cell and cdp are
                    // held.
                    if (liveMeasurementValue.getCanLinkTool() && liveMeasurementValue.getValue() == null) {
                        tdbStartMeasurementValue.setValue(tdbStartMeasurementValue.getInitialEmptyValue());
                        liveMeasurementValue.setHold(true);
                        setCompensatedDeltaPHold();
                    }
                    tdbStartMeasurementValue.updateCell();
                    // Holding the start cell keeps it frozen for the rest of the run.
                    tdbStartMeasurementValue.setHold(true);
                }
            }
        }
        calculateDeltaValues();
        this.startMeasurementsAdapter.notifyDataSetChanged();
    }


    /**
     * Holds the compensated delta cell, index 2 of the live list.
     */
    public void setCompensatedDeltaPHold() {
        tightnessMeasurementValues.get(2).setHold(true);
    }

    public void unHoldLiveMeasurements() {
        for (MeasurementValue measurementValue : tightnessMeasurementValues) {
            measurementValue.setHold(false);
        }
    }

    /**
     * Recomputes cdp and tdp from the start snapshot and live readings. Cdp is computed when the
     * needed raw values are numeric, shows "0" when live tdb has a tool but no usable reading, and
     * "--" otherwise. Tdp is the live pressure minus the start pressure when cdp is "--", and the
     * live pressure measured against cdp when cdp is numeric, each rounded to one decimal, so a
     * result of 2.36 shows as "2.4".
     */
    public void calculateDeltaValues() {
        MeasurementValue tdbStart = tightnessStartValues.get(0);
        MeasurementValue tdbLive = tightnessMeasurementValues.get(0);
        String compensatedDeltaPressure = null;
        String compensatedPressureValue = null;
        if (Util.isNumeric(measurementValueTp.getRaw_value()) && Util.isNumeric(tdbStart.getRaw_value()) && Util.isNumeric(tdbLive.getRaw_value())) {
            compensatedDeltaPressure = activity.getCalculations().calculateTightnessCompensatedDeltaP(tdbStart.getRaw_value(), tdbLive.getRaw_value(), measurementValueLogTp.getRaw_value());
            // The raw cdp value holds the compensated pressure in psig, which the tdp step below
            // compares with the live raw pressure.
            compensatedPressureValue = String.valueOf((activity.getCalculations().calculateCompensatedPressureInPsig(tdbStart.getRaw_value(), tdbLive.getRaw_value(), measurementValueLogTp.getRaw_value())));
        } else if (hasConnectedTool(tdbLive)) {
            compensatedDeltaPressure = "0";
            compensatedPressureValue = "0";
        } else {
            // The raw value stays null in this branch because compensatedPressureValue was never
            // assigned.
            compensatedDeltaPressure = "--";
        }
        MeasurementValue measurementValueCdp = tightnessMeasurementValues.get(2);
        measurementValueCdp.setValue(compensatedDeltaPressure);
        measurementValueCdp.setRaw_value(compensatedPressureValue);
        MeasurementValue measurementValueTdp = tightnessMeasurementValues.get(3);
        // Every branch above sets compensatedDeltaPressure, so this comparison never meets null.
        if (compensatedDeltaPressure.equals("--")) {
            if (Util.isNumeric(measurementValueTp.getValue()) && Util.isNumeric(measurementValueLogTp.getValue())) {
                measurementValueTdp.setValue(String.format(Locale.US, "%.1f", activity.getCalculations().deltaFormula(Float.parseFloat(measurementValueTp.value), Float.parseFloat(measurementValueLogTp.value), false)));
                measurementValueTdp.setRaw_value(String.format(Locale.US, "%.1f", activity.getCalculations().deltaFormula(Float.parseFloat(measurementValueTp.raw_value), Float.parseFloat(measurementValueLogTp.raw_value), false)));
            } else if (hasConnectedTool(measurementValueTp)) {
                measurementValueTdp.setValue("0");
                measurementValueTdp.setRaw_value(measurementValueTdp.getValue());
            } else {
                measurementValueTdp.setValue("--");
                measurementValueTdp.setRaw_value(null);

            }
        } else if (Util.isNumeric(measurementValueTp.getValue())) {
            measurementValueTdp.setValue(String.format(Locale.US, "%.1f", activity.getCalculations().deltaFormula(Float.parseFloat(measurementValueTp.value), Float.parseFloat(measurementValueCdp.getValue()), false)));
            measurementValueTdp.setRaw_value(String.format(Locale.US, "%.1f", activity.getCalculations().deltaFormula(Float.parseFloat(measurementValueTp.raw_value), Float.parseFloat(measurementValueCdp.getRaw_value()), false)));

        } else {
            // Cdp is numeric but live pressure is not, so tdp falls back to "0".
            measurementValueTdp.setValue("0");
            measurementValueTdp.setRaw_value("0");
        }

        this.mAdapter.notifyDataSetChanged();

    }

    // updates all tightness measurements with the readings of the given tool
    public void updateTightnessMeasurementsFromTool(Tool connectedTool) {
        for (MeasurementValue measurementValue : this.tightnessMeasurementValues) {
            // links a newly connected tool to the measurement whose previous selection matches it
            if (measurementValue.getTool() == null && measurementValue.getLegacyTool() == null) {
                // Stored selections use the "serial-deviceType" form, so a cell with no tool is
                // linked only to the tool whose serial and device type match what was chosen
                // before.
                if (measurementValue.getPrevSelection() != null && measurementValue.getPrevSelection().equals(getPrevSelectionFormat(connectedTool))) {
                    measurementValue.setSerialNumber(connectedTool.getSerialNumber());
                    if (connectedTool instanceof SIKTool)
                        measurementValue.setTool((SIKTool) connectedTool);
                    else if (connectedTool instanceof Device)
                        measurementValue.setLegacyTool((Device) connectedTool);
                }
            }

            String measurementValueResult = "";
            // Among legacy devices only SMAN4 readings are read; other Device types leave the
            // result empty and the cell unchanged.
            if (connectedTool instanceof Device) {
                if (measurementValue.getLegacyTool() != null && measurementValue.getLegacyTool().getSerialNumber().equals(connectedTool.getSerialNumber())) {
                    if (connectedTool instanceof SMAN4) {
                        try {
                            String rawJSONString = connectedTool.getJSONData();
                            JSONObject sman4JSON = new JSONObject(rawJSONString);
                            try {
                                // SMAN4 data carries pressure under "slp" and temperature under
                                // "slt"; pressure is the default, tdb takes the temperature, and
                                // any other cell name gets nothing.
                                measurementValueResult = sman4JSON.getString("slp");
                                String tdb = sman4JSON.getString("slt");
                                if (measurementValue.name.equals("tdb")) {
                                    measurementValueResult = tdb;
                                } else if (!measurementValue.name.equals("tp")) {
                                    measurementValueResult = "";
                                }

                            } catch (NumberFormatException error) {
                                Log.e("", error.getMessage());
                                measurementValueResult = "";
                            }
                        } catch (JSONException error) {
                            error.printStackTrace();
                            measurementValueResult = "";
                        }
                    }
                }
            } else if (connectedTool instanceof SIKTool) {
                SIKTool tool = (SIKTool) connectedTool;
                if (measurementValue.getTool() != null && measurementValue.getTool().isEqualToTool(tool)) {
                    try {
                        String rawJSONString = tool.getJSONData();
                        JSONObject JSONTool = new JSONObject(rawJSONString);
                        try {
                            // PRESSURE and PIPECLAMP give a single reading to whichever cell is
                            // linked to them, while SIKSMAN is split by cell name like SMAN4.
                            if (connectedTool instanceof PRESSURE) {
                                measurementValueResult = JSONTool.getString("compensatedPsig");
                            } else if (connectedTool instanceof PIPECLAMP) {
                                measurementValueResult = JSONTool.getString("temp");
                            } else if (connectedTool instanceof SIKSMAN) {
                                if (measurementValue.name.equals("tdb")) {
                                    measurementValueResult = JSONTool.getString("slt");
                                } else if (measurementValue.name.equals("tp")) {
                                    measurementValueResult = JSONTool.getString("slp");
                                }
                            }
                        } catch (NumberFormatException error) {
                            Log.e("", error.getMessage());
                        }
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }
                }
            }
            // An empty result means no reading for this cell, so its value, the deltas and the
            // button are left as they were.
            if (!measurementValueResult.equals("")) {
                if (Util.isNumeric(measurementValueResult)) {
                    // Numeric readings are converted to the user's units while raw_value keeps the
                    // unconverted reading for the compensated-delta formulas.
                    measurementValue.value = activity.getCalculations().convertUnitsValue(measurementValue.name, measurementValueResult);
                } else {
                    measurementValue.value = measurementValueResult;

                }
                measurementValue.raw_value = measurementValueResult;
                // During a run every accepted reading recomputes both deltas at once.
                if (this.hasStarted) {
                    calculateDeltaValues();
                }
                if (measurementValue.name.equals("tp")) {
                    // The start button follows the pressure reading: enabled once it is numeric,
                    // disabled when it is not, but never disabled mid-run so the run can still be
                    // stopped.
                    if (!startBtn.isEnabled() && Util.isNumeric(measurementValue.value)) {
                        enableStartButton();
                    } else if (startBtn.isEnabled() && !Util.isNumeric(measurementValue.value) && !this.hasStarted) {
                        disableStartButton();
                    }
                }

            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Unlinks a disconnected SIK tool from every cell that uses it; legacy-tool cells are not
     * touched here.
     */
    public void disconnectMeasurementsFromSikTool(SIKTool tool) {
        for (MeasurementValue measurementValue : this.tightnessMeasurementValues) {
            if (measurementValue.getTool() != null && measurementValue.getTool().isEqualToTool(tool)) {
                measurementValue.setTool(null);
                if (this.hasStarted) {
                    // During a run the cell shows the dash; when idle it returns to null, the same
                    // no-reading state that startNewLog checks for.
                    measurementValue.setValue("--");
                } else {
                    measurementValue.setValue(null);
                }
                measurementValue.setRaw_value(null);


                // Losing pressure during a run blanks both deltas; when idle it disables start,
                // because a run needs a numeric pressure.
                if (measurementValue.getName().equals("tp")) {
                    if (this.hasStarted) {
                        this.tightnessMeasurementValues.get(2).setValue("--");
                        this.tightnessMeasurementValues.get(2).setRaw_value(null);
                        this.tightnessMeasurementValues.get(3).setValue("--");
                        this.tightnessMeasurementValues.get(3).setRaw_value(null);
                    } else {
                        this.disableStartButton();
                    }
                }
            }
        }
        this.mAdapter.notifyDataSetChanged();
    }


    /**
     * Disabling and enabling also swap the text color and background so the state is visible.
     */
    public void disableStartButton() {
        this.startBtn.setEnabled(false);
        updateBorderColor(this.startBtn, context.getResources().getColor(R.color.gray_1), ContextCompat.getDrawable(context, R.drawable.gray_disabled_btn));
    }

    public void enableStartButton() {
        this.startBtn.setEnabled(true);
        updateBorderColor(this.startBtn, context.getResources().getColor(R.color.k_black), ContextCompat.getDrawable(context, R.drawable.measurement_btn));
    }

    public void updateBorderColor(TextView button, int color, Drawable border) {
        button.setTextColor(color);
        button.setBackground(border);
    }

    /**
     * If the parameter does not exist yet it is saved empty and read back, so the value set below
     * is saved on the stored parameter.
     */
    public void storeTightnessTools() {
        ParameterData parameterData = new ParameterData(context);
        Parameter currentTightnessTools = parameterData.getParameter(Constants.TIGHTNESS_TOOLS_PARAMETER);

        if (currentTightnessTools == null) {
            parameterData.save(new Parameter(
                    Constants.TIGHTNESS_TOOLS_PARAMETER,
                    "tightness_tools",
                    ""));
            currentTightnessTools = parameterData.getParameter(Constants.TIGHTNESS_TOOLS_PARAMETER);
        }

        String tightnessTools = getTightnessTools();
        currentTightnessTools.setValue(tightnessTools);
        parameterData.save(currentTightnessTools);
    }

    /**
     * Only cells with a previous selection are written; HashMap.toString produces the form
     * setStoredTools parses, e.g. "{tdb=42-P, tp=7-Q}", and "{}" when none are set, in no fixed
     * key order.
     */
    public String getTightnessTools() {
        HashMap<String, String> measurements = new HashMap<String, String>();

        for (MeasurementValue measurementValue : tightnessMeasurementValues) {
            if (measurementValue.getPrevSelection() != null) {
                String serialNumberAndDeviceType = measurementValue.getPrevSelection();
                measurements.put(measurementValue.getName(), serialNumberAndDeviceType);
            }
        }
        return measurements.toString();
    }


    /**
     * Returns null when no selection has ever been stored.
     */
    public String getStoredTightnessTools() {
        ParameterData parameterData = new ParameterData(context);
        Parameter savedTools = parameterData.getParameter(Constants.TIGHTNESS_TOOLS_PARAMETER);
        if (savedTools != null) {
            return savedTools.getValue();
        } else {
            return null;
        }


    }

    public void setStoredTools() {
        String tightnessTools = getStoredTightnessTools();
        // A value shorter than two characters cannot hold the surrounding braces, so nothing is
        // restored. "{}" passes this check, strips to an empty string and yields one empty
        // element, which the length test below skips.
        if (tightnessTools == null || tightnessTools.length() < 2) {
            return;
        } else {
            // parses the "{name=selection, ...}" form written by getTightnessTools
            tightnessTools = tightnessTools.substring(1, tightnessTools.length() - 1);
            List<String> elementArray = Arrays.asList(tightnessTools.split(", "));

            for (String element : elementArray) {
                String[] keyValue = element.split("=");
                // Elements without an "=" are ignored; only the text between the first and second
                // "=" is kept as the selection.
                if (keyValue.length < 2) {
                    continue;
                }
                String measurementName = keyValue[0].trim();
                String prevSelection = keyValue[1].trim();

                for (MeasurementValue measurementValue : tightnessMeasurementValues) {
                    // Selections go to live cells by name, so unknown names are dropped;
                    // updateTightnessMeasurementsFromTool later uses them to relink tools.
                    if (measurementValue.getName().equals(measurementName))
                        measurementValue.setPrevSelection(prevSelection);

                }
            }

        }
    }

    /**
     * Builds the "serial-deviceType" key shared by stored selections, so serial 42 with device
     * type P gives "42-P".
     */
    public String getPrevSelectionFormat(Tool connectedTool) {
        return String.format("%s-%s", connectedTool.getSerialNumber(), connectedTool.getDeviceType());
    }

    /**
     * True when the cell is linked to either a SIK tool or a legacy device.
     */
    public boolean hasConnectedTool(MeasurementValue measurementValue) {
        return measurementValue.getTool() != null || measurementValue.getLegacyTool() != null;
    }


}
