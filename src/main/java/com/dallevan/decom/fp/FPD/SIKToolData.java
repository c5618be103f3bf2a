/*
 * Holds the values parsed for one tool.
 */
package com.dallevan.decom.fp.FPD;

import java.util.Map;

public class SIKToolData implements java.io.Serializable {
    public boolean returnSupply;
    public float firmwareVersion;
    public boolean isHearted;
    public int index;
    public boolean apo;
    public int dataSetNumber;
    public int batteryLevel;
    public String productCode;
    public String serialNumber;
    public String calibrationDate;
    public float rssi;
    public String versionAvailable;

    /**
     * Strings start empty rather than null because SIKResponse appends the serial number and
     * calibration date with +=; numeric fields start at zero.
     */
    public SIKToolData() {
        isHearted = false;
        this.batteryLevel = 0;
        this.productCode = "";
        this.serialNumber = "";
        this.calibrationDate = "";
    }

    public void setValues(Map nv) {}
    public int getIntValue(String key) {
        return 0;
    }
    public float getFloatValue(String key) {
        return 0.0F;
    }
    public boolean getBooleanValue(String key) {
        return false;
    }
    public String getStringValue(String key) {
        return null;
    }
}
