package com.dallevan.decom.ClampMeter;

/**
 * Fields here are implicitly static final constants. Implementers shadow them with their own
 * instance fields.
 */
public interface ClampMeterCellData {
    /**
     * Each cell on the clamp meter must have certain values related to them.
     */
    public String name = "";
    public String label = "";
    public String unit = "";
    public String value = "";
    public double raw_value = 0.0;

    /**
     * Initialises the values of the cell. The raw value is not set here.
     * @param label The label shown on the cell.
     * @param name The name of the reading.
     * @param unit The units associated with that reading.
     */
    public void initWith(String label, String name, String unit);
}
