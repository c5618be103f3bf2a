/*
 * Accessors shared by all tool types: battery, serial, type, JSON data.
 */
package com.dallevan.decom.fp.FPD;

import java.io.Serializable;

public interface Tool extends Serializable {

    int getBatteryLevel();

    String getSerialNumber();

    String getJSONData();

    String getDeviceType();
}
