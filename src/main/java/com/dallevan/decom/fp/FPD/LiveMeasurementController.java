/*
 * Callbacks a display side implements: combustion blocks, calculated values, clamp meter readings,
 * micron mode entry and exit, and error states, plus queries for tool connection and measurement
 * values.
 */
package com.dallevan.decom.fp.FPD;

public interface LiveMeasurementController {
    void updateCombustionValues(int dataBlockID, String data);
    void updateCalculatedValue(String measurementName, String measurementValue, String displayValue, Integer containerIndex);
    void updateClampMeterValue(String value);
    boolean isToolConnected(int toolIndex, boolean isLowerPort, Integer containerIndex);
    void enterMicronMode(Float slpInHg, Float llpInHg, Integer containerIndex);
    void leaveMicronMode(Integer index);
    String getValueForMeasurement(String measurement);
    void errorMessageHandler(boolean hasError, String containerType, int containerIndex);
}
