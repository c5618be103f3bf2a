/*
 * Stores a clamp meter's state on top of the shared SIKToolData header. It holds two measurement
 * channels, a and b, each with a value, decimal places, a parameter code and a unit, plus a status
 * byte and a calibration offset. Channel values can be read or written by string key for mock
 * data. getJSONData serializes the channels and header together.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class CLAMPMETERData extends SIKToolData {
	public int aUnit;
	public int bUnit;
	public float openValue = -3000;
	public float calibrationOffset = 0;
	private float negativeOverload = -32767;
	private float positiveOverload = 32768;
	public byte dataStatus;
	public float aData;
	public int aDecimalPlaces;
	public int aParameterCode;
	public float bData;
	public int bDecimalPlaces;
	public int bParameterCode;
	
	/**
	 * Copies only base header fields; all channel readings keep their defaults until updated.
	 */
	public CLAMPMETERData(SIKToolData superData) {
		// isHearted and versionAvailable are not copied here.
		this.rssi = superData.rssi;
		this.batteryLevel = superData.batteryLevel;
		this.productCode = superData.productCode;
		this.serialNumber = superData.serialNumber;
		this.calibrationDate = superData.calibrationDate;
		this.returnSupply = superData.returnSupply;
		this.apo = superData.apo;
		this.firmwareVersion = superData.firmwareVersion;
	}
	
	/**
	 * rssi, returnSupply and both units are not set by this constructor.
	 */
	public CLAMPMETERData(int batteryLevel, boolean APO, String code, String serialNumber, String calibrationDate, float fw, byte dataStatus, float aData, 
			int aDec, int aParameter, float bData, int bDec, int bParameter) {
		this.batteryLevel = batteryLevel;
		this.productCode = code;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.apo = APO;
		this.firmwareVersion = fw;
		this.dataStatus = dataStatus;
		this.aData = aData;
		this.aDecimalPlaces = aDec;
		this.aParameterCode = aParameter;
		this.bData = bData;
		this.bDecimalPlaces = bDec;
		this.bParameterCode = bParameter;
	}
	
	@Override
	public float getFloatValue(String key) {
		// Keys are case-sensitive; any other key yields 0, and a null key throws
		// NullPointerException.
		if (key.equals("aData")) {
			return this.aData;
		}  else if (key.equals("bData")) {
			return this.bData;
		}
		return 0;
	}
	
	@Override
	public int getIntValue(String key) {
		if (key.equals("aDecimalPlaces")) {
			return this.aDecimalPlaces;
		} else if (key.equals("bDecimalPlaces")) {
			return this.bDecimalPlaces;
		} else if (key.equals("aParameterCode")) {
			return this.aParameterCode;
		} else if (key.equals("bParameterCode")) {
			return this.bParameterCode;
		}
		return 0;
	}
	
	@Override
	public void setValues(Map map) {
		// Each of the six keys must map to a Number. A missing key throws NullPointerException and
		// another value type throws ClassCastException, and either way the fields assigned before
		// it have already changed. Units and status are never touched here.
		this.aData = ((Number)map.get("aData")).floatValue();
		this.bData = ((Number)map.get("bData")).floatValue();
		this.aDecimalPlaces = ((Number)map.get("aDecimalPlaces")).intValue();
		this.bDecimalPlaces = ((Number)map.get("bDecimalPlaces")).intValue();
		this.aParameterCode = ((Number)map.get("aParameterCode")).intValue();
		this.bParameterCode = ((Number)map.get("bParameterCode")).intValue();
	}
	
	public CLAMPMETERData() {
	}
	
	public String getJSONData() {
		// Null strings print as the text null inside quotes and apo prints true or false.
		// dataStatus prints as a signed number, so byte 0xFF becomes -1, and units,
		// calibrationOffset and returnSupply are left out.
		return "{\"aData\":" + this.aData + 
				",\"aDecimalPlaces\":" + this.aDecimalPlaces +
				",\"aParameterCode\":" + this.aParameterCode +
				",\"bData\":" + this.bData +
				",\"bDecimalPlaces\":" + this.bDecimalPlaces + 
				",\"bParameterCode\":" + this.bParameterCode +
				",\"dataStatus\":" + this.dataStatus +
				",\"apo\":" + this.apo +
				",\"productCode\":\"" + this.productCode +
				"\",\"calibrationDate\":\"" + this.calibrationDate +
				"\",\"serialNumber\":\"" + this.serialNumber +
				"\",\"batteryLevel\":" + this.batteryLevel +
				",\"rssi\":" + this.rssi +
				",\"firmwareVersion\":" + this.firmwareVersion + 
				"}";
	}
}
