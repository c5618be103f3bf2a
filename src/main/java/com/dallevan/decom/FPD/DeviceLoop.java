/*
 * Base for per-device loops that DataLoop rotates through. Subclasses keep one pending command and
 * its callback via setNextCommand, and issueNextCommand sends it when the loop gets its turn. A
 * loop marked disconnected sends nothing: it hands the turn straight back and, after 30 seconds,
 * asks DataLoop to drop the device.
 */
package com.dallevan.decom.FPD;

import java.util.Date;

public abstract class DeviceLoop {

	protected Device device;
	protected DataLoop dataLoop;

	private Command nextCommand = null;
	private DongleCallback nextCallback = null;
	/**
	 * Null while connected; otherwise the time the loop was marked disconnected.
	 */
	protected Date disconnectionStarted = null;

	protected static final int DISCONNECT_TIMEOUT = 30 * 1000; // 30 seconds

	protected DeviceLoop(Device device, DataLoop dataLoop) {
		this.device = device;
		this.dataLoop = dataLoop;
	}

	protected DeviceLoop(Device device, DataLoop dataLoop, Command nextCommand,
			DongleCallback nextCallback) {
		this.device = device;
		this.dataLoop = dataLoop;
		this.nextCommand = nextCommand;
		this.nextCallback = nextCallback;
	}

	public boolean isDisconnected() {
		return disconnectionStarted != null;
	}

	/**
	 * Passing true restamps the time on every call; DataLoop only calls it for loops not already
	 * marked.
	 */
	public void setDisconnected(boolean disconnected) {
		if (disconnected == false) {
			disconnectionStarted = null;
		} else {
			disconnectionStarted = new Date();
		}
	}

	public void issueNextCommand(Dongle dongle) {
		if (isDisconnected()) {
			Date now = new Date();
			// Example: marked at t, a turn at t + 31000 ms gives 31000 > 30000 and drops the
			// device; at exactly 30000 ms it is kept.
			if (now.getTime() - disconnectionStarted.getTime() > DISCONNECT_TIMEOUT) {
				dataLoop.deviceDisconnected(device);
			}
			// Called even after the device is dropped so the rotation goes on to the next loop.
			dataLoop.commandFinished();
		} else {
			if (nextCommand != null) {
				dongle.issue(nextCommand, nextCallback);
			}
		}
	}

	protected void setNextCommand(Command command, DongleCallback callback) {
		nextCommand = command;
		nextCallback = callback;
	}

	public Device getDevice() {
		return this.device;
	}
}
