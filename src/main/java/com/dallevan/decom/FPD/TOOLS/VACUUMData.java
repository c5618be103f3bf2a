/*
 * Holds two integer readings, microns and leak rate, with the shared device fields; setValues
 * fills them from a map and getJSONData renders them as a JSON object string.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class VACUUMData extends SIKToolData {

	/**
	 * This field hides the inherited batteryLevel of the same name. Code in this class, including
	 * getJSONData, uses this one, while code that reads the field through a SIKToolData reference
	 * gets the inherited one, which these constructors do not set.
	 */
	public int batteryLevel = 0;
	public int repeaterLevel = 0;
	public int micron = 0;
	public int leakRate = 0;
	
	public VACUUMData()
	{
	}
	
	public VACUUMData(int BatteryLevel,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				int micron,
		   				int leakRate
		   				)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.micron = micron;
		this.leakRate = leakRate;
	}

	/**
	 * Copies device fields only; micron and leakRate stay 0.
	 */
	public VACUUMData(SIKToolData toolData){
		this.rssi = toolData.rssi;
		this.batteryLevel = toolData.batteryLevel;
		this.productCode = toolData.productCode;
		this.serialNumber = toolData.serialNumber;
		this.calibrationDate = toolData.calibrationDate;
		this.returnSupply = toolData.returnSupply;
	}
	
	@Override
	public int getIntValue(String key)
	{
		// The key "microns" reads the field micron.
		if(key.equals("microns"))
		{
			return this.micron;
		}
		if(key.equals("leakRate"))
		{
			return this.leakRate;
		}
		
		return 0;
	}
	
	@Override
	public void setValues(Map data)
	{
		// intValue drops the fraction, so 512.7 becomes 512 and a leakRate of 0.9 becomes 0.
		this.micron = ((Number)data.get("microns")).intValue();
		this.leakRate = ((Number)data.get("leakRate")).intValue();
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
	}
	
	public String getJSONData()
	{
		String data = "{";
		// Both integers are written without a decimal point and with no range check; there are no
		// apo or firmwareVersion keys.
		data = data + "\"microns\":" + this.micron;
		data = data + ",\"leakRate\":" + this.leakRate;

		data = data + ",\"productCode\":\"" + this.productCode + "\"";
		data = data + ",\"calibrationDate\":\"" + this.calibrationDate + "\"";		
		data = data + ",\"serialNumber\":\"" + this.serialNumber + "\"";
		data = data + ",\"returnSupply\":\"" + this.returnSupply + "\"";
		data = data + ",\"batteryLevel\":" + this.batteryLevel;
		data = data + ",\"rssi\":" + this.rssi;

		data = data + "}";

		return data;
	}
}
