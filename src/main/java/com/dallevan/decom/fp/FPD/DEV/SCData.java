/*
 * Holds one SC reading set as public mutable fields. It renders them as JSON whose numeric keys
 * match the ones SC.updateValues reads. SC fills it page by page, or a mock response swaps in a
 * whole instance.
 */
package com.dallevan.decom.fp.FPD.DEV;

public class SCData {
    /**
     * SC.updateData stores this already scaled by 25 per raw step, for example 100 for a raw 4.
     */
    public int batteryLevel;
    public int rssi;
    public String serialNumber;
    public String firmwareVersion;
    public String hardwareVersion;
    public String calibrationDate;
    public String referenceData;
    /**
     * Raw status byte from page 2, printed as a signed number in the JSON.
     */
    public byte dataStatus;
    
    /**
     * The a and b groups each pair a converted reading with its decimal-place count and parameter
     * code, taken from pages 2 and 3.
     */
    public float aData;
    public int aDecimalPlaces;
    public int aParameterCode;
    
    public float bData;
    public int bDecimalPlaces;
    public int bParameterCode;
    
    /**
     * bData is taken from the parameter named bDate. Arguments follow the order of the field
     * declarations.
     */
    public SCData(
        int batteryLevel,
        int rssi,
        String serialNumber,
        String firmwareVersion,
        String hardwareVersion,
        String calibrationDate,
        String referenceData,
        byte dataStatus,
        float aData,
        int aDecimalPlaces,
        int aParameterCode,
        float bDate,
        int bDecimalPlaces,
        int bParameterCode)
    {
        this.batteryLevel = batteryLevel;
        this.rssi = rssi;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.calibrationDate = calibrationDate;
        this.referenceData = referenceData;
        this.dataStatus = dataStatus;
        this.aData = aData;
        this.aDecimalPlaces = aDecimalPlaces;
        this.aParameterCode = aParameterCode;
        this.bData = bDate;
        this.bDecimalPlaces = bDecimalPlaces;
        this.bParameterCode = bParameterCode;
    }
    
    /**
     * dataStatus and the a/b fields are not assigned here and keep Java's zero defaults.
     */
    public SCData()
    {
        batteryLevel = 0;
        rssi = 0;
        serialNumber = "";
        firmwareVersion = "";
        hardwareVersion = "";
        calibrationDate = "";
        referenceData = "";
    }
    
    public String getJSONData()
    {
        // Numbers print unquoted and strings quoted. Floats use Java's float text, so an unset
        // aData prints as 0.0.
        return "{" +
            "\"aData\":" + aData + "," +
            "\"aDecimalPlaces\":" + aDecimalPlaces + "," +
            "\"aParameterCode\":" + aParameterCode + "," +
            "\"bData\":" + bData + "," +
            "\"bDecimalPlaces\":" + bDecimalPlaces + "," +
            "\"bParameterCode\":" + bParameterCode + "," +
            "\"dataStatus\":" + dataStatus + "," +
            "\"serialNumber\":\"" + serialNumber + "\"," +
            "\"firmwareVersion\":\"" + firmwareVersion + "\"," +
            "\"hardwareVersion\":\"" + hardwareVersion + "\"," +
            "\"calibrationDate\":\"" + calibrationDate + "\"," +
            "\"referenceData\":\"" + referenceData + "\"," +
            "\"rssi\":" + rssi + "," +
            "\"batteryLevel\":" + batteryLevel + "" +
            "}";
    }
}
