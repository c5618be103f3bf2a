/*
 * Holds one SDP2 reading set: identity strings, radio and battery levels, and ten return and
 * supply air values. It renders them as JSON whose short keys, such as rwb and sdb, are the ones
 * SDP2.updateValues reads. Every field is public and mutable, so SDP2 and any mock that supplies
 * an instance share it directly.
 */
package com.dallevan.decom.fp.FPD.DEV;

public class SDP2Data {
    public int batteryLevel;
    public int rssi;
    public String serialNumber;
    public String firmwareVersion;
    public String hardwareVersion;
    public String calibrationDate;
    public String referenceData;
    
    /**
     * The return and supply groups each hold dry bulb, wet bulb, RH, DP and enthalpy.
     * SDP2.updateData stores enthalpy already divided by 10.
     */
    public float returnDB;
    public float returnWB;
    public float supplyDB;
    public float supplyWB;
    public float returnRH;
    public float returnDP;
    public float returnEnthalpy;
    public float supplyRH;
    public float supplyDP;
    public float supplyEnthalpy;
    
    /**
     * Arguments follow field declaration order, with the blank line separating identity values
     * from the ten air readings.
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
        float supplyEnthalpy)
    {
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
     * Numeric fields get the same zeros Java would give. Strings become empty rather than null, so
     * the JSON never prints null for unset text.
     */
    public SDP2Data()
    {
        batteryLevel = 0;
        rssi = 0;
        serialNumber = "";
        firmwareVersion = "";
        hardwareVersion = "";
        calibrationDate = "";
        referenceData = "";
        
        returnDB = 0;
        returnWB = 0;
        supplyDB = 0;
        supplyWB = 0;
        returnRH = 0;
        returnDP = 0;
        returnEnthalpy = 0;
        supplyRH = 0;
        supplyDP = 0;
        supplyEnthalpy = 0;
    }
    
    public String getJSONData()
    {
        // Keys use an r or s prefix for return or supply, for example rdp for returnDP. Floats
        // print in Java's float form, so unset readings show as 0.0.
        return "{" +
            "\"rwb\":" + returnWB + "," +
            "\"rdb\":" + returnDB + "," +
            "\"sdb\":" + supplyDB + "," +
            "\"swb\":" + supplyWB + "," +
            "\"rrh\":" + returnRH + "," +
            "\"rdp\":" + returnDP + "," +
            "\"rEnthalpy\":" + returnEnthalpy + "," +
            "\"srh\":" + supplyRH + "," +
            "\"sdp\":" + supplyDP + "," +
            "\"sEnthalpy\":" + supplyEnthalpy + "," +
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
