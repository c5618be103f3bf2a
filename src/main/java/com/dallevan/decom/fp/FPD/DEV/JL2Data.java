/*
 * Holds one device's identity and status readings as public fields and renders them as a flat JSON
 * object. It implements Serializable, so instances can pass through Java serialization.
 */
package com.dallevan.decom.fp.FPD.DEV;

import java.io.Serializable;

public class JL2Data implements Serializable {
    
    public String bootVersion;
    public String mainVersion;
    public String serialNumber;
    public String calibrationDate;
    public String referenceData;
    public float batteryLevel;
    
    public JL2Data(
        String bootVersion,
        String mainVersion,
        String serialNumber,
        String calibrationDate,
        String referenceData,
        float batteryLevel)
    {
        this.bootVersion = bootVersion;
        this.mainVersion = mainVersion;
        this.serialNumber = serialNumber;
        this.calibrationDate = calibrationDate;
        this.referenceData = referenceData;
        this.batteryLevel = batteryLevel;
    }
    
    /**
     * Starts every string as empty and the battery at zero, so getJSONData prints "" rather than
     * null for any field that was never set.
     */
    public JL2Data()
    {
        bootVersion = "";
        mainVersion = "";
        serialNumber = "";
        calibrationDate = "";
        referenceData = "";
        batteryLevel = 0;
    }
    
    /**
     * Builds the text by plain concatenation in a fixed key order. batteryLevel is a float and
     * prints unquoted in Java's float form, so 75 appears as 75.0.
     */
    public String getJSONData()
    {
        return "{" +
            "\"serialNumber\":\"" + serialNumber + "\"," +
            "\"calibrationDate\":\"" + calibrationDate + "\"," +
            "\"referenceData\":\"" + referenceData + "\"," +
            "\"bootVersion\":\"" + bootVersion + "\"," +
            "\"mainVersion\":\"" + mainVersion + "\"," +
            "\"batteryLevel\":" + batteryLevel + "" +
            "}";
    }
}
