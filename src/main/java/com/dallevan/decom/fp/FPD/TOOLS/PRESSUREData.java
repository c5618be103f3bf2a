/*
 * Holds a pressure tool's identity fields and its pressure, barometer, compensated psia and psig,
 * and discharge readings, and writes them as JSON. setValues loads the readings from a map, and
 * getFloatValue serves four of them back by key. The barometer is kept at ten times its JSON
 * value, because setValues multiplies by 10 and getJSONData divides by 10.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class PRESSUREData extends SIKToolData {

    public float pressure = 0;
    public float barometer = 0;
    public float compensatedPsia = 0;
    public float compensatedPsig = 0;
    public float dischargePressure = 0;
    public int repeaterLevel = 0;
    /**
     * Only an upper limit exists. Compensated psia or psig above 800 prints as "+OL", while
     * negative values always print as numbers.
     */
    private float pOL = 800;


    /**
     * Copies only the shared identity fields; apo and all readings keep their defaults until
     * updateData fills them.
     */
    public PRESSUREData(SIKToolData data) {
        this.rssi = data.rssi;
        this.batteryLevel = data.batteryLevel;
        this.productCode = data.productCode;
        this.serialNumber = data.serialNumber;
        this.calibrationDate = data.calibrationDate;
        this.returnSupply = data.returnSupply;
        this.firmwareVersion = data.firmwareVersion;
    }

    /**
     * dischargePressure is not set here. It stays 0 until setValues or PRESSURE.updateData copies
     * psig into it.
     */
    public PRESSUREData(int bl, boolean returnSupply, String pc, String sn, String cd, float pr,float br,float cpsia, float cpsig,
                        boolean apo, float firmwareVersion)
    {
        this.batteryLevel = bl;
        this.productCode = pc;
        this.serialNumber = sn;
        this.calibrationDate = cd;
        this.pressure = pr;
        this.returnSupply = returnSupply;
        this.barometer = br;
        this.compensatedPsia = cpsia;
        this.compensatedPsig = cpsig;
        this.apo = apo;
        this.firmwareVersion = firmwareVersion;
    }

    public float getFloatValue(String key)
    {
        if(key.equals("pressure")){
            return pressure;
        }else if(key.equals("barometer")){
            return barometer;
        }else if(key.equals("compensatedPsia")){
            return compensatedPsia;
        }else if(key.equals("compensatedPsig")){
            return compensatedPsig;
        } else {
            return 0;
        }
    }

    public void setValues(Map valuesHashMap){
        pressure = ((Number)valuesHashMap.get("pressure")).floatValue();
        // A map barometer of 14.7 is stored as about 147, and getJSONData prints it back as about
        // 14.7.
        barometer = ((Number)valuesHashMap.get("barometer")).floatValue() * 10;
        compensatedPsia = ((Number)valuesHashMap.get("compensatedPsia")).floatValue();
        compensatedPsig = ((Number)valuesHashMap.get("compensatedPsig")).floatValue();
        firmwareVersion = ((Number)valuesHashMap.get("firmwareVersion")).floatValue();
        // Keeps dischargePressure in step with psig, as PRESSURE.updateData does.
        dischargePressure = compensatedPsig;
    }
    public PRESSUREData() { }

    public String getJSONData(){
        String psj = "";
        String psi = "";

        // Exactly 800 still prints as a number.
        if(this.compensatedPsia > pOL){
            psj = "\"" + "+OL" + "\"";
        }else{
            psj =  this.compensatedPsia + "";
        }

        if(this.compensatedPsig > pOL){
            psi = "\"" + "+OL" + "\"";
        }else{
            psi =  this.compensatedPsig + "";
        }


         // pressure and dischargePressure are printed raw with no overload check. A psig of 900
         // shows "+OL" under compensatedPsig but 900.0 under dischargePressure.
         return "{\"pressure\":"+this.pressure+
                 ",\"barometer\":"+this.barometer/10+
                 ",\"compensatedPsia\":"+psj+
                 ",\"compensatedPsig\":"+psi+
                 ",\"dischargePressure\":"+this.dischargePressure+
                 ",\"apo\":"+this.apo+
                 ",\"productCode\":\""+this.productCode+
                 "\",\"calibrationDate\":"+"\""+this.calibrationDate+
                 "\",\"serialNumber\":"+"\""+this.serialNumber+
                 "\",\"returnSupply\":"+"\""+this.returnSupply+
                 "\",\"batteryLevel\":"+this.batteryLevel+
                 ",\"rssi\":"+this.rssi+
                 ",\"firmwareVersion\":"+this.firmwareVersion+"}";
    }
}
