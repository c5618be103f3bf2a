/*
 * Holds the settings of a data-logging session: start time, duration, interval and process value,
 * plus helpers that turn the user's text entries into numbers. setStartTime stores a normalised
 * form of an "hh:mm AM/PM" entry dated today. validateDataLoggingInitialSetUp passes this object
 * to DataLoggingValidator, which unboxes duration and interval, so both must be set first.
 * resetData returns every field to null.
 */
package com.dallevan.decom.DataLogging;

import android.util.Log;

import com.dallevan.decom.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataLogging {
    private Integer duration ;
    private Integer interval ;
    private String startTime;
    private String LOG_TAG = "DataLogging Class";
    private Integer DLProcess;

    /**
     * Fixed-size list from Arrays.asList: add or remove throws UnsupportedOperationException.
     */
    public List<String> toolWithDataLoggingCapability = Arrays.asList("BH","BG","BF");


    public String getStartTime() {

        return startTime;
    }

    /**
     * Stores the reformatted value, not the input; an unparsable entry stores null, which the
     * validator then reports as "startTime".
     */
    public void setStartTime(String startTime) {
        String dFormat = this.getFormattedStartTime(startTime);
        this.startTime = dFormat;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    /**
     * "5" appears in both lists returned by getIntervalRange.
     */
    public String getDefaultInterval() {
        return "5";
    }

    public Integer getDLProcess() {
        return DLProcess;
    }

    public void setDLProcess(Integer DLProcess) {
        this.DLProcess = DLProcess;
    }

    /** Combines today's date with a start time given as "hh:mm AM/PM" and returns it
     *  in the format produced by Util.getFormattedTime, or null if it cannot be parsed
     **/
    public String getFormattedStartTime(String sTime){
        // Uses the current date in the default time zone, so a time already past today still lands
        // on today, not tomorrow; "07:30 PM" becomes today at 19:30.
        Date cDate = Calendar.getInstance().getTime();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cDate);
        String st = today+" "+sTime;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
            Date sDate = sdf.parse(st);

            return Util.getFormattedTime(sDate);
        } catch (ParseException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * "1", "2", "30" gives 1440 + 120 + 30 = 1590; non-numeric text throws NumberFormatException
     * and no range is checked.
     */
    public static int getDurationInMinutes(String d,String h,String min){
        int days = Integer.valueOf(d);
        int hours = Integer.valueOf(h);
        int minutes = Integer.valueOf(min);
        int durationInMinutes = (days *24 *60)+(hours*60)+minutes;
        return durationInMinutes;
    }

    /**
     * "5" gives 300.
     */
    public static int getIntervalInSeconds(String s){
        int seconds = Integer.valueOf(s) *60;
        return seconds;
    }

    public String[]  getIntervalRange(int durationInMinutes){
        // 2880 minutes is two days; from then on the "1" option is dropped.
        if (durationInMinutes >= 2880) return new String[]{"5", "15", "30","60"}; // 2 or more days
        return new String[]{"1","5", "15", "30","60"};
    }

    public List<String> validateDataLoggingInitialSetUp() {
        List<String> failedParams;
        DataLoggingValidator validator = new DataLoggingValidator();
        failedParams = validator.validateData(this);
        return failedParams;
    }

    /**
     * After this, validateDataLoggingInitialSetUp throws NullPointerException when the validator
     * unboxes the null duration.
     */
    public void resetData(){
        startTime = null;
        duration  = null;
        interval  =  null;
        DLProcess = null;
    }
}
