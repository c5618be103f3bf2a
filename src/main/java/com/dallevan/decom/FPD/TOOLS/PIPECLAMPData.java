/*
 * Holds one temperature reading and a calibration offset with the shared device fields, loaded
 * from a map by setValues and rendered as a JSON object string. getJSONData replaces the number
 * with text in three cases: the open value, values below -95 and values above 999.9.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class PIPECLAMPData extends SIKToolData {
	
	public float temp = 0.0f;
	/**
	 * getJSONData compares temp against this with exact float equality, so only a reading of
	 * exactly -3000.0 is written as "open".
	 */
	public float openValue = -3000.0f;
	public float calibrationOffset = 0.0f;
	public int repeaterLevel;
	
	private float nOL = -95.0f;
	private float pOL = 999.9f;
	
	public PIPECLAMPData() { }
	
	public PIPECLAMPData(int BatteryLevel,
						boolean returnSupply,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				float temperature,
		   				boolean autoPowerOff,
		   				float FirmwareVersion)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.returnSupply = returnSupply;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.temp = temperature;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
	}
	
	/**
	 * Copies device fields only; temp and calibrationOffset stay 0.
	 */
	public PIPECLAMPData(SIKToolData toolData){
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
		if(key.equals("temp"))
		{
			return this.temp;
		}
		
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		// temp and firmwareVersion must both map to Numbers, or the cast or unboxing throws before
		// the offset is read.
		this.temp = ((Number)data.get("temp")).floatValue();
		
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
		// calibrationOffset is optional and, when present, must be a String. Float.valueOf turns
		// "1.5" into 1.5f. A Number value throws ClassCastException and non-numeric text throws
		// NumberFormatException, after temp and firmwareVersion are already set.
		if(data.containsKey("calibrationOffset"))
		{
			this.calibrationOffset = Float.valueOf((String)data.get("calibrationOffset")); 
		}
	}
	
	public String getJSONData()
	{
		String data = "{";

		// The open check comes first because -3000 is also below nOL; checking -OL first would
		// turn an open reading into "-OL". Examples: -100 gives "-OL", 1000 gives "+OL", and 999.9
		// stays a number.
		if(this.temp == this.openValue){
			data = data + "\"temp\":" + "\"open\"";
		}
		else if(this.temp < nOL)
		{
			data = data + "\"temp\":" + "\"-OL\"";
		}
		else if(this.temp > pOL)
		{
			data = data + "\"temp\":" + "\"+OL\"";
		}
		else
		{
			data = data + "\"temp\":" + this.temp;
		}
		data = data + ",\"apo\":" + this.apo;
		data = data + ",\"productCode\":\"" + this.productCode + "\"";
		data = data + ",\"calibrationDate\":\"" + this.calibrationDate + "\"";		
		// The offset is written as a quoted string, for example "0.0", not as a JSON number.
		data = data + ",\"calibrationOffset\":\"" + this.calibrationOffset + "\""; 
		data = data + ",\"serialNumber\":\"" + this.serialNumber + "\"";
		data = data + ",\"returnSupply\":\"" + this.returnSupply + "\"";
		data = data + ",\"batteryLevel\":" + this.batteryLevel;
		data = data + ",\"rssi\":" + this.rssi;
		data = data + ",\"firmwareVersion\":" + this.firmwareVersion;		
		data = data + "}";

		return data;
	}
}
