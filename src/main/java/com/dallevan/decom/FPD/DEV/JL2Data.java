/*
 * Serializable holder for the values read from a JL2 device. Fields default to empty strings and
 * zero, so an instance built with the no-argument constructor produces JSON with no nulls.
 */
package com.dallevan.decom.FPD.DEV;

import java.io.Serializable;

public class JL2Data implements Serializable {
    public String bootVersion = "";
    public String mainVersion = "";
    public String serialNumber = "";
    public String calibrationDate = "";
    public String referenceData = "";
    public float batteryLevel = 0;

    public JL2Data() {}

    public JL2Data(
        String bootVersion,
        String mainVersion,
        String serialNumber,
        String calibrationDate,
        String referenceData,
        float batteryLevel
    ) {
        this.bootVersion = bootVersion;
        this.mainVersion = mainVersion;
        this.serialNumber = serialNumber;
        this.calibrationDate = calibrationDate;
        this.referenceData = referenceData;
        this.batteryLevel = batteryLevel;
    }

    /**
     * Builds JSON by string concatenation, and string values are placed between quotes as they
     * are. A null field prints as "null" inside quotes. batteryLevel prints through
     * Float.toString, so 32 appears as 32.0.
     */
    public String getJSONData() {
        return
            "{" +
                "\"serialNumber\":\"" + this.serialNumber + "\"," +
                "\"calibrationDate\":\"" + this.calibrationDate + "\"," +
                "\"referenceData\":\"" + this.referenceData + "\"," +
                "\"bootVersion\":\"" + this.bootVersion + "\"," +
                "\"mainVersion\":\"" + this.mainVersion + "\"," +
                "\"batteryLevel\":" + this.batteryLevel +
            "}";
    }
}
