/*
 * Binds one tool to the views of an inflated tool manager row and reacts to taps on it. setTool
 * draws a connected tool and setDisconnectedTool a saved but disconnected one. Both go through
 * updateCellValues, which calls getToolName first because that call fills imageName, then loads
 * the battery, signal and tool images. Heart taps toggle the tool's hearted flag and hand it to
 * the activity's toolsManager. Taps on the row and on unhearting are reported as local broadcasts,
 * so the context must be a MeasurementsViewActivity for the heart path.
 */
package com.dallevan.decom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.FPD.SIKTool;
import com.dallevan.decom.util.Util;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolManagerCell {

    View toolManager    = null;
    SimpleDraweeView toolImage  = null;
    TextView toolName   = null;
    TextView toolSN     = null;
    TextView toolFW     = null;
    TextView toolCode   = null;
    SimpleDraweeView toolBatteryIcon = null;
    SimpleDraweeView toolSignalIcon      = null;
    SimpleDraweeView heartView          = null;
    LinearLayout heartButton            = null;
    Button updateAvailableButton           = null;
    Boolean hasUpdateAvailable = false;
    /**
     * Drawable name of the tool picture, written by getToolName and read by updateCellValues; an
     * unmatched tool index leaves the previous value in place.
     */
    String imageName = "";

    /**
     * Scratch resource id and Resources handle, reassigned before every image load.
     */
    int id;
    Resources res;
    SIKTool tool;
    Context context = null;
    MeasurementsViewActivity activity;
    TextView notConnected = null;

    public ToolManagerCell(View toolManagerView, Context context) {
        super();
        toolManager = toolManagerView;
        toolImage = (SimpleDraweeView)toolManager.findViewById(R.id.tool_manager_image);
        toolName = (TextView)toolManager.findViewById(R.id.tool_manager_name);
        toolSN = (TextView)toolManager.findViewById(R.id.tool_manager_sn);
        toolFW = (TextView)toolManager.findViewById(R.id.tool_manager_fw);
        toolCode = (TextView)toolManager.findViewById(R.id.tool_manager_code);
        toolBatteryIcon = (SimpleDraweeView)toolManager.findViewById(R.id.tool_manager_battery_icon);
        toolSignalIcon = (SimpleDraweeView)toolManager.findViewById(R.id.tool_manager_signal_icon);
        heartView = (SimpleDraweeView)toolManager.findViewById(R.id.tool_manager_heart);
        heartButton = (LinearLayout)toolManager.findViewById(R.id.tool_manager_heart_button);
        notConnected = (TextView)toolManager.findViewById(R.id.not_connected_message);
        updateAvailableButton = (Button)toolManager.findViewById(R.id.btn_tool_cell_update_available);
        this.context = context;

        // The heart area toggles the tool's hearted state; setDisconnectedTool turns its
        // clickability off.
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeartButtonTapped();
            }
        });

        // A tap anywhere on the row only acts while the update button is actually shown, which
        // requires it and its ancestors to be visible.
        toolManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(updateAvailableButton.isShown())
                    onUpdateAvailableTapped();
            }
        });
    }

    /**
     * hasUpdateAvailable must be set before updateCellValues, which reads it to show or hide the
     * update button. The OTA check runs last so its visibility choices override those made
     * earlier.
     */
    public void setTool(SIKTool tool) {
        this.tool = tool;
        hasUpdateAvailable = (tool.getVersionAvailable() != null);
        updateCellValues();
        checkIfToolIsHearted();
        toolManager.setAlpha(1.0f);
        notConnected.setVisibility(View.GONE);
        checkIfToolIsInOTAMode();
    }

    /**
     * In OTA mode, hides the heart, battery, firmware and signal views and restyles the update
     * button as a black BLE update prompt. Otherwise it restores those views and uses the red
     * update styling, so a reused cell switches back cleanly.
     */
    public void checkIfToolIsInOTAMode() {
        if(tool != null && tool.getOTAMode()) {
            heartButton.setVisibility(View.INVISIBLE);
            toolBatteryIcon.setVisibility(View.INVISIBLE);
            toolFW.setVisibility(View.INVISIBLE);
            toolSignalIcon.setVisibility(View.INVISIBLE);
            updateAvailableButton.setTextColor(Color.BLACK);
            updateAvailableButton.setText(context.getResources().getString(R.string.tool_cell_ble_update_available));
            updateAvailableButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, android.R.drawable.presence_invisible, 0);
        } else {
            heartButton.setVisibility(View.VISIBLE);
            toolBatteryIcon.setVisibility(View.VISIBLE);
            toolFW.setVisibility(View.VISIBLE);
            toolSignalIcon.setVisibility(View.VISIBLE);
            updateAvailableButton.setTextColor(context.getResources().getColor(R.color.live_measurements_red_cell) );
            updateAvailableButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, android.R.drawable.ic_notification_overlay, 0);
            updateAvailableButton.setText(context.getResources().getString(R.string.tool_cell_update_available));
        }
    }

    /**
     * Marks the tool object itself as hearted, then draws it. checkIfToolIsHearted loads a red
     * heart and makes the button clickable, so the grey heart and setClickable(false) after it
     * must come later to win. The row is dimmed to 60% alpha, and the battery and signal icons are
     * removed.
     */
    public void setDisconnectedTool(SIKTool tool) {
        this.tool = tool;
        tool.setIsHearted(true);
        hasUpdateAvailable = (tool.getVersionAvailable() != null);
        updateCellValues();
        checkIfToolIsHearted();
        Util.loadImage(heartView, R.drawable.ic_heart_grey);
        toolManager.setAlpha(0.6f);
        toolName.setTextColor(Color.BLACK);
        heartButton.setClickable(false);
        notConnected.setVisibility(View.VISIBLE);
        toolBatteryIcon.setVisibility(View.GONE);
        toolSignalIcon.setVisibility(View.GONE);
    }

    /**
     * Besides returning the title, this sets imageName and the name colour as side effects. The
     * colour defaults to blue for return/supply and red otherwise, and cases 0, 4, 5 and 8
     * override it to black. For example, index 2 with the supply flag gives the pressure title
     * plus the suction title, in blue. An index outside 0 to 8 returns "SIK Tool" and keeps the
     * old imageName.
     */
    public String getToolName() {
        String toolName = "SIK Tool";
        Boolean isSupply = tool.getReturnSupply();
        this.toolName.setTextColor(isSupply?this.context.getResources().getColor(R.color.popup_blue_sik_tool_name):this.context.getResources().getColor(R.color.live_measurements_red_cell));
        String deviceType = tool.getDeviceType();
        switch(tool.getIndex()) {
            case 0:
                toolName = context.getString(R.string.tool_title_sman5);
                imageName = "sman460";
                this.toolName.setTextColor(Color.BLACK);
                // The device type refines index 0 titles, e.g. "BR" yields the sman380V title and
                // image sman380v; an unlisted type keeps the sman5 title.
                switch(deviceType){
                    case "BQ":
                        imageName = "sman460";
                        toolName = context.getString(R.string.tool_title_sman380);
                        break;
                    case "BR":
                        imageName = "sman380v";
                        toolName = context.getString(R.string.tool_title_sman380V);
                        break;
                    case "BS":
                        toolName = context.getString(R.string.tool_title_sman480);
                        imageName = "sman460";
                        break;
                    case "BT":
                        toolName = context.getString(R.string.tool_title_sman480V);
                        imageName = "sman480v";
                        break;
                }
                break;
            case 1:
                toolName = context.getString(R.string.tool_title_pipe_clamp);
                imageName = "jl3_probes_pipe_clamp";
                toolName += " " + (isSupply? context.getString(R.string.tool_manager_suction_label) : context.getString(R.string.tool_manager_liquid_label));
                break;
            case 2:
                toolName = context.getString(R.string.tool_title_pressure);
                imageName = "jl3_probes_pressure";
                toolName += " " + (isSupply?context.getString(R.string.suction_title):context.getString(R.string.liquid_title));
                break;
            case 3:
                toolName = context.getString(R.string.tool_title_psych);
                imageName = "jl3_probes_psych";
                toolName += " " + (isSupply?context.getString(R.string.tool_manager_supply_label) : context.getString(R.string.tool_manager_return_label));
                break;
            case 4:
                toolName = context.getString(R.string.tool_title_vacuum);
                imageName = "micron_gauge";
                this.toolName.setTextColor(Color.BLACK);
                break;
            case 5:
                toolName = context.getString(R.string.tool_title_srs3);
                imageName = "srs3";
                this.toolName.setTextColor(Color.BLACK);
                break;
            case 6:
                toolName = context.getString(R.string.tool_name_pipe_clamp);
                imageName = "jl3_probes_pipe_clamp";
                break;
            case 7:
                toolName = context.getString(R.string.tool_title_manometer);
                imageName = "jl3_probes_manometer";
                toolName += isSupply?" P1":" P2";
                break;
            case 8:
                toolName = context.getString(R.string.tool_title_clamp_meter);
                switch(deviceType) {
                    case "CA":
                        toolName = context.getString(R.string.tool_title_sc480);
                        break;
                    case "CB":
                        toolName = context.getString(R.string.tool_title_sc680);
                        break;
                }
                imageName = "sc660_photo_v02";
                this.toolName.setTextColor(Color.BLACK);
                break;
        }
        return toolName;
    }

    public void setBatteryAndSignalIcons() {
        Integer batteryLevel = tool.getBatteryLevel();
        String imageName;
        // Buckets are <10, 10–24, 25–49, 50–74 and 75–100, so 60 maps to ic_battery_75; values
        // above 100 show the not-connected icon, and negatives fall into the 10 bucket.
        if (batteryLevel < 10) {
            imageName = "ic_battery_10";
        } else if (batteryLevel >= 10 && (batteryLevel < 25)) {
            imageName = "ic_battery_25";
        } else if (batteryLevel >= 25 && (batteryLevel < 50)) {
            imageName = "ic_battery_50";
        } else if (batteryLevel >= 50 && (batteryLevel < 75)) {
            imageName = "ic_battery_75";
        } else if (batteryLevel >= 75 && (batteryLevel <= 100)) {
            imageName = "ic_battery_100";
        } else {
            imageName = "ic_battery_notconnected";
        }
        res = context.getResources();
        // Resolves the drawable by its name at runtime, so imageName must match a drawable
        // resource name.
        id = res.getIdentifier(imageName, "drawable", context.getPackageName());
        Util.loadImage(toolBatteryIcon, id);

        try {
            String toolJson = tool.getJSONData();
            JSONObject toolObj = new JSONObject(toolJson);
            // The sign is dropped so larger numbers mean weaker signal, e.g. -85 becomes 85 and
            // selects ic_signal_40; 60 or less gives full bars.
            Integer rssi = Math.abs(toolObj.getInt("rssi"));
            if (rssi >= 90) {
                imageName = "ic_signal_20";
            } else if (rssi >= 80 && rssi < 90) {
                imageName = "ic_signal_40";
            } else if (rssi >= 71 && rssi < 80) {
                imageName = "ic_signal_60";
            } else if (rssi >= 61 && rssi <= 70) {
                imageName = "ic_signal_80";
            } else if (rssi <= 60) {
                imageName = "ic_signal_100";
            } else {
                imageName = "ic_signal_notconnected";
            }
            res = context.getResources();
            id = res.getIdentifier(imageName, "drawable", context.getPackageName());
            Util.loadImage(toolSignalIcon, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateCellValues() {
        this.toolSN.setText(this.context.getString(R.string.tool_sn) + tool.getSerialNumber());
        // The code label is the serial number from its fifth character on, e.g. "ABCD1234" shows
        // "1234"; a serial shorter than 4 characters throws.
        toolCode.setText(tool.getSerialNumber().substring(4));
        // Must run before the tool image load below, since getToolName is what fills imageName.
        toolName.setText(getToolName());
        Float version = Float.valueOf(tool.getFirmwareVersion());
        // Three decimals in the default locale, e.g. version 1.5 shows as 1.500.
        String formatedVersion = String.format("%.3f", version);
        this.toolFW.setText(this.context.getString(R.string.tool_fw) + formatedVersion );
        setBatteryAndSignalIcons();
        res = context.getResources();
        id = res.getIdentifier(imageName, "drawable", context.getPackageName());
        Util.loadImage(toolImage, id);
        if(hasUpdateAvailable) {
            updateAvailableButton.setVisibility(View.VISIBLE);
        } else {
            updateAvailableButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resets selection and clickability first, so a cell redrawn for a different tool does not
     * keep the old state. It then picks the red or black-border heart from the tool's flag.
     */
    public void checkIfToolIsHearted() {
        heartButton.setSelected(false);
        heartButton.setClickable(true);
        if (tool.getIsHearted()) {
            heartButton.setSelected(true);
            Util.loadImage(heartView, R.drawable.ic_heart_red);
        } else {
            Util.loadImage(heartView, R.drawable.ic_heart_black_border);
        }
        // FIT_XY stretches the heart image to fill its view.
        heartView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    /**
     * When the tool is currently hearted, a "SIKToolLostConnection" broadcast carrying the tool
     * goes out before the flag flips. The flag is then inverted, the activity's toolsManager
     * processes the change, and the heart is redrawn from the new state.
     */
    public void onHeartButtonTapped() {
        if (tool.getIsHearted()) {
            Intent intent = new Intent("SIKToolLostConnection");
            intent.putExtra("tool", tool);
            intent.putExtra("action", "onHeartButtonTapped");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        tool.setIsHearted(!this.tool.getIsHearted());
        activity = (MeasurementsViewActivity)context;
        activity.toolsManager.heartUnheartToolProcess(this.tool);
        checkIfToolIsHearted();
    }

    public void onUpdateAvailableTapped() {
        // Reports the update request as a local broadcast carrying the tool; the receivers decide
        // what happens next.
        Intent intent = new Intent("onUpdateAvailableTapped");
        intent.putExtra("tool", tool);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
