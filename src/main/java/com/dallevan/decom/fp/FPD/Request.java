/*
 * Builds a request frame: start byte 0x24, total length, type and code, then the body; the getters
 * read the header back.
 */
package com.dallevan.decom.fp.FPD;

public class Request {

    protected byte[] bytes;

    /**
     * The length byte counts the 4 header bytes. A body over 123 bytes overflows it: 124 + 4 = 128
     * is stored as -128.
     */
    private void setUpBytes(int type, int code, byte[] body) {
        int length = body.length + 4;
        bytes = new byte[length];
        bytes[0] = (byte) 0x24;
        bytes[1] = (byte) length;
        bytes[2] = (byte) type;
        bytes[3] = (byte) code;

        System.arraycopy(body, 0, bytes, 4, body.length);
    }

    /**
     * Leaves bytes null, so every getter throws unless bytes is assigned later.
     */
    public Request() {
    }

    public Request(int type, int code) {
        setUpBytes(type, code, new byte[0]);
    }

    public Request(int type, int code, byte[] body) {
        setUpBytes(type, code, body);
    }

    public byte getStartCode() {
        return bytes[0];
    }

    public byte getLength() {
        return bytes[1];
    }

    public byte getType() {
        return bytes[2];
    }

    public byte getCode() {
        return bytes[3];
    }

    public byte[] getBytes() {
        return bytes;
    }
}
