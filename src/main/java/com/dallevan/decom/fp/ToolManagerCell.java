/*
 * Binds one tool's data to a list row view. The constructor looks up the child views and wires the
 * taps, then setTool or setDisconnectedTool stores the tool and fills the row. updateCellValues
 * calls getToolName, which picks both the label and the shared imageName field, then loads that
 * picture and the battery and signal icons through Util.loadImage. A heart tap flips the tool's
 * hearted flag, tells the hosting MeasurementsViewActivity and, when unhearting, sends a local
 * broadcast; a row tap sends another broadcast while the update button is showing.
 */
package com.dallevan.decom.fp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.util.Util;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolManagerCell {
    View toolManager = null;
    SimpleDraweeView toolImage = null;
    TextView toolName = null;
    TextView toolSN = null;
    TextView toolFW = null;
    TextView toolCode = null;
    SimpleDraweeView toolBatteryIcon = null;
    SimpleDraweeView toolSignalIcon = null;
    SimpleDraweeView heartView = null;
    LinearLayout heartButton = null;
    Button updateAvailableButton = null;

    /**
     * Scratch holders reused by each drawable lookup; a value only matters inside the method that
     * just set it.
     */
    Resources resources;
    int resourceId;

    /**
     * Derived from whether the tool reports an available version; decides whether updateCellValues
     * shows the update button.
     */
    Boolean hasUpdateAvailable = false;

    /**
     * Written by getToolName and read by updateCellValues to load the tool picture; an unmatched
     * index, or an unmatched device type under index 5 or 9, leaves the previous value, which
     * starts empty.
     */
    String imageName = "";

    Context context = null;
    SIKTool tool;

    TextView notConnected = null;

    MeasurementsViewActivity activity;

    public ToolManagerCell(View view, Context c) {
        toolManager = view;
        toolImage = (SimpleDraweeView)toolManager.findViewById(R.id.tool_manager_image);
        toolName = (TextView)toolManager.findViewById(R.id.tool_manager_name);
        toolSN = (TextView)toolManager.findViewById(R.id.tool_manager_sn);
        toolFW = (TextView)toolManager.findViewById(R.id.tool_manager_fw);
        toolCode = (TextView)toolManager.findViewById(R.id.tool_manager_code);
        toolBatteryIcon = (SimpleDraweeView) toolManager.findViewById(R.id.tool_manager_battery_icon);
        toolSignalIcon = (SimpleDraweeView) toolManager.findViewById(R.id.tool_manager_signal_icon);
        heartView = (SimpleDraweeView) toolManager.findViewById(R.id.tool_manager_heart);
        heartButton = (LinearLayout) toolManager.findViewById(R.id.tool_manager_heart_button);
        notConnected = (TextView)toolManager.findViewById(R.id.not_connected_message);
        updateAvailableButton = (Button) toolManager.findViewById(R.id.btn_tool_cell_update_available);
        context = c;

        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHeartButtonTapped();
            }
        });

        toolManager.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // isShown is true only when the button and all its ancestors are visible, so a row
                // tap only starts the update flow when the button actually appears.
                if (updateAvailableButton.isShown())
                    onUpdateAvailableTapped();
            }
        });
    }

    public void setTool(SIKTool t){
        tool = t;
        // A non-null available version is the only signal for an update; its value is not compared
        // with the firmware.
        hasUpdateAvailable = (t.getVersionAvailable()!=null);
        updateCellValues();
        checkIfToolIsHearted();
        // Restores full opacity, hides the disconnected message, and lets the OTA check's normal
        // branch show the battery and signal icons again, undoing setDisconnectedTool if this view
        // is reused.
        toolManager.setAlpha(1);
        notConnected.setVisibility(View.GONE);
        checkIfToolIsInOTAMode();
    }

    public void setDisconnectedTool(SIKTool t){
        tool = t;
        // Marked hearted before the refresh, so checkIfToolIsHearted selects the heart button.
        tool.setIsHearted(true);
        hasUpdateAvailable = (t.getVersionAvailable()!=null);
        updateCellValues();
        checkIfToolIsHearted();
        // Must follow checkIfToolIsHearted so this grey heart replaces the red one it just loaded.
        Util.loadImage(heartView, R.drawable.ic_heart_grey);
        toolManager.setAlpha((float) 0.6);
        toolName.setTextColor(Color.BLACK);
        // Has to come after checkIfToolIsHearted, which sets the button clickable again.
        heartButton.setClickable(false);
        notConnected.setVisibility(View.VISIBLE);
        toolBatteryIcon.setVisibility(View.GONE);
        toolSignalIcon.setVisibility(View.GONE);
    }

    public String getToolName(){
        // Returned unchanged when the index matches no case below.
        String toolString = "SIK Tool";
        Boolean returnSupply = tool.getReturnSupply();
        // The base color follows returnSupply; indexes 0, 4, 5 and 8 then force black.
        toolName.setTextColor((returnSupply ? context.getResources().getColor(R.color.popup_blue_sik_tool_name) : context.getResources().getColor(R.color.live_measurements_red_cell)));

        String deviceType = tool.getDeviceType();

        // Each case sets the label and imageName, and some refine them by deviceType; for example,
        // index 0 with "BR" gives tool_title_sman380V and "sman380v", while "BS" changes only the
        // label and keeps "sman460". Switching on a null deviceType throws in cases 0, 5, 8 and 9.
        switch (tool.getIndex()){
            case 0:
                toolString = context.getString(R.string.tool_title_sman5);
                toolName.setTextColor(Color.BLACK);
                imageName = "sman460";
                switch (deviceType) {
                    case "BS":
                        toolString = context.getString(R.string.tool_title_sman480);
                        break;
                    case "BR":
                        toolString = context.getString(R.string.tool_title_sman380V);
                        imageName = "sman380v";
                        break;
                    case "BQ":
                        toolString = context.getString(R.string.tool_title_sman380);
                        break;
                    case "CO":
                        toolString = context.getString(R.string.tool_title_sman382V);
                        imageName = "sm382v";
                        break;
                    case "BT":
                        toolString = context.getString(R.string.tool_title_sman480V);
                        imageName = "sman480v";
                        break;
                    case "CP":
                        toolString = context.getString(R.string.tool_title_sman482V);
                        imageName = "sm482v";
                        break;
                }
                break;

            case 6:
                toolString = context.getString(R.string.tool_name_pipe_clamp);
                imageName = "jl3_probes_pipe_clamp";
                break;

            case 1:
                // With returnSupply true this reads as the pipe clamp title plus the suction
                // label, otherwise the liquid label.
                toolString = context.getString(R.string.tool_title_pipe_clamp)+" "+(returnSupply ? context.getString(R.string.tool_manager_suction_label) : context.getString(R.string.tool_manager_liquid_label));
                imageName = "jl3_probes_pipe_clamp";
                break;

            case 8:
                toolString = context.getString(R.string.tool_title_clamp_meter);
                switch (deviceType) {
                    case "CA":
                        toolString = context.getString(R.string.tool_title_sc480);
                        break;
                    case "CB":
                        toolString = context.getString(R.string.tool_title_sc680);
                        break;
                }
                imageName = "sc660_photo_v02";
                toolName.setTextColor(Color.BLACK);
                break;

            case 5:
                switch (deviceType) {
                    case "BO":
                        imageName = "srs3";
                        toolString = "SRS3";
                        break;
                    case "CK":
                    case "CL":
                        imageName = "rhino_sr47";
                        toolString = "SR47";
                        break;
                }
                toolName.setTextColor(Color.BLACK);
                break;

            case 4:
                toolString = context.getString(R.string.tool_title_vacuum);
                toolName.setTextColor(Color.BLACK);
                imageName = "micron_gauge";
                break;

            case 2:
                toolString = context.getString(R.string.tool_title_pressure)+" "+(returnSupply ? context.getString(R.string.suction_title) : context.getString(R.string.liquid_title));
                imageName = "jl3_probes_pressure";
                break;

            case 7:
                toolString = context.getString(R.string.tool_title_manometer)+" "+(returnSupply ? "P1" : "P2");
                imageName = "jl3_probes_manometer";
                break;

            case 3:
                toolString = context.getString(R.string.tool_title_psych)+" "+(returnSupply ? context.getString(R.string.tool_manager_supply_label) : context.getString(R.string.tool_manager_return_label));
                imageName = "jl3_probes_psych";
                break;

            case 9:
                toolString = context.getString(R.string.tool_description_flamewalker);
                switch (deviceType) {
                    case "BI":
                        imageName = "flamewalker_cat45";
                        break;
                    case "BK":
                        imageName = "flamewalker_cat85";
                        break;
                }
                break;

        }

        return toolString;
    }

    public void setBatteryAndSignalIcons(){
        Integer batteryLevel = tool.getBatteryLevel();
        // This local shadows the imageName field, so the tool picture chosen by getToolName
        // survives this method.
        String imageName;

        // Each range is half-open, so 30 gives ic_battery_50 and 75 gives ic_battery_100; a
        // negative level falls into ic_battery_10, and anything above 100 shows the not-connected
        // icon.
        if (batteryLevel<10)
            imageName = "ic_battery_10";
        else if (batteryLevel>=10 && batteryLevel<25)
            imageName = "ic_battery_25";
        else if (batteryLevel>=25 && batteryLevel<50)
            imageName = "ic_battery_50";
        else if (batteryLevel>=50 && batteryLevel<75)
            imageName = "ic_battery_75";
        else if (batteryLevel>=75 && batteryLevel<=100)
            imageName = "ic_battery_100";
        else
            imageName = "ic_battery_notconnected";

        resources = context.getResources();
        // getIdentifier resolves the drawable by name at runtime and returns 0 when no drawable
        // has that name.
        resourceId = resources.getIdentifier(imageName, "drawable", context.getPackageName());

        Util.loadImage(toolBatteryIcon, resourceId);

        //signal bar
        try {
            JSONObject data = new JSONObject(tool.getJSONData());
            Integer rssi = data.getInt("rssi");
            // The absolute value makes a smaller number a stronger signal: -65 becomes 65, which
            // selects ic_signal_80, and -92 becomes 92, which selects ic_signal_20.
            rssi = Math.abs(rssi);

            if(rssi<=60)
                imageName = "ic_signal_100";
            else if(rssi>=61 && rssi<=70)
                imageName = "ic_signal_80";
            else if(rssi>=71 && rssi<80)
                imageName = "ic_signal_60";
            else if(rssi>=80 && rssi<90)
                imageName = "ic_signal_40";
            else if(rssi >= 90)
                imageName = "ic_signal_20";
            else
                imageName = "ic_signal_notconnected";

            resources = context.getResources();
            resourceId = resources.getIdentifier(imageName, "drawable", context.getPackageName());

            Util.loadImage(toolSignalIcon, resourceId);
        } catch (JSONException e) {
            // Unparseable JSON or a missing "rssi" key leaves the signal icon as it was.
            e.printStackTrace();
        }
    }

    public void updateCellValues() {
        toolSN.setText(context.getString(R.string.tool_sn)+tool.getSerialNumber());
        // Shows the serial from its fifth character on; a serial shorter than four characters
        // makes substring throw.
        toolCode.setText(tool.getSerialNumber().substring(4));
        toolName.setText(getToolName());
        // Rounds to three decimals, so 2.1 displays as 2.100, using the default locale's decimal
        // separator.
        String firmwareVersion = String.format("%.3f", Float.valueOf(tool.getFirmwareVersion()));
        toolFW.setText(context.getString(R.string.tool_fw)+firmwareVersion);
        setBatteryAndSignalIcons();

        // Runs after getToolName, called above, has set imageName for this tool.
        resources = context.getResources();
        resourceId = resources.getIdentifier(imageName, "drawable", context.getPackageName());

        Util.loadImage(toolImage, resourceId);

        if(hasUpdateAvailable){
            updateAvailableButton.setVisibility(View.VISIBLE);
        }else{
            updateAvailableButton.setVisibility(View.GONE);
        }
    }

    public void checkIfToolIsHearted(){
        // Resets the selection and clickability first so a reused row does not keep a previous
        // tool's state.
        heartButton.setSelected(false);
        heartButton.setClickable(true);

        if(tool.getIsHearted()){
            heartButton.setSelected(true);
            Util.loadImage(heartView, R.drawable.ic_heart_red);
        }else {
            Util.loadImage(heartView, R.drawable.ic_heart_black_border);
        }
        // FIT_XY stretches the heart to fill the view's bounds.
        heartView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
    }

    public void onHeartButtonTapped(){
        // The lost-connection broadcast goes out only when unhearting, and it is sent before the
        // flag flips.
        if(tool.getIsHearted()){
            Intent intent = new Intent("SIKToolLostConnection");
            intent.putExtra("tool", tool);
            intent.putExtra("action", "onHeartButtonTapped");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        tool.setIsHearted(!tool.getIsHearted());
        // The context must be a MeasurementsViewActivity, or this cast throws ClassCastException.
        activity = (MeasurementsViewActivity) context;
        activity.toolsManager.heartUnheartToolProcess(tool);
        checkIfToolIsHearted();
    }

    public void onUpdateAvailableTapped(){
        // Receivers registered for the action "onUpdateAvailableTapped" get the tool under the
        // "tool" extra.
        Intent intent = new Intent("onUpdateAvailableTapped");
        intent.putExtra("tool", tool);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * INVISIBLE keeps the hidden views' layout space, so the row does not reflow. The else branch
     * makes these views visible again.
     */
    public void checkIfToolIsInOTAMode() {
        // A null tool takes the normal-mode branch, so the call works before any tool is set.
        if(tool!=null && tool.getOTAMode()){
            heartButton.setVisibility(View.INVISIBLE);
            toolBatteryIcon.setVisibility(View.INVISIBLE);
            toolFW.setVisibility(View.INVISIBLE);
            toolSignalIcon.setVisibility(View.INVISIBLE);
            updateAvailableButton.setTextColor(Color.BLACK);
            updateAvailableButton.setText(context.getResources().getString(R.string.tool_cell_ble_update_available));
            updateAvailableButton.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.presence_invisible, 0);
        }else{
            heartButton.setVisibility(View.VISIBLE);
            toolBatteryIcon.setVisibility(View.VISIBLE);
            toolFW.setVisibility(View.VISIBLE);
            toolSignalIcon.setVisibility(View.VISIBLE);
            updateAvailableButton.setTextColor(context.getResources().getColor(R.color.live_measurements_red_cell));
            updateAvailableButton.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.ic_notification_overlay, 0);
            updateAvailableButton.setText(context.getResources().getString(R.string.tool_cell_update_available));
        }
    }
}
