/*
 * Computes derived HVAC readings from maps of raw tool readings (saturation temperatures,
 * superheat, subcooling, teet, capacity, deltas, clamp meter text) and converts values between
 * stored base units and the user's chosen units. Raw readings come as String-to-Float maps where
 * -1 marks a missing value, display strings go into a parallel String map, and results reach the
 * LiveMeasurementController through updateCalculatedValue and errorMessageHandler. A measurement
 * pass must run before its diagnostic pass, since it leaves success flags, range-error maps and
 * the dcu and dah keys in fields the diagnostic pass reads. Readings are range-checked against
 * tables from getMinMaxValuesForMeasurements.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.DEV.SC;
import com.dallevan.decom.fp.FPD.DEV.SDP2;
import com.dallevan.decom.fp.FPD.DEV.SMAN4;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKERData;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETERData;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMPData;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSUREData;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETERData;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SCALEData;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMANData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementCalculations
{
    /**
     * Patterns passed to FPUtils.formatDecimals and to the unit conversions.
     */
    public static final String NO_DECIMAL_FORMAT = "0";
    public static final String ONE_DECIMAL_FORMAT = "0.0";
    public static final String TWO_DECIMAL_FORMAT = "0.00";
    public static final String THREE_DECIMAL_FORMAT = "0.000";
    public static final String FOUR_DECIMAL_FORMAT = "0.0000";
    public static final String DEFAULT_DECIMAL_FORMAT = ONE_DECIMAL_FORMAT;

    /**
     * Read by calculateHumidAirDensity in the standard-atmosphere pressure formula, whose
     * 6.87559e-06 coefficient is the form for feet; it stays 0 (sea level, 101325 Pa) until
     * setAltitude is called.
     */
    float altitude = 0;

    /**
     * Set only by calculateTEET (5 humidity high, 6 humidity low, 3 temperature high) and never
     * reset here, so it keeps the last failing check's number after later passes succeed.
     */
    public int errorMessageNumber = 0;

    /**
     * Limit for the OL override on clamp channel a: it is multiplied by 1,000,000 for code 16, by
     * 1,000 for code 17 and used as is for code 18, so by the labels in clampMeterLabels each
     * resistance scale trips at the same 50 MΩ.
     */
    private double resistanceMaxValue = 50;
    /**
     * Exclusive window for code 7 on channel a: a reading strictly between 32 and 33, e.g. 32.5,
     * is shown as OL, while exactly 32 or 33 is not.
     */
    private double diodeMaxValueLimit = 33;
    private double diodeMinValueLimit = 32;
    /**
     * Readings at or above 3000 show OL and at or below -3000 show -OL, except that code 4 at
     * exactly -3000 shows "- - -".
     */
    private double clampMeterOL = 3000;
    private double clampMeternOL = -3000;

    /**
     * Compared with the systemMode, meteringDevice and tshTable values from the display map;
     * setConstantsMode replaces all four.
     */
    private String coolMode = "COOL";
    private String heatMode = "HEAT";
    private String fixedMode = "FIXED";
    private String standardMode = "Standard";

    /**
     * Diagnostic keys sent as "dcu" and "dah". Neither is cleared at the start of a pass; each
     * keeps its last assignment until some branch overwrites it, so a pass that assigns nothing
     * re-sends the previous diagnostic.
     */
    private String dcu = "";
    private String dah = "";

    /**
     * Written by the measurement passes and read by the diagnostic passes; errorMessageHandler
     * receives their negation.
     */
    public boolean bSuccessAir = true;
    public boolean bSuccessRefrigerant = false;
    public boolean bSuccessRefrigerant2 = false;

    /**
     * True only when the last calculateMeasurementsRefrigerant range check left the "sman" error
     * list empty; calculateMeasurementsDiagnosticRefrigerant reads it.
     */
    public boolean validationRange = false;

    /**
     * Turns a pressure into a saturation temperature for a refrigerant code; this class passes 0
     * as the second argument for the suction line and 1 for the liquid line.
     */
    private final RefrigerantCalculation rCalculation = new RefrigerantCalculation();

    /**
     * Maps clamp meter parameter codes 0 to 33 to unit labels; the code is the position in the
     * array in populateClampMeterExtraValues.
     */
    public HashMap<Integer, String> clampMeterLabels;
    private HashMap<Integer, String> clampMeterExtra;

    /**
     * Maps a measurement key to a unit category ("temp", "pres", "enth", "airflow", "capacity",
     * "perc", "manometer", "vacuum") used by the conversion switches; keys absent here come back
     * unconverted.
     */
    public HashMap<String, String> valueUnits;
    /**
     * Maps a unit category to the user's chosen unit, filled through updateUserUnits; it starts
     * empty, so conversions made before units are set get a null target unit.
     */
    public HashMap<String, String> userUnits;
    /**
     * Factory unit per category; checkUserUnits compares userUnits against it.
     */
    public HashMap<String, String> defaultUnits;
    /**
     * Maps a unit key to its display label; getUnitKey searches it in reverse.
     */
    HashMap<String, String> labelByUnit;

    /**
     * Per measurement key ("teet", "sh", "sman"), the readings outside their limits in the last
     * checkValuesRange call for that key, stored as an empty list when none were.
     */
    public Map<String, ArrayList<String>> measurementWithRangeError = new HashMap<>();
    /**
     * Per measurement key, the message keys from the last check; the key is absent when that check
     * produced no message.
     */
    public Map<String, ArrayList<String>> rangeErrorMessageList = new HashMap<>();

    /**
     * Null after the no-argument constructor; apart from calculateClampMeterValues, the methods
     * that push results dereference it without a check.
     */
    public LiveMeasurementController controller;

    /**
     * populateDefaultUnits has to follow the creation of defaultUnits, which it fills; userUnits
     * begins empty.
     */
    public MeasurementCalculations()
    {
        populateClampMeterExtraValues();
        populateUnits();
        userUnits = new HashMap<>();
        defaultUnits = new HashMap<>();
        labelByUnit = new HashMap<>();
        populateDefaultUnits();
        setLabelByUnit();
    }

    /**
     * Altitude given in meters is converted to feet.
     */
    public int calculateAltitude(float altitudeValue, String unit)
    {
        // Only a unit equal to the key labelled "m" is converted, and the meters are rounded
        // before scaling: 100.4 m becomes 100, then 328.084, returned as 328; any other unit just
        // rounds the value.
        return Math.round(unit.equals(getUnitKey("m")) ? Math.round(altitudeValue) * 3.28084f : altitudeValue);
    }

    /**
     * Convert a length in feet to meters.
     */
    public String convertLengthUnits(float length)
    {
        // Rounds the feet first, then divides and rounds again: 100.6 ft becomes 101, then 30.785
        // m, returned as "31".
        return String.valueOf(Math.round((float) (Math.round(length) / 3.2808)));
    }

    /**
     * Needed by every method that pushes results, since the no-argument form leaves controller
     * null.
     */
    public MeasurementCalculations(LiveMeasurementController controller)
    {
        this();
        this.controller = controller;
    }

    /**
     * Sets every listed key to -1, the value the calculations treat as a missing reading, and
     * returns the same map it was given.
     */
    public HashMap<String, Float> setRawValues(HashMap<String, Float> hashMap, String[] measurements)
    {
        for (String measurement : measurements)
            hashMap.put(measurement, new Float(-1));

        return hashMap;
    }

    /**
     * Sets every listed key to an empty string in the given map and returns that map.
     */
    public HashMap<String, String> setRawValuesRangeChecked(HashMap<String, String> hashMap, String[] measurements)
    {
        for (String measurement : measurements)
            hashMap.put(measurement, "");

        return hashMap;
    }

    /**
     * Builds a new list on each call, so callers may modify it.
     */
    public ArrayList<String> calculatedMeasurementsList() {
        ArrayList<String> measurements = new ArrayList<String>();
        measurements.add("asc");
        measurements.add("ash");
        measurements.add("llv");
        measurements.add("slv");
        measurements.add("tsh");
        measurements.add("tsc");
        return measurements;
    }

    /**
     * Rebuilds the map from scratch. Several labels are shared by two keys ("psig" by PSIG and
     * psi, "Pa" by pa and pascals, "mBar" by mbar and mBar), and the labels containing "\n" break
     * onto two lines.
     */
    public void setLabelByUnit() {
        labelByUnit = new HashMap<String,String>();

        labelByUnit.put("PSIG","psig");
        labelByUnit.put("kPa","kPa");
        labelByUnit.put("MPa","MPa");
        labelByUnit.put("bar","bar");
        labelByUnit.put("CFM","CFM");
        labelByUnit.put("m3h", "m3/\nh");
        labelByUnit.put("l/s", "L/\ns");
        labelByUnit.put("BTU","Btu");
        labelByUnit.put("F","\u00b0F");
        labelByUnit.put("C","\u00b0C");
        labelByUnit.put("%","%");
        labelByUnit.put("kW","kW");
        labelByUnit.put("BTU_lbm", "Btu/\nlbm");
        labelByUnit.put("kj_kg", "kJ/\nkg");
        labelByUnit.put("m", "m");
        labelByUnit.put("ft", "ft");

        labelByUnit.put("inWC", "inWC");
        labelByUnit.put("mmWC", "mmWC");
        labelByUnit.put("mbar", "mBar");
        labelByUnit.put("psi", "psig");
        labelByUnit.put("pa", "Pa");
        labelByUnit.put("microns", "microns");

        //Vacuum Labels
        labelByUnit.put("mmHg", "mmHg");
        labelByUnit.put("mBar", "mBar");
        labelByUnit.put("mTorr", "mtorr");
        labelByUnit.put("Torr", "torr");
        labelByUnit.put("pascals", "Pa");

    }

    /**
     * Linear scan by label that returns null when nothing matches; for a label shared by two keys
     * the key returned depends on HashMap iteration order, so "psig" may give PSIG or psi.
     */
    public String getUnitKey(String value) {
        for ( Map.Entry<String,String> entry: labelByUnit.entrySet()) {
            if (entry.getValue().equals(value))
                return entry.getKey();
        }

        return null;
    }

    /**
     * Same result as labelByUnit.get(value): the label for the key, or null for an unknown key.
     */
    public String getUnitLabel(String value) {
        for ( Map.Entry<String,String> entry: labelByUnit.entrySet()) {
            if (entry.getKey().equals(value))
                return entry.getValue();
        }

        return null;
    }

    /**
     * Same lookup, but an unknown key comes back unchanged instead of null, so archived units
     * without a label are still shown.
     */
    public String getUnitLabelOnArchive(String value) {
        for ( Map.Entry<String,String> entry: labelByUnit.entrySet()) {
            if (entry.getKey().equals(value)){
                return entry.getValue();
            }
        }
        return value;
    }

    /**
     * Builds a new array on each call; the order is fixed and some slots hold empty strings, so
     * anything reading by position gets "" there.
     */
    public static String[] getRefrigerantTypes()
    {
        return new String[] {
                "R-22",
                "R-410A",
                "R-134A",
                "R-404A",
                "R-407C",
                "R-409A",
                "R-408A",
                "R-507A",
                "R-414B",
                "R-422C",
                "R-422B",
                "R-12",
                "R-416A",
                "R-422D",
                "R-438A",
                "R-407A",
                "R-123",
                "R-502",
                "R-401A",
                "R-402A",
                "R-11",
                "R-500",
                "R-503",
                "R-401B",
                "R-402B",
                "R-406A",
                "R-417A",
                "R-420A",
                "R-421A",
                "R-421B",
                "R-422A",
                "R-424A",
                "R-434A",
                "R-13",
                "R-23",
                "R-113",
                "R-114",
                "R-124",
                "R-125",
                "R-427A",
                "R-508B",
                "R-407F",
                "R-1234YF",
                "R-417C",
                "R-32",
                "R-1233ZD",
                "R-1234ZE",
                "R-448A",
                "R-450A",
                "R-452B",
                "",
                "",
                "",
                "",
                "R-449A",
                "R-453A",
                "R-513A",
                "R-115",
                "R-116",
                "R-236FA",
                "R-245FA",
                "R-290",
                "R-403B",
                "R-413A",
                "R-414A",
                "R-452A",
                "R-428A",
                "R-458A",
                "R-501",
                "R-600", // n-Butane
                "R-600A", //Iso-Butane
                "R-601", // n-pentane
                "R-601A", // isopentane
                "",
                "",
                "",
                "R-744", // carbon dioxide
                "R-454B",
                "R-407H",
                "R-454A",
                "R-454C",
                "R-1270",
                "R-152A",
                "R-227EA",
                "R-437A",
                "R-455A",
                "R-470A",
                "R-470B",
                "R-514A",
                "R-466A",
                "R-471A",
                "R-515B"
        };
    }

    /**
     * A shorter list, also freshly built on each call.
     */
    public static String[] getDefaultRefrigerantTypes()
    {
        return new String[] {
                "R-22",
                "R-410A",
                "R-134A",
                "R-404A",
                "R-407C",
                "R-448A",
                "R-449A",
                "R-450A",
                "R-453A"
        };
    }

    /**
     * "pa" and "mmWC" get one decimal, "kPa" four, "psi" and "Torr" three, and every other unit,
     * inWC and mbar included, two. A null unit throws in the string switch.
     */
    public static String getDecimalFormatByManometerUnit(String unit){
        String decimalFormat;
        switch (unit) {
            case "pa":
            case "mmWC":
                decimalFormat = "0.0";
                break;
            case "kPa":
                decimalFormat = "0.0000";
                break;
            case "psi":
            case "Torr":
                decimalFormat = "0.000";
                break;
            default:
                decimalFormat = "0.00";
                break;
        }
        return decimalFormat;
    }

    /**
     * Unlisted units get an empty pattern rather than a default, and a null unit throws in the
     * string switch.
     */
    public static String getDecimalFormatByVacuumUnit(String unit){
        String decimalFormat;
        switch (unit) {
            case "pascals":
            case "mTorr":
            case "microns":
                decimalFormat = "0";
                break;
            case "Torr":
            case "mmHg":
                decimalFormat = "0.000";
                break;
            case "mBar":
                decimalFormat = "0.00";
                break;
            default:
                decimalFormat = "";
                break;
        }
        return decimalFormat;
    }

    // region Measurement Calculations

    /**
     * Populate the clamp meter map values for labels
     */
    public void populateClampMeterExtraValues() {
        // Position is the parameter code: 0 is blank, 4 "AAC Inrush", 7 "VDC", 16 to 18 the ohm
        // scales, 19 to 21 and 22 to 24 the two temperature scales, 33 "kW DC".
        clampMeterLabels = new HashMap<>(34);
        String[] clampMeterValueList = new String[]{
                "", "mVAC", "VAC", "AAC", "AAC Inrush", "\u00b5ADC",
                "mVDC", "VDC", "ADC", "Hz", "kHz", "MHz", "% Duty",
                "nF", "\u00b5F", "mF", "\u03a9", "k\u03a9", "M\u03a9",
                "\u00baF", "\u00baF", "\u00baF", "\u00baC", "\u00baC", "\u00baC",
                "PF", "W", "kW", "VA", "KVA", "VAr", "KVAr", "W DC", "kW DC"};

        int key = 0;
        for (String clampMeterValue : clampMeterValueList) {
            clampMeterLabels.put(key, clampMeterValue);
            key++;
        }

        // Codes 19 to 24 repeat T1, T2, T1-T2 once per temperature scale;
        // getCalculatedClampMeterData adds this as an extra field for those codes only.
        clampMeterExtra = new HashMap<>(6);
        String[] clampMeterExtraValueList = new String[]{"T1", "T2", "T1-T2", "T1", "T2", "T1-T2"};
        key = 19;
        for (String clampMeterExtraValue : clampMeterExtraValueList) {
            clampMeterExtra.put(key, clampMeterExtraValue);
            key++;
        }
    }

    /**
     * Get calculated value of the clamp meter, result value is just to get the result before setting on interface
     *
     * @param clampMeterDataJSON
     * @return
     */
    public String getCalculatedClampMeterData(String clampMeterDataJSON) {
        // Output keys mirror the input ("aData", "aParameterCode", optional "aDataExtra", then the
        // same for b). A JSONException ends the loop, so missing b fields keep a's entries while
        // missing a fields leave the map empty.
        HashMap<String, String> hashMap = new HashMap<>();

        try {
            JSONObject jObject = new JSONObject(clampMeterDataJSON);
            String[] measurements = new String[]{"a", "b"};
            for (String measurement : measurements) {
                String measurementData = measurement + "Data";

                // Each channel needs its Data, ParameterCode and DecimalPlaces fields; the code is
                // replaced in the output by its label, which is null for codes outside 0 to 33.
                double clampMeasurementValue = jObject.getDouble(measurementData);
                int parameterCode = jObject.getInt(measurement + "ParameterCode");
                int decimalPlaces = jObject.getInt(measurement + "DecimalPlaces");

                // One-decimal text, kept when the code is 0 or no decimal places are given.
                String value = FPUtils.formatDecimals(clampMeasurementValue, ONE_DECIMAL_FORMAT);
                String parameterCodeValue = clampMeterLabels.get(parameterCode);

                // First match wins: code 4 at exactly -3000 gives "- - -", then the ±3000 bounds,
                // then scaling, so an inrush reading below -3000 still shows -OL.
                if ((parameterCode == 4) && (clampMeasurementValue == clampMeternOL)) //inrush
                    value = "- - -";
                else if (clampMeasurementValue >= clampMeterOL)
                    value = "OL";
                else if (clampMeasurementValue <= clampMeternOL)
                    value = "-OL";
                else if (parameterCode > 0 && decimalPlaces > 0) {
                    // Divides by 10^(decimalPlaces - 1) and prints decimalPlaces digits: 1234 with
                    // 2 places becomes 123.4, printed "123.40". Locale.US keeps a decimal point
                    // whatever the device locale, and the scaled value is what the OL override
                    // below compares.
                    clampMeasurementValue = clampMeasurementValue / Math.pow(10.0, decimalPlaces - 1);
                    value = String.format(Locale.US, "%." + decimalPlaces + "f", clampMeasurementValue);
                }

                hashMap.put(measurementData, value);
                hashMap.put(measurement + "ParameterCode", parameterCodeValue);

                // Only temperature codes 19 to 24 get the T1/T2 text.
                if (parameterCode >= 19 && parameterCode < 25)
                    hashMap.put(measurement + "DataExtra", clampMeterExtra.get(parameterCode));

                // Resistance above 50 MOhms and diode readings between 32 and 33 are shown as OL
                if ((measurement + "Data").equals("aData")) {
                    // Runs on channel a only and after scaling, so it overrides any text set
                    // above; e.g. code 17 with a scaled 60000 exceeds 50 × 1000 and shows OL.
                    if ((parameterCode == 16 && clampMeasurementValue > resistanceMaxValue * 1000 * 1000) || (parameterCode == 17 && clampMeasurementValue > resistanceMaxValue * 1000) || (parameterCode == 18 && clampMeasurementValue > resistanceMaxValue) || (parameterCode == 7 && clampMeasurementValue > diodeMinValueLimit && clampMeasurementValue < diodeMaxValueLimit)) {
                        hashMap.put(measurement + "Data", "OL");
                    }
                }
            }
        } catch (JSONException e) { }

        // An empty map, meaning channel a failed to parse, is returned as null.
        if (hashMap.size() > 0)
            return new JSONObject(hashMap).toString();

        return null;
    }

    /**
     * Calculate clamp meter values.
     *
     * @param clampMeterDataJSON
     */
    public void calculateClampMeterValues(String clampMeterDataJSON) {
        // Does nothing without a controller; otherwise the controller may receive null when
        // parsing failed.
        if (controller != null) {
            String clampMeterValue = getCalculatedClampMeterData(clampMeterDataJSON);
            controller.updateClampMeterValue(clampMeterValue);
        }
    }

    /**
     * Enter or leave micron mode depending on the line pressures relative to the barometer.
     */
    public boolean checkMicronPressure(HashMap<String, Float> hashMap, Integer containerIndex) {
        // Both line pressures are taken relative to the barometer reading (0 when the map has
        // none), and a line counts as under vacuum below -5. The map must hold "llp" and "slp",
        // since their values are unboxed.
        boolean microPressureMode = false;
        Float slpInHg = null, llpInHg = null;
        Float barometer = 0.0f;
        if(hashMap.containsKey("barometer")) {
            barometer = hashMap.get("barometer");
        }
        Float llpPsig = hashMap.get("llp") - barometer;
        Float slpPsig = hashMap.get("slp") - barometer;
        if (llpPsig < -5) {
            // 2.03602 converts psi to inHg: llp 2 with barometer 14.7 gives -12.7, about -25.86
            // inHg. A line not under vacuum is passed on as null.
            llpInHg = llpPsig * 2.03602f;
            microPressureMode = true;
        }

        if (slpPsig < -5) {
            slpInHg = slpPsig * 2.03602f;
            microPressureMode = true;
        }

        // The controller is told on every call, so a null controller throws here.
        if (microPressureMode) {
            controller.enterMicronMode(slpInHg, llpInHg, containerIndex);
        } else {
            controller.leaveMicronMode(containerIndex);
        }

        return microPressureMode;
    }
    /**
     * Update the value for hash map.
     *
     * @param hashMap
     * @param hashMapNotConnected
     * @param key
     * @param value
     */
    public void updateValue(HashMap<String, Float> hashMap, HashMap<String, String> hashMapNotConnected, String key, String value) {
        // Numeric text updates the raw map; non-numeric text such as "OL" goes to the display map
        // only when that key already has a non-null entry there, and otherwise is dropped while
        // the raw value stays as it was.
        try {
            hashMap.put(key, new Float(value));
        } catch (NumberFormatException e) {
            if(hashMapNotConnected.get(key) != null)
                hashMapNotConnected.put(key, value);
        }
    }

    /**
     * Resets calculated value markers (using hyphens) for Superheat, Subcooling, and some diagnostic values,
     * in the current hashmap of measurements.
     * @param values
     */
    public void resetCalculatedValues(HashMap<String, String> values) {

        // Only keys already present are set to "-", so the reset never adds display entries.
        String[] calculatedMeasurements = new String[] { "llv", "teet", "slv", "ash", "asc", "capacity", "sdb2" };

        //Reset values for listed calculated measurements
        for (String measurement : calculatedMeasurements) {
            if(values.containsKey(measurement)) {
                values.put(measurement, "-");
            }
        }

        //Remove line temperatures
        if (values.containsKey("llt")) {
            // Line temperatures are removed rather than dashed, so later code finds them absent.
            values.remove("llt");
        }
        if (values.containsKey("slt")) {
            values.remove("slt");
        }
    }

    /**
     * Get the value for density of humid air
     * @param hashMap
     * @return
     */
    private float calculateHumidAirDensity(HashMap<String, Float> hashMap){
        //Calculate the local pressure from the altitude
        double aLocalPressure = 101325 * Math.pow(1 - altitude * 6.87559e-06, 5.255781293);

        // Needs "rdb" in °F and "rrh" in the map. With altitude 0, rdb 77 °F (25 °C) and rrh 50,
        // the steps give about 1583 Pa vapour pressure, 1.165 kg/m3 of dry air and 0.012 kg/m3 of
        // vapour, so about 1.177 kg/m3.
        float rdb = hashMap.get("rdb");
        double rdbCelsius = (rdb - 32) * 5.0f / 9.0f;

        //Calculate the vapor pressure Psv
        float rrh = hashMap.get("rrh");
        // The exponent equals 7.5·T/(237.3 + T) with T in °C; the hPa saturation value times a
        // percentage rrh comes out in pascals, the unit the steps below use with the 287.058 and
        // 461.495 gas constants.
        double aRefPsv = rrh * 6.1078 * Math.pow(10, (rdb - 32) * 7.5 * 5.0 / 9.0 / (237.3 + rdbCelsius));

        //Calculate the dry air density
        double aRefPd = (aLocalPressure - aRefPsv) / 287.058 / (rdbCelsius + 273.15);

        //Calculate the water vapor density
        double aRefPv = aRefPsv / 461.495 / (rdbCelsius + 273.15);

        //Calculate humid air density
        return (float) (aRefPd + aRefPv);
    }

    /**
     * Get the value for capacity
     */

    public void calculateCapacity (HashMap<String, Float> realValues, HashMap<String, String> values, HashMap<String, Float> readValuesHashMap, Integer containerIndex, boolean validationRange) {
        // The validationRange parameter hides the field of the same name. With it true, realValues
        // needs "airflow", readValuesHashMap needs "sdb", "rdb", "sEnthalpy", "rEnthalpy" and
        // "rrh", and values needs a non-null "systemMode"; the controller is required in every
        // branch.
        double capacity = 0;

        if (validationRange) {
            float airflow = realValues.get("airflow");
            // A negative airflow, such as the -1 placeholder, shows "-" and stops before any
            // density work.
            if (airflow < 0) {
                values.put("capacity", "-");
                controller.updateCalculatedValue("capacity", values.get("capacity"), null, containerIndex);
                return;
            }
            double c_p = 0.24;  // Specific heat at constant pressure for dry air [Btu / lb.dryair \u00b0F]

            //Humid air density converted to [lb / ft3] per minute
            double airDensity = calculateHumidAirDensity(readValuesHashMap) * 0.062428 * 60;

            String systemMode = values.get("systemMode");

            float supplyDryBulb= readValuesHashMap.get("sdb");
            float returnDryBulb = readValuesHashMap.get("rdb");

            float supplyEnthalpy = readValuesHashMap.get("sEnthalpy");
            float returnEnthalpy = readValuesHashMap.get("rEnthalpy");

            // Density in kg/m3 times 0.062428 gives lb/ft3, and times 60 turns a CFM airflow into
            // lb per hour. Heat mode uses 0.24 × mass flow × |sdb - rdb|, other modes |sEnthalpy -
            // rEnthalpy| × mass flow: 1.177 kg/m3 gives 4.409, times 400 CFM is 1763.5, and a 6
            // Btu/lb difference gives 10581 Btu per hour.
            if (systemMode.equals(heatMode)){
                capacity = c_p * airDensity * 1.0f * airflow * Math.abs(supplyDryBulb - returnDryBulb);
            }
            else {
                //Calculate the capacity
                capacity = Math.abs(supplyEnthalpy - returnEnthalpy) * (airDensity * 1.0f * airflow);
            }
            // Stored with one decimal and pushed to the controller below, as in every other
            // branch.
            values.put("capacity", FPUtils.formatDecimals(capacity, ONE_DECIMAL_FORMAT));
        }
        else {
            values.put("capacity", "-");
        }
        controller.updateCalculatedValue("capacity", values.get("capacity"), null, containerIndex);
    }

    /**
     * Validate and calculate the TEET values
     *
     * @param hashMap
     * @param hashMapNotConnected
     * @param containerIndex
     * @return
     */
    private boolean calculateTEET(HashMap<String, Float> hashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex) {
        // Returns false without setting dah when a reading in the SDP limit table is out of range;
        // any range messages are kept under "teet" for calculateMeasurementsDiagnosticAir.
        boolean calculate = true;
        String valuesValidated = "teet";

        // Keys missing from the raw map are skipped, and -1 placeholders count only when the
        // display map holds a numeric replacement, so absent readings do not stop the calculation
        // here.
        Map<String, ArrayList<String>> resultRangeSDP = checkValuesRange(hashMap, hashMapNotConnected, valuesValidated, (Map<String, Map>) getMinMaxValuesForMeasurements().get("valuesSDP"));
        //Min and max fields exist inside array result, stop calculation.
        if (resultRangeSDP.containsKey("min") || resultRangeSDP.containsKey("max")) {
            return false;
        }

        // sdb2 is written before the checks, so it appears even when a check stops the
        // calculation. The checks form an if/else chain and only the first hit sets
        // errorMessageNumber and dah: rdb 80 with rwb 79 is humidity high (79 > 78), with rwb 50
        // humidity low (50 < 52), and sdb 82 with normal humidity is temperature high (82 > 81).
        hashMapNotConnected.put("sdb2", FPUtils.formatDecimals(hashMap.get("sdb"), ONE_DECIMAL_FORMAT));

        //Diagnostics checks before calculation
        //Humidity high
        if (hashMap.get("rwb") > hashMap.get("rdb") - 2) {
            calculate = false;
            errorMessageNumber = 5;
            dah = "diagnostics_humidity_high";
        }
        //checks if the value is low
        else if ((hashMap.get("rwb") < hashMap.get("rdb") * 0.65)) {
            calculate = false;
            errorMessageNumber = 6;
            dah = "diagnostics_humidity_low";
        }
        //checks for the high temperature situation
        else if ((hashMap.get("sdb") > hashMap.get("rdb") + 1)) {
            calculate = false;
            errorMessageNumber = 3;
            dah = "diagnostics_temperature_high";
        }

        if (calculate) {
            double rRDB = hashMap.get("rdb");
            double rRWB = hashMap.get("rwb");
            // With rdb 80 and rwb 67 the bracket is 70.1036 + 102.53 - 147.37 - 43.51 = -18.25, so
            // teet is about 61.75.
            double teet = rRDB + (70.1036 + 0.02284 * Math.pow(rRWB, 2) - 2.199505 * rRWB - 0.543892 * rRDB);
            // A band of ±3 around teet classifies sdb: with teet 61.75, sdb 60 is normal, 58 is
            // below and 65 is above.
            if ((hashMap.get("sdb")) < (teet - 3)) {
                dah = "diagnostics_teet_below";
            } else if ((hashMap.get("sdb")) > (teet + 3)) {
                dah = "diagnostics_teet_above";
            } else {
                dah = "diagnostics_teet_normal";
            }

            //In heat mode no TEET is shown
            String systemMode = hashMapNotConnected.get("systemMode");
            // The diagnostic set above is kept in heat mode; only the displayed teet becomes "-".
            if (systemMode != null && systemMode.equals(heatMode)) {
                hashMapNotConnected.put("teet", "-");
            }
            else
                hashMapNotConnected.put("teet", FPUtils.formatDecimals(teet, ONE_DECIMAL_FORMAT));
        }
        return calculate;
    }

    /**
     * Only exactly -20000 and 20000 become -OL and OL; every other value is formatted with one
     * decimal.
     */
    public String formatSaturation(double value) {
        if (value == -20000.0) {
            return "-OL";
        }
        if (value == 20000.0) {
            return "OL";
        }

        return FPUtils.formatDecimals(value, ONE_DECIMAL_FORMAT);
    }

    /**
     * Calculate superheat for SMAN values.
     *
     * @param hashMap
     * @param hashMapNotConnected
     * @param containerIndex
     * @return
     */
    private boolean calculateSuperheat(HashMap<String, Float> hashMap, HashMap<String, String> hashMapNotConnected, boolean localPressureUnit, LiveMeasurementController liveMeasurementController, Integer containerIndex, HashMap<String, Double> hashMapConnected, boolean isValueShortTon) {
        //slpPsig default is in psig unit
        Float slpPsig = hashMap.get("slp");
        // Needs "slp", "rt", "slt" and "ash" in the raw map. Returns false when the suction line
        // reads colder than saturation or a target superheat cannot be produced, and true
        // otherwise, including when slt is missing.
        String meteringDevice = hashMapNotConnected.get("meteringDevice");

        //Gauge to absolute pressure
        if (localPressureUnit) {
            // A gauge reading gets 14.7 added when localPressureUnit is set, e.g. 60 becomes 74.7,
            // before the saturation lookup.
            Float currentBarometricPressure = slpPsig + 14.7f;
            slpPsig = currentBarometricPressure;
        }

        boolean validationSdpTdpRange;
        Map<String, Map> valuesADPTDPRange = getMinMaxValuesForMeasurements();
        // With an sdp reading the superheat table checks oddb and rwb, without one only oddb;
        // messages go to rangeErrorMessageList under "sh", and the out-of-range result is used
        // only by the last branch below.
        if(hashMap.get("sdp") != null && hashMap.get("sdp") != -1) {
            String valuesValidatedADP = "sh";
            Map<String, ArrayList<String>> resultRangeSMANADP = checkValuesRange(hashMap, hashMapNotConnected, valuesValidatedADP, (Map<String, Map>) valuesADPTDPRange.get("valuesSuperHeat"));
            validationSdpTdpRange = resultRangeSMANADP.containsKey("min") || resultRangeSMANADP.containsKey("max");
        }
        else {
            String valuesValidatedADP = "sh";
            Map<String, ArrayList<String>> resultRangeSMANADP = checkValuesRange(hashMap, hashMapNotConnected, valuesValidatedADP, (Map<String, Map>) valuesADPTDPRange.get("valuesSuperHeatSingle"));
            validationSdpTdpRange = resultRangeSMANADP.containsKey("min") || resultRangeSMANADP.containsKey("max");
        }

        // The refrigerant code is held as a float in the raw map and truncated to an int.
        int refrigerantCode = (int) hashMap.get("rt").longValue();

        // slv is shown even when no suction temperature is available.
        double aRefTsatvi = rCalculation.refigerant_psia_to_temperature(refrigerantCode, 0, slpPsig, isValueShortTon);
        hashMapNotConnected.put("slv", formatSaturation(aRefTsatvi));

        //Superheat calculation
        double suctionLineAsh = hashMap.get("slt");
        // With no suction temperature, ash shows "-" with -1 stored as its number, and the pass
        // still counts as successful.
        if (suctionLineAsh == -1){
            hashMapNotConnected.put("ash", "-");
            hashMapConnected.put("ash", -1D);
            return true;
        }

        // ash and the target are produced only when tool index 1 (flag true) or index 0 is
        // connected; otherwise the method returns true with slv alone.
        if (liveMeasurementController.isToolConnected(1, true, containerIndex) || liveMeasurementController.isToolConnected(0, true, containerIndex)) {

            String actionCode = hashMapNotConnected.get("tshTable");

            // ash is slt minus saturation, e.g. 55 - 45 = 10, but a raw "ash" reading other than
            // -1 takes precedence.
            hashMapConnected.put("ash", (suctionLineAsh - aRefTsatvi));
            if (hashMap.get("ash") != -1) {
                hashMapConnected.put("ash", (double) hashMap.get("ash"));
            }
            hashMapNotConnected.put("ash", FPUtils.formatDecimals(hashMapConnected.get("ash"), ONE_DECIMAL_FORMAT));

            //Suction line colder than saturation
            if (suctionLineAsh < aRefTsatvi - 1) {
                // More than 1 degree below saturation fails the pass in every mode, but only cool
                // mode sets the cold suction line diagnostic.
                String systemMode = hashMapNotConnected.get("systemMode");
                if (systemMode != null && systemMode.equals(coolMode)) {
                    dcu = "diagnostics_suction_line_cold";
                }
                return false;
            }
            else if(meteringDevice != null && actionCode != null && !meteringDevice.equals("TXV/EXV") && actionCode.equals(standardMode)) {
                // The target is computed only for a metering device other than "TXV/EXV" whose
                // tshTable action code equals standardMode; rwb and oddb must both be present and
                // not -1, or tsh shows "-" with the required-values diagnostic.
                if(!hashMap.containsKey("rwb") || !hashMap.containsKey("oddb")) {
                    hashMapNotConnected.put("tsh", "-");
                    dcu = "diagnostics_required_values_target_superheat";
                    return false;
                }
                //Target Superheat
                else {
                    //Getting the values to calculate TTDB/TSH
                    float rwbValue = hashMap.get("rwb");
                    float oddbValue = hashMap.get("oddb");

                    // tsc is dashed on this path, since only a superheat target is produced.
                    hashMapNotConnected.put("tsc", "-");

                    // if one of the values is equal to the default value (-1) return false
                    if(rwbValue == -1 || oddbValue == -1) {
                        hashMapNotConnected.put("tsh", "-");
                        dcu = "diagnostics_required_values_target_superheat";
                        return false;
                    }
                    else {
                        // Two polynomials in rwb and oddb give the target, the first taking rwb up
                        // to and including 64.
                        double ttdb = 0;

                        // rwbValue <= 64 \u00b0F (17.78 \u00b0C)
                        if(rwbValue <= 64) {
                            ttdb = -274.53063
                                    + (0.870987 * rwbValue)
                                    - (0.2323685 * rwbValue * oddbValue)
                                    - (0.18097693 * (Math.pow(oddbValue, 2)))
                                    + (0.06704568 * (Math.pow(rwbValue, 2)))
                                    + (0.0039762333 * rwbValue * (Math.pow(oddbValue, 2)))
                                    - (0.000018242771 * (Math.pow(oddbValue, 2)) * (Math.pow(rwbValue, 2)))
                                    + (14.458248 * oddbValue);
                        } else {
                            ttdb = -60.847418
                                    - (0.9608663 * oddbValue)
                                    + (2.9249464 * rwbValue)
                                    + (0.005223254 * rwbValue * oddbValue)
                                    + (0.003642913 * (Math.pow(oddbValue, 2)))
                                    - (0.015388695 * (Math.pow(rwbValue, 2)))
                                    - (0.00015960744 * rwbValue * (Math.pow(oddbValue, 2)))
                                    + (0.0000016681754 * (Math.pow(oddbValue, 2)) * (Math.pow(rwbValue, 2)));
                        }

                        // A target below 4, e.g. 3.2, shows "-OL" with the cold superheat
                        // diagnostic and fails the pass; any other value is kept.
                        if (!(ttdb > 45.0) && ttdb < 4.0) {
                            hashMapNotConnected.put("tsh", "-OL");
                            hashMapNotConnected.put("tsc", "-");
                            dcu = "diagnostics_superheat_cold";

                            return false;
                        } else {
                            // Stored in the raw map as well as displayed, because
                            // calculateDiagnostics later reads "tsh" from the raw map.
                            hashMap.put("tsh", (float) ttdb);
                            hashMapNotConnected.put("tsh", FPUtils.formatDecimals(ttdb, ONE_DECIMAL_FORMAT));
                        }
                    }
                }
            }
            else if (!validationSdpTdpRange){
                // With readings in range and no target path taken, tsh and tsc are removed, so
                // calculateMeasurementsDiagnosticRefrigerant, which sends them only when present,
                // sends neither.
                hashMapNotConnected.remove("tsh");
                hashMapNotConnected.remove("tsc");
                return true;
            }
        }

        // Reached after a target was computed, or with out-of-range readings on the non-target
        // path, where any earlier tsh and tsc stay in place.
        return true;
    }

    /**
     * Calculate subcooling for SMAN values.
     *
     * @param hashMap
     * @param hashMapNotConnected
     * @param containerIndex
     * @return
     */
    private boolean calculateSubcooling(HashMap<String, Float> hashMap, HashMap<String, String> hashMapNotConnected, boolean localPressureUnit, Integer containerIndex, HashMap<String, Double> hashMapConnected, boolean isValueShortTon) {
        //psig default units
        Float liquidLinePsig = hashMap.get("llp");

        //Gauge to absolute pressure
        if (localPressureUnit) {
            // Gauge to absolute as in calculateSuperheat: 250 becomes 264.7.
            Float currentBarometricPressure = liquidLinePsig + 14.7f;
            liquidLinePsig = currentBarometricPressure;
        }

        //Calculate temp subcooling
        int refrigerantCode = (int) hashMap.get("rt").longValue();
        // llv is shown even when no liquid line temperature is available.
        double rTsatvi = rCalculation.refigerant_psia_to_temperature(refrigerantCode, 1, liquidLinePsig, isValueShortTon);
        hashMapNotConnected.put("llv", formatSaturation(rTsatvi));

        //Subcooling calculation
        float liquidLineReturn = hashMap.get("llt");
        // With no liquid line temperature, asc shows "-" with -1 stored, and the pass still counts
        // as successful.
        if (liquidLineReturn == -1){
            hashMapNotConnected.put("asc", "-");
            hashMapConnected.put("asc", -1D);
            return true;
        }

        // Uses the controller field rather than a parameter, and the raw map must contain "asc".
        // When connected and no direct reading exists, asc is saturation minus llt, e.g. 110 - 100
        // = 10; a direct reading other than -1 is used as it is.
        if ((controller.isToolConnected(1, false, containerIndex) || controller.isToolConnected(0, true, containerIndex)) && hashMap.get("asc") == -1) {
            hashMapConnected.put("asc", (rTsatvi - liquidLineReturn));
            hashMapNotConnected.put("asc", FPUtils.formatDecimals(hashMapConnected.get("asc"), ONE_DECIMAL_FORMAT));
        } else {
            if (hashMap.get("asc") != -1) {
                hashMapConnected.put("asc", (double) hashMap.get("asc"));
                hashMapNotConnected.put("asc", FPUtils.formatDecimals(hashMapConnected.get("asc"), ONE_DECIMAL_FORMAT));
            }
        }
        // Every path returns true.
        return true;
    }


    /**
     * Method only executed after asc and ash calculations are made
     *
     * @param hashMap
     * @param hashMapNotConnected
     * @param hashMapConnected
     */
    private boolean calculateDiagnostics(HashMap<String, Float> hashMap, HashMap<String, String> hashMapNotConnected, HashMap<String, Double> hashMapConnected) {

        // Needs "tsc" and "tsh" in the raw map, a non-null meteringDevice and "ash" or "asc" in
        // hashMapConnected, since they are unboxed or dereferenced.
        float tsc = hashMap.get("tsc");
        float tsh = hashMap.get("tsh");

        // Fixed metering devices are judged on superheat within ±5, all others on subcooling
        // within ±3: tsh 12 with ash 18 is above (18 > 17), tsc 10 with asc 8 is normal.
        if (hashMapNotConnected.get("meteringDevice").equals(fixedMode)) {
            if (hashMapConnected.get("ash") < (tsh - 5)) {
                dcu = "diagnostics_superheat_below";
            } else if ((hashMapConnected.get("ash") > (tsh + 5))) {
                dcu = "diagnostics_superheat_above";
            } else {
                dcu = "diagnostics_superheat_normal";
            }
        } else {
            if (hashMapConnected.get("asc") < (tsc - 3)) {
                dcu = "diagnostics_subcooling_below";
            } else if ((hashMapConnected.get("asc") > (tsc + 3))) {
                dcu = "diagnostics_subcooling_above";
            } else {
                dcu = "diagnostics_subcooling_normal";
            }
        }

        // Always true, so the refrigerant flag stays set once both calculations succeeded.
        return true;
    }

    /**
     * Create a SIK Tool object from value returned from backend
     *
     * @param hashMap
     * @return SIKTool
     */
    public SIKTool createSIKTool(Map hashMap) {
        // returnSupply is true only for the String "true"; a Boolean true in the map does not
        // equal it.
        SIKToolData toolData= new SIKToolData();
        toolData.returnSupply = hashMap.get("returnSupply").equals("true");
        toolData.productCode = (String) hashMap.get("productCode");
        toolData.calibrationDate = (String) hashMap.get("calibrationDate");
        toolData.serialNumber = (String) hashMap.get("serialNumber");
        // batteryLevel must be a Number; a missing key throws.
        toolData.batteryLevel = ((Number) hashMap.get("batteryLevel")).intValue();
        // Writes a default firmware version of 0 into the caller's map, which setValues also
        // receives below.
        if(!hashMap.containsKey("firmwareVersion")) {
            hashMap.put("firmwareVersion", 0F);
        }
        toolData.firmwareVersion = ((Number) hashMap.get("firmwareVersion")).floatValue();

        int index;
        SIKTool sikTool;
        SIKToolData childToolData;

        // The product code picks the data class, tool class and a fixed index; an unknown code
        // returns null before setValues runs, and a null code throws in the switch.
        switch (toolData.productCode){
            case "BO":
            case "CK":
            case "CL":
                childToolData = new SCALEData(toolData);
                index = 5;
                sikTool = new SCALE(((SCALEData) childToolData).serialNumber, index);
                break;
            case "BX":
                childToolData = new MANOMETERData(toolData);
                index = 7;
                sikTool = new MANOMETER(((MANOMETERData) childToolData).serialNumber, index);
                break;
            case "BS":
            case "BT":
            case "CP":
            case "CO":
                childToolData = new SIKSMANData(toolData);
                index = 0;
                sikTool = new SIKSMAN(((SIKSMANData) childToolData).serialNumber, index);
                break;
            case "BQ":
            case "BR":
                childToolData = new SIKSMANData(toolData);
                index = 0;
                sikTool = new SIKSMAN(((SIKSMANData) childToolData).serialNumber, index);
                break;
            case "BF":
                childToolData = new PIPECLAMPData(toolData);
                sikTool = new PIPECLAMP(((PIPECLAMPData) childToolData).serialNumber, 1);
                break;
            case "BG":
                childToolData = new PRESSUREData(toolData);
                sikTool = new PRESSURE(((PRESSUREData) childToolData).serialNumber, 2);
                break;
            case "BH":
                childToolData = new PSYCHROMETERData(toolData);
                sikTool = new PSYCHROMETER(((PSYCHROMETERData) childToolData).serialNumber, 3);
                break;
            case "BI":
            case "BK":
                childToolData = new FLAMEWALKERData(toolData);
                sikTool = new FLAMEWALKER(((FLAMEWALKERData) childToolData).serialNumber, 9);
                break;
            default:
                return null;
        }
        // The typed data object gets the full backend map before it is attached to the tool.
        childToolData.setValues(hashMap);
        sikTool.setData(childToolData);
        return sikTool;
    }

    /**
     * Maps a legacy device name to a device on a TimeChannel with a fixed number (4, 1 or 0);
     * unknown names return null without calling updateValues.
     */
    public Device createLegacyTool(String from, Map object) {

        TimeChannel timeChannel;
        Device device;
        switch (from) {
            case "SC":
                timeChannel = new TimeChannel(4);
                device = new SC(timeChannel);
                break;
            case "SDP2":
                timeChannel = new TimeChannel(1);
                device = new SDP2(timeChannel);
                break;
            case "SMAN":
                timeChannel = new TimeChannel(0);
                device = new SMAN4(timeChannel);
                break;
            default:
                return null;
        }
        device.updateValues(object);
        return device;
    }

    /**
     * Only slt, llt, ash, asc and sdb are checked: -3000 or lower becomes "-OL", 3000 or higher
     * "OL", other numbers and other keys come back unchanged. Non-numeric text returns as is; null
     * returns null for other keys but throws for the listed ones, since the value is unboxed.
     */
    public String validateValuesLimits(String key, String value2) {
        Float value = null;
        try {
            if(value2 != null)
                value = new Float(value2);
        } catch (NumberFormatException e){
            return value2;
        }

        switch (key){
            case "slt":
            case "llt":
            case "ash":
            case "asc":
            case "sdb":
                if(value <= -3000.0f)
                    value2 = "-OL";
                else if (value >= 3000.0f)
                    value2 = "OL";
                break;
            default:
                // nothing to do
                return value2;
        }
        return value2;
    }

    /**
     * Keys are the categories used in defaultUnits.
     */
    public void updateUserUnits(String key , String value) {
        userUnits.put(key, value);
    }

    /**
     * Rebuilt on each call. The delta_* entries are found by joining "delta_" and a source tag in
     * convertUnitsCalculatedValue and archiveConvertUnitsValue.
     */
    public void populateUnits(){
        valueUnits = new HashMap<String, String>();
        valueUnits.put("capacity", "capacity");
        valueUnits.put("airflow", "airflow");
        valueUnits.put("teet", "temp");
        valueUnits.put("rdb", "temp");
        valueUnits.put("sdb", "temp");
        valueUnits.put("sdb2", "temp");
        valueUnits.put("rwb", "temp");
        valueUnits.put("swb", "temp");
        valueUnits.put("sdp", "temp");
        valueUnits.put("rdp", "temp");
        valueUnits.put("rrh", "perc");
        valueUnits.put("srh", "perc");
        valueUnits.put("sEnthalpy", "enth");
        valueUnits.put("rEnthalpy", "enth");
        valueUnits.put("slt", "temp");
        valueUnits.put("llt", "temp");
        valueUnits.put("slp", "pres");
        valueUnits.put("dis_pre", "pres");
        valueUnits.put("llp", "pres");
        valueUnits.put("ash", "temp");
        valueUnits.put("asc", "temp");
        valueUnits.put("tsh", "temp");
        valueUnits.put("tsc", "temp");
        valueUnits.put("slv", "temp");
        valueUnits.put("llv", "temp");
        valueUnits.put("oddb", "temp");
        valueUnits.put("delta_measurements_air", "temp");
        valueUnits.put("delta_temperature_water", "temp");
        valueUnits.put("delta_measurements_refrigerant", "pres");
        valueUnits.put("delta_pressure_differential", "pres");
        valueUnits.put("delta_manometer", "manometer");
        valueUnits.put("p1", "manometer");
        valueUnits.put("p2", "manometer");
        valueUnits.put("enteringTemperature", "temp");
        valueUnits.put("exitingTemperature", "temp");
        valueUnits.put("microns", "vacuum");
        valueUnits.put("tdb", "temp");
        valueUnits.put("tp", "pres");
        valueUnits.put("tdp", "pres");
        valueUnits.put("cdp", "pres");
    }

    /**
     * Returns null for keys with no category.
     */
    public String getValueUnitsByName(String name) {
        return valueUnits.get(name);
    }

    /**
     * checkUserUnits expects userUnits to hold every category listed here.
     */
    public void populateDefaultUnits() {
        defaultUnits.put("pressure", "PSIG");
        defaultUnits.put("temperature", "F");
        defaultUnits.put("length", "ft");
        defaultUnits.put("capacity", "BTU");
        defaultUnits.put("airflow", "CFM");
        defaultUnits.put("weight", "lb");
        defaultUnits.put("manometer", "inWC");
        defaultUnits.put("vacuum", "microns");
    }

    /**
     * Converts only when the raw map has a non-null value for the key; otherwise the text is
     * returned untouched.
     */
    public String convertUnitsValue(HashMap<String, Float> hashMap, String key, String value) {
        if(hashMap.get(key) == null) {
            return value;
        }
        return convertUnitsValue(key, value);
    }

    /**
     * Capacity and percentages pass through; vacuum and manometer pass the user's unit for that
     * category as the unit argument, and the other categories go through the convert*Units
     * helpers.
     */
    public String convertUnitsValue(String key, String value) {
        if (valueUnits.get(key) == null || value == null)
            return value;

        String valueType = valueUnits.get(key);
        switch (valueType) {
            case "capacity":
                break;
            case "airflow":
                value = convertAirflowUnits(value);
                break;
            case "temp":
                value = convertTemperatureUnits(value);
                break;
            case "perc":
                break;
            case "enth":
                value = convertEnthalpyUnits(value);
                break;
            case "pres":
                value = convertPressureUnits(value);
                break;
            case "vacuum":
                value = convertValueForVacuum(value, userUnits.get("vacuum"));
                break;
            case "manometer":
                value = convertValueForManometer(value, userUnits.get("manometer"));
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * For "delta" the category comes from "delta_" plus sourceTag, so "delta_measurements_air" is
     * a temperature. Temperature, capacity and manometer branches run only when the display map
     * has a value for the key; pressure converts whenever the category is "pres".
     */
    public String convertUnitsCalculatedValue(String key, String value, String sourceTag,  HashMap<String, String> realValuesHashmap) {

        String valueType = valueUnits.get(key);
        if (key.equals("delta"))
            valueType = valueUnits.get(key + "_" + sourceTag);

         if (valueType != null && valueType.equals("temp")  && realValuesHashmap.get(key) != null)
        {
            // Keys holding differences pass isTempDiff true; archiveConvertUnitsValue makes the
            // same split by dividing by 1.8 without subtracting 32.
            boolean isTempDiff = Arrays.asList("delta", "asc", "ash", "tsh", "tsc").contains(key);
            value = UnitsConversions.convertTemperatureFromFahrenheit(value, getUserUnits().get("temperature"), "0.0", isTempDiff);
        }
        else if (valueType != null && valueType.equals("capacity")  && realValuesHashmap.get(key) != null && !Objects.equals(realValuesHashmap.get(key), "-"))
        {
            // Capacity is skipped while the display map holds the "-" placeholder.
            value = UnitsConversions.convertCapacityFromBtu(value, getUserUnits().get("capacity"), "0.0");
        }
        else if (valueType != null && sourceTag.equals("manometer") && realValuesHashmap.get(key) != null && !Objects.equals(realValuesHashmap.get(key), "-"))
        {
            // This branch is chosen by sourceTag rather than category, so sourceTag must be
            // non-null whenever the earlier branches do not match.
            value = convertValueForManometer(value, userUnits.get("manometer"));
        } else if (valueType != null && valueType.equals("pres"))
        {
            value = convertPressureUnits(value);
        }
        return value;
    }
    /**
     * Converts an archived value into the unit recorded with it; fromUnit first loses its degree
     * marks, so "°C" and "ºC" both become "C".
     */
    public String archiveConvertUnitsValue(String key, String value, String fromUnit, String sourceTag) {
        Double fromValue = null;
        String valueType = valueUnits.get(key);
        if(fromUnit != null)
            fromUnit = fromUnit.replace("\u00ba", "").replace("\u00b0", "");
        if (key.equals("delta"))
            valueType = valueUnits.get(key + "_" + sourceTag);

        if (valueType != null && value != null) {
            if (valueType.equals("temp")) {
                try {
                    fromValue = new Double(value);

                    // Celsius: differences divide by 1.8, absolute values subtract 32 first, so 77
                    // becomes 25.0 and an ash of 18 becomes 10.0. Other units and non-numeric text
                    // return unchanged; fromUnit must be non-null here and in the pressure and
                    // enthalpy branches.
                    if(fromUnit.toLowerCase().equals("c")) {
                        Double tdiff = Arrays.asList("delta", "asc", "ash", "tsh", "tsc").contains(key) ? fromValue/1.8 : (fromValue-32)/1.8;
                        value = FPUtils.formatDecimals(tdiff,ONE_DECIMAL_FORMAT);
                    }


                }catch (NumberFormatException ex2){

                }

                return value;
            }
            if (valueType.equals("pres")) {
                try {
                    fromValue = Double.valueOf(value);
                    // kPa multiplies by 6.895 and rounds to an integer, so 100 gives 689.5,
                    // printed "690"; MPa uses 0.006894757 with three decimals ("0.689"); bar uses
                    // 0.069 with two ("6.90"). Any other unit returns the value as given.
                    if (fromUnit.toLowerCase().equals("kpa")) {
                        Double result = fromValue * 6.895;
                        return String.format(Locale.US, "%d", Math.round(result));
                    } else if (fromUnit.toLowerCase().equals("mpa")) {

                        Double result = (fromValue * 0.006894757);
                        Double MPa = Math.round(result * 1000.0) / 1000.0;
                        return String.format(Locale.US, "%.3f", MPa);
                    } else if (fromUnit.toLowerCase().equals("bar")) {

                        Double result = (fromValue * 0.069);
                        Double val = Math.round(result * 100.0) / 100.0;
                        return String.format(Locale.US, "%.2f", val);
                    }
                } catch (NumberFormatException ex2) {

                }
            } else if (valueType.equals("enth")) {
                try {
                    fromValue = Double.valueOf(value);
                    // The kW and kJ/kg spellings give value × 2.326 - 17.88444 with one decimal:
                    // 30 becomes 51.9.
                    if (fromUnit.toLowerCase().equals("kw") || fromUnit.toLowerCase().equals("kj/kg") || fromUnit.toLowerCase().equals("kj_kg")) {
                        Double result = (fromValue * 2.326) - 17.88444;
                        return FPUtils.formatDecimals(result,ONE_DECIMAL_FORMAT);
                    }
                } catch (NumberFormatException ex2) {

                }
            } else if (valueType.equals("capacity")) {
                try {
                    fromValue = Double.valueOf(value);
                    // Uses the user's capacity unit, not fromUnit, and needs that entry to exist;
                    // 0.00029307107017 turns Btu per hour into kW, so 12000 becomes 3.5.
                    if (userUnits.get("capacity").toLowerCase().equals("kw")) {
                        Double result = 0.00029307107017 * fromValue;
                        return FPUtils.formatDecimals(result,ONE_DECIMAL_FORMAT);
                    }
                } catch (NumberFormatException ex2) {

                }
            }
            else if (valueType.equals("manometer")) {

                    // Manometer values go through convertValueForManometer with the stripped
                    // fromUnit.
                    return convertValueForManometer(value, fromUnit);
            }
        }
        return value;
    }

    /**
     * True as soon as any category differs from its default; every default category must exist in
     * userUnits, since a missing one is dereferenced.
     */
    public Boolean checkUserUnits(){
        for(Map.Entry<String, String> entry: defaultUnits.entrySet()) {
            String key = entry.getKey();
            String value =  entry.getValue();

            if(!userUnits.get(key).equals(value)){
                return true;
            }
        }

        return false;
    }

    /**
     * Converts only when the user's temperature unit is "C", using the difference flag; any other
     * unit returns the text unchanged.
     */
    public String convertTshTscValuesToCelsius(String value) {
        String unit_temperature = getUserUnits().get("temperature");
        if (unit_temperature.equals("C")) {
            value = UnitsConversions.convertTemperatureFromFahrenheit(value, "C", "0.0", true);
        }

        return value;
    }

    /**
     * Get the min and max values for all measurements validated
     * @return
     */
    public Map<String,Map> getMinMaxValuesForMeasurements(){

        //SC Values
        Map<String, Map> result= new HashMap<String, Map>();
        // Built fresh on each call, so callers get independent maps. Each group maps a raw-map key
        // to a map with "min" and "max", which checkValuesRange compares against.
        Map<String,Map> valuesSC = new HashMap<String,Map>();
        Map<String, Float> cLimitdata = new HashMap<String, Float>();
        Map<String, Float> dLimitdata = new HashMap<String, Float>();
        cLimitdata.put("min",-300f);
        cLimitdata.put("max",3200f);
        dLimitdata.put("min",-300f);
        dLimitdata.put("max",3200f);

        // Each limit map is copied into its group, so a template can fill two entries without
        // sharing one object.
        valuesSC.put("aData",(new HashMap<>(cLimitdata)));
        valuesSC.put("bData",(new HashMap<>(dLimitdata)));


        //SDP Values
        Map<String,Map> valuesSDP = new HashMap<String,Map>();
        Map<String, Float> rdbLimit = new HashMap<String, Float>();
        Map<String, Float> rwbLimit = new HashMap<String, Float>();
        Map<String, Float> sbdLimit = new HashMap<String, Float>();
        Map<String, Float> swbLimit = new HashMap<String, Float>();
        rdbLimit.put("min",50f);
        rdbLimit.put("max",125f);
        rwbLimit.put("min",40f);
        rwbLimit.put("max",125f);
        // ±2999.99 leaves only readings of magnitude 3000 or more out of range, as for asc and ash
        // below.
        sbdLimit.put("min",-2999.99f);
        sbdLimit.put("max",2999.99f);
        swbLimit.put("min",40f);
        swbLimit.put("max",125f);

        valuesSDP.put("rdb",(new HashMap<>(rdbLimit)));
        valuesSDP.put("rwb",(new HashMap<>(rwbLimit)));
        valuesSDP.put("sdb",(new HashMap<>(sbdLimit)));
        valuesSDP.put("swb",(new HashMap<>(swbLimit)));

        //SMAN Values
        Map<String,Map> valuesSMAN = new HashMap<String,Map>();
        Map<String, Float> slpLimit = new HashMap<String, Float>();
        Map<String, Float> sltLimit = new HashMap<String, Float>();
        Map<String, Float> llpLimit = new HashMap<String, Float>();
        Map<String, Float> lltLimit = new HashMap<String, Float>();
        Map<String, Float> ascLimit = new HashMap<String, Float>();
        Map<String, Float> ashLimit = new HashMap<String, Float>();

        // Suction pressure 20 to 531, suction temperature -10 to 150, liquid pressure 50 to 703
        // and liquid temperature 45 to 180, in the raw map's units.
        slpLimit.put("min",20f);
        slpLimit.put("max",531f);
        sltLimit.put("min",-10f);
        sltLimit.put("max",150f);
        llpLimit.put("min",50f);
        llpLimit.put("max",703f);
        lltLimit.put("min",45f);
        lltLimit.put("max",180f);


        ascLimit.put("min",-2999.99f);
        ascLimit.put("max",2999.99f);

        ashLimit.put("min",-2999.99f);
        ashLimit.put("max",2999.99f);

        valuesSMAN.put("slp",(new HashMap<>(slpLimit)));
        valuesSMAN.put("slt",(new HashMap<>(sltLimit)));
        valuesSMAN.put("llp",(new HashMap<>(llpLimit)));
        valuesSMAN.put("llt",(new HashMap<>(lltLimit)));
        valuesSMAN.put("asc", (new HashMap<>(ascLimit)));
        valuesSMAN.put("ash", (new HashMap<>(ashLimit)));



        // valuesSuperHeat checks oddb and rwb and is used when sdp is present; the single variant
        // checks oddb only.
        Map<String,Map> valuesSuperHeat = new HashMap<String,Map>();
        Map<String,Map> valuesSuperHeatForSingleManometer = new HashMap<String,Map>();
        Map<String, Float> oddbLimit = new HashMap<String, Float>();
        Map<String, Float> rwbSuperHeatLimit = new HashMap<String, Float>();

        oddbLimit.put("min",0f);
        oddbLimit.put("max",140f);

        rwbSuperHeatLimit.put("min",40f);
        rwbSuperHeatLimit.put("max",125f);

        Map<String, Float> oddLimitSingle = new HashMap<String, Float>();
        oddLimitSingle.put("min",0f);
        oddLimitSingle.put("max",140f);

        valuesSuperHeat.put("oddb",(new HashMap<>(oddbLimit)));
        valuesSuperHeat.put("rwb",(new HashMap<>(rwbSuperHeatLimit)));


        valuesSuperHeatForSingleManometer.put("oddb",(new HashMap<>(oddLimitSingle)));

        // Callers fetch groups by these names.
        result.put("valuesSC",valuesSC);
        result.put("valuesSDP",valuesSDP);
        result.put("valuesSMAN",valuesSMAN);
        result.put("valuesSuperHeat",valuesSuperHeat);
        result.put("valuesSuperHeatSingle",valuesSuperHeatForSingleManometer);

        return result;
    }

    /**
     * Check if values is inside range for the measurement requested
     *
     * @param realValuesHAshMap
     * @param hashMapNotConnected
     * @param measurementKey
     * @param measurementItens
     * @return Fields below range ("min"), above range ("max") or inside range ("normal")
     */
    public Map<String,ArrayList<String>> checkValuesRange(HashMap<String, Float> realValuesHAshMap, HashMap<String, String> hashMapNotConnected, String measurementKey, Map<String, Map> measurementItens){
        // minError and maxError feed the returned result (slp and llp excluded), messageErrors
        // records every out-of-range key for measurementWithRangeError, and the two counts decide
        // which message keys are stored.
        ArrayList<String> minError = new ArrayList<String>();
        ArrayList<String> maxError = new ArrayList<String>();
        ArrayList<String> rightResult = new ArrayList<>();
        ArrayList<String> messageErrors = new ArrayList<>();
        ArrayList<String> messages = new ArrayList<>();
        Map<String, Float> cLimitdata;
        Float value = null;
        int countError = 0;
        int countWarning = 0;
        // Earlier results for this key are dropped first, so a clean check leaves no old messages
        // behind.
        if (measurementWithRangeError.containsKey(measurementKey))
            measurementWithRangeError.remove(measurementKey);

        if (rangeErrorMessageList.containsKey(measurementKey))
            rangeErrorMessageList.remove(measurementKey);

        // "sc" returns null after the clearing above, so callers must not use the result for that
        // key.
        if(measurementKey.equals("sc")){
            return null;
        }

        for(Map.Entry<String, Map> item: measurementItens.entrySet()){
            cLimitdata = item.getValue();
            String key = item.getKey();

            // Keys missing from the raw map are skipped.
            value = realValuesHAshMap.get(key);
            if(value == null) {
                continue;
            }
            // A -1 placeholder is replaced by a numeric display string when one exists; text such
            // as "OL" fails to parse and the key is skipped, and a value still at -1 is treated as
            // no reading.
            if(value == -1 && hashMapNotConnected.get(key) != null) {
                try {
                    value = new Float(hashMapNotConnected.get(key));
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            if(value != -1){
                if((value) < (cLimitdata.get("min"))){
                    if(!key.equals("slp") && !key.equals("llp"))
                        minError.add(key);

                    // slp and llp count for messages but not for the min/max result, so a suction
                    // pressure of 15 (below 20) marks the "sman" check as failed while the method
                    // still returns "normal".
                    messageErrors.add(key);
                    // Magnitudes of 3000 or more show "-OL" and count as errors; smaller
                    // out-of-range values count as warnings unless the "sh" rule below applies.
                    if (Math.abs(value) >= 3000f){
                        hashMapNotConnected.put(key, "-OL");
                        countError++;
                    } else {
                        // For "sh", magnitudes of at least 999.9 are also errors.
                        if (measurementKey.equals("sh") && Math.abs(value) >= 999.9) {
                            // For "sh", an oddb of -1000 counts as an error and shows "-OL"
                            // instead of being a warning.
                            hashMapNotConnected.put(key, "-OL");
                            countError++;
                        }
                        else
                            countWarning++;
                    }
                } else if((value) > (cLimitdata.get("max"))){
                    if(!key.equals("slp") && !key.equals("llp"))
                        maxError.add(key);

                    messageErrors.add(key);
                    if (Math.abs(value) >= 3000){
                        hashMapNotConnected.put(key, "OL");
                        countError++;
                    } else {
                        if (measurementKey.equals("sh") && Math.abs(value) >= 999.9) {
                            hashMapNotConnected.put(key, "OL");
                            countError++;
                        }
                        else
                            countWarning++;
                    }
                }else if ((value >= (cLimitdata.get("min"))) && (value <= (cLimitdata.get("max")))){
                    // In-range keys are collected only for the "normal" result.
                    rightResult.add(key);

                }
            }
        }

        // Stored even when empty; callers test its size to tell whether the check passed.
        measurementWithRangeError.put(measurementKey, messageErrors);
        // At most two message keys, the warning before the error, stored only when at least one
        // applies.
        String messageWarningValues = "";
        String messageErrorsValues = "";
        if (countError > 0){
            messageErrorsValues = "diagnostics_error_value";
        }
        if (countWarning > 0){
            messageWarningValues = "diagnostics_warning_values";
        }
        if (!messageWarningValues.equals(""))
                messages.add(messageWarningValues);

        if(!messageErrorsValues.equals(""))
            messages.add(messageErrorsValues);

        if (messages.size() > 0)
            rangeErrorMessageList.put(measurementKey, messages);


        Map<String,ArrayList<String>> result = new HashMap<String,ArrayList<String>>();
        // min wins over max: a check with one low and one high reading reports only "min".
        if(minError.size() > 0){
            result.put("min", minError);
            return  result;
        } else if (maxError.size() > 0){
            result.put("max", maxError);
            return  result;
        }
        result.put("normal", rightResult);
        return  result;
    }

    /**
     * Anything Double.parseDouble accepts counts, including "NaN" and "1e3"; value must be
     * non-null.
     */
    public static boolean isValueNumeric(Object value){
        boolean result = false;
        try{
            Double.parseDouble(value.toString());
            result = true;
        } catch (NumberFormatException e) {}

        return result;
    }

    /**
     * Both values are printed with six decimals, converted with the manometer unit and parsed
     * back, so the conversion must return plain numeric text or parseFloat throws.
     */
    public float deltaFormulaConvertedUnits(float value1, float value2, boolean absoluteResult, String manometerUnits) {
        String value1String = String.format(Locale.US, "%f", value1);
        String value2String = String.format(Locale.US, "%f", value2);

        value1String = convertValueForManometer(value1String, manometerUnits);
        value2String = convertValueForManometer(value2String, manometerUnits);

        float newValue1 = Float.parseFloat(value1String);
        float newValue2 = Float.parseFloat(value2String);

        float deltaValue = newValue1 - newValue2;
        return (absoluteResult) ? Math.abs(deltaValue) : deltaValue;
    }

    /**
     * 60 and 80 give -20, or 20 with absoluteResult.
     */
    public float deltaFormula(float value1, float value2, boolean absoluteResult){
        float deltaValue = value1 - value2;
        return (absoluteResult) ? Math.abs(deltaValue) : deltaValue;
    }

    /**
     * Calculate superheat and subcooling for SMAN values.
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsRefrigerant(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, boolean localPressureUnit,
                                                 Integer containerIndex, int statusUnderVacuum, HashMap<String, Double> hashMapConnected, boolean isValueShortTon) {

        // Starts clean: calculated fields dashed, both flags false and validationRange false until
        // the range check passes.
        resetCalculatedValues(hashMapNotConnected);
        bSuccessRefrigerant = false;
        bSuccessRefrigerant2 = false;
        validationRange = false;

        // The result is read through measurementWithRangeError rather than the return value, so a
        // low slp or llp also blocks success.
        checkValuesRange(realHashMap, hashMapNotConnected, "sman", getMinMaxValuesForMeasurements().get("valuesSMAN"));
        if (measurementWithRangeError.get("sman").size() == 0)
            validationRange = true;

        // "rt" must be present; negative codes and code 92 skip both calculations, leaving both
        // flags false.
        Float refrigerant = realHashMap.get("rt");
        // Superheat needs tool index 2 with flag true or index 0; subcooling below needs index 2
        // with flag false or index 0.
        if ((controller.isToolConnected(2, true, containerIndex) || controller.isToolConnected(0, true, containerIndex)) && refrigerant >= 0 && refrigerant != 92)
            bSuccessRefrigerant = calculateSuperheat(realHashMap, hashMapNotConnected, localPressureUnit, controller, containerIndex, hashMapConnected, isValueShortTon);
        if ((controller.isToolConnected(2, false, containerIndex) || controller.isToolConnected(0, true, containerIndex)) && refrigerant >= 0 && refrigerant != 92){
            bSuccessRefrigerant2 = calculateSubcooling(realHashMap, hashMapNotConnected, localPressureUnit, containerIndex, hashMapConnected, isValueShortTon);
        }

        // A system under vacuum overrides the refrigerant diagnostics
        if (controller.isToolConnected(0, true, containerIndex)) {
            // Only with tool index 0; checkMicronPressure also switches the controller in or out
            // of micron mode. When the caller reports vacuum (statusUnderVacuum 1) and a line is
            // below -5, dah and dcu both end as "system_under_vacuum" and the pass counts as
            // successful, even with a negative refrigerant code.
            boolean statusUnderVacuum2 = checkMicronPressure(realHashMap, containerIndex);
            if (statusUnderVacuum == 1 && statusUnderVacuum2) {
                if (refrigerant<0){
                    dcu = "missing_refrigerant_value";
                    bSuccessRefrigerant = true;
                }
                dah = "system_under_vacuum";
                dcu = "system_under_vacuum";
                bSuccessRefrigerant = true;
            }
        }
        if (measurementWithRangeError.get("sman").size() > 0)
            bSuccessRefrigerant = false;

        // Any "sman" range error has already forced failure on the line above, vacuum included.
        controller.errorMessageHandler(!bSuccessRefrigerant, "measurements_refrigerant", containerIndex);

        // Every display entry except airflow is pushed, including the dashes set by
        // resetCalculatedValues.
        for (String item : hashMapNotConnected.keySet()) {
            if(!item.equals("airflow"))
                controller.updateCalculatedValue(item,hashMapNotConnected.get(item), null, containerIndex);
        }
    }

    /**
     * Calculate the delta between the two manometer sensors.
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsManometer(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex, String decimalFormat, String fromUnit) {
        // Needs both sensors of tool index 7; otherwise delta shows "-" and no converted text is
        // sent.
        String convertString = null;
        String deltaString = "-";
        if (controller.isToolConnected(7, true, containerIndex) && controller.isToolConnected(7, false, containerIndex)) {
            // The stored delta stays raw with six decimals, e.g. p1 1.2 and p2 0.7 give
            // "0.500000", while the unit-converted delta formatted with decimalFormat travels
            // beside it.
            float delta = deltaFormulaConvertedUnits(realHashMap.get("p1"), realHashMap.get("p2"), false, fromUnit);
            float deltaMeasurements = deltaFormula(realHashMap.get("p1"), realHashMap.get("p2"), false);
            deltaString = String.format(Locale.US, "%f", deltaMeasurements);
            convertString = FPUtils.formatDecimals(delta, decimalFormat);
        }

        hashMapNotConnected.put("delta", deltaString);

        controller.updateCalculatedValue("delta", hashMapNotConnected.get("delta"), convertString, containerIndex);
    }

    /**
     * Calculate the pressure differential between suction and liquid line.
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsPressureDifferential(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex, boolean performDeltaFormula) {
        // slp minus llp with one decimal: 120 and 300 give "-180.0"; "-" when the caller skips the
        // formula.
        if (performDeltaFormula) {
            float delta = deltaFormula(realHashMap.get("slp"), realHashMap.get("llp"),false);
            hashMapNotConnected.put("delta", String.format(Locale.US, "%.1f", delta));
        } else
            hashMapNotConnected.put("delta", "-");

        controller.updateCalculatedValue("delta", hashMapNotConnected.get("delta"), null, containerIndex);
    }

    /**
     * Calculate the delta between entering and exiting water temperature.
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsTemperatureWater(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex, boolean performDeltaFormula) {
        // Entering minus exiting with two decimals: 55 and 45 give "10.00".
        if (performDeltaFormula) {
            float delta = deltaFormula(realHashMap.get("enteringTemperature"), realHashMap.get("exitingTemperature"), false);
            hashMapNotConnected.put("delta", String.format(Locale.US, "%.2f", delta));
        } else {
            hashMapNotConnected.put("delta", "-");
        }

        controller.updateCalculatedValue("delta", hashMapNotConnected.get("delta"), null, containerIndex);
    }

    /**
     * Calculate air side values (delta and TEET).
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsMeasurementAir(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex) {

        // bSuccessAir stays false unless the teet calculation succeeds.
        resetCalculatedValues(hashMapNotConnected);
        bSuccessAir = false;
        String deltaString = "-";

        boolean scConnected = controller.isToolConnected(3, true, containerIndex);
        boolean hdtConnected = controller.isToolConnected(3, false, containerIndex);
        // With no air tool connected only delta is reset; dah and the error state keep their
        // earlier values.
        if (!scConnected && !hdtConnected){
            hashMapNotConnected.put("delta", deltaString);
            controller.updateCalculatedValue("delta", hashMapNotConnected.get("delta"), null, containerIndex);
            return;
        }

        // Supply side only: sdb2 is shown but neither delta nor teet, and the diagnostic is the
        // empty state.
        if(scConnected) {
            hashMapNotConnected.put("sdb2", FPUtils.formatDecimals(realHashMap.get("sdb"), ONE_DECIMAL_FORMAT));

            if (hdtConnected) {
                // With both tools delta is rdb minus sdb with one decimal, e.g. 80 and 60 give
                // "20.0", computed even when teet failed its checks.
                bSuccessAir = calculateTEET(realHashMap, hashMapNotConnected, containerIndex);
                deltaString = FPUtils.formatDecimals(deltaFormula(realHashMap.get("rdb"), realHashMap.get("sdb"), false), ONE_DECIMAL_FORMAT);
            } else {
                dah = "diagnostics_empty_state";
            }
        }
        else {
            // Without the supply tool the controller receives "-" for sdb2 directly.
            controller.updateCalculatedValue("sdb2", "-", null, containerIndex);
            dah = "diagnostics_empty_state";
        }

        hashMapNotConnected.put("delta", deltaString);
        controller.updateCalculatedValue("delta", hashMapNotConnected.get("delta"), null, containerIndex);

        // Heat mode overrides any air diagnostic set above.
        String systemMode = hashMapNotConnected.get("systemMode");
        if (systemMode != null && systemMode.equals(heatMode)) {
            dah = "diagnostics_system_mode_set_to_heat_airside";
        }

        controller.errorMessageHandler(!bSuccessAir, "measurements_air", containerIndex);
    }

    /**
     * Calculate air diagnostic values.
     *
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsDiagnosticAir(HashMap<String, String> hashMapNotConnected, Integer containerIndex) {
        // Sends what calculateMeasurementsMeasurementAir left, so it must run after that pass.
        if (hashMapNotConnected.get("teet") != null){
            controller.updateCalculatedValue("teet", hashMapNotConnected.get("teet"),null, containerIndex);
        }
        if (hashMapNotConnected.get("sdb2") != null){
            controller.updateCalculatedValue("sdb2", hashMapNotConnected.get("sdb2"), null, containerIndex);
        }
        if(dah != null)
            controller.updateCalculatedValue("dah", dah, null, containerIndex);

        // When the air pass failed and the last "teet" check produced messages, dah becomes them
        // joined by commas, e.g. "diagnostics_warning_values,diagnostics_error_value", and the
        // second push below replaces the first.
        if (rangeErrorMessageList.size() > 0) {
            if(!bSuccessAir && rangeErrorMessageList.containsKey("teet")) {
                String messageString = "";
                for (String message : rangeErrorMessageList.get("teet")) {
                    messageString += message + ",";
                }
                dah = (!messageString.equals("")) ? messageString.substring(0, messageString.length() - 1) : messageString;
                bSuccessAir = false;
            }
        }

        controller.updateCalculatedValue("dah", dah, null, containerIndex);
        controller.errorMessageHandler(!bSuccessAir, "measurements_air", containerIndex);
    }

    /**
     * Calculate refrigerant diagnostic values.
     *
     * @param realHashMap
     * @param hashMapNotConnected
     * @param containerIndex
     */
    public void calculateMeasurementsDiagnosticRefrigerant(HashMap<String, Float> realHashMap, HashMap<String, String> hashMapNotConnected, Integer containerIndex, HashMap<String, Double> hashMapConnected) {

        if (rangeErrorMessageList.size() > 0) {
            // Java groups this as (failed and "sh" messages) or "sman" messages, so any "sman"
            // message enters the block even after success.
            if((!bSuccessRefrigerant || !validationRange) && rangeErrorMessageList.containsKey("sh") || rangeErrorMessageList.containsKey("sman")) {
                bSuccessRefrigerant = false;
                ArrayList<String> messageList;
                // With both keys the lists are merged through a HashSet, removing duplicates but
                // leaving their order to the set.
                if (rangeErrorMessageList.containsKey("sh") && rangeErrorMessageList.containsKey("sman")) {
                    Set<String> uniqueSet = new HashSet<String>(rangeErrorMessageList.get("sh"));
                    uniqueSet.addAll(rangeErrorMessageList.get("sman"));
                    messageList = new ArrayList<String>(uniqueSet);
                } else if (rangeErrorMessageList.containsKey("sh"))
                    messageList = rangeErrorMessageList.get("sh");
                else
                    messageList = rangeErrorMessageList.get("sman");

                String messageString = "";
                for (String message : messageList) {
                    messageString += message + ",";
                }
                // A vacuum diagnostic is never replaced by range messages.
                if(!dcu.equals("system_under_vacuum"))
                    dcu = (!messageString.equals("")) ? messageString.substring(0, messageString.length() - 1) : messageString;
            }
        }

        // If either calculation failed and no diagnostic was set, the empty state goes into the
        // display map and the flag becomes true, while dcu itself, sent below, still holds "" or
        // the empty state.
        if (!bSuccessRefrigerant || !bSuccessRefrigerant2){
            if (dcu.equals("") || dcu.equals("diagnostics_empty_state")) {
                hashMapNotConnected.put("dcu", "diagnostics_empty_state");
                bSuccessRefrigerant = true;
            }
        } else if(bSuccessRefrigerant && bSuccessRefrigerant2){
            // Both succeeded, so calculateDiagnostics picks the superheat or subcooling verdict.
            bSuccessRefrigerant = calculateDiagnostics(realHashMap, hashMapNotConnected, hashMapConnected);
        }

        // Heat mode overrides every refrigerant diagnostic above, the vacuum one included.
        String systemMode = hashMapNotConnected.get("systemMode");
        if (systemMode != null && systemMode.equals(heatMode)) {
            dcu = "diagnostics_system_mode_set_to_heat_refrigerantside";
        }

        controller.updateCalculatedValue("dcu", dcu, null, containerIndex);

        // Sent only when present, since calculateSuperheat removes both on some paths.
        if (hashMapNotConnected.containsKey("tsh")){
            controller.updateCalculatedValue("tsh", hashMapNotConnected.get("tsh"), null, containerIndex);
        }

        if (hashMapNotConnected.containsKey("tsc")){
            controller.updateCalculatedValue("tsc", hashMapNotConnected.get("tsc"), null, containerIndex);
        }


    }
    // endregion

    // region Convert values
    public static String convertValueForManometer(String valueReceived, String fromUnit){

        // fromUnit picks the decimal pattern and is passed on as the unit; a null unit throws in
        // the pattern switch.
        String decimalFormat = getDecimalFormatByManometerUnit(fromUnit);
        return UnitsConversions.convertPressureFromInWc(valueReceived, fromUnit, decimalFormat);
    }

    /**
     * Convert values received to vacuum unit
     * @param valueReceived
     * @param fromUnit
     * @return
     */
    public static String convertValueForVacuum(String valueReceived, String fromUnit) {
        // Uses the low-vacuum cutoff of 10000.
        return convertValueForVacuum(valueReceived, fromUnit, true);
    }

    public static String convertValueForVacuum(String valueReceived, String fromUnit, boolean isLowVacuum){

        // Null text or unit returns the value unchanged, before the pattern switch could throw.
        if((valueReceived == null) || (fromUnit == null)){
            return valueReceived;
        }

        try {
            double pressureInMicrons = Double.parseDouble(valueReceived);
            // 760000 microns, one atmosphere, and above shows "ATM"; above the cutoff (10000 for
            // low vacuum, 25000 otherwise) shows "-ATM", so 15000 is "-ATM" with the low cutoff
            // but converted with the other.
            if(pressureInMicrons >= 760000.0) {
                return "ATM";
            }
            else if (isLowVacuum && pressureInMicrons > 10000.0) {
                return ("-ATM");
            }
            else if (!isLowVacuum && pressureInMicrons > 25000.0) {
                return ("-ATM");
            }

            String decimalFormat = getDecimalFormatByVacuumUnit(fromUnit);
            return UnitsConversions.convertVacuumFromMicrons(valueReceived, fromUnit, decimalFormat);
        } catch (NumberFormatException e) {
            // Non-numeric text such as "OL" passes through unchanged.
            return valueReceived;
        }
    }

    /**
     * Turns OL display text in a tool's JSON back into numbers; json and tool must be non-null,
     * and non-SIK tools are matched by device type name.
     */
    public static String replaceJsonValues(String receivedJson, Tool tool){
        String json = receivedJson;

        if (tool instanceof SIKTool) {
            SIKTool valuesTool = ((SIKTool) tool);
            // Index 1: every "-OL" in the text is replaced by the stored sEnthalpy, or, when there
            // is none, every "OL"; this is a plain text replace not tied to a field.
            if (valuesTool.getIndex() == 1 && (json.contains("-OL") || json.contains("OL"))) {
                Float value = valuesTool.getValueFormMeasurement("sEnthalpy");
                if (json.contains("-OL")) {
                    json = json.replace("-OL", value.toString());
                } else if (json.contains("OL")) {
                    json = json.replace("OL", value.toString());
                } else if (json.contains("+OL")) {
                    json = json.replace("+OL", value.toString());
                }
            } else if (valuesTool.getIndex() == 3 && (json.contains("-OL") || json.contains("OL"))) {
                // Index 3: the db, wb and dp fields take the stored sdb, swb and sdp values.
                json = revertTransformationOL(json, "db", valuesTool.getValueFormMeasurement("sdb"));
                json = revertTransformationOL(json, "wb", valuesTool.getValueFormMeasurement("swb"));
                json = revertTransformationOL(json, "dp", valuesTool.getValueFormMeasurement("sdp"));
            } else if (valuesTool.getIndex() == 0 && (json.contains("-OL") || json.contains("OL"))) {
                // Index 0: slt, llt and oddb take their stored values.
                json = revertTransformationOL(json, "slt", valuesTool.getValueFormMeasurement("slt"));
                json = revertTransformationOL(json, "llt", valuesTool.getValueFormMeasurement("llt"));
                json = revertTransformationOL(json, "oddb", valuesTool.getValueFormMeasurement("oddb"));
            }
        }
        else if(tool.getDeviceType().equals("SMAN")) {
            // SMAN and SDP2 JSON gets the same ±3000 bounds that validateValuesLimits turns into
            // OL text.
            if (json.contains("-OL") || json.contains("OL")) {
                json = revertTransformationOL3000(json, "asc");
                json = revertTransformationOL3000(json, "ash");
            }
        }
        else if (tool.getDeviceType().equals("SDP2")){
            if (json.contains("-OL") || json.contains("OL")) {
                json = revertTransformationOL3000(json, "sdb");
                json = revertTransformationOL3000(json, "sEnthalpy");
                json = revertTransformationOL3000(json, "rEnthalpy");
            }
        }

        return json;
    }

    /**
     * Matches only the compact form "param":"-OL" with no spaces and handles just the first
     * variant found, replacing all its occurrences; a null value is written as null.
     */
    private static String revertTransformationOL(String json, String param, Float value){
        if(json.contains("\"" + param + "\":\"-OL\"")) {
            return json.replace("\"" + param + "\":\"-OL\"","\"" + param + "\":" + value);
        }
        else if(json.contains("\"" + param + "\":\"OL\"")) {
            return json.replace("\"" + param + "\":\"OL\"","\"" + param + "\":" + value);
        }
        else if(json.contains("\"" + param + "\":\"+OL\"")) {
            return json.replace("\"" + param + "\":\"+OL\"","\"" + param + "\":" + value);
        }

        return json;
    }

    /**
     * Same compact matching; -OL becomes -3000.0 and OL becomes 3000.0.
     */
    private static String revertTransformationOL3000(String json, String param){
        if(json.contains("\"" + param + "\":\"-OL\"")) {
            return json.replace("\"" + param + "\":\"-OL\"","\"" + param + "\":-3000.0");
        }
        else if(json.contains("\"" + param + "\":\"OL\"")) {
            return json.replace("\"" + param + "\":\"OL\"","\"" + param + "\":3000.0");
        }

        return json;
    }

    /**
     * Takes the category directly; airflow, vacuum and manometer values come back unconverted,
     * unlike convertUnitsValue.
     */
    public  String convertUnitsValueDataLogging(String valueType, String value) {
        if (valueType == null || value == null)
            return value;

        switch (valueType) {
            case "capacity":
                break;
            case "airflow":
                break;
            case "temp":
                value = convertTemperatureUnits(value);
                break;
            case "perc":
                break;
            case "enth":
                value = convertEnthalpyUnits(value);
                break;
            case "pres":
                value = convertPressureUnits(value);
                break;
            default:
                break;
        }

        return value;
    }
    /**
     * These helpers read the target unit from userUnits on every call, so a later updateUserUnits
     * affects the next conversion.
     */
    public  String convertTemperatureUnits(String value) {
        return UnitsConversions.convertTemperatureFromFahrenheit(value, getUserUnits().get("temperature"), "0.0");
    }
    public  String convertPressureUnits(String value) {
        return UnitsConversions.convertPressureFromPsig(value, getUserUnits().get("pressure"), "0.0");
    }
    /**
     * Enthalpy follows the capacity unit choice.
     */
    public  String convertEnthalpyUnits(String value) {
        return UnitsConversions.convertEnthalpyFromBtu(value, getUserUnits().get("capacity"), "0.0");
    }
    /**
     * Airflow uses a whole-number pattern.
     */
    public  String convertAirflowUnits(String value) {
        return UnitsConversions.convertAirflowFromCFM(value, getUserUnits().get("airflow"), "0");
    }

    /**
     * Only SIK tools are handled; others get an empty map. The JSON needs refrigerant, barometer,
     * slp, llp, slt and llt readable with getString.
     */
    public HashMap<String,String> calculateRefrigerantValuesForTrending(Tool tool){
        HashMap<String,String> hashMapNotConnected = new HashMap<String,String>();

        if(tool instanceof SIKTool){
            try{
                String data = ((SIKTool) tool).getJSONData();
                JSONObject jObject = new JSONObject(data);
                // A JSONException leaves the map empty, since all puts come last; non-numeric
                // refrigerant, barometer, slp or llp text throws NumberFormatException, which is
                // not caught here.
                String refrigerantCode = jObject.getString("refrigerant");
                Float barometerValue = Float.valueOf(jObject.getString("barometer"));
                Float slpValue = Float.valueOf(jObject.getString("slp"));
                String slv, llv, ash, asc;

                int refrigerantCode2 = Integer.parseInt(refrigerantCode);
                // Uses slp plus the measured barometer, e.g. 120 + 14.7 = 134.7, rather than the
                // fixed 14.7 of calculateSuperheat.
                double aRefTsatvi = rCalculation.refigerant_psia_to_temperature(refrigerantCode2, 0, slpValue + barometerValue, false);
                slv = formatSaturation(aRefTsatvi);

                // ash is left unrounded, and non-numeric slt gives "--" rather than "-".
                ash = (isValueNumeric(jObject.getString("slt"))) ? String.valueOf(Double.parseDouble(jObject.getString("slt")) - aRefTsatvi): "--";

                Float llpValue = Float.valueOf(jObject.getString("llp"));
                aRefTsatvi = rCalculation.refigerant_psia_to_temperature(refrigerantCode2, 1, llpValue + barometerValue, false);
                llv = formatSaturation(aRefTsatvi);

                // asc likewise, as saturation minus llt.
                asc = (isValueNumeric(jObject.getString("llt"))) ? String.valueOf(aRefTsatvi - Double.parseDouble(jObject.getString("llt"))): "--";

                hashMapNotConnected.put("slv", slv);
                hashMapNotConnected.put("llv", llv);
                hashMapNotConnected.put("ash", ash);
                hashMapNotConnected.put("asc", asc);
            } catch (JSONException e) {

            }
        }
        return hashMapNotConnected;
    }

    /**
     * Returns the compensated pressure in the user's pressure unit with one decimal.
     */
    public String calculateTightnessCompensatedDeltaP(String startTemperature, String endTemperature, String pressure){
        double compensatedPressureInPsig = calculateCompensatedPressureInPsig(startTemperature, endTemperature, pressure);
        return convertPressureUnits(String.valueOf(compensatedPressureInPsig));
    }

    /**
     * All three strings must be numeric, or parseDouble throws.
     */
    public double calculateCompensatedPressureInPsig(String startTemperature, String endTemperature, String pressure) {
        double start = Double.parseDouble(startTemperature);
        double end = Double.parseDouble(endTemperature);
        double press = Double.parseDouble(pressure);

        start = UnitsConversions.convertFromFahrenheitToRankine(start);
        end = UnitsConversions.convertFromFahrenheitToRankine(end);
        press = UnitsConversions.convertFromPsigToPsia(press);

        // Absolute pressure scales with the ratio of end to start temperature after conversion: a
        // ratio of 0.98 lowers it by 2 percent before it returns to gauge.
        press = end * press / start;
        press = UnitsConversions.convertFromPsiaToPsig(press);
        return press;
    }

    /**
     * Only codes 45 and 73 to 76 have labels; any other code returns an empty string.
     */
    public static String getRefrigerantLabelsForSMAN6v1(int refrigerantCode) {
        switch (refrigerantCode) {
            case 45:
                return "R-1270";
            case 73:
                return "R-744";
            case 74:
                return "R-1233ZD";
            case 75:
                return "R-1234YF";
            case 76:
                return "R-1234ZE";
        }
        return "";
    }

    // endregion

    // region Getters and setters
    public String getStandardMode() {
        // Compared with the tshTable action code in calculateSuperheat.
        return standardMode;
    }

    /**
     * Returns the live map, so changes by callers affect every later conversion.
     */
    public HashMap<String, String> getUserUnits() {
        return userUnits;
    }

    /**
     * Takes effect at the next capacity calculation through calculateHumidAirDensity.
     */
    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    /**
     * The values must match the strings arriving in systemMode, meteringDevice and tshTable
     * exactly, since all comparisons use equals.
     */
    public void setConstantsMode(String coolMode, String heatMode, String fixedMode, String standardMode){
        this.coolMode = coolMode;
        this.heatMode = heatMode;
        this.fixedMode = fixedMode;
        this.standardMode = standardMode;
    }
    // endregion

}
