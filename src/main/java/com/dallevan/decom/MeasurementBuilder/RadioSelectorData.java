package com.dallevan.decom.MeasurementBuilder;

/** RadioSelectorData class.
 *  This class is in charge of holding data
 *  about single container to show or hide on
 *  UI and live look-in views
 */
public class RadioSelectorData {

    /** String type value */
    private String title;
    /** Integer type value */
    private int buttonCount;
    /** Object type value */
    private Object selectedValue;
    /** Object type value */
    private Object disabledValue;
    /** String type value */
    private String affectedContainerType;

    /** This is class constructor
     *  @param title Type: String
     *  @param buttonCount Type: Integer
     *  @param selectedValue Type: Object
     *  @param disabledValue Type: Object
     *  @param affectedContainerType Type: String
     */
    public RadioSelectorData(
            String title,
            int buttonCount,
            Object selectedValue,
            Object disabledValue,
            String affectedContainerType
    ) {
        this.title                  = title;
        // 0 marks a yes/no row. Any other value n gives numeric buttons 0 to n-1.
        this.buttonCount            = buttonCount;
        // May be an Integer, a Boolean, or a String restored from settings. All readers compare it
        // through toString.
        this.selectedValue          = selectedValue;
        // Null leaves every button enabled. For numeric rows, n enables only indexes above n. For
        // yes/no rows, true disables "yes".
        this.disabledValue          = disabledValue;
        // Serves as the JSON settings key and the lookup key, so each row needs a distinct type.
        this.affectedContainerType  = affectedContainerType;
    }

    /** Gets title label
     *  @return title label
     */
    public String getTitle() {
        return title;
    }

    /** Gets UI buttons number
     *  @return UI buttons number
     */
    public int getButtonCount() {
        return buttonCount;
    }

    /** Gets selected value
     *  @return selected value
     */
    public Object getSelectedValue() {
        return selectedValue;
    }

    /** Gets disabled value
     *  @return disabled value
     */
    public Object getDisabledValue() {
        return disabledValue;
    }

    /** Gets affected container value
     *  @return Affected container type
     */
    public String getAffectedContainerType() {
        return affectedContainerType;
    }

    /** Sets value to selected value
     *  @param selectedValue selected value to set
     */
    public void setSelectedValue(Object selectedValue) {
        this.selectedValue = selectedValue;
    }

    /** Sets value to disabled state
     *  @param disabledValue value to disable
     */
    public void setDisabledValue(Object disabledValue) {
        this.disabledValue = disabledValue;
    }
}
