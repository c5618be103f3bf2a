/*
 * Carries a [min, max] Y-axis pair and a flag telling whether to apply it.
 */
package com.dallevan.decom.fp.Trending.charts;

import java.util.ArrayList;
import java.util.List;

public class ResultYAxisLimit {

    public boolean updateYLimits;
    public List<Float> YLimits;

    public ResultYAxisLimit(List<Float> yLimits, boolean updateYLimits) {
        this.YLimits = new ArrayList<>();
        this.updateYLimits = updateYLimits;
        // Keeps the caller's list, not a copy.
        this.YLimits = yLimits;
    }

    public float getYMax() {
        return this.YLimits.get(1);
    }

    public float getYMin() {
        return this.YLimits.get(0);
    }
}
