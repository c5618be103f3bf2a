/*
 * Holds the state of one measurement cell: its name, label, value and unit, which tool feeds it (a
 * SIKTool or a legacy Device), and how it is drawn into the cell's views. The
 * initMeasurementValues overloads set a cell up, updateWithValue attaches a tool and stores a
 * reading, and updateCell pushes the state to the views on the UI thread, calling onHoldStyles to
 * choose text colours. Attaching a tool registers a local broadcast receiver for that tool's
 * disconnect event. That event resets the cell, keeping values while on hold, and may broadcast
 * CleanCellsOnToolDisconnected. When Live Look-In is on, disconnects and some constant values go
 * out as React Native events through MeasurementModule.
 */
package com.dallevan.decom.fp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.FPUtils;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;
import com.dallevan.decom.fp.util.Util;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasurementValue implements Serializable {

    /**
     * Marked transient, so Java serialization of this object skips it; it is only set by the
     * Context constructor.
     */
    transient MeasurementsViewActivity activity;
    String LOG_TAG = "MeasurementValue LOG -- ";
    public String name;
    public String valueInPreview;
    public String label;
    public String value;
    public String unit;
    public TextView serialNumberVal;
    public Boolean showInPreview;
    public String raw_value;
    public String callback;
    public int containerIndex;
    public int cellIndex;
    /**
     * Stored and returned only through its accessors; nothing in this class reads it.
     */
    long timeLastUpdate;
    public Boolean isHold = false;
    public Boolean isPreview=false;
    public boolean borderBottom = true;
    /**
     * Read unboxed in updateCell for the "delta" rule, so it needs a value before that branch
     * runs.
     */
    public Boolean isAirSide;

    /**
     * Full serial number and device type of the attached tool, kept apart from serialNumber, which
     * holds only the short form shown in the cell.
     */
    public String toolSerialNumber;

    public String toolType;
    public List<Integer> trendIndex;

    Device legacyTool;
    View textLineType;
    SIKTool tool;
    Integer toolIndex;
    Integer indexPath;
    Boolean isEnable;
    LinearLayout mCellContainer;
    private Context context;
    private int labelColor;
    TextView measureLevel;
    private String serialNumber;
    /**
     * One of the Constants.LOCK_* values; resetMeasurement puts it back to LOCK_NONE only when the
     * cell is not on hold.
     */
    private int lockToTool = Constants.LOCK_NONE;
    private String prevSelection;
    private Boolean hasErrorStyle = false;
    private View cellView;
    private String decimalFormat = "0.0";
    /**
     * Placeholder shown when there is no reading; updateCell compares the displayed text with it.
     */
    private String initialEmptyValue = "--";
    /**
     * When true, a reset shows the connect_required_tool string instead of the placeholder, and
     * updateCell lays that hint out differently.
     */
    private Boolean canLinkTool = false;
    private Boolean isLLIReceiverMode = false;
    private boolean isCellSelected = false;
    private boolean hasAnyRelation = false;
    private boolean toolHasDisconnected = false;
    private boolean isTightnessMeasurement = false;
    private Boolean pressureMode = false;

    private Boolean editable = false;
    TextView unitLabel;
    TextView nameLabel;
    Boolean showLineType = false;
    public String lineStyle;
    public String lineColor;

    /**
     * The cast requires the Context to be a MeasurementsViewActivity; a cell built this way has no
     * cellView until setCellView is called.
     */
    public MeasurementValue(Context mContext){
        this.context = mContext;
        this.activity = (MeasurementsViewActivity) mContext;
        trendIndex = new ArrayList<>();
    }

    /**
     * Leaves context and activity null, so methods that read resources or call the activity need
     * an instance made with the Context constructor.
     */
    public MeasurementValue(View view) {
        this.cellView = view;
        trendIndex = new ArrayList<>();
    }

    public void setIsLLIReceiverMode(boolean isLLI){
        this.isLLIReceiverMode = isLLI;
    }

    public boolean getShowLineType(){
        return this.showLineType;
    }

    /**
     * Restyles at once, so the cell's text colours follow the hold state without waiting for
     * updateCell.
     */
    public void setHold(Boolean hold) {
        this.isHold = hold;
        onHoldStyles();
    }

    /**
     * Picks the text colours for the cell; without a cellView it does nothing. nameLabel and
     * unitLabel are not looked up here, so updateCell must have filled them first.
     */
    public void onHoldStyles() {

        if(cellView == null)
            return;

        measureLevel = cellView.findViewById(R.id.measure_level);
        serialNumberVal = cellView.findViewById(R.id.serial_number);

        // Hold and LLI receiver mode look the same: the cell is disabled and all three labels get
        // the hold colour.
        if (this.isHold || isLLIReceiverMode) {
            this.cellView.setEnabled(false);
            labelColor = context.getResources().getColor(R.color.measurements_hold);
            measureLevel.setTextColor(labelColor);
            nameLabel.setTextColor(labelColor);
            unitLabel.setTextColor(labelColor);
        } else {
            this.cellView.setEnabled(true);
            labelColor = context.getResources().getColor(R.color.k_black);
            nameLabel.setTextColor(labelColor);
            unitLabel.setTextColor(labelColor);

            //verify for colors of text
            if(this.callback != null && this.isEnable) {
                if (this.name != null && this.name.equals("systemMode") && this.value.equals(context.getResources().getString(R.string.system_mode_heat)))
                    labelColor = context.getResources().getColor(R.color.live_measurements_red_cell);
                else if (this.name != null && this.name.equals("rt") && (lockToTool == Constants.LOCK_LEGACY_SMAN || lockToTool == Constants.LOCK_SIK_SMAN))
                    labelColor = context.getResources().getColor(R.color.k_black);
                else if (this.name != null && this.name.equals("dis_pre") && Util.isValueNumeric(this.value)) {
                    labelColor = context.getResources().getColor(R.color.k_black);
                } else if(this.name != null && this.name.equals("oddb") && activity.getMeasurementsSideTab().getOddbLive()){
                    labelColor = context.getResources().getColor(R.color.k_black);
                }
                else
                    labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
            }else{
                // Cells without a callback only force dis_pre and rt to blue; any other name keeps
                // whatever labelColor already held.
                if (this.name != null && (this.name.equals("dis_pre") || this.name.equals("rt")))
                    labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
            }
            // Later steps win over earlier ones: the error red can still be replaced by
            // setEmptyValueColor's blue, by editable's blue, or by black for tsh and tsc.
            if (hasErrorStyle)
                labelColor = context.getResources().getColor(R.color.red);

            setEmptyValueColor();

            if(editable)
                labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
            else if(this.name != null &&(this.name.equals("tsh") || this.name.equals("tsc")))
                labelColor = context.getResources().getColor(R.color.k_black);

            measureLevel.setTextColor(labelColor);
        }

        // isEnable is read near the top of this method, so a change to isHold takes effect on the
        // enabled check only on the next call.
        this.isEnable = !this.isHold;
    }

    public String toString() {
        // Fills the description_format resource with label, name, value and unit, in that order.
        return String.format(context.getResources().getString(R.string.description_format), label, name, value, unit);
    }

    /**
     * Base set-up that every other overload calls first. resetMeasurement runs while isHold still
     * has its old value, so a cell that was on hold keeps its lockToTool even though isHold is
     * cleared afterwards.
     */
    public MeasurementValue initMeasurementValues(String name, String label) {
        this.name = name;
        this.label = label;
        resetMeasurement(false);
        this.legacyTool = null;
        // resetMeasurement set labelColor to 0; the default black is put back here.
        labelColor = context.getResources().getColor(R.color.k_black);
        this.isHold = false;
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, Boolean showInPreview) {
        initMeasurementValues(name, label);
        this.showInPreview = showInPreview;
        return this;
    }

    /**
     * A null unit leaves the current unit as it is instead of clearing it.
     */
    public MeasurementValue initMeasurementValues(String name, String label, String unit, Boolean showInPreview, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label);
        this.showInPreview = showInPreview;
        this.isLLIReceiverMode = isLLIReceiverMode;
        if (unit != null) {
            this.unit = unit;
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, Boolean showInPreview, String callback) {
        initMeasurementValues(name, label, showInPreview);
        this.callback = callback;
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label);
        this.isLLIReceiverMode = isLLIReceiverMode;
        if (unit != null) {
            this.unit = unit;
        }
        return this;
    }

    /**
     * A non-null value sets value and raw_value together; a null one keeps the placeholder that
     * resetMeasurement left.
     */
    public MeasurementValue initMeasurementValues(String name, String label, String unit, String value, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label, unit, isLLIReceiverMode);
        if (value != null) {
            this.raw_value = value;
            this.value = value;
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, String value, Boolean showInPreview, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label, unit, value, isLLIReceiverMode);
        this.showInPreview = showInPreview;
        return this;
    }

    /**
     * A non-empty callback marks the cell with the blue colour; an empty one keeps black. callback
     * must not be null here.
     */
    public MeasurementValue initMeasurementValues(String name, String label, String unit, String value, Boolean showInPreview, String callback, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label, unit, value, showInPreview, isLLIReceiverMode);
        this.callback = callback;
        if(!callback.equals(""))
            labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
        return this;
    }

    /**
     * Passes the current isLLIReceiverMode field through, so this overload leaves that mode
     * unchanged.
     */
    public MeasurementValue initMeasurementValues(String name, String label, String unit, String value, String valueInPreview, Boolean showInPreview) {
        initMeasurementValues(name, label, unit, value, isLLIReceiverMode);
        this.valueInPreview = valueInPreview;
        this.showInPreview = showInPreview;
        return this;
    }

    /**
     * After the base chain sets value, a non-null raw_value overwrites both raw_value and value,
     * so the raw reading is what gets displayed.
     */
    public MeasurementValue initMeasurementValuesMV(String name, String label, String unit, String raw_value, String value, Boolean showInPreview, Boolean isLLIReceiverMode) {
        initMeasurementValues(name, label, unit, value, showInPreview, isLLIReceiverMode);
        if (raw_value != null) {
            this.raw_value = raw_value;
            this.value = raw_value;
        }
        return this;
    }

    /**
     * Registered in updateWithValue for SIKToolLostConnection; the tool sent in the intent's
     * "tool" extra is matched against this cell inside resetMeasurementFromTool.
     */
    private BroadcastReceiver resetMeasurementFromTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SIKTool tool = (SIKTool) bundle.getSerializable("tool");

            resetMeasurementFromTool(tool);
        }
    };
    /**
     * Registered for HGEventLegacyToolDisconnected. The device check is a reference comparison, so
     * only the exact Device object held by this cell triggers the reset.
     */
    private BroadcastReceiver resetMeasurementFromLegacyTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Device device = (Device) bundle.getSerializable("device");
            if (legacyTool != device)
                return;

            // resetMeasurement overwrites value, raw_value and the tool identity, so the parts to
            // keep are copied first and put back after the reset.
            String labelCopy = label;
            String unitCopy = unit;
            String rawValueCopy = value;
            String copyVal = raw_value;
            String receiverValueCopy = null;
            String copyValL = null;

            if (isHold) {
                receiverValueCopy = toolSerialNumber;
                copyValL = toolType;
            }

            resetMeasurement(true);
            // Even when not on hold, rt keeps its value and raw value and oddb keeps its value
            // after the tool goes away.
            if (name.equals("rt")) {
                value = rawValueCopy;
                raw_value = copyVal;
            } else if (name.equals("oddb")) {
                value = rawValueCopy;
            }
            label = labelCopy;
            unit = unitCopy;

            if (isHold) {
                value = rawValueCopy;
                raw_value = copyVal;
                toolSerialNumber = receiverValueCopy;
                toolType = copyValL;
            }

            updateCell();

            // Air-side and refrigerant-side cells that are not on hold tell listeners to clear
            // related cells, passing both the container index and the measurement name.
            if (!isHold && name != null && (isAirSide(name) || isRefrigerantSide(name))) {
                Intent intentSync = new Intent("CleanCellsOnToolDisconnected");
                intentSync.putExtra("containerIndex", containerIndex);
                intentSync.putExtra("measurementName", name);
                LocalBroadcastManager.getInstance(MeasurementValue.this.context).sendBroadcast(intentSync);
            }
        }
    };

    /**
     * Clears both the legacy tool (through the reset) and the SIK tool, then redraws.
     * disconnectLLITool runs a second time here after resetMeasurement already called it.
     */
    public void resetMeasurementEmpty() {
        resetMeasurement(true);
        this.tool = null;
        updateCell();
        disconnectLLITool(this);
    }

    /**
     * Does nothing unless the activity reports Live Look-In as active; otherwise it sends the
     * cell's name and container index, the index as a string.
     */
    public void disconnectLLITool(MeasurementValue mValue) {
        if (!activity.getLiveLookIn()) {
            return;
        }

        WritableMap params = Arguments.createMap();
        params.putString("name", mValue.name);
        params.putString("containerIndex", String.valueOf(mValue.containerIndex));
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "disconnectLLIToolFromCellInContainer", params);
    }

    /**
     * Sends raw_value, not the displayed value, and is not gated on Live Look-In; updateCell
     * checks that before calling it.
     */
    public void sendLLIConstantValue(MeasurementValue mValue) {
        WritableMap params = Arguments.createMap();
        params.putString("name", mValue.name);
        params.putString("value", mValue.raw_value);
        MeasurementModule.sendEvent(MeasurementModule.getReactContext(), "sendLiveLookInConstantValue", params);
    }

    /**
     * Unregisters both disconnect receivers, clears the tool of the given kind and all tool
     * identity, and resets colour and error state. A non-null value becomes the connect hint or
     * the placeholder and is redrawn; a null value stays null.
     */
    private void resetMeasurement(Boolean isLegacyTool) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resetMeasurementFromTool);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resetMeasurementFromLegacyTool);
        this.serialNumber = "";
        this.valueInPreview = null;
        this.showInPreview = true;
        if (isLegacyTool) {
            this.legacyTool = null;
        } else {
            this.tool = null;
        }
        this.raw_value = null;
        if (!isHold) {
            this.lockToTool = Constants.LOCK_NONE;
        }
        this.toolIndex = -1;
        this.indexPath = null;
        this.isEnable = true;
        this.toolType = null;
        this.toolSerialNumber = null;
        this.labelColor = 0;
        hasErrorStyle = false;
        if (value != null) {
            value = canLinkTool ? context.getString(R.string.connect_required_tool) : initialEmptyValue;
            updateCell();
        }

        disconnectLLITool(this);
    }

    /**
     * Clears tool references and identity without unregistering receivers or touching the value;
     * updateSerialNumber needs serialNumberVal to have been looked up already.
     */
    public void resetToolInCell() {
        updateSerialNumber("");
        legacyTool = null;
        tool = null;
        indexPath = null;
        toolSerialNumber = null;
        toolType = null;
    }

    /**
     * The colour set here is only temporary, because onHoldStyles then works out and applies the
     * final colour.
     */
    public void updateMeasurementLevelColor() {
        if (cellView != null) {
            measureLevel = cellView.findViewById(R.id.measure_level);
            measureLevel.setTextColor(labelColor);

            onHoldStyles();
        }
    }

    /**
     * All view work runs inside runOnUiThread, so it can be called from tool or broadcast threads.
     * Views are looked up again on each call, because the cell view can be swapped through
     * setCellView.
     */
    public void updateCell() {
        activity.runOnUiThread(() -> {
            int sizeStringInPx;
                if (cellView != null) {
                    // A single dash is stored back as the double-dash placeholder before anything
                    // is drawn.
                    if (value != null && value.equals("-")) {
                        this.value = "--";
                    }
                    nameLabel = cellView.findViewById(R.id.nameLabel);
                    measureLevel = cellView.findViewById(R.id.measure_level);
                    unitLabel = cellView.findViewById(R.id.unit_label);
                    serialNumberVal = cellView.findViewById(R.id.serial_number);
                    EditText editText = cellView.findViewById(R.id.ed_measure_level);
                    textLineType = cellView.findViewById(R.id.type_line_style);
                    mCellContainer = cellView.findViewById(R.id.m_cell_container);

                    // The line-type strip is solid for the trending label and dashed for anything
                    // else. lineColor must hold a decimal integer colour, because it goes through
                    // Integer.parseInt.
                    if (showLineType) {
                        textLineType.setVisibility(View.VISIBLE);
                        String lineType_trending = context.getString(R.string.trending_line_label);

                        if (lineStyle.equals(lineType_trending)) {
                            textLineType.setBackground(ContextCompat.getDrawable(context, R.drawable.line_vertical));
                        } else {
                            textLineType.setBackground(ContextCompat.getDrawable(context, R.drawable.dash_vertical));
                        }
                        textLineType.setBackgroundTintList(ColorStateList.valueOf(Integer.parseInt(lineColor)));
                    } else {
                        textLineType.setVisibility(View.GONE);
                    }

                    if (this.hasAnyRelation) {
                        mCellContainer.setBackgroundResource(R.drawable.bordered_corners_cell_selected);
                    } else {
                        mCellContainer.setBackgroundResource(R.drawable.bordered_corners_cell);
                    }

                    // airflow is formatted with the pattern "0" and shown as a whole number with
                    // %d; a non-numeric airflow always shows the placeholder.
                    if (name != null && name.equals("airflow")) {
                        if (Util.isNumeric(value)) {
                            String fixed = FPUtils.formatDecimals(Float.parseFloat(this.value), "0");
                            measureLevel.setText(Util.isNumeric(value) ? String.format(Locale.getDefault(), "%d", Integer.parseInt(fixed)) : initialEmptyValue);
                        } else {
                            measureLevel.setText(initialEmptyValue);
                        }
                    } else {
                        // Numeric values are reformatted with decimalFormat and written back into
                        // value, so value and valueInPreview hold the formatted text afterwards.
                        this.value = Util.isNumeric(this.value) ? FPUtils.formatDecimals(Float.parseFloat(this.value), this.decimalFormat) : this.value;
                        valueInPreview = this.value;
                        if (this.value == null) {
                            measureLevel.setText(canLinkTool ? context.getString(R.string.connect_required_tool) : initialEmptyValue);
                        } else {
                            measureLevel.setText(this.value);
                        }
                    }

                    // The placeholder "--" gets wider letter spacing than real readings.
                    float vLetterSpacing = 0.1f;
                    if (measureLevel.getText().equals("--")) {
                        measureLevel.setLetterSpacing(vLetterSpacing);
                    } else {
                        measureLevel.setLetterSpacing(0.02f);
                    }

                    // Non-numeric text (e.g. a hint) is shown smaller
                    if (!Util.isValueNumeric(measureLevel.getText().toString())
                            && !measureLevel.getText().toString().equals("--")
                            && !measureLevel.getText().toString().equals("-")
                            && !measureLevel.getText().toString().equals(context.getResources().getString(R.string.trending_break_line))) {
                        // The connect hint keeps the unit label visible and uses a smaller top
                        // padding (26) than other non-numeric text (40), which hides the unit
                        // label.
                        if (canLinkTool) {
                            sizeStringInPx = 26;
                            measureLevel.setPadding(0, sizeStringInPx, 0, 10);
                            unitLabel.setVisibility(View.VISIBLE);
                        } else {
                            sizeStringInPx = 40;
                            measureLevel.setPadding(0, sizeStringInPx, 0, 5);
                            unitLabel.setVisibility(View.INVISIBLE);
                        }
                        measureLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    } else {
                        if (name != null && !name.equals("oddb") &&
                                !name.equals("lltC") &&
                                !name.equals("sltC") &&
                                !name.equals("enteringTemperature") &&
                                !name.equals("exitingTemperature"))
                            measureLevel.setVisibility(View.VISIBLE);
                        measureLevel.setPadding(0, 0, 0, 0);
                        measureLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                    }

                    // This visibility call runs after the name-based one above, so it decides in
                    // the end: the text view is hidden only while an editable cell's EditText has
                    // focus.
                    if (editable && editText.isFocused()) {
                        measureLevel.setVisibility(View.GONE);
                    } else {
                        measureLevel.setVisibility(View.VISIBLE);
                    }

                    // A cell with no label centres its 16dp text in a 64dp box with 16dp padding
                    // on each side. At density 1 this gives (64 - 32) / 2 = 16 px. The division is
                    // done on ints before Math.ceil.
                    if (label == null || label.equals("")) {
                        sizeStringInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
                        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                context.getResources().getDisplayMetrics()) * 2;
                        int Y = (int) Math.ceil((sizeStringInPx - paddingPx) / 2);
                        measureLevel.setPadding(0, Y, 0, 0);
                        measureLevel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    }

                    // Held cells, unless they are tightness measurements, stop here, so their
                    // colours, unit, label and serial texts are not redrawn.
                    if (isHold && !isTightnessMeasurement) {
                        return;
                    }

                    // A labelColor of 0, the value resetMeasurement leaves, skips this step.
                    if (this.labelColor > 0) {
                        measureLevel.setTextColor(labelColor);
                    }

                    onHoldStyles();
                    unitLabel.setVisibility(this.name == null ? View.INVISIBLE : View.VISIBLE);
                    unitLabel.setText(unit);
                    nameLabel.setText(this.label);
                    serialNumberVal.setText(this.serialNumber);
                    // For a delta cell with no SIK tool that is not air side, the shown value is
                    // dropped from state after being drawn, so the next redraw shows the
                    // placeholder.
                    if (tool == null && value != null && !value.equals(initialEmptyValue) && name != null && name.equals("delta") && !isAirSide)
                        value = null;

                    if (activity.getLiveLookIn() && isLLIConstant(this.name)) {
                        sendLLIConstantValue(this);
                    }
                }
        });
    }

    /**
     * The loop bound must match the array length; adding a name means changing both.
     */
    private boolean isAirSide(String name) {
        String arrayName[] = {"rdb", "sdb", "rwb", "swb", "rrh", "srh", "rdp", "sdp", "rEnthalpy", "sEnthalpy"};
        for (int index = 0; index < 10; index++) {
            if (name.equals(arrayName[index])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as isAirSide: the bound 8 is the length of the list.
     */
    private boolean isRefrigerantSide(String name) {
        String arrayName[] = {"slp", "llp", "slt", "llt", "ash", "asc", "llv", "slv"};
        for (int index = 0; index < 8; index++) {
            if (name.equals(arrayName[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Names whose raw values are sent to Live Look-In on every redraw; the bound 9 must match the
     * array.
     */
    private boolean isLLIConstant(String name) {
        String arrayName[] = {"systemMode", "meteringDevice", "tshTable", "airflow", "oddb", "tsh", "tsc", "enteringTemperature", "exitingTemperature"};
        for (int index = 0; index < 9; index++) {
            if (name.equals(arrayName[index])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Routes to the SIKTool or Device overload; any other Tool subtype is ignored.
     */
    public void updateWithValue(String value, Tool tool, Boolean ignoreLock) {
        if (tool instanceof SIKTool)
            updateWithValue(value, ((SIKTool) tool), ignoreLock);
        else if (tool instanceof Device)
            updateWithValue(value, ((Device) tool), ignoreLock);
    }

    public void updateSerialNumber(String value){
        serialNumberVal.setText(value);
    }

    /**
     * Rejected when a different legacy device holds the cell, when a SIK tool holds it (unless
     * ignoreLock), or when the cell is on hold.
     */
    public void updateWithValue(String value, Device tool, Boolean ignoreLock) {
        if ((this.legacyTool != null) && (this.legacyTool != tool) && !ignoreLock)
            return;

        if ((this.tool != null) && !ignoreLock)
            return;

        if (isHold)
            return;

        // Unregistering before registering keeps one registration of the receiver however many
        // readings arrive.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resetMeasurementFromLegacyTool);
        LocalBroadcastManager.getInstance(context).registerReceiver(resetMeasurementFromLegacyTool, new IntentFilter("HGEventLegacyToolDisconnected"));

        this.legacyTool = tool;
        String originalString = tool.getSerialNumber();

        // Takes the last four digits of a run of five or more digits, with an optional trailing
        // letter. For "123456789A" the greedy prefix takes "12345" and group 1 is "6789". Without
        // a match the last four characters are used, or the whole string if it is shorter.
        Pattern pattern = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
        Matcher matcher = pattern.matcher(originalString);

        if (matcher.find()) {
            this.serialNumber = matcher.group(1);
        } else {
            this.serialNumber = originalString.substring(Math.max(originalString.length() - 4, 0));
        }

        this.value = value;
        this.valueInPreview = value;

        // isHold was already rejected above, so this branch always runs here.
        if (!isHold) {
            this.toolSerialNumber = tool.getSerialNumber();
            this.toolType = tool.getDeviceType();
        }

        updateCell();
    }

    /**
     * Rejects a different SIK tool, any reading while on hold, and a cell held by a legacy device,
     * unless ignoreLock is set (except for hold).
     */
    public void updateWithValue(String value, SIKTool tool, Boolean ignoreLock) {
        if ((this.tool != null) && (this.tool != tool) && !ignoreLock)
            return;

        if (isHold)
            return;

        if ((this.legacyTool != null) && !ignoreLock)
            return;

        // A tool on the other return/supply side clears the cell and drops this reading instead of
        // taking over.
        if(this.tool != null && this.tool.getReturnSupply() != tool.getReturnSupply()){
            this.resetMeasurement(false);
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(resetMeasurementFromTool);
        LocalBroadcastManager.getInstance(context).registerReceiver(resetMeasurementFromTool, new IntentFilter("SIKToolLostConnection"));

        this.tool = tool;
        // Drops the first four characters, so "ABCD1234" shows as "1234"; a serial shorter than
        // four characters makes substring throw.
        this.serialNumber = tool.getSerialNumber().substring(4);
        this.value = value;
        this.valueInPreview = value;

        if (!isHold) {
            this.toolSerialNumber = tool.getSerialNumber();
            this.toolType = tool.getDeviceType();
        }
        updateCell();
    }

    /**
     * Acts only when the sender matches the attached tool according to isEqualToTool. While on
     * hold it keeps the value, raw value, tool identity and prevSelection through the reset.
     */
    public void resetMeasurementFromTool(SIKTool tool) {
        if (this.tool != null && this.tool.isEqualToTool(tool)) {
            String labelCopy = label;
            String unitCopy = unit;
            String rawValueCopy = null;
            String serialNumberCopy = null;
            String receiverCopy = null;
            String copyVal = null;
            String copyValP = null;

            if (isHold) {
                rawValueCopy = value;
                copyVal = raw_value;
                serialNumberCopy = this.tool.getSerialNumber();
                receiverCopy = this.tool.getDeviceType();
                copyValP = this.prevSelection;
            }

            resetMeasurement(false);
            label = labelCopy;
            unit = unitCopy;

            if (isHold) {
                this.prevSelection = copyValP;
                value = rawValueCopy;
                raw_value = copyVal;
                toolSerialNumber = serialNumberCopy;
                toolType = receiverCopy;
            }

            updateCell();

            // Adds p1 and p2 to the air and refrigerant names, and sends only the container index,
            // without the measurement name that the legacy path adds.
            if (!isHold && name != null && (isAirSide(name) || isRefrigerantSide(name) ||
                    name.equals("p1") ||
                    name.equals("p2"))) {
                Intent intentSync = new Intent("CleanCellsOnToolDisconnected");
                intentSync.putExtra("containerIndex", containerIndex);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentSync);
            }
        }
    }

    /**
     * The lock is set after the reset, because resetMeasurement would put a cell that is not on
     * hold back to LOCK_NONE.
     */
    public void resetMeasurementAndLocktoTool(int lockToTool) {
        this.resetMeasurement(true);
        this.lockToTool = lockToTool;
        this.tool = null;
        this.legacyTool = null;

        updateCell();

    }

    /**
     * Compares by reference, SIK tool first; a cell with no tool never matches another.
     */
    public Boolean hasSameToolAsMeasurement(MeasurementValue mValue) {
        if (tool != null) {
            if (tool != mValue.tool)
                return false;
        } else if (legacyTool != null) {
            if (legacyTool != mValue.legacyTool)
                return false;
        } else
            return false;

        return true;
    }

    /**
     * With ignoreLock the answer is always true, and a cell holding a SIK tool is locked as SIK
     * SMAN or as probes by the type of that tool. Otherwise it follows the same rules as
     * updateWithValue: a held cell refuses, and a tool is accepted only when no other tool of
     * either kind holds the cell.
     */
    public Boolean canBeUpdatedByTool(Tool tool, Boolean ignoreLock) {
        if (ignoreLock) {
            if (this.tool != null) {
                if (this.tool instanceof SIKSMAN)
                    setLockToTool(Constants.LOCK_SIK_SMAN);
                else {
                    setLockToTool(Constants.LOCK_PROBES);
                }
            }
            return true;
        }

        if (isHold)
            return false;

        if (tool instanceof SIKTool) {
            if (this.tool != null && this.tool != tool)
                return false;
            if (this.legacyTool != null)
                return false;

            return true;
        } else if (tool instanceof Device) {
            if (this.legacyTool != null && this.legacyTool != tool)
                return false;
            if (this.tool != null)
                return false;

            return true;
        }

        return false;
    }

    /**
     * Any non-SIK tool is treated as a Device. prevSelection records the choice as "serial-type".
     */
    public void changeToTool(Tool tool) {
        if (tool instanceof SIKTool) {
            this.tool = (SIKTool) tool;
            legacyTool = null;
        } else {
            this.tool = null;
            legacyTool = (Device) tool;
        }
        setPrevSelection(String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType()));
    }

    /**
     * Changes only the displayed text of a capacity cell; value and valueInPreview keep what they
     * had.
     */
    public void setValueInPreviewForCapacity(String value) {

        if (cellView != null && this.name.equals("capacity")) {
            measureLevel = cellView.findViewById(R.id.measure_level);
            measureLevel.setText(Util.isNumeric(value) ? FPUtils.formatDecimals(Float.parseFloat(value), this.decimalFormat) : value);
        }
    }

    public void updateLabelColor() {
        if (cellView != null) {
            measureLevel = cellView.findViewById(R.id.measure_level);
            measureLevel.setTextColor(labelColor);
        }
    }

    /**
     * Blue marks input the user can act on: an editable cell, an empty cell that can link a tool,
     * or a cell showing the connect hint. Otherwise labelColor is left as it was.
     */
    public void setEmptyValueColor(){
        if(editable ||
           (value == null && canLinkTool) ||
           (value != null && value.equals(context.getResources().getString(R.string.connect_required_tool))))
            labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
    }

    /**
     * Gives the cell, its name label and its container the bottom-border drawable; updateCell
     * later sets the container back to its own bordered drawable.
     */
    public void setCustomBackgroundCell() {
        if (cellView != null) {
            nameLabel = cellView.findViewById(R.id.nameLabel);
            mCellContainer = cellView.findViewById(R.id.m_cell_container);

            cellView.setBackgroundResource(R.drawable.bordered_corners_bottom);
            nameLabel.setBackgroundResource(R.drawable.bordered_corners_bottom);
            mCellContainer.setBackgroundResource(R.drawable.bordered_corners_bottom);
        }
    }

    public String getCallback() {
        return this.callback;
    }

    public Boolean getCanLinkTool(){
        return  this.canLinkTool;
    }

    public View getCellView() {
        return this.cellView;
    }

    /**
     * A SIK tool is returned ahead of a legacy device; null when neither is attached.
     */
    public Tool getConnectedTool() {
        if (this.tool != null)
            return this.tool;
        else if (this.legacyTool != null)
            return this.legacyTool;
        return null;
    }

    public int getContainerIndex() {
        return this.containerIndex;
    }

    public String getDecimalFormat() {
        return this.decimalFormat;
    }

    public Boolean getEditable() {
        return this.editable;
    }

    public boolean getHasAnyRelation() {
        return this.hasAnyRelation;
    }

    public Boolean getHold() {
        return this.isHold;
    }

    public String getInitialEmptyValue() {
        return this.initialEmptyValue;
    }

    public boolean getIsCellSelected() {
        return this.isCellSelected;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLabelColor() {
        return this.labelColor;
    }

    public Device getLegacyTool() {
        return this.legacyTool;
    }

    public int getLockToTool() {
        return this.lockToTool;
    }

    public String getName() {
        return this.name;
    }

    public Boolean getPressureMode() {
        return this.pressureMode;
    }

    public String getPrevSelection() {
        return this.prevSelection;
    }

    public String getRaw_value() {
        return this.raw_value;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Boolean getShowInPreview() {
        return this.showInPreview;
    }


    public long getTimeLastUpdate() {
        return this.timeLastUpdate;
    }

    public SIKTool getTool() {
        return this.tool;
    }

    //flag to know that the tool was disconnected from the measurement
    public boolean getToolHasDisconnected() {
        return this.toolHasDisconnected;
    }

    public Integer getToolIndex() {
        return this.toolIndex;
    }

    public String getUnit() {
        return this.unit;
    }

    public String getValue() {
        return this.value;
    }

    public String getValueInPreview() {
        return this.valueInPreview;
    }

    public void setBorderBottom(boolean borderBottom) {
        this.borderBottom = borderBottom;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setCanLinkTool(Boolean canLinkTool){
         this.canLinkTool = canLinkTool;
    }

    public void setCellView(View view) {
        this.cellView = view;
    }

    public void setContainerIndex(int containerIndex) {
        this.containerIndex = containerIndex;
    }

    /**
     * The pattern is passed to FPUtils.formatDecimals on each redraw of a numeric value.
     */
    public void setDecimalFormat(String fixed) {
        this.decimalFormat = fixed;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setHasAnyRelation(boolean u) {
        this.hasAnyRelation = u;
    }

    public void setHasErrorStyle(Boolean error) {
        this.hasErrorStyle = error;
    }

    public void setInitialEmptyValue(String string) {
        this.initialEmptyValue = string;
    }

    public void setIsCellSelected(boolean u) {
        this.isCellSelected = u;
    }

    public void setIsPreview(Boolean isPreview) {
        this.isPreview = isPreview;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setLegacyTool(Device legacyTool) {
        this.legacyTool = legacyTool;
    }

    public void setLockToTool(int lockToTool) {
        this.lockToTool = lockToTool;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPressureMode(Boolean pressureMode) {
        this.pressureMode = pressureMode;
    }

    public void setPrevSelection(String prevSelection) {
        this.prevSelection = prevSelection;
    }

    public void setRaw_value(String raw_value) {
        this.raw_value = raw_value;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setShowInPreview(Boolean showInPreview) {
        this.showInPreview = showInPreview;
    }

    /**
     * updateCell reads lineStyle and lineColor only while this flag is true, so they need values
     * before it is turned on.
     */
    public void setShowLineType(Boolean showLineType) {
        this.showLineType = showLineType;
    }

    /**
     * Tightness measurements keep being fully redrawn by updateCell even while on hold.
     */
    public void setTightnessMeasurement(boolean tightnessMeasurement) {
        isTightnessMeasurement = tightnessMeasurement;
    }

    public void setTimeLastUpdate(long timestamp) {
        this.timeLastUpdate = timestamp;
    }

    /**
     * Sets the reference only; no disconnect receiver is registered the way updateWithValue does.
     */
    public void setTool(SIKTool tool) {
        this.tool = tool;
    }

    public void setToolHasDisconnected(boolean hasDisconnected) {
        this.toolHasDisconnected = hasDisconnected;
    }

    public void setToolIndex(Integer toolIndex) {
        this.toolIndex = toolIndex;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValueInPreview(String valueInPreview) {
        this.valueInPreview = valueInPreview;
    }
}
