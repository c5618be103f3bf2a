/*
 * Sends the 0x10/0x06 request and reads a battery level from one byte of the reply;
 * getMockResponse pushes a fixed six-byte frame through the same parser.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;

public class GetJL2BatteryLevel implements Command {
    protected final Request request;

    public GetJL2BatteryLevel() {
        this.request = new Request((byte) 0x10, (byte) 0x06);
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        return new Response(this,
                new byte[] {
                        (byte) 0x25, (byte) 0x06, // size
                        this.getRequest().getType(),
                        this.getRequest().getCode(),
                        (byte) 0x01,
                        (byte) 0x20  // battery level
                });
    }

    public Request getRequest() {return this.request;}

    public class Response extends com.dallevan.decom.fp.FPD.Response {
        int batteryLevel;

        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);

            byte[] body = this.getBody();
            if(body.length < 2) throw new InvalidResponseException("GetJL2BatteryLevel response does not have enough bytes");

            // The second body byte is read as a signed Java byte, so raw values 0x80 to 0xFF
            // become -128 to -1; a body shorter than two bytes is rejected above.
            this.batteryLevel = body[1];
        }

        /**
         * Widens the stored int to float; no scaling is applied.
         */
        public float getBatteryLevel() {return this.batteryLevel;}
    }
}
