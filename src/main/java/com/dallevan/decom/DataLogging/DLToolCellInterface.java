/*
 * Contract for a tool-list row: derive the tool's display name and redraw its views.
 */
package com.dallevan.decom.DataLogging;

interface DLToolCellInterface {
    String getToolName();

    void updateCellValues();

}
