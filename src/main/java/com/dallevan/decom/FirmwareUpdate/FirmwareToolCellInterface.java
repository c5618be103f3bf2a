/*
 * Declares the two calls a tool cell offers: building its title and refreshing its views.
 */
package com.dallevan.decom.FirmwareUpdate;

interface FirmwareToolCellInterface {
    String getToolName();
    void updateCellValues();
}
