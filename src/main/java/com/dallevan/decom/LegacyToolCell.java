/*
 * Binds one row view of a legacy tool to its data; the constructor looks up the row's image, text
 * and icon views and casts the context to MeasurementsViewActivity. setToolDefaultValue picks the
 * tool type and shows a not-connected state. updateCellWithData later fills in serial, firmware,
 * model name, battery and signal from a JSON string on the UI thread. Model names depend on
 * deviceType, so setToolDefaultValue must run first or the name shown is an empty string.
 */
package com.dallevan.decom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyToolCell {
    View legacyTool = null;

    SimpleDraweeView toolImage = null;
    TextView toolName = null;
    TextView toolSN = null;
    TextView toolFW = null;
    SimpleDraweeView toolBatteryIcon = null;
    SimpleDraweeView toolSignalIcon = null;
    String deviceType = "";
    String imageName = "";
    Context context;
    MeasurementsViewActivity activity;
    Resources res;

    JSONObject json;
    String sn;
    String fw;
    String name;
    int id;

    /**
     * The context must be a MeasurementsViewActivity, or the cast throws ClassCastException.
     */
    public LegacyToolCell(View inflateView, Context context) {
        legacyTool = inflateView;
        toolImage = legacyTool.findViewById(R.id.legacy_tool_image);
        toolName = legacyTool.findViewById(R.id.legacy_tool_name);
        toolSN = legacyTool.findViewById(R.id.legacy_tool_sn);
        toolFW = legacyTool.findViewById(R.id.legacy_tool_fw);
        toolBatteryIcon = legacyTool.findViewById(R.id.legacy_tool_battery_icon);
        toolSignalIcon = legacyTool.findViewById(R.id.legacy_tool_signal_icon);

        this.context = context;
        activity = (MeasurementsViewActivity) this.context;
        res = this.context.getResources();
    }


    /**
     * Null or empty input is ignored. Parsing and view updates both run inside runOnUiThread. A
     * missing serialNumber, firmwareVersion, batteryLevel or rssi key is caught and printed,
     * leaving the views updated only as far as they got.
     */
    public void updateCellWithData(final String jsonData) {
        if (jsonData == null) {
            return;
        }
        if (jsonData.equals("")) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    json = new JSONObject(jsonData);

                    sn = json.getString("serialNumber");
                    fw = json.getString("firmwareVersion");
                    name = getToolNameWithSerialNumber(sn);

                    toolName.setText(name);
                    toolSN.setTextColor(context.getResources().getColor(R.color.popup_tool_gray_data));
                    toolSN.setText(context.getString(R.string.tool_sn) + sn);
                    toolFW.setText(context.getString(R.string.tool_fw) + fw);
                    toolFW.setVisibility(View.VISIBLE);

                    setBatteryAndSignalIcons(json);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Also overwrites the name field. For SMAN, a serial ending in K gives SMAN440, and an
     * unmatched suffix or empty serial leaves the bare SMAN. SC maps A and B suffixes the same
     * way, and an unknown deviceType is returned unchanged.
     */
    public String getToolNameWithSerialNumber(String sn) {
        name = deviceType;
        if (name.equals("SMAN")) {
            // We're checking for:
            //  K - SMAN440
            //	L - SMAN460
            //	Y - SMAN362
            if (sn.endsWith("K")) { name = "SMAN440"; }
            else if (sn.endsWith("L")) { name = "SMAN460"; }
            else if (sn.endsWith("Y")) { name = "SMAN362"; }
        }
        else if (deviceType.equals("SDP2")) {
            name = "SDP2";
        }
        else if (deviceType.equals("SC")) {
            // Model is taken from the serial number suffix:
            if (sn.endsWith("A")) { name = "SC460"; }
            else if (sn.endsWith("B")) { name = "SC660"; }
        }
        return name;
    }

    /**
     * Codes 0, 1 and 2 select SMAN, SDP2 and SC; any other code keeps the previous deviceType and
     * imageName. Passing an empty serial makes the shown name the bare type, such as SC, and
     * status, firmware and icons are reset to not connected.
     */
    public void setToolDefaultValue(Integer deviceTypeInt) {
        switch (deviceTypeInt) {
            case 0:
                deviceType = "SMAN";
                imageName = "sman460";
                break;
            case 1:
                deviceType = "SDP2";
                imageName = "sdp2_src";
                break;
            case 2:
                deviceType = "SC";
                imageName = "sc660_photo_v02";
                break;
        }
        // getIdentifier returns 0 when no drawable has that name.
        id = res.getIdentifier(imageName, "drawable", context.getPackageName());
        Util.loadImage(toolImage, id);
        toolName.setText(getToolNameWithSerialNumber(""));
        toolSN.setText(res.getString(R.string.tool_manager_not_connected));
        toolSN.setTextColor(Color.BLACK);
        toolFW.setVisibility(View.INVISIBLE);
        toolBatteryIcon.setVisibility(View.INVISIBLE);
        toolSignalIcon.setVisibility(View.INVISIBLE);
    }


    public Integer calculateSignalStrength(Integer signalStrength) {
        // Convert the RSSI value to a signal strength:
        if (signalStrength == null) {
            return 0;
        }
        // Integer subtraction, then division by 0.5 as a double, truncated back to int: rssi 60
        // gives 28 / 0.5 = 56, and rssi 50 gives 76.
        return (int) ((128 - signalStrength - 40) / 0.5);
    }


    public void setBatteryAndSignalIcons(JSONObject json) {
        try {

            String batteryIconName;
            int id;

            int batteryLevel = json.getInt("batteryLevel");

            // Levels below 10, negatives included, use the lowest icon; anything above 100 shows
            // not connected.
            if (batteryLevel < 10) {
                batteryIconName = "ic_battery_10";
            } else if (batteryLevel >= 10 && batteryLevel < 25) {
                batteryIconName = "ic_battery_25";
            } else if (batteryLevel >= 25 && batteryLevel < 50) {
                batteryIconName = "ic_battery_50";
            } else if (batteryLevel >= 50 && batteryLevel < 75) {
                batteryIconName = "ic_battery_75";
            } else if (batteryLevel >= 75 && batteryLevel <= 100) {
                batteryIconName = "ic_battery_100";
            } else {
                batteryIconName = "ic_battery_notconnected";
            }

            id = context.getResources().getIdentifier(batteryIconName, "drawable", context.getPackageName());
            Util.loadImage(toolBatteryIcon, id);
            toolBatteryIcon.setVisibility(View.VISIBLE);


            String signalStrengthIconName;

            int rssi = json.getInt("rssi");
            int signalStrength = calculateSignalStrength(rssi);


            // With the formula above, rssi 60 gives 56 and ic_signal_60, and rssi 30 gives 116,
            // past 100, so ic_signal_notconnected; a negative result falls into ic_signal_20.
            if (signalStrength < 20) {
                signalStrengthIconName = "ic_signal_20";
            } else if (signalStrength >= 20 && signalStrength < 40) {
                signalStrengthIconName = "ic_signal_40";
            } else if (signalStrength >= 40 && signalStrength < 60) {
                signalStrengthIconName = "ic_signal_60";
            } else if (signalStrength >= 60 && signalStrength < 80) {
                signalStrengthIconName = "ic_signal_80";
            } else if (signalStrength >= 80 && signalStrength <= 100) {
                signalStrengthIconName = "ic_signal_100";
            } else {
                signalStrengthIconName = "ic_signal_notconnected";
            }
            id = context.getResources().getIdentifier(signalStrengthIconName, "drawable", context.getPackageName());

            Util.loadImage(toolSignalIcon, id);
            toolSignalIcon.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
