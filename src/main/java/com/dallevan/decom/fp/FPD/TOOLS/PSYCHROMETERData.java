/*
 * Holds a psychrometer's readings on top of the shared SIKToolData fields and renders them as a
 * JSON string. Values arrive through the constructors, setValues or direct field writes, and leave
 * through getFloatValue or getJSONData. getJSONData first picks overload limits from the firmware
 * version. It then writes db, wb and dp either as numbers or as the quoted strings "-OL" and
 * "+OL".
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class PSYCHROMETERData extends SIKToolData {

    /**
     * Firmware versions below this value get the narrower overload range in setTemperatureRanges.
     */
    private static float FIRMWARE_VERSION_12 = 1.012f;
    /**
     * enthalpy is held at ten times its reported value. getJSONData and the tool's measurement
     * getter divide it by 10, but getFloatValue does not.
     */
    public float db = 0, wb = 0, humidity = 0, dp = 0, enthalpy = 0;
    public int repeaterLevel = 0;
    /**
     * Both stay 0 until setTemperatureRanges runs. getJSONData calls it first so the limits match
     * the current firmware version.
     */
    private float negativeOverloadLimit, positiveOverloadLimit;

    //****************************//
    //***** CATEGORY METHOD  *****//
    //**************************//
    public void setTemperatureRanges(){
        // Example: firmware 1.0 gives the range -4 to 140, so a db of 150 prints as "+OL".
        // Firmware 1.012 or above gives -40 to 250, and the same db prints as 150.0.
        if (this.firmwareVersion < FIRMWARE_VERSION_12) {
            negativeOverloadLimit = -4.0f;
            positiveOverloadLimit = 140.0f;
        } else {
            negativeOverloadLimit = -40.0f;
            positiveOverloadLimit = 250.0f;
        }
    }
    
    @Override
    public float getFloatValue(String key) {
        if (key.equals("db")) {
            return this.db;
        }
        if (key.equals("wb")) {
            return this.wb;
        }
        if (key.equals("humidity")) {
            return this.humidity;
        }
        if (key.equals("dp")) {
            return this.dp;
        }
        if (key.equals("enthalpy")) {
            return this.enthalpy;
        }
        // Unknown keys, including "firmwareVersion", return 0.
        return 0;
    }

    public PSYCHROMETERData(SIKToolData parent) {
        // Only the shared identity fields are copied from the generic data object. The readings
        // stay 0 until they are set.
        super();
        this.rssi = parent.rssi;
        this.batteryLevel = parent.batteryLevel;
        this.productCode = parent.productCode;
        this.serialNumber = parent.serialNumber;
        this.calibrationDate = parent.calibrationDate;
        this.returnSupply = parent.returnSupply;
        this.firmwareVersion = parent.firmwareVersion;
    }

    public PSYCHROMETERData(int batteryLevel, boolean returnSupply, String productType, String serialNumber, String calibrationDate, float db, float wb, float humidity, float dp, float enthalpy, boolean apo, float firmwareVersion) {
        this.batteryLevel = batteryLevel;
        this.productCode = productType;
        this.serialNumber = serialNumber;
        this.calibrationDate = calibrationDate;
        this.returnSupply = returnSupply;
        this.db = db;
        this.wb = wb;
        this.humidity = humidity;
        this.dp = dp;
        this.enthalpy = enthalpy;
        this.apo = apo;
        this.firmwareVersion = firmwareVersion;
    }

    public PSYCHROMETERData() {

    }

    @Override
    public void setValues(Map response) {
        // Every key must be present and numeric. A missing key causes a NullPointerException and a
        // non-number causes a ClassCastException.
        this.db = ((Number) response.get("db")).floatValue();
        this.wb = ((Number) response.get("wb")).floatValue();
        this.dp = ((Number) response.get("dp")).floatValue();
        this.humidity = ((Number) response.get("humidity")).floatValue();
        // The incoming enthalpy is scaled up to the stored form, so 25.3 becomes 253.
        this.enthalpy = ((((Number) response.get("enthalpy")).floatValue()) * 10);
        this.firmwareVersion = ((Number) response.get("firmwareVersion")).floatValue();
    }

    public String getJSONData() {
        this.setTemperatureRanges();
        // A value below the lower limit becomes the JSON string "-OL" and one above the upper
        // limit becomes "+OL". Otherwise the float's own text is used, and a value exactly equal
        // to a limit still prints as a number.
        String dbTemp = "" + ((this.db < this.negativeOverloadLimit)?"\"-OL\"":((this.db > this.positiveOverloadLimit)?"\"+OL\"":this.db+""));
        String wbTemp = "" + ((this.wb < this.negativeOverloadLimit)?"\"-OL\"":((this.wb > this.positiveOverloadLimit)?"\"+OL\"":this.wb+""));
        String dpTemp = "" + ((this.dp < this.negativeOverloadLimit)?"\"-OL\"":((this.dp > this.positiveOverloadLimit)?"\"+OL\"":this.dp+""));
        // humidity and enthalpy get no overload check. returnSupply is written as a quoted string,
        // while apo is a bare boolean.
        return "{\"db\":" + dbTemp + ",\"wb\":" + wbTemp + ",\"humidity\":" + this.humidity + ",\"dp\":" + dpTemp + ",\"enthalpy\":" + this.enthalpy/10 + ",\"apo\":" + this.apo + ",\"productCode\":\"" + this.productCode + "\",\"calibrationDate\":\"" + this.calibrationDate + "\",\"serialNumber\":\"" + this.serialNumber + "\",\"returnSupply\":\"" + this.returnSupply + "\",\"batteryLevel\":" + this.batteryLevel + ",\"rssi\":" + this.rssi + ",\"firmwareVersion\":" + this.firmwareVersion + "}";
    }
}
