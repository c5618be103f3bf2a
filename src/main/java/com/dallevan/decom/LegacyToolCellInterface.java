/*
 * Declares the name, signal-strength and icon methods of a legacy tool cell.
 */
package com.dallevan.decom;

import org.json.JSONObject;

interface LegacyToolCellInterface {
    String getToolNameWithSerialNumber(String sn);
    Double calculateSignalStrength(Integer signalStrength);
    void setBatteryAndSignalIcons(JSONObject json);
}
