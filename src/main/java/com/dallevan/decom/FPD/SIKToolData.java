/*
 * Serializable holder that SIKResponse fills field by field; its string fields start empty so hex
 * text can be appended. The map setter and typed getters here ignore their argument and return 0,
 * null or false.
 */
package com.dallevan.decom.FPD;

import java.util.Map;

public class SIKToolData implements java.io.Serializable {
    public float rssi;
    public String versionAvailable;

    public float firmwareVersion;

    public int index;
    public boolean returnSupply;
    public boolean apo;

    public boolean isHearted = false;
    public int batteryLevel = 0;

    public String productCode = "";
    public String serialNumber = "";
    public String calibrationDate = "";

    public void setValues(Map toolDataMap) {
    }

    public float getFloatValue(String propertyName) {
        return 0f;
    }

    public int getIntValue(String propertyName) {
        return 0;
    }

    public String getStringValue(String propertyName) {
        return null;
    }

    public boolean getBooleanValue(String propertyName) {
        return false;
    }
}
