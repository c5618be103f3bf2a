/*
 * Drives the dongle as one chain of asynchronous commands in which every callback issues the next
 * one. run starts a fixed start-up sequence (battery level, version, serial number, reference
 * data) that fills one JL2Data, reports it through jl2Connected and then checks channels. Each
 * channel check matches the devices map against the synced channels: it marks the loops of missing
 * devices as disconnected and adds a DeviceConnectionLoop for each new channel. commandFinished
 * then rotates through the device loops, going back to a channel check every ten device turns or
 * when no loops remain. Device loops report back through deviceConnected, deviceDisconnected,
 * deviceDataUpdated, commandFinished and fatalError.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.CMD.CheckChannels;
import com.dallevan.decom.fp.FPD.CMD.GetJL2BatteryLevel;
import com.dallevan.decom.fp.FPD.CMD.GetJL2ReferenceData;
import com.dallevan.decom.fp.FPD.CMD.GetJL2SerialNumber;
import com.dallevan.decom.fp.FPD.CMD.GetJL2Version;
import com.dallevan.decom.fp.FPD.DEV.JL2Data;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class DataLoop extends DongleLoop {
    /**
     * Number of device turns run between two channel checks, counted by numDeviceCalls in
     * commandFinished.
     */
    private static final int CHECK_CHANNELS_INTERVAL = 10;
    /**
     * Consecutive failures that trigger observer.fatalError; the failing command is still reissued
     * afterwards, so reaching this count does not stop the chain.
     */
    private static final int MAX_ERRORS = 5;

    /**
     * The same command instances are reissued on every retry and every channel check.
     */
    private static final GetJL2BatteryLevel getJL2BatteryLevelCommand = new GetJL2BatteryLevel();
    private static final GetJL2Version getJL2Version = new GetJL2Version();
    private static final GetJL2SerialNumber getJL2SerialNumber = new GetJL2SerialNumber();
    private static final GetJL2ReferenceData getJL2ReferenceData = new GetJL2ReferenceData();
    private static final CheckChannels checkChannelsCommand = new CheckChannels();

    /**
     * Filled step by step by the start-up callbacks and passed to observer.jl2Connected once
     * reference data arrives.
     */
    private JL2Data jl2Data;
    /**
     * Keyed by time channel id; holds each device found by a channel check until
     * deviceDisconnected removes it.
     */
    private final HashMap<Integer, Device> devices;
    /**
     * Round-robin queue: commandFinished takes the head, puts it at the tail and lets it issue one
     * command.
     */
    private final Queue<DeviceLoop> deviceLoops;
    /**
     * Shared by all five callbacks here, so it counts consecutive failures of whichever command is
     * current, and any success resets it.
     */
    private int numErrors;
    private int numDeviceCalls;
    private final LoopObserver observer;

    private final DongleCallback getJL2BatteryLevelCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            numErrors = 0;
            GetJL2BatteryLevel.Response batteryResponse = (GetJL2BatteryLevel.Response)response;
            jl2Data.batteryLevel = batteryResponse.getBatteryLevel();
            // Start-up order is fixed: each success issues the next request, and each failure
            // reissues the same one.
            issueDongleCommand(getJL2Version, getJL2VersionCallback);
        }

        @Override
        public void failure(Command command) {
            // Pre-increment: the fifth consecutive failure is the first to report, and every later
            // one reports again.
            if (++numErrors >= MAX_ERRORS)
                observer.fatalError();
            issueDongleCommand(getJL2BatteryLevelCommand, getJL2BatteryLevelCallback);
        }
    };

    private final DongleCallback getJL2VersionCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            numErrors = 0;
            GetJL2Version.Response versionResponse = (GetJL2Version.Response)response;
            jl2Data.bootVersion = versionResponse.getBootVersion();
            jl2Data.mainVersion = versionResponse.getMainVersion();
            issueDongleCommand(getJL2SerialNumber, getJL2SerialNumberCallback);
        }

        @Override
        public void failure(Command command) {
            if (++numErrors >= MAX_ERRORS)
                observer.fatalError();
            issueDongleCommand(getJL2Version, getJL2VersionCallback);
        }
    };

    private final DongleCallback getJL2SerialNumberCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            numErrors = 0;
            GetJL2SerialNumber.Response serialResponse = (GetJL2SerialNumber.Response)response;
            jl2Data.serialNumber = serialResponse.getSerialNumber();
            issueDongleCommand(getJL2ReferenceData, getJL2ReferenceDataCallback);
        }

        @Override
        public void failure(Command command) {
            if (++numErrors >= MAX_ERRORS)
                observer.fatalError();
            issueDongleCommand(getJL2SerialNumber, getJL2SerialNumberCallback);
        }
    };

    private final DongleCallback getJL2ReferenceDataCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            numErrors = 0;
            GetJL2ReferenceData.Response referenceResponse = (GetJL2ReferenceData.Response)response;
            jl2Data.calibrationDate = referenceResponse.getCalibrationDate();
            jl2Data.referenceData = referenceResponse.getReferenceData();
            // Reported only once all four start-up replies have filled jl2Data; the channel check
            // that follows starts the regular cycle.
            observer.jl2Connected(jl2Data);
            issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
        }

        @Override
        public void failure(Command command) {
            if (++numErrors >= MAX_ERRORS)
                observer.fatalError();
            issueDongleCommand(getJL2ReferenceData, getJL2ReferenceDataCallback);
        }
    };

    private final DongleCallback checkChannelsCallback = new DongleCallback() {
        @Override
        public void success(Response response) {
            numErrors = 0;
            CheckChannels.Response checkResponse = (CheckChannels.Response)response;
            Stack<TimeChannel> syncedChannels = checkResponse.getSyncedChannels();
            boolean deviceDisconnected;
            // Repeats until a pass marks nothing new; a loop that is already disconnected is not
            // marked again, so the extra pass ends the loop.
            do {
                deviceDisconnected = false;
                for (Integer deviceId : devices.keySet()) {
                    boolean idMatch = false;
                    for (TimeChannel timeChannel : syncedChannels) {
                        if (deviceId.equals(timeChannel.getId())) {
                            idMatch = true;
                            break;
                        }
                    }
                    if (!idMatch) {
                        Device disconnectedDevice = devices.get(deviceId);
                        DeviceLoop deviceLoop = findLoopForDevice(disconnectedDevice);
                        // An SDP2 whose probes the observer reports as disconnected is not marked as disconnected
                        boolean probesDisconnected = false;
                        if (deviceLoop.getDevice().getDeviceType().equals("SDP2")) {
                            String jsonData = deviceLoop.getDevice().getJSONData();
                            probesDisconnected = observer.areProbesDisconnected(jsonData);
                        }

                        // Only records when the disconnection started; DeviceLoop.issueNextCommand
                        // drops the loop later, once the timeout has passed.
                        if (!deviceLoop.isDisconnected() && probesDisconnected == false) {
                            deviceDisconnected = true;
                            deviceLoop.setDisconnected(true);
                        }
                    }
                }
            }
            while (deviceDisconnected);

            // Second pass: every synced channel with no entry in the map is a new device.
            for (TimeChannel timeChannel : syncedChannels) {
                boolean idMatch = false;
                for (Integer deviceId : devices.keySet()) {
                    if (deviceId.equals(timeChannel.getId())) {
                        idMatch = true;
                        break;
                    }
                }
                if (!idMatch) {
                    Device newDevice = DeviceFactory.getDeviceInstance(timeChannel);
                    // DeviceFactory returns null for ids outside 0 to 4, so such channels get no
                    // device and no loop and are looked at again at each check.
                    if (newDevice != null) {
                        devices.put(timeChannel.getId(), newDevice);
                        // New devices start with a connection loop; deviceConnected later swaps it
                        // for a DeviceDataLoop.
                        deviceLoops.add(new DeviceConnectionLoop(newDevice, DataLoop.this));
                    }
                }
            }
            // Hands control to the device rotation; numDeviceCalls is 0 whenever a check is
            // issued, so this call counts as 1.
            commandFinished();
        }

        @Override
        public void failure(Command command) {
            if (++numErrors >= MAX_ERRORS)
                observer.fatalError();
            issueDongleCommand(checkChannelsCommand,checkChannelsCallback);
        }
    };

    public DataLoop(Dongle d, LoopObserver loopObserver) {
        super(d);
        jl2Data = new JL2Data();
        devices = new HashMap<>();
        deviceLoops = new LinkedList<>();
        numErrors = 0;
        numDeviceCalls = 0;
        observer = loopObserver;
    }

    /**
     * Matches by time channel id rather than by object, and returns null when no loop in the queue
     * has that id.
     */
    private DeviceLoop findLoopForDevice(Device d) {
        for (DeviceLoop dl : deviceLoops) {
            if (d.getTimeChannel().getId() == dl.getDevice().getTimeChannel().getId()) {
                return dl;
            }
        }
        return null;
    }


    /**
     * Called by a connection loop once the serial number is read; the new data loop joins the tail
     * of the rotation.
     */
    public void deviceConnected(Device d) {
        observer.deviceConnected(d);
        deviceLoops.remove(findLoopForDevice(d));
        deviceLoops.add(new DeviceDataLoop(d, this));
    }


    /**
     * Removing the map entry lets a later channel check treat the same id as a new device and
     * start a fresh connection loop.
     */
    public void deviceDisconnected(Device d) {
        observer.deviceDisconnected(d);
        deviceLoops.remove(findLoopForDevice(d));
        devices.remove(d.getTimeChannel().getId());
    }


    public void deviceDataUpdated(Device d) {
        observer.deviceDataUpdated(d);
    }


    /**
     * Every device callback ends here, so each turn must call it or issue a command, or the chain
     * of dongle commands stops.
     */
    public void commandFinished() {
        numDeviceCalls++;
        // Example: after a check, numDeviceCalls climbs 1 to 10 with one device turn each; at 11
        // it is reset to 0 and a channel check runs instead.
        if (numDeviceCalls > CHECK_CHANNELS_INTERVAL) {
            numDeviceCalls = 0;
            issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
        }
        else if (!deviceLoops.isEmpty()) {
            // Rotating before issuing means a callback that removes this loop through
            // deviceConnected or deviceDisconnected finds it at the tail, and it is not put back
            // afterwards.
            DeviceLoop nextLoop = deviceLoops.remove();
            deviceLoops.add(nextLoop);
            // Issued straight on the dongle, not through issueDongleCommand, so the enabled flag
            // does not gate device commands.
            nextLoop.issueNextCommand(dongle);
        }
        else {
            // With no device loops, every turn is a channel check.
            numDeviceCalls = 0;
            issueDongleCommand(checkChannelsCommand, checkChannelsCallback);
        }
    }


    public void fatalError() {
        observer.fatalError();
    }


    /**
     * Starts the chain; nothing else runs until the dongle answers the battery request.
     */
    public void run() {
        issueDongleCommand(getJL2BatteryLevelCommand, getJL2BatteryLevelCallback);
    }
}
