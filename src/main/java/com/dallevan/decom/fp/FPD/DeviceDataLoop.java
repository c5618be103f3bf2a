/*
 * Reads a connected device's data as a sweep of GetDeviceData requests with rising index, starting
 * at 0, until updateData reports the last response. Each reply sets the next request and then
 * calls dataLoop.commandFinished, so one index is fetched per turn in the DataLoop rotation and
 * the sweeps of different devices interleave.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.CMD.GetDeviceData;

public class DeviceDataLoop extends DeviceLoop {
    protected static final int MAX_ERRORS = 5;

    protected int numErrors;

    protected final DongleCallback getDeviceDataCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            GetDeviceData.Response deviceDataResponse = (GetDeviceData.Response)response;
            boolean isLastResponse;
            try {
                isLastResponse = device.updateData(deviceDataResponse);
            }
            catch (InvalidResponseException ire) {
                // An invalid reply repeats the same index, taken from the command attached to the
                // response, while a dongle failure restarts the sweep at 0; both count toward
                // MAX_ERRORS, and a valid reply resets the count.
                if (++numErrors >= MAX_ERRORS)
                    dataLoop.fatalError();
                GetDeviceData.Response getDeviceDataResponse = (GetDeviceData.Response)response;
                GetDeviceData getDeviceData = (GetDeviceData)getDeviceDataResponse.getCommand();
                setNextCommand(new GetDeviceData(device.getTimeChannel(), getDeviceData.getIndex()), getDeviceDataCallback);
                dataLoop.commandFinished();
                return;
            }
            numErrors = 0;
            // Example: if the device's last response comes at index 2, requests go 0, 1, 2, then
            // deviceDataUpdated is reported and the next sweep starts again at 0.
            if (isLastResponse) {
                setNextCommand(new GetDeviceData(device.getTimeChannel(), 0), getDeviceDataCallback);
                dataLoop.deviceDataUpdated(device);
                dataLoop.commandFinished();
            } else {
                GetDeviceData.Response getDeviceDataResponse = (GetDeviceData.Response)response;
                GetDeviceData getDeviceData = (GetDeviceData)getDeviceDataResponse.getCommand();
                setNextCommand(new GetDeviceData(device.getTimeChannel(), getDeviceData.getIndex() + 1), getDeviceDataCallback);
                dataLoop.commandFinished();
            }
        }

        @Override
        public void failure(Command command) {
            if (++numErrors >= MAX_ERRORS)
                dataLoop.fatalError();
            setNextCommand(new GetDeviceData(device.getTimeChannel(), 0), getDeviceDataCallback);
            dataLoop.commandFinished();
        }
    };

    public DeviceDataLoop(Device d, DataLoop dl) {
        super(d, dl);
        numErrors = 0;
        setNextCommand(new GetDeviceData(d.getTimeChannel(), 0), getDeviceDataCallback);
    }
}
