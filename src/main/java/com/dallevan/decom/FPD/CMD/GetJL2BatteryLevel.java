/*
 * Requests the battery level (type 0x10, code 0x06) and reads it from the second byte of the reply
 * body. Both processResponse and getMockResponse go through the inner Response constructor, which
 * checks the body length before reading.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;

public class GetJL2BatteryLevel implements Command {

    protected final Request request = new Request(0x10, 0x06);

    public Request getRequest() {
        return request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        return new Response(this, new byte[]{
            0b00100101,
            0x06,
            this.getRequest().getType(),
            this.getRequest().getCode(),
            0x01,
            0x20
        });
    }

    public class Response extends com.dallevan.decom.FPD.Response {

        int batteryLevel;

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);

            byte[] body = getBody();
            // At least two bytes are required. Only body[1] is used, and body[0] is ignored.
            if (body.length < 1 + 1) {
                throw new InvalidResponseException("GetJL2BatteryLevel response does not have enough bytes");
            }
            // The cast keeps Java's signed byte value: 0x20 gives 32, but 0xC8 gives -56.
            this.batteryLevel = (int) body[1];
        }

        /**
         * Widens the stored int to float, so 32 is returned as 32.0f.
         */
        public float getBatteryLevel() {
            return this.batteryLevel;
        }
    }
}
