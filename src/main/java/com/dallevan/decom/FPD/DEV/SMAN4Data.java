/*
 * Holds one SMAN4 device reading: pressures, temperatures, derived values, battery levels for
 * attached probes and identification strings. getJSONData renders them as one JSON object whose
 * keys often differ from the field names.
 */
package com.dallevan.decom.FPD.DEV;

public class SMAN4Data {
    public int refrigerant = 0;
    public int idwbBattery = 0;
    public int oddbBattery = 0;
    public int batteryLevel = 0;
    public int rssi = 0;
    public String serialNumber = "";
    public String firmwareVersion = "";
    public String hardwareVersion = "";
    public String calibrationDate = "";
    public String referenceData = "";
    public float t1a = 0;
    public float t2a = 0;
    public float p1a = 0;
    public float p2a = 0;
    public float oddb = 0;
    public float asc = 0;
    public float ash = 0;
    public float vacuum = 0;
    public float idwb = 0;
    public float targetSH = 0;
    public float vsat = 0;
    public float lsat = 0;
    public float leakRate = 0;

    public SMAN4Data() {}

    /**
     * The parameter order differs from the field declaration order. refrigerant comes eighth,
     * after the strings, and idwbBattery and oddbBattery follow idwb. Most parameters are float or
     * int, so a misordered call still compiles.
     */
    public SMAN4Data(
        int batteryLevel,
        int rssi,
        String serialNumber,
        String firmwareVersion,
        String hardwareVersion,
        String calibrationDate,
        String referenceData,
        int refrigerant,
        float t1a,
        float t2a,
        float p1a,
        float p2a,
        float oddb,
        float asc,
        float ash,
        float vacuum,
        float idwb,
        int idwbBattery,
        int oddbBattery,
        float targetSH,
        float vsat,
        float lsat,
        float leakRate
    ) {
        this.refrigerant = refrigerant;
        this.idwbBattery = idwbBattery;
        this.oddbBattery = oddbBattery;
        this.batteryLevel = batteryLevel;
        this.rssi = rssi;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.calibrationDate = calibrationDate;
        this.referenceData = referenceData;
        this.t1a = t1a;
        this.t2a = t2a;
        this.p1a = p1a;
        this.p2a = p2a;
        this.oddb = oddb;
        this.asc = asc;
        this.ash = ash;
        this.vacuum = vacuum;
        this.idwb = idwb;
        this.targetSH = targetSH;
        this.vsat = vsat;
        this.lsat = lsat;
        this.leakRate = leakRate;
    }

    /**
     * Consumers must read the JSON keys, not the field names. p1a is written as slp, p2a as llp,
     * t1a as slt, t2a as llt, refrigerant as rti, oddb as odb and idwb as idb. The other fields
     * keep their names. Floats print through Float.toString, so 45 appears as 45.0, while the int
     * fields print without a decimal point.
     */
    public String getJSONData() {
        return
            "{" +
                "\"slp\":" + this.p1a + "," +
                "\"llp\":" + this.p2a + "," +
                "\"slt\":" + this.t1a + "," +
                "\"llt\":" + this.t2a + "," +
                "\"rti\":" + this.refrigerant + "," +
                "\"odb\":" + this.oddb + "," +
                "\"asc\":" + this.asc + "," +
                "\"ash\":" + this.ash + "," +
                "\"vacuum\":" + this.vacuum + "," +
                "\"idb\":" + this.idwb + "," +
                "\"idwbBattery\":" + this.idwbBattery + "," +
                "\"oddbBattery\":" + this.oddbBattery + "," +
                "\"serialNumber\":\"" + this.serialNumber + "\"," +
                "\"firmwareVersion\":\"" + this.firmwareVersion + "\"," +
                "\"hardwareVersion\":\"" + this.hardwareVersion + "\"," +
                "\"calibrationDate\":\"" + this.calibrationDate + "\"," +
                "\"referenceData\":\"" + this.referenceData + "\"," +
                "\"targetSH\":" + this.targetSH + "," +
                "\"vsat\":" + this.vsat + "," +
                "\"lsat\":" + this.lsat + "," +
                "\"leakRate\":" + this.leakRate + "," +
                "\"rssi\":" + this.rssi + "," +
                "\"batteryLevel\":" + this.batteryLevel +
            "}";
    }
}
