/*
 * Holds one tool's latest readings as public fields and answers lookups by string key. FLAMEWALKER
 * writes these fields while decoding packages. The mock branch of its updateData reads another
 * instance back through getFloatValue and getIntValue, so the keys used here and there have to
 * stay in step. getJSONData emits the same keys plus the inherited identity, battery, rssi and
 * firmware fields.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

public class FLAMEWALKERData extends SIKToolData {
    public float stackTemp;
    public float oxygen;
    public float co;
    public float coAir;
    public float ea;
    public float co2;
    public float efficiency;
    public float dp;
    public float qA;
    public float o2ref;
    /**
     * Looked up and serialized under the key "saved_o2ref"; paTempS and ambientCOs keep their own
     * names as keys.
     */
    public float o2refS;
    public float dd;
    public float df;
    public float dof;
    public float draft;
    public float pP1s;
    public float pP2s;
    public float pP1;
    public float pP2;
    public float fpInput;
    public float fpOutput;
    public float fpOutput2;
    public float paTemp;
    public float paTempS;
    public float smoke;
    public float ambientCO;
    public float ambientCOs;
    /**
     * The int-typed fields are answered only by getIntValue; getFloatValue returns 0 for their
     * names.
     */
    public int combustionDataMark;
    public int pump;
    public int testPerforming;
    public int equipmentType;
    public int fuelType;
    /**
     * Looked up and serialized as "saved_equipmentType"; fuelTypeS likewise uses "saved_fuelType".
     */
    public int equipmentTypeS;
    public int fuelTypeS;
    public int efficiencyCalc;
    /**
     * The three customFuelCO2Max values are answered by getFloatValue but not by
     * FLAMEWALKER.getValueFormMeasurement.
     */
    public float customFuelCO2MaxA;
    public float customFuelCO2MaxB;
    public float customFuelCO2MaxC;
    public int draftTestMark;

    /**
     * Copies only rssi, battery level, product code, serial number and data set number; every
     * reading stays 0 and firmwareVersion is not copied.
     */
    public FLAMEWALKERData(SIKToolData data) {
        this.rssi = data.rssi;
        this.batteryLevel = data.batteryLevel;
        this.productCode = data.productCode;
        this.serialNumber = data.serialNumber;
        this.dataSetNumber = data.dataSetNumber;
    }

    /**
     * Sets every field but rssi and firmwareVersion, which keep their defaults.
     */
    public FLAMEWALKERData(int batteryLevel, String productCode, String serialNumber, int dataSetNumber, float stackTemp, float oxygen, float co, float coAir, float ea, float co2,
                           float efficiency, float dp, float qA, float o2ref, float o2refS, float dd, float df, float dof, float draft, float pP1s, float pP2s, float pP1,
                           float pP2, float fpInput, float fpOutput, float fpOutput2, float smoke, float paTemp, float paTempS, float ambientCO, float ambientCOs, int combustionDataMark,
                           int pump, int testPerforming, int equipmentType, int fuelType, int equipmentTypeS, int fuelTypeS, int efficiencyCalc, float customFuelCO2MaxA, float customFuelCO2MaxB, float customFuelCO2MaxC, int draftTestMark) {

        this.batteryLevel = batteryLevel;
        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.dataSetNumber = dataSetNumber;
        this.stackTemp = stackTemp;
        this.oxygen = oxygen;
        this.co = co;
        this.coAir = coAir;
        this.ea = ea;
        this.co2 = co2;
        this.efficiency = efficiency;
        this.dp = dp;
        this.qA = qA;
        this.o2ref = o2ref;
        this.o2refS = o2refS;
        this.dd = dd;
        this.df = df;
        this.dof = dof;
        this.draft = draft;
        this.pP1s = pP1s;
        this.pP2s = pP2s;
        this.pP1 = pP1;
        this.pP2 = pP2;
        this.fpInput = fpInput;
        this.fpOutput = fpOutput;
        this.fpOutput2 = fpOutput2;
        this.paTemp = paTemp;
        this.paTempS = paTempS;
        this.smoke = smoke;
        this.ambientCO = ambientCO;
        this.ambientCOs = ambientCOs;
        this.combustionDataMark = combustionDataMark;
        this.pump = pump;
        this.testPerforming = testPerforming;
        this.equipmentType = equipmentType;
        this.fuelType = fuelType;
        this.equipmentTypeS = equipmentTypeS;
        this.fuelTypeS = fuelTypeS;
        this.efficiencyCalc = efficiencyCalc;
        this.customFuelCO2MaxA = customFuelCO2MaxA;
        this.customFuelCO2MaxB = customFuelCO2MaxB;
        this.customFuelCO2MaxC = customFuelCO2MaxC;
        this.draftTestMark = draftTestMark;
    }

    /**
     * All readings start at 0 and the inherited fields at whatever SIKToolData's constructor
     * leaves.
     */
    public FLAMEWALKERData() {
        super();
    }

    @Override
    public int getIntValue(String measurementName) {
        if(measurementName.equals("combustionDataMark")) {
            return this.combustionDataMark;
        } else if(measurementName.equals("pump")) {
            return this.pump;
        } else if(measurementName.equals("testPerforming")) {
            return this.testPerforming;
        } else if(measurementName.equals("equipmentType")) {
            return this.equipmentType;
        } else if(measurementName.equals("fuelType")) {
            return this.fuelType;
        } else if(measurementName.equals("saved_equipmentType")) {
            return this.equipmentTypeS;
        } else if(measurementName.equals("saved_fuelType")) {
            return this.fuelTypeS;
        } else if(measurementName.equals("efficiencyCalc")) {
            return this.efficiencyCalc;
        } else if(measurementName.equals("draftTestMark")) {
            return this.draftTestMark;
        }

        return 0;
    }

    @Override
    public float getFloatValue(String measurementName) {
        if(measurementName.equals("stackTemp")) {
            return this.stackTemp;
        } else if(measurementName.equals("oxygen")) {
            return this.oxygen;
        } else if(measurementName.equals("co")) {
            return this.co;
        } else if(measurementName.equals("coAir")) {
            return this.coAir;
        } else if(measurementName.equals("ea")) {
            return this.ea;
        } else if(measurementName.equals("co2")) {
            return this.co2;
        } else if(measurementName.equals("efficiency")) {
            return this.efficiency;
        } else if(measurementName.equals("dp")) {
            return this.dp;
        } else if(measurementName.equals("qA")) {
            return this.qA;
        } else if(measurementName.equals("o2ref")) {
            return this.o2ref;
        } else if(measurementName.equals("saved_o2ref")) {
            return this.o2refS;
        } else if(measurementName.equals("dd")) {
            return this.dd;
        } else if(measurementName.equals("df")) {
            return this.df;
        } else if(measurementName.equals("dof")) {
            return this.dof;
        } else if(measurementName.equals("draft")) {
            return this.draft;
        } else if(measurementName.equals("pP1s")) {
            return this.pP1s;
        } else if(measurementName.equals("pP2s")) {
            return this.pP2s;
        } else if(measurementName.equals("pP1")) {
            return this.pP1;
        } else if(measurementName.equals("pP2")) {
            return this.pP2;
        } else if(measurementName.equals("fpInput")) {
            return this.fpInput;
        } else if(measurementName.equals("fpOutput")) {
            return this.fpOutput;
        } else if(measurementName.equals("fpOutput2")) {
            return this.fpOutput2;
        } else if(measurementName.equals("smoke")) {
            return this.smoke;
        } else if(measurementName.equals("paTemp")) {
            return this.paTemp;
        } else if(measurementName.equals("paTempS")) {
            return this.paTempS;
        } else if(measurementName.equals("ambientCO")) {
            return this.ambientCO;
        } else if(measurementName.equals("ambientCOs")) {
            return this.ambientCOs;
        } else if(measurementName.equals("customFuelCO2MaxA")) {
            return this.customFuelCO2MaxA;
        } else if(measurementName.equals("customFuelCO2MaxB")) {
            return this.customFuelCO2MaxB;
        } else if(measurementName.equals("customFuelCO2MaxC")) {
            return this.customFuelCO2MaxC;
        }

        return 0;
    }
    /**
     * Serialize FlameWalker data to a simple JSON string.
     * The JSON string is hand built.
     */
    public String getJSONData() {
        // Numbers are joined as Java text, so a float 12.5f prints as 12.5 and 0 as 0.0.
        // dataSetNumber is written inside quotes as a JSON string, unlike the other numbers.
        // productCode and serialNumber are inserted without escaping, so a null becomes the quoted
        // text "null".
        return "{\"stackTemp\":"+ this.stackTemp + ",\"oxygen\":"+ this.oxygen + ",\"co\":"+ this.co + ",\"coAir\":"+ this.coAir + ",\"ea\":"+ this.ea + ",\"co2\":"+ this.co2 +
        ",\"efficiency\":"+ this.efficiency + ",\"dp\":"+ this.dp + ",\"qA\":"+ this.qA + ",\"o2ref\":"+ this.o2ref + ",\"saved_o2ref\":"+ this.o2refS + ",\"dd\":"+ this.dd +
        ",\"df\":"+ this.df + ",\"dof\":"+ this.dof + ",\"draft\":"+ this.draft + ",\"pP1s\":"+ this.pP1s + ",\"pP2s\":"+ this.pP2s + ",\"pP1\":"+ this.pP1 +
        ",\"pP2\":"+ this.pP2 + ",\"fpInput\":"+ this.fpInput + ",\"fpOutput\":"+ this.fpOutput + ",\"fpOutput2\":"+ this.fpOutput2 + ",\"smoke\":"+ this.smoke +
        ",\"paTemp\":"+ this.paTemp + ",\"paTempS\":"+ this.paTempS + ",\"ambientCO\":"+ this.ambientCO + ",\"ambientCOs\":"+ this.ambientCOs + ",\"customFuelCO2MaxA\":"+ this.customFuelCO2MaxA +
        ",\"customFuelCO2MaxB\":"+ this.customFuelCO2MaxB + ",\"customFuelCO2MaxC\":"+ this.customFuelCO2MaxC + ",\"combustionDataMark\":"+ this.combustionDataMark +
        ",\"pump\":"+ this.pump + ",\"testPerforming\":"+ this.testPerforming + ",\"equipmentType\":"+ this.equipmentType + ",\"saved_equipmentType\":"+ this.equipmentTypeS +
        ",\"fuelType\":"+ this.fuelType + ",\"saved_fuelType\":"+ this.fuelTypeS + ",\"efficiencyCalc\":"+ this.efficiencyCalc + ",\"draftTestMark\":"+ this.draftTestMark +
        ",\"productCode\":\""+ this.productCode + "\",\"serialNumber\":\""+ this.serialNumber +"\",\"dataSetNumber\":\""+ this.dataSetNumber + "\",\"batteryLevel\":" + this.batteryLevel +
        ",\"rssi\":"+ this.rssi + ",\"firmwareVersion\":"+ this.firmwareVersion + "}";
    }
}
