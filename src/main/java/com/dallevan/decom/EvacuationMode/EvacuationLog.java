/*
 * Holds one evacuation vacuum reading: start and end microns, unit, elapsed time in milliseconds
 * and a logged flag. A record is started from an initial reading, or rebuilt from JSON whose time
 * is in seconds. toDictionary turns it back into JSON text with the time in seconds again, and a
 * formatter converts a micron reading for a display unit.
 */
package com.dallevan.decom.EvacuationMode;

import android.util.Log;

import com.dallevan.decom.FPD.MeasurementCalculations;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EvacuationLog {
    String LOG_TAG = "MICRONS LOG";
    private Double ini_microns = null;
    private Double end_microns = null;
    private String unit = null;
    private Double time = null;
    private Boolean isLogged;

    /**
     * Starts a reading; end value, time and logged flag stay null until set.
     */
    EvacuationLog(Double ini_microns, String unit) {
        this.ini_microns = ini_microns;
        this.unit = unit;
    }

    /**
     * JSON time is seconds, scaled to milliseconds, e.g. 2.5 becomes 2500.0; if any key is missing
     * the error is logged, later fields stay null and isLogged is not set.
     */
    EvacuationLog(JSONObject dicData) {
        try {
            this.ini_microns = dicData.getDouble("ini_microns");
            this.end_microns = dicData.getDouble("end_microns");
            this.time = dicData.getDouble("time") * 1000.0;
            this.unit = dicData.getString("unit");
            this.isLogged = true;
        } catch (JSONException error) {
            Log.e(LOG_TAG, error.getMessage());
        }

    }

    public Double getIni_microns() {
        return ini_microns;
    }

    public Double getEnd_microns() {
        return end_microns;
    }

    public void setEnd_microns(Double end_microns) {
        this.end_microns = end_microns;
    }
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
    public Double getTime() {
        return time;
    }
    public void setTime(Double time) {
        this.time = time;
    }
    public Boolean getLogged() {
        return isLogged;
    }
    public void setLogged(Boolean logged) {
        isLogged = logged;
    }

    /**
     * The returned text is built by concatenation with time divided back to seconds, e.g. 2500.0
     * gives 2.5; a null micron value prints as null.
     */
    public String toDictionary() {
        try {
            JSONObject dictionary = new JSONObject();
            dictionary.put("ini_microns", String.valueOf(ini_microns));
            dictionary.put("end_microns", String.valueOf(end_microns));
            dictionary.put("time", String.valueOf(time / 1000));
            dictionary.put("unit", unit);
            return "{\"ini_microns\":" + ini_microns + ",\"end_microns\":" + end_microns + ",\"time\":" + time / 1000 + ",\"unit\":\"" + unit + "\"}";

        } catch (JSONException error) {
            Log.e("micronsLogCellError", error.getMessage());
            return "";
        }
    }

    public String getFormattedMicronByUnit(Double ini_microns, String unit, Boolean display_decimal_value){
        // The reading is truncated to a whole number, e.g. 512.9 becomes "512", using US
        // formatting before unit conversion; a null reading gives an empty string.
        if(ini_microns != null) return String.valueOf(MeasurementCalculations.convertValueForVacuum(String.format(Locale.US, "%d", ini_microns.longValue()), unit, display_decimal_value));
        return "";
    }
}
