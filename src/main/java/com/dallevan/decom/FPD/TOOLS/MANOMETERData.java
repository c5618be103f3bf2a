/*
 * Holds one pressure reading plus the shared SIKToolData device fields, fills it from a map in
 * setValues and writes it back as a JSON object string. Readings outside the range are stored as
 * numbers just past the ±60 limits, so that getJSONData turns them back into "+OL" or "-OL" text.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class MANOMETERData extends SIKToolData {
	
	public float pressure = 0;
	public int repeaterLevel = 0;
	private float pOL = 60.0f;
	private float nOL = -60.0f;
	
	public MANOMETERData()
	{
	}
	
	public MANOMETERData(int BatteryLevel,
						boolean returnSupply,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				float pressure,
		   				boolean autoPowerOff,
						float FirmwareVersion)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.pressure = pressure;
		this.returnSupply = returnSupply;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
	}
	
	/**
	 * Copies device fields only, so pressure stays 0 until setValues runs.
	 */
	public MANOMETERData(SIKToolData toolData){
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
		if(key.equals("pressure"))
		{
			return this.pressure;
		}
		
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		try{
			// A Number value is used as it is. A String value makes this cast throw
			// ClassCastException, which selects the overload branch. A null value throws
			// NullPointerException, which is not caught.
			this.pressure = ((Number)data.get("pressure")).floatValue();
		}catch(ClassCastException c)
		{
			// the tool reports "+OL"/"-OL" as text when out of range
			if("+OL".equalsIgnoreCase((String)data.get("pressure"))){
				// pOL + 1 is 61.0, just past the limit, so getJSONData writes "+OL". The match
				// ignores case, and any other text, not only "-OL", falls to nOL - 1, which is
				// -61.0.
				this.pressure = pOL + 1;
			}else{
				this.pressure = nOL - 1;
			}
		}
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue(); 
	}
	
	public String getJSONData()
	{
		String data = "{";
		
		// The comparisons are strict, so exactly 60.0 or -60.0 is written as a number, while 61.0
		// becomes "+OL" and -61.0 becomes "-OL".
		if(this.pressure > pOL)
		{
			data = data + "\"pressure\":" + "\"+OL\"";
		}
		else if(this.pressure < nOL)
		{
			data = data + "\"pressure\":" + "\"-OL\"";
		}
		else
		{
			data = data + "\"pressure\":" + this.pressure;
		}
		data = data + ",\"apo\":" + this.apo;
		data = data + ",\"productCode\":\"" + this.productCode + "\"";
		data = data + ",\"calibrationDate\":\"" + this.calibrationDate + "\"";		
		data = data + ",\"serialNumber\":\"" + this.serialNumber + "\"";
		// returnSupply is written as a quoted string, "true" or "false", while apo is a bare
		// boolean.
		data = data + ",\"returnSupply\":\"" + this.returnSupply + "\"";
		data = data + ",\"batteryLevel\":" + this.batteryLevel;
		data = data + ",\"rssi\":" + this.rssi;
		data = data + ",\"firmwareVersion\":" + this.firmwareVersion;		
		data = data + "}";
		
		return data;
	}
}
