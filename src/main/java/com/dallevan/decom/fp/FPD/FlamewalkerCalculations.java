/*
 * Turns JSON blocks of raw combustion readings into display strings and hands them to a
 * LiveMeasurementController, and also offers unit conversion, pressure difference and
 * reference-range helpers. The constructor builds tables keyed by measurement name: sentinel raw
 * values, out-of-range limits, keys unsupported on BI devices, draft formats and unit families.
 * calculateCombustionValues and convertUnitsValue look readings up in these tables. Each reading
 * is marked NS, NA, -OL or +OL, or kept as its number, and is wrapped in a name/value/raw_value
 * object; block 1 readings may instead go under a saved_ key, and the timing fields persist across
 * calls to blank those saved values after a gap in updates. Unit conversion and getLimits read
 * userUnits, which starts empty and holds nothing unless setUserUnits replaces it or a caller
 * fills the map returned by getUserUnits.
 */
package com.dallevan.decom.fp.FPD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FlamewalkerCalculations {

    /**
     * Raw sentinel values 255 and 65535 held as floats; a reading equal to its key's sentinel is
     * reported as NA.
     */
    private float nonSignificantValueFF = 0xFF;
    private float nonSignificantValueFFFF = 0xFFFF;
    /**
     * Bounds paired into limitsOL; a reading below the lower or above the upper bound shows as -OL
     * or +OL, except for flame pressures, which are matched exactly against their two values.
     */
    private float lowerLimitStackTemp = -40;
    private float upperLimitStackTemp = 1000;
    private float lowerLimitPercent = 0;
    private float upperLimitPercent = 100;
    private float lowerLimitDraft = -20;
    private float upperLimitDraft = 20;
    private float lowerLimitCo = 0;
    private float upperLimitCo = 4000;
    private float lowerLimitDp = 32f;
    private float upperLimitDp = 212f;
    private float lowerLimitQa = 0;
    private float upperLimitQa = 50;
    private float lowerLimitAmbientCo = 0;
    private float upperLimitAmbientCo = 256;
    private float lowerLimitPressure = -40.0f;
    private float upperLimitPressure = 40.0f;
    private float lowerLimitFlamePressure = 25.3f;
    private float upperLimitFlamePressure = 25.4f;
    private float lowerLimitO2Ref = 0;
    private float upperLimitO2Ref = 25.6f;

    public static final String NOT_AVAILABLE = "not_available";

    /* MEASUREMENTS SHOWN AS "NS" FOR BI DEVICES */
    private final List<String> unsupportedMeasurementCAT45;
    /**
     * Keys for which getDraftsMeasurementDecimalFormat returns a pattern; every other key gets
     * null.
     */
    private final List<String> decimalFormatMeasurementCAT45;
    public LiveMeasurementController controller;
    public HashMap<String, String> defaultUnits;
    private HashMap<String, String> userUnits;
    /**
     * Maps a key to its unit family, temp or manometer, which convertUnitsValue uses to pick the
     * conversion; keys absent here are returned unconverted.
     */
    public HashMap<String, String> valueUnits; //toolNativeUnits
    /**
     * A null entry or a missing key means every reading of that key is significant and goes on to
     * the limit check.
     */
    public HashMap<String, Float> nonSignificantValuePerMeasurement; //NonSignificantCAT45
    /**
     * Lower and upper bound per key, used by calculateCombustionValues to mark out-of-range
     * readings.
     */
    public HashMap<String, float[]> limitsOL; //limitsCAT45

    /**
     * Time of the last block 1 reading stored under a saved_ key; it starts at 0, so the first
     * valid block already finds the saved values older than the timeout.
     */
    long timeLastUpdated;
    /**
     * True once placeholder saved values were emitted, which skips the timeout check until a new
     * saved reading sets it back to false.
     */
    boolean areSavedValuesClean;
    /**
     * Set after a block when saved values are older than the timeout; the next block 1 then emits
     * -- for every saved_ key instead of its readings.
     */
    boolean willCleanSavedValues;
    long diff;
    /**
     * Timeout in milliseconds: more than 15000 ms without a new saved reading leads to the saved
     * values being blanked.
     */
    public static long DISCONNECT_COMBUSTION_SAVED_VALUES = 15000;

    /* FUEL AND EQUIPMENT TYPE CODES */
    public final static int NATURAL_GAS_FUEL_TYPE = 1;
    public final static int PROPANE_FUEL_TYPE = 2;
    public final static int LIGHT_OIL_FUEL_TYPE = 3;
    public final static int HEAVY_OIL_FUEL_TYPE = 4;
    public final static int KOKS_FUEL_TYPE = 5;
    public final static int TOWN_GAS_FUEL_TYPE = 6;
    public final static int COAL_FUEL_TYPE = 7;
    public final static int BIOFUEL_FUEL_TYPE = 8;
    public final static int COOKING_OVEN_GAS_FUEL_TYPE = 9;
    public final static int CUSTOM_A_FUEL_TYPE = 10;
    public final static int CUSTOM_B_FUEL_TYPE = 11;
    public final static int CUSTOM_C_FUEL_TYPE = 12;
    /**
     * Equipment codes reuse the numbers 1 to 5 that fuel codes also use, so a code is only
     * meaningful together with which of the two sets it belongs to.
     */
    public final static int ATMOSPHERIC_BURNER_EQUIPMENT_TYPE = 1;
    public final static int POWER_BURNER_EQUIPMENT_TYPE = 2;
    public final static int HIGH_EFFICIENCY_EQUIPMENT_TYPE = 3;
    public final static int OIL_BURNER_EQUIPMENT_TYPE = 4;
    public final static int OTHER_EQUIPMENT_TYPE = 5;

    /**
     * Two decimal places for BI devices, three for all others.
     */
    public static final String inWC_BI_FORMAT = "0.00";
    public static final String inWC_BK_FORMAT = "0.000";

    /**
     * Field initializers run before this body, so the load methods already see the sentinel and
     * limit values; userUnits starts as an empty map.
     */
    public FlamewalkerCalculations(LiveMeasurementController incomingController){
        this.controller = incomingController;
        this.nonSignificantValuePerMeasurement = new HashMap<>(loadNonSignificantValuePerMeasurement());
        this.limitsOL = new HashMap<>(loadLimitsOL());
        this.unsupportedMeasurementCAT45 = new ArrayList<>(loadUnsupportedMeasurementCAT45());
        this.decimalFormatMeasurementCAT45 = new ArrayList<>(loadDecimalFormatMeasurementCAT45());
        this.userUnits = new HashMap<>();
        this.defaultUnits = new HashMap<>();
        // populateUnits creates valueUnits itself, while populateDefaultUnits only fills
        // defaultUnits, which is why defaultUnits is assigned just above.
        this.populateUnits();
        this.populateDefaultUnits();
    }

    /**
     * LIVE MEASUREMENTS TOOL
     */
    public HashMap<String, Float> loadNonSignificantValuePerMeasurement(){
        /**
         * RAW VALUE PER MEASUREMENT THAT MEANS "NOT AVAILABLE" (NULL WHEN THERE IS NONE)
         */
        HashMap<String, Float> nsvByMeasurement = new HashMap<>();
        // Null marks keys with no sentinel, so any reading of them is checked against limits.
        nsvByMeasurement.put("stackTemp", null);
        nsvByMeasurement.put("oxygen", null);
        nsvByMeasurement.put("co", null);
        nsvByMeasurement.put("coAir", null);
        nsvByMeasurement.put("ea", null);
        nsvByMeasurement.put("co2", null);
        nsvByMeasurement.put("efficiency", null);
        nsvByMeasurement.put("dp", null);
        nsvByMeasurement.put("qA", nonSignificantValueFF);
        nsvByMeasurement.put("o2ref", null);
        nsvByMeasurement.put("saved_o2ref", nonSignificantValueFF);

        // Draft and second-set pressure keys use 65535 as their sentinel, the others 255.
        nsvByMeasurement.put("dd", nonSignificantValueFFFF);
        nsvByMeasurement.put("df", nonSignificantValueFFFF);
        nsvByMeasurement.put("dof", nonSignificantValueFFFF);
        nsvByMeasurement.put("draft", nonSignificantValueFFFF);
        nsvByMeasurement.put("pP1s", nonSignificantValueFFFF);
        nsvByMeasurement.put("pP2s", nonSignificantValueFFFF);

        nsvByMeasurement.put("pP1", null);
        nsvByMeasurement.put("pP2", null);
        nsvByMeasurement.put("fpInput", nonSignificantValueFF);
        nsvByMeasurement.put("fpOutput", nonSignificantValueFF);
        nsvByMeasurement.put("fpOutput2", nonSignificantValueFF);

        nsvByMeasurement.put("paTemp", null);
        nsvByMeasurement.put("paTempS", nonSignificantValueFFFF);
        nsvByMeasurement.put("ambientCO", null);
        nsvByMeasurement.put("ambientCOs", nonSignificantValueFF);
        nsvByMeasurement.put("smoke", nonSignificantValueFF);
        nsvByMeasurement.put("saved_equipmentType", nonSignificantValueFF);
        nsvByMeasurement.put("saved_fuelType", nonSignificantValueFF);

        return nsvByMeasurement;
    }

    /**
     * Keys reported as NS when the device name is exactly BI, before any sentinel or limit check.
     */
    public List<String> loadUnsupportedMeasurementCAT45(){
        List<String> unsupportedMeasurementCAT45 = new ArrayList<>();
        unsupportedMeasurementCAT45.add("pP1");
        unsupportedMeasurementCAT45.add("pP2");
        unsupportedMeasurementCAT45.add("pP1s");
        unsupportedMeasurementCAT45.add("pP2s");
        unsupportedMeasurementCAT45.add("fpInput");
        unsupportedMeasurementCAT45.add("fpOutput");
        unsupportedMeasurementCAT45.add("fpOutput2");
        return unsupportedMeasurementCAT45;
    }


    public List<String> loadDecimalFormatMeasurementCAT45(){
        //NEED TO FORMAT
        List<String> decimalFormatMeasurementCAT45 = new ArrayList<>();
        decimalFormatMeasurementCAT45.add("draft");
        decimalFormatMeasurementCAT45.add("dd");
        decimalFormatMeasurementCAT45.add("df");
        decimalFormatMeasurementCAT45.add("dof");

        return  decimalFormatMeasurementCAT45;
    }


    /**
     * Picks the pattern only for draft, dd, df and dof; e.g. (true, "draft") gives 0.00, (false,
     * "dd") gives 0.000 and (true, "stackTemp") gives null.
     */
    public String getDraftsMeasurementDecimalFormat(boolean formatBi, String measurement){
        return (this.decimalFormatMeasurementCAT45.contains(measurement)) ? (formatBi) ? inWC_BI_FORMAT : inWC_BK_FORMAT :  null;
    }


    /**
     * Each key gets its own new array, so changing one entry's bounds leaves the others unchanged,
     * though several start from the same field values.
     */
    public HashMap<String,float[]> loadLimitsOL(){
        HashMap<String, float[]> limitsOL = new HashMap<>();

        limitsOL.put("stackTemp", new float[]{lowerLimitStackTemp, upperLimitStackTemp});
        limitsOL.put("oxygen", new float[]{lowerLimitPercent, upperLimitPercent});
        limitsOL.put("co", new float[]{lowerLimitCo, upperLimitCo});
        limitsOL.put("coAir", new float[]{lowerLimitCo, upperLimitCo});
        limitsOL.put("ea", new float[]{lowerLimitPercent, upperLimitPercent});
        limitsOL.put("co2", new float[]{lowerLimitPercent, upperLimitPercent});
        limitsOL.put("efficiency", new float[]{lowerLimitPercent, upperLimitPercent});
        limitsOL.put("dp", new float[]{lowerLimitDp, upperLimitDp});
        limitsOL.put("qA", new float[]{lowerLimitQa, upperLimitQa});
        limitsOL.put("o2ref", new float[]{lowerLimitO2Ref, upperLimitO2Ref});
        limitsOL.put("saved_o2ref", new float[]{lowerLimitO2Ref, upperLimitO2Ref});

        limitsOL.put("dd", new float[]{lowerLimitDraft, upperLimitDraft});
        limitsOL.put("df", new float[]{lowerLimitDraft, upperLimitDraft});
        limitsOL.put("dof", new float[]{lowerLimitDraft, upperLimitDraft});
        limitsOL.put("draft", new float[]{lowerLimitDraft, upperLimitDraft});
        limitsOL.put("pP1s", new float[]{lowerLimitPressure, upperLimitPressure});
        limitsOL.put("pP2s", new float[]{lowerLimitPressure, upperLimitPressure});
        limitsOL.put("pP1", new float[]{lowerLimitPressure, upperLimitPressure});
        limitsOL.put("pP2", new float[]{lowerLimitPressure, upperLimitPressure});
        limitsOL.put("fpInput", new float[]{lowerLimitFlamePressure, upperLimitFlamePressure});
        limitsOL.put("fpOutput", new float[]{lowerLimitFlamePressure, upperLimitFlamePressure});
        limitsOL.put("fpOutput2", new float[]{lowerLimitFlamePressure, upperLimitFlamePressure});

        limitsOL.put("paTemp", new float[]{lowerLimitStackTemp, upperLimitStackTemp});
        limitsOL.put("paTempS", new float[]{lowerLimitStackTemp, upperLimitStackTemp});
        limitsOL.put("ambientCO", new float[]{lowerLimitAmbientCo, upperLimitAmbientCo});
        limitsOL.put("ambientCOs", new float[]{lowerLimitAmbientCo, upperLimitAmbientCo});

        return limitsOL;
    }

    /**
     * getLimits compares its fuelType argument with these strings by exact equality.
     */
    public static class FuelTypesStringValues{
        public static final String NATURAL_GAS = "natural_gas";
        public static final String PROPANE = "propane";
        public static final String LIGHT_OIL = "light_oil";
        public static final String HEAVY_OIL = "heavy_oil";
        public static final String KOKS = "koks";
        public static final String TOWN_GAS = "town_gas";
        public static final String COAL = "coal";
        public static final String BIOFUEL = "biofuel";
        public static final String COOKING_OVEN_GAS = "cooking_oven_gas";
        public static final String CUSTOM_A = "custom_a";
        public static final String CUSTOM_B = "custom_b";
        public static final String CUSTOM_C = "custom_c";
    }

    /**
     * getLimits switches on these strings; any other equipment string gives no fuels and so no
     * limits.
     */
    public static class EquipmentTypesStringValues{
        public static final String ATMOSPHERIC_BURNER = "atmospheric_burner";
        public static final String POWER_BURNER = "power_burner";
        public static final String HIGH_EFFICIENCY = "high_efficiency";
        public static final String OIL_BURNER = "oil_burner";
        public static final String OTHER = "other";
    }

    /**
     * Parses data, reads the key list for dataBlockID 1, 2 or 3, turns each raw reading into a
     * display string and sends all results as one JSON text to the controller. A missing or
     * non-numeric key throws JSONException, which ends the call with no report, so a block is sent
     * whole or not at all. Block 2 and 3 readings go under their own keys; block 1 readings go
     * under saved_ keys when combustionDataMark is 0 and under their own keys otherwise.
     */
    public void calculateCombustionValues(String deviceName, int dataBlockID, String data){
        //FP DATA TYPES
        //UPLOAD BY BLOCK TYPE MEASUREMENTS FIELD
        List<String[]> measurementsByTypes = new ArrayList<>();

        // combustionDataMark and pump have neither a sentinel nor limits, so they pass through as
        // numbers; combustionDataMark also routes the whole block below.
        measurementsByTypes.add(new String[]{"stackTemp","oxygen","co","coAir","ea","co2","efficiency","dp","qA","combustionDataMark","pump"});
        measurementsByTypes.add(new String[]{"dd","df","dof","draft","pP1s","pP2s","pP1","pP2","fpInput","fpOutput","fpOutput2","draftTestMark"});
        measurementsByTypes.add(new String[]{"equipmentType","fuelType","o2ref","saved_equipmentType","saved_fuelType","saved_o2ref","paTempS","paTemp","smoke","ambientCO","ambientCOs","testPerforming","customFuelCO2MaxA","customFuelCO2MaxB", "customFuelCO2MaxC", "efficiencyCalc"});

        JSONObject dataObject;
        HashMap<String, JSONObject> values = new HashMap<>();
        float measurementValue;
        String processedMeasurementStringValue;
        try{
            dataObject = new JSONObject(data);

            // Block IDs map to list positions by subtracting one; e.g. 2 selects the draft and
            // pressure keys, while 0 or 4 return at once.
            if(dataBlockID > 0 && dataBlockID <=  measurementsByTypes.size()) {
                for (String measurement : measurementsByTypes.get(dataBlockID - 1)) {
                    // Every key in the list must be present and numeric, or JSONException ends the
                    // call.
                    measurementValue =  (float) dataObject.getDouble(measurement);
                    //VALUES_ANALYSIS
                    if(deviceName.equals("BI") && unsupportedMeasurementCAT45.contains(measurement)){
                        processedMeasurementStringValue = "NS";
                    }else if(nonSignificantValuePerMeasurement.get(measurement) == null || measurementValue != nonSignificantValuePerMeasurement.get(measurement)) {
                        if (limitsOL.get(measurement) != null) {
                            float[] limits = limitsOL.get(measurement);
                            // Starts as the float's text, e.g. 412.5 gives "412.5", and is
                            // replaced only when a bound is hit.
                            processedMeasurementStringValue = "" + measurementValue;

                            /* SPECIAL CASE FOR FLAME PRESSURE */

                            if (measurement.equals("fpInput") || measurement.equals("fpOutput") || measurement.equals("fpOutput2")) {
                                // The lower bound is compared through square roots and the upper
                                // one directly, so only exactly 25.3 shows -OL and exactly 25.4
                                // shows +OL; any other value, inside or outside, stays numeric.
                                double convertedValue = Math.sqrt(measurementValue);
                                if (convertedValue == Math.sqrt(limits[0])) {
                                    processedMeasurementStringValue = "-OL";
                                } else if (measurementValue == limits[1]) {
                                    processedMeasurementStringValue = "+OL";
                                }
                            } else if (measurementValue < limits[0]) {
                                processedMeasurementStringValue = "-OL";
                            } else if (measurementValue > limits[1]) {
                                processedMeasurementStringValue = "+OL";
                            }
                        } else {
                            processedMeasurementStringValue = "" + measurementValue;
                        }
                    }else {
                        processedMeasurementStringValue = "NA";
                    }

                    switch (dataBlockID) {
                        case 1:
                            // While a blank is pending, readings are not kept; each key's saved_
                            // entry gets -- as both value and raw value, e.g. stackTemp yields
                            // saved_stackTemp.
                            if (willCleanSavedValues) {
                                String kSaved = "saved_" + measurement;
                                JSONObject savedObject = new JSONObject();
                                savedObject.put("name", kSaved);
                                savedObject.put("value", "--");
                                savedObject.put("raw_value", "--");
                                values.put(kSaved, savedObject);
                                areSavedValuesClean = true;
                            }else if(dataObject.getInt("combustionDataMark") == 0){
                                String kSaved = "saved_" + measurement;
                                JSONObject savedObject = new JSONObject();
                                savedObject.put("name", kSaved);
                                savedObject.put("value", processedMeasurementStringValue);
                                savedObject.put("raw_value", dataObject.getString(measurement));
                                values.put(kSaved, savedObject);
                                timeLastUpdated = new Date().getTime();
                                areSavedValuesClean = false;

                            }else{
                                JSONObject valueObject = new JSONObject();
                                valueObject.put("name", measurement);
                                valueObject.put("value", processedMeasurementStringValue);
                                valueObject.put("raw_value", dataObject.getString(measurement));
                                values.put(measurement, valueObject);
                            }
                            break;
                        // Blocks 2 and 3 never touch saved values or the timer, though the timeout
                        // check below still runs after them.
                        case 2:
                        case 3:
                            JSONObject valueObject = new JSONObject();
                            valueObject.put("name", measurement);
                            valueObject.put("value", processedMeasurementStringValue);
                            valueObject.put("raw_value", dataObject.getString(measurement));
                            values.put(measurement, valueObject);

                            break;

                        default:
                            break;
                    }
                }
                // The flag is cleared after each valid block and then set again by the timeout
                // check, so a pending blank survives blocks 2 and 3 until a block 1 emits the
                // placeholders.
                willCleanSavedValues = false;

                if(!areSavedValuesClean) {
                    // Example: a saved reading at time T, then a block at T+16000 ms sets the
                    // blank flag since 16000 exceeds 15000; at exactly T+15000 it is not yet set.
                    diff = System.currentTimeMillis() - timeLastUpdated;
                    if (diff > DISCONNECT_COMBUSTION_SAVED_VALUES) {
                        willCleanSavedValues = true;
                    }
                }

            } else {
                // unknown data block: nothing is reported to the controller
                return;
            }
        }catch (JSONException ex){
            // incomplete or malformed data: nothing is reported to the controller
            return;
        }

        // Reached only when every measurement of the block was read.
        if(controller != null) {
            // The map becomes one JSON object keyed by output name, so the controller gets a
            // single text per block.
            JSONObject valuesBlock = new JSONObject(values);
            String value = valuesBlock.toString();
            controller.updateCombustionValues(dataBlockID, value);
        }
    }


    /**
     * Recreates valueUnits on each call, dropping earlier entries; dp is placed in the temp family
     * and every draft and pressure key in manometer.
     */
    public void populateUnits(){
        /* TEMPERATURE AND MANOMETER MEASUREMENTS */

        valueUnits = new HashMap<>();
        valueUnits.put("stackTemp", "temp");
        valueUnits.put("dp", "temp");
        valueUnits.put("paTemp", "temp");
        valueUnits.put("paTempS", "temp");

        valueUnits.put("dd", "manometer");
        valueUnits.put("df", "manometer");
        valueUnits.put("dof", "manometer");
        valueUnits.put("draft", "manometer");
        valueUnits.put("pP1s", "manometer");
        valueUnits.put("pP2s", "manometer");
        valueUnits.put("pP1", "manometer");
        valueUnits.put("pP2", "manometer");
        valueUnits.put("fpInput", "manometer");
        valueUnits.put("fpOutput", "manometer");
        valueUnits.put("fpOutput2", "manometer");

    }

    /**
     * Uses the family keys temperature and manometer, the same ones convertUnitsValue and
     * getLimits read from userUnits.
     */
    public void populateDefaultUnits(){
        defaultUnits.put("temperature", "F");
        defaultUnits.put("manometer","inWC");
    }

    /**
     * Strips the saved_ prefix so saved values convert like live ones, then converts by the key's
     * family from the user's unit for that family to userUnit; e.g. saved_paTemp is looked up as
     * paTemp and converted from Fahrenheit. Keys with no family, and a null value, return value
     * unchanged.
     */
    public String convertUnitsValue(String measurement, String value, String userUnit){
        String measurementModel =  (! measurement.contains("saved_")) ?  measurement : measurement.replace("saved_", "");
        String measurementValueUnits = valueUnits.get(measurementModel);
        if(measurementValueUnits != null && value != null) {
            if (measurementValueUnits.equals("temp")) {
                return UnitsConversions.convertTemperatureFromFahrenheit(value, getUserUnits().get("temperature"), userUnit);
            }else if (measurementValueUnits.equals("manometer")) {
                return UnitsConversions.convertPressureFromInWc(value, getUserUnits().get("manometer"), userUnit);
            }
        }
        return value;
    }

    /**
     * Subtracts pressure2 from pressure1 and formats the result with dataFormat, e.g. 1.25 and 0.5
     * give 0.75 in that pattern. When the user's manometer unit is Torr, both pressures first go
     * through convertUnitsValue as manometer keys and the difference of the converted values
     * replaces the first result.
     */
    public String calculateDeltaPValue(String pressure1, String pressure2, String dataFormat){
        String deltaP = FPUtils.formatDecimals(Double.parseDouble(pressure1) - Double.parseDouble(pressure2), dataFormat);
        if(Objects.equals(getUserUnits().get("manometer"), "Torr")){
            Double p1 = Double.valueOf(convertUnitsValue("pP1s", pressure1, dataFormat));
            Double p2 = Double.valueOf(convertUnitsValue("pP2s", pressure2, dataFormat));
            deltaP = FPUtils.formatDecimals(p1 - p2, dataFormat);
        }
        return deltaP;
    }

    /**
     * Unformatted difference as Double text, e.g. 3 and 1.5 give 1.5, and 2 and 2 give 0.0;
     * non-numeric input throws NumberFormatException.
     */
    public String calculateDeltaPRawValue(String pressure1, String pressure2){
        return String.valueOf(Double.valueOf(Double.parseDouble(pressure1) - Double.parseDouble(pressure2)));
    }

    /**
     * Returns lower and upper reference bounds for field, or two nulls when nothing matches. Only
     * atmospheric, power and high-efficiency burners with natural gas or propane, and oil burners
     * with heavy or light oil, pass the first check; e.g. power_burner with light_oil, or other
     * with any fuel, gives {null, null}.
     */
    public Float[] getLimits(String field, String equipmentType, String fuelType){

        List<String> fuels = new ArrayList<>();
        Float[] results = new Float[2];
        //Combine fuels instead of putting the same
        if (equipmentType != null) {
            // A String switch needs a non-null value, hence the check above; an unlisted type
            // leaves fuels empty.
            switch (equipmentType) {
                case EquipmentTypesStringValues.ATMOSPHERIC_BURNER:
                case EquipmentTypesStringValues.POWER_BURNER:
                case EquipmentTypesStringValues.HIGH_EFFICIENCY:
                    fuels = Arrays.asList(FuelTypesStringValues.NATURAL_GAS, FuelTypesStringValues.PROPANE);
                    break;
                case EquipmentTypesStringValues.OIL_BURNER:
                    fuels = Arrays.asList(FuelTypesStringValues.HEAVY_OIL, FuelTypesStringValues.LIGHT_OIL);
                    break;
            }
        }

        // A null fuelType finds no match here, so the two nulls are returned.
        if (! fuels.contains(fuelType)){
            return results;
        }

        // Unknown fields match no case and keep both bounds null.
        switch (field){

            /* STACK TEMPERATURE*/
            case "stackTemp":{
                // Bounds are in Fahrenheit; e.g. power_burner gives 290 to 470.
                if (Objects.equals(equipmentType, EquipmentTypesStringValues.ATMOSPHERIC_BURNER)){
                    results = new Float[]{350f, 550f};
                }else if (Objects.equals(equipmentType, EquipmentTypesStringValues.POWER_BURNER)){
                    results = new Float[]{290f, 470f};
                } else if (Objects.equals(equipmentType, EquipmentTypesStringValues.OIL_BURNER)){
                    results = new Float[]{350f, 600f};
                } else if (Objects.equals(equipmentType, EquipmentTypesStringValues.HIGH_EFFICIENCY)){
                    results = new Float[]{100f, 130f};
                }

                // Each equipment type that can reach here sets both bounds, so the conversion
                // never sees null; a C user unit converts them, and a missing temperature entry
                // throws NullPointerException because Java assertions are off by default.
                assert userUnits.get("temperature") != null;
                if(userUnits.get("temperature").equals("C")){
                    results[0] = (float) UnitsConversions.convertTemperatureFromFahrenheit(results[0], "C");
                    results[1] = (float) UnitsConversions.convertTemperatureFromFahrenheit(results[1], "C");
                }
                break;
            }
            case "oxygen": {
               if (Objects.equals(equipmentType, EquipmentTypesStringValues.ATMOSPHERIC_BURNER)){
                    results = new Float[]{6f, 9f};
                }else if (Objects.equals(equipmentType, EquipmentTypesStringValues.POWER_BURNER) || Objects.equals(equipmentType,  EquipmentTypesStringValues.HIGH_EFFICIENCY)){
                    results = new Float[]{3f, 9f};
                }else if (Objects.equals(equipmentType, EquipmentTypesStringValues.OIL_BURNER)){
                    results = new Float[]{3f, 7f};
                }
                break;
            }
            case "co":{
                // Reaching this case already requires one of the four listed equipment types, so
                // the condition holds and co always gets 0 to 99.
                if(equipmentType != null && (!equipmentType.equals(EquipmentTypesStringValues.OTHER)) && !(equipmentType.equals("not_available"))) {
                    results = new Float[]{0f, 99f};
                }
                break;
            }
            case "coAir": {
                if (Objects.equals(equipmentType, EquipmentTypesStringValues.ATMOSPHERIC_BURNER) || Objects.equals(equipmentType, EquipmentTypesStringValues.POWER_BURNER) || Objects.equals(equipmentType,  EquipmentTypesStringValues.HIGH_EFFICIENCY)){
                    results = new Float[]{0f, 123.85f};
                }else if (Objects.equals(equipmentType, EquipmentTypesStringValues.OIL_BURNER)){
                    results = new Float[]{0f, 106.1f};
                }
                break;
            }
        }
        return results;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes are seen by convertUnitsValue,
     * calculateDeltaPValue and getLimits.
     */
    public HashMap<String, String> getUserUnits() {
        return userUnits;
    }

    /**
     * Replaces the map wholesale and keeps the one passed in, which should hold temperature and
     * manometer entries for the conversions above.
     */
    public void setUserUnits(HashMap<String, String> userUnits) {
        this.userUnits = userUnits;
    }
}
