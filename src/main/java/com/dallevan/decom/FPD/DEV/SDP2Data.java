/*
 * Holds one SDP2 device reading: battery, signal and identification strings plus ten float
 * measurements. getJSONData renders them as one JSON object with short keys.
 */
package com.dallevan.decom.FPD.DEV;

public class SDP2Data {
    public int batteryLevel = 0;
    public int rssi = 0;
    public String serialNumber = "";
    public String firmwareVersion = "";
    public String hardwareVersion = "";
    public String calibrationDate = "";
    public String referenceData = "";
    public float returnDB = 0;
    public float returnWB = 0;
    public float supplyDB = 0;
    public float supplyWB = 0;
    public float returnRH = 0;
    public float returnDP = 0;
    public float returnEnthalpy = 0;
    public float supplyRH = 0;
    public float supplyDP = 0;
    public float supplyEnthalpy = 0;

    public SDP2Data() {}

    /**
     * The float parameters come in this order: returnDB, returnWB, supplyDB, supplyWB, then the
     * return and supply RH, DP and enthalpy. Passing two same-typed arguments in the wrong order
     * compiles without error.
     */
    public SDP2Data(
        int batteryLevel,
        int rssi,
        String serialNumber,
        String firmwareVersion,
        String hardwareVersion,
        String calibrationDate,
        String referenceData,
        float returnDB,
        float returnWB,
        float supplyDB,
        float supplyWB,
        float returnRH,
        float returnDP,
        float returnEnthalpy,
        float supplyRH,
        float supplyDP,
        float supplyEnthalpy
    ) {
        this.batteryLevel = batteryLevel;
        this.rssi = rssi;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.calibrationDate = calibrationDate;
        this.referenceData = referenceData;
        this.returnDB = returnDB;
        this.returnWB = returnWB;
        this.supplyDB = supplyDB;
        this.supplyWB = supplyWB;
        this.returnRH = returnRH;
        this.returnDP = returnDP;
        this.returnEnthalpy = returnEnthalpy;
        this.supplyRH = supplyRH;
        this.supplyDP = supplyDP;
        this.supplyEnthalpy = supplyEnthalpy;
    }

    /**
     * JSON keys are short forms, not field names. returnWB is written as rwb and returnDB as rdb,
     * so consumers must read these keys. The key order also differs from the field order. Float
     * values print through Float.toString, so 21 appears as 21.0.
     */
    public String getJSONData() {
        return
            "{" +
                "\"rwb\":" + this.returnWB + "," +
                "\"rdb\":" + this.returnDB + "," +
                "\"sdb\":" + this.supplyDB + "," +
                "\"swb\":" + this.supplyWB + "," +
                "\"rrh\":" + this.returnRH + "," +
                "\"rdp\":" + this.returnDP + "," +
                "\"rEnthalpy\":" + this.returnEnthalpy + "," +
                "\"srh\":" + this.supplyRH + "," +
                "\"sdp\":" + this.supplyDP + "," +
                "\"sEnthalpy\":" + this.supplyEnthalpy + "," +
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
