/*
 * Contract shared by the measurement cards: each exposes a name, its cells and two calculation
 * maps keyed by cell name. Each also provides JSON export, archive restore, a calculation step,
 * unit conversion, an optional trending chart and an inner number.
 */
package com.dallevan.decom.Measurements;

import com.dallevan.decom.MeasurementValue;
import com.dallevan.decom.Trending.charts.TrendingViewFragment;

import java.util.HashMap;
import java.util.List;

public interface MeasurementContainerAbstract {

    String getName();
    List<MeasurementValue> getMeasurementValues();
    HashMap<String, String> getCalculations_ValuesRangeChecked();
    HashMap<String, Float> getCalculations_values();
    void updateValue(String name, String value);
    String getJSONValue();
    void setDataForContainer(HashMap<String, Object> dataForContainer);
    void calculateMeasurements();
    String convertUnitsValue(String value, String unit);
    void setTrendingViewFragment(TrendingViewFragment t);
    TrendingViewFragment getTrendingViewFragment();
    Integer getInnerNumbering();

}
