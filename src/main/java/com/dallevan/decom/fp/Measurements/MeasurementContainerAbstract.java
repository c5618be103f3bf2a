/*
 * Common contract for a measurement container such as Manometer: its name and number, its cells,
 * an optional trending view, JSON saving and archive restore, feeding readings into shared
 * calculation maps, enabled state, and recomputing derived values and unit conversions.
 */
package com.dallevan.decom.fp.Measurements;

import com.dallevan.decom.fp.MeasurementValue;
import com.dallevan.decom.fp.Trending.charts.OldTrending.TrendingViewFragment;

import java.util.HashMap;
import java.util.List;

public interface MeasurementContainerAbstract {
    String getName();

    Integer getInnerNumbering();
    List<MeasurementValue> getMeasurementValues();

    TrendingViewFragment getTrendingViewFragment();
    void setTrendingViewFragment(TrendingViewFragment trendingViewFragment);

    String getJSONValue();
    void setDataForContainer(HashMap<String, Object> containerData);

    void updateValue(String cellName, String correctedValue);
    HashMap<String, String> getCalculations_ValuesRangeChecked();
    HashMap<String, Float> getCalculations_values();

    void validateActionButtonsState();

    void setEnabled(boolean isEnabled);
    boolean isEnabled();

    void calculateMeasurements();
    String convertUnitsValue(String elementName, String valueToConvert);
}
