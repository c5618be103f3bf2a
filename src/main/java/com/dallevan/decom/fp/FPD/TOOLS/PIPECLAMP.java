/*
 * Tracks one pipe-clamp tool as a SIKTool, keeping its temperature reading in a PIPECLAMPData
 * object alongside the index, over-the-air flag and last-update time. updateData fills the
 * temperature from a mock package's stored value or from a BLE package's byte body. It adds any
 * stored calibration offset to decoded BLE readings. getJSONData and the getters read that same
 * data object. The offset lives in the data object, so setData replaces it along with the
 * readings.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.ByteHelper;
import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKTool;
import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Date;

public class PIPECLAMP implements SIKTool
{
    protected PIPECLAMPData data;
    protected int index;
    protected boolean isOTA=false;
    protected long lastUpdated;

    public PIPECLAMP() {
        this.data = new PIPECLAMPData();
    }
    public PIPECLAMP(String serialNumber, int index) {
        this.data = new PIPECLAMPData();
        this.data.productCode = "BF";
        this.data.serialNumber = serialNumber;
        this.index = index;
    }

    public PIPECLAMP(SIKResponse response) throws InvalidBLEPackageException {
        this.data = new PIPECLAMPData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    public void setData(SIKToolData data){
        this.data = (PIPECLAMPData)data;
    }

    /**
     * The new offset applies from the next BLE update on; the current temp is not adjusted.
     */
    public void setCalibrationOffset(float offset){
        this.data.calibrationOffset = offset;
    }

    public float getCalibrationOffset(){
       return  this.data.calibrationOffset;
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


        // Mock values are used as stored, without the calibration offset. Other response types
        // only refresh returnSupply and the timestamp.
        if(packageData instanceof GetPackageData.MockPackage){
            this.data.temp = packageData.data.getFloatValue("temp");
        }else if (packageData instanceof GetPackageData.BLEPackage) {
            byte[] data = packageData.getBody();


            if (data.length > 1) {
                // Bytes 1 and 0 are passed in that order, and the result becomes the temperature
                // with no scaling.
                this.data.temp = ByteHelper.dongleBytesToFloat(data[1], data[0]);
                // With an offset of 1.5, a decoded 20.0 is stored as 21.5. The zero check only
                // skips an addition that would change nothing.
                if(this.data.calibrationOffset != 0){
                    this.data.temp += this.data.calibrationOffset;
                }
            }

            if(packageData.getBody().length > 2)
            {
                // Any non-zero byte sets apo.
                this.data.apo = (packageData.getBody()[2] != 0);
            }
            if (packageData.getBody().length > 4){

                // Dividing by 100 turns a decoded 123 into version 1.23.
                this.data.firmwareVersion =
                        ByteHelper.dongleBytesToFloat(data[4], data[3]) / 100.0f;

            }
        }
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
        // Both keys read the same temperature and other keys give 0. A null key throws
        // NullPointerException because key is the receiver of equals.
        if(key.equals("slt") || key.equals("llt")){
            value = this.data.temp;
        }
        return value;
    }

    public boolean getOTAMode(){return this.isOTA;}
    public long getTimeLastUpdated(){return this.lastUpdated;}
    public void setOTAMode(boolean mode){this.isOTA = mode;}
    public void setTimeLastUpdated(long time){this.lastUpdated = time;}
}
