/*
 * Represents one data-logging record for a measurement tool, and turns raw logged rows into a
 * formatted CSV file on internal storage. loadDLFiles scans a folder and builds an instance from
 * each filename, split as serial_product_indicator, and that constructor also fills the display
 * values through setDefaultValues. The content constructor instead holds parsed rows, which
 * createCSV formats through processedContent and writes out. Formatting needs the Context for
 * string resources and a MeasurementCalculations given through setCalculations before createCSV,
 * because the headers and value conversions call it.
 */
package com.dallevan.decom.fp.DataLogging.CSVList;

import android.content.Context;
import android.util.Log;

import com.dallevan.decom.fp.FPD.MeasurementCalculations;
import com.dallevan.decom.fp.R;
import com.dallevan.decom.fp.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLFile {
    /**
     * Subfolder under the app's files directory that createCSV writes into.
     */
    public final static  String READINGS_FOLDER = "csvReadings";

    private Context context;
    private MeasurementCalculations calculations;

    private String LOG_TAG = this.getClass().getName();
    private String productCode;
    private String serialNumber;
    private String rawFilename;
    private String imageName;
    private String name;
    private String rbIndicatorName; //Suction, Liquid, Supply, Return
    /**
     * Holds "Red", "Blue" or "" as returned by getRBIndicator, or "Blue" when the filename gave no
     * indicator.
     */
    private String r_b_indicator; //Blue(1), Red(0)
    /**
     * Holds a color resource id from R.color, not a resolved color value.
     */
    private int color;

    /**
     * Last folder listing made by loadDLFiles, kept on the instance that did the loading.
     */
    File[] files;

    /**
     * Row 0 is the header row (date, interval, duration, serial, indicator, refrigerant); the
     * later rows are readings whose columns depend on the product code.
     */
    private List<String[]> content;

    private boolean isSelected;

    public DLFile(){}

    /**
     * Used by loadDLFiles; context and r_b_indicator must be assigned before setDefaultValues,
     * which reads both.
     */
    private DLFile(Context context, String serialNumber, String productCode, String r_b_indicator, String rawFilename){
        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.rawFilename = rawFilename;
        // The indicator text is read as hexadecimal, so "1" becomes "Blue", "0" becomes "Red", and
        // any other number becomes "".
        this.r_b_indicator = r_b_indicator!=null ? getRBIndicator(r_b_indicator) : "Blue";
        this.context = context;
        this.setDefaultValues();
    }

    /**
     * Does not call setDefaultValues, so name, imageName, color and rbIndicatorName stay unset on
     * objects built this way.
     */
    public DLFile(Context context, String serialNumber, String productCode, List<String[]> content, String rawFilename){
        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.rawFilename = rawFilename;
        this.content = content;
        this.context = context;
    }

    /**
     * Get a list of all csv files in the internal android memory
     * for a specific folder and create an array of DLFile objects
     */
    public List<DLFile> loadDLFiles(Context context, String path){
        // Returns null, not an empty list, when the folder is missing or empty.
        File file = new File(path);
        files = file.listFiles();

        List<DLFile> list = new ArrayList<>();

        //Check that files exists
        if(files==null || files.length==0)
            return null;

        for(int i=0; i<files.length; i++){

            // Drops the last four characters (the extension) and splits on underscores; for
            // example "12345678_BG_1.csv" gives serial "12345678", code "BG", indicator "1". A
            // name with fewer than three parts throws ArrayIndexOutOfBoundsException.
            String[] n = files[i].getName().substring(0, files[i].getName().length()-4).split("_");

            //serial number _ product code _ r_b_indicator
            list.add(new DLFile(context, n[0], n[1], n[2], files[i].getName()));

        }

        return list;
    }

    /**
     * Delete all files in the specified folder
     * @param path
     */
    public static List<DLFile> removeAllDLFiles(String path){
        // Returns null when there is nothing to delete, otherwise an empty list; results of the
        // individual deletes are not checked.
        File file = new File(path);
        File[] files = file.listFiles();
        List<DLFile> list = new ArrayList<>();
        //Check that files exists
        if(files==null || files.length==0)
            return null;

        for(int i=0; i<files.length; i++){
            files[i].delete();

        }

        return list;

    }

    public void setDefaultValues(){

        this.name = "Tool";
        // Only "Blue" selects the blue resource; "Red" and "" both select the red cell color.
        this.color = this.r_b_indicator.equals("Blue") ? R.color.popup_blue_sik_tool_name : R.color.live_measurements_red_cell;
        boolean blueIndicator = this.r_b_indicator.equals("Blue");

        // Product codes outside the three cases leave imageName null and set the label to a single
        // quote.
        switch (this.productCode){
            case "BH"://Psychrometer
                this.imageName = "jl3_probes_psych";
                this.rbIndicatorName = (blueIndicator) ? context.getResources().getString(R.string.supply_label) : context.getResources().getString(R.string.return_label);
                break;
            case "BF"://Clam thermometer
                this.imageName = "jl3_probes_pipe_clamp";
                this.rbIndicatorName = (blueIndicator) ? context.getResources().getString(R.string.suction_label):context.getResources().getString(R.string.liquid_label);
                break;
            case "BG"://pressure
                this.imageName = "jl3_probes_pressure";
                this.rbIndicatorName = (blueIndicator) ? context.getResources().getString(R.string.suction_label):context.getResources().getString(R.string.liquid_label);
                break;
            default:
                this.rbIndicatorName ="'";
        }
    }


    /**
     * Return tool code
     */
    public String getCode() {
        return getToolCode(serialNumber);
    }

    private String getToolCode(String serial_number){
        // 4 digits with an optional character at the end
        Pattern MY_PATTERN = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
        Matcher m = MY_PATTERN.matcher(serial_number);

        if(m.find()){
            return m.group(1);
        }else{
            int ab = Math.max(serial_number.length() - 4,0);
            return serial_number.substring(ab);
        }
    }

    /**
     * Create CSV from the given constructor data
     */
    public void createCSV(){

        try {

            //Get full content of csv
            String content = processedContent();

            //----- Writing to csv -----
            File folder = new File(this.context.getFilesDir(), READINGS_FOLDER);
            // The result of mkdir is ignored; the call does nothing when the folder already
            // exists.
            folder.mkdir();
            File csv = new File(folder+"/"+rawFilename);

            if(!csv.exists()){
                csv.createNewFile();
            }

            Log.d("csvpath", csv.getAbsoluteFile().toString());
            // FileWriter opens without append, so each call replaces the previous file contents.
            FileWriter fw = new FileWriter(csv.getAbsoluteFile());

            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(content);//Writting the content of the CSV into the FILE
            bw.close();

        } catch (IOException e) {
            // Failures are only printed, and the caller gets no signal that nothing was written.
            e.printStackTrace();
        }

    }

    /**
     * Transform the content of loaded file into a formatted CSV data
     * @return String of content to write on a CSV file
     */
    private String processedContent(){
        StringBuilder result = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        Date date = null;
        int interval = 0;

        // Stops before the last element, so the final row of content is never written.
        for(int i=0; i<content.size()-1; i++) {

            if(i == 0){//date row

                String[] arrData = content.get(i);//0:date - 2:interval - 3:duration - 5:serial number - 6:r_b_indicator - 7:refrigerant type
                //add header
                try {
                    // Input uses a two-digit year with a 24-hour clock, and the output reformats
                    // it to a 12-hour clock with an AM/PM marker.
                    date = new SimpleDateFormat("yy/MM/dd HH:mm:ss").parse(arrData[0]);

                    String startDate = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(date);

                    //TITLES
                    String[] extraData = startDate.split(" ");
                    result.append(context.getString(R.string.csv_start_date)).append(",").append(extraData[0]).append(",,").append(context.getString(R.string.csv_tool_id)).append(",").append(getToolCode(arrData[5])).append("\n");
                    result.append(context.getString(R.string.csv_start_time)).append(",").append(extraData[1]).append(" ").append(extraData[2]).append("\n");
                    interval = Integer.valueOf(arrData[2]);

                    // The first reading is taken at the start time, so the end time is one
                    // interval short of the full duration: duration 60 with interval 5 gives an
                    // end 55 minutes after the start.
                    int duration = Integer.valueOf(arrData[3]) - interval;
                    //Calculate end date/time
                    Date dateB = addMinutesToDate(date, duration);

                    result.append(context.getString(R.string.csv_end_date)).append(",").append(formatDate(dateB)).append(",,").append(context.getString(R.string.csv_r_b_indicator)).append(",").append(getRBIndicator(arrData[6])).append("\n");

                    result.append(context.getString(R.string.csv_end_time)).append(",").append(formatTime(dateB));

                    // Only the pressure tool adds a refrigerant column, using arrData[7] as an
                    // index into the refrigerant type list.
                    if(this.productCode.equals("BG")){
                        int rTypeId = Integer.valueOf(arrData[7]);
                        String[] refrigerantList = MeasurementCalculations.getRefrigerantTypes();
                        result.append(",,").append(context.getString(R.string.csv_rf_type)).append(",").append(refrigerantList[rTypeId]);
                        result.append("\n");
                    }else{
                        result.append("\n");
                    }

                    result.append(context.getString(R.string.csv_duration)).append(",").append(convertMinutesToDaysHoursMinutes(duration)).append("\n");

                    interval = Integer.valueOf(arrData[2]);

                    result.append(context.getString(R.string.csv_interval)).append(",").append(interval).append(context.getString(R.string.csv_interval_unit)).append("\n");
                    result.append("\n");

                    result.append(Util.implode(addHeaders(arrData[6]), ","));

                    //insert a newline to separate the header from the data
                    result.append("\n");
                } catch (ParseException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

            }else{
                // Row 1 keeps the start time and each later row advances by one interval, so with
                // interval 5 the rows read start, +5, +10 minutes and so on.
                if(i != 1){//skip first data set as it is what generates the date

                    date = addMinutesToDate(date, interval);

                }
                // formatLineValues converts the row array in place, so the stored content is
                // changed too.
                sb.append(formatTime(date)).append(",").append(formatLineValues(content.get(i)));


                result.append(sb.toString());
                // Clears the builder so it can be reused for the next row.
                sb.setLength(0);
            }

        }

        return result.toString();
    }

    public String getRBIndicator(String str){
        // Parsed as hexadecimal; text that is not hex throws NumberFormatException.
        int a = Integer.valueOf(str, 16);
        switch(a){
            case 0:
                return "Red";
            case 1:
                return "Blue";
            default:
                return "";
        }
    }

    /**
     * Add some minutes to a given date
     * @param date
     * @param minutes
     * @return
     */
    public Date addMinutesToDate(Date date, int minutes){
        // Reuses the shared cal field, so each call replaces the Calendar the previous call left
        // there.
        cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * Convert a date into a human readable date by a given format
     * @param date
     * @return String on a readable format
     */
    public String formatDate(Date date){
        return new SimpleDateFormat("MM/dd/yyyy").format(date.getTime());
    }

    /**
     * Convert a date into a human readable time by a given format
     * @param date
     * @return String on a readable format
     */
    public String formatTime(Date date){
        // Uses a 12-hour clock with an AM/PM marker, matching the start-time header.
        return new SimpleDateFormat("hh:mm:ss a").format(date.getTime());
    }

    Calendar cal;

    public String convertMinutesToDaysHoursMinutes(int minutes) {

        // The int division already truncates; for example 1505 minutes gives 1 day, leaving 65,
        // which gives 1 hour and 5 minutes.
        int days = (int)Math.floor(minutes/1440);
        minutes = minutes%1440;
        int hours = (int)Math.floor(minutes/60);
        minutes = (int)Math.floor(minutes%60);

        // Zero parts are omitted, exactly 1 uses the singular resource and more than 1 the plural
        // one; an input of 0 yields an empty string.
        return ((days>0 ? days+""+(days>1 ? this.context.getString(R.string.csv_data_logging_days) : this.context.getString(R.string.data_logging_day)) : "")+""+(hours>0 ? hours + (hours>1 ? this.context.getString(R.string.csv_data_logging_hours) : this.context.getString(R.string.data_logging_hour)) : "")+""+(minutes>0 ? minutes + (minutes>1 ? this.context.getString(R.string.csv_data_logging_minutes) : this.context.getString(R.string.data_logging_minute)) : "")).trim();
    }

    private String[] addHeaders(String rts){
        String[] headers;

        // Requires calculations to be set first; unit choices are looked up by the keys
        // "temperature", "capacity" and "pressure".
        String tempUnitLabel = calculations.userUnits.get("temperature");
        String tempLabel = calculations.getUnitLabel(tempUnitLabel);

        switch (this.productCode) {
            case "BH"://Psychrometer
                headers = new String[6];
                String capUnitLabel = calculations.userUnits.get("capacity");
                String capLabel = calculations.getUnitLabel(capUnitLabel);
                headers[0] = this.context.getString(R.string.csv_time);

                headers[1] = this.context.getString(R.string.data_logging_dry_bulb)+"("+tempLabel+")";
                headers[2] = this.context.getString(R.string.data_logging_relative_humidity)+"%";
                headers[3] = this.context.getString(R.string.data_logging_wet_bulb)+"("+tempLabel+")";
                headers[4] = this.context.getString(R.string.data_logging_dew_point)+"("+tempLabel+")";
                headers[5] = this.context.getString(R.string.data_logging_enthalpy)+"("+capLabel+")";

                break;
            case "BF"://Clam Thermometer
               headers = new String[2];

                headers[0] = this.context.getString(R.string.csv_time);
                headers[1] = this.context.getString(R.string.lbl_temperature)+"("+tempLabel+")";
                break;
            case "BG"://Pressure
                headers = new String[3];
                String pressLabel = "";
                String presUnitLabel = calculations.userUnits.get("pressure");
                pressLabel = calculations.getUnitLabel(presUnitLabel);
                String saturationLabel;

                // Here the indicator is parsed as decimal: 1 selects the vapor saturation label
                // and every other value selects the liquid one.
                if(Integer.valueOf(rts) == 1){//Vapour saturation temp
                    saturationLabel = this.context.getString(R.string.lbl_vapor_saturation)+"("+tempLabel+")";
                }else{//Liquid saturation temp
                    saturationLabel = this.context.getString(R.string.lbl_liquid_saturation)+"("+tempLabel+")";
                }

                headers[0] = this.context.getString(R.string.csv_time);
                headers[1] = this.context.getString(R.string.lbl_pressure)+"("+pressLabel+")";
                headers[2] = saturationLabel;
                break;
            default:
                // Unknown product codes get no header row.
                headers = null;
                break;
        }
        return headers;
    }

    /**
     * Converts each column in place by product code and ends the line with a newline; rows for
     * other codes pass through unchanged apart from the comma joining.
     */
    private String formatLineValues(String[] array){
        switch (this.productCode) {
            case "BF": //Temperature tool
                //Temperature
                array[0] = calculations.convertUnitsValueDataLogging("temp", array[0]);
                break;
            case "BG": //Pressure tool
                //Pressure
                array[0] = calculations.convertUnitsValueDataLogging("pres", array[0]);
                //Temperature
                array[1] = calculations.convertUnitsValueDataLogging("temp", array[1]);
                break;
            case "BH":
                //Dry bulb temp
                array[0] = calculations.convertUnitsValueDataLogging("temp", array[0]);
                //Humidity
                array[1] += "%";
                //Wet Bulb temp
                array[2] = calculations.convertUnitsValueDataLogging("temp", array[2]);
                //Dew point
                array[3] = calculations.convertUnitsValueDataLogging("temp", array[3]);
                //Enthalpy
                array[4] = calculations.convertUnitsValueDataLogging("enth", array[4]);
                break;
        }

        return Util.implode(array, ",")+"\n";
    }

    public int getColor() {
        return color;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getRawFilename() {
        return rawFilename;
    }

    public String getRbIndicatorName() {
        return rbIndicatorName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Must be called before createCSV, because addHeaders and formatLineValues dereference
     * calculations.
     */
    public void setCalculations(MeasurementCalculations calculations) {
        this.calculations = calculations;
    }
}
