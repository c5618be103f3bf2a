/*
 * Wraps a weighing scale as a SIKTool whose state sits in a SCALEData object shared by all getters
 * and setters. The serial-number constructor tries to split a string such as "12345|CL" into a
 * serial and a product code. If that fails, it keeps the whole string as the serial with the
 * product code "BO". updateData takes the raw weight from a mock package's data, or from the first
 * three bytes of a BLE body plus firmware from the next two, and then stamps lastUpdated. The
 * G_FACTOR correction and the overload check live in SCALEData, so the weight stored here is
 * uncorrected.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SCALE implements SIKTool {

    protected SCALEData data;
    protected long lastUpdated;
    protected boolean isOTA = false;
    protected int index;

    //*****************************//
    //***** CONSTRUCTION TOOL *****//
    //*****************************//
    /*
     * For offline dummy tool.
     */
    public SCALE() {
        super();
        this.data = new SCALEData();
    }

    /*
     * For offline but can add directly to tools list..
     */
    public SCALE(String serialNumber, int index) {
        this.data = new SCALEData();
        try {
            // The whole string must be digits, an optional "|", then exactly two capital letters.
            // "12345|CL" and "12345CL" both give serial "12345" and code "CL", while "12345" alone
            // does not match.
            Pattern snPattern = Pattern.compile("([0-9]+)(\\|?)([A-Z]{2}?)");
            Matcher snMatcher = snPattern.matcher(serialNumber);
            if (!snMatcher.matches()) {
                // Thrown only to reach the fallback below. A null serial number also lands there,
                // through the matcher's NullPointerException.
                throw new Exception("can't parse serial number");
            }
            this.data.serialNumber = snMatcher.group(1);
            this.data.productCode= snMatcher.group(3);
        } catch (Exception e) {
            // The unparsed input becomes the serial number.
            this.data.serialNumber = serialNumber;
            this.data.productCode = "BO";
        }
        this.index = index;
    }

    /*
     * For online tool.
     */
    public SCALE(SIKResponse response) throws InvalidBLEPackageException {
        // Shared fields are copied from response.data before updateData fills in the weight and
        // firmware.
        this.data = new SCALEData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    //**************************//
    //***** GETTER SETTER  *****//
    //**************************//
    @Override
    public void setData(SIKToolData data) {
        // The cast throws ClassCastException for any other data type.
        this.data = (SCALEData) data;
    }

    @Override
    public boolean getIsHearted() {
        return this.data.isHearted;
    }

    @Override
    public void setIsHearted(boolean isHearted) {
        this.data.isHearted = isHearted;
    }

    @Override
    public String getVersionAvailable() {
        return this.data.versionAvailable;
    }

    @Override
    public void setVersionAvailable(String version) {
        this.data.versionAvailable = version;
    }

    @Override
    public float getValueFormMeasurement(String type) {
        // "weight" is the only key. It returns the raw stored weight, without the G_FACTOR
        // correction that SCALEData.getFloatValue applies for "CL" scales.
        if (type.equals("weight")) {
            return this.data.weight;
        }
        return 0;
    }
    
    @Override
    public boolean isEqualToTool(SIKTool tool) {
        // Tools match only when both serial number and product code are equal.
        return this.data.serialNumber.equals(tool.getSerialNumber()) && this.data.productCode.equals(tool.getDeviceType());
    }
    
    @Override
    public String getJSONData() {
        return this.data.getJSONData();
    }

    //**************************//
    //***** HANDLE METHOD  *****//
    //**************************//
    @Override
    public boolean updateData(SIKResponse response) throws InvalidBLEPackageException {
        if (response instanceof GetPackageData.MockPackage) {
            // The raw weight, as on the BLE path: G_FACTOR is applied only when it is read out.
            this.data.weight = ((SCALEData) response.data).weight;
        } else if (response instanceof GetPackageData.BLEPackage) {
            byte[] bodyPackage = response.getBody();
            // each value is read only if the body is long enough to hold it
            if (bodyPackage.length > 2) {
                // Bytes 0 to 2 hold the weight (copyOfRange excludes its end index). A body of
                // three or four bytes updates the weight but leaves the firmware version
                // unchanged.
                this.data.weight = ByteHelper.dongleBytesArrToFloat(Arrays.copyOfRange(bodyPackage, 0, 3));
            }

            if (bodyPackage.length > 4) {
                // Bytes 4 and 3, higher index first, divided by 100, so a decoded 112 gives 1.12.
                this.data.firmwareVersion = (ByteHelper.dongleBytesToFloat(bodyPackage[4], bodyPackage[3]) / 100.0f);
            }
            // On the BLE path apo is copied from response.data.returnSupply. The mock path leaves
            // apo unchanged, and returnSupply itself is not touched here.
            this.data.apo = response.data.returnSupply;
        }
        // Stamped for every response type. The method always returns true.
        this.lastUpdated = (new Date()).getTime();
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
    public void setOTAMode(boolean otaMode) {
        this.isOTA = otaMode;
    }

    @Override
    public void setTimeLastUpdated(long timeLastUpdated) {
        this.lastUpdated = timeLastUpdated;
    }
}
