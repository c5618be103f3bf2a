/*
 * Holds one set of device readings and identity strings as public fields. The long constructor
 * fills them all at once, while the no-argument constructor zeroes them, and getJSONData turns
 * them into one flat JSON object.
 */
package com.dallevan.decom.fp.FPD.DEV;

public class SMAN4Data {
	public int refrigerant;
	
	public int	idwbBattery,
	oddbBattery,
	batteryLevel,
	rssi;
	
	public String serialNumber,
	firmwareVersion,
	hardwareVersion,
	calibrationDate,
	referenceData;
	
	public float	t1a,
	t2a,
	p1a,
	p2a,
	oddb,
	asc,
	ash,
	vacuum,
	idwb,
	targetSH,
	vsat,
	lsat,
	leakRate;
	
	/**
	 * Arguments are positional and mostly share a type, so their order matters. refrigerant comes
	 * after refData, and idwbBattery and oddbBattery follow idwb instead of sitting with the other
	 * ints, so swapping two floats still compiles.
	 */
	public SMAN4Data(int battLevel, int RSSI, String serialNum, String firmware, String hardware,
			String calDate, String refData, int refrigerant, float t1a, float t2a, float p1a, float p2a,
			float oddb, float asc, float ash, float vacuum, float idwb, int idwbBattery,
			int oddbBattery, float targetSH, float vsat, float lsat, float leakRate) {
		this.refrigerant = refrigerant;
		this.idwbBattery = idwbBattery;
		this.oddbBattery = oddbBattery;
		batteryLevel = battLevel;
		rssi = RSSI;
		serialNumber = serialNum;
		firmwareVersion = firmware;
		hardwareVersion = hardware;
		calibrationDate = calDate;
		referenceData = refData;
		
		this.t1a = t1a;
		this.t2a = t2a;
		this.p1a = p1a;
		this.p2a = p2a;
		this.oddb = oddb;
		this.asc = asc;
		this.ash = ash;
		this.vacuum = vacuum;
		this.idwb = idwb;
		this.targetSH = targetSH;
		this.vsat = vsat;
		this.lsat = lsat;
		this.leakRate = leakRate;
	}
	
	/**
	 * Strings start empty rather than null, so getJSONData emits "" for them instead of "null".
	 */
	public SMAN4Data() {
		refrigerant = 0;

		idwbBattery = 0;
		oddbBattery = 0;
		batteryLevel = 0;
		rssi = 0;
		serialNumber = "";
		firmwareVersion = "";
		hardwareVersion = "";
		calibrationDate = "";
		referenceData = "";
		
		t1a = 0;
		t2a = 0;
		p1a = 0;
		p2a = 0;
		oddb = 0;
		asc = 0;
		ash = 0;
		vacuum = 0;
		idwb = 0;
		targetSH = 0;
		vsat = 0;
		lsat = 0;
		leakRate = 0;

	}
	
	/**
	 * Several JSON keys differ from the field names: p1a, p2a, t1a, t2a, refrigerant, oddb and
	 * idwb appear as slp, llp, slt, llt, rti, odb and idb. Floats use Java's default conversion,
	 * so 1.5f prints as 1.5.
	 */
	public String getJSONData() {
		return "{\"slp\":" + p1a + 
				",\"llp\":" + p2a + 
				",\"slt\":" + t1a + 
				",\"llt\":" + t2a + 
				",\"rti\":" + refrigerant + 
				",\"odb\":" + oddb + 
				",\"asc\":" + asc + 
				",\"ash\":" + ash + 
				",\"vacuum\":" + vacuum + 
				",\"idb\":" + idwb +
				",\"idwbBattery\":" + idwbBattery + 
				",\"oddbBattery\":" + oddbBattery + 
				",\"serialNumber\":\"" + serialNumber + 
				"\",\"firmwareVersion\":\"" + firmwareVersion +
				"\",\"hardwareVersion\":\"" + hardwareVersion +
				"\",\"calibrationDate\":\"" + calibrationDate +
				"\",\"referenceData\":\"" + referenceData +
				"\",\"targetSH\":" + targetSH +
				",\"vsat\":" + vsat +
				",\"lsat\":" + lsat +
				",\"leakRate\":" + leakRate +
				",\"rssi\":" + rssi +
				",\"batteryLevel\":" + batteryLevel +
				"}";
	}
}
