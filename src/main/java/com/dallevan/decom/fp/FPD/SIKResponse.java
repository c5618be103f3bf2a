/*
 * Parses a tool data packet. The constructor checks the "FP" start code and creates SIKToolData
 * holding the signal strength. processHeaderBytes fills the product code, serial number, flags and
 * calibration date, and sets typeIndex. getBody returns the bytes after the header.
 * processHeaderBytes must run before getBody, because the header length depends on typeIndex.
 */
package com.dallevan.decom.fp.FPD;

import java.io.Serializable;
import java.util.Arrays;

public class SIKResponse implements Serializable {
    public SIKToolData data;

    protected byte[] bytes;
    protected int typeIndex;
    protected int packet;
    /**
     * Position in this list is the type index; the other lists map further codes onto these
     * indexes.
     */
    protected String[] productCodesArr = {"BR", "BF", "BG", "BH", "BV", "BO", "BW", "BX", "CA", "BK" };
    protected String[] productCodesSMAN = {"BR", "BT", "BQ", "BS", "CO", "CP"};
    protected String[] productCodesClampMeter = {"CA", "CB"};
    protected String[] productCodesVacuum = {"BV", "BU"};
    protected String[] productCodesScale = {"BO", "CK", "CL"};
    protected String[] productCodesFlamewalker = {"BK","BI"};


    /**
     * Leaves bytes and data null; only the two-argument constructor prepares an instance for
     * processHeaderBytes.
     */
    public SIKResponse() {

    }

    public SIKResponse(byte[] input, int rssi) throws InvalidBLEPackageException {
        this.bytes = input;

        if (!getStartCode().equals("FP"))
            throw new InvalidBLEPackageException("Start Code");

        this.data = new SIKToolData();
        this.data.rssi = rssi;
    }

    public String getStartCode() {
        return (new String(Arrays.copyOfRange(bytes, 0, 2))).trim();
    }

    public void processHeaderBytes() throws InvalidBLEPackageException {
        this.data.productCode = (new String(Arrays.copyOfRange(bytes, 2, 4))).trim();
        // The serial is appended to data.serialNumber, which starts empty, so calling this method
        // twice doubles it.
        if ((typeIndex = getTypeIndexFromProductCode(this.data.productCode)) == 9) {
            // flamewalker serial numbers are assembled from decimal fields
            for (int i = 4; i <= 6; i++) {
                if (i == 6) {
                    int num = (int) ByteHelper.dongleBytesToDecimalNumber(bytes[i], bytes[i+1]);
                    data.serialNumber += String.format("%04d", num);
                } else {
                    data.serialNumber += String.format("%02d", ByteHelper.unsignedByteToInt(bytes[i]));
                }
            }
        } else {
            for (int i = 4; i <= 7; i++) {
                // Each byte becomes two uppercase hex digits; for example, 0x0A becomes "0A".
                data.serialNumber += String.format("%02X", bytes[i]);
            }
        }

        // Type 0 has no flag byte and no calibration date; packet is assigned only here.
        if (typeIndex == 0)
            packet = 0;
        else {
            int[] flagBytes = ByteHelper.dongleByteToIntArray(bytes[8]);
            if (typeIndex == 9) { //flamewalker
                // Type 9 takes the battery from the first flag and the data set number from the
                // second. Other types take the battery from the second flag. Either way the flag
                // is scaled by 25, so a flag of 3 gives 75.
                this.data.batteryLevel = flagBytes[0]*25;
                this.data.dataSetNumber = flagBytes[1];
            } else {
                this.data.batteryLevel = flagBytes[1]*25;
            }
            if (typeIndex == 8) //clamp
                this.data.apo = (flagBytes[0] != 0);
            else //all remain
                this.data.returnSupply = (flagBytes[0] != 0);

            // Read for every non-zero type except type 9, whose body starts at byte 9.
            if (typeIndex != 9)
                for (int i = 9; i <= 12; i++)
                    data.calibrationDate += String.format("%02X", bytes[i]);
        }
    }

    /**
     * The body starts at byte 8 for type 0, byte 9 for type 9 and byte 13 otherwise. Before
     * processHeaderBytes runs, typeIndex is 0, so the body then starts at byte 8.
     */
    public byte[] getBody() {
        byte[] body;
        if (typeIndex == 0) {
            body = new byte[bytes.length - 8];
            System.arraycopy(bytes, 8, body, 0, body.length);
        } else if (typeIndex == 9) {
            body = new byte[bytes.length - 9];
            System.arraycopy(bytes, 9, body, 0, body.length);
        } else {
            body = new byte[bytes.length - 13];
            System.arraycopy(bytes, 13, body, 0, body.length);
        }
        return body;
    }

    // Maps a product code to the tool type index.
    protected int getTypeIndexFromProductCode(String code) {
        int index = Arrays.asList(productCodesArr).indexOf(code);
        if (index == -1 && Arrays.asList(productCodesSMAN).indexOf(code) > 0) {
            index = 0;
        }
        else if (index == -1 && Arrays.asList(productCodesClampMeter).indexOf(code) > 0) {
            index = 8;
        }
        else if (index == -1 && Arrays.asList(productCodesFlamewalker).indexOf(code) > 0) {
            index = 9;
        }
        else if (index == -1 && Arrays.asList(productCodesVacuum).indexOf(code) > 0) {
            index = 4;
        }
        else if (index == -1 && Arrays.asList(productCodesScale).indexOf(code) > 0) {
            index = 5;
        }
        return index;
    }

    public int getIndex() {
        return typeIndex;
    }

    public int getPacket() {
        return packet;
    }
}
