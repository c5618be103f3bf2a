/*
 * Keeps one tightness test record: copies of the start and stop measurement lists, the start and
 * end timestamps, a duration, and a way to write all of it as a JSON-style string. The constructor
 * fills both lists through setStartValues and setStopValues, which build new MeasurementValue
 * objects flagged as held tightness measurements instead of keeping the caller's objects. Only the
 * stop copies carry tool and legacy tool, so toDictionary reads device details from stopValues
 * alone. Call setSaveWithToolInfo before toDictionary when the output should embed each stop
 * value's full tool JSON.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.Context;

import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.MeasurementValue;

import java.util.ArrayList;
import java.util.List;

public class TightnessLog {
    private List<MeasurementValue> startValues;
    private List<MeasurementValue> stopValues;
    private int tightnessLogNumber;
    /**
     * Starts expanded; it is only stored here and read back through getIsExpanded.
     */
    private Boolean isExpanded = true;
    /**
     * Defaults to false, so stop entries are written with a plain type and id unless
     * setSaveWithToolInfo(true) is called first.
     */
    private Boolean saveWithToolInfo = false;
    private long startTime;
    private long endTime;
    /**
     * toDictionary divides this by 1000 and unboxes it, so a null time makes that call throw.
     */
    private Double time;

    public TightnessLog(List<MeasurementValue> start, List<MeasurementValue> end, long startTime, long endTime, Double time, Context context) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.time = time;

        // Both lists are iterated while copying, so neither argument may be null; an empty list
        // gives an empty copy.
        setStartValues(start, context);
        setStopValues(end, context);

    }

    public void setStopValues(List<MeasurementValue> stopValues, Context context) {
        this.stopValues = new ArrayList<>();

        for(MeasurementValue x : stopValues) {
            MeasurementValue localMeasurementValue = new MeasurementValue(context);
            // The raw value is set separately after this init because toDictionary writes
            // getRaw_value, not getValue.
            localMeasurementValue.initMeasurementValues(x.getName(),
                    x.getLabel(),
                    x.getUnit(),
                    x.getValue(),
                    false);
            localMeasurementValue.setRaw_value(x.getRaw_value());
            // Tool references are copied only for stop values; toDictionary looks them up only in
            // stopValues.
            localMeasurementValue.setTool(x.getTool());
            localMeasurementValue.setLegacyTool(x.getLegacyTool());
            localMeasurementValue.setTightnessMeasurement(true);
            localMeasurementValue.setHold(true);
            this.stopValues.add(localMeasurementValue);
        }
    }

    public void setStartValues(List<MeasurementValue> startValues, Context context) {
        this.startValues = new ArrayList<>();

        for(MeasurementValue x : startValues) {
            MeasurementValue localMeasurementValue = new MeasurementValue(context);
            localMeasurementValue.initMeasurementValues(x.getName(),
                    x.getLabel(),
                    x.getUnit(),
                    x.getValue(),
                    false);
            localMeasurementValue.setRaw_value(x.getRaw_value());
            // Start copies get no tool, so their entries carry only a name and a value.
            localMeasurementValue.setTightnessMeasurement(true);
            localMeasurementValue.setHold(true);
            this.startValues.add(localMeasurementValue);
        }
    }

    public String toDictionary() {
        StringBuilder jsonPayload = new StringBuilder();
        // For example, a time of 90000.0 is written as "90.0".
        Double realTime = this.time / 1000;
        // Every number is written as a quoted string, including the two timestamps.
        jsonPayload.append("{\"time\":\"" + realTime + "\", \"start_time\":\"" + this.startTime + "\", \"end_time\":\"" + this.endTime + "\", \"data\":[");

        // Counts the entries written across both loops, so that only the first entry overall opens
        // with "{" and each later one with ",{". When startValues is empty, the first stop entry
        // still gets no leading comma.
        int val = 0;

        for (MeasurementValue m : this.startValues) {
            String name = "start_" + m.getName();
            String numericalVal = m.getRaw_value();
            if (val == 0) {
                jsonPayload.append("{");
            } else {
                jsonPayload.append(",{");
            }

            jsonPayload.append(String.format("\"name\":\"%s\",", name));
            // A null raw value is written as "-".
            if (numericalVal != null) {
                jsonPayload.append(String.format("\"value\":\"%s\"", numericalVal));
            } else {
                jsonPayload.append(String.format("\"value\":\"%s\"", "-"));
            }
            jsonPayload.append("}");
            val++;
        }

        for (MeasurementValue m : this.stopValues) {
            Tool device = null;
            String deviceId = "";
            String deviceType = "";
            String name = "end_" + m.getName();
            String numericalVal = m.getRaw_value();

            if (val == 0) {
                jsonPayload.append("{");
            } else {
                jsonPayload.append(",{");
            }

            jsonPayload.append(String.format("\"name\":\"%s\",", name));
            if (numericalVal != null) {
                // The comma is always needed here because a tool/device pair or a type/id pair
                // follows.
                jsonPayload.append(String.format("\"value\":\"%s\",", numericalVal));
            } else {
                jsonPayload.append(String.format("\"value\":\"%s\",", "-"));
            }

            // Tool wins over legacy tool. When neither is set, device stays null and type and id
            // stay empty strings, so the entry takes the else branch below with "type":"" and
            // "id":"".
            if (m.getTool() != null) {
                deviceType = m.getTool().getDeviceType();
                deviceId = m.getTool().getSerialNumber();
                device = m.getTool();
            } else if (m.getLegacyTool() != null) {
                deviceId = m.getLegacyTool().getSerialNumber();
                deviceType = m.getLegacyTool().getDeviceType();
                device = m.getLegacyTool();
            }

            if (this.saveWithToolInfo && device != null) {
                // The tool JSON goes in unquoted as a nested object, and "device" replaces the
                // type/id pair.
                jsonPayload.append(String.format("\"tool\":%s,", device.getJSONData()));
                jsonPayload.append(String.format("\"device\":\"%s\"", deviceType));
            } else {
                jsonPayload.append(String.format("\"type\":\"%s\",", deviceType));
                jsonPayload.append(String.format("\"id\":\"%s\"", deviceId));
            }

            jsonPayload.append("}");
            val++;
        }
        // With both lists empty the output ends in "data":[]}.
        jsonPayload.append("]}");
        return jsonPayload.toString();

    }

    public Boolean getIsExpanded() {
        return isExpanded;
    }

    public List<MeasurementValue> getStartValues() {
        return startValues;
    }

    public List<MeasurementValue> getStopValues() {
        return stopValues;
    }

    /**
     * The constructor never sets this, so it reads 0 until setTightnessLogNumber is called.
     */
    public int getTightnessLogNumber() {
        return tightnessLogNumber;
    }

    public Double getTime() {
        return time;
    }

    public void setIsExpanded(Boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public void setSaveWithToolInfo(Boolean saveWithToolInfo) {
        this.saveWithToolInfo = saveWithToolInfo;
    }

    public void setTightnessLogNumber(int tightnessLogNumber) {
        this.tightnessLogNumber = tightnessLogNumber;
    }

    public void setTime(Double time) {
        this.time = time;
    }
}
