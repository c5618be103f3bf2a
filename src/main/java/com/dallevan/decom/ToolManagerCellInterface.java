/*
 * Declares row operations for a tool list cell, including signal strength from an RSSI.
 */
package com.dallevan.decom;

interface ToolManagerCellInterface {
    String getToolName();

    void setBatteryAndSignalIcons();

    void checkIfToolIsHearted();

    Double calculateSignalStrength(Integer rssi);
}
