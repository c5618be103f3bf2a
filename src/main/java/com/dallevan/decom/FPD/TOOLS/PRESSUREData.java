/*
 * Holds gauge pressure, barometer and two compensated pressures for a device, plus
 * dischargePressure, a copy of compensatedPsig, and renders them as a JSON object string.
 * setValues stores the barometer multiplied by 10 and getJSONData divides it back. So the map and
 * the JSON use the same scale, while the field and getFloatValue("barometer") hold ten times that
 * value. Only the compensated values are limited: above 800 they are written as "+OL".
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class PRESSUREData extends SIKToolData {

	public float pressure = 0.0f;
	public float barometer = 0.0f;
	public float compensatedPsia = 0.0f;
	public float compensatedPsig = 0.0f;
	public float dischargePressure = 0.0f;
	public int repeaterLevel = 0;
	
	/**
	 * This is a single upper limit, checked only against compensatedPsia and compensatedPsig; no
	 * lower limit is applied.
	 */
	private float pOL = 800.0f;
	
	public PRESSUREData()
	{
	}
	
	public PRESSUREData(int BatteryLevel,
						boolean returnSupply,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				float pressure,
		   				float barometer,
		   				float compensatedPsia,
		   				float compensatedPsig,
		   				boolean autoPowerOff,
						float FirmwareVersion)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.pressure = pressure;
		this.returnSupply = returnSupply;
		this.barometer = barometer;
		this.compensatedPsia = compensatedPsia;
		this.compensatedPsig = compensatedPsig;
		this.apo = autoPowerOff;
		this.firmwareVersion = FirmwareVersion;
	}
	
	/**
	 * Copies device fields only; every reading stays 0.
	 */
	public PRESSUREData(SIKToolData toolData){
		this.rssi = toolData.rssi;
		this.batteryLevel = toolData.batteryLevel;
		this.productCode = toolData.productCode;
		this.serialNumber = toolData.serialNumber;
		this.calibrationDate = toolData.calibrationDate;
		this.returnSupply = toolData.returnSupply;
		this.firmwareVersion = toolData.firmwareVersion;
	}

	@Override
	public float getFloatValue(String key){
		if(key.equals("pressure")){
			return this.pressure;
		} else if(key.equals("barometer")) {
			return this.barometer;
		} else if(key.equals("compensatedPsia")){
			return this.compensatedPsia;
		} else if(key.equals("compensatedPsig")) {
			return this.compensatedPsig;
		}  
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		this.pressure = ((Number)data.get("pressure")).floatValue();
		// For example, 29.9 in the map is stored as about 299 and written back as about 29.9;
		// float rounding can change the last digits.
		this.barometer = ((Number)data.get("barometer")).floatValue() * 10;
		this.compensatedPsia = ((Number)data.get("compensatedPsia")).floatValue();
		this.compensatedPsig = ((Number)data.get("compensatedPsig")).floatValue();
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
		// dischargePressure takes compensatedPsig only here, and the constructors leave it at 0.
		// getJSONData writes it without the 800 check, so a value of 850 appears as "+OL" for
		// compensatedPsig and as 850.0 for dischargePressure.
		this.dischargePressure = this.compensatedPsig;
	}
	
	public String getJSONData()
	{
		String data = "{";
		
		data = data + "\"pressure\":" + this.pressure;
		data = data + ",\"barometer\":" + this.barometer/10;
		
		// The comparison is strict, so exactly 800.0 is still written as a number.
		if(this.compensatedPsia > pOL)
		{
			data = data + ",\"compensatedPsia\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"compensatedPsia\":" + this.compensatedPsia;
		}
		
		if(this.compensatedPsig > pOL)
		{
			data = data + ",\"compensatedPsig\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"compensatedPsig\":" + this.compensatedPsig;
		}
		data = data + ",\"dischargePressure\":" + this.dischargePressure;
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
