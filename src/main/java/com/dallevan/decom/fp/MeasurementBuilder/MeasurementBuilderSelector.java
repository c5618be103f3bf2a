/*
 * Holds one row of the measurement builder: a title, the container-type key it controls, an
 * integer selection that also serves as a 0/1 flag for boolean rows, an enabled flag and an
 * optional range. The boolean setter stores true as 1 and false as 0 through Boolean.compare, so
 * getSelectedValue serves both kinds of row. selectedValue2 is a second integer that the fragment
 * uses only for the outdoor dry bulb row.
 */
package com.dallevan.decom.fp.MeasurementBuilder;

import java.io.Serializable;

import javax.annotation.Nullable;

public class MeasurementBuilderSelector implements Serializable {
    private final String title;
    private final String affectedContainerType;
    private int[] optionsRange;
    private int selectedValue = 0;
    private boolean isEnabled = true;
    private boolean isBooleanSelector = false;
    private int selectedValue2 = 0;

    public MeasurementBuilderSelector(String title, String affectedContainerType) {
        this.title = title;
        this.affectedContainerType = affectedContainerType;
    }

    public void setSelectedValue(boolean selectedValue) {
        this.selectedValue = Boolean.compare(selectedValue, false);
    }
    public void setBooleanSelector(Boolean isBooleanSelector) { this.isBooleanSelector = isBooleanSelector; }
    public String getAffectedContainerType() {
        return affectedContainerType;
    }

    @Nullable
    public int[] getOptionsRange() {
        return optionsRange;
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public int getSelectedValue2() { return selectedValue2; }

    public String getTitle() {
        return title;
    }

    public boolean isBooleanSelector() {
        return isBooleanSelector;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void setOptionsRange(int[] optionsRange) {
        this.optionsRange = optionsRange;
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }
    public void setSelectedValue2(int selectedValue2) { this.selectedValue2 = selectedValue2; }
}
