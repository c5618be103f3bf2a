package com.dallevan.decom.fp.FPD;

import java.io.Serializable;

/**
 * A tool refreshed from parsed SIKResponse packets through updateData, which may throw
 * InvalidBLEPackageException.
 */
public interface SIKTool extends Tool, Serializable {
    int getIndex();

    String getVersionAvailable();

    void setVersionAvailable(String version);

    float getFirmwareVersion();

    /**
     * Returns the time the tool's data was last updated.
     * @return long
     */
    long getTimeLastUpdated();

    /**
     * sets time the tool's data was last updated.
     *
     * @param now long
     */
    void setTimeLastUpdated(long now);

    boolean getIsHearted();

    void setIsHearted(boolean isHearted);

    void setData(SIKToolData data);

    boolean updateData(SIKResponse sikResponse) throws InvalidBLEPackageException;

    String getJSONData();

    boolean isEqualToTool(SIKTool incoming);

    boolean getOTAMode();

    void setOTAMode(boolean OTAMode);

    float getValueFormMeasurement(String measurement);

    boolean getReturnSupply();
}
