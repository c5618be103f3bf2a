/*
 * Builds a request (type 0x20, code 0x0f) whose two payload bytes select a time channel and an
 * item index. processResponse only wraps the reply in the inner Response, which adds no parsing to
 * the base response. The three mock factories pair a bare four-byte frame with a ready-made
 * SDP2Data, SMAN4Data or SCData object. They are declared to return Response, so a caller must
 * downcast to the mock class to reach its data field.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.Command;
import com.dallevan.decom.FPD.DEV.SCData;
import com.dallevan.decom.FPD.DEV.SDP2Data;
import com.dallevan.decom.FPD.DEV.SMAN4Data;
import com.dallevan.decom.FPD.InvalidResponseException;
import com.dallevan.decom.FPD.Request;
import com.dallevan.decom.FPD.TimeChannel;

public class GetDeviceData implements Command {

    protected int index;

    protected TimeChannel timeChannel;

    protected Request request;

    public GetDeviceData(TimeChannel timeChannel, int index) {
        this.index = index;
        this.timeChannel = timeChannel;
        // The channel id is sent plus one, and both values are cast to byte, which keeps only the
        // low 8 bits. Channel id 0 with index 3 gives payload {1, 3}, and index 300 would go out
        // as 44. The request is built once here, so later changes to index or timeChannel do not
        // alter it.
        this.request = new Request(0x20, 0x0f, new byte[]{ (byte) (this.timeChannel.getId() + 1), (byte) this.index});
    }

    public Request getRequest() {
        return this.request;
    }

    public Response processResponse(byte[] bytes) throws Exception
    {
        return new Response(this, bytes);
    }

    public int getIndex() {
        return this.index;
    }

    public TimeChannel getTimeChannel() {
        return this.timeChannel;
    }

    public Response getMockSDP2Response(SDP2Data data) throws InvalidResponseException {
        return new MockSDP2Response(this, data);
    }

    public Response getMockSMAN4Response(SMAN4Data data) throws InvalidResponseException {
        return new MockSMAN4Response(this, data);
    }

    public Response getMockSCResponse(SCData data) throws InvalidResponseException {
        return new MockSCResponse(this, data);
    }

    /**
     * Holds nothing beyond the base response. The mock subclasses below extend it so that all of
     * them share one return type.
     */
    public class Response extends com.dallevan.decom.FPD.Response {

        public Response(Command command, byte[] bytes) throws InvalidResponseException
        {
            super(command, bytes);
        }
    }

    public class MockSDP2Response extends Response {
        public SDP2Data data;

        public MockSDP2Response(Command command, SDP2Data data) throws InvalidResponseException {
            // Type and code come from the command argument rather than from the enclosing
            // instance. The frame holds no payload; the device values live only in the data field.
            super(command, new byte[] {
                0b00100101,
                0x04,
                command.getRequest().getType(),
                command.getRequest().getCode()
            });
            // Assigned after super(...) returns, so the base constructor never sees the data
            // object. The same holds for the SMAN4 and SC mocks.
            this.data = data;
        }
    }

    public class MockSMAN4Response extends Response {
        public SMAN4Data data;

        public MockSMAN4Response(Command command, SMAN4Data data) throws InvalidResponseException {
            super(command, new byte[] {
                0b00100101,
                0x04,
                command.getRequest().getType(),
                command.getRequest().getCode()
            });
            this.data = data;
        }
    }

    public class MockSCResponse extends Response {
        public SCData data;

        public MockSCResponse(Command command, SCData data) throws InvalidResponseException {
            super(command, new byte[] {
                0b00100101,
                0x04,
                command.getRequest().getType(),
                command.getRequest().getCode()
            });
            this.data = data;
        }
    }
}
