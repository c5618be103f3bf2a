/*
 * Remembers which tool was last used for combustion as serial-and-device-type text. It persists
 * that text in parameter 10, "tool_in_combustion", through ParameterData, so a later check can
 * tell whether a different tool is now in use. setContext must be called before any method that
 * touches the database.
 */
package com.dallevan.decom.fp.Combustion;

import android.content.Context;

import com.dallevan.decom.fp.FPD.Tool;
import com.dallevan.decom.fp.models.Parameter;
import com.dallevan.decom.fp.models.ParameterData;

public class CombustionTemporaryStorage {
    String prevSelection;
    Context context;

    public void savePrevSelection(Tool previousTool) {
        prevSelection = previousTool != null ? formatPreSelection(previousTool) : null;
        saveAsParameterInDB();
    }

    private String formatPreSelection(Tool tool) {
        // E.g. serial "A1" and device type "3" give "A1-3".
        return String.format("%s-%s", tool.getSerialNumber(), tool.getDeviceType());
    }

    public boolean isEqualToTool(Tool tool, Tool deviceTool) {
        String sn = deviceTool.getSerialNumber();
        String deviceType = deviceTool.getDeviceType();

        return tool.getSerialNumber().equals(sn) && tool.getDeviceType().equals(deviceType);
    }
    //Returns true if the current tool differs from the previous combustion tool
    //If no previous selection exists, the current tool is saved and false is returned
    public boolean validatePrevSelection(Tool actualTool) {
        if (actualTool == null) {
            return false;
        }

        // Compares only the in-memory selection, so a persisted one counts only after
        // getPrevSelectionFromDB has loaded it; otherwise the first tool seen is saved and
        // reported as unchanged.
        if (getPrevSelection() == null) {
            savePrevSelection(actualTool);
            return false;
        }

        return !getPrevSelection().equals(formatPreSelection(actualTool));
    }

    public void saveAsParameterInDB() {
        // Creates the parameter with an empty value when it is missing and reads it back before
        // setting it; a null selection is stored as "".
        ParameterData paramData = new com.dallevan.decom.fp.models.ParameterData(context);
        Integer parameterId = 10;
        Parameter toolInCombustionParameter = paramData.getParameter(parameterId);

        if (toolInCombustionParameter == null) {
            paramData.save(new Parameter(parameterId, "tool_in_combustion", ""));
            toolInCombustionParameter = paramData.getParameter(parameterId);
        }

        toolInCombustionParameter.setValue(prevSelection != null ? prevSelection : "");
        paramData.save(toolInCombustionParameter);
    }

    public String getPrevSelectionFromDB() {
        Parameter toolInCombustionParameter = new ParameterData(context).getParameter(10);

        if (toolInCombustionParameter != null) {
            String parameterValue = toolInCombustionParameter.getValue();
            // Empty text maps back to null; when no parameter exists, the in-memory selection is
            // returned unchanged.
            prevSelection = parameterValue.equals("") ? null : parameterValue;
        }

        return prevSelection;
    }

    public String getPrevSelection() {
        return prevSelection;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
