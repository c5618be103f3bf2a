/*
 * Holds db, wb, humidity, dp and enthalpy readings with the shared device fields, filled from a
 * map by setValues and rendered as JSON by getJSONData. The out-of-range limits are not fixed:
 * setTemperatureRanges picks them from firmwareVersion. getJSONData calls it first, so the limits
 * match the version held when the JSON is made. db, wb and dp are checked against those limits,
 * while humidity and enthalpy are always written as numbers.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class PSYCHROMETERData extends SIKToolData {
	
	/**
	 * Versions below this value get the narrower range in setTemperatureRanges.
	 */
	private static float FIRMWARE_VERSION_12 = 1.012f;
	
	public float db = 0.0f;
	public float wb = 0.0f;
	public float humidity = 0.0f;
	public float dp = 0.0f;
	public float enthalpy = 0.0f;
	public int repeaterLevel = 0;
	
	/**
	 * Both stay 0 until setTemperatureRanges runs. A comparison made before then would treat every
	 * negative value as below the limit and every positive one as above it.
	 */
	private float nOL;
	private float pOL;
	
	public PSYCHROMETERData()
	{
	}
	
	public PSYCHROMETERData(int BatteryLevel,
						boolean returnSupply,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				float db,
		   				float wb,
		   				float humidity,
		   				float dp,
		   				float enthalpy,
		   				boolean autoPowerOff,
						float FirmwareVersion)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.returnSupply = returnSupply;
		this.db = db;
		this.wb = wb;
		this.humidity = humidity;
		this.dp = dp;
		this.enthalpy = enthalpy;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
	}
	
	public PSYCHROMETERData(SIKToolData toolData){
		this.rssi = toolData.rssi;
		this.batteryLevel = toolData.batteryLevel;
		this.productCode = toolData.productCode;
		this.serialNumber = toolData.serialNumber;
		this.calibrationDate = toolData.calibrationDate;
		this.returnSupply = toolData.returnSupply;
		this.firmwareVersion = toolData.firmwareVersion;
	}
	
	public void setTemperatureRanges(){
		// With firmwareVersion 1.011 the range is -4 to 140, so db 150 is written as "+OL". With
		// 1.012 or above the range is -40 to 250, and the same 150 is written as 150.0.
		if(this.firmwareVersion < FIRMWARE_VERSION_12){
			this.nOL = -4.0f;
			this.pOL = 140.0f;
		}else{
			this.nOL = -40.0f;
			this.pOL = 250.0f;
		}
	}

	@Override
	public float getFloatValue(String key)
	{
		if(key.equals("db"))
		{
			return this.db;
		}
		if(key.equals("wb"))
		{
			return this.wb;
		}
		if(key.equals("humidity"))
		{
			return this.humidity;
		}
		if(key.equals("dp"))
		{
			return this.dp;
		}
		if(key.equals("enthalpy"))
		{
			return this.enthalpy;
		}
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		this.db = ((Number)data.get("db")).floatValue();
		this.wb = ((Number)data.get("wb")).floatValue();
		this.dp = ((Number)data.get("dp")).floatValue();
		this.humidity = ((Number)data.get("humidity")).floatValue();
		// Enthalpy is stored multiplied by 10 and divided back in getJSONData, so
		// getFloatValue("enthalpy") returns the scaled figure: 3.2 in the map reads back as about
		// 32.
		this.enthalpy = ((Number)data.get("enthalpy")).floatValue() * 10.0f;
		// The firmwareVersion read here decides the limits the next time getJSONData runs.
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
	}
	
	public String getJSONData()
	{
		// Must come before the comparisons below, because nOL and pOL hold 0 until it sets them.
		setTemperatureRanges();
		String data = "{";
		
		if(this.db < nOL)
		{
			data = data + "\"db\":" + "\"-OL\"";
		}
		else if(this.db > pOL)
		{
			data = data + "\"db\":" + "\"+OL\"";
		}
		else
		{
			data = data + "\"db\":" + this.db;
		}
		if(this.wb < nOL)
		{
			data = data + ",\"wb\":" + "\"-OL\"";
		}
		else if(this.wb > pOL)
		{
			data = data + ",\"wb\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"wb\":" + this.wb;
		}
		// humidity has no range check and is written as a number even when extreme.
		data = data + ",\"humidity\":" + this.humidity;
		if(this.dp < nOL)
		{
			data = data + ",\"dp\":" + "\"-OL\"";
		}
		else if(this.dp > pOL)
		{
			data = data + ",\"dp\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"dp\":" + this.dp;
		}
		data = data + ",\"enthalpy\":" + this.enthalpy/10;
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
