/*
 * Declares the operations a tool-selection row needs: drawing status icons and tool images,
 * reading a measurement from either tool kind, and scoring signal strength.
 */
package com.dallevan.decom.SelectionToolFilter;

import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.SIKTool;

interface ToolSelectionCellInterface {

        void setBatteryAndSignalIcons();
        void changeToolImage(Integer containerIndex, Boolean isLegacy, String toolType);
        float getValueForMeasurement(String measurementName,SIKTool tool);
        float getValueForMeasurement(String measurementName,Device tool);

        Double calculateSignalStrength(Integer rssi);

}
