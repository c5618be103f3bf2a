/*
 * Holds one unit setting: a fixed name, title and JSONArray of options, the currently selected
 * label, a flag for whether a numeric length field is shown, and that length as a string. The
 * adapter reads all of these and changes only the selected label and the length.
 */
package com.dallevan.decom.fp.UnitSettings;

import java.io.Serializable;

import org.json.JSONArray;

public class UnitSettingsSelector implements Serializable {
    private final String name;
    private final String titleLabel;
    private final JSONArray options;
    private String value;
    /**
     * Defaults to false, so a length field appears only after setEditValue(true).
     */
    private boolean editValue = false;
    private String lengthValue;

    public UnitSettingsSelector(String name, String titleLabel, JSONArray options, String value) {
        this.name = name;
        this.titleLabel = titleLabel;
        this.options = options;
        this.value = value;
    }

    public boolean getEditValue(){
        return editValue;
    }

    public String getLengthValue(){
        return lengthValue;
    }

    public String getName(){
        return name;
    }

    public JSONArray getOptions(){
        return options;
    }

    public String getTitle(){
        return titleLabel;
    }

    public String getValue(){
        return value;
    }

    public void setEditValue(boolean value){
        editValue = value;
    }

    public void setLengthValue(String value) {
        lengthValue = value;
    }

    /**
     * The value is not checked against options; the adapter's picker falls back to index 0 when it
     * is absent.
     */
    public  void setSelectedValue(String value) {
        this.value = value;
    }
}
