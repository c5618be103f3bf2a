/*
 * A numbered channel with a status; getTimeChannelArray returns twelve fresh channels with ids 0
 * to 11, each starting at status 0, STATUS_EMPTY, the int default.
 */
package com.dallevan.decom.FPD;

public class TimeChannel {
    protected int id;
    protected int status;
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_SYNCED = 1;
    public static final int STATUS_RELINK = 2;
    public static final int STATUS_RESERVED = 10;

    protected TimeChannel(int id) {
        this.id = id;
    }

    public int getId() { return id; }
    public int getStatus() { return status; }

    public void setStatus(int status) {
        this.status = status;
    }

    public static TimeChannel[] getTimeChannelArray() {
        TimeChannel[] timeChannels = new TimeChannel[12];
        for (int i=0; i<12; i++) {
            timeChannels[i] = new TimeChannel(i);
        }
        return timeChannels;
    }
}
