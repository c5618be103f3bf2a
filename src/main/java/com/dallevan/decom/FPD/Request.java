/*
 * Builds an outgoing frame: start byte 0x24, total length, type, code, then the data; with 3 data
 * bytes the length byte is 7, and lengths above 255 keep only their low 8 bits.
 */
package com.dallevan.decom.FPD;

public class Request {

    private void setUpBytes(int type, int code, byte[] data) {
        int length = 4 + data.length;
        bytes = new byte[length];
        bytes[0] = 0x24;
        bytes[1] = (byte) length;
        bytes[2] = (byte) type;
        bytes[3] = (byte) code;
        System.arraycopy(data, 0, bytes, 4, data.length);
    }

    protected byte[] bytes;

    /**
     * Leaves bytes null, so the getters need it set before use.
     */
    public Request() { }

    public Request(int type, int code) {
        setUpBytes(type, code, new byte[0]);
    }

    public Request(int type, int code, byte[] data) {
        setUpBytes(type, code, data);
    }

    public byte getStartCode() { return bytes[0]; }
    public byte getLength() { return bytes[1]; }
    public byte getType() { return bytes[2]; }
    public byte getCode() { return bytes[3]; }
    public byte[] getBytes() { return bytes; }
}
