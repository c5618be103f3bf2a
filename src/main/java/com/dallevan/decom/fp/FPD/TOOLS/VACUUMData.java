/*
 * Holds a vacuum tool's latest vacuum reading in microns, its leak rate and its repeater level
 * alongside the inherited identity fields, and exposes them through keyed lookups and a JSON
 * string. VACUUM writes the readings directly after decoding packets, while setValues is the
 * Map-based path.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class VACUUMData extends SIKToolData
{
    public int batteryLevel = 0;
    public int repeaterLevel = 0;
    public int micron = 0;
    public int leakRate = 0;

    /**
     * Copies only the identity and status fields; the readings stay 0.
     */
    public VACUUMData(SIKToolData toolData) {
        this.rssi = toolData.rssi;
        this.batteryLevel = toolData.batteryLevel;
        this.productCode = toolData.productCode;
        this.serialNumber = toolData.serialNumber;
        this.calibrationDate = toolData.calibrationDate;
        this.returnSupply = toolData.returnSupply;
    }

    public VACUUMData(int batteryLevel, String productCode, String S_Number, String calibrationDate, int microns, int leakRate)
    {
        this.batteryLevel = batteryLevel;
        this.productCode = productCode;
        this.serialNumber = S_Number;
        this.calibrationDate = calibrationDate;
        this.micron = microns;
        this.leakRate = leakRate;
    }

    public VACUUMData() {
        this.batteryLevel = 0;
        this.repeaterLevel = 0;
        this.micron = 0;
        this.leakRate = 0;
    }

    /**
     * Unknown keys return 0.
     */
    @Override
    public int getIntValue(String key) {
        if(key.equals("microns"))
            return this.micron;
        else if(key.equals("leakRate"))
            return this.leakRate;

        return 0;
    }

    @Override
    public void setValues(Map data)
    {
        // "microns", "leakRate" and "firmwareVersion" must each map to a Number; intValue drops
        // any fractional part of the first two.
        this.micron = ((Number)data.get("microns")).intValue();
        leakRate = ((Number)data.get("leakRate")).intValue();
        this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
    }

    public String getJSONData()
    {
        return "{\"microns\":" + micron
                + ",\"leakRate\":" + leakRate
                + ",\"productCode\":\"" + productCode
                + "\",\"calibrationDate\":\"" + calibrationDate
                + "\",\"serialNumber\":\"" + serialNumber
                + "\",\"returnSupply\":\"" + returnSupply
                + "\",\"batteryLevel\":" + batteryLevel
                + ",\"rssi\":" + rssi + "}";
        
    }
}
