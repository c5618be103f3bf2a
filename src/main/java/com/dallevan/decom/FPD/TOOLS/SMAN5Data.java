/*
 * Holds slp, llp, slt, llt, oddb, idwb, barometer, microns and leakRate readings and a refrigerant
 * code, with the shared device fields. It converts between a map, these fields and a JSON object
 * string. slt, llt and oddb may arrive as the text "-OL" or "+OL". setValues maps that text to a
 * number just outside the -95 to 999.9 range, and getJSONData maps such numbers back to the same
 * text. The other readings pass through without range checks.
 */
package com.dallevan.decom.FPD.TOOLS;

import com.dallevan.decom.FPD.SIKToolData;

import java.util.Map;

public class SMAN5Data extends SIKToolData {
	public float slp = 0.0f;
	public float llp = 0.0f;
	public float slt = 0.0f;
	public float llt = 0.0f;
	public float oddb = 0.0f;
	public float idwb = 0.0f;
	public float barometer;
	
	public int refrigerant = 0;
	/**
	 * These limits apply only to slt, llt and oddb, both when reading the map and when writing the
	 * JSON.
	 */
	private float nOL = -95.0f;
	private float pOL = 999.9f;

	//Vacuum values;
	public float microns;
	public float leakRate;

	public SMAN5Data()
	{
	}
	
	/**
	 * firmwareVersion, apo and barometer are not parameters, so they keep their defaults when this
	 * constructor is used.
	 */
	public SMAN5Data(int BatteryLevel,
						String productCode,
						String serialNumber,
						String calibrationDate,
		   				float slt,
		   				float slp,
		   				float llt,
		   				float llp,
		   				float oddb,
		   				float idwb,
		   				float microns,
		   				float leakRate,
		   				int refrigerant
		   				)
	{
		this.batteryLevel = BatteryLevel;
		this.productCode = productCode;
		this.serialNumber = serialNumber;
		this.calibrationDate = calibrationDate;
		this.slt = slt;
		this.slp = slp;
		this.llt = llt;
		this.llp = llp;
		this.oddb = oddb;
		this.idwb = idwb;
		this.microns = microns;
		this.leakRate = leakRate;
		this.refrigerant = refrigerant;
	}
	
	/**
	 * Copies device fields only; every reading and the refrigerant code stay 0.
	 */
	public SMAN5Data(SIKToolData toolData){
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
		// Only "refrigerant" is served here. getFloatValue has no refrigerant or barometer key, so
		// asking it for either gives 0.0f.
		if(key.equals("refrigerant"))
		{
			return this.refrigerant;
		}
		
		return 0;
	}

	@Override
	public float getFloatValue(String key)
	{
		if(key.equals("slt"))
		{
			return this.slt;
		}
		if(key.equals("slp"))
		{
			return this.slp;
		}
		if(key.equals("llt"))
		{
			return this.llt;
		}
		if(key.equals("llp"))
		{
			return this.llp;
		}
		if(key.equals("oddb"))
		{
			return this.oddb;
		}
		if(key.equals("idwb"))
		{
			return this.idwb;
		}
		if(key.equals("microns"))
		{
			return this.microns;
		}
		if(key.equals("leakRate"))
		{
			return this.leakRate;
		}
		
		return 0.0f;
	}
	
	@Override
	public void setValues(Map data)
	{
		// Each of these keys must be present and numeric (slt and llt may also be "-OL"/"+OL"). A
		// missing one throws NullPointerException partway through, leaving the earlier fields
		// already updated.
		this.slp = ((Number)data.get("slp")).floatValue();
		this.llp = ((Number)data.get("llp")).floatValue();
		// readTemperature accepts the OL text that a plain Number cast would reject with
		// ClassCastException.
		this.slt = readTemperature(data.get("slt"));
		this.llt = readTemperature(data.get("llt"));
		this.leakRate = ((Number)data.get("leakRate")).floatValue();
		this.microns = ((Number)data.get("microns")).floatValue();
		this.idwb = ((Number)data.get("idwb")).floatValue();
		this.barometer = ((Number)data.get("barometer")).floatValue();
		
		// oddb is read more leniently than slt and llt. A value that is neither a Number nor one
		// of the two strings, including a missing key, leaves oddb unchanged instead of throwing.
		Object outdoor = data.get("oddb");
		if(outdoor instanceof Number){
			this.oddb = ((Number)outdoor).floatValue();
		}else if("-OL".equals(outdoor)){
			this.oddb = this.nOL - 1;
		}else if("+OL".equals(outdoor)){
			this.oddb = this.pOL + 1;
		}
		
		// refrigerant is truncated to an int, so 4.0 becomes 4.
		this.refrigerant = ((Number)data.get("refrigerant")).intValue();
		this.firmwareVersion = ((Number)data.get("firmwareVersion")).floatValue();
	}

	/**
	 * Maps "-OL" to -96.0 and "+OL" to 1000.9; both lie outside the range, so getJSONData writes
	 * them back as the same text. Matching is case-sensitive, so "+ol" reaches the Number cast and
	 * throws ClassCastException, and null throws NullPointerException.
	 */
	private float readTemperature(Object value)
	{
		if("-OL".equals(value)) return this.nOL - 1;
		if("+OL".equals(value)) return this.pOL + 1;
		return ((Number)value).floatValue();
	}
	
	public String getJSONData()
	{
		String data = "{";

		data = data + "\"slp\":" + this.slp;
		data = data + ",\"llp\":" + this.llp;
		// The comparisons are strict, so -95.0 and 999.9 themselves are written as numbers.
		if(this.slt < nOL)
		{
			data = data + ",\"slt\":" + "\"-OL\"";
		}
		else if(this.slt > pOL)
		{
			data = data + ",\"slt\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"slt\":" + this.slt;
		}
		if(this.llt < nOL)
		{
			data = data + ",\"llt\":" + "\"-OL\"";
		}
		else if(this.llt > pOL)
		{
			data = data + ",\"llt\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"llt\":" + this.llt;
		}
		if(this.oddb < nOL)
		{
			data = data + ",\"oddb\":" + "\"-OL\"";
		}
		else if(this.oddb > pOL)
		{
			data = data + ",\"oddb\":" + "\"+OL\"";
		}
		else
		{
			data = data + ",\"oddb\":" + this.oddb;
		}
		// idwb, barometer, microns and leakRate are written as raw numbers with no limit check.
		data = data + ",\"idwb\":" + this.idwb;
		data = data + ",\"barometer\":" + this.barometer;
		data = data + ",\"refrigerant\":" + this.refrigerant;
		data = data + ",\"microns\":" + this.microns;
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
