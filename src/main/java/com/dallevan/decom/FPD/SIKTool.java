/*
 * Contract for tools read from broadcast packets: it adds firmware, update and OTA state,
 * per-property measurement lookup, and updateData, which takes a parsed SIKResponse and may reject
 * a bad packet.
 */
package com.dallevan.decom.FPD;

import java.io.Serializable;

public interface SIKTool extends Tool, Serializable {
    String getVersionAvailable();
    float getFirmwareVersion();
    long getTimeLastUpdated();
    int getIndex();
    boolean getIsHearted();
    boolean getOTAMode();
    boolean getReturnSupply();

    String getSerialNumber();
    String getDeviceType();

    int getBatteryLevel();

    float getValueFormMeasurement(String propertyName);

    void setData(SIKToolData data);
    void setIsHearted(boolean isHearted);
    void setOTAMode(boolean inOTAMode);
    void setVersionAvailable(String versionAvailable);
    void setTimeLastUpdated(long timeLastUpdated);

    String getJSONData();

    boolean updateData(SIKResponse response) throws InvalidBLEPackageException;
    boolean isEqualToTool(SIKTool tool);
}
