/*
 * Holds a pipe clamp's identity fields, temperature and calibration offset, and writes them as
 * JSON. Sentinel temperatures print as "open", and values outside -95 to 999.9 print as "-OL" or
 * "+OL". setValues loads temp, firmware version and an optional offset from a map.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class PIPECLAMPData extends SIKToolData {

    public float temp = 0;
    /**
     * A temp exactly equal to either value prints as "open". The test is exact float equality, so
     * -3000.5 prints as "-OL" instead.
     */
    public float openValuePC = -3000;
    public float openValueLC = -3216.8f;
    public float calibrationOffset = 0;

    private float nOL = -95;
    private float pOL = 999.9f;

    public int repeaterLevel = 0;


    public PIPECLAMPData(SIKToolData data) {
        this.rssi = data.rssi;
        this.batteryLevel = data.batteryLevel;
        this.productCode = data.productCode;
        this.serialNumber = data.serialNumber;
        this.calibrationDate = data.calibrationDate;
        this.returnSupply = data.returnSupply;
        this.firmwareVersion = data.firmwareVersion;
    }

    public PIPECLAMPData(int bl, boolean returnSupply, String pc, String sn, String cd, float temp,
                         boolean apo, float firmwareVersion)
    {
        this.batteryLevel = bl;
        this.productCode = pc;
        this.returnSupply = returnSupply;
        this.serialNumber = sn;
        this.calibrationDate = cd;
        this.temp = temp;
        this.apo = apo;
        this.firmwareVersion = firmwareVersion;
    }

    public float getFloatValue(String key)
    {
        if(key.equals("temp")){
            return temp;
        } else {
            return 0;
        }
    }

    public void setValues(Map valuesHashMap){
        temp = ((Number)valuesHashMap.get("temp")).floatValue();
        firmwareVersion = ((Number)valuesHashMap.get("firmwareVersion")).floatValue();
        if(valuesHashMap.containsKey("calibrationOffset")){
            // The offset must be stored in the map as a String such as "1.5"; a Number there makes
            // the cast throw ClassCastException.
            calibrationOffset = Float.valueOf((String)valuesHashMap.get("calibrationOffset"));
        }
    }

    public PIPECLAMPData() {}

    public String getJSONData(){

        String val = "";

        // The open check comes first because both sentinels lie below -95 and would otherwise
        // print as "-OL".
        if(this.temp == openValuePC || this.temp == openValueLC) {
            val = "\"" + "open" + "\"";
        }else if(this.temp < nOL){
            val = "\"" + "-OL" + "\"";
        }else if(this.temp > pOL){
            val = "\"" + "+OL" + "\"";
        }
        else {
            val = this.temp + "";
        }

        // calibrationOffset and returnSupply are written as quoted strings, unlike the other
        // numeric fields.
        return "{\"temp\":"+val+",\"apo\":"+this.apo+",\"productCode\":\""+this.productCode+"\",\"calibrationDate\":"+"\""
                +this.calibrationDate+"\",\"calibrationOffset\":"+"\""+this.calibrationOffset
                +"\",\"serialNumber\":"+"\""+this.serialNumber+"\",\"returnSupply\":"+"\""+this.returnSupply+"\",\"batteryLevel\":"+this.batteryLevel+",\"rssi\":"+this.rssi+",\"firmwareVersion\":"+this.firmwareVersion+"}";
    }
}
