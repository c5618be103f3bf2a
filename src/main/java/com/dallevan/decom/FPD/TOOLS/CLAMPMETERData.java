/*
 * Keeps two channels of readings, a and b, each with a float value, a decimal-place count and a
 * parameter code, together with the device fields inherited from SIKToolData, and renders them as
 * a JSON object string. Values arrive through the full constructor or through setValues from a map
 * of Numbers. The copy constructor takes only the shared device fields from another SIKToolData
 * and leaves the channels at their defaults. getFloatValue and getIntValue give keyed read access
 * to the channel fields, and getJSONData writes every channel value plus the device fields as
 * numbers, with no range checks.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class CLAMPMETERData extends SIKToolData {

	public float openValue = -3000.0f;
	public float calibrationOffset = 0.0f;
	private float nOL = -32767.0f;
	private float pOL = 32768.0f;
	
	public float aData;
	public int aDecimalPlaces;
	public int aUnit;
	public int aParameterCode;
	public float bData;
	public int bDecimalPlaces;
	public int bUnit;
	public int bParameterCode;
	public byte dataStatus;	
	
	public CLAMPMETERData()
	{
	}
	
	/**
	 * Fills the inherited device fields and the channel fields; rssi, returnSupply and both unit
	 * fields are not parameters, so they keep their defaults.
	 */
	public CLAMPMETERData(int BatteryLevel,
            boolean autoPowerOff,
            String productCode,
            String serialNumber,
            String calibrationDate,
            float FirmwareVersion,
			byte dataStatus,
            float aData,
            int aDecimalPlaces,
            int aParameterCode,
            float bData,
            int bDecimalPlaces,
            int bParameterCode)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
		
		this.dataStatus = dataStatus;
		this.aData = aData;
		this.aDecimalPlaces = aDecimalPlaces;
		this.aParameterCode = aParameterCode;
		this.bData = bData;
		this.bDecimalPlaces = bDecimalPlaces;
		this.bParameterCode = bParameterCode;
	}
	
	/**
	 * Copies only the inherited device fields, so every channel value stays 0 until setValues or a
	 * direct assignment fills it.
	 */
	public CLAMPMETERData(SIKToolData toolData){
		this.rssi = toolData.rssi;
		this.batteryLevel = toolData.batteryLevel;
		this.productCode = toolData.productCode;
		this.serialNumber = toolData.serialNumber;
		this.calibrationDate = toolData.calibrationDate;
		this.returnSupply = toolData.returnSupply;
		this.apo = toolData.apo;
		this.firmwareVersion = toolData.firmwareVersion;
	}
	
	@Override
	public float getFloatValue(String key)
	{
		// Keys match exactly and case-sensitively. Any other key, for example "adata", returns
		// 0.0f and cannot be told apart from a real zero reading. A null key throws
		// NullPointerException at equals.
		if(key.equals("aData"))
		{
			return this.aData;
		}
		if(key.equals("bData"))
		{
			return this.bData;
		}
		
		return 0.0f;
	}
	
	@Override
	public int getIntValue(String key)
	{
		// Uses the same lookup rule as getFloatValue: the unit fields have no key here, so "aUnit"
		// returns 0.
		if(key.equals("aDecimalPlaces"))
		{
			return this.aDecimalPlaces;
		}
		if(key.equals("bDecimalPlaces"))
		{
			return this.bDecimalPlaces;
		}
		if(key.equals("aParameterCode"))
		{
			return this.aParameterCode;
		}
		if(key.equals("bParameterCode"))
		{
			return this.bParameterCode;
		}
		
		return 0;
	}
	
	@Override
	public void setValues(Map data)
	{
		// Each of the six keys must map to a Number. A missing key throws NullPointerException and
		// a String value throws ClassCastException, and any fields assigned before the failing
		// line stay changed. dataStatus is not read here, so it keeps its earlier value.
		this.aData = ((Number)data.get("aData")).floatValue();
		this.bData = ((Number)data.get("bData")).floatValue();
		this.aDecimalPlaces = ((Number)data.get("aDecimalPlaces")).intValue();
		this.bDecimalPlaces = ((Number)data.get("bDecimalPlaces")).intValue();
		this.aParameterCode = ((Number)data.get("aParameterCode")).intValue();
		this.bParameterCode = ((Number)data.get("bParameterCode")).intValue();
		
	}
	
	public String getJSONData()
	{
		// Numbers are appended with Java's default text form, so aData 12.5f gives "aData":12.5.
		// String fields are wrapped in quotes as they are, so a null productCode appears as "null"
		// in quotes.
		String data = "{";
		data = data + "\"aData\":" + this.aData;
		data = data + ",\"aDecimalPlaces\":" + this.aDecimalPlaces;
		data = data + ",\"aParameterCode\":" + this.aParameterCode;
		data = data + ",\"bData\":" + this.bData;
		data = data + ",\"bDecimalPlaces\":" + this.bDecimalPlaces;
		data = data + ",\"bParameterCode\":" + this.bParameterCode;
		data = data + ",\"dataStatus\":" + this.dataStatus;
		
		data = data + ",\"apo\":" + this.apo;
		data = data + ",\"productCode\":\"" + this.productCode + "\"";
		data = data + ",\"calibrationDate\":\"" + this.calibrationDate + "\"";		
		data = data + ",\"serialNumber\":\"" + this.serialNumber + "\"";
		data = data + ",\"batteryLevel\":" + this.batteryLevel;
		data = data + ",\"rssi\":" + this.rssi;
		data = data + ",\"firmwareVersion\":" + this.firmwareVersion;
		data = data + "}";

		return data;
	}
}
