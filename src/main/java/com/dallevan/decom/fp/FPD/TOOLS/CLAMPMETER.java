/*
 * Wraps a two-channel meter's CLAMPMETERData behind the SIKTool interface and keeps its list
 * index, an OTA flag and the last update time alongside it. A tool is built empty, from a
 * serial-number string, or from a response, where the base fields are copied and updateData then
 * decodes the readings. Later calls to updateData refresh the readings from a mock package, read
 * by key, or from a BLE package, read by byte offset. Most other members read or write fields of
 * the shared data object, which setData can replace entirely.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLAMPMETER implements SIKTool {

	protected CLAMPMETERData data;
	protected int index;
	protected boolean isOTA = false;
	protected long lastUpdated;
	
	public CLAMPMETER() {
		this.data = new CLAMPMETERData();
	}
	
	// parses "<digits>[|]<two-letter product code>", falling back to product code "CA"
	public CLAMPMETER(String SN, int index) {
		this.data = new CLAMPMETERData();
		try {
			// matches() must cover the whole string: digits, an optional pipe, then exactly two
			// capital letters. So "123|CA" and "123CA" give serial 123, while "123" or "123ca"
			// fail and keep the full string as the serial. A null SN throws inside the try and
			// leaves the serial null.
			Pattern pattern = Pattern.compile("([0-9]+)(\\|?)([A-Z]{2}?)");
			Matcher matcher = pattern.matcher(SN);
			if (matcher.matches()) {
				this.data.serialNumber = matcher.group(1);
				this.data.productCode = matcher.group(3);
			} else {
				throw new Exception("can't parse serial number");
			}
		} catch(Exception ex) {
			this.data.serialNumber = SN;
			this.data.productCode = "CA";
		}
		this.index = index;
	}
	
	public CLAMPMETER(SIKResponse res) throws InvalidBLEPackageException {
		// data must exist before updateData runs, because updateData writes readings into it; the
		// response's data supplies only the header fields.
		this.data = new CLAMPMETERData(res.data);
		this.updateData(res);
		this.index = res.getIndex();
	}
	
	@Override
	public void setData(SIKToolData data) {
		// Any SIKToolData that is not a CLAMPMETERData throws ClassCastException here.
		this.data = (CLAMPMETERData)data;
	}
	
	public void setCalibrationOffset(float offset) {
		data.calibrationOffset = offset;
	}
	
	public float getCalibrationOffset() {
		return data.calibrationOffset;
	}
	
	@Override
	public boolean getIsHearted() {
		return data.isHearted;
	}
	
	@Override
	public void setIsHearted(boolean isHearted) {
		this.data.isHearted = isHearted;
	}
	
	@Override
	public String getVersionAvailable() {
		return data.versionAvailable;
	}
	
	@Override
	public void setVersionAvailable(String version) {
		data.versionAvailable = version;
	}
	
	@Override
	public String getJSONData() {
		return this.data.getJSONData();
	}
	
	@Override
	public boolean isEqualToTool(SIKTool otherTool) {
		// Needs this tool's serial number and product code to be non-null, otherwise it throws
		// NullPointerException.
		return this.data.serialNumber.equals(otherTool.getSerialNumber()) && this.data.productCode.equals(otherTool.getDeviceType());
	}
	
	@Override
	public boolean updateData(SIKResponse res) throws InvalidBLEPackageException {
		if (res instanceof GetPackageData.MockPackage) {
			//mock tool!!
			this.data.aData = res.data.getFloatValue("aData");
			this.data.bData = res.data.getFloatValue("bData");
			this.data.aParameterCode = res.data.getIntValue("aParameterCode");
			this.data.bParameterCode = res.data.getIntValue("bParameterCode");
			this.data.aDecimalPlaces = res.data.getIntValue("aDecimalPlaces");
			this.data.bDecimalPlaces = res.data.getIntValue("bDecimalPlaces");
		} else if (res instanceof GetPackageData.BLEPackage) {
			// Needs at least 16 body bytes. Each byte pair goes to dongleBytesToFloat with the
			// higher index first, bytes 11 to 13 are not read, and firmware is the pair at 14 and
			// 15 divided by 100.
			byte[] body = res.getBody();
			this.data.aData = ByteHelper.dongleBytesToFloat(body[1], body[0]);
			this.data.aDecimalPlaces = ByteHelper.unsignedByteToInt(body[2]);
			this.data.aParameterCode = ByteHelper.unsignedByteToInt(body[3]);
			this.data.aUnit = ByteHelper.unsignedByteToInt(body[4]);
			this.data.dataStatus = body[5];
			this.data.bData = ByteHelper.dongleBytesToFloat(body[7],body[6]);
			this.data.bDecimalPlaces = ByteHelper.unsignedByteToInt(body[8]);
			this.data.bParameterCode = ByteHelper.unsignedByteToInt(body[9]);
			this.data.bUnit = ByteHelper.unsignedByteToInt(body[10]);
			this.data.firmwareVersion = (float)(ByteHelper.dongleBytesToFloat(body[15], body[14]) / 100);
		}
		// Set for every response type, even one that matches neither branch, and the method
		// returns true either way.
		this.lastUpdated = new Date().getTime();
		return true;
	}
	
	@Override
	public int getBatteryLevel() {
		return this.data.batteryLevel;
	}
	
	@Override
	public String getDeviceType() {
		return this.data.productCode;
	}
	
	@Override
	public String getSerialNumber() {
		return this.data.serialNumber;
	}
	
	@Override
	public boolean getReturnSupply() {
		return this.data.returnSupply;
	}
	
	@Override
	public float getFirmwareVersion() {
		return this.data.firmwareVersion;
	}
	
	@Override
	public int getIndex() {
		return this.index;
	}

	@Override
	public boolean getOTAMode() {
		return this.isOTA;
	}

	@Override
	public long getTimeLastUpdated() {
		return this.lastUpdated;
	}

	@Override
	public float getValueFormMeasurement(String key) {
		return 0;
	}

	@Override
	public void setOTAMode(boolean bool) {
		this.isOTA = bool;
	}

	@Override
	public void setTimeLastUpdated(long time) {
		this.lastUpdated = time;
	}

}
