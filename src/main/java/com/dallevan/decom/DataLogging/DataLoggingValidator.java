/*
 * Checks a DataLogging setup and returns the names of every failing rule, so several can appear
 * together and an empty list means it passed. The start time must parse and lie at least 119
 * seconds ahead, duration and interval must be positive, and the interval divided by 60 must not
 * exceed the duration.
 */
package com.dallevan.decom.DataLogging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataLoggingValidator {
    private String LOG_TAG = "DataLoggingValidator Class";

    public List<String> validateData(DataLogging dl){
        List<String> failedParams = new ArrayList<String>();

        // Validating Start time
        if (!isValidStartTime(dl)) {
            failedParams.add("startTime");
        }
        // Validating Duration
        if ( dl.getDuration() <= 0){
            failedParams.add("duration");
        }
        // Validating Interval
        if ( dl.getInterval() <= 0){
            failedParams.add("interval");
        }
        // Validating Interval is more than duration
        if ( dl.getInterval() > 0 ){
            // Integer division: interval 300 with duration 4 fails (5 > 4), but 299 gives 4 and
            // passes.
            if((dl.getInterval()/60) > dl.getDuration()){
                failedParams.add("interval-duration");
            }
        }

        return failedParams;
    }

    private boolean isValidStartTime(DataLogging dataLogging){

        // Parses in the default time zone; a start time in any other format fails to parse and
        // counts as invalid.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Date cDate = new Date();
        long currentTimeMillSec = cDate.getTime();
        long startTimeMillSec = 0;
        try {
            Date sDate = sdf.parse(dataLogging.getStartTime());
            startTimeMillSec = sDate.getTime();

            // Is Start time at least 119 seconds from now
            if ((startTimeMillSec - currentTimeMillSec) >= 119000) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

}
