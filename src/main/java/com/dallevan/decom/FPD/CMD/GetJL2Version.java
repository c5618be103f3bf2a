/*
 * Requests the firmware versions (type 0x10, code 0x03) and decodes two 8-byte text fields into a
 * boot version and a main version. processResponse and getMockResponse both build the inner
 * Response, and the getters return what its constructor decoded.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;

import java.util.Arrays;

public class GetJL2Version implements Command {

    protected final Request request = new Request(0x10, 0x03);

    public Request getRequest() {
        return request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        // Four leading bytes followed by sixteen zero bytes, which decode to NULs that trim()
        // removes.
        return new Response(this, new byte[]{
            0b00100101,
            0x14,
            this.getRequest().getType(),
            this.getRequest().getCode(),
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00
        });
    }

    public class Response extends com.dallevan.decom.FPD.Response {

        String bootVersion;
        String mainVersion;

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);

            // Same layout as GetJL2ReferenceData: two 8-byte fields.
            byte[] body = getBody();
            // 16 bytes are required because Arrays.copyOfRange zero-pads rather than throws when
            // the second range runs past a short body. Without this check, a 12-byte body would
            // give a main version padded with NULs.
            if (body.length < 14 + 2) {
                throw new InvalidResponseException("GetJL2Version response does not have enough bytes");
            }
            // Boot version is bytes 0 to 7; trim() drops NUL and space padding.
            this.bootVersion = new String(Arrays.copyOfRange(body, 0, 0 + 8)).trim();

            // Main version is bytes 8 to 15.
            this.mainVersion = new String(Arrays.copyOfRange(body, 8, 8 + 8)).trim();
        }

        public String getBootVersion() {
            return this.bootVersion;
        }

        public String getMainVersion() {
            return this.mainVersion;
        }
    }
}
