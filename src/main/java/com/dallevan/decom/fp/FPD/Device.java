/*
 * Contract for a device on a time channel; DeviceDataLoop treats a true result from updateData as
 * the last response of a data sweep, and treats InvalidResponseException as an invalid reply.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.DEV.ProtocolVersions;

import java.io.Serializable;
import java.util.Map;

public interface Device extends Tool, Serializable {
    byte getProductCode();
    TimeChannel getTimeChannel();
    ProtocolVersions getProtocolVersion();
    int getStartIndex();
    boolean updateData(Response response) throws InvalidResponseException;
    boolean updateValues(Map defaultValues);
    int getBatteryLevel();
    String getDeviceType();
    String getSerialNumber();
    String getJSONData();
}
