/*
 * Binds one row of the tool selection list to either a SIKTool or a legacy Device, filling in its
 * code, name, image, battery and signal icons, and its heart and update badges. setTool and
 * setLegacyTool store the tool, null the other kind and call updateCellValues, which runs
 * setBatteryAndSignalIcons and then changeToolImage. setRefrigerantScaleTool calls changeToolImage
 * on its own. Icon and image choices are made as resource names and resolved to drawable ids at
 * run time. A heart tap toggles the tool's flag, notifies the activity's tools manager and, when
 * unhearting, sends a local broadcast; an image tap opens the firmware wizard only while the
 * update badge is visible.
 */
package com.dallevan.decom.fp.SelectionToolFilter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.FirmwareUpdate.FirmwareUpdateWizardFragment;
import com.dallevan.decom.fp.IconTextView;
import com.dallevan.decom.fp.MeasurementsViewActivity;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.SIKToolsManager;
import com.dallevan.decom.fp.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolSelectionCell implements ToolSelectionCellInterface {
    /**
     * res and id_2 are scratch fields reused by the icon and image lookups.
     */
    Resources res;
    int id_2;
    SIKTool sikTool = null;
    Device legacyTool = null;

    public TextView toolName = null;
    TextView toolCode = null;
    LinearLayout heartButton = null;
    View selectedToolView = null;

    SimpleDraweeView toolImage = null;
    LinearLayout measurementCellView;
    Integer containerIndex = null;
    ImageView toolSignalIcon = null;
    IconTextView toolBatteryIcon = null;
    Boolean hasUpdateAvailable = false;
    SimpleDraweeView updateAvailableIcon = null;
    String LOG_TAG = "selectionTool";
    String imageName = "";

    String measurementName = "";
    String numberFormat = "%.2f";
    Context context = null;
    public TextView typeLabel;

    MeasurementsViewActivity activity;


    /**
     * Finds every child view up front. The context must be a MeasurementsViewActivity, because it
     * is cast here and later used as a FragmentActivity and for getToolsManager.
     */
    public ToolSelectionCell(View selectedToolView, Context contextValue) {
        this.selectedToolView = selectedToolView;
        this.toolName = (TextView) this.selectedToolView.findViewById(R.id.tool_selection_name);
        this.toolCode = (TextView) this.selectedToolView.findViewById(R.id.tool_selection_code);
        this.heartButton = (LinearLayout) this.selectedToolView.findViewById(R.id.tool_selection_heart_button);
        this.toolImage = (SimpleDraweeView) this.selectedToolView.findViewById(R.id.tool_selection_image);
        this.toolSignalIcon = (ImageView) this.selectedToolView.findViewById(R.id.tool_selection_signal_icon);
        this.toolBatteryIcon = (IconTextView) this.selectedToolView.findViewById(R.id.tool_selection_battery_icon);
        this.measurementCellView = (LinearLayout) selectedToolView.findViewById(R.id.measurement_cell_view);
        this.typeLabel = (TextView) this.selectedToolView.findViewById(R.id.tool_selection_type);
        this.updateAvailableIcon = (SimpleDraweeView) this.selectedToolView.findViewById(R.id.tool_cell_update_available);

        this.context = contextValue;
        this.activity = (MeasurementsViewActivity)contextValue;
        this.heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartButtonTapped();
            }
        });
        this.toolImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the badge and all its ancestors are visible, and
                // updateCellValues shows the badge only when the SIK tool reports an available
                // version; imageName is whatever the last changeToolImage call chose.
                if (updateAvailableIcon.isShown()) {
                    FirmwareUpdateWizardFragment largeFragment = new FirmwareUpdateWizardFragment();
                    largeFragment.setImageName(imageName);
                    largeFragment.setSIKTool(sikTool);
                    largeFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "");
                }
            }
        });
    }

    public void onUpdateAvailableTapped() {
        // Receivers registered with LocalBroadcastManager for this action get the current SIK tool
        // as the tool extra, which is null for legacy rows.
        Intent intent = new Intent("onUpdateAvailableTapped");
        intent.putExtra("tool", this.sikTool);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void onHeartButtonTapped() {
        // The broadcast goes out only when unhearting, and before the flag flips, so receivers see
        // the tool still marked as hearted.
        if (sikTool != null && sikTool.getIsHearted()) {
            Intent intent = new Intent("SIKToolLostConnection");
            intent.putExtra("tool", this.sikTool);
            intent.putExtra("action","onHeartButtonTapped");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // Legacy rows have no sikTool, so tapping their heart does nothing.
        if (sikTool != null) {
            sikTool.setIsHearted(!sikTool.getIsHearted());
            activity = (MeasurementsViewActivity) context;
            // The tools manager receives the tool after its flag is toggled; the button's selected
            // state is then refreshed from that flag.
            activity.getToolsManager().heartUnheartToolProcess(sikTool);
            checkIfToolIsHearted();
        }
    }

    public void setBatteryAndSignalIcons() {
        // sikTool is used when set; otherwise legacyTool must be non-null. The level maps to five
        // icons in steps of 25; for example, 60 falls in 51 to 75 and gets battery_75_icon. Values
        // below 0 or above 100 leave the icon text unchanged.
        Integer batteryLevel = 0;

        if (this.sikTool != null) {
            batteryLevel = this.sikTool.getBatteryLevel();
        } else {
            batteryLevel = this.legacyTool.getBatteryLevel();
        }

        if (batteryLevel == 0) {
            this.toolBatteryIcon.setText(this.context.getResources().getString(R.string.battery_0_icon));
        } else if (batteryLevel > 0 && batteryLevel <= 25) {
            this.toolBatteryIcon.setText(this.context.getResources().getString(R.string.battery_25_icon));
        } else if (batteryLevel > 25 && batteryLevel <= 50) {
            this.toolBatteryIcon.setText(this.context.getResources().getString(R.string.battery_50_icon));
        } else if (batteryLevel > 50 && batteryLevel <= 75) {
            this.toolBatteryIcon.setText(this.context.getResources().getString(R.string.battery_75_icon));
        } else if (batteryLevel > 75 && batteryLevel <= 100 ) {
            this.toolBatteryIcon.setText(this.context.getResources().getString(R.string.battery_full_icon));
        }
        String resName = "ic_signal_notconnected";
        Double signalPerc = 0.0d;

        this.res = this.context.getResources();

        // A JSONException, such as a missing rssi key, skips the drawable lookup. The signal icon
        // then keeps its previous image, while the battery icon has already been set.
        try {

            if (this.sikTool != null) {
                String jsonData = this.sikTool.getJSONData();
                JSONObject jsonObj = new JSONObject(jsonData);

                Integer rssi = jsonObj.getInt("rssi");
                // SIK tools use the magnitude directly: 80 to 89 maps to ic_signal_40, 71 to 79 to
                // ic_signal_60, 61 to 70 to ic_signal_80, 60 or less to ic_signal_100, and 90 or
                // more to ic_signal_20. For example, -65 becomes 65 and gets ic_signal_80.
                rssi = Math.abs(rssi);

                if (rssi < 90) {
                    if (rssi >= 80 && rssi < 90) {
                        resName = "ic_signal_40";
                    } else if (rssi >= 71 && rssi < 80) {
                        resName = "ic_signal_60";
                    } else if (61 <= rssi && rssi <= 70) {
                        resName = "ic_signal_80";
                    } else if (rssi <= 60) {
                        resName = "ic_signal_100";
                    } else {
                        resName = "ic_signal_notconnected";
                    }
                } else {
                    resName = "ic_signal_20";
                }

            } else {
                String jsonData = this.legacyTool.getJSONData();
                JSONObject jsonObj = new JSONObject(jsonData);

                Integer rssi = jsonObj.getInt("rssi");
                // Legacy tools go through calculateSignalStrength; an rssi of -70 gives
                // (88-70)/0.5 = 36, which falls in 20 to 40 and picks ic_signal_40.
                signalPerc = calculateSignalStrength(rssi);

                if (signalPerc < 20) {
                    resName = "ic_signal_20";
                } else if (signalPerc >= 20 && signalPerc < 40) {
                    resName = "ic_signal_40";
                } else if (signalPerc >= 40 && signalPerc < 60) {
                    resName = "ic_signal_60";
                } else if (signalPerc >= 60 && signalPerc < 80) {
                    resName = "ic_signal_80";
                } else if (signalPerc >= 80 && signalPerc <= 100) {
                    resName = "ic_signal_100";
                } else {
                    resName = "ic_signal_notconnected";
                }
            }
            // getIdentifier resolves the chosen name to a drawable id in this app's package at run
            // time, so the names must match drawable resources; an unknown name yields 0.
            this.id_2 = this.res.getIdentifier(resName, "drawable", this.context.getPackageName());
            this.toolSignalIcon.setImageResource(id_2);

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Null yields 0.0. The sign is dropped, so 70 and -70 both give 36.0, and magnitudes above 88
     * give negative results.
     */
    public Double calculateSignalStrength(Integer rssi) {
        //signal strength formula (88-|RSSI|)/0.5
        if (rssi == null) {
            return 0.0d;
        }
        rssi = Math.abs(rssi);
        Double signalStrength = (Double.valueOf(88 - rssi) / 0.5);

        return signalStrength;

    }

    /**
     * Resets and then sets the selected state from the SIK tool's flag. sikTool must be non-null;
     * the adapter calls this only for SIKTool rows.
     */
    public void checkIfToolIsHearted() {
        this.heartButton.setSelected(false);
        this.heartButton.setClickable(true);
        if (sikTool.getIsHearted()) {
            this.heartButton.setSelected(true);
        }
    }

    /**
     * Picks a drawable name from the index, then from the weight flag or the device type, and
     * loads it into the image view. Combinations that no case covers, such as index 6, leave
     * imageName as an earlier call set it (initially empty). updateCellValues passes
     * hasLegacySelected as isStandardWeight, so legacy rows at indexes 1 to 3 and 5 take the
     * flag's first branch.
     */
    public void changeToolImage(Integer toolIndex, Boolean isStandardWeight, String toolType) {
        switch (toolIndex) {
            case 0:
                // Index 0 has a default name that only four device type codes override.
                this.imageName = "sman460";

                switch (toolType) {
                    case "BR":
                        this.imageName = "sman380v";
                        break;
                    case "BT":
                        this.imageName = "sman480v";
                        break;
                    case "CO":
                        this.imageName = "sm382v";
                        break;
                    case "CP":
                        this.imageName = "sm482v";
                        break;
                }
                break;
            case 1:
                if (isStandardWeight) {
                    this.imageName = "sman460";
                } else {
                    this.imageName = "jl3_probes_pipe_clamp";
                }
                break;
            case 2:
                if (isStandardWeight) {
                    this.imageName = "sman460";
                } else {
                    this.imageName = "jl3_probes_pressure";
                }
                break;
            case 3:
                if (isStandardWeight) {
                    this.imageName = "sdp2_src";
                } else {
                    this.imageName = "jl3_probes_psych";
                }
                break;
            case 4:
                if (toolType.equalsIgnoreCase("SC")){
                    this.imageName = "sc660_photo_v02";
                }else {
                    this.imageName = "micron_gauge";
                }
                break;
            case 5:
                if (isStandardWeight) {
                    // With the flag set, index 5 gets an empty name, which getIdentifier resolves
                    // to 0.
                    this.imageName = "";
                } else if (toolType.equalsIgnoreCase("BO")) {
                    this.imageName = "srs3";
                } else if (toolType.equalsIgnoreCase("CK") || toolType.equalsIgnoreCase("CL")) {
                    this.imageName = "rhino_sr47";
                }
                break;
            case 6:
                break;
            case 7:
                this.imageName = "jl3_probes_manometer";
                break;
            case 8:
                this.imageName = "sc660_photo_v02";
                break;
            case 9:
                if (toolType.equalsIgnoreCase("BK")) {
                    this.imageName = "flamewalker_cat85";
                } else if (toolType.equalsIgnoreCase("BI")) {
                    this.imageName = "flamewalker_cat45";
                }
                break;
        }

        this.res = this.context.getResources();
        this.id_2 = this.res.getIdentifier(this.imageName, "drawable", this.context.getPackageName());
        Util.loadImage(this.toolImage, this.id_2);

    }

    /**
     * The code label shows the tool_selection_id string followed by the last four characters of
     * the serial; for example, serial 12345678 shows 5678. A serial shorter than four characters
     * makes substring throw.
     */
    public void setTool(SIKTool tool, String measurementName) {
        //Tool Device Serial, Last 4 digits, #xxxxxxx and # + Serial Number
        String toolSerial = this.context.getString(R.string.tool_selection_id) + " " + tool.getSerialNumber().substring(tool.getSerialNumber().length()-4);
        this.toolCode.setText(toolSerial);
        this.sikTool = tool;
        // Any non-null available version turns on the update badge when updateCellValues runs.
        this.hasUpdateAvailable =  (this.sikTool.getVersionAvailable() != null);
        this.legacyTool = null;

        this.measurementName = measurementName;
        updateCellValues(false);
    }

    /**
     * Unlike setTool, this never calls updateCellValues, so the battery, signal and update badge
     * are not refreshed here. It sets the code text and, only if the JSON parses and holds a
     * weight, the image via changeToolImage with false; for index 5 that chooses by device type
     * code BO, CK or CL.
     */
    public void setRefrigerantScaleTool(SIKTool tool, Boolean isStandardWeight) {
        //Tool Device Serial, Last 4 digits, #xxxxxxx and # + Serial Number
        String toolSerial = this.context.getString(R.string.tool_selection_id) + " " + tool.getSerialNumber().substring((tool.getSerialNumber().length())-4);
        this.toolCode.setText(toolSerial);
        this.sikTool = tool;
        this.hasUpdateAvailable =  (this.sikTool.getVersionAvailable() != null);
        this.legacyTool = null;
        this.measurementName = "weightScale";
        Double weight = 0.0;
        String jsonData = "";
        try {
            jsonData = tool.getJSONData();
            JSONObject jsonObj = new JSONObject(jsonData);

            weight = jsonObj.getDouble("weight");

            changeToolImage(this.sikTool.getIndex(), false, this.sikTool.getDeviceType());
        } catch (JSONException e) {
            // A parse failure or a missing weight key is logged, and the image is then left
            // unloaded.
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * For legacy devices, the code label shows the refined type from legacyToolName instead of
     * serial digits, and hasUpdateAvailable is forced to false.
     */
    public void setLegacyTool(Device tool, String measurementName) {
        String toolSerial = legacyToolName(tool);
        this.toolCode.setText(this.context.getString(R.string.tool_selection_id) + " " + toolSerial);
        this.legacyTool = tool;
        this.hasUpdateAvailable = false;

        this.measurementName = measurementName;
        this.sikTool = null;
        this.updateCellValues(true);
    }

    /**
     * Only devices of type SMAN are refined, by the serial's last letter K, L or Y, each mapped to
     * a fixed type string. Any other type or last letter returns getDeviceType unchanged.
     */
    public String legacyToolName(Device tool) {
        String deviceType = tool.getDeviceType();
        if ("SMAN".equals(tool.getDeviceType())) {
            if (tool.getSerialNumber().endsWith("K")) {
                deviceType = "SMAN440";
            } else if (tool.getSerialNumber().endsWith("L")){
                deviceType = "SMAN460";
            } else if (tool.getSerialNumber().endsWith("Y")){
                deviceType = "SMAN362";
            }
        }
        return deviceType;
    }
    /**
     * SIK tools at index 0 get a default title unless their device type is one of six listed
     * codes; index 4 gets a fixed title, and other indexes get an empty string. Legacy devices use
     * legacyToolName, and any other Tool gets an empty string.
     */
    public String getToolNameOnVacuumSelection(Tool tool){
        String deviceType = tool.getDeviceType();
        String toolNameValue = "";

        if (tool instanceof SIKTool) {
            Integer index = ((SIKTool) tool).getIndex();
            if (index == 0) {
                toolNameValue = this.context.getString(R.string.tool_title_sman5);
                switch (deviceType) {
                    case "BQ":
                        toolNameValue = this.context.getString(R.string.tool_title_sman380);
                        break;
                    case "BR":
                        toolNameValue = this.context.getString(R.string.tool_title_sman380V);
                        break;
                    case "BS":
                        toolNameValue = this.context.getString(R.string.tool_title_sman480);
                        break;
                    case "BT":
                        toolNameValue = this.context.getString(R.string.tool_title_sman480V);
                        break;
                    case "CO":
                        toolNameValue = this.context.getString(R.string.tool_title_sman382V);
                        break;
                    case "CP":
                        toolNameValue = this.context.getString(R.string.tool_title_sman482V);
                        break;
                }
            } else if (index == 4) {
                toolNameValue = this.context.getString(R.string.tool_title_mg44);
            }
        }
        if (tool instanceof Device) {
            toolNameValue =  legacyToolName((Device) tool);
        }
        return toolNameValue;
    }

    public float getValueForMeasurement(String measurementName, SIKTool tool) {
        return tool.getValueFormMeasurement(measurementName);
    }

    /**
     * Reads the key as a string and parses it. A missing key or unparsable JSON returns 0, while a
     * non-numeric value throws NumberFormatException out of this method.
     */
    public float getValueForMeasurement(String measurementName, Device tool) {
        try {
            String jsonData = tool.getJSONData();
            JSONObject jsonObj = new JSONObject(jsonData);

            String value = jsonObj.getString(measurementName);
            if (value != null) {
                return Float.valueOf(value);
            } else {
                return 0.0f;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Battery and signal icons are set first. The image index and type then come from the SIK tool
     * directly or, for legacy devices, from SIKToolsManager using measurementName.
     */
    public void updateCellValues(Boolean hasLegacySelected) {
        Integer toolIndex = 0;
        String toolType = "";
        this.setBatteryAndSignalIcons();

        if (!hasLegacySelected) {
            toolIndex = this.sikTool.getIndex();
            toolType = this.sikTool.getDeviceType();
        } else {
            toolIndex = SIKToolsManager.getIndexFromLegacyToolStaticFunction(this.legacyTool, measurementName);
            toolType = this.legacyTool.getDeviceType();

        }
        this.changeToolImage(toolIndex, hasLegacySelected, toolType);

        if (this.hasUpdateAvailable) {
            this.updateAvailableIcon.setVisibility(LinearLayout.VISIBLE);
        } else {
            // setLegacyTool clears hasUpdateAvailable, so legacy rows always take this branch.
            this.updateAvailableIcon.setVisibility(LinearLayout.GONE);
        }
    }
    /**
     * The setters null the other kind of tool, so at most one field is set; if both were set, the
     * SIK tool would take precedence.
     */
    public Tool getTool() {
        return (this.sikTool == null) ? this.legacyTool : this.sikTool;
    }

}
