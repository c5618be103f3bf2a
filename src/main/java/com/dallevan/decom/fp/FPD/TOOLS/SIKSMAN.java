/*
 * Wraps a SIKSMAN tool as a SIKTool and keeps its pressures, temperatures, microns, leak rate,
 * refrigerant and other readings in a SIKSMANData object shared by all getters and setters. A tool
 * is built as an empty placeholder, from a serial string split into serial and product code
 * (falling back to "BR"), or from a device response. updateData copies named values from a mock
 * package, or decodes a BLE body of at least 21 bytes at fixed offsets, but only while packet is
 * 0. The response constructor calls updateData before it reads the packet number, so that first
 * call sees packet 0.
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

/*
 * Complete describe SIKSMAN tool
 */
public class SIKSMAN implements SIKTool {

    protected SIKSMANData data;
    protected long lastUpdated;
    protected boolean isOTA = false;
    /**
     * packet is assigned only in the response constructor, after its updateData call. It gates the
     * BLE decoding on every later update.
     */
    protected int packet, index;

    //*****************************//
    //***** CONSTRUCTION TOOL *****//
    //*****************************//
    /*
     * For offline dummy tool.
     */
    public SIKSMAN() {
        super();
        this.data = new SIKSMANData();
    }

    /*
     * For offline but can add directly to tools list..
     */
    public SIKSMAN(String serialNumber, int index) {
        this.data = new SIKSMANData();
        try {
            // Accepts digits, an optional "|" and exactly two capital letters, e.g. "4567|AB"
            // gives serial "4567" and code "AB". Any other input, null included, falls back to the
            // whole string and "BR".
            Pattern snPattern = Pattern.compile("([0-9]+)(\\|?)([A-Z]{2}?)");
            Matcher snMatcher = snPattern.matcher(serialNumber);
            if (!snMatcher.matches()) {
                throw new Exception("can't parse serial number");
            }
            this.data.serialNumber = snMatcher.group(1);
            this.data.productCode = snMatcher.group(3);
        } catch (Exception exc) {
            this.data.serialNumber = serialNumber;
            this.data.productCode = "BR";
        }
        this.index = index;
    }

    /*
     * For onine tool.
     */
    public SIKSMAN(SIKResponse response) throws InvalidBLEPackageException {
        // Shared fields come from response.data first, so updateData only fills the readings.
        this.data = new SIKSMANData(response.data);
        this.updateData(response);

        // Read after updateData, so the constructor's own update runs with packet 0. Later
        // updateData calls use this stored value.
        this.packet = response.getPacket();
        this.index = response.getIndex();
    }

    //**************************//
    //***** GETTER SETTER  *****//
    //**************************//
    @Override
    public void setData(SIKToolData data) {
        // The cast throws ClassCastException for any other data type.
        this.data = (SIKSMANData) data;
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
    public String getJSONData() {
        return this.data.getJSONData();
    }

    @Override
    public float getValueFormMeasurement(String type) {
        // Each key returns one stored field, and unknown keys return 0. Refrigerant, barometer and
        // battery cannot be reached this way.
        if (type.equals("slt")) {
            return this.data.slt;
        } else if (type.equals("llt")) {
            return this.data.llt;
        } else if (type.equals("slp")) {
            return this.data.slp;    
        } else if (type.equals("llp")) {
            return this.data.llp;
        } else if (type.equals("microns")) {
            return this.data.microns;
        } else if (type.equals("oddb")) {
            return this.data.oddb;
        } else if (type.equals("idwb")) {
            return this.data.idwb;
        } else if (type.equals("leakRate")) {
            return this.data.leakRate;
        }
        return 0;
    }
    
    @Override
    public boolean isEqualToTool(SIKTool tool) {
        // Tools match only when both serial number and product code are equal.
        return this.data.serialNumber.equals(tool.getSerialNumber()) && this.data.productCode.equals(tool.getDeviceType());
    }
    //**************************//
    //***** HANDLE METHOD  *****//
    //**************************//
    @Override
    public boolean updateData(SIKResponse response) throws InvalidBLEPackageException {
        if (response instanceof GetPackageData.MockPackage) {
            // Mock values come by name and ignore packet. Refrigerant alone is read as an int
            // through getIntValue.
            this.data.slt = response.data.getFloatValue("slt");
            this.data.slp = response.data.getFloatValue("slp");
            this.data.llt = response.data.getFloatValue("llt");   
            this.data.llp = response.data.getFloatValue("llp");   
            this.data.oddb = response.data.getFloatValue("oddb");
            this.data.idwb = response.data.getFloatValue("idwb");   
            this.data.leakRate = response.data.getFloatValue("leakRate"); 
            this.data.microns = response.data.getFloatValue("microns");
            this.data.refrigerant = response.data.getIntValue("refrigerant");
        } else if (response instanceof GetPackageData.BLEPackage) {
            byte[] bodyPackage = response.getBody();
            // a measurement packet carries 21 bytes; shorter bodies are ignored
            if (packet == 0 && bodyPackage != null && bodyPackage.length > 20) {
                // Pairs are passed with the higher index first: bytes 0-1 hold slp, 2-3 llp, 4-5
                // slt and 6-7 llt. A null body or a nonzero packet leaves every field unchanged.
                this.data.slp = ByteHelper.dongleBytesToFloat(bodyPackage[1], bodyPackage[0]);
                this.data.llp = ByteHelper.dongleBytesToFloat(bodyPackage[3], bodyPackage[2]);
                this.data.slt = ByteHelper.dongleBytesToFloat(bodyPackage[5], bodyPackage[4]);
                this.data.llt = ByteHelper.dongleBytesToFloat(bodyPackage[7], bodyPackage[6]);
                // One unsigned byte in tenths, so 147 gives 14.7.
                this.data.barometer = ByteHelper.unsignedByteToInt(bodyPackage[8]) / 10.0f;
                // Bytes 9, 10 and 11 form microns, because copyOfRange excludes its end index.
                this.data.microns = ByteHelper.dongleBytesToInt(Arrays.copyOfRange(bodyPackage, 9, 12));
                // The decoded pair from bytes 13 and 12 is multiplied by ten, so a decoded 1.5
                // gives 15.
                this.data.leakRate = 10.0f * ByteHelper.dongleBytesToFloat(bodyPackage[13], bodyPackage[12]);
                this.data.oddb = ByteHelper.dongleBytesToFloat(bodyPackage[15], bodyPackage[14]);
                this.data.idwb = ByteHelper.dongleBytesToFloat(bodyPackage[17], bodyPackage[16]);

                // Byte 18 carries two values. The first element times 25 is the battery level (3
                // gives 75), and a nonzero second element sets apo.
                int[] batteryByte = ByteHelper.dongleByteToIntArray(bodyPackage[18]);
                this.data.batteryLevel = batteryByte[0] * 25;
                this.data.apo = (batteryByte[1] != 0);

                this.data.refrigerant = ByteHelper.unsignedByteToInt(bodyPackage[19]);
                // Firmware is one unsigned byte in hundredths, so 112 gives 1.12. The cast to
                // float before dividing keeps the fraction.
                this.data.firmwareVersion = (float) ByteHelper.unsignedByteToInt(bodyPackage[20]);
                this.data.firmwareVersion = this.data.firmwareVersion / 100.0f;
            }
        }
        // Stamped for every response type, even when nothing was decoded. The method always
        // returns true.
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

    private String readSerialNumber() {
        return "";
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
