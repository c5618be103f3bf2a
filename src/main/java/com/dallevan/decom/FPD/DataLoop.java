/*
 * Drives the dongle for a JL2 and the devices seen on its channels. run() starts a callback chain
 * that reads battery level, version, serial number and reference data in that order, each success
 * issuing the next command, then reports the filled JL2Data and switches to channel checks. A
 * channel check adds a DeviceConnectionLoop for each newly synced id and marks missing devices
 * disconnected. commandFinished then gives queued device loops their turns, returning to a channel
 * check after ten turns. All callbacks share one error counter: a success resets it, a failure
 * raises it and reissues the same command, and from five on the observer gets fatalError while the
 * retry still goes out.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.CMD.CheckChannels;
import com.dallevan.decom.FPD.CMD.GetJL2BatteryLevel;
import com.dallevan.decom.FPD.CMD.GetJL2ReferenceData;
import com.dallevan.decom.FPD.CMD.GetJL2SerialNumber;
import com.dallevan.decom.FPD.CMD.GetJL2Version;
import com.dallevan.decom.FPD.DEV.JL2Data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class DataLoop extends DongleLoop {

	private static final GetJL2BatteryLevel getJL2BatteryLevelCommand = new GetJL2BatteryLevel();
	private static final GetJL2Version getJL2Version = new GetJL2Version();
	private static final GetJL2SerialNumber getJL2SerialNumber = new GetJL2SerialNumber();
	private static final GetJL2ReferenceData getJL2ReferenceData = new GetJL2ReferenceData();
	private static final CheckChannels checkChannelsCommand = new CheckChannels();

	private static final int MAX_ERRORS = 5;
	/**
	 * commandFinished counts turns from 0 after each check: calls 1 to 10 dispatch device loops
	 * and call 11 (count 11 > 10) issues the next channel check.
	 */
	private static final int CHECK_CHANNELS_INTERVAL = 10;

	private final LoopObserver observer;

	/**
	 * Filled one field per step of the JL2 chain and handed to the observer once, when the
	 * reference data arrives.
	 */
	private JL2Data jl2Data = new JL2Data();

	/**
	 * Keyed by time channel id; each entry should have a loop in deviceLoops with the same channel
	 * id, which findLoopForDevice looks up.
	 */
	private final HashMap<Integer, Device> devices = new HashMap<Integer, Device>();
	/**
	 * Round-robin queue: commandFinished takes the head and appends it at the tail before letting
	 * it issue a command.
	 */
	private final Queue<DeviceLoop> deviceLoops = new LinkedList<DeviceLoop>();

	/**
	 * Counts consecutive failures across every DataLoop callback; it is not reset after
	 * fatalError, so each further failure reports fatalError again.
	 */
	private int numErrors = 0;
	private int numDeviceCalls = 0;

	private final DongleCallback getJL2BatteryLevelCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			numErrors = 0;
			jl2Data.batteryLevel = ((GetJL2BatteryLevel.Response) response).getBatteryLevel();
			issueDongleCommand(getJL2Version, getJL2VersionCallback);
		}

		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				observer.fatalError();
			}
			issueDongleCommand(getJL2BatteryLevelCommand, getJL2BatteryLevelCallback);
		}
	};

	private final DongleCallback getJL2VersionCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			numErrors = 0;
			jl2Data.bootVersion = ((GetJL2Version.Response) response).getBootVersion();
			jl2Data.mainVersion = ((GetJL2Version.Response) response).getMainVersion();
			issueDongleCommand(getJL2SerialNumber, getJL2SerialNumberCallback);
		}

		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				observer.fatalError();
			}
			issueDongleCommand(getJL2Version, getJL2VersionCallback);
		}
	};

	private final DongleCallback getJL2SerialNumberCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			numErrors = 0;
			jl2Data.serialNumber = ((GetJL2SerialNumber.Response) response).getSerialNumber();
			issueDongleCommand(getJL2ReferenceData, getJL2ReferenceDataCallback);
		}

		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				observer.fatalError();
			}
			issueDongleCommand(getJL2SerialNumber, getJL2SerialNumberCallback);
		}
	};

	private final DongleCallback getJL2ReferenceDataCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			numErrors = 0;
			jl2Data.calibrationDate = ((GetJL2ReferenceData.Response) response).getCalibrationDate();
			jl2Data.referenceData = ((GetJL2ReferenceData.Response) response).getReferenceData();
			// The observer hears about the JL2 only after all four replies succeed; the JL2 chain
			// is not issued again after this.
			observer.jl2Connected(jl2Data);
			issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
		}

		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				observer.fatalError();
			}
			issueDongleCommand(getJL2ReferenceData, getJL2ReferenceDataCallback);
		}
	};

	private final DongleCallback checkChannelsCallback = new DongleCallback() {
		@Override
		public void success(Response response) {
			numErrors = 0;
			Stack<TimeChannel> syncedChannels =
					((CheckChannels.Response) response).getSyncedChannels();

			// check for disconnected devices
			boolean disconnected;
			// Repeats passes while a pass marked something; a device marked in one pass is skipped
			// by the next, so the second pass ends the loop.
			do {
				disconnected = false;
				for (Object o : devices.keySet().toArray()) {
					Integer device = (Integer) o;
					boolean found = false;
					for (TimeChannel syncedChannel : syncedChannels) {
						if (device.equals(syncedChannel.getId())) {
							found = true;
							break;
						}
					}
					if (found == false) {
						boolean couldBeProbe = false;
						DeviceLoop deviceLoop =
								findLoopForDevice(devices.get(device));

						// an SDP2 whose probes are disconnected is not marked as disconnected
						if (deviceLoop.getDevice().getDeviceType().equals("SDP2")) {
							String jsonData = deviceLoop.getDevice().getJSONData();
							couldBeProbe = observer.areProbesDisconnected(jsonData);
						}

						// A loop already marked keeps its first disconnection time, so the
						// 30-second timeout counts from the first check that missed it.
						if (deviceLoop.isDisconnected() == false && couldBeProbe == false) {
							deviceLoop.setDisconnected(true);
							disconnected = true;
						}
					}
				}
			} while (disconnected);

			// check for connected devices
			for (TimeChannel syncedChannel : syncedChannels) {
				boolean found = false;
				for (Object o : devices.keySet().toArray()) {
					Integer device = (Integer) o;
					if (device.equals(syncedChannel.getId())) {
						found = true;
						break;
					}
				}
				if (found == false) {
					// Ids the factory does not know give null and are not stored, so they come up
					// as new again on every check.
					Device newDevice = DeviceFactory.getDeviceInstance(syncedChannel);
					if (newDevice != null) {
						devices.put(syncedChannel.getId(), newDevice);
						deviceLoops.add(new DeviceConnectionLoop(newDevice, DataLoop.this));
					}
				}
			}
			// The counter was reset to 0 when this check was issued, so this call counts as device
			// turn 1.
			commandFinished();
		}

		@Override
		public void failure(Command command) {
			numErrors++;
			if (numErrors >= MAX_ERRORS) {
				observer.fatalError();
			}
			issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
		}
	};

	/**
	 * Linear search on time channel id; returns null when no queued loop has that id.
	 */
	private DeviceLoop findLoopForDevice(Device device) {
		Iterator<DeviceLoop> it = deviceLoops.iterator();
		while (it.hasNext()) {
			DeviceLoop deviceLoop = it.next();
			if (device.getTimeChannel().getId() == deviceLoop.getDevice().getTimeChannel().getId()) {
				return deviceLoop;
			}
		}
		return null;
	}

	/**
	 * Called by a connection loop after a valid serial number reply; swaps it for a DeviceDataLoop
	 * at the tail so the device moves from connection requests to data polling.
	 */
	public void deviceConnected(Device device) {
		observer.deviceConnected(device);
		DeviceLoop runningLoop = findLoopForDevice(device);
		deviceLoops.remove(runningLoop);
		deviceLoops.add(new DeviceDataLoop(device, this));
	}

	/**
	 * Drops both the loop and the map entry, so if the channel shows up again a later check treats
	 * it as new and reconnects it.
	 */
	public void deviceDisconnected(Device device) {
		observer.deviceDisconnected(device);
		DeviceLoop runningLoop = findLoopForDevice(device);
		deviceLoops.remove(runningLoop);
		devices.remove(device.getTimeChannel().getId());
	}

	public void deviceDataUpdated(Device device) {
		observer.deviceDataUpdated(device);
	}

	/**
	 * Every device callback ends here, so this is what keeps commands flowing. Example: with queue
	 * [A, B] and count 3, the count becomes 4, A moves to the tail giving [B, A], and A issues its
	 * command. An empty queue resets the count and checks channels at once.
	 */
	public void commandFinished() {
		numDeviceCalls++;
		if (numDeviceCalls > CHECK_CHANNELS_INTERVAL) {
			numDeviceCalls = 0;
			issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
		} else if (deviceLoops.isEmpty() == false) {
			DeviceLoop loop = deviceLoops.remove();
			deviceLoops.add(loop);
			loop.issueNextCommand(dongle);
		} else {
			numDeviceCalls = 0;
			issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
		}
	}

	public void fatalError() {
		observer.fatalError();
	}

	public DataLoop(Dongle dongle, LoopObserver observer) {
		super(dongle);
		this.observer = observer;
	}

	@Override
	public void run() {
		// Only starts the JL2 chain; everything afterwards is driven from the callbacks.
		issueDongleCommand(getJL2BatteryLevelCommand, getJL2BatteryLevelCallback);
	}
}
