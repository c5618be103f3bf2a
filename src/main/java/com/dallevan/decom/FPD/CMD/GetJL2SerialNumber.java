/*
 * Requests the serial number (type 0x10, code 0x04) and decodes the whole reply body as one
 * string. processResponse and getMockResponse both build the inner Response, which checks the
 * length before decoding.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;

public class GetJL2SerialNumber implements Command {

    protected final Request request = new Request(0x10, 0x04);

    public Request getRequest() {
        return request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        // Four leading bytes followed by twelve zero bytes, matching the 12-byte minimum.
        return new Response(this, new byte[]{
            0b00100101,
            0x10,
            this.getRequest().getType(),
            this.getRequest().getCode(),
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00
        });
    }

    public class Response extends com.dallevan.decom.FPD.Response {

        String serialNumber;

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);

            byte[] body = getBody();
            // Twelve bytes is only a minimum. The whole body is decoded, so any bytes after the
            // twelfth become part of the serial number.
            if (body.length < 12 + 0) {
                throw new InvalidResponseException("GetJL2SerialNumber response does not have enough bytes");
            }
            // Uses the platform default charset. trim() removes only leading and trailing
            // characters at or below U+0020, so a NUL between other characters stays in the
            // string.
            this.serialNumber = new String(body).trim();
        }

        public String getSerialNumber() {
            return this.serialNumber;
        }
    }
}
