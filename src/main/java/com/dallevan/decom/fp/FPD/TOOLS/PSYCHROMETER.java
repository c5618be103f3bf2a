/*
 * Wraps one psychrometer's readings as a SIKTool and keeps them in a PSYCHROMETERData object that
 * every getter and setter reads or writes through. A tool is built in one of three ways: as an
 * empty placeholder, as a placeholder with a given serial number, the fixed product code "BH" and
 * a list index, or from a device response. updateData refreshes the readings, either from a mock
 * package's named values or from fixed byte offsets of a BLE body, and then stamps lastUpdated.
 * Readings leave the class through getValueFormMeasurement or as the JSON text built by the data
 * object.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Date;

/*
 * Complete describe Psychrometer tool
 */
public class PSYCHROMETER implements SIKTool {

    /**
     * Holds every reading and identity field. setData replaces it as a whole, so later getters see
     * the new object.
     */
    protected PSYCHROMETERData data;
    /**
     * Epoch milliseconds of the last updateData call, or whatever setTimeLastUpdated stored. It
     * stays 0 on placeholder tools until one of those runs.
     */
    protected long lastUpdated;
    protected boolean isOTA = false;
    /**
     * List position supplied by the caller or the response. The no-argument constructor leaves it
     * at 0.
     */
    protected int index;

    //*****************************//
    //***** CONSTRUCTION TOOL *****//
    //*****************************//
    /*
     * For offline dummy tool.
     */
    public PSYCHROMETER() {
        super();
        this.data = new PSYCHROMETERData();
    }

    /*
     * For offline but can add directly to tools list..
     */
    public PSYCHROMETER(String tool, int index) {
        // The string is stored as the serial number without any parsing.
        this.data = new PSYCHROMETERData();
        this.data.serialNumber = tool;
        this.data.productCode = "BH";
        this.index = index;
    }

    /*
     * For onine tool.
     */
    public PSYCHROMETER(SIKResponse response) throws InvalidBLEPackageException {
        // The shared fields (rssi, battery, product code, serial, calibration date, returnSupply,
        // firmware) are copied from response.data first, so updateData only has to fill the
        // readings. A long enough BLE body can then overwrite the firmware version.
        this.data = new PSYCHROMETERData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    //**************************//
    //***** GETTER SETTER  *****//
    //**************************//
    @Override
    public void setData(SIKToolData data) {
        // The cast throws ClassCastException if a data object of another type is passed.
        this.data = (PSYCHROMETERData) data;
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
    public boolean isEqualToTool(SIKTool compared) {
        // Two tools count as the same only when both serial number and product code match. Index
        // and readings are not compared.
        return this.data.serialNumber.equals(compared.getSerialNumber()) && this.data.productCode.equals(compared.getDeviceType());
    }

    @Override
    public String getJSONData() {
        return this.data.getJSONData();
    }

    @Override
    public float getValueFormMeasurement(String type) {
        // Each reading answers to an "r" key and an "s" key, and both return the same field. Any
        // other key falls through to 0.
        if (type.equals("rdb") || type.equals("sdb")) {
            return this.data.db;
        }
        if (type.equals("rwb") || type.equals("swb")) {
            return this.data.wb;
        }
        if (type.equals("rrh") || type.equals("srh")) {
            return this.data.humidity;    
        }
        if (type.equals("rEnthalpy") || type.equals("sEnthalpy")) {
            // Enthalpy is stored at ten times its value (setValues multiplies by 10), so it is
            // divided back here. A stored 253 reads out as 25.3.
            return this.data.enthalpy/10;    
        }
        if (type.equals("rdp") || type.equals("sdp")) {
            //return Dew Point
            return this.data.dp;    
        }
        return 0;
    }

    //**************************//
    //***** HANDLE METHOD  *****//
    //**************************//
    @Override
    public boolean updateData(SIKResponse response) throws InvalidBLEPackageException {
        if (response instanceof GetPackageData.MockPackage) {
            // Mock values are read by name through the data object's getFloatValue. That call
            // returns enthalpy at its stored, ten-times scale, so it is copied unchanged.
            this.data.db = response.data.getFloatValue("db");
            this.data.wb = response.data.getFloatValue("wb");
            this.data.humidity = response.data.getFloatValue("humidity");
            this.data.dp = response.data.getFloatValue("dp");
            this.data.enthalpy = response.data.getFloatValue("enthalpy");
        } else if (response instanceof GetPackageData.BLEPackage) {
            byte[] bodyPackage = response.getBody();
            // each value is read only if the body is long enough to hold it
            if (bodyPackage.length > 1) {
                // Each reading is a two-byte pair passed with the higher index first, e.g. bytes 1
                // and 0 for db. A short body leaves the fields it does not reach at their previous
                // values.
                this.data.db = ByteHelper.dongleBytesToFloat(bodyPackage[1], bodyPackage[0]);
            }
            if (bodyPackage.length > 3) {
                this.data.wb = ByteHelper.dongleBytesToFloat(bodyPackage[3], bodyPackage[2]);
            }
            if (bodyPackage.length > 5) {
                this.data.humidity = ByteHelper.dongleBytesToFloat(bodyPackage[5], bodyPackage[4]);
            }
            if (bodyPackage.length > 7) {
                this.data.dp = ByteHelper.dongleBytesToFloat(bodyPackage[7], bodyPackage[6]);
            }
            if (bodyPackage.length > 9) {
                this.data.enthalpy = ByteHelper.dongleBytesToFloat(bodyPackage[9], bodyPackage[8]);
            }
            if (bodyPackage.length > 10) {
                // Any nonzero byte 10 sets apo.
                this.data.apo = (bodyPackage[10] != 0);
            }
            if (bodyPackage.length > 12) {
                // The decoded pair is divided by 100, so a decoded 112 becomes 1.12. getJSONData
                // later compares this value with 1.012 to choose the overload limits.
                this.data.firmwareVersion = (ByteHelper.dongleBytesToFloat(bodyPackage[12], bodyPackage[11]) / 100.0f);
            }

        }
        // This and the timestamp run for every response type, including one that matches neither
        // branch. The method always returns true.
        this.data.returnSupply = response.data.returnSupply;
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
