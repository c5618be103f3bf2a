/*
 * Represents one data-logging file and turns its logged rows into a CSV report. Objects come from
 * two paths. loadDLFiles reads a folder and builds one object per file name, and setDefaultValues
 * then picks a display name, color and image from the product code and the red/blue flag. The
 * content constructor keeps parsed rows, and createCSV writes them under the app's files directory
 * through processedContent, which turns the first row into header lines and each later row into a
 * timed, unit-converted data line. setCalculations must be called before createCSV, because
 * addHeaders and formatLineValues read calculations. Product codes "BF", "BH" and "BG" choose the
 * naming, column headers and conversions.
 */
package com.dallevan.decom.DataLogging.CSVList;

import android.content.Context;
import android.util.Log;

import com.dallevan.decom.FPD.MeasurementCalculations;
import com.dallevan.decom.R;
import com.dallevan.decom.util.Util;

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
     * Name of the subfolder under context.getFilesDir() where createCSV writes its files.
     */
    public static final String READINGS_FOLDER = "csvReadings";
    private int color;
    private String productCode;
    private String serialNumber;
    /**
     * Holds "Red" or "Blue" from getRBIndicator, or "" when the hex value is neither 0 nor 1; the
     * file-name constructor sets "Blue" when it gets null.
     */
    private String r_b_indicator;
    private String name;
    private String rawFilename;
    private String imageName;

    /**
     * Logged rows: the first row is session metadata and each later row is one reading. Only the
     * content constructor sets it.
     */
    private List<String[]> content;

    private boolean isSelected;

    private String LOG_TAG = this.getClass().getName();

    private MeasurementCalculations calculations;

    /**
     * Shared by every addMinutesToDate call, which replaces it each time.
     */
    Calendar cal;

    /**
     * Holds the listing from the last loadDLFiles call.
     */
    File[] files;
    private Context context;

    public DLFile() {}

    /**
     * Used by loadDLFiles. rbIndicator is a hex string, so "01" gives "Blue" and "00" gives "Red".
     * context must be set before setDefaultValues runs, because it reads string resources.
     */
    private DLFile(Context context, String serialNumber, String productCode, String rbIndicator, String rawFilename) {
        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.rawFilename = rawFilename;
        this.r_b_indicator = rbIndicator != null ? getRBIndicator(rbIndicator) : "Blue";
        this.context = context;

        setDefaultValues();
    }

    /**
     * Does not call setDefaultValues, so name, imageName and r_b_indicator stay null and color
     * stays 0 on objects built this way.
     */
    public DLFile(Context context, String serialNumber, String productCode, List<String[]> content, String rawFilename) {
        this.productCode = productCode;
        this.serialNumber = serialNumber;
        this.rawFilename = rawFilename;
        this.content = content;
        this.context = context;
    }

    public void setCalculations(MeasurementCalculations calculations) {
        this.calculations = calculations;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getRawFilename() {
        return rawFilename;
    }

    public String getImageName() {
        return imageName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns null, not an empty list, when the folder is missing or empty. Each name is cut by 4
     * characters and split on "_", so "12345678_BG_01.csv" gives serial "12345678", code "BG" and
     * indicator "01" ("Blue"). A name with fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    public List<DLFile> loadDLFiles(Context context, String path) {
        files = new File(path).listFiles();
        List<DLFile> dlFilesArray = new ArrayList<>();

        if (files ==null || files.length == 0) {
            return null;
        }

        for (int i = 0; i < files.length; i ++) {

            // File names look like serial_productCode_rbIndicator plus a 4-char extension
            String filename = files[i].getName().substring(
                    0,
                    files[i].getName().length() - 4
            );

            // Only the first three parts are used; any later parts are ignored.
            String[] chunks = filename.split("_");
            String r_b_indicator = chunks[2];

            dlFilesArray.add(new DLFile(context, chunks[0], chunks[1], r_b_indicator, files[i].getName()));
        }

        return dlFilesArray;
    }

    /**
     * Deletes every entry in the folder and ignores each delete result. Returns null when there is
     * nothing to delete, and an empty list otherwise.
     */
    public static List<DLFile> removeAllDLFiles(String path) {
        File[] files = new File(path).listFiles();

        List<DLFile> dlFilesArray = new ArrayList<>();

        if (files == null || files.length ==0) {
            return null;
        }

        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }

        return dlFilesArray;
    }

    /**
     * Any r_b_indicator other than "Blue", including "", takes the red color and the non-blue
     * labels. For product codes outside the three cases, name stays "Tool" and imageName is left
     * as it was.
     */
    public String setDefaultValues() {
        name = "Tool";
        color = r_b_indicator.equals("Blue") ? R.color.popup_blue_sik_tool_name : R.color.live_measurements_red_cell;

        boolean isBlue = r_b_indicator.equals("Blue");

        switch (productCode) {
            case "BF":
                name = context.getString(R.string.tool_title_pipe_clamp) + " " + (
                        isBlue ? context.getString(R.string.tool_manager_suction_label) : context.getString(R.string.tool_manager_liquid_label)
                );

                imageName = "jl3_probes_pipe_clamp";
                break;
            case "BH":
                name = context.getString(R.string.tool_title_psych) + " " + (
                        isBlue ? context.getString(R.string.tool_manager_supply_label) : context.getString(R.string.tool_manager_return_label)
                );

                imageName = "jl3_probes_psych";
                break;
            case "BG":
                name = context.getString(R.string.tool_title_pressure) + " " + (
                        isBlue ? context.getString(R.string.suction_title) : context.getString(R.string.liquid_title)
                );

                imageName = "jl3_probes_pressure";
                break;
        }

        return name;
    }

    public String getCode() {
        return getToolCode(serialNumber);
    }

    private String getToolCode(String serialNumber) {
        // The greedy [0-9]+ leaves exactly four digits for the group, so "123456789A" gives
        // "6789". Without a match, the fallback takes the last four characters, or the whole
        // string when it is shorter.
        Pattern r = Pattern.compile("[0-9]+([0-9]{4})[a-zA-Z]?");
        Matcher m = r.matcher(serialNumber);

        if (m.find( )) {
            return m.group(1);
        } else {
            return serialNumber.substring(Math.max(serialNumber.length() - 4, 0));
        }
    }

    /**
     * Rewrites the whole file on each call. mkdir and createNewFile results are ignored, and an
     * IOException is only printed, so callers are never told of a failure.
     */
    public void createCSV() {
        try {
            String content = processedContent();

            File dirDR = new File(context.getFilesDir(), READINGS_FOLDER);
            dirDR.mkdir();

            File csv = new File(dirDR + "/" + rawFilename);
            if (!csv.exists()) {
                csv.createNewFile();
            }

            Log.d("csvpath", csv.getAbsoluteFile().toString());

            FileWriter fileWriter = new FileWriter(csv.getAbsoluteFile());
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * First-row fields used: [0] start time "yy/MM/dd HH:mm:ss", [2] interval in minutes, [3]
     * duration in minutes, [5] serial for the tool ID, [6] hex R/B flag, and [7] refrigerant index
     * for BG. The loop bound stops one short, so the last row of content is never written.
     */
    private String processedContent() {
        StringBuilder toolLine = new StringBuilder();
        StringBuilder otherLinesBuilder = new StringBuilder();

        Date startDate = null;

        int interval = 0;
        for (int i = 0; i < content.size() - 1; i++) {
            if (i == 0) {
                // The first line holds the session metadata used for the CSV header
                String[] firstLine = content.get(i);
                // On a ParseException the error is only logged, and interval stays 0 for the
                // following rows.
                try {

                    SimpleDateFormat formatter1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
                    startDate = formatter1.parse(firstLine[0]);
                    formatter1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                    String formatedDate = formatter1.format(startDate);

                    // Splitting on spaces gives date, time and AM/PM, so the start time is written
                    // as index 1 plus index 2.
                    String[] splittedDT = formatedDate.split(" ");

                    toolLine.append(context.getString(R.string.csv_start_date)).append(",").append(splittedDT[0]).append(",").append(",").append(context.getString(R.string.csv_tool_id)).append(",").append(getToolCode(firstLine[5])).append("\n");
                    toolLine.append(context.getString(R.string.csv_start_time)).append(",").append(splittedDT[1]).append(" ").append(splittedDT[2]).append("\n");

                    int duration = Integer.valueOf(firstLine[3]);

                    // The end time is the start plus the duration; for example, a duration of 90
                    // puts it 1 h 30 min after the start.
                    Date endDate = addMinutesToDate(startDate, duration);

                    toolLine.append(context.getString(R.string.csv_end_date)).append(",").append(formatDate(endDate)).append(",").append(",").append(context.getString(R.string.csv_r_b_indicator)).append(",").append(getRBIndicator(firstLine[6])).append("\n");
                    toolLine.append(context.getString(R.string.csv_end_time)).append(",").append(formatTime(endDate));

                    if (productCode.equals("BG")) {
                        int rawNoFromUnit = Integer.valueOf(firstLine[7]);

                        String[] myKeys = MeasurementCalculations.getRefrigerantTypes();
                        // The unit's raw number indexes the refrigerant list directly, so it must
                        // fall inside that array.
                        String type = myKeys[rawNoFromUnit];

                        toolLine.append(",,").append(context.getString(R.string.csv_rf_type)).append(",").append(type).append("\n");
                    } else {
                        toolLine.append("\n");
                    }

                    toolLine.append(context.getString(R.string.csv_duration)).append(",").append(convertMinutesToDaysHoursMinutes(duration)).append("\n");

                    interval = Integer.valueOf(firstLine[2]);
                    // The blank line after the interval separates the metadata block from the
                    // column header row.
                    toolLine.append(context.getString(R.string.csv_interval)).append(",").append(interval).append(context.getString(R.string.csv_interval_unit)).append("\n\n");


                    toolLine.append(Util.implode(addHeaders(firstLine[6]), ",")).append("\n");

                } catch (ParseException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

            } else {
                // startDate moves forward on every row, so with an interval of 5 the readings are
                // stamped start+5, start+10 and so on; the first reading is one interval after the
                // start.
                startDate = addMinutesToDate(startDate, interval);
                String formatter = formatTime(startDate);

                otherLinesBuilder.append(formatter).append(",");

                otherLinesBuilder.append(formatLineValues(content.get(i)));

                toolLine.append(otherLinesBuilder.toString());

                otherLinesBuilder.setLength(0);
            }
        }

        return toolLine.toString();
    }

    /**
     * Parses the string as base 16; a non-hex string throws NumberFormatException.
     */
    public String getRBIndicator(String rawString) {
        int intFromHex = Integer.valueOf(rawString,16);

        switch (intFromHex) {
            case 0:
                return "Red";
            case 1:
                return "Blue";
        }

        return "";
    }

    /**
     * Works on a copy held in the shared cal field; the Date passed in is not changed.
     */
    public Date addMinutesToDate(Date timeToAdd,int minutes) {
        cal = Calendar.getInstance();
        cal.setTime(timeToAdd);
        cal.add(Calendar.MINUTE,minutes);

        return cal.getTime();
    }

    /**
     * Used for end dates; the copy through millis gives the same instant.
     */
    public String formatDate(Date time){
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");

        long millis = time.getTime();

        Date date = new Date(millis);
        return formatter.format(date);
    }

    public String formatTime (Date time){
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss a");

        long millis = time.getTime();

        Date date = new Date(millis);
        return formatter.format(date);
    }

    /**
     * Integer division already floors each part. For example, 1505 gives 1505/1440 = 1 day, 65/60
     * = 1 hour and 65%60 = 5 minutes, and each nonzero part is followed by its singular or plural
     * label. Zero gives "".
     */
    public String convertMinutesToDaysHoursMinutes(int time) {
        int day = (int) Math.floor(time / 1440);
        int hour = (int) Math.floor((time % 1440) / 60);
        int minute = (int) Math.floor((time % 1440) % 60);

        String days = day > 0 ? day + (day > 1 ? context.getString(R.string.csv_data_logging_days) : context.getString(R.string.data_logging_day)) : "";
        String hours = hour > 0 ? hour + (hour > 1 ? context.getString(R.string.csv_data_logging_hours) : context.getString(R.string.data_logging_hour)) : "";
        String minutes = minute > 0 ? minute + (minute > 1 ? context.getString(R.string.csv_data_logging_minutes) : context.getString(R.string.data_logging_minute)) : "";

        return (days + hours + minutes).trim();

    }

    /**
     * Unlike getRBIndicator, this parses the flag as decimal; "01" and "1" both give 1 (vapor),
     * and any other number gives liquid. Returns null for other product codes.
     */
    private String[] addHeaders(String rbIndicator) {

        // unitLabel is shared by all temperature-based columns of every product.
        String tempUnits = calculations.userUnits.get("temperature");
        String unitLabel = calculations.getUnitLabel(tempUnits);
        String[] temp;

        switch (productCode) {
            case "BG":
                String pressureUnits = calculations.userUnits.get("pressure");
                String pressureLabel = calculations.getUnitLabel(pressureUnits);

                int rb_int = Integer.valueOf(rbIndicator);

                String saturationLabel = rb_int == 1 ? context.getString(R.string.lbl_vapor_saturation) + "(" + unitLabel + ")" : context.getString(R.string.lbl_liquid_saturation) + "(" + unitLabel + ")";

                temp = new String[]{
                        context.getString(R.string.csv_time),
                        context.getString(R.string.lbl_pressure) + "(" + pressureLabel + ")",
                        saturationLabel
                };

                return temp;

            case "BH":
                String capacityUnits = calculations.userUnits.get("capacity");
                String capacityLabel = calculations.getUnitLabel(capacityUnits);

                temp = new String[]{
                        context.getString(R.string.csv_time),
                        context.getString(R.string.data_logging_dry_bulb) + "(" + unitLabel + ")",
                        context.getString(R.string.data_logging_relative_humidity) + "%",
                        context.getString(R.string.data_logging_wet_bulb) + "(" + unitLabel + ")",
                        context.getString(R.string.data_logging_dew_point) + "(" + unitLabel + ")",
                        context.getString(R.string.data_logging_enthalpy) + "(" + capacityLabel + ")",
                };

                return temp;

            case "BF":
                temp = new String[]{
                        context.getString(R.string.csv_time),
                        context.getString(R.string.lbl_temperature) + "(" + unitLabel + ")"
                };

                return temp;
        }

        return null;
    }

    /**
     * Changes the row array in place. BF converts one column, BG converts two, and BH converts
     * four and adds "%" to humidity. Other columns and other product codes pass through unchanged.
     */
    private String formatLineValues(String[] lineArray) {
        switch (productCode) {
            case "BG":
                lineArray[0] = calculations.convertUnitsValueDataLogging("pres", lineArray[0]);
                lineArray[1] = calculations.convertUnitsValueDataLogging("temp", lineArray[1]);
                break;
            case "BF":
                lineArray[0] = calculations.convertUnitsValueDataLogging("temp", lineArray[0]);
                break;
            case "BH":
                lineArray[0] = calculations.convertUnitsValueDataLogging("temp", lineArray[0]);
                lineArray[1] = lineArray[1] + "%";
                lineArray[2] = calculations.convertUnitsValueDataLogging("temp", lineArray[2]);
                lineArray[3] = calculations.convertUnitsValueDataLogging("temp", lineArray[3]);
                lineArray[4] = calculations.convertUnitsValueDataLogging("enth", lineArray[4]);
                break;
        }

        // Each data line ends with its own newline, so processedContent can append lines back to
        // back.
        return Util.implode(lineArray, ",") + "\n";
    }
}
