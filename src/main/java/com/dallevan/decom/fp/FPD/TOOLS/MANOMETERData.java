/*
 * Holds a manometer's identity fields and pressure reading and writes them as JSON, printing
 * values beyond plus or minus 60 as the strings "+OL" or "-OL". setValues reads a map in which
 * pressure is either a number or one of those strings. It stores a string as a value just past the
 * limit, so getJSONData prints the same string back.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class MANOMETERData extends SIKToolData {
    public float pressure = 0;
    public int repeaterLevel = 0;
    private float pOL = 60;
    private float nOL = -60;


    /**
     * Copies the shared identity fields but not apo, so the measurements keep their defaults until
     * updateData runs.
     */
    public MANOMETERData(SIKToolData data) {
        this.rssi = data.rssi;
        this.batteryLevel = data.batteryLevel;
        this.productCode = data.productCode;
        this.serialNumber = data.serialNumber;
        this.calibrationDate = data.calibrationDate;
        this.returnSupply = data.returnSupply;
        this.firmwareVersion = data.firmwareVersion;
    }

    public MANOMETERData(int bl, boolean returnSupply, String pc, String sn, String cd, float pr,
                         boolean apo, float firmwareVersion) {
        this.batteryLevel = bl;
        this.productCode = pc;
        this.serialNumber = sn;
        this.calibrationDate = cd;
        this.pressure = pr;
        this.returnSupply = returnSupply;
        this.apo = apo;
        this.firmwareVersion = firmwareVersion;
    }

    public float getFloatValue(String key)
    {
        if(key.equals("pressure")){
            return pressure;
        } else {
            return 0;
        }
    }

    public void setValues(Map valuesHashMap){
        try{

            pressure = ((Number)valuesHashMap.get("pressure")).floatValue();

        }catch (ClassCastException t){

            // The match ignores case, so "+ol" also gives 61. Every other string, "-OL" included,
            // gives -61.
            if("+OL".equalsIgnoreCase((String)valuesHashMap.get("pressure"))){
                pressure = pOL + 1;
            }else{
                pressure = nOL -1;
            }
        }

        firmwareVersion = ((Number)valuesHashMap.get("firmwareVersion")).floatValue();
    }

    public MANOMETERData() {}

    public String getJSONData(){
        String val = "";

        // Exactly 60 or -60 still prints as a number; only values strictly outside the limits
        // become strings.
        if(this.pressure > pOL) {
            val = "\"" + "+OL" + "\"";
        }else if(this.pressure < nOL){
            val = "\"" + "-OL" + "\"";
        }
        else {
            val = this.pressure + "";
        }

        return "{\"pressure\":"+val+",\"apo\":"+this.apo+",\"productCode\":\""+this.productCode+"\",\"calibrationDate\":"
                +"\""+this.calibrationDate+"\",\"serialNumber\":"+"\""+this.serialNumber+"\",\"returnSupply\":"+"\""+this.returnSupply+"\",\"batteryLevel\":"+this.batteryLevel+",\"rssi\":"+this.rssi+",\"firmwareVersion\":"+this.firmwareVersion+"}";
    }
}
