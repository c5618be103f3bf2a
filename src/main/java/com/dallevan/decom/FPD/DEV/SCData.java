/*
 * Holds one SC device reading: status fields plus two measured values, a and b, each with its own
 * decimal-place count and parameter code. getJSONData renders every field as a single JSON object.
 */
package com.dallevan.decom.FPD.DEV;

public class SCData {
    public int batteryLevel = 0;
    public int rssi = 0;
    public String serialNumber = "";
    public String firmwareVersion = "";
    public String hardwareVersion = "";
    public String calibrationDate = "";
    public String referenceData = "";
    /**
     * Unlike the other fields, it has no explicit initializer, so it defaults to 0.
     */
    public byte dataStatus;
    public float aData;
    public int aDecimalPlaces;
    public int aParameterCode;
    public float bData;
    public int bDecimalPlaces;
    public int bParameterCode;

    public SCData() {}

    /**
     * Arguments must follow this parameter order, which keeps the a-group and b-group values
     * together. Every field is assigned, so string fields can become null here.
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
        float bData,
        int bDecimalPlaces,
        int bParameterCode
    ) {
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
        this.bData = bData;
        this.bDecimalPlaces = bDecimalPlaces;
        this.bParameterCode = bParameterCode;
    }

    /**
     * aData and bData are printed as stored; their decimal-place counts are emitted alongside them
     * and are not applied to the values. dataStatus prints as a signed decimal, so byte 0xFF
     * appears as -1. Floats use Float.toString, so 1.5f gives 1.5 and 1e10f gives 1.0E10.
     */
    public String getJSONData() {
        return
            "{" +
                "\"aData\":" + this.aData + "," +
                "\"aDecimalPlaces\":" + this.aDecimalPlaces + "," +
                "\"aParameterCode\":" + this.aParameterCode + "," +
                "\"bData\":" + this.bData + "," +
                "\"bDecimalPlaces\":" + this.bDecimalPlaces + "," +
                "\"bParameterCode\":" + this.bParameterCode + "," +
                "\"dataStatus\":" + this.dataStatus + "," +
                "\"serialNumber\":\"" + this.serialNumber + "\"," +
                "\"firmwareVersion\":\"" + this.firmwareVersion + "\"," +
                "\"hardwareVersion\":\"" + this.hardwareVersion + "\"," +
                "\"calibrationDate\":\"" + this.calibrationDate + "\"," +
                "\"referenceData\":\"" + this.referenceData + "\"," +
                "\"rssi\":" + this.rssi + "," +
                "\"batteryLevel\":" + this.batteryLevel +
            "}";
    }
}
