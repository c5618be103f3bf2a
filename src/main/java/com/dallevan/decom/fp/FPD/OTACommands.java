/*
 * Runs an over-the-air firmware upload as a state machine on status. nextCommand() builds the
 * packet for the current state, and processResponse() checks the tool's reply, advances the state
 * and asks the observer to issue the next command. The order is product-code query, sync-pack, a
 * run of update packets carrying the file, end-update, then disconnect. setProductCode and
 * setFileToUpload must be called first, because the product-code check and the update packets read
 * them. packetNumber, updateCmdSent and upToIndex are shared between the builders and
 * processResponse.
 */
package com.dallevan.decom.fp.FPD;

import java.util.Arrays;

public class OTACommands {
    public static final int STATUS_START = 0;
    public static final int STATUS_PRODUCT_CODE = 1;
    public static final int STATUS_SYNC_PACK = 2;
    public static final int STATUS_UPDATE = 3;
    public static final int STATUS_END_UPDATE = 4;
    public static final int STATUS_DONE = 5;

    private String productCode;
    private int packetNumber;
    private byte[] fileToUpload;
    private int updateCmdSent;
    private int totalPackages;
    private int status;
    /**
     * Next file offset to send. It starts at 16, so the first 16 bytes of the file are never
     * copied into update packets.
     */
    int upToIndex = 16;

    public OTAObserver observer;

    public void setProductCode(String productCode) {
        this.productCode = productCode.trim();
        status = STATUS_START;
    }


    public OTACommands(OTAObserver otaObserver) {
        this.packetNumber = 0;
        this.updateCmdSent = 0;
        this.status = STATUS_START;
        this.observer = otaObserver;
    }

    /**
     * Returns a one-byte zero array in STATUS_DONE, after asking the observer to disconnect, and
     * also for any unknown state.
     */
    public byte[] nextCommand() {
        byte[] b = new byte[1];

        switch (status) {
            case STATUS_START:
                b = createProductCodeCmd();
                status = STATUS_PRODUCT_CODE;
                break;
            case STATUS_PRODUCT_CODE:
                b = createSyncPackNoCmd();
                status = STATUS_SYNC_PACK;
                break;
            // Sync-pack goes straight to the update builder; createUpdateCmd switches status to
            // STATUS_UPDATE once it copies file data.
            case STATUS_SYNC_PACK:
                // fall through
            case STATUS_UPDATE:
                b = createUpdateCmd();
                break;
            case STATUS_END_UPDATE:
                b = createEndUpdateCmd();
                break;
            case STATUS_DONE:
                observer.disconnectTool();
                break;
            default:
        }
        return b;
    }

    /**
     * Counts the packets the upload needs: bytes past the first 64 are split into 56-byte chunks,
     * rounded up, plus 2. For example, a 200-byte file leaves 136 bytes; 136 / 56 = 2 with
     * remainder 24, giving 3 chunks and totalPackages = 5.
     */
    public void setFileToUpload(byte[] fileToUpload) {
        this.fileToUpload = fileToUpload;
        int size = fileToUpload.length - 64;
        int numUpdates = size / 56;
        if (size % 56 > 0) {
            numUpdates++;
        }
        totalPackages = 2 + numUpdates;
    }

    /**
     * Resets the counters and the file offset, so a resync restarts the upload from offset 16; the
     * packet carries packet number 1.
     */
    public byte[] createSyncPackNoCmd() {
        packetNumber = 0;
        updateCmdSent = 0;
        upToIndex = 16;

        byte[] b = new byte[64];
        Arrays.fill(b, (byte) 0);
        b[0] = (byte) 0xA4;
        b[4] = (byte) ++packetNumber;
        b[8] = (byte) 0x01;

        return b;
    }

    /**
     * The first update packet has header 0xA0, the packet number in byte 4, the file length from
     * byte 12 and 48 file bytes in bytes 16 to 63. Later packets hold the packet number from byte
     * 4 and 56 file bytes in bytes 8 to 63. Once the file runs out, the remaining bytes stay zero.
     */
    public byte[] createUpdateCmd() {
        byte[] b = new byte[64];
        Arrays.fill(b, (byte) 0);

        // processResponse also advances packetNumber after each accepted reply, so the value grows
        // by two per update exchange.
        ++packetNumber;
        int upToBytes;

        int startIndex, size;
        updateCmdSent++;
        if (updateCmdSent == 1) {
            startIndex = 64 - 48;
            size = fileToUpload.length;
            b[0] = (byte) 0xA0;
            b[4] = (byte) packetNumber;
            byte[] sizeNum = ByteHelper.intToByteArray(size);
            for (int i = 0; i < sizeNum.length; i++) {
                b[12 + i] = sizeNum[i];
            }
            upToBytes = 48;
        } else {
            startIndex = 64 - 56;
            byte[] nextIndexBytes = ByteHelper.intToByteArray(packetNumber);
            for (int i = 0; i < nextIndexBytes.length; i++) {
                b[4 + i] = nextIndexBytes[i];
            }
            upToBytes = 56;
        }

        for (int i = startIndex; i < 64; i++) {
            if (fileToUpload.length > upToIndex) {
                b[i] = fileToUpload[upToIndex];
                upToIndex++;
                // Set only when a byte is copied, so an update packet that carries no file data
                // leaves status unchanged.
                status = STATUS_UPDATE;
            }
        }

        return b;
    }

    public byte[] createEndUpdateCmd() {
        byte[] b = new byte[64];
        Arrays.fill(b, (byte) 0);
        b[0] = (byte) 0xAB;
        b[4] = (byte) 0xE9;

        return b;
    }

    /**
     * Each state checks the reply to the command just sent; a mismatch disconnects and throws.
     * STATUS_START, STATUS_DONE and unknown states only disconnect.
     */
    public void processResponse(byte[] response) throws InvalidResponseException {
        switch (status) {
            case STATUS_PRODUCT_CODE:
                // The product code sits in reply bytes 5 and 6; both sides are trimmed before they
                // are compared.
                byte[] productCodeBytes = Arrays.copyOfRange(response, 5, 7);
                String productCode = new String(productCodeBytes);
                productCode = productCode.trim();
                if (!productCode.equals(this.productCode)) {
                    observer.disconnectTool();
                    throw new InvalidResponseException("Get product code responded with wrong product code");
                }
                observer.issueCommand();
                break;
            case STATUS_SYNC_PACK:
                // Requires at least 16 bytes, although only the first 8 are compared.
                if (response.length < 16) {
                    observer.disconnectTool();
                    throw new InvalidResponseException("Get sync pack response does not have enough bytes");
                }
                byte[] syncPackResponse = new byte[] {
                        (byte)0xa6, (byte)0x00, (byte)0x45, (byte)0x41, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x00
                };
                if (!Arrays.equals(syncPackResponse, Arrays.copyOfRange(response, 0, 8))) {
                    observer.disconnectTool();
                    throw new InvalidResponseException("Get sync pack responded with wrong status");
                }
                packetNumber++;
                observer.issueCommand();
                break;
            case STATUS_UPDATE:
                observer.updateProgress(updateCmdSent, totalPackages);
                // The end-update packet is sent after the reply to the totalPackages-th update
                // packet.
                if (updateCmdSent == totalPackages) {
                    status = STATUS_END_UPDATE;
                }
                packetNumber++;
                observer.issueCommand();
                break;
            case STATUS_END_UPDATE:
                // Have to issue the next command in order to disconnect.
                observer.issueCommand();
                status = STATUS_DONE;
                break;
            default:
                observer.disconnectTool();
        }
    }

    /**
     * The next nextCommand() then disconnects, and a later processResponse also disconnects.
     */
    public void cancelUpdate() {
        status = STATUS_DONE;
    }

    /**
     * A six-byte request whose byte 1 holds its length, 6, and which ends with a carriage return
     * and line feed.
     */
    public byte[] createProductCodeCmd() {
        byte[] b = new byte[6];
        b[0] = '>';
        b[1] = 6;
        b[2] = 'E';
        b[3] = (byte) 0x89;
        b[4] = 13;
        b[5] = 10;

        return b;
    }

    public int getStatus() {
        return status;
    }
}
