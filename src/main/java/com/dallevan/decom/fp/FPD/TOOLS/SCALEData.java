/*
 * Holds a scale's weight on top of the shared SIKToolData fields and formats it as JSON. For
 * product code "CL", the weight is multiplied by G_FACTOR whenever it is read out, while the
 * stored value stays raw.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class SCALEData extends SIKToolData {

    public float weight = 0;
    /**
     * Example: a raw 1000 on a "CL" scale reads out as 997.7578.
     */
    public static float G_FACTOR = 0.9977578f;
    /**
     * Compared against the raw weight. A "CL" reading of 115000 therefore shows "+OL" even though
     * its corrected value is about 114742.
     */
    public static float positiveOL = 115000f;

    @Override
    public float getFloatValue(String key) {
        if (key.equals("weight")) {
            // productCode must be set here; a null code throws NullPointerException.
            if (this.productCode.equals("CL")) {
                return this.weight * G_FACTOR;
            }
            return this.weight;
        }
        return 0;
    }

    public SCALEData(SIKToolData parent) {
        super();
        this.rssi = parent.rssi;
        this.batteryLevel = parent.batteryLevel;
        this.productCode = parent.productCode;
        this.serialNumber = parent.serialNumber;
        this.calibrationDate = parent.calibrationDate;
        this.returnSupply = parent.returnSupply;
        this.firmwareVersion = parent.firmwareVersion;
    }
    
    public SCALEData(int batteryLevel, String productType, String serialNumber, String calibrationDate, float weight, boolean apo, float firmwareVersion) {
        this.batteryLevel = batteryLevel;
        this.productCode = productType;
        this.serialNumber = serialNumber;
        this.calibrationDate = calibrationDate;
        this.weight = weight;
        this.apo = apo;
        this.firmwareVersion = firmwareVersion;
    }

    public SCALEData() {

    }
    
    @Override
    public void setValues(Map response) {
        // Both keys must be present and numeric, or the casts fail. The weight is stored raw.
        this.weight = ((Number) response.get("weight")).floatValue(); 
        this.firmwareVersion = ((Number) response.get("firmwareVersion")).floatValue();
    }

    public String getJSONData() {
        String displayWeight = "" + (this.productCode.equals("CL")?(this.weight * G_FACTOR):this.weight);
        // At or above the limit, the JSON holds the quoted string "+OL" instead of a number. There
        // is no lower limit.
        String weightTxt = "" + ((this.weight >= positiveOL)?"\"+OL\"":displayWeight);
        return "{\"weight\":" + weightTxt + ",\"apo\":" + this.apo + ",\"productCode\":\"" + this.productCode + "\",\"calibrationDate\":\"" + this.calibrationDate + "\",\"serialNumber\":\"" + this.serialNumber + "\",\"returnSupply\":\"" + this.returnSupply + "\",\"batteryLevel\":" + this.batteryLevel + ",\"rssi\":" + this.rssi + ",\"firmwareVersion\":" + this.firmwareVersion + "}";
    }
}
