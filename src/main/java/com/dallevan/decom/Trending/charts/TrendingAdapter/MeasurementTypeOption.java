/*
 * Pairs the key that the option adapter matches against its selection with the name it displays.
 */
package com.dallevan.decom.Trending.charts.TrendingAdapter;

import java.io.Serializable;

public class MeasurementTypeOption implements Serializable {
    String key;
    String name;

    public MeasurementTypeOption(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
