/*
 * Sends the 0x10/0x04 request and turns the reply body into a trimmed serial-number string;
 * getMockResponse pushes a 16-byte frame with twelve zero data bytes through the same constructor.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;

public class GetJL2SerialNumber implements Command {
    protected final Request request;

    public GetJL2SerialNumber() {
        this.request = new Request((byte) 0x10, (byte) 0x04);
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        return new Response(this,
                new byte[] {
                        (byte) 0x25, (byte) 0x10, // size
                        this.getRequest().getType(),
                        this.getRequest().getCode(),
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00
                });
    }

    public Request getRequest() {return this.request;}

    public class Response extends com.dallevan.decom.fp.FPD.Response {
        /**
         * Assigned only in the constructor, so a Response that parsed successfully never holds a
         * null serial number.
         */
        String serialNumber;

        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);

            byte[] body = this.getBody();
            // Twelve bytes is only a minimum: the whole body is decoded below, so any bytes past
            // the twelfth become part of the serial number.
            if(body.length < 12) throw new InvalidResponseException("GetJL2SerialNumber response does not have enough bytes");

            // Decodes with the platform default charset; trim removes leading and trailing
            // characters up to U+0020, such as spaces or NUL padding.
            this.serialNumber = new String(body).trim();
        }

        public String getSerialNumber() {
            return this.serialNumber;
        }
    }
}
