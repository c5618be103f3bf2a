/*
 * Requests two 8-byte text fields (type 0x10, code 0x05) and decodes them into a calibration date
 * and a reference string. processResponse and getMockResponse both build the inner Response, whose
 * constructor checks the length and slices the body. The getters then return the decoded strings.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;

import java.util.Arrays;

public class GetJL2ReferenceData implements Command {

    protected final Request request = new Request(0x10, 0x05);

    public Request getRequest() {
        return request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        // Four leading bytes followed by sixteen zero bytes. Zero bytes decode to NUL characters,
        // which trim() removes.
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

        String calibrationDate;
        String referenceData;

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);

            byte[] body = getBody();
            // 14 + 2 = 16 bytes, the end of the second field. Arrays.copyOfRange pads with zeros
            // instead of throwing when the range runs past the array, so without this check a
            // 12-byte body would give a silently zero-padded reference field. A body under 8 bytes
            // would throw ArrayIndexOutOfBoundsException. Bytes past 16 are ignored.
            if (body.length < 14 + 2) {
                throw new InvalidResponseException("GetJL2ReferenceData response does not have enough bytes");
            }
            // Bytes 0 to 7 hold the calibration date. new String uses the platform default
            // charset, and trim() also strips NUL padding because it removes every char at or
            // below U+0020.
            this.calibrationDate = new String(Arrays.copyOfRange(body, 0, 0 + 8)).trim();

            // Bytes 8 to 15 hold the reference data.
            this.referenceData = new String(Arrays.copyOfRange(body, 8, 8 + 8)).trim();
        }

        public String getCalibrationDate() {
            return this.calibrationDate;
        }

        public String getReferenceData() {
            return this.referenceData;
        }
    }
}
