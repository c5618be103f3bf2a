package com.dallevan.decom.fp.Trending.charts.TrendingAdapter;

/**
 * One row of the side list of the electrical and micron trending popups: the measurement's name,
 * its value and unit, and for microns the leak rate (delta).
 */
public class TrendingValue {
    private final String name;
    private final String value;
    private final String unit;
    private final String delta;

    public TrendingValue(String name, String value, String unit) {
        this(name, value, unit, "");
    }

    public TrendingValue(String name, String value, String unit, String delta) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.delta = delta;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getDelta() {
        return delta;
    }
}
