/*
 * A numbered time slot with a status code; getTimeChannelArray builds the full set.
 */
package com.dallevan.decom.fp.FPD;

public class TimeChannel {

    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_SYNCED = 1;
    public static final int STATUS_RELINK = 2;
    public static final int STATUS_RESERVED = 10;

    protected int id;
    protected int status;

    protected TimeChannel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Creates 12 channels whose ids match their array index, 0 to 11; each status starts at 0,
     * STATUS_EMPTY.
     */
    public static TimeChannel[] getTimeChannelArray() {
        TimeChannel[] timeChannels = new TimeChannel[12];

        for (int i = 0; i < 12; i++) {
            timeChannels[i] = new TimeChannel(i);
        }

        return timeChannels;
    }
}
