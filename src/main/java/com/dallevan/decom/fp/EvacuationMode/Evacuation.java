/*
 * Tracks the tool last chosen for evacuation as a "serial-deviceType" string and persists it in
 * the parameter store under key 9. It also supplies formatting helpers for serial numbers and
 * vacuum readings. setContext must run before any store access, since ParameterData is built from
 * the context field. validatePrevSelection records the first tool it sees and afterwards reports
 * whether a given tool differs from the stored one.
 */
package com.dallevan.decom.fp.EvacuationMode;

import android.content.Context;

import com.dallevan.decom.fp.FPD.Device;
import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evacuation {
    Context context;
    String prevSelection;

    public void savePrevSelection(Tool tool) {
        // A null tool clears the selection, which the store then keeps as an empty string.
        prevSelection = tool!=null?formatPreSelection(tool):null;
        saveAsParameterInDB();
    }

    private String formatPreSelection(Tool tool) {
        return String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType());
    }

    public boolean isEqualToTool(Tool prevSelection, Tool currentSelection) {
        String serialNumberSelected = currentSelection.getSerialNumber();
        String deviceTypeSelected = currentSelection.getDeviceType();

        return prevSelection.getSerialNumber().equals(serialNumberSelected) && prevSelection.getDeviceType().equals(deviceTypeSelected);
    }

    /**
     * First call with a non-null tool records it and returns false; later calls return true only
     * on a mismatch, e.g. stored "123-A" against serial 123 type B gives "123-B", so true.
     */
    public boolean validatePrevSelection(Tool tool) {
        if (tool == null) return false;
        if (getPrevSelection() == null) {
            savePrevSelection(tool);
            return false;
        }
        return !getPrevSelection().equals(formatPreSelection(tool));
    }

    public String formatSerialNumber(Tool selectedTool, String serialNumber) {
        if (selectedTool instanceof Device) {
            // Takes the last four digits of a run of five or more digits, optionally followed by
            // one letter: "1234567A" gives "4567", because the greedy [0-9]+ takes "123". Without
            // a match it keeps the last four characters, or the whole string if it is shorter.
            String regex = "[0-9]+([0-9]{4})[a-zA-Z]?";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(serialNumber);
            if (m.find()) return m.group(1);
            return serialNumber.substring(Math.max(serialNumber.length() - 4, 0));
        }

        // Other tools drop the first four characters; a string shorter than four makes substring
        // throw.
        return serialNumber.substring(4);
    }

    public String formatVacuumValue(String vacuum, String evacuationUnit, boolean isSmanWithProductCode) {
        return MeasurementCalculations.convertValueForVacuum(vacuum,evacuationUnit, isSmanWithProductCode);
    }

    public void saveAsParameterInDB() {
        ParameterData parameterData = new ParameterData(context);
        // Must be the same key that getPrevSelectionFromDB reads.
        Integer key = 9;
        Parameter prevSelectionParameter = parameterData.getParameter(key);
        // Creates the row when missing and reads it back, so there is an object to set the value
        // on.
        if(prevSelectionParameter == null) {
            parameterData.save(new Parameter(key, "tool_in_evacuation", ""));
            prevSelectionParameter = parameterData.getParameter(key);
        }
        prevSelectionParameter.setValue(prevSelection != null ? prevSelection: "");
        parameterData.save(prevSelectionParameter);
    }

    public String getPrevSelectionFromDB() {
        ParameterData parameterData = new ParameterData(context);
        Integer prevSelectionKey = 9;
        Parameter prevSelectionParameter = parameterData.getParameter(prevSelectionKey);
        if(prevSelectionParameter != null) {
            String prevSelectionParameterValue = prevSelectionParameter.getValue();
            // Empty maps back to null, mirroring saveAsParameterInDB; the result lands in
            // prevSelection, and callers read it through getPrevSelection because this method
            // returns null.
            prevSelection = prevSelectionParameterValue.equals("") ? null : prevSelectionParameterValue;
        }
        return null;
    }

    public boolean isSmanWithProductCode(String productCode) {
        // productCode must be non-null.
        return productCode.equals("BU") || productCode.equals("BV");
    }

    //Region - GETTER
    public String getPrevSelection() {
        return prevSelection;
    }
    //Region - END GETTER

    public void setContext(Context context) {
        this.context = context;
    }
}
