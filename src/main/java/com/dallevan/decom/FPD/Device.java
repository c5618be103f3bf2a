/*
 * Tool state that the loops poll: updateData applies a response and returns whether the data
 * changed, and the getters supply channel, type and JSON data.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.DEV.ProtocolVersions;

import java.io.Serializable;
import java.util.Map;

public interface Device extends Tool, Serializable {
	boolean updateData(Response response) throws InvalidResponseException;

	boolean updateValues(Map values);

	TimeChannel getTimeChannel();

	ProtocolVersions getProtocolVersion();

	int getStartIndex();

	String getJSONData();

	byte getProductCode();

	String getDeviceType();

	int getBatteryLevel();

	String getSerialNumber();
}
