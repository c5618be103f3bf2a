/*
 * Declares the battery and signal icon, signal strength, tool image and measurement value
 * operations that ToolSelectionCell implements, with separate value overloads for SIK and legacy
 * tools.
 */
package com.dallevan.decom.fp.SelectionToolFilter;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.SIKTool;

interface ToolSelectionCellInterface {
    void setBatteryAndSignalIcons();
    Double calculateSignalStrength(Integer rssi);
    void changeToolImage(Integer toolIndex, Boolean isStandardWeight, String toolType);
    float getValueForMeasurement(String measurementName, SIKTool tool);
    float getValueForMeasurement(String measurementName, Device tool);

}
