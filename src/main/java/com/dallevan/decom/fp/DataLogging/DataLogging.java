/*
 * Holds a data-logging setup made of a formatted start time, a duration in minutes, an interval
 * and a process value. Static helpers turn user-entered strings into minutes or seconds, and
 * getIntervalRange offers interval choices that depend on the duration. Callers set the fields
 * first and then run the two validate methods, which pass this object to DataLoggingValidator and
 * return error keys. resetData clears every field for a new setup.
 */
package com.dallevan.decom.fp.DataLogging;

import android.util.Log;

import com.dallevan.decom.fp.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataLogging {
    /**
     * Log tag used when the start time cannot be parsed.
     */
    private String LOG_TAG = "DataLogging Class";

    private String startTime;
    private Integer duration;
    private Integer interval;
    private Integer DLProcess;

    //check which supply tool have Data Logging Capabilities
    public List<String> toolWithDataLoggingCapability = Arrays.asList("BH","BG","BF");


    /**
     * Set START TIME
     * @param time
     */
    public void setStartTime(String time){
        // Stores null when parsing fails, and the start-time validation then reports "startTime".
        startTime =getFormattedStartTime(time);
    }
    /**
     * Takes a 12-hour time such as "09:30 AM" and prefixes today's date in "yyyy-MM-dd" form. The
     * result, for example "2000-01-02 09:30 AM", is parsed with "yyyy-MM-dd hh:mm a" and
     * reformatted through Util.getFormattedTime. Any other input shape hits the ParseException
     * path and returns null.
     */
    public String getFormattedStartTime(String time){
        // prefix the given time with the current date
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String currentDate = format.format(date);
        String formattedDate = currentDate + " " + time;

        try {
            return Util.getFormattedTime(new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH).parse(formattedDate));
        } catch (ParseException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * DURATION Calculated in Minutes
     * @param days
     * @param hours
     * @param minutes
     * @return
     */
    public static int getDurationInMinutes(String days, String hours, String minutes){
        // Example: days "1", hours "2", minutes "30" gives 1440 + 120 + 30 = 1590. Non-numeric
        // text throws NumberFormatException.
        Integer durationInMin = (Integer.valueOf(days) * 24 * 60) + (Integer.valueOf(hours) * 60) + Integer.valueOf(minutes);
        return durationInMin;
    }

    /**
     * INTERVAL Calculated in Seconds
     * @param minutes
     * @return
     */
    public static int getIntervalInSeconds(String minutes){
        // Example: "5" becomes 300 seconds.
        Integer intervalInSec = (Integer.valueOf(minutes) * 60);
        return intervalInSec;
    }

    /**
     * Retrieve Available Intervals Range according to Duration
     * @param duration
     * @return
     */
    public String[] getIntervalRange(int duration){
        // Default Interval Range
        String[]  intervalRange= {"1","5", "15", "30", "60"};

        // 2880 minutes is two days; at that length or longer, the "1" option is dropped. For
        // example, 1590 keeps it and 2880 does not.
        if(duration >= 2880)
            intervalRange= new String[]{"5", "15", "30", "60"};

        return intervalRange;
    }

    /**
     * Verify Each Required Field was assigned.
     * @return
     */
    public List<String> validateDataLoggingInitialSetUp(){
        DataLoggingValidator dlValidator = new DataLoggingValidator();
        // Duration and interval must both be set first, because the validator unboxes them to int.
        // For example, a 300-second interval with a 4-minute duration gives 300 / 60 = 5 > 4,
        // which adds "interval-duration".
        List<String> errors = dlValidator.validateData(this);

        return errors;
    }
    public List<String> validateDataLoggingStartTime(){
        DataLoggingValidator dlValidator = new DataLoggingValidator();
        // Returns "startTime" when the start time is null, cannot be parsed, or is less than 119
        // seconds ahead of now.
        List<String> errors = dlValidator.validateDataStartTime(this);

        return errors;
    }

    public Integer getDLProcess() {
        return DLProcess;
    }
    //getters
    public String getDefaultInterval(){
        return "5";
    }
    public Integer getDuration(){
        return duration;
    }

    public Integer getInterval() {
        return interval;
    }
    public String getStartTime(){
        return startTime;
    }

    /**
     * Set all variables to null Values
     */
    public void resetData(){
        // After a reset, the setup must be filled again before validateDataLoggingInitialSetUp,
        // which cannot unbox null values.
        this.startTime=null;
        this.duration=null;
        this.interval=null;
        this.DLProcess=null;
    }

    /**
     * @param DLProcess
     */
    public void setDLProcess(Integer DLProcess) {
        this.DLProcess = DLProcess;
    }

    public void setDuration(Integer duration){
        this.duration=duration;
    }
    public void setInterval(Integer interval){
        this.interval=interval;
    }




}
