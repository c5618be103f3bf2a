/*
 * Tracks one manometer tool as a SIKTool. A MANOMETERData object holds the tool's identity and
 * latest pressure, and this class adds its list index, over-the-air flag and last-update time. A
 * tool is built empty, from a serial number and index, or from a first SIKResponse. Each later
 * response goes through updateData, which takes a mock package's stored value or decodes a BLE
 * package's byte body into the data object. getJSONData and the getters all read that one data
 * object, so setData replaces everything they report.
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

public class MANOMETER implements SIKTool
{
    protected MANOMETERData data;
    protected int index;
    protected boolean isOTA=false;
    protected long lastUpdated;

    public MANOMETER() {
        this.data = new MANOMETERData();
    }

    public MANOMETER(String serialNumber, int index) {
        this.data = new MANOMETERData();
        this.data.productCode = "BX";
        this.data.serialNumber = serialNumber;
        this.index = index;
    }

    /**
     * Identity fields come from response.data, then updateData overlays the measurements and
     * stamps lastUpdated, and only after that is the index read from the response.
     */
    public MANOMETER(SIKResponse response) throws InvalidBLEPackageException {
        this.data = new MANOMETERData(response.data);
        this.updateData(response);
        this.index = response.getIndex();
    }

    public void setData(SIKToolData data){
        this.data = (MANOMETERData)data;
    }

    public boolean getIsHearted() {
        return this.data.isHearted;
    }
    public void setIsHearted(boolean isHearted){this.data.isHearted = isHearted;}

    public String getVersionAvailable(){return this.data.versionAvailable;}
    public void setVersionAvailable(String version){this.data.versionAvailable = version;}

    public boolean isEqualToTool(SIKTool otherTool) {
        return this.data.serialNumber.equals(otherTool.getSerialNumber())
            && this.data.productCode.equals(otherTool.getDeviceType());
    }

    public String getJSONData() {
        return this.data.getJSONData();
    }

    public boolean updateData(SIKResponse packageData) throws InvalidBLEPackageException {
        // Mock packages give values by key and BLE packages give raw bytes. Any other response
        // type keeps the old measurements but still copies returnSupply and refreshes the
        // timestamp.
        if(packageData instanceof GetPackageData.MockPackage){
            this.data.pressure = packageData.data.getFloatValue("pressure");
        }else if (packageData instanceof GetPackageData.BLEPackage) {
            // bytes 0-2: pressure, byte 3: apo flag and repeater level, bytes 4-5: firmware version
            byte[] data = packageData.getBody();
            // Each field is decoded only if the body reaches its bytes, so a short body keeps the
            // earlier values for the rest.
            if (data.length > 2) {
                // A decoded 12345 divided by 1000 gives a pressure of 12.345.
                this.data.pressure = ByteHelper.dongleBytesArrToFloat(Arrays.copyOfRange(data, 0, 3))/1000;
            }
            if (data.length > 3) {
                int[] cID = ByteHelper.dongleByteToIntArray(data[3]);
                this.data.apo = cID[0] != 0;
                this.data.repeaterLevel = cID[1];
            }
            if (data.length > 5) {
                // Dividing by 10 turns a decoded 23 into version 2.3.
                this.data.firmwareVersion = ByteHelper.dongleBytesToFloat(data[5], data[4]) /10.0f;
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
        float value = 0;
        // Both keys read the same pressure. Any other key, null included, yields 0, because the
        // literal is the receiver of equals.
        if("p1".equals(key) || "p2".equals(key)){
            value = this.data.pressure;
        }
        return value;
    }

    public boolean getOTAMode(){return this.isOTA;}
    public long getTimeLastUpdated(){return this.lastUpdated;}
    public void setOTAMode(boolean mode){this.isOTA = mode;}
    public void setTimeLastUpdated(long time){this.lastUpdated = time;}
}
