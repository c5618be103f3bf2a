/*
 * Simulates a dongle without hardware. issue() stores one pending command and notifies MockData.
 * execute() moves that command to the current slot and builds a canned Response chosen by the
 * command's class. MockData passes the Response to sendMock, and response(Response) clears the
 * slot and calls the callback's success. Only one command is in flight at a time: execute() does
 * nothing while a current command exists. The constructor marks chosen time channels as synced, so
 * CheckChannels reports them.
 */
package com.dallevan.decom.fp.FPD;

import com.dallevan.decom.fp.FPD.CMD.CheckChannels;
import com.dallevan.decom.fp.FPD.CMD.GetDeviceData;
import com.dallevan.decom.fp.FPD.CMD.GetJL2BatteryLevel;
import com.dallevan.decom.fp.FPD.CMD.GetJL2ReferenceData;
import com.dallevan.decom.fp.FPD.CMD.GetJL2SerialNumber;
import com.dallevan.decom.fp.FPD.CMD.GetJL2Version;
import com.dallevan.decom.fp.FPD.DEV.SCData;
import com.dallevan.decom.fp.FPD.DEV.SDP2Data;
import com.dallevan.decom.fp.FPD.DEV.SMAN4Data;

import java.util.Random;

public class MockDongle implements Dongle {

    /**
     * Hooks the host provides: the three getters supply base readings, sendMock receives each
     * built response, and issueCommand is called on every issue().
     */
    public interface MockData {
        SMAN4Data getSMAN4Data();
        SDP2Data getSDP2Data();
        SCData getSCData();
        void sendMock(Response response);
        void issueCommand();
    }

    /**
     * Twelve channels from TimeChannel.getTimeChannelArray, indexed by channel id; all start
     * empty.
     */
    private TimeChannel[] timeChannels;

    /**
     * Pending slot filled by issue(). It keeps its value after execute() copies it, so a later
     * execute() sends the same command again once the current slot is clear.
     */
    private Command issuedCommand;
    private DongleCallback issuedCallback;

    /**
     * In-flight slot; while it is non-null execute() returns false. It is cleared by response,
     * timeout, failCurrent or cancel.
     */
    private Command currentCommand;
    private DongleCallback currentCallback;

    private boolean isPaused;
    private final MockData mockData;

    // Range of the random offset added to mocked values.
    // Set both to 0 for same mocked values.
    private static final float minRandom = 0;
    private static final float maxRandom = 0;

    /**
     * The sman, sdp2 and sc flags mark channels 1, 2 and 4 synced; the other channels keep the
     * default empty status.
     */
    public MockDongle(MockData mockData, boolean sdp2, boolean sman, boolean sc) {
        this.timeChannels = TimeChannel.getTimeChannelArray();
        this.issuedCommand = null;
        this.issuedCallback = null;
        this.currentCommand = null;
        this.currentCallback = null;
        this.isPaused = false;
        this.mockData = mockData;

        if (sman) {
            this.timeChannels[1].setStatus(TimeChannel.STATUS_SYNCED);
        }
        if (sdp2) {
            this.timeChannels[2].setStatus(TimeChannel.STATUS_SYNCED);
        }
        if (sc) {
            this.timeChannels[4].setStatus(TimeChannel.STATUS_SYNCED);
        }
    }

    /**
     * Each randomizeData overload adds minRandom plus a uniform fraction in [0, 1) of (maxRandom -
     * minRandom) to every field, then returns the object it was given, modified. For example, with
     * bounds 0 and 0.5, a field of 10.0 becomes a value in [10.0, 10.5).
     */
    private SMAN4Data randomizeData(SMAN4Data data) {
        Random random = new Random();
        data.oddb = data.oddb + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.p1a = data.p1a + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.p2a = data.p2a + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.t1a = data.t1a + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.t2a = data.t2a + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.asc = data.asc + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.ash = data.ash + minRandom + random.nextFloat() * (maxRandom - minRandom);

        return data;
    }

    private SDP2Data randomizeData(SDP2Data data) {
        Random random = new Random();
        data.returnDB = data.returnDB + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.returnWB = data.returnWB + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.supplyDB = data.supplyDB + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.supplyWB = data.supplyWB + minRandom + random.nextFloat() * (maxRandom - minRandom);

        return data;
    }

    private SCData randomizeData(SCData data) {
        Random random = new Random();
        data.aData = data.aData + minRandom + random.nextFloat() * (maxRandom - minRandom);
        data.bData = data.bData + minRandom + random.nextFloat() * (maxRandom - minRandom);

        return data;
    }

    /**
     * Overwrites any earlier pending command that has not been executed yet, then notifies
     * MockData.
     */
    public void issue(Command command, DongleCallback callback) {
        issuedCommand= command;
        issuedCallback = callback;

        mockData.issueCommand();
    }

    /**
     * Returns false when a command is already in flight or nothing is pending; otherwise returns
     * true, even when the command ended in failure.
     */
    public boolean execute() {
        if (currentCommand != null || issuedCommand == null) {
            return false;
        }

        // Transfer the issued command
        currentCommand = issuedCommand;
        currentCallback = issuedCallback;

        // Any exception while building a response, including one from the MockData getters,
        // becomes a failure callback instead of escaping execute().
        try {
            if (currentCommand instanceof CheckChannels) {
                mockData.sendMock(((CheckChannels) currentCommand).getMockResponse(timeChannels));
            } else if (currentCommand instanceof GetJL2BatteryLevel) {
                mockData.sendMock(((GetJL2BatteryLevel) currentCommand).getMockResponse());
            } else if (currentCommand instanceof GetJL2ReferenceData) {
                mockData.sendMock(((GetJL2ReferenceData) currentCommand).getMockResponse());
            } else if (currentCommand instanceof GetJL2SerialNumber) {
                mockData.sendMock(((GetJL2SerialNumber) currentCommand).getMockResponse());
            } else if (currentCommand instanceof GetJL2Version) {
                mockData.sendMock(((GetJL2Version) currentCommand).getMockResponse());
            } else if (currentCommand instanceof GetDeviceData) {
                GetDeviceData command = (GetDeviceData)currentCommand;
                // The device data is chosen by channel id: 1 gives SDP2 readings, 2 gives SMAN4
                // and 4 gives SC; any other id fails the command.
                if (command.getTimeChannel().getId() == 1) {
                    mockData.sendMock(command.getMockSDP2Response(randomizeData(mockData.getSDP2Data())));
                }
                else if (command.getTimeChannel().getId() == 2) {
                    mockData.sendMock(command.getMockSMAN4Response(randomizeData(mockData.getSMAN4Data())));
                }
                else if (command.getTimeChannel().getId() == 4) {
                    mockData.sendMock(command.getMockSCResponse(randomizeData(mockData.getSCData())));
                }
                else {
                    failCurrent();
                }
            } else {
                // Command types without a mock response fail immediately.
                failCurrent();
            }
        } catch (Exception e) {
            failCurrent();
        }

        return true;
    }

    /**
     * Clears the slot before calling failure, so execute() can accept a new command from inside
     * the callback.
     */
    private void failCurrent() {
        Command failed = currentCommand;
        currentCommand = null;
        currentCallback.failure(failed);
    }

    /**
     * Raw bytes are ignored; the mock answers only through parsed Response objects.
     */
    public void response(byte[] response) {
        //Ignore
    }

    /**
     * Clears the in-flight slot before success, so execute() can accept a new command from inside
     * the callback.
     */
    public void response(Response response) {
        currentCommand = null;
        if (currentCallback != null) {
            currentCallback.success(response);
        }
    }

    /**
     * Reports the in-flight command as failed and clears it; with nothing in flight it does
     * nothing.
     */
    public void timeout() {
        if (
            currentCommand != null
        ) {
            currentCallback.failure(currentCommand);
            currentCommand = null;
        }
    }

    /**
     * Drops both slots and their callbacks. A response that arrives later still clears the slot
     * but calls no callback, because currentCallback is null.
     */
    public void cancel() {
        if (issuedCommand != null) {
            issuedCommand = null;
            issuedCallback = null;
        }

        if (currentCommand != null) {
            currentCommand = null;
            currentCallback = null;
        }
    }

    public void pause() {
        isPaused = true;
    }

    public void unpause() {
        if (isPaused) {
            isPaused = false;
        }
    }
}
