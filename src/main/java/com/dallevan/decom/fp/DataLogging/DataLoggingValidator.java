package com.dallevan.decom.fp.DataLogging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each check returns a list of error keys. An empty list means the input passed.
 */
public class DataLoggingValidator {
    private String LOG_TAG = "DataLoggingValidator Class";


    public DataLoggingValidator() {
    }

    /**
     * verify if required fields are Valid, If not, build error.
     * @param dataLogging
     * @return
     */
    public List<String> validateData(DataLogging dataLogging) {
        // Several keys can be returned at once. For example, a zero interval yields "interval"
        // alongside any "duration" error.
        List<String> errors = new ArrayList<String>();

        //Verify if Duration Field has been selected
        if (dataLogging.getDuration() <= 0) {
            errors.add("duration");
        }

        //Verify if Interval Field has been selected
        if (dataLogging.getInterval() <= 0) {
            errors.add("interval");
        }

        //Interval Logic Validation
        if (dataLogging.getInterval() > 0 && dataLogging.getInterval() / 60 > dataLogging.getDuration()) {
            // The interval in seconds is divided by 60 with integer division and compared with the
            // duration in minutes. Example: a 3600 s interval gives 60, so any duration under 60
            // minutes is rejected.
            errors.add("interval-duration");
        }

        return errors;
    }

    /**
     * Verifies if STARTTIME field was filled in
     * @param dataLogging
     * @return
     */
    public List<String> validateDataStartTime(DataLogging dataLogging) {
        List<String> errors = new ArrayList<String>();

        //Verify if StartTime Field has been selected
        if (!isValidStartTime(dataLogging)) {
            errors.add("startTime");
        }

        return errors;
    }

    /**
     * Check if StartTime Field has been selected
     * @param dataLogging
     * @return
     */
    private boolean isValidStartTime(DataLogging dataLogging) {

        boolean validStartTime = false;

        //Parse Start Time in milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        // Compared against the device clock at call time, so the same start time can pass now and
        // fail later.
        Date currentDate = new Date();

        long currentTime = currentDate.getTime();
        //Start time must be at least 119 seconds ahead of now
        long time2Minutes = (60000 * 2) - 1000;

        if (dataLogging.getStartTime() == null)
            return validStartTime;

        try {
            // The start time must be a "yyMMddHHmmss" string. An unparseable value leaves the
            // result false. SimpleDateFormat is lenient by default, so out-of-range fields roll
            // over instead of failing.
            Date datePicked = sdf.parse(dataLogging.getStartTime());
            long picketTime = datePicked.getTime();
            long timeDiff = (picketTime - currentTime);

            // A difference of exactly 119000 ms still passes.
            if (timeDiff >= time2Minutes)
                validStartTime = true;



        } catch (ParseException e) {
        }

        return validStartTime;
    }
}
