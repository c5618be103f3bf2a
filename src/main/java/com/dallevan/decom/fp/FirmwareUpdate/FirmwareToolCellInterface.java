/*
 * Contract for a cell that names its tool and refreshes its displayed values.
 */
package com.dallevan.decom.fp.FirmwareUpdate;

interface FirmwareToolCellInterface {
    String getToolName();
    void updateCellValues();
}
