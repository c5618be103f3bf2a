/*
 * Serializable option that pairs a key, matched against the adapter's selection, with the name
 * shown on its button.
 */
package com.dallevan.decom.fp.Trending.charts.TrendingAdapter;

import java.io.Serializable;

public class MeasurementTypeOption implements Serializable {

    String name;
    String key;

    public MeasurementTypeOption(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
