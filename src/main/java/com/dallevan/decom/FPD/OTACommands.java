/*
 * Drives an over-the-air firmware update as a state machine: nextCommand builds the bytes to send
 * for the current status, and processResponse checks the tool's reply and asks the observer to
 * issue the next command. The sequence is a product-code request, a sync packet, a run of 64-byte
 * update packets carrying the file, and an end packet, after which the observer is told to
 * disconnect. setProductCode and setFileToUpload must be called before the update packets are
 * built.
 */
package com.dallevan.decom.FPD;

import java.util.Arrays;

public class OTACommands {

    // Status
    public static final int STATUS_START = 0;
    public static final int STATUS_PRODUCT_CODE = 1;
    public static final int STATUS_SYNC_PACK = 2;
    public static final int STATUS_UPDATE = 3;
    public static final int STATUS_END_UPDATE = 4;
    public static final int STATUS_DONE = 5;

    // Number of packets sent
    private int packetNumber = 0;
    private int updateCmdSent = 0;

    private int status = STATUS_START;
    private String productCode;

    /**
     * Index of the next file byte to copy; the sync packet resets it to 16, so copying begins at
     * file byte 16.
     */
    int upToIndex = 16;

    public int getStatus() {
        return status;
    }

    /**
     * Also restarts the sequence at STATUS_START; processResponse compares the reply against this
     * trimmed code.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode.trim();
        status = STATUS_START;
    }


    public OTAObserver observer;

    public OTACommands(OTAObserver observer) {
        this.observer = observer;
    }

    public void cancelUpdate() {

        status = STATUS_DONE;
    }

    public byte[] nextCommand() {
        byte[] bs = new byte[1];
        // Only the first two steps advance status here; createUpdateCmd and processResponse
        // advance the later ones. For STATUS_DONE it disconnects and returns a single zero byte.
        switch (status) {

            case STATUS_START:
                bs = createProductCodeCmd();
                status = STATUS_PRODUCT_CODE;
               break;

            case STATUS_PRODUCT_CODE:
                bs = createSyncPackNoCmd();
                status = STATUS_SYNC_PACK;
                break;

            case STATUS_SYNC_PACK:
            case STATUS_UPDATE:
                bs = createUpdateCmd();
                break;
            case STATUS_END_UPDATE:
                bs = createEndUpdateCmd();
                break;
            case STATUS_DONE:
                observer.disconnectTool();
                break;
        }
        return bs;
    }

    private byte[] fileToUpload;

    private int totalPackages;
    /**
     * Counts update packets as one first packet, ceil((length - 64) / 56) follow-ups and one more.
     * For a 200-byte file, 136 / 56 = 2, remainder 24 adds 1, and 2 more give 5.
     */
    public void setFileToUpload(byte[] fileToUpload) {
        this.fileToUpload = fileToUpload;
        int firstPassRemaining = 64;
        int subSizeNormalCommand = 56;

        int numOfNormalCommands = (fileToUpload.length - firstPassRemaining) / subSizeNormalCommand;

        if ((fileToUpload.length - firstPassRemaining) % subSizeNormalCommand > 0) {
            numOfNormalCommands += 1;
        }

        //add first command to count
        numOfNormalCommands += 1;
        //add last command to count
        numOfNormalCommands += 1;

        totalPackages = numOfNormalCommands;
    }

    //get product code
    public byte[] createProductCodeCmd() {
        byte[] dataBytes = new byte[6];

        dataBytes[0] = 0x3E;
        dataBytes[1] = 0x06;
        dataBytes[2] = 0x45;
        dataBytes[3] = (byte) 0x89;
        dataBytes[4] = 0x0D;
        dataBytes[5] = 0x0A;
        return dataBytes;
    }

    public byte[] createSyncPackNoCmd() {
        packetNumber = 0;
        updateCmdSent = 0;
        upToIndex = 16;

        //setup data
        byte[] dataBytes = new byte[64];

        Arrays.fill(dataBytes, (byte) 0x00);

        //byte 0 is 0xA4
        dataBytes[0] = (byte) 0xA4;

        //packet number
        dataBytes[4] = (byte) ++packetNumber;

        dataBytes[8] = (byte) 0x01;

        return dataBytes;
    }

    public byte[] createUpdateCmd() {
        //setup data
        byte[] dataBytes = new byte[64];

        Arrays.fill(dataBytes, (byte) 0x00);

        packetNumber++;


        // number of file bytes carried by this command
        int start;
        // The first packet holds header 0xA0, the packet number in byte 4 and the file length from
        // byte 12, then 48 file bytes in bytes 16 to 63; later packets hold the packet number from
        // byte 4 and 56 file bytes in bytes 8 to 63.
        if (++updateCmdSent == 1) {

            //byte 0 is 0xA0
            dataBytes[0] = (byte) 0xA0;

            //packet number
            dataBytes[4] = (byte) packetNumber;

            //file length as bytes, starting at byte 12
            byte[] intByteArr = ByteHelper.intToByteArray(fileToUpload.length);
            for (int i = 0; i < intByteArr.length; i++) {
                dataBytes[i + 12] = intByteArr[i];
            }
            start = 64 - 16;
        } else {

            byte[] intByteArr = ByteHelper.intToByteArray(packetNumber);
            for (int i = 0; i < intByteArr.length; i++) {
                dataBytes[i + 4] = intByteArr[i];
            }
            start = 64 - 8;
        }

        //add all the file bytes here
        int size = 64;
        // Slots past the file's end stay zero; status moves to STATUS_UPDATE only when at least
        // one byte is copied.
        for (int i = size - start; i < 64; i++) {

            if (fileToUpload.length > upToIndex) {
                dataBytes[i] = fileToUpload[upToIndex];
                status = STATUS_UPDATE;
                upToIndex++;
            }

        }
        return dataBytes;
    }

    public byte[] createEndUpdateCmd() {
        //setup data
        byte[] dataBytes = new byte[64];

        Arrays.fill(dataBytes, (byte) 0x00);

        //byte 0 is 0xAB
        dataBytes[0] = (byte) 0xAB;
        dataBytes[4] = (byte) 0xE9;

        return dataBytes;

    }


    public void processResponse(byte[] response) throws InvalidResponseException {
        switch (status) {
            //Get Product Code response
            case STATUS_PRODUCT_CODE:
                // The product code is read from reply bytes 5 and 6; a mismatch, including a null
                // productCode, disconnects and throws.
                String responseProductCode = new String(Arrays.copyOfRange(response,5,7)).trim();

                if (!responseProductCode.equals(productCode)) {
                    observer.disconnectTool();

                    throw new InvalidResponseException("Get product code responded with wrong product code");
                }
                observer.issueCommand();
                return;

            case STATUS_SYNC_PACK:
                if ((response.length) < 16) {
                    observer.disconnectTool();
                    throw new InvalidResponseException("Get sync pack response does not have enough bytes");
                } else {

                    byte[] responseMatch = new byte[]{(byte) 0xA6, (byte) 0x00, (byte) 0x45, (byte) 0x41, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00};

                    if (!Arrays.equals(responseMatch, (Arrays.copyOfRange(response, 0, 8)))) {
                        observer.disconnectTool();
                        throw new InvalidResponseException("Get sync pack responded with wrong status");
                    }
                }

                packetNumber++;
                observer.issueCommand();
                return;

            case STATUS_UPDATE:
                observer.updateProgress(updateCmdSent, totalPackages);

                // Once every counted packet has been answered, the next nextCommand builds the end
                // packet.
                if (updateCmdSent == totalPackages) {
                    status = STATUS_END_UPDATE;
                }

                packetNumber++;
                observer.issueCommand();
                return;
            case STATUS_END_UPDATE:
                observer.issueCommand();
                status = STATUS_DONE;
                return;

        }

        // Replies arriving in STATUS_START or STATUS_DONE reach here and disconnect.
        observer.disconnectTool();
    }
}
