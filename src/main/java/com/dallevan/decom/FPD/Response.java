/*
 * Wraps a reply frame and checks on construction that it starts with 0x25 and repeats the type and
 * code of its command's request, throwing InvalidResponseException otherwise.
 */
package com.dallevan.decom.FPD;

public class Response {
    protected Command command;
    protected byte[] bytes;

    public Response(Command command, byte[] dataBytes) throws InvalidResponseException {
        this.command = command;
        bytes = dataBytes;

        if (getStartCode() != 0x25)
            throw new InvalidResponseException("Start Code");

        if (getType() != command.getRequest().getType())
            throw new InvalidResponseException("Type does not match request");

        if (getCode() != command.getRequest().getCode())
            throw new InvalidResponseException("Code does not match request");
    }

    public Command getCommand() { return command; }

    public byte getStartCode() { return bytes[0]; }
    public byte getLength() { return bytes[1]; }
    public byte getType() { return bytes[2]; }
    public byte getCode() { return bytes[3]; }
    /**
     * The body is everything after the 4-byte header; the length byte is not consulted, and a
     * frame under 4 bytes throws.
     */
    public byte[] getBody() {
        byte[] body = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, body, 0, bytes.length - 4);
        return body;
    }
}
