/*
 * Holds a Y-axis limit pair, with index 0 as min and index 1 as max, and a flag telling the caller
 * whether to apply it.
 */
package com.dallevan.decom.Trending.charts;

import java.util.ArrayList;
import java.util.List;

public class ResultYAxisLimit {

    boolean updateYLimits = false;
    List<Float> YLimits = new ArrayList<>();

    public ResultYAxisLimit( List<Float> YLimits, boolean updateYLimits  ){
        this.updateYLimits = updateYLimits;
        this.YLimits = YLimits;
    }

    public float getYMax() {
        return YLimits.get( 1 );
    }

    public float getYMin() {
        return YLimits.get( 0 );
    }
}
