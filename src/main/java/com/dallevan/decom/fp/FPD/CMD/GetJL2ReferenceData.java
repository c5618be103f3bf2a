/*
 * Sends the 0x10/0x05 request and splits the reply body into two fixed eight-byte text fields, a
 * calibration date and reference data. getMockResponse pushes a zero-filled 20-byte frame through
 * the same parser; its second size byte, 0x14, equals that length.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.Command;
import com.dallevan.decom.fp.FPD.InvalidResponseException;
import com.dallevan.decom.fp.FPD.Request;

import java.util.Arrays;

public class GetJL2ReferenceData implements Command {
    protected final Request request;

    public GetJL2ReferenceData() {
        this.request = new Request((byte) 0x10, (byte) 0x05);
    }

    public Response processResponse(byte[] responseBytes) throws Exception {
        return new Response(this, responseBytes);
    }

    public Response getMockResponse() throws InvalidResponseException {
        Response mockResponse = new Response(this,
                new byte[] {
                        (byte) 0x25, (byte) 0x14, // size
                        this.getRequest().getType(),
                        this.getRequest().getCode(),
                        (byte) 0x00, // Calibration date part 1
                        (byte) 0x00, // Calibration date part 2
                        (byte) 0x00, // Calibration date part 3
                        (byte) 0x00, // Calibration date part 4
                        (byte) 0x00, // Calibration date part 5
                        (byte) 0x00, // Calibration date part 6
                        (byte) 0x00, // Calibration date part 7
                        (byte) 0x00, // Calibration date part 8
                        (byte) 0x00, // Reference Data part 1
                        (byte) 0x00, // Reference Data part 2
                        (byte) 0x00, // Reference Data part 3
                        (byte) 0x00, // Reference Data part 4
                        (byte) 0x00, // Reference Data part 5
                        (byte) 0x00, // Reference Data part 6
                        (byte) 0x00, // Reference Data part 7
                        (byte) 0x00, // Reference Data part 8
                });
        return mockResponse;
    }

    public Request getRequest() {return this.request;}

    public class Response extends com.dallevan.decom.fp.FPD.Response {
        /**
         * Both fields are set once in the constructor and are never null after a successful parse.
         */
        String calibrationDate;
        String referenceData;

        public Response(Command command, byte[] responseBytes) throws InvalidResponseException {
            super(command, responseBytes);

            byte[] body = this.getBody();
            // Both fields need the full 16 bytes; anything past the sixteenth byte is ignored.
            if(body.length < 16) throw new InvalidResponseException("GetJL2ReferenceData response does not have enough bytes");

            // Bytes 0 to 7 become calibrationDate and bytes 8 to 15 become referenceData, each
            // decoded with the platform default charset; trim drops leading and trailing
            // characters up to U+0020, including NUL padding, so values shorter than eight
            // characters come out without filler.
            this.calibrationDate = new String(Arrays.copyOfRange(body, 0, 8)).trim();
            this.referenceData = new String(Arrays.copyOfRange(body, 8, 16)).trim();
        }

        public String getCalibrationDate() {
            return this.calibrationDate;
        }

        public String getReferenceData() {
            return this.referenceData;
        }
    }
}
