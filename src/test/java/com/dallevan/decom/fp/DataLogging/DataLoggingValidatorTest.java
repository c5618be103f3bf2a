package com.dallevan.decom.fp.DataLogging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The rules a new session's setup passes before the tools are set up. */
@RunWith(RobolectricTestRunner.class)
public class DataLoggingValidatorTest {

    private static List<String> errors(String days, String hours, String minutes, String intervalMinutes) {
        DataLogging session = new DataLogging();
        session.setDuration(DataLogging.getDurationInMinutes(days, hours, minutes));
        session.setInterval(DataLogging.getIntervalInSeconds(intervalMinutes));
        return session.validateDataLoggingInitialSetUp();
    }

    /** The start-time errors of a session starting at the given time (yyMMddHHmmss). */
    private static List<String> startTimeErrors(String startTime) {
        DataLogging session = new DataLogging() {
            @Override
            public String getStartTime() {
                return startTime;
            }
        };
        return session.validateDataLoggingStartTime();
    }

    private static String fromNow(int seconds) {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void durationIntervalAndStartTime() {
        assertEquals(List.of(), errors("1", "2", "30", "5"));
        assertEquals(List.of("duration", "interval-duration"), errors("0", "0", "0", "5"));
        assertEquals(List.of("duration", "interval"), errors("0", "0", "0", "0"));
        // a 60-minute interval needs at least an hour
        assertEquals(List.of("interval-duration"), errors("0", "0", "59", "60"));
        assertEquals(List.of(), errors("0", "1", "0", "60"));
        // from two days on the 1-minute interval is no longer offered
        assertArrayEquals(new String[] {"1", "5", "15", "30", "60"}, new DataLogging().getIntervalRange(2879));
        assertArrayEquals(new String[] {"5", "15", "30", "60"}, new DataLogging().getIntervalRange(2880));

        // the start must be two minutes ahead, give or take a second
        assertEquals(List.of(), startTimeErrors(fromNow(125)));
        assertEquals(List.of("startTime"), startTimeErrors(fromNow(100)));
        assertEquals(List.of("startTime"), startTimeErrors("not a time"));
    }
}
