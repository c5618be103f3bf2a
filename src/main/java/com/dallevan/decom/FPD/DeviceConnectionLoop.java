/*
 * Brings a newly synced device to connected: it first queues a GetDeviceData request with index 2,
 * then one with index 0. Once an index-0 reply updates the device without error, DataLoop replaces
 * this loop with a DeviceDataLoop. Each callback only queues the next request and calls
 * commandFinished, so the request goes out on this loop's next turn. A dongle failure of either
 * request falls back to the index-2 request.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.CMD.GetDeviceData;

public class DeviceConnectionLoop extends DeviceLoop {

	protected final GetDeviceData getDeviceBattery;
	protected final GetDeviceData getDeviceSerialNumber;

	/**
	 * Counts only consecutive invalid index-0 replies; dongle failures and index-2 replies leave
	 * it unchanged.
	 */
	protected int numErrors = 0;
	protected static final int MAX_ERRORS = 5;

	protected final DongleCallback getDeviceBatteryCallback = new DongleCallback() {

		@Override
		public void success(Response response) {
			try {
				device.updateData(response);
			} catch (InvalidResponseException e) {
				// an invalid battery response is ignored
			}
			// An index-2 reply moves on to index 0 whether or not the device accepted it.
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
			} catch (InvalidResponseException e) {
				numErrors++;
				if (numErrors >= MAX_ERRORS) {
					dataLoop.fatalError();
				}
				setNextCommand(getDeviceSerialNumber, getDeviceSerialNumberCallback);
				dataLoop.commandFinished();
				return;
			}
			numErrors = 0;

			// This removes the loop from DataLoop's queue, so the index-2 request queued next is
			// never sent.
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

	public DeviceConnectionLoop(Device device, DataLoop dataLoop) {
		super(device, dataLoop);
		getDeviceBattery =
				new GetDeviceData(device.getTimeChannel(), 2);
		getDeviceSerialNumber =
				new GetDeviceData(device.getTimeChannel(), 0);
		setNextCommand(getDeviceBattery, getDeviceBatteryCallback);
	}
}
