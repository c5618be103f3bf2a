/*
 * Base for per-device loops: it holds the command and callback that a subclass sets for the
 * device's next turn, plus a disconnection timestamp set by DataLoop's channel check.
 * issueNextCommand issues the stored command. While the device is disconnected it skips the device
 * instead, and reports it through deviceDisconnected once more than DISCONNECT_TIMEOUT ms have
 * passed.
 */
package com.dallevan.decom.fp.FPD;

import java.util.Date;

public abstract class DeviceLoop {
    protected static final int DISCONNECT_TIMEOUT = 30000; // 30 seconds
    protected Device device;
    protected DataLoop dataLoop;
    private Command nextCommand = null;
    private DongleCallback nextCallback = null;
    protected Date disconnectionStarted = null;

    protected DeviceLoop(Device d, DataLoop dl) {
        device = d;
        dataLoop = dl;
    }

    public void setDisconnected(boolean disconnect) {
        // A null timestamp means connected; each call with true restarts the timeout from now.
        if (disconnect == false)
            disconnectionStarted = null;
        else
            disconnectionStarted = new Date();
    }

    protected DeviceLoop(Device d, DataLoop dl, Command c, DongleCallback cb) {
        device = d;
        dataLoop = dl;
        nextCommand = c;
        nextCallback = cb;
    }

    public void issueNextCommand(Dongle dongle) {
        if (isDisconnected()) {
            if ((new Date().getTime() - disconnectionStarted.getTime()) > DISCONNECT_TIMEOUT) {
                // Once the timeout has passed, the device is reported as disconnected.
                dataLoop.deviceDisconnected(device);
            }
            // Skipped turns still advance the rotation, since no callback will call
            // commandFinished for them.
            dataLoop.commandFinished();
            return;
        }
        if (nextCommand != null)
            dongle.issue(nextCommand, nextCallback);
    }

    public Device getDevice() {
        return device;
    }

    public boolean isDisconnected() {
        return disconnectionStarted != null;
    }

    protected void setNextCommand(Command c, DongleCallback cb) {
        nextCommand = c;
        nextCallback = cb;
    }
}
