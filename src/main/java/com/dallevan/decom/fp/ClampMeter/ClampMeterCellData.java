/*
 * Declares initWith for reading cells; its fields are implicit constants, hidden by the
 * implementing class's fields.
 */
package com.dallevan.decom.fp.ClampMeter;

public interface ClampMeterCellData
{
    String label = "";
    String name = "";
    double raw_value = 0;
    String unit = "";
    String value = "";
    void initWith(String _label, String _name, String _unit);

}
