/*
 * Declares the naming, signal-scaling and icon-setting operations of a legacy tool cell.
 */
package com.dallevan.decom.fp;

import org.json.JSONObject;

interface LegacyToolCellInterface {

    String getToolNameWithSerialNumber(String sn);
    Double calculateSignalStrength(Integer rssi);
    void setBatteryAndSignalIcons(JSONObject json);

}
