/*
 * Common contract for tools: JSON data, serial number, device type and battery level.
 */
package com.dallevan.decom.FPD;

import java.io.Serializable;

public interface Tool extends Serializable {
    String getJSONData();
    String getSerialNumber();
    String getDeviceType();
    int getBatteryLevel();
}
