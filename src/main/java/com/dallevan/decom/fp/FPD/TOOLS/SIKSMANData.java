/*
 * Holds one set of readings for a tool that reports suction and liquid line pressures and
 * temperatures, two bulb readings, barometer, vacuum, leak rate and a refrigerant code. It moves
 * these readings between a Map, keyed lookups and a hand-built JSON string. setValues fills the
 * fields from a Map, getIntValue and getFloatValue read them back by key, and getJSONData
 * serializes them together with the inherited identity fields. Overload markers "-OL" and "+OL"
 * are stored as floats just outside the two limits below and turned back into the marker strings
 * on output, so both directions depend on the same limits.
 */
package com.dallevan.decom.fp.FPD.TOOLS;

import com.dallevan.decom.fp.FPD.SIKToolData;

import java.util.Map;

public class SIKSMANData extends SIKToolData {

    public float slp = 0.0f;
    public float llp = 0.0f;
    public float slt = 0.0f;
    public float llt = 0.0f;

    public float oddb = 0.0f;
    public float idwb = 0.0f;
    public float barometer;
    public int refrigerant = 0;
    public float microns;
    public float leakRate;

    /**
     * A reading strictly below this limit, or strictly above the positive limit, counts as
     * overloaded. setValues stores "-OL" as -96.0 and "+OL" as about 1000.9, so getJSONData reads
     * them back as the markers.
     */
    private float negativeOverloadLimit = -95.0f;
    private float positiveOverloadLimit = 999.9f;

    /**
     * Copies only the identity and status fields from a generic tool record; every reading keeps
     * its default until setValues runs.
     */
    public SIKSMANData(SIKToolData toolData) {
        this.rssi = toolData.rssi;
        this.batteryLevel = toolData.batteryLevel;
        this.productCode = toolData.productCode;
        this.serialNumber = toolData.serialNumber;
        this.calibrationDate = toolData.calibrationDate;
        this.returnSupply = toolData.returnSupply;
    }

    public SIKSMANData(int batteryLevel, String productCode, String S_Number, String calibrationDate,
                       float slt, float slp, float llt, float llp, float oddb, float idwb,
                       float microns, float leakRate, int refrigerant) {
        this.batteryLevel = batteryLevel;
        this.productCode = productCode;
        this.serialNumber = S_Number;
        this.calibrationDate = calibrationDate;
        this.slt = slt;
        this.slp = slp;
        this.llt = llt;
        this.llp = llp;
        this.oddb = oddb;
        this.idwb = idwb;
        this.microns = microns;
        this.leakRate = leakRate;
        this.refrigerant = refrigerant;
    }

    public SIKSMANData() {
    }

    /**
     * Any key other than "refrigerant" yields 0.
     */
    @Override
    public int getIntValue(String key) {
        if (key.equals("refrigerant")) return refrigerant;
        return 0;
    }

    /**
     * Unknown keys yield 0, so a caller can't tell a missing key from a real zero reading.
     */
    @Override
    public float getFloatValue(String key) {
        if (key.equals("slt")) return slt;
        if (key.equals("slp")) return slp;
        if (key.equals("llt")) return llt;
        if (key.equals("llp")) return llp;
        if (key.equals("oddb")) return oddb;
        if (key.equals("idwb")) return idwb;
        if (key.equals("microns")) return microns;
        if (key.equals("leakRate")) return leakRate;

        return 0;
    }

    @Override
    public void setValues(Map data) {
        this.slp = ((Number) data.get("slp")).floatValue();
        this.llp = ((Number) data.get("llp")).floatValue();
        this.slt = readTemperature(data.get("slt"));
        this.llt = readTemperature(data.get("llt"));
        this.leakRate = ((Number) data.get("leakRate")).floatValue();
        this.microns = ((Number) data.get("microns")).floatValue();
        this.idwb = ((Number) data.get("idwb")).floatValue();
        this.barometer = ((Number) data.get("barometer")).floatValue();

        // oddb accepts a number or an overload marker; any other value, including null, leaves
        // oddb unchanged.
        Object oddbValue = data.get("oddb");
        if (oddbValue instanceof Number) {
            this.oddb = ((Number) oddbValue).floatValue(); // set the regular value
        } else if ("-OL".equals(oddbValue)) {
            this.oddb = this.negativeOverloadLimit - 1.0f; // set the negative overload value
        } else if ("+OL".equals(oddbValue)) {
            this.oddb = this.positiveOverloadLimit + 1.0f; // set the positive overload value
        }

        this.refrigerant = ((Number) data.get("refrigerant")).intValue();
        this.firmwareVersion = ((Number) data.get("firmwareVersion")).floatValue();
    }

    /**
     * Maps "-OL" to -96.0 and "+OL" to 1000.9 (each limit pushed one unit out), so a value read
     * from "+OL" passes the "> 999.9" test in getJSONData.
     */
    private float readTemperature(Object value) {
        if ("-OL".equals(value)) return this.negativeOverloadLimit - 1.0f;
        if ("+OL".equals(value)) return this.positiveOverloadLimit + 1.0f;
        return ((Number) value).floatValue();
    }

    public String getJSONData() {

        // Each temperature and oddb is written as a quoted "-OL" or "+OL" when outside the limits,
        // otherwise as its plain float text; for example -96.0 becomes "-OL" and 72.5 stays 72.5.
        String _llt;
        if(llt < negativeOverloadLimit){
            _llt = "\"-OL\"";
        } else if(llt > positiveOverloadLimit){
            _llt = "\"+OL\"";
        } else {
            _llt = llt + "";
        }
        String _slt;
        if(slt < negativeOverloadLimit){
            _slt = "\"-OL\"";
        } else if(slt > positiveOverloadLimit){
            _slt = "\"+OL\"";
        } else {
            _slt = slt + "";
        }

        String _oddb;
        if(oddb < negativeOverloadLimit){
            _oddb = "\"-OL\"";
        } else if(oddb > positiveOverloadLimit){
            _oddb = "\"+OL\"";
        } else {
            _oddb = oddb + "";
        }

        // Numeric fields go out unquoted, while returnSupply is written as the quoted text true or
        // false.
        return "{\"slp\":" + slp
                + ",\"llp\":" + llp
                + ",\"slt\":" + _slt
                + ",\"llt\":" + _llt
                + ",\"oddb\":" + _oddb
                + ",\"idwb\":" + idwb
                + ",\"barometer\":" + barometer
                + ",\"refrigerant\":" + refrigerant
                + ",\"microns\":" + microns
                + ",\"leakRate\":" + leakRate
                + ",\"productCode\":\"" + productCode
                + "\",\"calibrationDate\":\"" + calibrationDate
                + "\",\"serialNumber\":\"" + serialNumber
                + "\",\"returnSupply\":\"" + returnSupply
                + "\",\"batteryLevel\":" + batteryLevel
                + ",\"rssi\":" + rssi + "}";
    }
}
