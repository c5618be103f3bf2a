/*
 * Polls a connected device by walking GetDeviceData indexes upward from 0. A valid reply that
 * leaves the data unchanged moves to the next index, and one that changes it notifies DataLoop and
 * restarts at 0. An invalid reply retries the same index and a dongle failure restarts at 0; both
 * count toward five consecutive errors, which trigger fatalError.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.CMD.GetDeviceData;

public class DeviceDataLoop extends DeviceLoop {

	protected int numErrors = 0;
	protected static final int MAX_ERRORS = 5;

	protected final DongleCallback getDeviceDataCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			boolean dataUpdated = false;
			try {
				dataUpdated = device.updateData((GetDeviceData.Response)response);
			} catch (InvalidResponseException e) {
				numErrors++;
				if (numErrors >= MAX_ERRORS) {
					dataLoop.fatalError();
				}
				// The index is read back from the command that produced this reply. Example: an
				// invalid reply to index 3 retries 3, while a valid unchanged one moves on to 4.
				int index = ((GetDeviceData)((GetDeviceData.Response)response).getCommand()).getIndex();
				setNextCommand(new GetDeviceData(
						device.getTimeChannel(), index), getDeviceDataCallback);
				dataLoop.commandFinished();
				return;
			}
			numErrors = 0;

			if (dataUpdated == true) {
				setNextCommand(new GetDeviceData(
						device.getTimeChannel(), 0), getDeviceDataCallback);
				dataLoop.deviceDataUpdated(device);
				dataLoop.commandFinished();
			}
			else {
				int index = ((GetDeviceData)((GetDeviceData.Response)response).getCommand()).getIndex();
				setNextCommand(new GetDeviceData(
						device.getTimeChannel(), index + 1), getDeviceDataCallback);
				dataLoop.commandFinished();
			}
		}
		
		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				dataLoop.fatalError();
			}
			setNextCommand(new GetDeviceData(
					device.getTimeChannel(), 0), getDeviceDataCallback);
			dataLoop.commandFinished();
		}
	};

	public DeviceDataLoop(Device device, DataLoop dataLoop) {
		super(device, dataLoop);
		setNextCommand(new GetDeviceData(
				device.getTimeChannel(), 0), getDeviceDataCallback);
	}

}
