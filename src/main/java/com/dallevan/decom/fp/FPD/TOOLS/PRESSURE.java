/*
 * Tracks one pressure tool as a SIKTool. Its pressure, barometer and compensated psia and psig
 * readings live in a PRESSUREData object, alongside the index, over-the-air flag and last-update
 * time. updateData copies the four readings from a mock package by key or decodes them from a BLE
 * package's byte body. It then mirrors compensated psig into dischargePressure. getJSONData and
 * the getters read the same data object, and a measurement request by key returns compensated
 * psig.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Date;

public class PRESSURE implements SIKTool
{
    protected PRESSUREData data;
    protected int index;
    protected boolean isOTA=false;
    protected long lastUpdated;

    public PRESSURE() {
        this.data = new PRESSUREData();
    }

    public PRESSURE(String serialNumber, int index) {
        this.data = new PRESSUREData();
        this.data.productCode = "BG";
        this.data.serialNumber = serialNumber;
        this.index = index;
    }
    /**
     * Identity comes from response.data before updateData decodes the readings; the index is read
     * last.
     */
    public PRESSURE(SIKResponse response) throws InvalidBLEPackageException {
        this.data = new PRESSUREData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    public void setData(SIKToolData data){
        this.data = (PRESSUREData)data;
    }

    public boolean getIsHearted() {
        return this.data.isHearted;
    }
    public void setIsHearted(boolean isHearted){this.data.isHearted = isHearted;}

    public String getVersionAvailable(){return this.data.versionAvailable;}
    public void setVersionAvailable(String version){this.data.versionAvailable = version;}

    public String getJSONData(){
        return this.data.getJSONData();
    }

    public boolean isEqualToTool(SIKTool otherTool) {
        return this.data.serialNumber.equals(otherTool.getSerialNumber())
                && this.data.productCode.equals(otherTool.getDeviceType());
    }

    public boolean updateData(SIKResponse packageData) throws InvalidBLEPackageException {


        // A response type other than mock or BLE leaves the four readings unchanged but still
        // refreshes dischargePressure, returnSupply and the timestamp.
        if(packageData instanceof GetPackageData.MockPackage){
            this.data.pressure = packageData.data.getFloatValue("pressure");
            this.data.barometer= packageData.data.getFloatValue("barometer");;
            this.data.compensatedPsia = packageData.data.getFloatValue("compensatedPsia");
            this.data.compensatedPsig = packageData.data.getFloatValue("compensatedPsig");;
        }else if (packageData instanceof GetPackageData.BLEPackage) {
            // byte pairs 0-1, 2-3, 4-5, 6-7: pressure, barometer, psia, psig;
            // byte 8: apo flag and repeater level, bytes 9-10: firmware version
            byte[] data = packageData.getBody();

            // The four readings need at least 8 bytes and are set together, so a 7-byte body
            // updates none of them.
            if (data.length > 7) {
             // Each pair is passed higher index first, such as byte 1 then byte 0, and no scaling
             // is applied.
             this.data.pressure = ByteHelper.dongleBytesToFloat(data[1], data[0]);
             this.data.barometer = ByteHelper.dongleBytesToFloat(data[3], data[2]);
             this.data.compensatedPsia = ByteHelper.dongleBytesToFloat(data[5], data[4]);
             this.data.compensatedPsig = ByteHelper.dongleBytesToFloat(data[7], data[6]);
            }

            if (data.length > 8) {
                // Index 0 of the returned array sets apo when non-zero, and index 1 is the
                // repeater level.
                int[] cID = ByteHelper.dongleByteToIntArray(data[8]);
                this.data.apo = cID[0] != 0;
                this.data.repeaterLevel = cID[1];
            }
            if (data.length > 10) {
                // This needs 11 bytes. Dividing by 100 turns a decoded 205 into version 2.05.
                this.data.firmwareVersion = ByteHelper.dongleBytesToFloat(data[10], data[9]) / 100.0f;
            }
        }
        // This runs after every branch, so dischargePressure matches the current compensated psig
        // even when this update left psig unchanged.
        this.data.dischargePressure = this.data.compensatedPsig;
        this.data.returnSupply = packageData.data.returnSupply;

        this.lastUpdated = new Date().getTime();
        return true;
    }

    public int getBatteryLevel() {
        return this.data.batteryLevel;
    }

    public String getDeviceType() {
        return this.data.productCode;
    }

    public String getSerialNumber() {
        return this.data.serialNumber;
    }

    public boolean getReturnSupply() { return this.data.returnSupply; }

    public float getFirmwareVersion() {
        return this.data.firmwareVersion;
    }

    public int getIndex() {
        return this.index;
    }

    public float getValueFormMeasurement(String key){
        float value=0;
        // Both keys return compensated psig, not the raw pressure. Other keys give 0, and a null
        // key throws NullPointerException.
        if(key.equals("slp") || key.equals("llp")){
            value = this.data.compensatedPsig;
        }
        return value;
    }

    public boolean getOTAMode(){return this.isOTA;}
    public long getTimeLastUpdated(){return this.lastUpdated;}
    public void setOTAMode(boolean mode){this.isOTA = mode;}
    public void setTimeLastUpdated(long time){this.lastUpdated = time;}

}
