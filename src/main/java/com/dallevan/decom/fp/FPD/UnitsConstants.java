/*
 * Unit label strings, grouped by the quantity they measure; each is compared as an exact string.
 */
package com.dallevan.decom.fp.FPD;

public class UnitsConstants {
    // Pressure Units
    public static final String PSI = "psi";
    public static final String PA = "pa";
    public static final String PSIG = "PSIG";
    public static final String INWC = "inWC";
    public static final String BAR = "bar";
    public static final String MBAR = "mbar";
    public static final String MMWC = "mmWC";
    public static final String KPA = "kPa";
    public static final String MPA = "MPa";

    // Temperature Units
    public static final String FAHRENHEIT = "F";
    public static final String CELSIUS = "C";

    // Btuh Units
    public static final String BTU = "BTU";
    public static final String KW = "kW";

    // Vacuum Units
    public static final String MICRONS = "microns";
    /**
     * PASCALS and PA are separate strings, so a value stored as one does not equal the other.
     */
    public static final String PASCALS = "pascals";
    public static final String MTORR = "mTorr";
    /**
     * MBAR_VACUUM is "mBar" while MBAR is "mbar", so a case-sensitive comparison treats them as
     * different units.
     */
    public static final String MBAR_VACUUM = "mBar";
    public static final String MMHG = "mmHg";
    public static final String TORR = "Torr";

    // Airflow Units
    public static final String M3H = "m3h";
    public static final String CFM = "CFM";
    public static final String LS = "l/s";

    // Length and Weight Units
    public static final String FEET = "ft";
    public static final String METERS = "m";
    public static final String POUNDS = "lb";
}
