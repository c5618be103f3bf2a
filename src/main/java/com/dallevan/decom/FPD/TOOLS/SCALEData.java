/*
 * Holds one weight reading with the shared device fields, filled from a map by setValues and
 * rendered as a JSON object string. Weights at or above positiveOL are written as "+OL"; no lower
 * limit is checked.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class SCALEData extends SIKToolData {

	/**
	 * This field is static and not final, so one value is shared by every instance, and changing
	 * it alters the JSON of all of them.
	 */
	public static float positiveOL = 115000.0f;
	
	public float weight = 0.0f;
	
	public SCALEData()
	{
	}
	
	public SCALEData(int BatteryLevel,
						String productCode,
						String serialNumber,
						String calibrationDate,
						float weight,
		   				boolean autoPowerOff,
		   				float FirmwareVersion)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.weight = weight;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
	}
	
	/**
	 * Copies device fields only; weight stays 0.
	 */
	public SCALEData(SIKToolData toolData){
		this.rssi = toolData.rssi;
		this.batteryLevel = toolData.batteryLevel;
		this.productCode = toolData.productCode;
		this.serialNumber = toolData.serialNumber;
		this.calibrationDate = toolData.calibrationDate;
		this.returnSupply = toolData.returnSupply;
		this.firmwareVersion = toolData.firmwareVersion;
	}

	@Override
	public float getFloatValue(String key)
	{
		if(key.equals("weight"))
		{
			return this.weight;
		}
		
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		// Both keys must map to Numbers. A missing firmwareVersion throws NullPointerException
		// after weight is already set.
		this.weight = ((Number)data.get("weight")).floatValue();
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
	}
	
	public String getJSONData()
	{
		String data = "{";
		
		// The limit is inclusive: exactly 115000.0 is already "+OL", while 114999.0 is written as
		// a number.
		if(this.weight >= positiveOL)
		{
			data = data + "\"weight\":" + "\"+OL\"";
		}
		else
		{
			data = data + "\"weight\":" + this.weight;
		}
		data = data + ",\"apo\":" + this.apo;
		data = data + ",\"productCode\":\"" + this.productCode + "\"";
		data = data + ",\"calibrationDate\":\"" + this.calibrationDate + "\"";		
		data = data + ",\"serialNumber\":\"" + this.serialNumber + "\"";
		data = data + ",\"returnSupply\":\"" + this.returnSupply + "\"";
		data = data + ",\"batteryLevel\":" + this.batteryLevel;
		data = data + ",\"rssi\":" + this.rssi;
		data = data + ",\"firmwareVersion\":" + this.firmwareVersion;		
		data = data + "}";
		
		return data;
	}
}
