/*
 * Binds one row of a tool-selection list to either a wireless SIKTool or a legacy Device, filling
 * in the code, serial, firmware, battery and signal icons, product image and current reading.
 * Callers pick the tool through setTool, setLegacyTool or setRefrigerantScaleTool; each stores one
 * tool kind and nulls the other, and the first two go on to updateCellValues. That method draws on
 * the icon, image and value helpers below, and reads the hosting MeasurementsViewActivity for unit
 * containers and conversion settings. The heart button toggles the SIK tool's hearted state,
 * broadcasts a notice when a tool is un-hearted and hands the change to the activity's tools
 * manager.
 */
package com.dallevan.decom.SelectionToolFilter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.Measurements.MeasurementContainerAbstract;
import com.dallevan.decom.MeasurementsViewActivity;
import com.dallevan.decom.R;
import com.dallevan.decom.SIKToolsManager;
import com.dallevan.decom.WeightScale.WeightScaleFragment;
import com.dallevan.decom.util.Util;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolSelectionCell implements ToolSelectionCellInterface {
    /**
     * At most one of sikTool and legacyTool is non-null after a setter runs, and getTool and the
     * icon code rely on that to choose a branch.
     */
    SIKTool sikTool = null;
    Device legacyTool = null;
    TextView toolValue = null, toolName = null, toolCode = null, toolUnit = null, toolSn = null, toolFw = null;
    LinearLayout heartButton = null;
    View selectedToolView = null;
    SimpleDraweeView heartView = null;
    SimpleDraweeView toolImage = null;
    Integer containerIndex = null;
    SimpleDraweeView toolBatteryIcon = null;
    SimpleDraweeView toolSignalIcon = null;
    /**
     * Scratch resource id and Resources reused by every drawable lookup in this class.
     */
    int id; Resources res;
    String LOG_TAG = "selectionTool";
    /**
     * imageName is a field, so a changeToolImage call with an unmatched container index reloads
     * whichever image name the previous call left here.
     */
    String imageName = "",measurementName = "";
    /**
     * Two-decimal pattern used for non-vacuum readings, applied with the default locale, e.g.
     * 3.14159 becomes "3.14".
     */
    String numberFormat = "%.2f";
    Context context = null;
    MeasurementsViewActivity activity;

    LinearLayout measurementCellView;

    /**
     * The context must be a MeasurementsViewActivity, because it is cast straight away and later
     * used for the tools manager and measurement containers.
     */
    public ToolSelectionCell(View selectedToolView, Context context) {
        this.selectedToolView = selectedToolView;
        toolValue = this.selectedToolView.findViewById(R.id.tool_selection_value);
        toolName = this.selectedToolView.findViewById(R.id.tool_selection_name);
        toolCode = this.selectedToolView.findViewById(R.id.tool_selection_code);
        toolUnit = this.selectedToolView.findViewById(R.id.tool_selection_unit);
        toolSn = this.selectedToolView.findViewById(R.id.tool_selection_sn);
        toolFw = this.selectedToolView.findViewById(R.id.tool_selection_fw);
        heartView = this.selectedToolView.findViewById(R.id.tool_selection_heart);
        heartButton = this.selectedToolView.findViewById(R.id.tool_selection_heart_button);
        toolImage = this.selectedToolView.findViewById(R.id.tool_selection_image);
        toolBatteryIcon = this.selectedToolView.findViewById(R.id.tool_selection_battery_icon);
        toolSignalIcon = this.selectedToolView.findViewById(R.id.tool_selection_signal_icon);

        measurementCellView = selectedToolView.findViewById(R.id.measurement_cell_view);
        this.context = context;
        activity = (MeasurementsViewActivity) context;
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeartButtonTapped();
            }
        });
    }

    /**
     * When the tool is hearted before the toggle, the tap is an un-heart, so a
     * "SIKToolLostConnection" broadcast with action "onHeartButtonTapped" carries the tool to
     * local receivers first. The flag is then flipped, the tools manager processes the new state,
     * and the heart icon is redrawn to match.
     */
    public void onHeartButtonTapped(){
        if(sikTool.getIsHearted()){
            Intent communicationIntent = new Intent("SIKToolLostConnection");
            communicationIntent.putExtra("tool",sikTool);
            communicationIntent.putExtra("action","onHeartButtonTapped");

            LocalBroadcastManager.getInstance(context).sendBroadcast(communicationIntent);
        }
        if (sikTool != null) {
            sikTool.setIsHearted(!sikTool.getIsHearted());
            activity = (MeasurementsViewActivity)context;
            activity.getToolsManager().heartUnheartToolProcess(sikTool);
            checkIfToolIsHearted();
        }
    }

    @Override
    public void setBatteryAndSignalIcons() {
        Integer batteryValue = 0;
        if (sikTool != null) {
            batteryValue = sikTool.getBatteryLevel();
        } else {
            batteryValue = legacyTool.getBatteryLevel();
        }
        String imageName = "ic_battery_10";
        if(batteryValue < 10){
            imageName = "ic_battery_10";
        }else if(batteryValue >= 10 && batteryValue < 25){
            imageName = "ic_battery_25";
        }else if(batteryValue >= 25 && batteryValue < 50){
            imageName = "ic_battery_50";
        }else if(batteryValue >= 50 && batteryValue < 75){
            imageName = "ic_battery_75";
        }else if(batteryValue >= 75 && batteryValue <= 100){
            imageName = "ic_battery_100";
        }else{
            imageName = "ic_battery_notconnected";
        }
        res = context.getResources();
        id = res.getIdentifier(imageName, "drawable",
                context.getPackageName());
        Util.loadImage(toolBatteryIcon,id);

        try {
            Double signalValue = 0.0;
            String signalImageName = "ic_signal_100";
            if(sikTool != null){
                JSONObject jsonObject  = new JSONObject(sikTool.getJSONData());
                // SIK tools band the absolute RSSI directly: 90 or more gives the 20 icon, 80 to
                // 89 gives 40, 71 to 79 gives 60, 61 to 70 gives 80, and 60 or less keeps the
                // default 100 icon.
                signalValue = (double) Math.abs(jsonObject.getInt("rssi"));
                if(signalValue < 90){
                    if(signalValue >= 80 && signalValue < 90){
                        signalImageName = "ic_signal_40";
                    }else if(signalValue >= 71 && signalValue < 80){
                        signalImageName = "ic_signal_60";
                    }else if(signalValue >= 61 && signalValue <= 70){
                        signalImageName = "ic_signal_80";
                    }else if(signalValue > 60){
                        signalImageName = "ic_signal_notconnected";
                    }
                }else{
                    signalImageName = "ic_signal_20";
                }
            }else{
                JSONObject jsonObject  = new JSONObject(legacyTool.getJSONData());
                // Legacy tools convert RSSI to a 0 to 100 style score first, e.g. rssi -60 gives
                // 56, which lands in the 40 to 59 band and shows the 60 icon; scores above 100
                // show not-connected.
                signalValue = calculateSignalStrength(jsonObject.getInt("rssi"));
                if(signalValue < 20){
                    signalImageName = "ic_signal_20";
                }else if(signalValue >= 20 && signalValue < 40){
                    signalImageName = "ic_signal_40";
                }else if(signalValue >= 40 && signalValue < 60){
                    signalImageName = "ic_signal_60";
                }else if(signalValue >= 60 && signalValue < 80){
                    signalImageName = "ic_signal_80";
                }else if(signalValue >= 80 && signalValue <= 100){
                    signalImageName = "ic_signal_100";
                }else{
                    signalImageName = "ic_signal_notconnected";
                }
            }
            res = context.getResources();
            id = res.getIdentifier(signalImageName, "drawable",
                    context.getPackageName());
            Util.loadImage(toolSignalIcon,id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the SIK tool when one is set, otherwise the legacy device, which is null if no
     * setter has run.
     */
    public Tool getTool(){
        if (sikTool == null){
            return legacyTool;
        }
        return sikTool;
    }

    @Override
    public Double calculateSignalStrength(Integer rssi){
        if(rssi == null){
            return 0.0;
        }
        int rssiAbsoluteValue = Math.abs(rssi);
        double signalPower = 128 - Integer.valueOf(rssiAbsoluteValue) - 40;
        Double signalStrength = signalPower / 0.5;
        return signalStrength;
    }

    /**
     * Clears the selected state and restores clickability before applying the hearted state, so a
     * reused row never keeps a previous tool's heart. Requires sikTool to be set, since it reads
     * the flag without a null check.
     */
    public void checkIfToolIsHearted()
    {
        heartButton.setSelected(false);
        heartButton.setClickable(true);
        if(sikTool.getIsHearted()){
            heartButton.setSelected(true);
            Util.loadImage(heartView,R.drawable.ic_heart_red);
        }else{
            Util.loadImage(heartView,R.drawable.ic_heart_black_border);
        }
        heartView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    @Override
    public void changeToolImage(Integer containerIndex, Boolean isLegacy,String toolType){
        switch (containerIndex){
            case 0:
                imageName = "sman460";
                if(toolType.equalsIgnoreCase("BR")){
                    imageName = "sman380v";
                }else if(toolType.equalsIgnoreCase("BT")){
                    imageName = "sman480v";
                }

                break;
            case 7:
                imageName = "jl3_probes_manometer";
                break;
            case 5:
                if(isLegacy){
                    imageName = "";
                }else{
                    imageName = "srs3";
                }
                break;
            case 4:
                imageName = "micron_gauge";
                break;
            case 3:
                if(isLegacy){
                    imageName = "sdp2_src";
                }else{
                    imageName = "jl3_probes_psych";
                }
                break;
            case 2:
                if(isLegacy){
                    imageName = "sman460";
                }else{
                    imageName = "jl3_probes_pressure";
                }
                break;
            case 1:
                if(isLegacy){
                    imageName = "sman460";
                }else{
                    imageName = "jl3_probes_pipe_clamp";
                }
                break;
            default:
                break;
        }
        res = context.getResources();
        id = res.getIdentifier(imageName,"drawable",context.getPackageName());
        Util.loadImage(toolImage,id);
    }

    /**
     * Shows the serial number from its fifth character on as the tool code, so the serial must
     * have at least four characters. Firmware is formatted to three decimals in the default
     * locale, e.g. 1.2 becomes "1.200".
     */
    public void setTool(SIKTool tool,String measurementNeeded){
        toolCode.setText(tool.getSerialNumber().substring(4));
        sikTool = tool;
        toolSn.setText(context.getString(R.string.tool_sn)+ sikTool.getSerialNumber());
        String firmwareVersion = String.format("%.3f", Float.valueOf(sikTool.getFirmwareVersion()));
        toolFw.setText(context.getString(R.string.tool_fw) + firmwareVersion);
        this.legacyTool = null;
        measurementName = measurementNeeded;
        updateCellValues(false);
    }
    /**
     * Unlike setTool, this fills the value directly from the JSON "weight" in grams, converted to
     * pounds or kilograms. It skips updateCellValues, so battery, signal and heart visibility are
     * not refreshed here. A JSON failure is logged and leaves the previous value and image in
     * place.
     */
    public void setRefrigerantScaleTool(SIKTool tool, Boolean isLBS){
        toolCode.setText(tool.getSerialNumber().substring(4));
        sikTool = tool;
        toolSn.setText(context.getString(R.string.tool_sn)+ sikTool.getSerialNumber());
        toolFw.setText(context.getString(R.string.tool_fw) + sikTool.getFirmwareVersion());
        this.legacyTool = null;
        measurementName = "weightScale";
        try {
            JSONObject jsonObject = new JSONObject(tool.getJSONData());
            Double weightInGrams = jsonObject.getDouble("weight");
            String weightValue = "";
            if(isLBS){
                weightValue = WeightScaleFragment.convertToLBSFromGram(weightInGrams.floatValue());
            }else{
                weightValue = WeightScaleFragment.convertToKGFromGram(weightInGrams.floatValue());
            }
            toolValue.setText(weightValue);
            changeToolImage(tool.getIndex(),false,tool.getDeviceType());
        } catch (JSONException e) {
            Log.e(LOG_TAG,e.getMessage());
        }

    }

    /**
     * Legacy rows show no firmware and use a derived model name as the code. Clearing sikTool
     * before updateCellValues(true) sends every later lookup down the Device branch, and the heart
     * button is hidden.
     */
    public void setLegacyTool(Device tool,String measurementNeeded){

        String toolName = legacyToolName(tool);

        toolFw.setText("");
        toolCode.setText(toolName);
        legacyTool = tool;
        measurementName = measurementNeeded;
        toolSn.setText(context.getString(R.string.tool_sn)+ tool.getSerialNumber());
        this.sikTool = null;
        updateCellValues(true);
    }

    /**
     * Only the "SMAN" type is refined, by the last character of the serial: K, L and Y give three
     * model names, and any other ending, like any other type, keeps the raw device type.
     */
    public String legacyToolName(Device legacyTool) {
        String toolName;
        toolName = legacyTool .getDeviceType();
        if ("SMAN" .equals(legacyTool .getDeviceType())){
            if (legacyTool .getSerialNumber() .endsWith("K")) {
                toolName = "SMAN440";
            } else if (legacyTool .getSerialNumber() .endsWith("L")) {
                toolName = "SMAN460";
            } else if (legacyTool .getSerialNumber() .endsWith("Y")) {
                toolName = "SMAN362";
            }
        }
        return toolName;
    }

    /**
     * SIK tools at index 0 get a title string chosen by type code, with unknown codes using the
     * default title; index 4 gets the vacuum title and any other index an empty string. Devices go
     * through legacyToolName, and a tool that is neither kind yields "".
     */
    public String getToolNameOnVacuumSelection(Tool tool){
        String toolName = tool .getDeviceType();
        String serialNumber;
        //converting the device/sik tool type into tool name
        if(tool instanceof SIKTool)
        {
            int index = ((SIKTool)tool).getIndex();
            if (index == 0) {
                switch (toolName) {
                    case "BQ":
                        serialNumber = context.getString(R.string.tool_title_sman380);
                        break;
                    case "BS":
                        serialNumber = context.getString(R.string.tool_title_sman480);
                        break;
                    case "BR":
                        serialNumber = context.getString(R.string.tool_title_sman380V);
                        break;
                    case "BT":
                        serialNumber = context.getString(R.string.tool_title_sman480V);
                        break;
                    default:
                        serialNumber = context.getString(R.string.tool_title_sman5);
                        break;
                }
            } else if (index == 4) {
                serialNumber = context.getString(R.string.tool_title_vacuum);
            } else {
                serialNumber = "";
            }
        }else{
            serialNumber = "";
        }

        if(tool instanceof Device){
            serialNumber = legacyToolName((Device) tool);
        }

        return serialNumber;
    }

    @Override
    public float getValueForMeasurement(String measurementName, SIKTool tool){
        return tool.getValueFormMeasurement(measurementName);
    }

    @Override
    public float getValueForMeasurement(String measurementName, Device tool){
        float value = 0;
        try {
            JSONObject jsonObject = new JSONObject(tool.getJSONData());
            String response = jsonObject.getString(measurementName);
            if(response != null ) {
                value = Float.valueOf(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Call only after a setter has stored the matching tool kind for isLegacy. The unit label
     * already on screen is read before anything else, because the vacuum conversion uses it as the
     * target unit.
     */
    public void updateCellValues(Boolean isLegacy){
        heartButton.setVisibility(isLegacy ? View.INVISIBLE : View.VISIBLE);
        setBatteryAndSignalIcons();
        String unitsForValue = toolUnit.getText().toString();
        float value = 0; String toolType = ""; Integer correctContainerIndex = 0;
        if(!isLegacy) {
            value = getValueForMeasurement(measurementName, sikTool);
            correctContainerIndex = sikTool.getIndex();
            toolType = sikTool.getDeviceType();
        }else{
            value = getValueForMeasurement(measurementName, legacyTool);
            // Legacy devices carry no container index of their own, so it is derived from the
            // device and the requested measurement.
            correctContainerIndex = SIKToolsManager.getIndexFromLegacyToolStaticFunction(legacyTool,measurementName);
            toolType = legacyTool.getDeviceType();
        }
        changeToolImage(correctContainerIndex,isLegacy,toolType);
        String valueToDisplay = "";
        if(measurementName.equalsIgnoreCase("microns")) {
            // Microns are converted as vacuum values, and the flag tells the converter whether the
            // value is shown in container 0.
            Boolean isBeingDiplayedInVacuumContainer = correctContainerIndex == 0;
            valueToDisplay = MeasurementCalculations.convertValueForVacuum(String.valueOf(value),unitsForValue,isBeingDiplayedInVacuumContainer);
        }else{
            // Other measurements use the container at the same index in the activity's side tab,
            // converting units only when the activity reports different units, then format to two
            // decimals.
            MeasurementContainerAbstract meas = (MeasurementContainerAbstract) activity.getMeasurementsSideTab().get_arrContainers().get(correctContainerIndex);
            Float measuredVal = Float.valueOf(value);
            if(activity.hasDifferentUnits){
                measuredVal = Float.valueOf(meas.convertUnitsValue(measurementName,String.valueOf(value)));
            }
            valueToDisplay = String.format(Locale.getDefault(),numberFormat, measuredVal);
        }
        toolValue.setText(valueToDisplay);
    }

}
