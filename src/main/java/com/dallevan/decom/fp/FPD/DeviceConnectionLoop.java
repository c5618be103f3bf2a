/*
 * Polls a newly found device until its serial number can be read, alternating a battery request
 * and a serial-number request. Every callback sets the next request and then calls
 * dataLoop.commandFinished, so the loop issues one request per turn in the DataLoop rotation. A
 * valid serial-number reply calls dataLoop.deviceConnected, which replaces this loop with a
 * DeviceDataLoop.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.CMD.GetDeviceData;

public class DeviceConnectionLoop extends DeviceLoop {
    protected static final int MAX_ERRORS = 5;

    protected int numErrors;
    protected final GetDeviceData getDeviceBattery;
    protected final GetDeviceData getDeviceSerialNumber;

    protected final DongleCallback getDeviceBatteryCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            try {
                // An invalid battery reply is dropped, and the serial-number request follows
                // anyway.
                device.updateData(response);
            }
            catch (InvalidResponseException e) {
                // Ignore
            }
            setNextCommand(getDeviceSerialNumber, getDeviceSerialNumberCallback);
            dataLoop.commandFinished();
        }

        @Override
        public void failure(Command command) {
            setNextCommand(getDeviceBattery, getDeviceBatteryCallback);
            dataLoop.commandFinished();
        }
    };

    protected final DongleCallback getDeviceSerialNumberCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            try {
                device.updateData(response);
            }
            catch (InvalidResponseException e) {
                // Only invalid serial-number replies are counted; dongle failures send the loop
                // back to the battery request without counting.
                if (++numErrors >= MAX_ERRORS)
                    dataLoop.fatalError();
                setNextCommand(getDeviceSerialNumber, getDeviceSerialNumberCallback);
                dataLoop.commandFinished();
                return;
            }
            numErrors = 0;
            dataLoop.deviceConnected(device);
            setNextCommand(getDeviceBattery, getDeviceBatteryCallback);
            dataLoop.commandFinished();
        }

        @Override
        public void failure(Command command) {
            setNextCommand(getDeviceBattery, getDeviceBatteryCallback);
            dataLoop.commandFinished();
        }
    };

    public DeviceConnectionLoop(Device d, DataLoop dl) {
        super(d, dl);
        numErrors = 0;
        // Both requests are built once for this device's time channel and reused every round.
        getDeviceBattery = new GetDeviceData(d.getTimeChannel(), 2);
        getDeviceSerialNumber = new GetDeviceData(d.getTimeChannel(), 0);
        setNextCommand(getDeviceBattery, getDeviceBatteryCallback);
    }
}
