/*
 * Parses a tool's broadcast packet: the constructor checks the "FP" start code and creates the
 * data holder with the signal strength, then processHeaderBytes fills in product code, serial
 * number and, for most types, battery level, a flag and calibration date. The product code sets
 * the type index, which decides how much header getBody skips.
 */
package com.dallevan.decom.FPD;

import java.io.Serializable;
import java.util.Arrays;

public class SIKResponse implements Serializable {
    public SIKToolData data;

    protected int packet;
    protected byte[] bytes;
    protected int typeIndex;

    protected String[] productCodesArr = {"BR", "BF", "BG", "BH", "BV", "BO", "BW", "BX", "CA"};

    protected String[] productCodesSMAN = {"BR", "BT", "BQ", "BS"};

    protected String[] productCodesClampMeter = {"CA", "CB"};

    protected String[] productCodesVacuum = {"BV", "BU"};

    public SIKResponse() { }

    public SIKResponse(byte[] dataBytes, int rssi) throws InvalidBLEPackageException {
        bytes = dataBytes;

        if (! getStartCode().equals("FP"))
            throw new InvalidBLEPackageException("Start Code");

        data = new SIKToolData();
        data.rssi = rssi;
    }


    public int getIndex() {
        return typeIndex;
    }

    public String getStartCode() {
        return new String(Arrays.copyOfRange(bytes, 0, 2)).trim();
    }

    public void processHeaderBytes() throws InvalidBLEPackageException {
        data.productCode = new String(Arrays.copyOfRange(bytes, 2, 4)).trim();
        typeIndex = getTypeIndexFromProductCode(data.productCode);

        // The serial is bytes 4 to 7 as hex, so 0x01 0xAB 0x00 0x10 gives "01AB0010", appended to
        // the empty starting string.
        for (int i = 4; i <= 7; i++) {
            data.serialNumber += String.format("%02X", bytes[i]);
        }
        if (typeIndex == 0) {
            packet = 0;
        } else {
            int[] intArray = ByteHelper.dongleByteToIntArray(bytes[8]);
            // The battery is the second value decoded from byte 8 times 25, so 3 gives 75; type
            // index 8 reads the first value as apo, the others as returnSupply.
            data.batteryLevel = intArray[1] * 25;
            if (typeIndex == 8) {
                data.apo = intArray[0] != 0;
            } else {
                data.returnSupply = intArray[0] != 0;
            }

            for (int i = 9; i <= 12; i++) {
                data.calibrationDate += String.format("%02X", bytes[i]);
            }
        }
    }

    public int getPacket() {
        return packet;
    }

    public byte[] getBody() {
        byte[] body;
        // Type index 0 has an 8-byte header, all others 13 bytes.
        if (typeIndex == 0) {
            body = new byte[bytes.length - 8];
            System.arraycopy(bytes, 8, body, 0, bytes.length - 8);
        } else {
            body = new byte[bytes.length - 13];
            System.arraycopy(bytes, 13, body, 0, bytes.length - 13);
        }
        return body;
    }

    /**
     * The position in the main list gives the index (BR 0, BV 4, CA 8); codes found only in the
     * other lists map to 0, 8 or 4 by family, and unknown codes give -1.
     */
    protected int getTypeIndexFromProductCode(String productCode) {
        int typeIndex = Arrays.asList(productCodesArr).indexOf(productCode);
        if (typeIndex == -1 && Arrays.asList(productCodesSMAN).indexOf(productCode) > 0) {
            typeIndex = 0;
        } else if (typeIndex == -1 && Arrays.asList(productCodesClampMeter).indexOf(productCode) > 0) {
            typeIndex = 8;
        } else if (typeIndex == -1 && Arrays.asList(productCodesVacuum).indexOf(productCode) > 0) {
            typeIndex = 4;
        }
        return typeIndex;
    }
}
