package com.dallevan.decom.fp.FPD;

public interface LiveMeasurementController {
    /**
     * Receives the block id and a JSON object string keyed by measurement name (saved_* or plain)
     * with name, value and raw_value.
     */
    void updateCombustionValues(int dataBlockID, String data);
    void updateCalculatedValue(String field, String value, String origin, Integer index);
    void updateClampMeterValue(String value);
    boolean isToolConnected(int type, boolean isI2C, Integer index);
    void enterMicronMode(Float UAAlarm, Float SOBAlarm, Integer index);
    void leaveMicronMode(Integer index);
    String getValueForMeasurement(String measurement);
    void errorMessageHandler(boolean isError, String errorMessage, int errorCode);
}
