/*
 * Simulates a dongle without hardware: issue stores a command and its callback, and execute moves
 * it to the current command and asks the command for a canned Response, which it passes to the
 * MockData host through sendMock. A Response that comes back through response(Response) clears the
 * current command and calls the callback's success. timeout, a thrown exception or an unsupported
 * command calls failure instead. Twelve time channels record which devices count as connected, and
 * device-data requests are answered from the host's SDP2, SMAN4 or SC readings with a random
 * offset added.
 */
package com.dallevan.decom.FPD;

import com.dallevan.decom.FPD.CMD.CheckChannels;
import com.dallevan.decom.FPD.CMD.GetDeviceData;
import com.dallevan.decom.FPD.CMD.GetJL2BatteryLevel;
import com.dallevan.decom.FPD.CMD.GetJL2ReferenceData;
import com.dallevan.decom.FPD.CMD.GetJL2SerialNumber;
import com.dallevan.decom.FPD.CMD.GetJL2Version;
import com.dallevan.decom.FPD.DEV.SCData;
import com.dallevan.decom.FPD.DEV.SDP2Data;
import com.dallevan.decom.FPD.DEV.SMAN4Data;

import java.util.Random;

public class MockDongle implements Dongle {
    /**
     * Host side of the mock: it receives the generated responses, is told when a command is
     * issued, and supplies the readings used for device-data replies.
     */
    public interface MockData {
        void sendMock(Response response);
        void issueCommand();

        SDP2Data getSDP2Data();
        SMAN4Data getSMAN4Data();
        SCData getSCData();
    }

    /**
     * Bounds of the offset added to each reading; with both at 0, nextFloat() * (0 - 0) is 0, so
     * readings come back unchanged.
     */
    private static final float minRandom = 0;
    private static final float maxRandom = 0;

    private final MockData mockData;

    /**
     * Each flag marks one time channel as synced before any command runs: sman4 marks channel 1,
     * sdp2 channel 2 and sc channel 4, while the rest keep status 0.
     */
    public MockDongle(MockData data, boolean sdp2, boolean sman4, boolean sc) {
        mockData = data;
        timeChannels = TimeChannel.getTimeChannelArray();

        if (sman4) {
            timeChannels[1].setStatus(TimeChannel.STATUS_SYNCED);
        }
        if (sdp2) {
            timeChannels[2].setStatus(TimeChannel.STATUS_SYNCED);
        }
        if (sc) {
            timeChannels[4].setStatus(TimeChannel.STATUS_SYNCED);
        }

    }
    private TimeChannel[] timeChannels;

    private Command issuedCommand = null;
    private DongleCallback issuedCallback = null;

    /**
     * Non-null while a command awaits its response; execute starts nothing new until response,
     * timeout, cancel or failCurrent clears it.
     */
    private Command currentCommand = null;
    private DongleCallback currentCallback = null;

    private boolean isPaused = false;

    /**
     * Adds minRandom + r * (maxRandom - minRandom), with r in [0, 1), to each reading in place and
     * returns the same object.
     */
    private SMAN4Data randomizeData(SMAN4Data data) {
        Random rand = new Random();
        data.oddb += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.p1a += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.p2a += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.t1a += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.t2a += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.asc += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.ash += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        return data;
    }

    private SDP2Data randomizeData(SDP2Data data) {
        Random rand = new Random();
        data.returnDB += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.returnWB += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.supplyDB += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.supplyWB += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        return data;
    }

    private SCData randomizeData(SCData data) {
        Random rand = new Random();
        data.aData += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        data.bData += minRandom + rand.nextFloat() * (maxRandom - minRandom);
        return data;
    }

    @Override
    public void issue(Command command, DongleCallback callback) {
        issuedCommand = command;
        issuedCallback = callback;

        mockData.issueCommand();
    }

    @Override
    public boolean execute() {
        // Returns true only when it starts a command, which needs no current command and an issued
        // one; otherwise it returns false and does nothing.
        if (currentCommand == null && issuedCommand != null) {
            currentCommand = issuedCommand;
            currentCallback = issuedCallback;

            try {
                if (issuedCommand instanceof CheckChannels) {
                    CheckChannels command = (CheckChannels)issuedCommand;
                    mockData.sendMock(command.getMockResponse(timeChannels));
                } else if (issuedCommand instanceof GetJL2BatteryLevel) {
                    GetJL2BatteryLevel command = (GetJL2BatteryLevel)issuedCommand;
                    mockData.sendMock(command.getMockResponse());
                } else if (issuedCommand instanceof GetJL2ReferenceData) {
                    GetJL2ReferenceData command = (GetJL2ReferenceData)issuedCommand;
                    mockData.sendMock(command.getMockResponse());
                } else if (issuedCommand instanceof GetJL2SerialNumber) {
                    GetJL2SerialNumber command = (GetJL2SerialNumber)issuedCommand;
                    mockData.sendMock(command.getMockResponse());
                } else if (issuedCommand instanceof GetJL2Version) {
                    GetJL2Version command = (GetJL2Version)issuedCommand;
                    mockData.sendMock(command.getMockResponse());
                } else if (issuedCommand instanceof GetDeviceData) {
                    GetDeviceData command = (GetDeviceData)issuedCommand;

                    // The channel id picks the reply: 1 is answered with SDP2 data, 2 with SMAN4
                    // data and 4 with SC data, and any other id fails the command.
                    if (command.getTimeChannel().getId() == 1) {
                        mockData.sendMock(command.getMockSDP2Response(randomizeData(mockData.getSDP2Data())));
                    } else if (command.getTimeChannel().getId() == 2) {
                        SMAN4Data data = randomizeData(mockData.getSMAN4Data());
                        mockData.sendMock(command.getMockSMAN4Response(data));
                    } else if (command.getTimeChannel().getId() == 4) {
                        SCData data = randomizeData(mockData.getSCData());
                        mockData.sendMock(command.getMockSCResponse(data));
                    } else {
                        failCurrent();
                    }
                } else {
                    failCurrent();
                }

            } catch (Exception e) {
                failCurrent();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears currentCommand before notifying, so execute can start another command even when
     * called from inside the callback.
     */
    private void failCurrent() {
        Command failed = currentCommand;
        currentCommand = null;
        currentCallback.failure(failed);
    }

    @Override
    public void timeout() {
        // Reports the pending command as failed and then clears it; with nothing pending it does
        // nothing.
        if (currentCommand != null) {
            currentCallback.failure(currentCommand);
            currentCommand = null;
        }
    }

    @Override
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

    @Override
    public void response(byte[] data) {
    }

    @Override
    public void response(Response response) {
        // Clears currentCommand before calling success so execute can accept the next command;
        // after cancel the callback is null and the response is dropped.
        currentCommand = null;
        if (currentCallback != null) {
            currentCallback.success(response);
        }
    }
    @Override
    public void pause() {
        isPaused = true;
    }

    @Override
    public void unpause() {
        if (isPaused) {
            isPaused = false;
        }
    }
}
