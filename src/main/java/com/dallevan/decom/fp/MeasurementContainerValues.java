package com.dallevan.decom.fp;

import java.util.Map;

/**
 * The cells of one container of the TEET tab, by measurement name, with the container's type
 * (capacity, measurements_air, diagnostics_refrigerant...).
 */
public class MeasurementContainerValues {
    private final String type;
    private final Map<String, MeasurementValue> values;

    public MeasurementContainerValues(String type, Map<String, MeasurementValue> values) {
        this.type = type;
        this.values = values;
    }

    public String getType() {
        return type;
    }

    public Map<String, MeasurementValue> getValues() {
        return values;
    }
}
