/*
 * Declares tool-cell naming, icon, heart-state and RSSI-to-signal-strength operations.
 */
package com.dallevan.decom.fp;

interface ToolManagerCellInterface {
    String getToolName();
    void setBatteryAndSignalIcons();
    void checkIfToolIsHearted();
    Double calculateSignalStrength(Integer rssi);
}
