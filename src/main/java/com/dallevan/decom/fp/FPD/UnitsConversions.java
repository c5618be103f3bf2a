/*
 * Converts measured values from one fixed source unit to a target unit named by a case-sensitive
 * string, covering temperature, airflow, pressure, enthalpy, capacity and vacuum. A null or
 * unrecognised target returns the value unchanged. The String overloads parse the number, call the
 * matching double overload and format the result with FPUtils.formatDecimals; if the text is not a
 * number, the NumberFormatException is swallowed and the input string is returned as is, so a
 * placeholder such as "--" passes through.
 */
package com.dallevan.decom.fp.FPD;

public class UnitsConversions {
    /**
     * isDelta drops the 32-degree offset because a temperature difference has none: 212 F gives
     * (212 - 32) / 1.8 = 100 C, while a delta of 18 F gives 10 C.
     */
    public static double convertTemperatureFromFahrenheit(double value, String parsedOutputFormat, boolean isDelta) {
        // Needed before the switch, because switching on a null String throws
        // NullPointerException; every switch-based converter here has the same guard.
        if (parsedOutputFormat == null) return value;
         return switch (parsedOutputFormat) {
            case "C" -> (value - (!isDelta ? 32 : 0)) / 1.8;
            default -> value;
        };
    }

    public static double convertTemperatureFromFahrenheit(double value, String parsedOutputFormat) {
        return convertTemperatureFromFahrenheit(value, parsedOutputFormat, false);
    }

    /**
     * Only NumberFormatException is caught, so a null number still throws NullPointerException
     * from Double.parseDouble.
     */
    public static String convertTemperatureFromFahrenheit(String number, String parsedOutputFormat, String decimalCount, boolean isDelta) {
        try {
            double value = Double.parseDouble(number);
            value = convertTemperatureFromFahrenheit(value, parsedOutputFormat, isDelta);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }
    public static String convertTemperatureFromFahrenheit(String number, String parsedOutputFormat, String decimalCount) {
        return convertTemperatureFromFahrenheit(number, parsedOutputFormat, decimalCount, false);
    }

    public static double convertTemperatureFromCelsius(double value, String parsedOutputFormat) {
        return convertTemperatureFromCelsius(value, parsedOutputFormat, false);
    }

    public static double convertTemperatureFromCelsius(double value, String parsedOutputFormat, boolean isDelta) {
        if (parsedOutputFormat == null) return value;
        return switch (parsedOutputFormat) {
            // Inverse of the Fahrenheit conversion: 100 C gives 1.8 * 100 + 32 = 212 F, and a
            // delta of 10 gives 18.
            case "F" -> (1.8 * value) + (!isDelta ? 32 : 0);
            default -> value;
        };
    }

    public static double convertAirflowFromM3h(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // Multiplies by a per-unit factor: 100 m3h gives 58.8578 CFM or 27.7778 l/s; the float
        // default 1f widens to exactly 1.0.
        double multipler = switch (parsedOutputFormat) {
            case "CFM" -> 0.588578;
            case "l/s" -> 0.277778;
            default -> 1f;
        };
        return value * multipler;
    }

    public static double convertAirflowFromLs(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // The target keys are "CFM" and "m3h"; m3h divides by the same 0.277778 factor, so 1 l/s
        // gives about 3.6 m3h and 2.1188799728 CFM.
        return switch (parsedOutputFormat) {
            case "CFM" -> value * 2.1188799728;
            case "m3h" -> value / 0.277778;
            default -> value;
        };
    }

    public static double convertAirflowFromCFM(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // Divides by the factors used when converting to CFM, so 0.588578 CFM gives 1 m3h and
        // 2.1188799728 CFM gives 1 l/s.
        return switch (parsedOutputFormat) {
            case "m3h" -> value / 0.588578;
            case "l/s" -> value / 2.1188799728;
            default -> value;
        };
    }
    public static String convertAirflowFromCFM(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertAirflowFromCFM(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertPressureFromPsig(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // Multiplies psig by fixed factors: 10 psig gives 68.95 kPa, 0.69 bar or about 0.0689 MPa.
        return switch (parsedOutputFormat) {
            case "kPa" -> value * 6.895;
            case "bar" -> value * 0.069;
            case "MPa" -> value * 0.006894757;
            default -> value;
        };
    }
    public static String convertPressureFromPsig(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertPressureFromPsig(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertPressureFromInWc(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // Keys are matched exactly, including the lower-case "pa": 1 inWC gives 248.84 pa, 25.4
        // mmWC, 1.86832 Torr, about 0.249 kPa and about 2.488 mbar.
        return switch (parsedOutputFormat) {
            case "kPa" -> value / 4.019;
            case "psi" -> value / 27.708;
            case "mbar" -> value / 0.401865;
            case "Torr" -> value * 1.86832;
            case "pa" -> value * 248.84;
            case "mmWC" -> value * (25.4 / 1f);
            default -> value;
        };
    }
    public static String convertPressureFromInWc(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertPressureFromInWc(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertEnthalpyFromBtu(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        return switch (parsedOutputFormat) {
            // Applies a scale and then subtracts an offset: 10 gives 23.26 - 17.88444 = 5.37556.
            case "kW" -> (value * 2.326) - 17.88444;
            default -> value;
        };
    }
    public static String convertEnthalpyFromBtu(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertEnthalpyFromBtu(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertCapacityFromBtu(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        return switch (parsedOutputFormat) {
            // 10000 Btu gives 2.9307107017 kW.
            case "kW" -> value * 0.00029307107017;
            default -> value;
        };
    }
    public static String convertCapacityFromBtu(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertCapacityFromBtu(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertVacuumFromMicrons(double value, String parsedOutputFormat) {
        if (parsedOutputFormat == null) return value;
        // 1000 microns give 1 mmHg or Torr, 133.32239 pascals and 1.3332239 mBar; the key here is
        // "mBar", not the "mbar" used for inches of water column.
        return switch (parsedOutputFormat) {
            case "mmHg" -> value * 0.001;
            case "Torr" -> value * 0.001;
            case "pascals" -> value * 0.13332239;
            case "mBar" -> value * 0.0013332239;
            default -> value;
        };
    }
    public static String convertVacuumFromMicrons(String number, String parsedOutputFormat, String decimalCount) {
        try {
            double value = Double.parseDouble(number);
            value = convertVacuumFromMicrons(value, parsedOutputFormat);
            number = FPUtils.formatDecimals(value, decimalCount);
        } catch (NumberFormatException ignored) { }
        return number;
    }

    public static double convertFromFahrenheitToRankine(double value) {
        // Adds the 459.67 offset with no scaling, so 32 F gives 491.67 R.
        return value + 459.67;
    }

    public static double convertFromPsiaToPsig(double value) {
        // Uses a fixed 14.7 psi offset in both directions, so 14.7 psia gives 0 psig and 0 psig
        // gives 14.7 psia.
        return value - 14.7;
    }

    public static double convertFromPsigToPsia(double value) {
        return value + 14.7;
    }
}
