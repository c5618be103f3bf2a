/*
 * Holds one measurement cell's state (name, label, unit, shown and raw value, hold and error
 * flags) and binds it to a cell view, tracking which tool feeds it, either a SIKTool or a legacy
 * Device. Readings arrive through updateWithValue. It rejects values from another tool or while
 * the cell is held, records the tool and a shortened serial, and registers a local-broadcast
 * receiver for that tool's disconnect event. It then redraws the view with updateCell on the
 * activity's UI thread. A disconnect broadcast, a reset or cleanCell unregisters the receivers and
 * clears tool, serial and value, though the disconnect paths keep the value and tool identity of a
 * held cell. onHoldStyles picks the value text color from hold, callback, name, lock and error
 * state and runs again on most redraws.
 */
package com.dallevan.decom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.util.Util;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasurementValue implements Serializable {
    String LOG_TAG = "MeasurementValue LOG -- ";
    public String label;
    public String name;
    public String value;
    public String raw_value;
    public String valueInPreview;
    public String toolType;
    public String callback;
    public String unit;
    public String toolSerialNumber;
    /**
     * Connected SIKTool, compared by reference in the update guards; changeToTool never leaves
     * both this and legacyTool set.
     */
    SIKTool tool;
    /**
     * Connected legacy Device; the legacy disconnect receiver matches incoming events against it
     * by reference, not by serial.
     */
    Device legacyTool;
    public int containerIndex;

    public TextView serialNumberVal;

    /**
     * Resets and cleanCell set this to -1 when no tool is assigned.
     */
    Integer toolIndex;
    Integer indexPath;

    /**
     * onHoldStyles reads the value left by the previous call or reset and then stores the negation
     * of isHold here, so it lags one call behind the hold flag.
     */
    Boolean isEnable;

    private String serialNumber;
    /**
     * changeToTool sets this to the tool's serial and device type joined by a hyphen;
     * validateColorPreviousSelection only checks whether it is set.
     */
    private String prevSelection;

    /**
     * Value text color; onHoldStyles recomputes it on most redraws, so a color set through
     * setLabelColor lasts only until the next one.
     */
    private int labelColor;
    public Boolean isPreview = Boolean.FALSE;
    public Boolean showInPreview;
    public Boolean isAirSide;
    /**
     * One of the Constants.LOCK_ values; resets and cleanCell return it to LOCK_NONE only when the
     * cell is not held.
     */
    private int lockToTool = Constants.LOCK_NONE;

    public Boolean isHold = Boolean.FALSE;

    public boolean borderBottom = true;

    private Boolean hasErrorStyle = Boolean.FALSE;

    TextView measureLevel;
    TextView nameLabel;
    TextView unitLabel;
    RelativeLayout m_cell_container;

    private Context context;

    /**
     * Pattern passed to String.format with a Float for numeric values in updateCell and
     * setValueInPreviewForCapacity.
     */
    private String decimalFormat = Constants.DECIMAL_FORMAT;

    private Boolean pressureMode = Boolean.FALSE;

    /**
     * Inflated cell this value draws into; most view methods return early while it is null.
     */
    private View cellView;
    MeasurementsViewActivity activity;

    public void setTool(SIKTool tool) {
        this.tool = tool;
    }
    public SIKTool getTool() {
        return this.tool;
    }

    public Device getLegacyTool() {
        return this.legacyTool;
    }

    public String getPrevSelection() {
        return prevSelection;
    }

    public void setPrevSelection(String prevSelection) {
        this.prevSelection = prevSelection;
    }

    public void setDecimalFormat(String decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    public Boolean getIsPreview() { return isPreview; }

    public void setIsPreview(Boolean isPreview) { this.isPreview = isPreview; }

    public Boolean getHold() {
        return isHold;
    }

    public void setContainerIndex(int containerIndex){
        this.containerIndex = containerIndex;
    }

    public int getContainerIndex(){
        return this.containerIndex;
    }

    /**
     * Restyles at once so the cell's enabled state and colors follow the flag without waiting for
     * the next updateCell.
     */
    public void setHold(Boolean hold) {
        isHold = hold;
        onHoldStyles();
    }

    public boolean getBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(boolean borderBottom) {
        this.borderBottom = borderBottom;
    }

    public Boolean getHasErrorStyle() {
        return hasErrorStyle;
    }

    public void setHasErrorStyle(Boolean hasErrorStyle) {
        this.hasErrorStyle = hasErrorStyle;
    }

    /**
     * Looks the text views up again on each call, so it works for whatever cellView is bound now.
     * A held cell is disabled and drawn in the hold color on white; otherwise the color is picked
     * by the rules below, then error red, then the placeholder check.
     */
    public void onHoldStyles() {

        if(this.cellView == null) return;

        measureLevel = this.cellView.findViewById(R.id.measure_level);
        serialNumberVal = this.cellView.findViewById(R.id.serial_number);

        if(isHold){
            this.cellView.setEnabled(false);
            labelColor = context.getResources().getColor(R.color.measurements_hold);
            measureLevel.setTextColor(labelColor);
            measureLevel.setBackgroundColor(Color.WHITE);
            serialNumberVal.setTextColor(labelColor);

        } else{
            this.cellView.setEnabled(true);
            labelColor = Color.BLACK;
            // Because isEnable still holds the previous call's result, the first call after
            // setHold(false) sees false (the held call stored !true) and falls to the dis_pre/rt
            // branch instead.
            if(this.callback != null && this.isEnable) {
                // For example, a systemMode cell with a callback showing HEAT turns red, while the
                // same cell showing any other value turns blue.
                if (this.name.equals("systemMode") && this.value.equals("HEAT")) {
                    this.labelColor = context.getResources().getColor(R.color.live_measurements_red_cell);
                }else if((this.name.equals("rt") && (this.lockToTool == Constants.LOCK_LEGACY_SMAN || this.lockToTool == Constants.LOCK_SMAN5))){
                    this.labelColor = Color.BLACK;
                }else {
                    this.labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
                }
            }else if (this.name.equals("dis_pre") || this.name.equals("rt")) {
                this.labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
            }

            // Error red is applied before validateColorPreviousSelection, which can still replace
            // it while the value is the connect-required placeholder.
            if(hasErrorStyle){
                this.labelColor = Color.RED;
            }

            this.validateColorPreviousSelection();
            measureLevel.setTextColor(labelColor);
            serialNumberVal.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));

        }

        // Stored after styling, so the next call's callback branch sees this result.
        isEnable = !isHold;


    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRaw_value() {
        return raw_value;
    }

    public void setRaw_value(String raw_value) {
        this.raw_value = raw_value;
    }

    public String getValueInPreview() {
        return valueInPreview;
    }

    public void setValueInPreview(String valueInPreview) {
        this.valueInPreview = valueInPreview;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public Boolean getPressureMode() {
        return pressureMode;
    }

    public void setPressureMode(Boolean pressureMode) {
        this.pressureMode = pressureMode;
    }

    public Boolean getShowInPreview() {
        return showInPreview;
    }

    public void setShowInPreview(Boolean showInPreview) {
        this.showInPreview = showInPreview;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setToolIndex(Integer toolIndex) {
        this.toolIndex = toolIndex;
    }

    public Integer getToolIndex() {
        return toolIndex;
    }

    public View getCellView() {
        return cellView;
    }

    public void setCellView(View cellView) {
        this.cellView = cellView;
    }

    @Override
    public String toString() {
        // Needs context, so it fails on instances built with the View constructor.
        String str = String.format(context.getResources().getString(R.string.description_format), this.label, this.name, this.value, this.unit);
        return str;
    }

    /**
     * The context must be a MeasurementsViewActivity; updateCell and cleanCell post their work to
     * its UI thread, and updateWithValue reads its isReport flag.
     */
    public MeasurementValue(Context context){
        this.context = context;
        this.activity = (MeasurementsViewActivity) context;
    }

    /**
     * Only the cell view is set here; context and activity stay null.
     */
    public MeasurementValue(View cell){
        this.cellView = cell;
    }

    /**
     * Base of the overload chain: each other overload calls it first and then assigns its own
     * fields, so the later assignments win. resetMeasurement runs before isHold is cleared, so a
     * reused held instance keeps its lockToTool. The value becomes the connect-required text only
     * if callback is still null at that point.
     */
    public MeasurementValue initMeasurementValues(String name, String label){
        this.name = name;
        this.label = label;
        this.resetMeasurement(false);
        this.legacyTool = null;
        // This starting color holds only until onHoldStyles recomputes it on the first redraw.
        this.labelColor = context.getResources().getColor(R.color.live_measurements_text_black);
        this.isHold = false;
        return  this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, Boolean showInPreview){
        this.initMeasurementValues(name, label);
        this.showInPreview = showInPreview;
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, Boolean showInPreview){
        this.initMeasurementValues(name, label);
        this.showInPreview = showInPreview;
        // A null unit keeps the unit already stored, so a reused instance keeps its old unit.
        if(unit != null) {
            this.unit = unit;
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, Boolean showInPreview, String callback){
        this.initMeasurementValues(name, label, showInPreview);
        this.callback = callback;
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit){
        this.initMeasurementValues(name, label);
        if(unit != null) {
            this.unit = unit;
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, String raw_value){
        this.initMeasurementValues(name, label, unit);
        // A non-null raw value becomes the shown value too, replacing the placeholder set by the
        // reset.
        if(raw_value != null) {
            this.raw_value = raw_value;
            this.value = raw_value;
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, String raw_value, Boolean showInPreview){
        this.initMeasurementValues(name, label, unit, raw_value);
        this.showInPreview = showInPreview;
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, String raw_value, Boolean showInPreview, String callback){
        this.initMeasurementValues(name, label, unit, raw_value, showInPreview);
        this.callback = callback;

        // callback must be non-null here; any non-empty callback starts the label in the blue cell
        // color.
        if(!callback.equals("")){
            this.labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
        }
        return this;
    }

    public MeasurementValue initMeasurementValues(String name, String label, String unit, String raw_value, String valueInPreview, Boolean showInPreview){
        this.initMeasurementValues(name, label, unit, raw_value);
        this.valueInPreview = valueInPreview;
        this.showInPreview = showInPreview;
        return this;
    }

    /**
     * The first raw value wins when non-null and the second is the fallback; ("5", "3") shows "5",
     * while (null, "3") shows "3".
     */
    public MeasurementValue initMeasurementValuesMV(String name, String label, String unit, String raw_value, String rawValue, Boolean showInPreview){
        this.initMeasurementValues(name, label, unit, rawValue, showInPreview);
        if(raw_value != null) {
            this.raw_value = raw_value;
            this.value = raw_value;
        }
        return this;
    }

    /**
     * unit must be non-null; an empty unit hides the unit label but keeps its space, since the
     * code uses INVISIBLE and not GONE.
     */
    Boolean displayUnit() {
        return !this.unit.equals("");
    }

    /**
     * Handles HGEventLegacyToolDisconnected. It acts only when the event's device is the same
     * object as legacyTool and resets the cell while keeping its identity and certain values.
     */
    private BroadcastReceiver resetMeasurementFromLegacyTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device eventTool = (Device) intent.getExtras().getSerializable("device");

            // Reference comparison, so a deserialized copy of the same device does not match.
            if(legacyTool == eventTool){

                String label = MeasurementValue.this.label;
                String unit = MeasurementValue.this.unit;
                String value = MeasurementValue.this.value;
                String raw_value = MeasurementValue.this.raw_value;
                String name = MeasurementValue.this.name;
                String serialNumber = null;
                String deviceType = null;
                // A held cell keeps its tool identity; the reset below would clear it.
                if(MeasurementValue.this.isHold) {
                    serialNumber = MeasurementValue.this.toolSerialNumber;
                    deviceType = MeasurementValue.this.toolType;
                }

                // Also unregisters this receiver, so a later event for the same device is not
                // handled until a new reading registers it again.
                resetMeasurement(true);

                // rt cells keep their value and raw value after disconnect, and oddb cells keep
                // only the value; other cells keep whatever the reset leaves.
                if(name.equals("rt")){
                    MeasurementValue.this.value = value;
                    MeasurementValue.this.raw_value = raw_value;
                }else if(MeasurementValue.this.name.equals("oddb")){
                    MeasurementValue.this.value = value;
                }

                MeasurementValue.this.label = label;
                MeasurementValue.this.unit = unit;
                if(MeasurementValue.this.isHold) {
                    MeasurementValue.this.value = value;
                    MeasurementValue.this.raw_value = raw_value;
                    MeasurementValue.this.toolSerialNumber = serialNumber;
                    MeasurementValue.this.toolType = deviceType;
                }
                // Redraws on the UI thread, since the broadcast may arrive while the view is
                // bound.
                updateCell();

            }

        }
    };

    /**
     * Handles SIKToolLostConnection by passing the event's tool to resetMeasurementFromTool, which
     * matches by isEqualToTool instead of by reference.
     */
    private BroadcastReceiver resetMeasurementFromTool = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SIKTool eventTool = (SIKTool)intent.getExtras().getSerializable("tool");
            resetMeasurementFromTool(eventTool);
        }
    };

    /**
     * Unregisters both disconnect receivers first, which LocalBroadcastManager treats as a no-op
     * when they are not registered, so a later event cannot reset a cell that is already clear.
     * isLegacy picks which tool reference is cleared; the other is left as is.
     */
    private void resetMeasurement(Boolean isLegacy) {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(resetMeasurementFromTool);
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(resetMeasurementFromLegacyTool);

        this.serialNumber = "";
        // Cells with a callback keep their current value; only cells without one get the
        // connect-required text.
        if(this.callback == null){
            this.value = context.getResources().getString(R.string.connect_required_tool);
        }
        this.valueInPreview = null;
        this.showInPreview = true;
        if(isLegacy) {
            this.legacyTool = null;
        }else{
            this.tool = null;
        }
        this.raw_value = null;
        // A held cell keeps its lock across the reset.
        if(!isHold) {
            this.lockToTool = Constants.LOCK_NONE;
        }
        this.toolIndex = -1;
        this.indexPath = null;
        this.isEnable = true;

        this.toolType = null;
        this.toolSerialNumber = null;

    }

    /**
     * Writes serialNumberVal directly, so an earlier redraw must have looked it up, and it must
     * run on the UI thread. The serialNumber field and the value are left unchanged.
     */
    public void resetToolInCell() {
        updateSerialNumber("");
        this.legacyTool = null;
        this.tool = null;
        this.indexPath = null;
        this.toolSerialNumber = null;
        this.toolType = null;
    }

    /**
     * onHoldStyles runs right after and recomputes labelColor, so the color applied here shows
     * only if it matches that result.
     */
    public void updateMeasurementLevelColor(){
        if(this.cellView == null) return;
        measureLevel = this.cellView.findViewById(R.id.measure_level);
        measureLevel.setTextColor(this.labelColor);
        onHoldStyles();
    }

    /**
     * Runs on the activity's UI thread and redraws value, color, label, unit and serial from the
     * current fields.
     */
    public void updateCell(){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(MeasurementValue.this.cellView == null) return;

                nameLabel = MeasurementValue.this.cellView.findViewById(R.id.nameLabel);
                measureLevel = MeasurementValue.this.cellView.findViewById(R.id.measure_level);
                unitLabel = MeasurementValue.this.cellView.findViewById(R.id.unit_label);
                serialNumberVal = MeasurementValue.this.cellView.findViewById(R.id.serial_number);

                // airflow is shown rounded to a whole number, so "12.6" shows as "13", but the
                // stored value stays "12.6". Every other numeric value is reformatted with
                // decimalFormat and stored back into value and valueInPreview.
                if (MeasurementValue.this.name.equals("airflow")) {
                    measureLevel.setText(Util.isNumeric(MeasurementValue.this.value) ? String.format(Locale.getDefault(), "%d", Math.round(Double.valueOf(MeasurementValue.this.value))) : MeasurementValue.this.value);
                }else{
                    MeasurementValue.this.value = Util.isNumeric(MeasurementValue.this.value) ? String.format(Locale.getDefault(), decimalFormat, Float.valueOf(MeasurementValue.this.value)) : MeasurementValue.this.value;
                    MeasurementValue.this.valueInPreview = MeasurementValue.this.value;
                    measureLevel.setText(MeasurementValue.this.value);

                }

                // A held cell still gets its value text redrawn but keeps its hold styling, label
                // and serial untouched.
                if(isHold) return;

                // Opaque ARGB colors such as Color.BLACK are negative as ints and fail this test;
                // the onHoldStyles call below applies the final color anyway.
                if (labelColor > 0) {
                    measureLevel.setTextColor(labelColor);
                }

                // Preview cells hide the serial number entirely, which frees its space in the
                // layout.
                if(MeasurementValue.this.isPreview){
                    serialNumberVal.setVisibility(View.GONE);
                }else{
                    serialNumberVal.setVisibility(View.VISIBLE);
                }

                onHoldStyles();
                nameLabel.setText(MeasurementValue.this.label);
                unitLabel.setVisibility(displayUnit() ? View.VISIBLE : View.INVISIBLE);
                unitLabel.setText(MeasurementValue.this.unit);

                serialNumberVal.setText(MeasurementValue.this.serialNumber);

                // Cells without a bottom border get the rounded bottom background instead.
                if(!getBorderBottom()){
                    setCustomBackgroundCell();
                }
            }
        });

    }

    /**
     * Sends the reading to the overload for the concrete tool type; a tool of neither type is
     * ignored.
     */
    public void updateWithValue(String v, Tool tool, Boolean forceStatus){
        if(tool instanceof SIKTool){
            updateWithValue(v, (SIKTool) tool, forceStatus);
        }else if(tool instanceof Device){
            updateWithValue(v, (Device)tool, forceStatus);
        }
    }

    /**
     * Touches only the view; the serialNumber field keeps its value and updateCell will write it
     * back.
     */
    public void updateSerialNumber(String serialNumber){
        this.serialNumberVal.setText(serialNumber);
    }

    /**
     * The reading is dropped when the cell belongs to another legacy device or to any SIKTool,
     * unless forceStatus is set. A held cell drops every reading, forced or not.
     */
    public void updateWithValue(String v, Device tool, Boolean forceStatus){
        if(this.legacyTool != null && this.legacyTool != tool && !forceStatus) return;
        if(this.tool != null && !forceStatus) return;
        if(this.isHold) return;
        // In report mode no disconnect receiver is registered, so a disconnect does not clear the
        // cell. Otherwise the receiver is unregistered before registering, so repeated readings
        // keep a single registration.
        if(!activity.isReport) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(resetMeasurementFromLegacyTool);
            LocalBroadcastManager.getInstance(this.context).registerReceiver(resetMeasurementFromLegacyTool, new IntentFilter("HGEventLegacyToolDisconnected"));
        }

        this.legacyTool = tool;
        String serial = tool.getSerialNumber();
        // Keeps the last four digits of the leading digit run; "1234567A" gives group "4567", and
        // "SN12345" finds "12345" and gives "2345".
        Pattern pattern = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
        Matcher matcher = pattern.matcher(serial);
        if(matcher.find()) {
            MeasurementValue.this.serialNumber = matcher.group(1);
        }else{
            // With no such run, the last four characters are kept, or the whole serial when it is
            // shorter, so "AB1" stays "AB1".
            MeasurementValue.this.serialNumber = serial.substring(Math.max(serial.length() - 4, 0));
        }

        this.value = v;
        this.valueInPreview = v;
        if(!isHold) {
            this.toolSerialNumber = tool.getSerialNumber();
            this.toolType = tool.getDeviceType();
        }
        updateCell();
    }

    /**
     * Mirror of the Device overload: the reading is dropped when the cell belongs to another
     * SIKTool or to any legacy device unless forced, and always dropped while held.
     */
    public void updateWithValue(String v, SIKTool tool, Boolean forceStatus ){

        if(this.tool != null && this.tool != tool && !forceStatus) return;
        if(this.isHold) return;
        if(this.legacyTool != null && !forceStatus) return;
        // Resets the cell instead of updating it when the incoming tool's return/supply side
        // differs from the tool already in the cell.
        if(this.tool!=null && this.tool.getReturnSupply() != tool.getReturnSupply()){
            // The reading is not shown and the view is not redrawn here; tool is now null, so the
            // ownership check on tool lets the next reading through.
            resetMeasurement(false);
            return;
        }

        // Same single-registration step as the Device overload, on the SIKToolLostConnection
        // action, and skipped in report mode.
        if(!activity.isReport) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(resetMeasurementFromTool);
            LocalBroadcastManager.getInstance(this.context).registerReceiver(resetMeasurementFromTool, new IntentFilter("SIKToolLostConnection"));
        }
        this.tool = tool;
        // Drops the first four characters, so "ABCD123456" shows as "123456"; the serial must have
        // at least four characters.
        this.serialNumber = tool.getSerialNumber().substring(4);
        this.value = v;
        this.valueInPreview = v;
        if(!isHold) {
            this.toolSerialNumber = tool.getSerialNumber();
            this.toolType = tool.getDeviceType();
        }
        updateCell();
    }
    /**
     * Matches with isEqualToTool, so an equal tool object from the event still clears the cell. A
     * held cell has its value, raw value, prevSelection and tool identity saved first, because the
     * reset clears the tool they are read from.
     */
    public void resetMeasurementFromTool(SIKTool eventTool){
        if(this.tool!= null && this.tool.isEqualToTool(eventTool)) {

            String label = MeasurementValue.this.label;
            String unit = MeasurementValue.this.unit;
            String value = null;
            String raw_value = null;
            String serialNumber = null;
            String deviceType = null;
            String prevSelection = null;
            if(MeasurementValue.this.isHold) {
                value = MeasurementValue.this.value;
                raw_value = MeasurementValue.this.raw_value;
                serialNumber = MeasurementValue.this.tool.getSerialNumber();
                deviceType = MeasurementValue.this.tool.getDeviceType();
                prevSelection = MeasurementValue.this.prevSelection;
            }

            // Clears tool but not legacyTool; on a cell without a callback the value becomes the
            // connect-required text.
            resetMeasurement(false);

            MeasurementValue.this.label = label;
            MeasurementValue.this.unit = unit;
            if(MeasurementValue.this.isHold) {
                MeasurementValue.this.prevSelection = prevSelection;
                MeasurementValue.this.value = value;
                MeasurementValue.this.raw_value = raw_value;
                MeasurementValue.this.toolSerialNumber = serialNumber;
                MeasurementValue.this.toolType = deviceType;
            }
            updateCell();
        }
    }

    /**
     * resetMeasurement(true) clears legacyTool and the next line clears tool, so the cell ends
     * with no tool of either kind.
     */
    public void resetMeasurementEmpty() {
        resetMeasurement(true);
        this.tool = null;
        updateCell();
    }

    /**
     * The lock is set after the reset because the reset would put it back to LOCK_NONE on a cell
     * that is not held.
     */
    public void resetMeasurementAndLocktoTool(int lockType){
        resetMeasurement(true);
        this.lockToTool = lockType;
        this.tool = null;
        this.legacyTool = null;
        updateCell();

    }
    /**
     * Compares by reference, with the SIKTool taking precedence; a cell with no tool returns false
     * even when the other has none.
     */
    public Boolean hasSameToolAsMeasurement(MeasurementValue measurement){
        if (tool != null) {
            if (tool != measurement.tool) return false;
        } else if(legacyTool != null) {
            if (legacyTool != measurement.legacyTool) return false;
        }else{
            return false;
        }
        return true;
    }

    /**
     * A partial update is always allowed and ignores both the tool argument and the hold flag. It
     * only records a lock from the current SIKTool: SMAN5 locks to LOCK_SMAN5 and any other
     * SIKTool to LOCK_PROBES.
     */
    public Boolean canBeUpdatedByTool(Tool tool, Boolean isPartial){
        if(isPartial){
            if(this.tool != null && this.tool instanceof SIKTool) {
                if(this.tool instanceof SMAN5){
                    setLockToTool(Constants.LOCK_SMAN5);
                }else {
                    setLockToTool(Constants.LOCK_PROBES);
                }
            }else if(this.legacyTool != null) {
                if (this.legacyTool instanceof Device);
            }
            return  true;
        }

        // A full update follows the same ownership rules as updateWithValue without forcing. A
        // cell fed by SIKTool A refuses SIKTool B and any legacy device, and a tool of another
        // type is refused.
        if(this.isHold) return false;

        if(tool instanceof SIKTool){
            if(this.tool != null && this.tool != tool) return  false;
            if(this.legacyTool != null) return false;
        }else if(tool instanceof Device){
            if(this.legacyTool != null && this.legacyTool != tool) return false;
            if(this.tool != null) return false;
        }else{
            return false;
        }

        return true;
    }

    public void setLockToTool(int lockTool) {
        this.lockToTool = lockTool;
    }

    public int getLockToTool(){
        return this.lockToTool;
    }

    /**
     * Switches the cell to the given tool and clears the other kind, without touching the value,
     * view or receivers. Any tool that is not a SIKTool is cast to Device.
     */
    public void changeToTool(Tool tool){
        if(tool instanceof SIKTool) {
            this.tool = (SIKTool) tool;
            this.legacyTool = null;
        } else {
            this.tool = null;
            this.legacyTool = (Device) tool;
        }

        // For serial "1234" and device type "X", prevSelection becomes "1234-X".
        String prevSelection = String.format("%s-%s", tool.getSerialNumber(),tool.getDeviceType());
        this.setPrevSelection(prevSelection);
    }

    /**
     * The SIKTool takes precedence when both references are set.
     */
    public Tool getConnectedTool(){
        if(this.tool!=null){
            return this.tool;
        }else if(this.legacyTool != null){
            return this.legacyTool;
        }else{
            return null;
        }
    }

    /**
     * Clears the cell and redraws it on the UI thread. The name argument, not this.name, chooses
     * the placeholder text, and the value is always replaced, with or without a callback. Unlike
     * resetMeasurement it leaves toolType and toolSerialNumber unchanged.
     */
    public void cleanCell(String name){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LocalBroadcastManager.getInstance(MeasurementValue.this.context)
                        .unregisterReceiver(resetMeasurementFromTool);
                LocalBroadcastManager.getInstance(MeasurementValue.this.context)
                        .unregisterReceiver(resetMeasurementFromLegacyTool);

                MeasurementValue.this.serialNumber = "";
                MeasurementValue.this.raw_value = null;
                MeasurementValue.this.valueInPreview = null;
                MeasurementValue.this.showInPreview = true;
                MeasurementValue.this.tool = null;
                MeasurementValue.this.toolIndex = -1;
                MeasurementValue.this.indexPath = null;
                MeasurementValue.this.isEnable = true;
                MeasurementValue.this.legacyTool = null;
                labelColor = Color.BLACK;
                int id;
                // rt and dis_pre show the select prompt, oddb shows the enter prompt, and any
                // other name shows the connect-required text; only dis_pre switches the color to
                // blue.
                switch (name) {
                    case "rt":
                        id = R.string.select;
                        break;
                    case "oddb":
                        id = R.string.enter;
                        break;
                    case "dis_pre":
                        MeasurementValue.this.labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
                        id = R.string.select;
                        break;
                    default:
                        id = R.string.connect_required_tool;
                        break;
                }
                MeasurementValue.this.value = MeasurementValue.this.context.getString(id);
                // A held cell keeps its lock, matching resetMeasurement.
                if(!MeasurementValue.this.isHold) {
                    MeasurementValue.this.lockToTool = Constants.LOCK_NONE;
                }

                // Fields are cleared even without a view, so the next redraw after binding shows
                // the cleared state.
                if(MeasurementValue.this.cellView == null) return;

                nameLabel = MeasurementValue.this.cellView.findViewById(R.id.nameLabel);
                measureLevel = MeasurementValue.this.cellView.findViewById(R.id.measure_level);
                unitLabel = MeasurementValue.this.cellView.findViewById(R.id.unit_label);
                serialNumberVal = MeasurementValue.this.cellView.findViewById(R.id.serial_number);

                measureLevel.setTextColor(MeasurementValue.this.labelColor);
                nameLabel.setText(MeasurementValue.this.label);
                unitLabel.setVisibility(displayUnit() ? View.VISIBLE : View.INVISIBLE);
                // The unit is parsed as HTML here, while updateCell sets it as plain text.
                unitLabel.setText(Html.fromHtml(MeasurementValue.this.unit));
                measureLevel.setText(MeasurementValue.this.value);
                serialNumberVal.setText(MeasurementValue.this.serialNumber);
            }
        });
    }

    /**
     * Needs a bound cellView and a non-null value, since neither is checked. setTextSize takes
     * scaled pixels and setHeight raw pixels.
     */
    public void updateMicronModeStyles () {
        measureLevel = this.cellView.findViewById(R.id.measure_level);
        measureLevel.setTextSize(28f);
        measureLevel.setHeight(160);
        measureLevel.setTextColor(Color.BLACK);
        measureLevel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // The connect-tools placeholder is drawn smaller, centred vertically and in blue, unlike a
        // reading.
        if (value.equals(context.getResources().getString(R.string.connect_tools))) {
            measureLevel.setTextSize(18f);
            measureLevel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            measureLevel.setTextColor(context.getResources().getColor(R.color.live_measurements_blue_cell));
        }
    }

    /**
     * Only capacity cells react, and only the view text changes; previewValue is not stored. A
     * numeric "3.14159" is shown through decimalFormat, and non-numeric text is shown as given.
     */
    public void setValueInPreviewForCapacity(String previewValue){
        if(this.cellView == null ) return;
        if(this.name.equals("capacity")) {
            measureLevel = this.cellView.findViewById(R.id.measure_level);
            measureLevel.setText(Util.isNumeric(previewValue) ? String.format(Locale.getDefault(), decimalFormat, Float.valueOf(previewValue)) : previewValue);
        }
    }

    /**
     * Applies labelColor without recomputing it, unlike updateMeasurementLevelColor.
     */
    public void updateLabelColor(){
        if(this.cellView == null) return;
        measureLevel = this.cellView.findViewById(R.id.measure_level);
        measureLevel.setTextColor(this.labelColor);
    }

    /**
     * Acts only while the value is the connect-required text: blue when a tool was picked before
     * through prevSelection, black otherwise. Any other value keeps the current color.
     */
    public void validateColorPreviousSelection(){
        String unknownTool = context.getResources().getString(R.string.connect_required_tool);
        if(prevSelection != null && this.value.equals(unknownTool)){
            this.labelColor = context.getResources().getColor(R.color.live_measurements_blue_cell);
        }else if(prevSelection == null && this.value.equals(unknownTool)){
            this.labelColor = Color.BLACK;
        }
    }

    /**
     * Gives the cell, its name label and its container the same rounded-bottom drawable;
     * updateCell calls it when borderBottom is false.
     */
    public void setCustomBackgroundCell(){
        if(this.cellView == null ) return;
        nameLabel = this.cellView.findViewById(R.id.nameLabel);
        m_cell_container = this.cellView.findViewById(R.id.m_cell_container);
        this.cellView.setBackgroundResource(R.drawable.bordered_corners_bottom);
        nameLabel.setBackgroundResource(R.drawable.bordered_corners_bottom);
        m_cell_container.setBackgroundResource(R.drawable.bordered_corners_bottom);

    }
}
