/*
 * Wraps a vacuum tool's record, a VACUUMData, behind the SIKTool interface and tracks its index,
 * OTA flag and last-update time. A tool is built either from a serial string and an index, or from
 * a response whose data seeds the record before updateData decodes the first reading. updateData
 * takes readings from mock packages by key, or decodes the raw byte body of BLE packages, then
 * stamps lastUpdated with the current time. getValueFormMeasurement and getJSONData both read from
 * that shared record.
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

public class VACUUM implements SIKTool
{
    protected VACUUMData data;
    protected int index;
    protected boolean isOTA = false;
    protected long lastUpdated;

    public VACUUM()
    {
        this.data = new VACUUMData();
    }

    /**
     * The serial must be digits, an optional "|" and exactly two capital letters: "12345|BV" or
     * "12345BV" gives serial 12345 and code BV. Anything else, such as "12345", keeps the whole
     * string as the serial with product code "BV".
     */
    public VACUUM(String S_Number, int index)
    {
        this.data = new VACUUMData();

        try {

            // split "<digits>|<two letters>" into serial number and product code
            Pattern p = Pattern.compile("([0-9]+)(\\|?)([A-Z]{2}?)");
            Matcher m = p.matcher(S_Number);

            if (m.matches()) {
                this.data.serialNumber = m.group(1);
                this.data.productCode = m.group(3);
            } else {
                throw new Exception("can't parse serial number");
            }

        } catch (Exception e) {
            this.data.serialNumber = S_Number;
            this.data.productCode = "BV";
        }

        this.index = index;
    }

    /**
     * If updateData throws InvalidBLEPackageException, no tool is built.
     */
    public VACUUM(SIKResponse response) throws InvalidBLEPackageException {

        this.data = new VACUUMData(response.data);

        this.updateData(response);
        this.index = response.getIndex();
    }

    /**
     * The cast throws ClassCastException if data is not a VACUUMData.
     */
    @Override
    public void setData(SIKToolData data) {
        this.data = (VACUUMData)data;
    }

    @Override
    public boolean getIsHearted() {
        return data.isHearted;
    }

    @Override
    public void setIsHearted(boolean isHearted) {
        data.isHearted = isHearted;
    }

    @Override
    public String getVersionAvailable() {
        return this.data.versionAvailable;
    }
    @Override
    public void setVersionAvailable(String versionAvailable) {
        this.data.versionAvailable = versionAvailable;
    }

    @Override
    public String getJSONData() {
        return this.data.getJSONData();
    }

    @Override
    public float getValueFormMeasurement(String key) {

        if(key.equals("microns"))
            return this.data.micron;
        else if(key.equals("leakRate"))
            return this.data.leakRate;

        return 0;
    }

    @Override
    public boolean isEqualToTool(SIKTool tool) {
        // Two tools match only when both the serial number and the product code are equal.
        return (this.data.serialNumber.equals(tool.getSerialNumber()) && this.data.productCode.equals(tool.getDeviceType()));
    }

    @Override
    public boolean updateData(SIKResponse response) throws InvalidBLEPackageException {

        if(response instanceof GetPackageData.MockPackage){

            this.data.micron = response.data.getIntValue("microns");
            this.data.leakRate = response.data.getIntValue("leakRate");
        }
        else if(response instanceof GetPackageData.BLEPackage) {

            byte[] res = response.getBody();

            /*
                [0..2]  : vacuum in microns
                [3..4]  : leak rate, scaled by 10
                [5]     : flags (repeater level, APO)
                [6..7]  : firmware version, scaled by 100
            */

            float temp = 0;
            // Bytes 0 to 2 are handed to the helper as a three-byte array.
            this.data.micron = ByteHelper.dongleBytesToInt(Arrays.copyOfRange(res, 0, 3));

            // The helper gets byte 4 before byte 3; if it yields 2.5, the stored leak rate is 25
            // after scaling and rounding.
            temp = ByteHelper.dongleBytesToFloat(res[4],res[3]);
            temp *= 10;
            this.data.leakRate = Math.round(temp);

            // Index 0 of the flag array drives the APO flag and index 1 the repeater level.
            int[] flagData = ByteHelper.dongleByteToIntArray(res[5]);

            this.data.repeaterLevel = flagData[1];

            this.data.apo = (flagData[0] != 0);

            temp = ByteHelper.dongleBytesToFloat(res[7], res[6]);

            // A raw value of 123 becomes firmware version 1.23.
            this.data.firmwareVersion = temp / 100f;
        }

        this.data.returnSupply = response.data.returnSupply;

        // Wall-clock milliseconds, which getTimeLastUpdated returns.
        this.lastUpdated = new Date().getTime();


        return true;
    }

    @Override
    public int getBatteryLevel() {
        return data.batteryLevel;
    }

    @Override
    public String getDeviceType() {
        return data.productCode;
    }

    @Override
    public String getSerialNumber() {
        return data.serialNumber;
    }

    @Override
    public boolean getReturnSupply() {
        return data.returnSupply;
    }

    @Override
    public float getFirmwareVersion() { return data.firmwareVersion; }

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
        return lastUpdated;
    }

    @Override
    public void setOTAMode(boolean isOTA){
        this.isOTA = isOTA;
    }

    @Override
    public void setTimeLastUpdated(long updated) {
        this.lastUpdated = updated;
    }
}
