/*
 * Wraps a reply frame and checks it against the command that produced it. The start byte must be
 * 0x25, and the type and code must equal those of the command's request; any mismatch throws
 * InvalidResponseException from the constructor.
 */
package com.dallevan.decom.fp.FPD;

public class Response {

    protected byte[] bytes;
    protected Command command;

    public Response(Command command, byte[] input) throws InvalidResponseException {
        this.command = command;
        this.bytes = input;

        if (getStartCode() != (byte) 0x25) {
            throw new InvalidResponseException("Start Code");
        }
        if (getType() != command.getRequest().getType()) {
            throw new InvalidResponseException("Type does not match request");
        }
        if (getCode() != command.getRequest().getCode()) {
            throw new InvalidResponseException("Code does not match request");
        }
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

    /**
     * Returns everything after the 4-byte header. A frame shorter than 4 bytes makes the array
     * size negative and throws.
     */
    public byte[] getBody() {
        byte[] body = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, body, 0, body.length);

        return body;
    }

    public Command getCommand() {
        return command;
    }
}
