/*
 * Drives one row for a legacy tool of type SMAN, SDP2 or SC. setToolDefaultValue fills the row
 * with the type's image and a not-connected state, and updateCellWithData later parses the device
 * JSON on the UI thread to show model name, serial, firmware, battery and signal icons. The model
 * name comes from the tool type plus the serial's last letter, and every image is a drawable
 * looked up by name at runtime. Naming depends on deviceType, which only setToolDefaultValue sets,
 * so that call comes before data arrives.
 */
package com.dallevan.decom.fp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.fp.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyToolCell {

     SimpleDraweeView toolImage = null;
     TextView toolName = null;
     TextView toolSN = null;
     TextView toolFW = null;
     SimpleDraweeView toolBatteryIcon = null;
     SimpleDraweeView toolSignalIcon = null;

     View legacyTool;
     String deviceType = ""; // SMAN, SDP2, SC
     String name;
     String sn;
     String fw;
     int toolImageId;
     String imageName = "";
     JSONObject json;
     MeasurementsViewActivity activity;
     Context context;
     Resources res;

    public LegacyToolCell(View view, Context c) {
        legacyTool = view;
        toolImage = legacyTool.findViewById(R.id.legacy_tool_image);
        toolName = legacyTool.findViewById(R.id.legacy_tool_name);
        toolSN = legacyTool.findViewById(R.id.legacy_tool_sn);
        toolFW = legacyTool.findViewById(R.id.legacy_tool_fw);
        toolBatteryIcon = legacyTool.findViewById(R.id.legacy_tool_battery_icon);
        toolSignalIcon = legacyTool.findViewById(R.id.legacy_tool_signal_icon);
        context = c;
        // The context has to be a MeasurementsViewActivity; any other context makes this cast
        // throw.
        activity = (MeasurementsViewActivity)context;
        res = context.getResources();
    }


    public void updateCellWithData(final String jsonData)
    {
        // Null or empty input leaves the cell unchanged.
        if(jsonData == null || jsonData.equals("")) return;

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // serialNumber and firmwareVersion are required; if either is missing, the
                    // JSONException stops the update partway and is only printed.
                    json = new JSONObject(jsonData);
                    sn = json.getString("serialNumber");
                    fw = json.getString("firmwareVersion");
                    toolName.setText(getToolNameWithSerialNumber(sn));
                    toolSN.setTextColor(context.getResources().getColor(R.color.popup_tool_gray_data));
                    toolSN.setText(context.getString(R.string.tool_sn) + sn);
                    toolFW.setText(context.getString(R.string.tool_fw) + fw);
                    toolFW.setVisibility(View.VISIBLE);

                    setBatteryAndSignalIcons(json);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the model for the serial's last letter, or deviceType when no suffix matches. For
     * example an SMAN serial ending in L gives SMAN460, an SC serial ending in C gives SC, and an
     * empty serial gives deviceType. The result is also kept in name.
     */
    public String getToolNameWithSerialNumber(String sn){
        name = deviceType;
        if(deviceType.equals("SMAN")){
            if(sn.endsWith("K")){
                name = "SMAN440";
            }else if(sn.endsWith("L")){
                name = "SMAN460";
            }else if(sn.endsWith("Y")){
                name = "SMAN362";
            }
        }else if(deviceType.equals("SDP2")){
            name = "SDP2";
        }else if(deviceType.equals("SC")){
            if(sn.endsWith("A")){
                name = "SC460";
            }else if(sn.endsWith("B")){
                name = "SC660";
            }
        }
        return name;
    }




    /**
     * Maps 0, 1 and 2 to SMAN, SDP2 and SC; any other value keeps the earlier type and image, and
     * with none set the empty image name makes getIdentifier return 0.
     */
    public void setToolDefaultValue(Integer toolType){

        switch(toolType){
            case 0:
                deviceType   = "SMAN";
                imageName    = "sman460";
                break;
            case 1:
                deviceType   = "SDP2";
                imageName    = "sdp2_src";
                break;
            case 2:
                deviceType   = "SC";
                imageName    = "sc660_photo_v02";
                break;
            default:
                break;
        }
        toolImageId = res.getIdentifier(imageName, "drawable", context.getPackageName());
        Util.loadImage(toolImage, toolImageId);
        // An empty serial makes the name just the device type.
        toolName.setText(getToolNameWithSerialNumber(""));
        toolSN.setText(res.getString(R.string.tool_manager_not_connected));
        toolSN.setTextColor(Color.BLACK);
        toolFW.setVisibility(View.INVISIBLE);
        toolBatteryIcon.setVisibility(View.INVISIBLE);
        toolSignalIcon.setVisibility(View.INVISIBLE);
    }


    /**
     * Doubles the distance below 88: rssi 48 gives (88 - 48) / 0.5 = 80, rssi 88 gives 0, and rssi
     * 100 gives -24. The int cast truncates the double result toward zero.
     */
    public Integer calculateSignalStrength(Integer rssi){
        if(rssi == null) return 0;

        int difference =  (88 - rssi);
        double multiplier = 0.5;
        return  (int)(difference / multiplier);
    }

    public void setBatteryAndSignalIcons(JSONObject json){
        try {

            // getInt throws when batteryLevel is missing, so neither icon changes; a missing rssi
            // throws later, after the battery icon is already set.
            Integer bli= json.getInt("batteryLevel");
            String ibl = "ic_battery_notconnected";

            // Buckets are below 10, 10 to 24, 25 to 49, 50 to 74 and 75 to 100; a level over 100
            // keeps the not-connected icon.
            if(bli < 10){
                ibl = "ic_battery_10";
            }else if(bli >= 10 && bli < 25){
                ibl = "ic_battery_25";
            }else if(bli >= 25 && bli < 50){
                ibl = "ic_battery_50";
            }else if(bli >= 50 && bli < 75){
                ibl = "ic_battery_75";
            }else if(bli >= 75 && bli <= 100){
                ibl = "ic_battery_100";
            }

            int bi = context.getResources().getIdentifier(ibl, "drawable", context.getPackageName());
            Util.loadImage(toolBatteryIcon, bi);
            toolBatteryIcon.setVisibility(View.VISIBLE);


            Integer sti = calculateSignalStrength(json.getInt("rssi"));
            String isl = "ic_signal_notconnected";

            // Same bucketing on the scaled strength: 56 gives ic_signal_60, negatives give
            // ic_signal_20, and anything over 100 (rssi below 38) keeps the not-connected icon.
            if(sti < 20){
                isl = "ic_signal_20";
            }else if(sti >= 20 && sti < 40){
                isl = "ic_signal_40";
            }else if(sti >= 40 && sti < 60){
                isl = "ic_signal_60";
            }else if(sti >= 60 && sti < 80){
                isl = "ic_signal_80";
            }else if(sti >= 80 && sti <= 100){
                isl = "ic_signal_100";
            }

            int si = context.getResources().getIdentifier(isl, "drawable", context.getPackageName());
            Util.loadImage(toolSignalIcon, si);
            toolSignalIcon.setVisibility(View.VISIBLE);

        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
