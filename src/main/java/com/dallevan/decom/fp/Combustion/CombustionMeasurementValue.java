/*
 * Holds one combustion measurement: its key name, display label, unit and current text value. It
 * also carries flags for hold, error, enabled, live and hidden, plus an optional click handler. A
 * value starts as an empty marker, changes through updateValue with a JSON reading or through
 * setValue, and returns to that marker through resetMeasurement. The adapters read these fields to
 * fill and colour their cells.
 */
package com.dallevan.decom.fp.Combustion;

import android.view.View;

import com.dallevan.decom.fp.Constants;
import com.dallevan.decom.fp.FPD.FPUtils;
import com.dallevan.decom.fp.util.Util;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class CombustionMeasurementValue implements Serializable {
    private String name;
    private String label;
    private String unit;
    private String value;
    /**
     * The reset target used by resetMeasurement: "--" unless the four-argument constructor
     * supplies a value.
     */
    private String initialEmptyValue = "--";
    private String rawValue;
    private Boolean isHold = false;
    private Boolean hasError = false;
    private Boolean isEnabled = true;
    private Boolean isLiveValue = false;
    private String decimalFormat = "0.0";
    private boolean isHidden = false;

    /**
     * Transient, so it is not serialized and is null after deserialization, which leaves the value
     * cell with no click listener.
     */
    @Nullable
    private transient View.OnClickListener onPressed;

    public CombustionMeasurementValue(String name, String label, String unit) {
        this.value = initialEmptyValue;
        this.name = name;
        this.label = label;
        this.unit = unit;
    }

    public CombustionMeasurementValue(String name, String label, String unit, String value) {
        this(name, label, unit);

        this.value = value;
        // The given value also becomes the reset target, so resetMeasurement returns to it instead
        // of "--".
        this.initialEmptyValue = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isNaVal() {
        // value must be non-null here, since equals is called on it; the same holds for isNsVal.
        return value.equals(Constants.NA_VAL);
    }

    public boolean isNsVal() {
        return value.equals(Constants.NS_VAL);
    }

    public Boolean getIsHold() {
        return isHold;
    }

    public Boolean getLiveValue() {
        return isLiveValue;
    }

    public Boolean getHasError() {
        return hasError;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public String getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }


    public String getInitialEmptyValue() {
        return initialEmptyValue;
    }

    @Nullable
    public View.OnClickListener getOnPressed() {
        return onPressed;
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * A numeric "value" is re-rendered with decimalFormat ("0.0" unless changed); text such as
     * overload markers is stored as received. A missing key raises JSONException, which is
     * swallowed. If only "raw_value" is missing, value is already updated while rawValue keeps its
     * old content. A null object changes nothing.
     */
    public void updateValue(JSONObject valueObject) {
        if (valueObject == null) {
            return;
        }
        try {
            if (Util.isValueNumeric(valueObject.getString("value"))) {
                this.value = FPUtils.formatDecimals(Float.parseFloat(valueObject.getString("value")), this.decimalFormat);
            } else {
                this.value = valueObject.getString("value");
            }

            this.rawValue = valueObject.getString("raw_value");
        } catch (JSONException e) {
        }
    }

    // Restores the initial empty value and clears the raw value and hold state
    public void resetMeasurement() {
        // Only value, rawValue and hold change; the error, live, enabled and hidden flags stay as
        // they are.
        this.value = this.initialEmptyValue;
        this.rawValue = null;
        this.isHold = false;
    }

    /**
     * Affects only later updateValue calls; the current value is not reformatted.
     */
    public void setDecimalFormat(String decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public void setIsHold(Boolean isHold) {
        this.isHold = isHold;
    }

    public void setHasError(Boolean hasError) {
        this.hasError = hasError;
    }

    public void setLiveValue(Boolean liveValue) {
        isLiveValue = liveValue;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public void setOnPressed(View.OnClickListener onPressed) {
        this.onPressed = onPressed;
    }

    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }
}
