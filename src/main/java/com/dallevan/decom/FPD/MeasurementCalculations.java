/*
 * Turns raw readings from connected measuring tools into formatted, range-checked values and
 * diagnostic message keys, and converts stored values into the user's units. Callers pass
 * per-container maps. rawValues holds numbers, with -1f meaning no reading. rawValuesRangeChecked
 * holds display strings, OL markers and settings such as systemMode, and the rawValuesDev maps
 * hold further inputs and results such as ash and asc. The refrigerant and air calculations check
 * readings through checkValuesRange against getMinMaxValuesForMeasurements, derive values, store
 * strings and push them to the LiveMeasurementController. The success flags, range-error maps and
 * dcu and dah keys they leave are read by the matching calculateMeasurementsDiagnostic* method, so
 * the measurement call must come first.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.DEV.SC;
import com.dallevan.decom.FPD.DEV.SDP2;
import com.dallevan.decom.FPD.DEV.SMAN4;
import com.dallevan.decom.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.FPD.TOOLS.MANOMETERData;
import com.dallevan.decom.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.FPD.TOOLS.PIPECLAMPData;
import com.dallevan.decom.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.FPD.TOOLS.PRESSUREData;
import com.dallevan.decom.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.FPD.TOOLS.PSYCHROMETERData;
import com.dallevan.decom.FPD.TOOLS.SCALE;
import com.dallevan.decom.FPD.TOOLS.SCALEData;
import com.dallevan.decom.FPD.TOOLS.SMAN5;
import com.dallevan.decom.FPD.TOOLS.SMAN5Data;
import com.dallevan.decom.FPD.TOOLS.VACUUM;
import com.dallevan.decom.FPD.TOOLS.VACUUMData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.pow;

/**
 * Results of the last run (range maps, success flags, dcu, dah, errorMessageNumber) are single
 * fields, not keyed by containerIndex, so each calculation replaces whatever an earlier call for
 * any container left there.
 */
public class MeasurementCalculations {
    /**
     * Display patterns per manometer unit, shared by getDecimalFormatByManometerUnit and
     * convertValueForManometer so a unit's chosen format and its converted value show the same
     * number of decimals; for example kPa uses four places and Pa one.
     */
    private static String MANOMETER_Pa_FORMAT = "%.1f";
    private static String MANOMETER_inWC_FORMAT = "%.2f";
    private static String MANOMETER_kPa_FORMAT = "%.4f";
    private static String MANOMETER_mbar_FORMAT = "%.2f";
    private static String MANOMETER_mmWC_FORMAT = "%.1f";
    private static String MANOMETER_psi_FORMAT = "%.3f";

    /**
     * Suffix labels for clamp meter parameter codes 19 to 24, filled by
     * populateClampMeterExtraValues; calculateClampMeterValues adds one as <tag>DataExtra.
     */
    private HashMap<Integer, String> clampMeterExtra;
    /**
     * Clamp meter parameter code to unit label, where the code is the label's position in the
     * array built by populateClampMeterExtraValues (0 to 33); a code outside that range yields a
     * null label.
     */
    public HashMap<Integer, String> clampMeterLabels;
    /**
     * Measurement key to unit type (temp, pres, perc, enth, capacity, manometer, vacuum); the
     * converters use the type to pick a conversion, and a key absent here comes back unconverted.
     */
    public HashMap<String, String> valueUnits;

    /**
     * Feeds the air pressure formula in calculateHumidAirDensity; at 0 the power term becomes 1,
     * so the pressure is exactly 101325 Pa.
     */
    float altitude = 0f;

    /**
     * Set only by calculateTEET in this class, to 5, 6 or 3 for its three failed sanity checks,
     * and not cleared by any method here.
     */
    public int errorMessageNumber = 0;

    /**
     * Pattern for most formatted results: one decimal, so 61.7544 shows as "61.8"; every format
     * call here passes Locale.US, so the decimal point is always a dot.
     */
    private String decimalFormat = "%.1f";

    public void setAltitude(float a) {
        altitude = a;
    }

    /**
     * Clamp meter limits: resistance 50 is scaled by 1000 per step for codes 18, 17 and 16, the
     * diode window is the open interval 32 to 33 for code 7, and raw values at or past plus or
     * minus 3000 show as OL or -OL.
     */
    private double resistanceMaxValue = 50, diodeMaxValueLimit = 33, diodeMinValueLimit = 32, clampMeterOL = 3000, clampMeternOL = -3000;

    /**
     * Mode strings compared with systemMode and meteringDevice by exact, case-sensitive equals;
     * setConstantsMode replaces them, and every heat, cool and fixed test in this class reads
     * these fields.
     */
    private String coolMode = "COOL";
    private String heatMode = "HEAT";
    private String fixedMode = "FIXED";

    public String getStandardMode() {
        return standardMode;
    }

    /**
     * Compared with the tshTable setting in calculateSuperheat; only an exact match enables the
     * target superheat formulas.
     */
    private String standardMode = "Standard";

    public String getDecimalFormat() {
        return decimalFormat;
    }

    /**
     * Diagnostic message keys: dcu is written by the refrigerant-side methods and dah by the
     * air-side ones, and both are set when a vacuum is seen. No method here resets them to empty,
     * so they carry over between runs until overwritten, and the two diagnostic methods send them.
     */
    private String dcu = "";
    private String dah = "";

    /**
     * Filled by checkValuesRange per measurement name (sman, sh, teet): the first map lists every
     * out-of-range field, even when the list is empty, the second holds warning and error message
     * keys and gets an entry only when at least one exists.
     */
    public Map<String, ArrayList<String>> measurementWithRangeError = new HashMap<>();
    public Map<String, ArrayList<String>> rangeErrorMessageList = new HashMap<>();

    /**
     * Outcome flags: calculateMeasurementsMeasurementAir sets bSuccessAir,
     * calculateMeasurementsRefrigerant sets the other three, and the diagnostic methods read them
     * and may override them.
     */
    public boolean bSuccessAir = true;
    public boolean bSuccessRefrigerant = false;
    public boolean bSuccessRefrigerant2 = false;
    public boolean validationRange = false;

    /**
     * Converts a refrigerant type and pressure into a saturation temperature for the slv and llv
     * values.
     */
    private RefrigerantCalculation rCalculation = new RefrigerantCalculation();

    /**
     * Unit category to the user's unit. Converters call toLowerCase on the temperature, pressure,
     * capacity, manometer and vacuum entries. Those entries must therefore be set through
     * updateUserUnits before converting, or a NullPointerException follows.
     */
    public HashMap<String, String> userUnits;
    public HashMap<String, String> defaultUnits;
    /**
     * Unit key to display label, rebuilt by setLabelByUnit.
     */
    HashMap<String, String> labelByUnit;

    public LiveMeasurementController controller;

    /**
     * Creation order matters: defaultUnits must exist before populateDefaultUnits writes into it,
     * while populateClampMeterExtraValues and populateUnits build their own maps and can run
     * first.
     */
    public MeasurementCalculations() {
        populateClampMeterExtraValues();
        populateUnits();

        userUnits = new HashMap<>();
        defaultUnits = new HashMap<>();
        labelByUnit = new HashMap<>();

        populateDefaultUnits();
        setLabelByUnit();
    }

    /**
     * Most calculation methods call controller without a null check; only
     * calculateClampMeterValues tolerates the null left by the no-argument constructor.
     */
    public MeasurementCalculations(LiveMeasurementController controller) {
        this();
        this.controller = controller;
    }

    public void setConstantsMode(String coolMode, String heatMode, String fixedMode, String standardMode) {
        this.coolMode = coolMode;
        this.heatMode = heatMode;
        this.fixedMode = fixedMode;
        this.standardMode = standardMode;
    }

    /**
     * Set default float values (-1f) for keys in the given array.
     * */
    public HashMap<String, Float> setRawValues(HashMap<String, Float> rawValues , String[] keys){
        // Overwrites each listed key with -1f, the value every check here reads as no reading, and
        // returns the same map the caller passed in.
        for (String key : keys){
            rawValues.put(key, new Float(-1f));
        }
        return rawValues;
    }

    /**
     * Set default String values ("") for keys in the given array.
     * */
    public HashMap<String, String> setRawValuesRangeChecked(HashMap<String, String> rawValuesRangeChecked , String[] keys){
        // Seeding a key with an empty string is what lets updateValue later store unparsable text
        // for it, since updateValue only writes text for keys that already hold a non-null value.
        for (String key : keys){
            rawValuesRangeChecked.put(key, "");
        }
        return rawValuesRangeChecked;
    }

    /**
     * Keys whose values this class derives rather than reads from a tool.
     */
    public ArrayList<String> calculatedMeasurementsList(){
        ArrayList<String> keys = new ArrayList<>();

        keys.add("asc");
        keys.add("ash");
        keys.add("llv");
        keys.add("slv");
        keys.add("tsh");
        keys.add("tsc");

        return keys;
    }

    public void setLabelByUnit(){
        // Keys are unit identifiers as stored in userUnits and defaultUnits, values the labels
        // shown; F and C gain a degree sign, and mbar and mBar exist as separate entries.
        labelByUnit = new HashMap<>();

        labelByUnit.put("PSIG", "PSIG");
        labelByUnit.put("kPa", "kPa");
        labelByUnit.put("MPa", "MPa");
        labelByUnit.put("bar", "bar");
        labelByUnit.put("CFM", "CFM");
        labelByUnit.put("BTU", "BTU");
        labelByUnit.put("F", "\u00b0F");
        labelByUnit.put("C", "\u00b0C");
        labelByUnit.put("%", "%");
        labelByUnit.put("kW", "kW");
        labelByUnit.put("BTU_lbm", "BTU/lbm");
        labelByUnit.put("kj_kg", "kJ/kg");
        labelByUnit.put("m", "m");
        labelByUnit.put("ft", "ft");
        labelByUnit.put("inWC", "inWC");
        labelByUnit.put("mmWC", "mmWC");
        labelByUnit.put("mbar", "mbar");
        labelByUnit.put("psi", "psi");
        labelByUnit.put("Pa", "Pa");
        labelByUnit.put("microns", "Microns");
        labelByUnit.put("mmHg", "mmHg");
        labelByUnit.put("mBar", "mBar");
        labelByUnit.put("mTorr", "mTorr");
        labelByUnit.put("Torr", "Torr");
        labelByUnit.put("pascals", "Pascals");
    }

    /**
     * Retrieve unit key by label.
     * */
    public String getUnitKey(String label) {
        // Linear reverse lookup with case-sensitive equals: "°F" gives "F", and a label with no
        // entry gives null. Every label in the table is distinct, so the result does not depend on
        // map iteration order.
        for (Map.Entry<String, String> entry : labelByUnit.entrySet()) {
            if (entry.getValue().equals(label))
                return entry.getKey();
        }
        return null;
    }

    /**
    * Retrieve unit label by key.
    * */
    public String getUnitLabel(String key) {
        // Gives the same result as a direct get: the label, or null for an unknown key.
        for (Map.Entry<String, String> entry : labelByUnit.entrySet()) {
            if (entry.getKey().equals(key))
                return entry.getValue();
        }
        return null;
    }

    /**
     * Unlike getUnitLabel, an unknown key comes back unchanged instead of null, so "lb", which has
     * no entry, stays "lb" while "C" becomes "°C".
     */
    public String getUnitLabelOnArchive(String key) {
        for (Map.Entry<String, String> entry : labelByUnit.entrySet()) {
            if (entry.getKey().equals(key)) {
                key = entry.getValue();
                break;
            }
        }
        return key;
    }

    /**
     * A fresh array each call, so callers may modify it. Empty strings hold positions without a
     * name, so every later name keeps its index.
     */
    public static String[] getRefrigerantTypes(){
        return new String[]{
                "R-22","R-410A","R-134A","R-404A","R-407C","R-409A","R-408A","R-507A","R-414B","R-422C","R-422B","R-12","R-416A",
                "R-422D","R-438A","R-407A","R-123","R-502","R-401A","R-402A","R-11","R-500","R-503","R-401B","R-402B","R-406A","R-417A",
                "R-420A","R-421A","R-421B","R-422A","R-424A","R-434A","R-13","R-23","R-113","R-114","R-124","R-125","R-427A","R-508B",
                "R-407F","R-1234YF","R-417C","R-32","R-1233ZD","R-1234ZE","R-448A","R-450A","R-452B","","","","","R-449A","R-453A","R-513A",
                "R-115","R-116","R-236FA","R-245FA","R-290","R-403B","R-413A","R-414A","R-452A","R-428A","R-458A","R-501","R-600","R-600A",
                "R-601","R-601A","","","","R-744","R-454B","","R-454A","R-454C"
        };
    }

    /**
     * Case-insensitive match; null or an unrecognised unit such as inWC gets the two-decimal inWC
     * pattern, while "KPA" gives "%.4f".
     */
    public String getDecimalFormatByManometerUnit(String manometerUnit) {
        String format = MANOMETER_inWC_FORMAT;
        if (manometerUnit == null) {
            return format;
        }

        if (manometerUnit.equalsIgnoreCase("kPa")) {
            format = MANOMETER_kPa_FORMAT;
        } else if (manometerUnit.equalsIgnoreCase("psi")) {
            format = MANOMETER_psi_FORMAT;
        } else if (manometerUnit.equalsIgnoreCase("Pa")) {
            format = MANOMETER_Pa_FORMAT;
        } else if (manometerUnit.equalsIgnoreCase("mbar")) {
            format = MANOMETER_mbar_FORMAT;
        } else if (manometerUnit.equalsIgnoreCase("mmWC")) {
            format = MANOMETER_mmWC_FORMAT;
        }
        return format;
    }

    /**
     * Map clamp meter values to labels.
     * */
    public void populateClampMeterExtraValues() {
        // Each label's code is its array position, so order is significant: 4 is AAC Inrush, 7
        // VDC, 16 to 18 the three resistance units and 19 to 24 the temperature labels.
        clampMeterLabels = new HashMap<>(34);
        // The extras counter starts at 19 so the six suffixes line up with the six temperature
        // codes.
        int dVsCounter = 0, dAVSCounter = 19;

        String[] keys = new String[] {
                "", "mVAC", "VAC", "AAC", "AAC Inrush", "\u00b5ADC", "mVDC", "VDC", "ADC", "Hz", "kHz", "MHz",
                "% Duty", "nF", "\u00b5F", "mF", "\u03a9", "k\u03a9", "M\u03a9", "\u00baF", "\u00baF", "\u00baF", "\u00baC", "\u00baC",
                "\u00baC", "PF", "W", "kW", "VA", "KVA", "VAr", "KVAr", "W DC", "kW DC" };

        for (String key : keys) {
            clampMeterLabels.put(dVsCounter, key);
            dVsCounter++;
        }

        // Codes 19 to 21 (°F) and 22 to 24 (°C) each get T1, T2 and T1-T2 in that order.
        clampMeterExtra = new HashMap<>(6);
        String [] extraVal = new String[]{
                "T1","T2","T1-T2","T1","T2","T1-T2"
        };

        for (String key : extraVal) {
            clampMeterExtra.put(dAVSCounter, key);
            dAVSCounter++;
        }
    }

    /**
     * Get the clamp meter values from the given json and update the display.
     * */
    public void calculateClampMeterValues(String jsonData) {
        // Holds the strings sent to the controller; when parsing throws, whatever was added before
        // the failure is still sent.
        HashMap<String, String> tempHashMap = new HashMap<>(4);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // Channel a is handled before b; each needs <tag>Data, <tag>ParameterCode and
            // <tag>DecimalPlaces, and an absent key throws JSONException and skips everything
            // after it.
            String[] tags        = {"a", "b"};

            // Reduce the decimal values.
            for (String tag : tags) {
                double rawValue = jsonObject.getDouble(tag+"Data");
                int code        = jsonObject.getInt(tag+"ParameterCode");
                int decimal     = jsonObject.getInt(tag+"DecimalPlaces");

                // The default display is the unscaled value in decimalFormat; the branches below
                // replace it.
                String value = String.format(Locale.US, decimalFormat, rawValue);
                String name  = clampMeterLabels.get(code);

                // Branch order matters: code 4 at exactly -3000 shows dashes before the general
                // -OL test can claim it; then at or above 3000 is OL and at or below -3000 is -OL.
                if (code == 4 && rawValue == clampMeternOL) {
                    value = "- - -";
                } else if (rawValue >= clampMeterOL) {
                    value = "OL";
                } else if (rawValue <= clampMeternOL) {
                    value = "-OL";
                } else if (code > 0 && decimal > 0) {
                    // Divides by 10 to the power decimal-1 and shows decimal places: raw 1234 with
                    // decimal 2 becomes 123.4 and displays "123.40". Code 0 or decimal 0 keeps the
                    // default text.
                    rawValue = rawValue / Math.pow(10,decimal - 1);
                    value = String.format(Locale.US, "%." + decimal + "f", rawValue);
                }
                tempHashMap.put(tag+"Data", value);
                tempHashMap.put(tag+"ParameterCode", name);
                // Only the temperature codes 19 to 24 carry a T1, T2 or T1-T2 suffix.
                if (code >= 19 && code < 25) {
                    tempHashMap.put(tag+"DataExtra", clampMeterExtra.get(code));
                }

                // Only channel a gets the resistance and diode overrides, and they test rawValue
                // after any scaling above. Code 16 above 50,000,000, code 17 above 50,000, code 18
                // above 50, or code 7 strictly between 32 and 33 shows OL.
                if ((tag + "Data").equals("aData")) {
                    if ((code == 16 && rawValue > (resistanceMaxValue * 1000.0 * 1000.0)) ||
                            (code == 17 && rawValue > (resistanceMaxValue * 1000.0)) ||
                            (code == 18 && rawValue > resistanceMaxValue) ||
                            (code == 7 && rawValue > diodeMinValueLimit && rawValue < diodeMaxValueLimit)) {
                        tempHashMap.put(tag+"Data", "OL");
                    }
                }
            }
        } catch (JSONException e) {
        }

            // Runs after the try block, so a JSON error still sends the partly filled map; without
            // a controller nothing is sent.
            if (controller != null) {
                JSONObject jsonObject1 = new JSONObject(tempHashMap);
                String jsonData1 = jsonObject1.toString();

                controller.updateClampMeterValue(jsonData1);
            }
    }

    /**
     * Subtracts the barometer reading (0 when absent) from llp and slp; a side below -5 counts as
     * under vacuum and is scaled by 2.03602. For example llp 0 with barometer 14.7 gives -14.7 and
     * then -29.93. The controller is told on every call to enter or leave micron mode.
     */
    public boolean checkMicronPressure(HashMap<String, Float> rawValues, Integer containerIndex){
        boolean bIsMicorn = false;
        Float def = 0.0f;
        Float barometer = rawValues.containsKey("barometer") ? rawValues.get("barometer") : def;

        // llp and slp must be present, since unboxing a null Float throws a NullPointerException.
        Float llpVal = rawValues.get("llp") - barometer;
        Float slpVal = rawValues.get("slp") - barometer;
        Float lowPressureMicrons = null, suctionPressureMicrons = null;

        if (llpVal < -5f) {
            lowPressureMicrons = llpVal * 2.03602f;
            bIsMicorn = true;
        }

        if (slpVal < -5f) {
            suctionPressureMicrons = slpVal * 2.03602f;
            bIsMicorn = true;
        }

        // A side that stayed at or above -5 passes null to enterMicronMode.
        if (bIsMicorn) {
            controller.enterMicronMode(suctionPressureMicrons, lowPressureMicrons, containerIndex);
        } else {
            controller.leaveMicronMode(containerIndex);
        }

        return bIsMicorn;
    }

    /**
     * Parse received string to float and set the passed value for the given key to the float map,
     * if parsing fails set the passed value for the given key to the string map as to later check
     * it for associated error.
     * */
    public void updateValue(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, String key, String value){
        // On success the float replaces the old number. On a parse failure rawValues keeps its
        // previous value, and the text is stored only for keys already seeded in
        // rawValuesRangeChecked; for any other key it is dropped.
        try {
            rawValues.put(key, new Float(value));
        }catch (NumberFormatException e){
            if (rawValuesRangeChecked.get(key) != null){
                rawValuesRangeChecked.put(key, value);
            }
        }
    }

    /**
     * Reset calculated X values.
     * */
    public void resetCalculatedValues(HashMap<String, String> rawValuesRangeChecked) {
        // Only keys already present are set to "-", so this never adds entries; tsh and tsc are
        // not reset here.
        String[] keysArray = new String[]{"llv", "teet", "slv", "ash", "asc", "capacity", "sdb2"};

        for (String key : keysArray){
            if (rawValuesRangeChecked.containsKey(key))
                rawValuesRangeChecked.put(key, "-");
        }
    }

    /**
     * Calculate HumidAir.
     * */
    private float calculateHumidAirDensity(HashMap<String, Float> rawValues) {
        // Air pressure in Pa at the current altitude
        double airPressure = 101325d * pow(1d - altitude * 0.00000687559, 5.255781293);

        // rdb is treated as Fahrenheit: subtracting 32 and scaling by 5/9 gives Celsius, so rdb 77
        // gives an offset of 45 and 25 °C.
        float rdbOffset = rawValues.get("rdb") - 32f;
        double relHumidity =
                rawValues.get("rrh");
        // rdbCelsius also appears as rdbOffset times 5/9 in the vapor pressure exponent below,
        // which works out to 7.5·t/(237.3+t) with t in °C.
        double rdbCelsius = rdbOffset * 5f / 9f;

        // Vapor pressure from the relative humidity and the saturated vapor pressure at dry air temperature
        double vaporPressure = relHumidity * 6.1078d * pow(10d, rdbOffset * 7.5d * 5d / 9d / (237.3d + rdbCelsius));

        // Standard values for densitys:
        // specific gas constants
        // L-R/M=287,058 J/(kg*K)
        double Ldry = 287.058;
        // L-R/M=461,495 J/(kg*K)
        double LVapor = 461.495;

        // Both gas terms divide by this absolute temperature.
        double temperatureKelvin = rdbCelsius + 273.15;

        // Density is the dry-air part, pressure minus vapor pressure over Ldry·T, plus the vapor
        // part over LVapor·T. At altitude 0 and rdb 59 (288.15 K) with no vapor, 101325 / 287.058
        // / 288.15 ≈ 1.225.
        return (float) ((airPressure - vaporPressure) / Ldry / temperatureKelvin +
                vaporPressure / LVapor / temperatureKelvin);
    }

    /**
     * Calculate capacity.
     * */
    public void calculateCapacity(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, HashMap<String,
            Float> rawValuesDev, Integer containerIndex, boolean bRefrigerantConnected) {
        // When the refrigerant side is not connected, capacity becomes "-"; both outcomes reach
        // the controller at the end.
        if (bRefrigerantConnected) {
            float airflow = rawValues.get("airflow");
            // An empty airflow (-1f) returns before anything is written or sent, so the previous
            // capacity text and display stay as they were.
            if (airflow < 0f) {
                return;
            }
            // Density comes from rawValuesDev, not rawValues, so rawValuesDev must hold rdb, rrh,
            // sdb, sEnthalpy and rEnthalpy. The density is scaled by 0.062428 and then by 60 to
            // give airflowLbPerHour.
            double airDensityLbsPerFt = calculateHumidAirDensity(rawValuesDev) * 0.062428;
            double airflowLbPerHour = airDensityLbsPerFt * 60d;
            // airHeatFactor is used only in heat mode.
            double airHeatFactor = airflowLbPerHour * 0.24d;
            String systemMode = rawValuesRangeChecked.get("systemMode");
            float sdbValue = rawValuesDev.get("sdb");
            float rdbValue = rawValuesDev.get("rdb");

            float sEntValue = rawValuesDev.get("sEnthalpy");
            float rEntValue = rawValuesDev.get("rEnthalpy");

            // Heat mode uses airHeatFactor · airflow · |sdb − rdb|, and other modes use |sEnthalpy
            // − rEnthalpy| · airflowLbPerHour · airflow. In heat mode with density 1.2, 1.2 ·
            // 0.062428 · 60 · 0.24 ≈ 1.0788, and airflow 400 with a 20 degree difference gives
            // about 8630. systemMode must be non-null.
            double capacity = systemMode.equals(heatMode) ? airHeatFactor * 1d * airflow * Math.abs(sdbValue - rdbValue)
                    : (Math.abs(sEntValue - rEntValue) * (airflowLbPerHour * 1d * airflow));

            rawValuesRangeChecked.put("capacity", String.format(Locale.US, decimalFormat, capacity));
        }else {
            rawValuesRangeChecked.put("capacity", "-");
        }
        controller.updateCalculatedValue("capacity", rawValuesRangeChecked.get("capacity"), null, containerIndex);
    }

    /**
     * Calculate TEET and update measurement ranges.
     * */
    private boolean calculateTEET(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex){
        // Range-checks the rdb, rwb, sdb and swb limits under the name "teet". Any low or high
        // field stops here with sdb2, teet and dah unchanged. The messages stored under "teet" are
        // later read by calculateMeasurementsDiagnosticAir.
        Map<String, ArrayList<String>> rangeResult = checkValuesRange(rawValues, rawValuesRangeChecked, "teet", (Map<String, Map>) getMinMaxValuesForMeasurements().get("valuesSDP"));
        if (rangeResult.containsKey("min") || rangeResult.containsKey("max")) {
            return false;
        }
        double teet = 0;

        Float sdb = (Float) rawValues.get("sdb");

        // sdb2 is stored before the sanity checks, so it shows even when they fail.
        rawValuesRangeChecked.put("sdb2", String.format(Locale.US, decimalFormat, sdb));

        // Three sanity checks run in order, and the first failure sets dah and errorMessageNumber
        // and ends. rwb above rdb − 2 is humidity high, 5: rdb 80 and rwb 79 fails because 79
        // exceeds 78.
        if (rawValues.get("rwb") > (rawValues.get("rdb") - 2.0f)) {
            dah = "diagnostics_humidity_high";
            errorMessageNumber = 5;
            return false;
        }

        // rwb below 65% of rdb is humidity low, 6; with rdb 80 any rwb under 52 fails.
        if (rawValues.get("rwb") < (rawValues.get("rdb") * 0.65)) {
            dah = "diagnostics_humidity_low";
            errorMessageNumber = 6;
            return false;
        }
        // sdb more than 1 above rdb is temperature high, 3.
        if (rawValues.get("sdb") > (rawValues.get("rdb") + 1.0f)) {
            dah = "diagnostics_temperature_high";
            errorMessageNumber = 3;
            return false;
        }

        // TEET is rdb plus a fit that is quadratic in rwb and linear in rdb. For rdb 80 and rwb
        // 67, 70.1036 + 102.529 − 147.367 − 43.511 ≈ −18.246, so TEET ≈ 61.75.
        teet = rawValues.get("rdb") +
                (70.1036 + 0.02284 * pow(rawValues.get("rwb"), 2) - 2.199505 * rawValues.get("rwb") -
                        0.543892 * rawValues.get("rdb"));

        // A band of 3 either side of TEET: with TEET 61.75, sdb from 58.75 to 64.75 is normal,
        // lower is below and higher is above.
        if (rawValues.get("sdb") < (teet - 3.0)){
            dah = "diagnostics_teet_below";
        }else if (rawValues.get("sdb") > (teet + 3.0)){
            dah = "diagnostics_teet_above";
        } else {
            dah = "diagnostics_teet_normal";
        }

        // In heat mode teet shows "-", yet dah is already set and the method still succeeds.
        String systemMode = rawValuesRangeChecked.get("systemMode");
        if (systemMode != null && systemMode.equals(heatMode)) {
            rawValuesRangeChecked.put("teet", "-");
        } else {
            rawValuesRangeChecked.put("teet", String.format(Locale.US, decimalFormat, teet));
        }

        return true;
    }

    /**
     * Format liquid/suction line saturation temperature.
     * */
    private String formatSaturation(double temperature) {
        // Exactly -20000 and 20000 are shown as -OL and OL; any other result is formatted
        // normally.
        if (temperature == -20000f) {
            return "-OL";
        } else if (temperature == 20000f) {
            return "OL";
        } else {
            return String.format(Locale.US, decimalFormat, temperature);
        }
    }

    /**
     * Calculate Superheat.
     * */
    private boolean calculateSuperheat(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked,
                                       boolean isPound, LiveMeasurementController controller, Integer containerIndex, HashMap<String,
    Double> rawValuesDev) {
        // slp must be present; when isPound is set, 14.7 is added before the lookup, so slp 118
        // becomes 132.7.
        Float systemPressure = rawValues.get("slp");

        // systemMode first holds the meteringDevice value, which the TXV/EXV test below uses; it
        // is replaced by the real systemMode only inside the suction-line-cold branch.
        String systemMode      = rawValuesRangeChecked.get("meteringDevice");

        if(isPound){
            systemPressure = systemPressure + 14.7f;
        }

        Map<String, ArrayList<String>> rangeResult;
        // When sdp is absent or -1 only oddb is checked; otherwise both oddb and rwb are. Results
        // are recorded under "sh", which the refrigerant diagnostic method reads.
        Map<String, Map> rangeMeasurements = getMinMaxValuesForMeasurements();
        // Check basic ranges
        if (rawValues.get("sdp") == null || rawValues.get("sdp") == -1) {
            rangeResult = checkValuesRange(rawValues, rawValuesRangeChecked, "sh", rangeMeasurements.get("valuesSuperHeatSingle"));
        } else {
            rangeResult = checkValuesRange(rawValues, rawValuesRangeChecked, "sh", rangeMeasurements.get("valuesSuperHeat"));
        }
        // Range errors here do not stop the calculation; they only decide below whether tsh and
        // tsc are removed.
        boolean errorsInRange = rangeResult.containsKey("min") || rangeResult.containsKey("max");

        // The rt float is truncated to a whole refrigerant number; this side passes 0 as the
        // second lookup argument, while calculateSubcooling passes 1.
        long refrigeantType = rawValues.get("rt").longValue();

        // Suction line saturation and superheat
        double slv = rCalculation.refigerant_psia_to_temperature((int) refrigeantType, 0, systemPressure);
                String sValue = formatSaturation(slv);
        rawValuesRangeChecked.put("slv", sValue);

        Float slt = (Float) rawValues.get("slt");
        // An empty slt makes ash "-" and -1 in rawValuesDev and counts as success, leaving tsh and
        // tsc as they were.
        if (slt == -1.0f) {
            rawValuesRangeChecked.put("ash", "-");
            rawValuesDev.put("ash", -1d);

            return true;
        }

        // Without one of these tools, ash is left as it was and the method still returns true.
        if (controller.isToolConnected(1, true, containerIndex) || controller.isToolConnected(0, true, containerIndex)) {
            // The target superheat formulas run only when slt is not below slv − 1, the
            // meteringDevice value is not "TXV/EXV" and tshTable equals standardMode.
            String tshTable = rawValuesRangeChecked.get("tshTable");

            // ash is slt − slv, so slt 55 and slv 45.3 give 9.7, unless rawValues already holds a
            // non-empty ash, which replaces it. rawValues must contain an ash entry.
            rawValuesDev.put("ash", (double)slt - slv);
            if (rawValues.get("ash") != -1){
                rawValuesDev.put("ash", (double)(float)rawValues.get("ash"));
            }

            rawValuesRangeChecked.put("ash", String.format(Locale.US, decimalFormat, rawValuesDev.get("ash")));

            // slt more than 1 below slv fails; only in cool mode is the suction-line-cold key set,
            // and tsh and tsc are left as they were.
            if (slt < (slv - 1)) {
                systemMode = rawValuesRangeChecked.get("systemMode");

                if (systemMode != null && systemMode.equals(coolMode)) {
                    dcu = "diagnostics_suction_line_cold";
                }
                return false;
            }
            else if (systemMode != null && tshTable != null && !systemMode.equals("TXV/EXV") &&
                    tshTable.equals(standardMode)) {
                // An absent rwb key is treated like an empty one: tsh shows "-" and the method
                // fails with the required-values key.
                if (!rawValues.containsKey("rwb")){
                    rawValuesRangeChecked.put("tsh", "-");
                    dcu = "diagnostics_required_values_target_superheat";
                    return false;
                }

                float rwb  = rawValues.get("rwb");
                float oddb = rawValues.get("oddb");
                // tsc is cleared on this path before rwb and oddb are checked.
                rawValuesRangeChecked.put("tsc", "-");

                // Verify available values and that it is not empty/meaningless
                if (rwb == -1 || oddb == -1) {
                    rawValuesRangeChecked.put("tsh", "-");
                    dcu = "diagnostics_required_values_target_superheat";
                    return false;
                }

                    double tshValue;

                    // Two fitted polynomials in oddb and rwb, split at rwb 64; the lower fit is
                    // used up to and including 64.
                    if (rwb <= 64) {
                        tshValue = -274.53063 + 14.458248 * (double)oddb
                                - 0.18097693 * pow((double)oddb,2) + 0.870987 *  (double)rwb - 0.2323685 * (double)rwb * (double)oddb +
                                0.06704568 * pow((double)rwb,2) + 0.0039762333 * (double)rwb * pow((double)oddb,2) -
                                0.000018242771 * pow((double)oddb,2) * pow((double)rwb,2);
                    }else {
                        tshValue = -60.847418 + 2.9249464 * (double)rwb - 0.9608663 * (double)oddb + 0.003642913 * pow((double)oddb,2)
                                + 0.005223254 * (double)rwb * (double)oddb - 0.015388695 * pow((double)rwb,2) - 0.00015960744
                                * (double)rwb * pow((double)oddb,2) + 0.0000016681754 * pow((double)oddb,2) * pow((double)rwb,2);
                    }

                    // Any result below 4 fails, shows -OL for tsh and sets the cold superheat key.
                    // Otherwise the value is stored both as a float in rawValues, where
                    // calculateDiagnostics reads it, and as text.
                    if (!(tshValue > 45) && tshValue < 4) {
                        rawValuesRangeChecked.put("tsh", "-OL");
                        rawValuesRangeChecked.put("tsc", "-");
                        dcu = "diagnostics_superheat_cold";
                        return false;
                    } else {
                        rawValues.put("tsh", (float) tshValue);
                        rawValuesRangeChecked.put("tsh", String.format(Locale.US, decimalFormat, tshValue));
                    }
            } else {
                // On the remaining paths, when there are no range errors, tsh and tsc are removed
                // so the diagnostic method does not send them.
                if(!errorsInRange) {
                    rawValuesRangeChecked.remove("tsh");
                    rawValuesRangeChecked.remove("tsc");
                }
            }
        }
        return true;
    }

    /**
     * Calculate Subcooling.
     * */
    private boolean calculateSubcooling(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked,
                                        boolean isPound, Integer containerIndex, HashMap<String, Double> rawValuesDev) {
        // llp must be present; isPound adds 14.7 as in calculateSuperheat.
        Float liquidLinePressure = (Float) rawValues.get("llp");
        if(isPound){
            liquidLinePressure = liquidLinePressure + 14.7f;
        }
        long refrigeantType = rawValues.get("rt").longValue();

        // Liquid line saturation and subcooling
        double llv = rCalculation.refigerant_psia_to_temperature((int) refrigeantType, 1, liquidLinePressure);
        // The second lookup argument is 1 for this side.
        String lValue = formatSaturation(llv);
        rawValuesRangeChecked.put("llv", lValue);

        float llt = (Float) rawValues.get("llt");
        // An empty llt gives asc "-" and -1 in rawValuesDev and still succeeds.
        if (llt == -1.0f) {
            rawValuesRangeChecked.put("asc", "-");
            rawValuesDev.put("asc", -1d);

            return true;
        }

        // asc is llv − llt, so 110.2 − 100 gives 10.2, computed only with a matching tool and an
        // empty asc in rawValues. A non-empty asc is copied to rawValuesDev as a double without
        // changing the asc text. Every path returns true.
        if ((controller.isToolConnected(1, false, containerIndex) || controller.isToolConnected(0, true, containerIndex))
                && rawValues.get("asc") == -1f) {
            rawValuesDev.put("asc", (double)llv - (double)llt);
            rawValuesRangeChecked.put("asc", String.format(Locale.US, decimalFormat, rawValuesDev.get("asc")));
        } else if (rawValues.get("asc") != -1f) {
            rawValuesDev.put("asc", (double)(float)rawValues.get("asc"));
        }
        return true;
    }

    /**
     * Set the diagnostics if the calculation was done properly.
     * */
    private boolean calculateDiagnostics(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked,
                                         HashMap<String, Double> rawValuesDev){
        // tsc and tsh must be present in rawValues. A fixed metering device is judged on superheat
        // within 5 of tsh, others on subcooling within 3 of tsc: tsh 12 and ash 20 exceeds 17 and
        // gives superheat above. Always returns true.
        float tsc = rawValues.get("tsc");
        float tsh = rawValues.get("tsh");

        // meteringDevice must be set, and the ash or asc entry in rawValuesDev must exist for the
        // branch taken.
        if (rawValuesRangeChecked.get("meteringDevice").equals(fixedMode)) {
            if (rawValuesDev.get("ash") < tsh - 5f) {
                dcu = "diagnostics_superheat_below";
            }else if (rawValuesDev.get("ash") > tsh + 5f) {
                dcu = "diagnostics_superheat_above";
            } else {
                dcu = "diagnostics_superheat_normal";
            }
        } else {
            if (rawValuesDev.get("asc") < tsc - 3f) {
                dcu = "diagnostics_subcooling_below";
            }else if (rawValuesDev.get("asc") > tsc + 3f) {
                dcu = "diagnostics_subcooling_above";
            } else {
                dcu = "diagnostics_subcooling_normal";
            }
        }

        return true;
    }

    public SIKTool createSIKTool(Map values){
        SIKToolData toolData = new SIKToolData();
        // returnSupply is true only when the stored value equals the string "true"; a Boolean true
        // does not equal it.
        toolData.returnSupply = values.get("returnSupply").equals("true");
        toolData.productCode = (String)values.get("productCode");
        toolData.calibrationDate = (String)values.get("calibrationDate");
        toolData.serialNumber = (String)values.get("serialNumber");
        // Any Number type is accepted for batteryLevel and firmwareVersion.
        toolData.batteryLevel = ((Number)values.get("batteryLevel")).intValue();

        // An absent firmwareVersion is written into the caller's map as 0f, so the map is changed.
        if(!values.containsKey("firmwareVersion")) {
            values.put("firmwareVersion", 0f);
        }

        toolData.firmwareVersion = ((Number) values.get("firmwareVersion")).floatValue();

        SIKTool tool = null;

        // Each product code builds its data subclass from the shared fields and a tool with a
        // fixed index as second argument, for example PSYCHROMETER with 3.
        switch (toolData.productCode) {
            case "BF": { // Pipe clamp
                PIPECLAMPData data = new PIPECLAMPData(toolData);
                tool = new PIPECLAMP(data.serialNumber, 1);
                toolData = data;
                break;
            }
            case "BG": { // Pressure
                PRESSUREData data = new PRESSUREData(toolData);
                tool = new PRESSURE(data.serialNumber, 2);
                toolData = data;
                break;
            }
            case "BH": { // Psychrometer
                PSYCHROMETERData data = new PSYCHROMETERData(toolData);
                tool = new PSYCHROMETER(data.serialNumber, 3);
                toolData = data;
                break;
            }
            case "BI": { // Vacuum
                VACUUMData data = new VACUUMData(toolData);
                tool = new VACUUM(data.serialNumber, 4);
                toolData = data;
                break;
            }
            case "BO": { // Scale
                SCALEData data = new SCALEData(toolData);
                tool = new SCALE(data.serialNumber, 5);
                toolData = data;
                break;
            }
            // Four product codes share the SMAN5 type and index 0.
            case "BQ":
            case "BR":
            case "BS":
            case "BT": {
                SMAN5Data data = new SMAN5Data(toolData);
                tool = new SMAN5(data.serialNumber, 0);
                toolData = data;
                break;
            }
            case "BX": {
                MANOMETERData data = new MANOMETERData(toolData);
                tool = new MANOMETER(data.serialNumber, 7);
                toolData = data;
                break;
            }
            // An unknown code returns null before any values are applied.
            default:
                return null;
        }

        // Values are applied to the subclass data, and that data is then attached to the tool.
        toolData.setValues(values);
        tool.setData(toolData);

        return tool;
    }

    public Device createLegacyTool(String deviceCode, Map values){
        Device device;

        // Each device code maps to a device on a fixed TimeChannel number; an unknown code returns
        // null without applying values.
        switch (deviceCode) {
            case "SMAN": {
                TimeChannel sm_channel = new TimeChannel(0);
                device = new SMAN4(sm_channel);
                break;
            }
            case "SDP2": {
                TimeChannel sdp_channel = new TimeChannel(1);
                device = new SDP2(sdp_channel);
                break;
            }
            case "SC": {
                TimeChannel sc_channel = new TimeChannel(4);
                device = new SC(sc_channel);
                break;
            }
            default:
                return null;
        }

        device.updateValues(values);

        return device;
    }

    public String validateValuesLimits(String key, String value){
        Float tempValue;

        // Non-numeric text such as "OL" comes back unchanged.
        try {
            tempValue = new Float(value);
        }catch (NumberFormatException e){
            return value;
        }

        // Only these five keys are clamped: -3100 on slt gives "-OL" and exactly 3000 gives "OL";
        // other keys pass through.
        switch(key){
            case "sdb":
            case "slt":
            case "llt":
            case "asc":
            case "ash":
                if (tempValue <= -3000f){
                    return "-OL";
                }else if (tempValue >= 3000f){
                    return "OL";
                } return value;
            default:
                return value;
        }
    }

    /**
     * Update user unit for current tool.
     * */
    public void updateUserUnits(String key, String value){
        // The key should be one of the categories the converters read, such as temperature or
        // pressure.
        userUnits.put(key, value);
    }

    /**
     * Set map values with unit types.
     * */
    public void populateUnits() {
        // The delta_<device> keys are looked up when the key is "delta", for example
        // delta_manometer for manometer deltas.
        valueUnits = new HashMap<>();

        valueUnits.put("capacity", "capacity");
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
    }

    /**
     * Set map values with unit types.
     * */
    public void populateDefaultUnits() {
        // checkUserUnits compares userUnits against these, so each of the seven categories must
        // also be present in userUnits.
        defaultUnits.put("pressure", "PSIG");
        defaultUnits.put("temperature", "F");
        defaultUnits.put("length", "ft");
        defaultUnits.put("capacity", "BTU");
        defaultUnits.put("weight", "lb");
        defaultUnits.put("manometer", "inWC");
        defaultUnits.put("vacuum", "microns");
    }

    /**
     * Return value in user units.
     * */
    public String convertUnitsValue(HashMap<String, Float> rawValues, String key, String value){
        // Conversion happens only when the key has a unit type, rawValues holds a non-null entry
        // for it and value is non-null; perc and capacity types, and all other cases, return value
        // unchanged.
        String unitType = valueUnits.get(key);

        if (unitType != null && rawValues.get(key) != null && value != null) {
            if (unitType.equals("temp")) {
                return convertTemperatureUnits(value);
            } else if (unitType.equals("pres")) {
                return convertPressureUnits(value);
            } else if (unitType.equals("enth")) {
                return convertEnthalpyUnits(value);
            } else if (unitType.equals("manometer")){
                // Manometer and vacuum units are lower-cased before the static converters compare
                // them.
                return convertValueForManometer(value, userUnits.get("manometer").toLowerCase());
            } else if (unitType.equals("vacuum")){
                return convertValueForVacuum(value, userUnits.get("vacuum").toLowerCase());
            }
        }

        return value;
    }

    /**
     * Return value in user units.
     * */
    public String convertUnitsCalculatedValue(String key, String value, String deltaDevice, HashMap<String, String> rawValuesRangeChecked){
        // Branch order is temperature, capacity, manometer (chosen by deltaDevice), then pressure;
        // all but the pressure branch also need rawValuesRangeChecked to hold the key.
        String unitType = valueUnits.get(key);

        // For "delta" the unit type comes from delta_<deltaDevice>, so delta_measurements_air
        // gives temp, which is then treated as a difference.
        if (key.equals("delta")) {
            unitType = valueUnits.get(key + "_" + deltaDevice);
        }

        if (unitType != null && unitType.equals("temp") && rawValuesRangeChecked.get(key) != null) {
            try {
                Double currentValue = new Double(value);
                if (userUnits.get("temperature").toLowerCase().equals("c")) {
                    List<String> elements = Arrays.asList("delta", "asc", "ash", "tsh", "tsc");
                    // Differences (delta, asc, ash, tsh, tsc) are only divided by 1.8, while absolute
                    // temperatures also lose the 32 offset. Example: a difference of 18°F becomes
                    // 10.0 and 50°F becomes 10.0°C.
                    currentValue = elements.contains(key) ? currentValue / 1.8d : (currentValue - 32.0d) / 1.8d;
                    return String.format(Locale.US, decimalFormat, currentValue);
                }
            } catch (NumberFormatException e) {
                return value;
            }
        }else if (unitType != null && unitType.equals("capacity") && rawValuesRangeChecked.get(key) != null && rawValuesRangeChecked.get(key) != "-"){
            // BTU capacity becomes kW by the given factor: 12000 gives 3.5168 and displays "3.5".
            try {
                Double currentValue = Double.valueOf(value);
                if (userUnits.get("capacity").toLowerCase().equals("kw")) {
                    currentValue *= 0.00029307107017;
                    return String.format(Locale.US, decimalFormat, currentValue);
                }
            } catch (NumberFormatException e) {
                return value;
            }
        }else if (unitType != null && deltaDevice.equals("manometer") && rawValuesRangeChecked.get(key) != null && rawValuesRangeChecked.get(key) != "-"){
                // Reached when unitType is non-null but not temp or capacity; deltaDevice must be
                // non-null here.
                return convertValueForManometer(value, userUnits.get("manometer").toLowerCase());
        }else if (unitType != null && unitType.equals("pres")) {
            // Pressure: kPa rounds to a whole number, MPa to three decimals and bar to two, so 100
            // becomes "690", "0.689" or "6.90"; other units return value unchanged.
            try {
                Double currentValue = Double.valueOf(value);
                if (userUnits.get("pressure").toLowerCase().equals("kpa")) {
                    currentValue *= 6.895d;
                    return String.format(Locale.US, "%d", Math.round(currentValue));
                } else if (userUnits.get("pressure").toLowerCase().equals("mpa")) {
                    currentValue *= 0.006894757d;
                    return String.format(Locale.US, "%.3f", Math.round(currentValue * 1000) / 1000d);
                } else if (userUnits.get("pressure").toLowerCase().equals("bar")) {
                    currentValue *= 0.069d;
                    return String.format(Locale.US, "%.2f", Math.round(currentValue * 100) / 100d);
                }
            } catch (NumberFormatException e) {
                return value;
            }
        }

        return value;
    }

    /**
     * Return value in user units.
     * */
    public String archiveConvertUnitsValue(String key, String value, String givenUnit, String deltaDevice){
        // Uses the unit recorded with the archived value instead of userUnits, except for
        // capacity, which still follows userUnits.
        String unitType = valueUnits.get(key);

        // Both the ordinal indicator and the degree sign are stripped, so "°C" and "ºC" both
        // become "C".
        if (givenUnit != null) {
            givenUnit = givenUnit.replace("\u00ba", "").replace("\u00b0", "");
        }

        if (key.equals("delta")) {
            unitType = valueUnits.get(key + "_" + deltaDevice);
        }

        // givenUnit must be non-null for the temperature, pressure, enthalpy and manometer
        // branches, which lower-case it.
        if (unitType != null && value != null) {
            if (unitType.equals("temp")) {
                try {
                    Double currentValue = new Double(value);
                    if (givenUnit.toLowerCase().equals("c")) {
                        List<String> elements = Arrays.asList("delta", "asc", "ash", "tsh", "tsc");
                        currentValue = elements.contains(key) ? currentValue / 1.8d : (currentValue - 32.0d) / 1.8d;
                        return String.format(Locale.US, decimalFormat, currentValue);
                    }
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (unitType.equals("pres")) {
                try {
                    Double currentValue = Double.valueOf(value);
                    if (givenUnit.toLowerCase().equals("kpa")) {
                        currentValue *= 6.895d;
                        return String.format(Locale.US, "%d", Math.round(currentValue));
                    } else if (givenUnit.toLowerCase().equals("mpa")) {
                        currentValue *= 0.006894757d;
                        return String.format(Locale.US, "%.3f", Math.round(currentValue * 1000) / 1000d);
                    } else if (givenUnit.toLowerCase().equals("bar")) {
                        currentValue *= 0.069d;
                        return String.format(Locale.US, "%.2f", Math.round(currentValue * 100) / 100d);
                    }
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (unitType.equals("enth")) {
                try {
                    Double currentValue = Double.valueOf(value);
                    // kW, kJ/kg and kj_kg all take the linear map 2.326·x − 17.88444, so 30
                    // becomes 51.9.
                    if (givenUnit.toLowerCase().equals("kw") || givenUnit.toLowerCase().equals("kj/kg") || givenUnit.toLowerCase().equals("kj_kg")) {
                        currentValue = 2.326 * currentValue - 17.88444;
                        return String.format(Locale.US, decimalFormat, currentValue);
                    }
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (unitType.equals("capacity")){
                try {
                    Double currentValue = Double.valueOf(value);
                    if (userUnits.get("capacity").toLowerCase().equals("kw")) {
                        currentValue *= 0.00029307107017;
                        return String.format(Locale.US, decimalFormat, currentValue);
                    }
                } catch (NumberFormatException e) {
                    return value;
                }
            } else if (unitType.equals("manometer")){
                return convertValueForManometer(value, givenUnit.toLowerCase());
            }
        }

        return value;
    }

    /**
     * Return it units are different from the default units.
     * */
    public Boolean checkUserUnits(){
        // Returns true at the first category whose user unit differs from the default; every
        // default key must be in userUnits, since equals is called on the stored value.
        for (Map.Entry<String, String> entry : defaultUnits.entrySet()) {
            String key = entry.getKey();
            String currentValue = entry.getValue();
            if (!userUnits.get(key).equals(currentValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculate and return value in user units for tsh/tsc.
     * */
    public String convertTshTscValues(HashMap<String, Float> rawValues, String value, String key){
        Double currentValue;

        try {
            currentValue = new Double(value);

            // Celsius users get the value multiplied by 1.8, so 5 becomes 9.0, and the product is
            // stored as a float in rawValues under key; otherwise value is returned unchanged.
            if (userUnits.get("temperature").toLowerCase().equals("c")) {
                currentValue = 1.8d * currentValue;
                rawValues.put(key, new Float(currentValue));

                return String.format(Locale.US, decimalFormat, currentValue);
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    /**
     * Calculate and return value in user units (F to C) for tsh/tsc.
     * */
    public String convertTshTscValuesToCelsius(String value, String key){
        Double currentValue;

        try {
            currentValue = new Double(value);

            if (userUnits.get("temperature").toLowerCase().equals("c")) {
                // A difference, so there is no 32 offset: 9 becomes 4.995 and displays "5.0".
                currentValue = 0.555 * currentValue;//1/1.8
                return String.format(Locale.US, decimalFormat, currentValue);
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    /**
     * Set arrays with default valid ranges by measurement type.
     * */
    public Map<String,Map> getMinMaxValuesForMeasurements(){
        // Builds fresh maps on every call, so callers may change the result. Limits are in the
        // default units, and _300 holds -300.
        Map<String,Map> measurements = new HashMap<>();
        Map<String,Map> tempMap;
        Float _50 = 50.0f, _125 = 125.0f, _40 = 40.0f, _3200 = 3200.0f, _2999 = 2999.99f, _300 = -300f, _150 = 150f, _0 = 0f;

        // SC
        tempMap = new HashMap<>();
        Map<String,Float> tempMap2 = new HashMap<>();
        Map<String,Float> tempMap2b = new HashMap<>();
        tempMap2.put("min",_300);
        tempMap2.put("max",_3200);
        tempMap2b.put("min",_300);
        tempMap2b.put("max",_3200);

        // The SC group holds one bData limit from -300 to 3200.
        tempMap.put("bData", tempMap2);
        tempMap.put("bData", tempMap2b);

        // SDP
        Map<String,Map> tempMap0 = new HashMap<>();
        tempMap2 = new HashMap<>();
        tempMap2b = new HashMap<>();
        Map<String,Float> tempMap3 = new HashMap<>();
        Map<String,Float> tempMap4 = new HashMap<>();
        // SDP limits: rdb 50 to 125, rwb and swb 40 to 125, sdb within ±2999.99.
        tempMap2.put("min",_50);
        tempMap2.put("max",_125);
        tempMap2b.put("min",_40);
        tempMap2b.put("max",_125);
        tempMap3.put("min", -_2999);
        tempMap3.put("max", _2999);
        tempMap4.put("min",_40);
        tempMap4.put("max",_125);
        tempMap0.put("rdb",tempMap2);
        tempMap0.put("rwb",tempMap2b);
        tempMap0.put("sdb", tempMap3);
        tempMap0.put("swb",tempMap4);

        // SMAN
        Map<String,Map> tempMap0b = new HashMap<>();
        Map<String,Float> slp = new HashMap<>();
        Map<String,Float> slt = new HashMap<>();
        Map<String,Float> llp = new HashMap<>();
        Map<String,Float> llt = new HashMap<>();
        Map<String,Float> asc = new HashMap<>();
        Map<String,Float> ash = new HashMap<>();
        // SMAN limits: slp 20 to 531, slt -10 to 150, llp 50 to 703, llt 45 to 180, asc and ash
        // within ±2999.99.
        slp.put("min", 20f);
        slp.put("max", 531f);
        slt.put("min", -10f);
        slt.put("max", _150);
        llp.put("min", _50);
        llp.put("max", 703f);
        llt.put("min", 45f);
        llt.put("max", 180f);
        asc.put("min", -_2999);
        asc.put("max", _2999);
        ash.put("min", -_2999);
        ash.put("max", _2999);
        tempMap0b.put("slp", slp);
        tempMap0b.put("slt", slt);
        tempMap0b.put("llp", llp);
        tempMap0b.put("llt", llt);
        tempMap0b.put("asc", asc);
        tempMap0b.put("ash", ash);

        // Superheat Vals
        Map<String,Map> tempMap8 = new HashMap<>();
        Map<String,Float> oddb = new HashMap<>();
        Map<String,Float> rwb = new HashMap<>();
        // The superheat group checks oddb 0 to 140 and rwb 40 to 125; the single group below has
        // only oddb.
        oddb.put("min", _0);
        oddb.put("max", 140f);
        rwb.put("min", _40);
        rwb.put("max", _125);
        tempMap8.put("oddb", oddb);
        tempMap8.put("rwb", rwb);

        // Superheat Single Vals
        Map<String,Map> tempMap9 = new HashMap<>();
        Map<String,Float> oddb2 = new HashMap<>();
        oddb2.put("min", _0);
        oddb2.put("max", 140f);
        tempMap9.put("oddb", oddb2);

        // Group names are the keys callers pass to checkValuesRange.
        measurements.put("valuesSC",tempMap);
        measurements.put("valuesSDP", tempMap0);
        measurements.put("valuesSMAN", tempMap0b);
        measurements.put("valuesSuperHeat", tempMap8);
        measurements.put("valuesSuperHeatSingle", tempMap9);
        return measurements;
    }

    /**
     * Verify that the measurement value is in the valid range. Empty (-1f) values are ignored.
     * */
    public Map<String, ArrayList<String>> checkValuesRange(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, String measurement, Map<String,Map> measurements) {
        // Only one of min, max or normal is returned, even when both low and high fields exist.
        ArrayList<String> minVals = new ArrayList<>(), normalVals = new ArrayList<>(), maxVals = new ArrayList<>();
        Map<String,ArrayList<String>> response;

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> rangeErrorMessage = new ArrayList<>();

        Integer warningsFound = 0;
        Integer severeErrorsFound = 0;

        // Validation
        if (measurementWithRangeError.containsKey(measurement)) {
            // Earlier results for this measurement are removed first, so a clean run leaves no
            // message entry.
            measurementWithRangeError.remove(measurement);
        }

        if (rangeErrorMessageList.containsKey(measurement)) {
            rangeErrorMessageList.remove(measurement);
        }

        // SC is skipped
        if (measurement.equals("sc")){
            // "sc" returns null after clearing its entries, so callers must not read the result
            // for it.
            return null;
        }

        // Iterating over each field to be checked
        Iterator it = measurements.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry)it.next();
            Map value = (Map)pair.getValue();
            String field = (String)pair.getKey();
            // Every field in the group must be present in rawValues, since the -1f test unboxes
            // it.
            Float floatValue = rawValues.get(field);
            Float _OL = 3000f;
            Double _SuperheatOL = 999.9;

            // An empty number falls back to text in rawValuesRangeChecked. Text that does not
            // parse, such as "OL", skips the field, and a field still at -1f after this is
            // ignored.
            if ((float)floatValue == -1f && rawValuesRangeChecked.get(field) != null) {
                try {
                    floatValue = new Float(rawValuesRangeChecked.get(field));
                }catch (NumberFormatException e){
                    continue;
                }

            }
            // Skipping -1f values as those represents empty values
            if ((float)floatValue != -1f) {
                // Minimum out of range
                if (floatValue < ((Float)value.get("min"))) {

                    // Below min, slp and llp are left out of minVals, so they never decide the
                    // response, but they still go into keys and count as range errors. An absolute
                    // value of 3000 or more is severe and shown as -OL, and in the "sh" group
                    // 999.9 is enough; anything else is a warning.
                    if(!field.equals("slp") && !field.equals("llp")){
                        minVals.add(field);
                    }
                    keys.add(field);

                    if (Math.abs(floatValue) >= _OL) {
                        severeErrorsFound++;
                        rawValuesRangeChecked.put(field, "-OL");
                    } else if (measurement.equals("sh") && Math.abs(floatValue) >= _SuperheatOL){
                        severeErrorsFound++;
                        rawValuesRangeChecked.put(field, "-OL");
                    } else {
                        warningsFound++;
                    }
                } else if (floatValue > ((Float)value.get("max"))) {
                    // Above max mirrors the low case, using OL.
                    if(!field.equals("slp") && !field.equals("llp")){
                        maxVals.add(field);
                    }

                    keys.add(field);
                    if (Math.abs(floatValue) >= _OL) {
                        rawValuesRangeChecked.put(field, "OL");
                        severeErrorsFound++;
                    } else if (measurement.equals("sh") && Math.abs(floatValue) >= _SuperheatOL){
                        severeErrorsFound++;
                        rawValuesRangeChecked.put(field, "OL");
                    }else{
                        warningsFound++;
                    }
                } // in range
                else if (floatValue >= (Float)value.get("min") && floatValue <= (Float)value.get("max")) {
                    // Fields within both limits, inclusive.
                    normalVals.add(field);
                }
            }
        }

        // Stored even when empty; calculateMeasurementsRefrigerant reads the size of the sman
        // entry.
        measurementWithRangeError.put(measurement, keys);

        // Message keys are added warning first, then error.
        String errorMessage = severeErrorsFound > 0 ? "diagnostics_error_value" : "";
        String warningMessage = warningsFound > 0 ? "diagnostics_warning_values" : "";

        // Warning first, then error
        if(!warningMessage.equals("")){
            rangeErrorMessage.add(warningMessage);
        }

        if(!errorMessage.equals("")){
            rangeErrorMessage.add(errorMessage);
        }

        if(rangeErrorMessage.size() > 0){
            rangeErrorMessageList.put(measurement, rangeErrorMessage);
        }

        response = new HashMap<>();
        // Example: rdb 45 and rwb 130 in the SDP group give {"min":["rdb"]}, and rwb is not
        // reported.
        if (minVals.size() > 0) {
            response.put("min", minVals);
        } else if (maxVals.size() > 0) {
            response.put("max", maxVals);
        } else {
            response.put("normal", normalVals);
        }

        return response;
    }

    /**
     * Parses the toString form: "12.5" gives true and "OL" false; a null value throws.
     */
    public static boolean isValueNumeric(Object value) {
        boolean result = false;
        try {
            Double.parseDouble(value.toString());
            result = true;
        } catch (NumberFormatException e) {  }

        return result;
    }

    public float deltaFormulaConvertedUnits(float a, float b, boolean isDelta, String deltaConvertedUnits){
        // Both sides are formatted with %f, converted as manometer readings and parsed back, so
        // each is rounded to the unit's display precision before subtracting. In Pa, 1 and 0.5
        // become "248.8" and "124.4", giving 124.4. An unrecognised unit leaves both unchanged.
        String strA = String.format(Locale.US, "%f", a);
        String strB = String.format(Locale.US, "%f", b);

        String convertedStrA = convertValueForManometer(strA, deltaConvertedUnits);
        String convertedStrB = convertValueForManometer(strB, deltaConvertedUnits);

        float delta = Float.parseFloat(convertedStrA) - Float.parseFloat(convertedStrB);
        if (isDelta) {
            return Math.abs(delta);
        } else {
            return delta;
        }
    }

    public float deltaFormula(float a, float b, boolean isDelta) {
        // a − b, or its absolute value when isDelta.
        float f = (a - b);
        if (isDelta) {
            return Math.abs(f);
        } else {
            return f;
        }
    }

    public void calculateMeasurementsRefrigerant(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, boolean isPound, Integer containerIndex, int measMode, HashMap<String, Double> rawValuesDev) {
        // Each run starts with the calculated strings reset and all three refrigerant flags false.
        resetCalculatedValues(rawValuesRangeChecked);

        bSuccessRefrigerant = false;
        bSuccessRefrigerant2 = false;
        validationRange = false;

        Map<String, Map> rangeMeasurements = getMinMaxValuesForMeasurements();
        checkValuesRange(rawValues, rawValuesRangeChecked, "sman", (Map<String, Map>) rangeMeasurements.get("valuesSMAN"));

        // validationRange becomes true only when no SMAN field, including slp and llp, is out of
        // range.
        if(measurementWithRangeError.get("sman").size() == 0){
            validationRange = true;
        }

        Float refrigeantType = rawValues.get("rt");
        // A negative rt skips both calculations. Superheat needs isToolConnected(2, true) or (0,
        // true); subcooling needs (2, false) or (0, true).
        if ((controller.isToolConnected(2, true, containerIndex) || controller.isToolConnected(0, true, containerIndex)) && refrigeantType >= 0) {
            bSuccessRefrigerant = calculateSuperheat(rawValues, rawValuesRangeChecked, isPound, controller, containerIndex, rawValuesDev);
        }

        if ((controller.isToolConnected(2, false, containerIndex) || controller.isToolConnected(0, true, containerIndex)) && refrigeantType >= 0) {
            bSuccessRefrigerant2 = calculateSubcooling(rawValues, rawValuesRangeChecked, isPound, containerIndex, rawValuesDev);
        }

        // When the index 0 tool reads a vacuum and measMode is 1, dah and dcu both become
        // system_under_vacuum, replacing the missing_refrigerant_value key just set, and the
        // refrigerant side counts as succeeded.
        if(controller.isToolConnected(0, true, containerIndex)){
            boolean bIsMicorn = checkMicronPressure(rawValues, containerIndex);
            if(measMode == 1 && bIsMicorn){
                if(refrigeantType < 0){
                    dcu = "missing_refrigerant_value";
                    bSuccessRefrigerant = true;
                }

                dah = "system_under_vacuum";
                dcu = "system_under_vacuum";
                bSuccessRefrigerant = true;
            }

        }

        // Calculated values should be restricted depending on range errors
        if(measurementWithRangeError.get("sman").size() > 0){
            // Any SMAN range error forces failure after all the above.
            bSuccessRefrigerant = false;
        }

        // Then every string entry except airflow is pushed to the display, including entries left
        // by earlier runs.
        controller.errorMessageHandler(!bSuccessRefrigerant, "measurements_refrigerant", containerIndex);

        for (String key : rawValuesRangeChecked.keySet()) {
            if(!key.equals("airflow")){
                controller.updateCalculatedValue(key, rawValuesRangeChecked.get(key), null, containerIndex);
            }
        }
    }

    public void calculateMeasurementsManometer(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex, String value, String deltaConvertedUnits){
        String delta = null, deltaCalculated = null;

        // Both index 7 positions must be connected; otherwise delta is "-" and the display value
        // null.
        if (controller.isToolConnected(7, true, containerIndex) && controller.isToolConnected(7, false, containerIndex)) {
            // value is the format pattern for the displayed delta in converted units, while the
            // stored delta is p1 − p2 in raw units with %f; neither is made absolute.
            delta = String.format(Locale.US, value, deltaFormulaConvertedUnits(rawValues.get("p1"), rawValues.get("p2"), false, deltaConvertedUnits));
            deltaCalculated = String.format(Locale.US, "%f", deltaFormula(rawValues.get("p1"), rawValues.get("p2"), false));
        }

        rawValuesRangeChecked.put("delta", deltaCalculated != null ? deltaCalculated : "-");
        controller.updateCalculatedValue("delta", rawValuesRangeChecked.get("delta"), delta, containerIndex);
    }

    public void calculateMeasurementsPressureDifferential(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex, boolean bToolConnected){
        if (bToolConnected) {
            // slp − llp, signed, one decimal: slp 120 and llp 350 give "-230.0".
            rawValuesRangeChecked.put("delta", String.format(Locale.US, "%.1f", deltaFormula(rawValues.get("slp"), rawValues.get("llp"), false)));
        } else {
            rawValuesRangeChecked.put("delta", "-");
        }

        controller.updateCalculatedValue("delta", rawValuesRangeChecked.get("delta"),  null, containerIndex);
    }

    public void calculateMeasurementsTemperatureWater(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex, boolean bToolConnected) {
        if (bToolConnected) {
            // Entering minus exiting temperature, signed, two decimals: 55 and 45 give "10.00".
            rawValuesRangeChecked.put("delta", String.format(Locale.US, "%.2f", deltaFormula((float) rawValues.get("enteringTemperature"), (float) rawValues.get("exitingTemperature"), false)));
        } else {
            rawValuesRangeChecked.put("delta", "-");
        }

        controller.updateCalculatedValue("delta", rawValuesRangeChecked.get("delta"), null, containerIndex);
    }

    /**
     * Send delta measurements result to LiveMeasurementController.
     * */
    public void calculateMeasurementsMeasurementAir(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex) {
        resetCalculatedValues(rawValuesRangeChecked);
        bSuccessAir = false;

        // sdb2 needs the true query for index 3 to succeed, and the TEET and delta calculation
        // needs both queries to succeed.
        boolean bThreeInOne = controller.isToolConnected(3, true, containerIndex);
        boolean bToolConnected = controller.isToolConnected(3, false, containerIndex);

        if (bThreeInOne) {
            Float sdb = (Float) rawValues.get("sdb");

            rawValuesRangeChecked.put("sdb2", String.format(Locale.US, decimalFormat, sdb));
            if (bToolConnected) {
                bSuccessAir = calculateTEET(rawValues, rawValuesRangeChecked, containerIndex);
                // delta is rdb − sdb, so 80 and 60 give "20.0"; it runs even when calculateTEET
                // fails.
                rawValuesRangeChecked.put("delta", String.format(Locale.US, decimalFormat, deltaFormula((float) rawValues.get("rdb"), (float) rawValues.get("sdb"), false)));
            } else {
                rawValuesRangeChecked.put("delta", "-");
                dah = "diagnostics_empty_state";
            }
        } else {
            rawValuesRangeChecked.put("delta", "-");
            controller.updateCalculatedValue("sdb2", "-", null, containerIndex);
            dah = "diagnostics_empty_state";
        }

        controller.updateCalculatedValue("delta", rawValuesRangeChecked.get("delta"), null, containerIndex);

        // The heat mode key is set last, so it overrides any dah from the calculation.
        String systemMode = rawValuesRangeChecked.get("systemMode");
        if (systemMode != null && systemMode.equals(heatMode)) {
            dah = "diagnostics_system_mode_set_to_heat_airside";
        }

        controller.errorMessageHandler(!bSuccessAir, "measurements_air", containerIndex);
    }

    /**
     * Send diagnostic result to LiveMeasurementController.
     * */
    public void calculateMeasurementsDiagnosticAir(HashMap<String, String> rawValuesRangeChecked, Integer containerIndex){
        // Sends teet and sdb2 when present, then dah.
        if (rawValuesRangeChecked.get("teet") != null) {
            controller.updateCalculatedValue("teet", rawValuesRangeChecked.get("teet"), null, containerIndex);
        }

        if (rawValuesRangeChecked.get("sdb2") != null) {
            controller.updateCalculatedValue("sdb2", rawValuesRangeChecked.get("sdb2"), null, containerIndex);
        }

        if (dah != null) {
            controller.updateCalculatedValue("dah", dah, null, containerIndex);
        }

        // There are dah errors if there are errors for teet
        if(rangeErrorMessageList.size() > 0){
            // When the air side failed and range messages exist for teet, dah becomes the
            // comma-joined message keys, such as
            // "diagnostics_warning_values,diagnostics_error_value", and is sent again.
            if(!bSuccessAir && rangeErrorMessageList.containsKey("teet")){
                ArrayList<String> lstElements = rangeErrorMessageList.get("teet");

                Iterator it = lstElements.iterator();
                String messages = "";
                while (it.hasNext()) {
                    messages += (String)it.next() + ",";
                }
                // Drops the trailing comma; an empty list leaves an empty string.
                messages = !messages.equals("") ? messages.substring(0, messages.length() - 1) : messages;

                dah = messages;
                bSuccessAir = false;
            }
        }

        controller.updateCalculatedValue("dah", dah, null, containerIndex);
        controller.errorMessageHandler(!bSuccessAir, "measurements_air", containerIndex);
    }

    /**
     * Send diagnostic result to LiveMeasurementController.
     * */
    public void calculateMeasurementsDiagnosticRefrigerant(HashMap<String, Float> rawValues, HashMap<String, String> rawValuesRangeChecked, Integer containerIndex, HashMap<String, Double> rawValuesDev){
        if(rangeErrorMessageList.size() > 0){
            // Range messages replace dcu when sman has any, or when sh has any and either
            // superheat failed or the SMAN range was invalid; the refrigerant side is then marked
            // failed.
            if(
                    ((!bSuccessRefrigerant || !validationRange) && rangeErrorMessageList.containsKey("sh")) ||
                            rangeErrorMessageList.containsKey("sman")
                    ){
                ArrayList<String> lstElements;
                bSuccessRefrigerant = false;

                if(rangeErrorMessageList.containsKey("sh") && rangeErrorMessageList.containsKey("sman")){

                    // create a list

                    Set<String> set = new HashSet<String>(rangeErrorMessageList.get("sh"));
                    // With both groups, a HashSet merges them, so duplicates drop out and the
                    // joined order is not fixed.
                    set.addAll(rangeErrorMessageList.get("sman"));
                    lstElements = new ArrayList<>(set);
                } else if(rangeErrorMessageList.containsKey("sh")){
                    lstElements = rangeErrorMessageList.get("sh");
                } else {
                    lstElements = rangeErrorMessageList.get("sman");
                }

                Iterator it = lstElements.iterator();
                String messages = "";
                while (it.hasNext()) {
                    messages += (String)it.next() + ",";
                }

                // A vacuum result keeps its dcu key instead of the messages.
                if(!dcu.equals("system_under_vacuum")){
                    messages = !messages.equals("") ? messages.substring(0, messages.length() - 1) : messages;
                    dcu = messages;
                }
            }
        }

        // When both sides succeeded, calculateDiagnostics runs and picks dcu from ash and tsh or
        // from asc and tsc.
        if (bSuccessRefrigerant && bSuccessRefrigerant2) {
            if (bSuccessRefrigerant && bSuccessRefrigerant2) {
                bSuccessRefrigerant = calculateDiagnostics(rawValues, rawValuesRangeChecked, rawValuesDev);
            }
        } else if (dcu.equals("") || dcu.equals("diagnostics_empty_state")) {
            // Otherwise, when dcu is empty or the empty-state key, the "dcu" map entry is set to
            // empty state and the side counts as succeeded; the dcu field sent below is not
            // changed by this branch.
            rawValuesRangeChecked.put("dcu", "diagnostics_empty_state");
            bSuccessRefrigerant  = true;
        }

        // Heat mode overrides dcu last.
        String systemMode = rawValuesRangeChecked.get("systemMode");
        if (systemMode != null && systemMode.equals(heatMode)) {
            dcu = "diagnostics_system_mode_set_to_heat_refrigerantside";
        }

        controller.updateCalculatedValue("dcu", dcu, null, containerIndex);

        // tsh and tsc are sent only when present, since calculateSuperheat may have removed them.
        if (rawValuesRangeChecked.containsKey("tsh")) {
            controller.updateCalculatedValue("tsh", rawValuesRangeChecked.get("tsh"), null, containerIndex);
        }

        if (rawValuesRangeChecked.containsKey("tsc")) {
            controller.updateCalculatedValue("tsc", rawValuesRangeChecked.get("tsc"), null, containerIndex);
        }
      }

    /**
     * The value is in the default inWC unit; it converts to mmWC, mbar, psi, Pa or kPa, rounding
     * before formatting. For 2 the results are mmWC "50.8", mbar "4.98", psi "0.072", Pa "497.7"
     * and kPa "0.4976". inwc, unknown units and non-numeric text return value unchanged, and unit
     * must be non-null.
     */
    public static String convertValueForManometer(String value, String unit){
        if(value == null){
            return value;
        }
        unit = unit.toLowerCase();

        Double currentValue;

        try {
            currentValue = Double.valueOf(value);

            if (unit.equals("mmwc")) {
                currentValue *= 25.4;
                return String.format(Locale.US, MANOMETER_mmWC_FORMAT, Math.round(currentValue * 1000) / 1000d);
            } else if (unit.equals("mbar")) {
                currentValue /= 0.401865;
                return String.format(Locale.US, MANOMETER_mbar_FORMAT, Math.round(currentValue * 100) / 100d);
            } else if (unit.equals("psi")) {
                currentValue /= 27.708;
                return String.format(Locale.US, MANOMETER_psi_FORMAT, Math.round(currentValue * 10000) / 10000d);
            } else if (unit.equals("pa")) {
                currentValue *= 248.84;
                return String.format(Locale.US, MANOMETER_Pa_FORMAT, Math.round(currentValue * 10000) / 10000d);
            } else if (unit.equals("kpa")) {
                currentValue /= 4.019;
                return String.format(Locale.US, MANOMETER_kPa_FORMAT, Math.round(currentValue * 10000) / 10000d);
            } else {
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Uses the lower 10000 limit for -ATM.
     */
    public static String convertValueForVacuum(String value, String unit){
        return convertValueForVacuum(value, unit, true);
    }

    public static String convertValueForVacuum(String value, String unit, boolean is42Model){
        if(value == null){
            return value;
        }
        if(unit == null){
            return value;
        }
        unit = unit.toLowerCase();

        Double currentValue;

        try {
            currentValue = Double.valueOf(value);
            // At or above 760000 shows ATM, and above 10000 (25000 when is42Model is false) shows
            // -ATM; only smaller values are converted.
            if(currentValue >= 760000){
                return "ATM";
            }else if((is42Model && currentValue > 10000) || (!is42Model && currentValue > 25000)){
                return "-ATM";
            }
            else if (unit.equals("mmhg")) {
                // For 5000, mmHg and Torr give "5.000", mbar "6.67", Pascals "667", and microns
                // and mTorr "5000"; other units return value unchanged.
                currentValue *= 0.001;
                return String.format(Locale.US, "%.3f", Math.round(currentValue * 1000) / 1000d);
            } else if (unit.equals("mbar")) {
                currentValue *= 0.0013332239;
                return String.format(Locale.US, "%.2f", Math.round(currentValue * 100) / 100d);
            } else if (unit.equals("torr")) {
                currentValue *= 0.001;
                return String.format(Locale.US, "%.3f", Math.round(currentValue * 1000) / 1000d);
            } else if (unit.equals("pascals")) {
                currentValue *= 0.13332239;
                return String.format(Locale.US, "%.0f", Math.round(currentValue * 1) / 1d);
            } else if (unit.equals("microns") || unit.equals("mtorr")) {
                currentValue *= 1;
                return String.format(Locale.US, "%.0f", currentValue / 1d);
            } else {
                return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Turns OL markers in a tool's JSON back into numbers: SIK tools by their index, and SMAN and
     * SDP2 devices by key with ±3000.
     */
    public static String replaceJsonValues(String dataJson, Tool selectedTool) {
        if (selectedTool instanceof SIKTool) {
            SIKTool tool = (SIKTool) selectedTool;
            // Index 1 replaces every "-OL", or else every "OL", anywhere in the text with the
            // sEnthalpy value, whatever the key; testing -OL first keeps a minus sign from being
            // left in front of the number.
            if (tool.getIndex() == 1 && (dataJson.contains("-OL") || dataJson.contains("OL"))) {
                Float sEntValue = tool.getValueFormMeasurement("sEnthalpy");
                if(dataJson.contains("-OL")) {
                    dataJson = dataJson.replace("-OL", sEntValue.toString());
                } else if (dataJson.contains("OL")){
                    dataJson = dataJson.replace("OL", sEntValue.toString());
                } else if (dataJson.contains("+OL")) {
                    dataJson = dataJson.replace("+OL", sEntValue.toString());
                }
            } else if (tool.getIndex() == 3 && (dataJson.contains("-OL") || dataJson.contains("OL"))) {
                // PSYCHROMETER TOOL
                Float db,wb,dp;
                // Index 3 maps the db, wb and dp keys to the sdb, swb and sdp measurements; index
                // 0 does the same for slt, llt and oddb.
                db = tool.getValueFormMeasurement("sdb");
                wb = tool.getValueFormMeasurement("swb");
                dp = tool.getValueFormMeasurement("sdp");

                dataJson = revertTransformationOL(dataJson,"db", db);
                dataJson = revertTransformationOL(dataJson, "wb", wb);
                dataJson = revertTransformationOL(dataJson, "dp", dp);
            } else if (tool.getIndex() == 0 && (dataJson.contains("-OL") || dataJson.contains("OL"))) {
                Float slt, llt, oddb;
                slt = tool.getValueFormMeasurement("slt");
                llt = tool.getValueFormMeasurement("llt");
                oddb = tool.getValueFormMeasurement("oddb");

                dataJson = revertTransformationOL(dataJson, "slt", slt);
                dataJson = revertTransformationOL(dataJson, "llt", llt);
                dataJson = revertTransformationOL(dataJson, "oddb", oddb);
            }
        } else if (selectedTool.getDeviceType().equals("SMAN")) {
            // SMAN4 TOOL
            if (dataJson.contains("-OL") || dataJson.contains("OL")) {
                // Device types SMAN and SDP2 restore fixed ±3000 values for their listed keys.
                dataJson = revertTransformationOL3000(dataJson, "asc");
                dataJson = revertTransformationOL3000(dataJson, "ash");
            }
        } else if (selectedTool.getDeviceType().equals("SDP2")) {
            // SDP2 TOOL
            if (dataJson.contains("-OL") || dataJson.contains("OL")) {
                dataJson = revertTransformationOL3000(dataJson, "sdb");
                dataJson = revertTransformationOL3000(dataJson, "sEnthalpy");
                dataJson = revertTransformationOL3000(dataJson, "rEnthalpy");
            }
        }
        return dataJson;
    }

    /**
     * Replace the OL markers of the given key with the given value to calculate properly
     */
    private static String revertTransformationOL(String dataJson, String txt, Float value){
        // Matches only the exact form "key":"-OL" with no spaces and replaces the quoted marker
        // with a bare number, so "db":"OL" with 95.2 becomes "db":95.2. Only the first marker form
        // found is handled per call, and a null value is written as null.
        if(dataJson.contains("\"" + txt + "\":\"-OL\"")){
            dataJson = dataJson.replace("\"" + txt + "\":\"-OL\"", "\"" + txt + "\":" + value);
        } else if(dataJson.contains("\"" + txt + "\":\"OL\"")){
            dataJson = dataJson.replace("\"" + txt +"\":\"OL\"", "\"" + txt +"\":" + value);
        } else if (dataJson.contains("\"" + txt + "\":\"+OL\"")) {
            dataJson = dataJson.replace("\"" + txt + "\":\"+OL\"", "\"" + txt + "\":" + value);
        }
        return dataJson;
    }

    /**
     * Replace the OL markers of the given key with -3000 or 3000 to calculate properly
     */
    private static String revertTransformationOL3000(String dataJson, String txt){
        // -OL becomes -3000.0 and OL becomes 3000.0, the same bounds validateValuesLimits turns
        // into markers.
        if(dataJson.contains("\"" + txt + "\":\"-OL\"")){
            dataJson = dataJson.replace("\"" + txt + "\":\"-OL\"", "\"" + txt + "\":-3000.0");
        } else if(dataJson.contains("\"" + txt + "\":\"OL\"")){
            dataJson = dataJson.replace("\"" + txt +"\":\"OL\"", "\"" + txt +"\":3000.0");
        }
        return dataJson;
    }

    /**
     * Return a converted value
     * @return converted value
     * */
    public  String convertUnitsValueDataLogging(String unitType, String value) {
        // Like convertUnitsValue, but the unit type is given directly and no rawValues entry is
        // needed; manometer and vacuum types come back unchanged.
        if (unitType != null && value != null) {
            if (unitType.equals("temp")) {
                return convertTemperatureUnits(value);
            } else if (unitType.equals("pres")) {
                return convertPressureUnits(value);
            } else if (unitType.equals("enth")) {
                return convertEnthalpyUnits(value);
            }
        }
        return value;
    }

    public  String convertTemperatureUnits(String value){
        Double currentValue;
        try {
            currentValue = Double.valueOf(value);
            // Fahrenheit to Celsius with the 32 offset, so 77 becomes "25.0"; a non-Celsius unit
            // returns value unchanged.
            if(userUnits.get("temperature").toLowerCase().equals("c")){
                currentValue = (currentValue - 32.0d) / 1.8d;
                return String.format(Locale.US, decimalFormat, currentValue);
            }
        } catch(NumberFormatException e) { return value; }
        return value;
    }

    public  String convertPressureUnits(String value){
        Double currentValue;
        try {
            currentValue = Double.valueOf(value);
            // Same pressure rules as convertUnitsCalculatedValue: 100 becomes "690" kPa, "0.689"
            // MPa or "6.90" bar.
            if (userUnits.get("pressure").toLowerCase().equals("kpa")) {
                currentValue *= 6.895d;
                return String.format(Locale.US, "%d", Math.round(currentValue));
            } else if (userUnits.get("pressure").toLowerCase().equals("mpa")) {
                currentValue *= 0.006894757d;
                return String.format(Locale.US, "%.3f", Math.round(currentValue * 1000) / 1000d);
            } else if (userUnits.get("pressure").toLowerCase().equals("bar")) {
                currentValue *= 0.069d;
                return String.format(Locale.US, "%.2f", Math.round(currentValue * 100) / 100d);
            }
        } catch (NumberFormatException e) { return value; }

        return value;
    }

    public  String convertEnthalpyUnits(String value){

        Double currentValue;
        try {
            currentValue = Double.valueOf(value);
            // Enthalpy conversion depends on the capacity unit, with no separate enthalpy unit:
            // when it is kw, 30 becomes 51.9 by 2.326·x − 17.88444.
            if(userUnits.get("capacity").toLowerCase().equals("kw")) {
                currentValue = 2.326 * currentValue - 17.88444;
                return String.format(Locale.US, decimalFormat, currentValue);
            }
        } catch(NumberFormatException e) {
            return value;
        }
        return value;
    }

    /**
     * roundValue false drops the 32 offset, for differences: 212 with true gives 100, and 18 with
     * false gives 10.
     */
    public static float convertValueFromFahrenheitToCelsius(float fahrenheit, boolean roundValue) {
        return (fahrenheit - (roundValue ? 32f : 0f)) * 5f / 9f;
    }

    /**
     * Absolute conversion with the 32 offset: 100 gives 212.
     */
    public float convertValueFromCelsiusToFahrenheit(float celsius) {
        return celsius * 9f / 5f + 32f;
    }
}
