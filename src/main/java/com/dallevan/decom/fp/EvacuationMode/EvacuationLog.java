/*
 * Holds one evacuation period: start and end readings, unit, elapsed time in milliseconds, and
 * flags for logged, expanded and SMAN. It round-trips through JSON with time kept in seconds, so
 * the JSON constructor multiplies by 1000 and toDictionary divides by 1000.
 * getFormattedMicronByUnit turns a reading into display text through MeasurementCalculations.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.util.Log;

import com.dallevan.decom.fp.FPD.MeasurementCalculations;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EvacuationLog {
    String LOG_TAG = "MICRONS LOG";

    private Double ini_microns = null;
    private Double end_microns = null;
    private String unit = null;
    private Double time = null;
    private int evacuationLogNumber;

    private Boolean isExpanded = true;
    private Boolean isSMAN;
    private Boolean isLogged;

    /**
     * Used for a live period: end reading, time and isLogged stay null until set.
     */
    EvacuationLog(Double ini_microns, String unit) {
        this.ini_microns = ini_microns;
        this.unit = unit;
    }

    EvacuationLog(JSONObject jsonObject) {
        try {
            this.ini_microns = jsonObject.getDouble("ini_microns");
            this.end_microns = jsonObject.isNull("end_microns") ? null : jsonObject.getDouble("end_microns");
            // Seconds to milliseconds: 90.5 becomes 90500.0.
            this.time = jsonObject.isNull("time") ? null : jsonObject.getDouble("time") * 1000.0;
            this.unit = jsonObject.getString("unit");
            // Any entry restored from JSON counts as logged.
            this.isLogged = true;
            // toDictionary writes isSMAN as a quoted string, so the text "null" maps back to null;
            // otherwise getBoolean reads the quoted "true" or "false".
            this.isSMAN = "null".equals(jsonObject.optString("isSMAN")) ? null : jsonObject.getBoolean("isSMAN");
        } catch (JSONException e) {
            // On a parse error, fields read before the failure keep their values and the rest stay
            // at defaults.
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    public String toDictionary() {
        String jsonString = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ini_microns", String.valueOf(ini_microns));
            jsonObject.put("end_microns", String.valueOf(end_microns));
            jsonObject.put("time", String.valueOf(time == null ? null : time / 1000.0));
            jsonObject.put("unit", unit);

            // Built by hand: null readings come out as a bare null, and isSMAN is quoted; for
            // example, time 90500.0 is written as "time":90.5.
            jsonString = "{\"ini_microns\":" + ini_microns
                    + ",\"end_microns\":" + end_microns
                    + ",\"time\":" + (time == null ? null : time / 1000.0)
                    + ",\"unit\":\"" + unit
                    + "\",\"isSMAN\":\"" + isSMAN
                    + "\"}";

        } catch (JSONException e) {
            Log.e("micronsLogCellError", e.getMessage());
        }

        return jsonString;
    }

    public String getFormattedMicronByUnit(Double value, String unit, Boolean isSman) {
        if (value != null){
            // Truncates to a whole number before conversion, e.g. 12.9 becomes "12"; Locale.US
            // keeps the digits ASCII.
            String stringValue = String.format(Locale.US,"%d", value.longValue());
            String valueConverterToUnit = MeasurementCalculations.convertValueForVacuum(stringValue, unit, isSman);
            return String.valueOf(valueConverterToUnit);
        }
        // A missing reading, such as the end of a live period, shows as empty text.
        return "";
    }

    //Region - GET
    public Double getEnd_microns() {
        return end_microns;
    }
    public int getEvacuationLogNumber() {
        return evacuationLogNumber;
    }
    public Double getIni_microns() {
        return ini_microns;
    }
    public Boolean getIsExpanded() {
        return isExpanded;
    }
    public Boolean getLogged() {
        return isLogged;
    }
    public Double getTime() {
        return time;
    }
    public String getUnit() {
        return unit;
    }

    //Region - SET
    public void setEnd_microns(Double end_microns) {
        this.end_microns = end_microns;
    }
    public void setEvacuationLogNumber(int numberOfLog) {
        this.evacuationLogNumber = numberOfLog;
    }
    public void setIsExpanded(Boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
    public void setIsSMAN(Boolean isSMAN) {
        this.isSMAN = isSMAN;
    }
    public void setLogged(Boolean logged) {
        isLogged = logged;
    }
    public void setTime(Double time) {
        this.time = time;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
}
