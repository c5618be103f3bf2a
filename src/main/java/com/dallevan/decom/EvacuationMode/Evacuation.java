/*
 * Remembers which tool was last chosen for evacuation, as a "serial-deviceType" string kept in
 * prevSelection and persisted in parameter 9 through ParameterData. validatePrevSelection compares
 * the current tool with that string, and getPrevSelectionFromDB reloads it. setContext must be
 * called before any save or load, because each builds ParameterData from the stored context.
 * Helpers also format serial numbers and vacuum values for display.
 */
package com.dallevan.decom.EvacuationMode;

import android.content.Context;

import com.dallevan.decom.FPD.Device;
import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.FPD.Tool;
import com.dallevan.decom.models.Parameter;
import com.dallevan.decom.models.ParameterData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evacuation {
    String prevSelection;
    Context context;

    public String getPrevSelection() {
        return prevSelection;
    }
    public void setContext(Context context) { this.context = context; }

    public void savePrevSelection(Tool tool) {
        // A null tool clears the selection; either way it is written to the database, where null
        // is stored as an empty string.
        if (tool != null) this.prevSelection = formatPreSelection(tool); else this.prevSelection = null;
        saveAsParameterInDB();
    }

    private String formatPreSelection(Tool tool) {
        // For example, serial ABC with device type T gives "ABC-T".
        return String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType());
    }

    public boolean isEqualToTool(Tool tool, Tool otherTool) {
        String otherSerialNumber = otherTool.getSerialNumber();
        String otherDevice = otherTool.getDeviceType();
        return tool.getSerialNumber().equals(otherSerialNumber) && tool.getDeviceType().equals(otherDevice);
    }

    /**
     * Returns true only when a selection is already stored and differs from the current tool; the
     * first call stores the tool and returns false.
     */
    public boolean validatePrevSelection(Tool currentTool) {
        if (currentTool == null) return false;

        /*The prevSelection is null when we open the evacuation for the first time*/
        if (getPrevSelection() == null) {
            savePrevSelection(currentTool);
            return false;
        } else return !getPrevSelection().equals(formatPreSelection(currentTool));
    }

    public String formatSerialNumber(Tool tool, String serialNumber) {
        // Devices get a short serial; other tools just drop the first four characters.
        if (tool instanceof Device) {
            // Greedy digits backtrack so group 1 holds the last four digits, e.g. "123456789A"
            // yields "6789"; without a match the last four characters, or the whole shorter
            // string, are used.
            String regex = "[0-9]+([0-9]{4})[a-zA-Z]?";
            Pattern r = Pattern.compile(regex);
            Matcher m = r.matcher(serialNumber);
            if (m.find()) return m.group(1);
            else return serialNumber.substring(Math.max(serialNumber.length() - 4, 0));
        } else return serialNumber.substring(4);
    }

    public String formatVacuumValue(String value,String unit,boolean displayDecimalValues){
        return MeasurementCalculations.convertValueForVacuum(value,unit,displayDecimalValues);
    }

    /**
     * Parameter 9 is created empty if missing and then re-read, so the later setValue always has a
     * stored row.
     */
    public void saveAsParameterInDB(){
        ParameterData parameterData = new ParameterData(context);
        // Parameter 9 stores the tool selected for evacuation
        Parameter parameter = parameterData.getParameter(9);
        if (parameter == null) {
            parameterData.save(new Parameter(9,"tool_in_evacuation",""));
            parameter = parameterData.getParameter(9);
        }
        parameter.setValue((this.prevSelection != null)?this.prevSelection:"");
        parameterData.save(parameter);
    }

    /**
     * Loads into prevSelection (empty becomes null, a missing parameter leaves it unchanged) and
     * returns null; read the result through getPrevSelection.
     */
    public String getPrevSelectionFromDB(){
        ParameterData parameterData = new ParameterData(context);
        Parameter parameter = parameterData.getParameter(9);
        if(parameter != null){
            String paramValue = parameter.getValue();
            this.prevSelection = (!paramValue.equals(""))? paramValue:null;
        }
        return null;
    }
    public boolean isSmanWithProductCode(String pcode) {
        // True only for product codes "BU" and "BV"; a null code gives false.
        return "BU".equals(pcode) || "BV".equals(pcode);
    }
}
